package com.talrazo.probe.network.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.HashMap;

import org.junit.jupiter.api.Test;

class ExpressionParserTest {

	@Test
	void evaluatesOidExpressionWithPrecedence() {
		// ifInOctets + ifOutOctets, as bits per second over 60 s
		ExpressionParser parser = new ExpressionParser("(.1.3.6.1.2.1.2.2.1.10.1 + .1.3.6.1.2.1.2.2.1.16.1) * 8 / 60 ^ 1");
		HashMap<String, String> values = parser.getOidList();
		assertEquals(2, values.size());
		values.put(".1.3.6.1.2.1.2.2.1.10.1", "1500");
		values.put(".1.3.6.1.2.1.2.2.1.16.1", "300");
		assertEquals("240.0", parser.evaluatePostfix());
	}

	@Test
	void rejectsMalformedAndReportsBadValues() {
		assertFalse(new ExpressionParser("2 3 +").isValidExpression());
		assertFalse(new ExpressionParser("(.1.3.6.1.2.1.1.3.0 * 2").isValidExpression());
		ExpressionParser div = new ExpressionParser(".1.3.6.1.2.1.1.3.0 / 0");
		div.getOidList().put(".1.3.6.1.2.1.1.3.0", "10");
		assertEquals("", div.evaluatePostfix());
		assertEquals("Number cannot be divided by zero", div.getExceptionMessage());
		ExpressionParser text = new ExpressionParser(".1.3.6.1.2.1.1.5.0 + 1");
		text.getOidList().put(".1.3.6.1.2.1.1.5.0", "device1.local");
		assertEquals("", text.evaluatePostfix());
		assertEquals("String data cannot be used for binary or unary operation", text.getExceptionMessage());
	}

	@Test
	void unaryMinusIsEvaluated() {
		assertEquals("-6.0", new ExpressionParser("2 * -3").evaluatePostfix());
		assertEquals("-1.0", new ExpressionParser("-(3 - 2)").evaluatePostfix());
	}
}
