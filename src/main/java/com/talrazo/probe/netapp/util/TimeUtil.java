package com.talrazo.probe.netapp.util;

/**
 * Time unit conversion utilities.
 */
public final class TimeUtil {

    private TimeUtil() {}

    /** Convert seconds (long) to milliseconds, rounded to 2 decimals. */
    public static double secToMs(long seconds) {
        return round2(seconds * 1000.0);
    }

    /** Convert seconds (double) to milliseconds, rounded to 2 decimals. */
    public static double secToMs(double seconds) {
        return round2(seconds * 1000.0);
    }

    /** Round to 2 decimals; NaN and infinite values are returned unchanged. */
    public static double round2(double value) {
        if (Double.isNaN(value) || Double.isInfinite(value)) return value;
        // Halves round toward positive infinity: 1.234567 s becomes 1234.57 ms. Values beyond
        // about 9.2e16 saturate in Math.round.
        return Math.round(value * 100.0) / 100.0;
    }
}
