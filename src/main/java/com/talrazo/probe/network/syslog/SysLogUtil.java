package com.talrazo.probe.network.syslog;

/**
 * RFC 3164/5424 helpers: splitting the PRI value into facility and severity, and their names.
 */
public class SysLogUtil {

    private static final String[] FACILITY_NAMES = {"kern", "user", "mail", "daemon", "auth", "syslog", "lpr", "news",
            "uucp", "cron", "authpriv", "ftp", "ntp", "security", "console", "solaris-cron",
            "local0", "local1", "local2", "local3", "local4", "local5", "local6", "local7"};

    private static final String[] SEVERITY_NAMES = {"Emergency", "Alert", "Critical", "Error", "Warning", "Notice",
            "Informational", "Debug"};

    public static int computeFacility(int pri) {
        return pri >> 3;
    }

    /** The severity (0-7) carried in the low three bits of PRI. */
    public static int computePriority(int pri) {
        return pri & 7;
    }

    public static String getFacilityName(int facilityCode) {
        return facilityCode >= 0 && facilityCode < FACILITY_NAMES.length ? FACILITY_NAMES[facilityCode] : "unknown";
    }

    public static String getPriorityString(int severityCode) {
        return severityCode >= 0 && severityCode < SEVERITY_NAMES.length ? SEVERITY_NAMES[severityCode] : "Unknown";
    }
}
