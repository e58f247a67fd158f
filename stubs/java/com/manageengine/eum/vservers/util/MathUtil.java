// Stand-in for the agent core's MathUtil.
package com.manageengine.eum.vservers.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class MathUtil {

	public static double roundToTwoDecimalPlaces(double value) {
		if (Double.isNaN(value) || Double.isInfinite(value)) {
			return value;
		}
		return BigDecimal.valueOf(value).setScale(2, RoundingMode.HALF_UP).doubleValue();
	}
}
