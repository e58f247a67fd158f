/*
 * Turns a global-variable function id into generated text. getReplacedText picks a Functions
 * constant by its ordinal and reflectively calls the static method with the same name. Only dateOf
 * also receives a time zone. dateOf removes day, hour and minute offset markers from a date
 * pattern and formats the shifted current time. The other functions return random digits, a
 * bounded random number, epoch milliseconds or a random UUID.
 */
package com.talrazo.globalvariables;

import java.lang.reflect.Method;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Class to hold all the available global variables functions.
 */
public class GlobalVariablesFunctions {

	private static Logger logger = Logger.getLogger("WEBCLIENT");

	// The order of Functions enum is very important to get either the actual
	// string value of the enum or the actual ordinal value of the enum

	public enum Functions {
		/**
		 * Constant order is the id mapping used by getReplacedText (id 0 is dateOf, id 4 is uuid),
		 * and each name must match a public static method of this class.
		 */
		dateOf,
		randomNoByLength,
		randomNoByMaxValue,
		timestamp,
		uuid;

		private int value;

		Functions() {
			this.value = ordinal();
		}

	}

	/**
	 * An id outside 0..4 throws ArrayIndexOutOfBoundsException, and a null id fails on unboxing.
	 * The receiver passed to invoke is ignored because the targets are static.
	 */
	public static String getReplacedText(String variableValue, Integer functionid, String timeZoneString) throws Exception {

		Class<?> clazz = GlobalVariablesFunctions.class;

		Functions function = Functions.values()[functionid];
		Method method = null;

		// Only dateOf takes two String parameters; every other function is looked up with one.
		if (functionid == 0) {
			method = clazz.getMethod(function.name(), String.class, String.class);
			return (String) method.invoke(function.name(), variableValue, timeZoneString);
		}

		method = clazz.getMethod(function.name(), String.class);
		return (String) method.invoke(function.name(), variableValue);

	}

	/**
	 * Returns the first case-insensitive match of regex in dateFormat. It returns an empty string
	 * when nothing matches or the pattern cannot be compiled.
	 */
	public static String getDayOrHoursIncrementNum(String regex, String dateFormat) {
		String matchString = "";
		try {
			Pattern regexPattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
			Matcher matcher = regexPattern.matcher(dateFormat);
			if (matcher.find()) {
				matchString = matcher.group();
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "GlobalVariablesFunctions : Exception in getDayOrHoursIncrementNum during regex match : ", e);
		}
		return matchString;
	}
	
	public static String dateOf(String format, String timeZoneString) throws Exception {
		int daysCount = 0, hoursCount = 0, minutesCount = 0;
		try {
			Pattern regexPattern = Pattern.compile("[d|k|h|m]\\{[\\+-]?[0-9]{1,3}\\}", Pattern.CASE_INSENSITIVE);
			Matcher matcher = regexPattern.matcher(format);
			if (matcher.find()) {
				String dayRegex = getDayOrHoursIncrementNum("[d]\\{[\\+-]?[0-9]{1,3}\\}", format);
				// Example: format "yyyy-MM-dd{+2}" matches "d{+2}", parseInt reads "+2" as 2, and
				// the replace leaves "yyyy-MM-dd". A zero offset leaves its marker in the pattern.
				daysCount = Integer.parseInt(!dayRegex.isEmpty() ? dayRegex.substring(dayRegex.indexOf("{") + 1, dayRegex.indexOf("}")) : "0");
				if(daysCount != 0) {
					format = format.replace(dayRegex, dayRegex.substring(0,  dayRegex.indexOf("{")).toString());
				}
				String hoursRegex = getDayOrHoursIncrementNum("[h|k]\\{[\\+-]?[0-9]{1,2}\\}", format);
				hoursCount = Integer.parseInt(!hoursRegex.isEmpty() ? hoursRegex.substring(hoursRegex.indexOf("{") + 1, hoursRegex.indexOf("}")) : "0");
				if(hoursCount != 0) {
					format = format.replace(hoursRegex, hoursRegex.substring(0,  hoursRegex.indexOf("{")).toString());
				}
				// (?-i) limits the match to lowercase m, which is minutes in SimpleDateFormat;
				// uppercase M means month.
				String minutesRegex = getDayOrHoursIncrementNum("(?-i)[m]\\{[\\+-]?[0-9]{1,2}\\}", format);
				minutesCount = Integer.parseInt(!minutesRegex.isEmpty() ? minutesRegex.substring(minutesRegex.indexOf("{") + 1, minutesRegex.indexOf("}")) : "0");
				if(minutesCount != 0) {
					format = format.replace(minutesRegex, minutesRegex.substring(0,  minutesRegex.indexOf("{")).toString());
				}
			}
		} catch (Exception e) {
			// The exception is logged and swallowed, so offsets parsed before the failure still
			// apply.
			logger.log(Level.SEVERE, "GlobalVariablesFunctions : Exception in dateOf during regex match : ", e);
		}
		logger.info("GlobalVariablesFunctions : Date and Time format with account timezone : " + timeZoneString);
		SimpleDateFormat sdf = new SimpleDateFormat(format.toString());
		Calendar timeStampCal = Calendar.getInstance();
		// A null zone keeps the JVM default. An unrecognised ID gives GMT.
		if(timeZoneString != null) {
			TimeZone timeZone = TimeZone.getTimeZone(timeZoneString);
			sdf.setTimeZone(timeZone);
		}
		timeStampCal.add(Calendar.DATE, daysCount);
		timeStampCal.add(Calendar.HOUR, hoursCount);
		timeStampCal.add(Calendar.MINUTE, minutesCount);
		return sdf.format(timeStampCal.getTimeInMillis());
	}

	public static String randomNoByLength(String count) {
		Long digCount = Long.parseLong(count);
		// Counts above 10 are capped at 10, and zero or negative counts give an empty string.
		digCount = digCount < 11 ? digCount : 10; // at most 10 digits
		SecureRandom rand = new SecureRandom();
		StringBuilder sb = new StringBuilder();

		for (int i = 0; i < digCount; i++) {
			sb.append((char) ('0' + rand.nextInt(10)));
		}
		return sb.toString();
	}

	public static String randomNoByMaxValue(String maxValue) {
		Integer max = Integer.parseInt(maxValue);
		SecureRandom rand = new SecureRandom();
		// Returns a value from 0 to max-1. A max of zero or less makes nextInt throw
		// IllegalArgumentException.
		return "" + rand.nextInt(max);
	}

	/**
	 * The argument is unused but is needed so the one-String reflective lookup finds this method.
	 */
	public static String timestamp(String variableValue) {
		return "" + System.currentTimeMillis();
	}

	public static String uuid(String variableValue) {
		return UUID.randomUUID().toString();
	}

}
