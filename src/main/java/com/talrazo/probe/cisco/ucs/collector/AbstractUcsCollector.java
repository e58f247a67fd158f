/*
 * Base for UCS collectors. It turns UCSM state strings into integer codes and those codes into
 * alert codes. collect creates an empty JSONObject, hands it with the client to the subclass's
 * runCollection, and returns whatever the subclass wrote into it. The static tables are filled
 * once when the class loads, and subclasses read them through mapState or mapStateStr, which
 * return -1 or an empty string for any string a table does not hold. The compute*Alerts helpers
 * take a numeric state code, such as one from mapState, and return 0 when it has no matching
 * alert.
 */
package com.talrazo.probe.cisco.ucs.collector;

import com.talrazo.probe.cisco.ucs.UcsDcLogger;
import com.talrazo.probe.cisco.ucs.client.UcsXmlClient;
import com.talrazo.probe.netapp.util.NumericUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Base class for all UCS collectors. Provides:
 * <ul>
 *   <li>Shared state mapping tables (oper, power, admin, presence, thermal,
 *       discovery, association, config, severity, admin power)
 *   <li>String/number parsing and formatting helpers
 *   <li>Alert code helpers
 * </ul>
 */
public abstract class AbstractUcsCollector implements UcsCollector {

    /**
     * Uses the same logger name as UcsXmlClient, so collector and client messages go to one log.
     */
    protected static final UcsDcLogger LOG = UcsDcLogger.getLogger("ciscoucsdc");

    // ── State mapping tables ────────────────────────────────────────────

    protected static final Map<String, Integer> OPER_STATE = new HashMap<>();
    /**
     * Codes only have meaning in the table they came from: "ok" is 10 here but 0 in OPER_STATE and
     * 1 in THERMAL_STATE.
     */
    protected static final Map<String, Integer> POWER_STATE = new HashMap<>();
    protected static final Map<String, Integer> ADMIN_STATE = new HashMap<>();
    protected static final Map<String, Integer> PRESENCE_STATE = new HashMap<>();
    protected static final Map<String, Integer> THERMAL_STATE = new HashMap<>();
    protected static final Map<String, Integer> DISCOVERY_STATE = new HashMap<>();
    protected static final Map<String, Integer> ASSOC_STATE = new HashMap<>();
    protected static final Map<String, Integer> CONFIG_STATE = new HashMap<>();
    protected static final Map<String, Integer> SEVERITY = new HashMap<>();
    protected static final Map<String, Integer> ADMIN_POWER_STATE = new HashMap<>();

    static {
        // Operational state
        OPER_STATE.put("operable", 0);
        // "operable", "ok" and "accessible" all give 0, so a code cannot be turned back into one
        // unique string.
        OPER_STATE.put("ok", 0);
        OPER_STATE.put("accessible", 0);
        OPER_STATE.put("inoperable", 1);
        OPER_STATE.put("degraded", 2);
        OPER_STATE.put("unknown", 3);
        OPER_STATE.put("removed", 4);
        // Both spellings give 5, so either form of the attribute value is accepted.
        OPER_STATE.put("powered-off", 5);
        OPER_STATE.put("power-off", 5);
        OPER_STATE.put("config-failure", 6);
        OPER_STATE.put("discovery-failed", 7);
        OPER_STATE.put("bios-restore", 8);
        OPER_STATE.put("diagnostics", 9);
        OPER_STATE.put("diagnostics-failed", 10);
        OPER_STATE.put("compute-mismatch", 11);
        OPER_STATE.put("compute-failed", 12);

        // Power state
        POWER_STATE.put("unknown", 0);
        POWER_STATE.put("on", 1);
        POWER_STATE.put("test", 2);
        POWER_STATE.put("off", 3);
        POWER_STATE.put("online", 4);
        POWER_STATE.put("offline", 5);
        POWER_STATE.put("offduty", 6);
        POWER_STATE.put("degraded", 7);
        POWER_STATE.put("power-save", 8);
        POWER_STATE.put("error", 9);
        POWER_STATE.put("ok", 10);
        POWER_STATE.put("failed", 11);

        // Admin state (also covers acknowledged/unacknowledged)
        ADMIN_STATE.put("enabled", 0);
        ADMIN_STATE.put("in-service", 1);
        ADMIN_STATE.put("out-of-service", 2);
        ADMIN_STATE.put("in-maintenance", 3);
        ADMIN_STATE.put("disabled", 4);
        // These reuse 0 and 1, the same codes as "enabled" and "in-service", so the code alone
        // does not tell which kind of string was read.
        ADMIN_STATE.put("acknowledged", 0);
        ADMIN_STATE.put("unacknowledged", 1);

        // Presence state
        PRESENCE_STATE.put("empty", 1);
        // The codes are sparse, and computePresenceAlerts switches on these exact numbers:
        // "missing" gives 11, and 11 gives alert 6.
        PRESENCE_STATE.put("equipped", 10);
        PRESENCE_STATE.put("missing", 11);
        PRESENCE_STATE.put("mismatch", 12);
        PRESENCE_STATE.put("equipped-not-primary", 13);
        PRESENCE_STATE.put("equipped-slave", 14);
        PRESENCE_STATE.put("equipped-identity-unestablishable", 20);
        PRESENCE_STATE.put("inaccessible", 30);
        PRESENCE_STATE.put("unauthorized", 40);
        PRESENCE_STATE.put("equipped-unsupported", 101);
        PRESENCE_STATE.put("not-supported", 102);

        // Thermal state
        THERMAL_STATE.put("unknown", 0);
        THERMAL_STATE.put("ok", 1);
        THERMAL_STATE.put("upper-non-recoverable", 2);
        THERMAL_STATE.put("upper-critical", 3);
        THERMAL_STATE.put("upper-non-critical", 4);
        THERMAL_STATE.put("lower-non-critical", 5);
        THERMAL_STATE.put("lower-critical", 6);
        THERMAL_STATE.put("lower-non-recoverable", 7);
        // "not-supported" maps to the same code as "unknown" (0).
        THERMAL_STATE.put("not-supported", 0);

        // Discovery state
        DISCOVERY_STATE.put("undiscovered", 0);
        DISCOVERY_STATE.put("in-progress", 1);
        // computeDiscoveryAlerts switches on these numbers: "retry" gives 32, and 32 gives alert
        // 1.
        DISCOVERY_STATE.put("complete", 16);
        DISCOVERY_STATE.put("retry", 32);
        DISCOVERY_STATE.put("throttled", 64);
        // "failed" sits after "throttled" but has the lower code 8, which computeDiscoveryAlerts
        // turns into alert 13.
        DISCOVERY_STATE.put("failed", 8);
        DISCOVERY_STATE.put("illegal-fru", 128);

        // Association state
        ASSOC_STATE.put("none", 0);
        ASSOC_STATE.put("establishing", 1);
        ASSOC_STATE.put("associated", 2);
        ASSOC_STATE.put("removing", 3);
        ASSOC_STATE.put("failed", 4);
        ASSOC_STATE.put("throttled", 5);

        // Config state
        CONFIG_STATE.put("applied", 0);
        CONFIG_STATE.put("applying", 1);
        CONFIG_STATE.put("failed-to-apply", 2);
        CONFIG_STATE.put("not-applied", 3);

        // Severity for alerts
        SEVERITY.put("cleared", 0);
        // Codes rise with severity, from "cleared" at 0 to "critical" at 6, so a larger code means
        // a more severe alert.
        SEVERITY.put("info", 1);
        SEVERITY.put("condition", 2);
        SEVERITY.put("warning", 3);
        SEVERITY.put("minor", 4);
        SEVERITY.put("major", 5);
        SEVERITY.put("critical", 6);

        // Admin power state
        ADMIN_POWER_STATE.put("policy", 30);
        // These codes start at 30, so they do not overlap any code used in the other tables.
        ADMIN_POWER_STATE.put("admin-up", 31);
        ADMIN_POWER_STATE.put("admin-down", 32);
    }

    // ── Main entry ──────────────────────────────────────────────────────

    /**
     * {@inheritDoc}
     *
     * <p>Creates the result JSON here and delegates to {@link #runCollection}.
     */
    @Override
    public final JSONObject collect(UcsXmlClient client) throws Exception {
        // A new object is made on every call, so results from separate collect calls share no
        // state.
        JSONObject outJson = new JSONObject();
        // The subclass fills outJson in place, so the only result is what runCollection puts into
        // it.
        runCollection(client, outJson);
        return outJson;
    }

    /**
     * Template method. Subclasses do their work here using the shared
     * {@code outJson}.
     */
    protected abstract void runCollection(UcsXmlClient client, JSONObject outJson) throws Exception;

    // ── Mapping utilities ───────────────────────────────────────────────

    protected static int mapState(Map<String, Integer> stateMap, String stateStr) {
        // -1 is the sentinel for absent or unknown input, and it cannot clash with a real code
        // because every table value is 0 or more. Lookups are exact and case-sensitive: "Operable"
        // gives -1.
        if (stateStr == null) return -1;
        Integer code = stateMap.get(stateStr);
        return code != null ? code : -1;
    }

    protected static String mapStateStr(Map<String, Integer> stateMap, String stateStr) {
        int code = mapState(stateMap, stateStr);
        // Unknown states become "" instead of "-1". For example, "on" in POWER_STATE gives "1",
        // and "bogus" gives "".
        return code >= 0 ? String.valueOf(code) : "";
    }

    // ── Parsing utilities ───────────────────────────────────────────────

    protected static String n(String s) {
        // Turns null into "" so that attribute values can be joined or written without null
        // checks.
        return s != null ? s : "";
    }

    protected static double parseDouble(String s, double def) {
        // Null and empty input return def without trying to parse. trim lets " 42.5 " parse as
        // 42.5, while "n/a" falls through to def.
        if (s == null || s.isEmpty()) return def;
        try {
            return Double.parseDouble(s.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /**
     * Format a numeric value. Delegates to {@link NumericUtil#format}.
     */
    protected static String fmt(double v) {
        return NumericUtil.format(v);
    }

    // ── Alert detection utilities ───────────────────────────────────────

    /**
     * Compute the discovery alert code for a discovery state code; 0 if none.
     */
    protected static int computeDiscoveryAlerts(int discoveryStateCode) {
        // Input is a numeric discovery code. For example, "throttled" maps to 64 and returns 2,
        // while "complete" maps to 16, which is not listed, and returns 0.
        switch (discoveryStateCode) {
            case 32: return 1;  // retry
            case 64: return 2;  // throttled
            case 135: return 3;
            case 2: return 8;
            case 3: return 5;
            case 4: return 9;
            case 5: return 10;
            case 8: return 13;
            case 130: return 7;
            case 129: return 6;
            case 133: return 12;
            case 137: return 4;
            case 128: return 11; // illegal-fru
            default: return 0;
        }
    }

    /**
     * Compute the presence alert code for a presence state code; 0 if none.
     */
    protected static int computePresenceAlerts(int presenceStateCode) {
        // "inaccessible" maps to 30 and returns 8. "equipped" maps to 10, which is not listed, so
        // it returns 0 and raises no alert.
        switch (presenceStateCode) {
            case 11: return 6;  // missing
            case 12: return 3;  // mismatch
            case 15: return 4;
            case 16: return 7;
            case 20: return 1;  // equipped-identity-unestablishable
            case 21: return 2;
            case 22: return 5;
            case 30: return 8;  // inaccessible
            case 40: return 9;  // unauthorized
            case 101: return 10; // equipped-unsupported
            case 102: return 11; // not-supported
            default: return 0;
        }
    }

    /**
     * Compute operational alerts: returns the state code itself for alerting
     * operational states, otherwise 0.
     */
    protected static int computeOperationalAlerts(int operStateCode) {
        // Each listed code is non-zero, so returning the code itself both signals an alert and
        // identifies its state. 0 always means no alert.
        switch (operStateCode) {
            case 29:
            case 30:
            case 31:
            case 33:
            case 34:
            case 36:
            case 50:
            case 60:
            case 61:
            case 62:
            case 63:
            case 204:
            case 212:
                return operStateCode;
            default: return 0;
        }
    }
}
