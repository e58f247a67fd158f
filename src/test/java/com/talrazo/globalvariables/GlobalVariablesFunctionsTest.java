package com.talrazo.globalvariables;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;

class GlobalVariablesFunctionsTest {

	private static String expected(String format, String tz, int field, int amount) {
		SimpleDateFormat sdf = new SimpleDateFormat(format);
		sdf.setTimeZone(TimeZone.getTimeZone(tz));
		Calendar cal = Calendar.getInstance();
		cal.add(field, amount);
		return sdf.format(cal.getTime());
	}

	@Test
	void replacesEachFunctionById() throws Exception {
		assertEquals(expected("yyyy-MM-dd", "Asia/Tokyo", Calendar.DATE, 2),
				GlobalVariablesFunctions.getReplacedText("yyyy-MM-dd{+2}", 0, "Asia/Tokyo"));
		assertTrue(GlobalVariablesFunctions.getReplacedText("6", 1, null).matches("\\d{6}"));
		assertTrue(Integer.parseInt(GlobalVariablesFunctions.getReplacedText("5", 2, null)) < 5);
		assertTrue(GlobalVariablesFunctions.getReplacedText("", 3, null).matches("\\d{13}"));
		assertEquals(36, GlobalVariablesFunctions.getReplacedText("", 4, null).length());
		assertThrows(ArrayIndexOutOfBoundsException.class, () -> GlobalVariablesFunctions.getReplacedText("", 5, null));
	}

	@Test
	void monthOffsetIsNotTakenForMinutes() throws Exception {
		String before = expected("mm", "UTC", Calendar.MINUTE, 0);
		String minutes = GlobalVariablesFunctions.getReplacedText("mm:MM{+5}", 0, "UTC").substring(0, 2);
		assertTrue(minutes.equals(before) || minutes.equals(expected("mm", "UTC", Calendar.MINUTE, 0)), minutes);
		assertEquals(expected("HH:mm", "America/New_York", Calendar.MINUTE, -30),
				GlobalVariablesFunctions.getReplacedText("HH:mm{-30}", 0, "America/New_York"));
	}
}
