package com.talrazo.probe.netapp.util;

import java.math.BigDecimal;

/** Number-to-text formatting shared by the storage and UCS collectors. */
public final class NumericUtil {

    private NumericUtil() {}

    /** Whole values print without a fraction (10.0 gives "10"), others as plain decimals; NaN/Inf give "". */
    public static String format(double v) {
        if (Double.isNaN(v) || Double.isInfinite(v)) return "";
        if (v == Math.rint(v) && Math.abs(v) < 9.0E15) return String.valueOf((long) v);
        return BigDecimal.valueOf(v).stripTrailingZeros().toPlainString();
    }

    /** Strings pass unchanged, integral numbers print as they are, other numbers through {@link #format}. */
    public static String formatObj(Object o) {
        if (o == null) return "";
        if (o instanceof Double || o instanceof Float) return format(((Number) o).doubleValue());
        return String.valueOf(o);
    }
}
