/*
 * Groups stateless Translator implementations that turn OPManager string values into export codes
 * or labels. Each nested class maps one input string in apply. The numeric translators return 0
 * for null or unknown input, TemplateType returns "Generic" for anything not parsing as true, and
 * CredentialType returns null for null and passes unknown keys through.
 */
package com.talrazo.competitor.export.provider.opm.util;

import com.talrazo.competitor.export.provider.generic.xml.util.Translator;

/**
 * OPManager-specific translators.
 */
public final class OpmTranslators {
    private OpmTranslators() {}

    /** OPM criteria → code (0 none, 1 max, 2 min, 3 max-eq, 4 min-eq). */
    public static final class Criteria implements Translator {
        @Override public Object apply(String opmCriteria) {
            if (opmCriteria == null) return 0;
            // Matching ignores case, so "MaxEqual" gives 3, and any unlisted value, including one
            // with spaces, gives 0.
            switch (opmCriteria.toLowerCase()) {
                case "max": return 1;
                case "min": return 2;
                case "maxequal": return 3;
                case "minequal": return 4;
                default: return 0;
            }
        }
    }

    /** OPM alarm severity → code; unknown values map to 0. */
    public static final class AlertSeverity implements Translator {
        @Override public Object apply(String opmSeverity) {
            if (opmSeverity == null) return 0;
            switch (opmSeverity.toLowerCase()) {
                // Only the exact strings "1", "2" and "3" match: "1" gives 3, while "2" and "3"
                // both give 2.
                case "1": return 3;
                case "2": return 2;
                case "3": return 2;
                default: return 0;
            }
        }
    }

    /** Whether an OPM template is a custom (user-defined) one. */
    public static final class TemplateType implements Translator {
        @Override public Object apply(String isCustomTemplate) {
            // Boolean.parseBoolean is true only for "true" in any case, so null, "yes" or "1" all
            // give "Generic".
            return Boolean.parseBoolean(isCustomTemplate) ? "Custom" : "Generic";
        }
    }

    /** Credential-group name → credential type. */
    public static final class CredentialType implements Translator {
        @Override public Object apply(String groupKey) {
            if (groupKey == null) return null;
            // Unlike the other translators, matching is case-sensitive, so "ssh" falls to the
            // default and is returned as is. SSH and Telnet keys both give "Linux".
            switch (groupKey) {
                case "snmpcredential":
                case "SNMPV1":
                    return "SNMP v1/v2";
                case "snmpv3credential":
                case "SNMPV3":
                    return "SNMP v3";
                case "wmicredential":
                case "WMI":
                    return "Windows";
                case "sshcredential":
                case "SSH":
                case "telnetcredential":
                case "TELNET":
                    return "Linux";
                default:
                    return groupKey;
            }
        }
    }
}
