package com.talrazo.probe.netapp.util;

/** Metric-name normalisation. */
public final class MetricNames {

    private MetricNames() {}

    /** "diskTotal" and "DiskTotal" give "disk_total", "is-prefailed" gives "is_prefailed"; snake_case stays as it is. */
    public static String toSnakeCase(String name) {
        if (name == null) return "";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (c == '-' || c == ' ') {
                sb.append('_');
            } else if (Character.isUpperCase(c)) {
                char prev = i > 0 ? name.charAt(i - 1) : '_';
                boolean nextLower = i + 1 < name.length() && Character.isLowerCase(name.charAt(i + 1));
                if (sb.length() > 0 && sb.charAt(sb.length() - 1) != '_'
                        && (Character.isLowerCase(prev) || Character.isDigit(prev) || nextLower)) {
                    sb.append('_');
                }
                sb.append(Character.toLowerCase(c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
