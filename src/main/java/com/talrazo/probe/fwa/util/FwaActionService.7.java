package com.talrazo.probe.fwa.util;

import com.manageengine.eum.util.EUMLog;
import com.talrazo.probe.fwa.datacollection.FwaDataCollector;
import com.talrazo.probe.network.datacollection.RestAPIClient;
import com.talrazo.probe.network.startup.NetworkObjectHolder;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Every public entry point here returns a Properties carrying at least a "status" key and never
 * throws: exceptions are caught and come back as FAILED. A partial DC is triggered only after a
 * result the caller would see as SUCCESS (or, for the bulk standard report, after at least one
 * widget succeeded).
 */
public class FwaActionService {

    private static final String LOGTEXT = FwaConstants.logPrefix("ACTION", "FwaActionService");

    /**
     * Reads the monitor id from the config map, trying the known key spellings in turn.
     *
     * @return the monitor id, or an empty string if none is present
     */
    private static String getMonitorIdFromConfig(Map<String, String> configMap) {
        // A null or empty map gives "" without any lookup, so callers must treat "" as "no monitor
        // id".
        if (configMap == null || configMap.isEmpty()) {
            return "";
        }
        // Keys are tried in a fixed order and the first non-empty value wins. If "monitorId" and
        // "monitor_id" are both set, "monitorId" is used. A key present with an empty value counts
        // as absent.
        String monitorId = configMap.getOrDefault("monitorId", "");
        if (monitorId.isEmpty()) {
            monitorId = configMap.getOrDefault("monitorid", "");
        }
        if (monitorId.isEmpty()) {
            monitorId = configMap.getOrDefault("monitor_id", "");
        }
        if (monitorId.isEmpty()) {
            monitorId = configMap.getOrDefault("monId", "");
        }
        return monitorId;
    }

    // ================================================================
    // manageRulesForReports
    // ================================================================

    /**
     * Manages rule inclusion/exclusion for reports.
     * Calls: fwarulemgmt/excludeRuleFromGenReport
     *
     * Params: type (add/delete), RuleList
     */
    public static Properties manageRulesForReports(Map<String, String> configMap) {
        try {
            String type = configMap.get("type");
            String ruleList = configMap.get("RuleList");

            // Both params are checked before any OPM call, so a missing one never reaches the
            // endpoint. Whitespace-only values count as missing.
            if (type == null || type.trim().isEmpty()) {
                EUMLog.log("FWA_DISCOVERY_FLOW", LOGTEXT + " manageRulesForReports: 'type' is missing");
                return parseFwaResponse(buildJsonResponse("FAILED", "'type' param is required (add/delete)", null));
            }
            if (ruleList == null || ruleList.trim().isEmpty()) {
                EUMLog.log("FWA_DISCOVERY_FLOW", LOGTEXT + " manageRulesForReports: 'RuleList' is missing");
                return parseFwaResponse(buildJsonResponse("FAILED", "'RuleList' param is required", null));
            }

            if (NetworkObjectHolder.isFwaDebugLogsEnabled()) {
                EUMLog.log("FWA_DISCOVERY_FLOW", LOGTEXT + " manageRulesForReports: called | type=" + type + " | RuleList=" + ruleList);
            }

            // Trimmed copies are sent to OPM; the log line above shows the values as received.
            Map<String, String> params = new HashMap<>();
            params.put("type", type.trim());
            params.put("RuleList", ruleList.trim());

            RestAPIClient client = new RestAPIClient(1, true);
            String result = client.directQueryToOPM("/api/json/fwarulemgmt/excludeRuleFromGenReport", params, "POST");

            if (NetworkObjectHolder.isFwaDebugLogsEnabled()) {
                EUMLog.log("FWA_DISCOVERY_FLOW", LOGTEXT + " manageRulesForReports: result: " + result);
            }

            Properties prop = parseFwaResponse(result);

            // Trigger partial DC for affected devices (extract rIds from RuleList)
            if ("SUCCESS".equals(prop.get("status"))) {
                // rIds come from the untrimmed RuleList. When none can be extracted, no partial DC
                // is triggered at all, even after a SUCCESS from OPM.
                Set<String> affectedRids = extractRidsFromRuleList(ruleList);
                if (!affectedRids.isEmpty()) {
                    triggerPartialDC("rules", affectedRids);
                }
            }

            return prop;
        } catch (Exception e) {
            // The exception message goes into the FAILED response, so callers get the cause
            // without reading the log.
            EUMLog.log("FWA_DISCOVERY_FLOW", LOGTEXT + " manageRulesForReports: Exception in manageRulesForReports: " + e.getMessage());
            return parseFwaResponse(buildJsonResponse("FAILED", "Exception: " + e.getMessage(), null));
        }
    }

    // ================================================================
    // generateFwaReport
    // ================================================================

    /**
     * Generates a new FWA report and triggers a partial data collection.
     * Each report type calls its OPM API with the device's rId.
     */
    public static Properties generateFwaReport(String monitorId, String reportName, String rId, Map<String, String> configMap) {
        try {
            if (NetworkObjectHolder.isFwaDebugLogsEnabled()) {
                // configMap is logged only through maskSensitiveData. Keep it that way if more
                // fields are added.
                EUMLog.log("FWA_DISCOVERY_FLOW", LOGTEXT + " generateFwaReport: called | monitorId=" + monitorId + " | reportName=" + reportName + " | rId=" + rId + " | configMap=" + FwaUtil.maskSensitiveData(configMap));
            }

            // On-demand collection: just trigger the partial DC.
            if (configMap != null && "true".equalsIgnoreCase(configMap.get("collectOnly"))) {
                return collectReport(reportName, rId);
            }

            // rId is trimmed inside the handler without a null check. A null rId ends in the
            // handler's catch block and comes back as FAILED.
            if ("duplicateObjects".equalsIgnoreCase(reportName)) {
                // generateDupObjectDetails — uses "rid" (lowercase) param, no DEVICEID
                return handleGenerateDuplicateObjects(rId);
            }

            if ("ruleImpact".equalsIgnoreCase(reportName)) {
                // Only run the analysis when a ruleName is provided.
                if (configMap != null && configMap.get("ruleName") != null && !configMap.get("ruleName").trim().isEmpty()) {
                    return handleRuleImpactAnalysis(rId, configMap);
                }
                // No ruleName — collect the existing rule impact data.
                return collectReport(reportName, rId);
            }

            if ("riskReport".equalsIgnoreCase(reportName)) {
                // generateRiskyRulesData - uses "rid" + "isDeviceGroup"
                return handleGenerateRiskReport(rId);
            }

            if ("securityAudit".equalsIgnoreCase(reportName)) {
                // genCompRpt
                return handleGenerateSecurityAudit(rId);
            }

            if ("standardReport".equalsIgnoreCase(reportName)) {
                // Bulk: regenerate all widgets
                return handleGenerateStandardReport(rId);
            }

            // The prefix match ignores case, so "STANDARDREPORT_Foo_Bar" also takes this path. The
            // exact "standardReport" can never match here because it is one character shorter than
            // the prefix.
            if (reportName != null && reportName.regionMatches(true, 0, "standardReport_", 0, "standardReport_".length())) {
                // Granular: reportName format: "standardReport_<Widget_Name_With_Underscores>"
                String widgetName = resolveStandardReportWidget(reportName.substring("standardReport_".length()));
                // An unknown widget is rejected here, before any device lookup or OPM call.
                if (widgetName == null) {
                    return parseFwaResponse(buildJsonResponse("FAILED", "Unknown compliance widget in reportName '" + reportName + "'", null));
                }
                // Single targeted widget regeneration (not the bulk path).
                return handleGenerateStandardReportSingle(rId, widgetName);
            }

            // Unlike the other paths, this calls doPartialDC directly rather than through
            // triggerPartialDC or collectReport. A blank rId therefore leads to a call with an
            // empty set instead of a FAILED result.
            if ("dbvalues".equalsIgnoreCase(reportName)) {
                // Just trigger partial DC on demand
                return handleGenerateDbValues(rId);
            }

            // Default: just trigger partial DC
            return collectReport(reportName, rId);

        } catch (Exception e) {
            EUMLog.log("FWA_DISCOVERY_FLOW", LOGTEXT + " generateFwaReport: Exception in generateFwaReport: " + e.getMessage());
            return parseFwaResponse(buildJsonResponse("FAILED", "Exception: " + e.getMessage(), null));
        }
    }

    /**
     * Triggers partial data collection of the given report for a device.
     */
    private static Properties collectReport(String reportName, String rId) {
        try {
            // The rId check comes before the report-type check, so a blank rId is reported even
            // for an unsupported report.
            if (rId == null || rId.trim().isEmpty()) {
                return parseFwaResponse(buildJsonResponse("FAILED",
                        "rId is required to collect report '" + reportName + "'", null));
            }
            if (!FwaDataCollector.isKnownReport(reportName)) {
                return parseFwaResponse(buildJsonResponse("FAILED",
                        "Report type '" + reportName + "' is not supported for collection", null));
            }

            Set<String> rIds = new HashSet<>();
            rIds.add(rId.trim());
            triggerPartialDC(reportName, rIds);

            // SUCCESS here means only that triggerPartialDC returned without throwing. No OPM call
            // is made on this path.
            Properties prop = new Properties();
            prop.put("status", "SUCCESS");
            prop.put("statusMsg", "Partial DC triggered for report '" + reportName + "' on rId " + rId.trim());
            return prop;
        } catch (Exception e) {
            EUMLog.log("FWA_DISCOVERY_FLOW", LOGTEXT + " collectReport: Exception in collectReport (" + reportName + "): " + e.getMessage());
            return parseFwaResponse(buildJsonResponse("FAILED", "Exception: " + e.getMessage(), null));
        }
    }



    /**
     * Resolves the compliance widget name from the suffix after "standardReport_" in the
     * reportName. Underscores are turned back into spaces and the result is matched
     * case-insensitively against FwaConstants.STANDARD_REPORT_WIDGETS.
     *
     * @return The canonical widget name, or null if it's not a known compliance widget
     */
    private static String resolveStandardReportWidget(String suffix) {
        if (suffix == null || suffix.trim().isEmpty()) {
            return null;
        }
        // suffix is underscore-separated — convert back to the widget name style
        String candidate = suffix.trim().replace('_', ' ');
        for (String widget : FwaConstants.STANDARD_REPORT_WIDGETS) {
            if (widget.equalsIgnoreCase(candidate)) {
                // The spelling from STANDARD_REPORT_WIDGETS is returned, not the caller's casing,
                // so downstream calls get the canonical name.
                return widget;
            }
        }
        return null;
    }

    // ================================================================
    // deleteFwaReport
    // ================================================================

    /**
     * Deletes a generated FWA report and triggers a partial data collection.
     *
     * Only ruleImpact is supported: it calls the OPM delete endpoint and, on success,
     * triggers a partial DC so the updated state gets collected.
     */
    public static Properties deleteFwaReport(String monitorId, String reportName, String reportId, String rId, Map<String, String> configMap) {
        try {
            if (NetworkObjectHolder.isFwaDebugLogsEnabled()) {
                EUMLog.log("FWA_DISCOVERY_FLOW", LOGTEXT + " deleteFwaReport: called | monitorId=" + monitorId + " | reportName=" + reportName + " | reportId=" + reportId + " | rId=" + rId + " | configMap=" + FwaUtil.maskSensitiveData(configMap));
            }

            // currently we only implement ruleImpact
            if ("ruleImpact".equalsIgnoreCase(reportName)) {
                return handleDeleteRuleImpact(rId, reportId, configMap);
            }

            // Other report types are not implemented
            return parseFwaResponse(buildJsonResponse("FAILED", "Delete for report type '" + reportName + "' is not yet implemented", null));
        } catch (Exception e) {
            EUMLog.log("FWA_DISCOVERY_FLOW", LOGTEXT + " deleteFwaReport: Exception in deleteFwaReport: " + e.getMessage());
            return parseFwaResponse(buildJsonResponse("FAILED", "Exception: " + e.getMessage(), null));
        }
    }

    /**
     * Deletes a ruleImpact report by calling the OPM delete endpoint.
     * API: deleteOrUpdateRulePreImpactReportDetails with impactReportId=xxx
     */
    private static Properties handleDeleteRuleImpact(String rId, String reportId, Map<String, String> configMap) {
        try {
            if (NetworkObjectHolder.isFwaDebugLogsEnabled()) {
                EUMLog.log("FWA_DISCOVERY_FLOW", LOGTEXT + " handleDeleteRuleImpact: called | rId=" + rId + " | reportId=" + reportId + " | configMap=" + FwaUtil.maskSensitiveData(configMap));
            }

            // reportId is mandatory for the delete, while rId is optional and only scopes the
            // follow-up partial DC.
            if (reportId == null || reportId.trim().isEmpty()) {
                EUMLog.log("FWA_DISCOVERY_FLOW", LOGTEXT + " handleDeleteRuleImpact: missing reportId for rId=" + rId);
                return parseFwaResponse(buildJsonResponse("FAILED", "Report id is required", null));
            }

            // { "impactReportId": reportId }
            Map<String, String> params = new HashMap<>();
            params.put("impactReportId", reportId.trim());

            RestAPIClient client = new RestAPIClient(1, true);
            String result = client.directQueryToOPM("/api/json/fwacompliance/deleteOrUpdateRulePreImpactReportDetails", params, "POST");

            if (NetworkObjectHolder.isFwaDebugLogsEnabled()) {
                EUMLog.log("FWA_DISCOVERY_FLOW", LOGTEXT + " handleDeleteRuleImpact: deleteOrUpdateRulePreImpactReportDetails result: " + result);
            }

            Properties prop = parseFwaResponse(result);

            // Trigger partial DC so the deletion/empty state gets collected
            if ("SUCCESS".equals(prop.get("status"))) {
                // If rId is blank, triggerPartialDC is still called, with an empty set. This
                // differs from manageRulesForReports, which skips the call when the set is empty.
                Set<String> rIds = new HashSet<>();
                if (rId != null && !rId.trim().isEmpty()) {
                    rIds.add(rId.trim());
                }
                triggerPartialDC("ruleImpact", rIds);
            }

            return prop;
        } catch (Exception e) {
            EUMLog.log("FWA_DISCOVERY_FLOW", LOGTEXT + " handleDeleteRuleImpact: Exception in handleDeleteRuleImpact: " + e.getMessage());
            return parseFwaResponse(buildJsonResponse("FAILED", "Exception: " + e.getMessage(), null));
        }
    }

    // ================================================================
    // Private helpers — Generate by report type
    // ================================================================

    /**
     * Triggers an on-demand partial DC of the FWA dbvalues report for the given rId.
     */
    private static Properties handleGenerateDbValues(String rId) {
        try {
            if (NetworkObjectHolder.isFwaDebugLogsEnabled()) {
                EUMLog.log("FWA_DISCOVERY_FLOW", LOGTEXT + " handleGenerateDbValues: called | rId=" + rId);
            }

            Set<String> rIds = new HashSet<>();
            if (rId != null && !rId.trim().isEmpty()) {
                rIds.add(rId.trim());
            }
            FwaDataCollector collector = new FwaDataCollector();
            collector.doPartialDC("dbvalues", rIds);

            return parseFwaResponse(buildJsonResponse("SUCCESS", "DB values partial DC triggered", null));
        } catch (Exception e) {
            EUMLog.log("FWA_DISCOVERY_FLOW", LOGTEXT + " handleGenerateDbValues: Exception in handleGenerateDbValues: " + e.getMessage());
            return parseFwaResponse(buildJsonResponse("FAILED", "Exception: " + e.getMessage(), null));
        }
    }

    /**
     * Triggers a rule impact analysis for the given rule name.
     * API: getRuleImpactAnalysisReport (POST).
     */
    private static Properties handleRuleImpactAnalysis(String rId, Map<String, String> configMap) {
        try {
            // The config map is copied so the caller's map is not modified. Every config entry,
            // including ruleName and collectOnly, is forwarded to OPM as a param.
            Map<String, String> params = configMap != null ? new HashMap<>(configMap) : new HashMap<>();
            // An explicit DEVICEID in the config takes precedence over rId. rId fills it in only
            // when the key is absent.
            if (!params.containsKey("DEVICEID") && rId != null && !rId.trim().isEmpty()) {
                params.put("DEVICEID", rId.trim());
            }
            // Make sure protocolWithPortDetails is sent as a JSON array.
            ensureJsonArrayParam(params, "protocolWithPortDetails");

            if (NetworkObjectHolder.isFwaDebugLogsEnabled()) {
                // Only key names are logged, so param values never reach the debug log.
                EUMLog.log("FWA_DISCOVERY_FLOW", LOGTEXT + " handleRuleImpactAnalysis: params: " + params.keySet());
            }

            RestAPIClient client = new RestAPIClient(1, true);
            String result = client.directQueryToOPM("/api/json/fwacompliance/getRuleImpactAnalysisReport", params, "POST");

            if (NetworkObjectHolder.isFwaDebugLogsEnabled()) {
                EUMLog.log("FWA_DISCOVERY_FLOW", LOGTEXT + " handleRuleImpactAnalysis: getRuleImpactAnalysisReport result: " + result);
            }

            Properties prop = parseFwaResponse(result);

            if ("SUCCESS".equals(prop.get("status"))) {
                Set<String> rIds = new HashSet<>();
                // The partial DC targets DEVICEID, not rId. The two differ when the config
                // supplied its own DEVICEID.
                String deviceId = params.getOrDefault("DEVICEID", "");
                if (!deviceId.isEmpty()) rIds.add(deviceId);
                triggerPartialDC("ruleImpact", rIds);
            }

            return prop;
        } catch (Exception e) {
            EUMLog.log("FWA_DISCOVERY_FLOW", LOGTEXT + " handleRuleImpactAnalysis: Exception in handleRuleImpactAnalysis: " + e.getMessage());
            return parseFwaResponse(buildJsonResponse("FAILED", "Exception: " + e.getMessage(), null));
        }
    }

    /**
     * Generates duplicate objects detail report for the given rId.
     * API: fwarulemgmt/generateDupObjectDetails — body: { "rid": "xxx" }
     */
    private static Properties handleGenerateDuplicateObjects(String rId) {
        try {
            Map<String, String> params = new HashMap<>();
            // Each endpoint expects its own key spelling: "rid" here and in the risk report, "rID"
            // for genCompRpt, and "DEVICEID" for rule impact. Don't normalise them.
            params.put("rid", rId.trim());

            RestAPIClient client = new RestAPIClient(1, true);
            // API: fwarulemgmt/generateDupObjectDetails
            // Body params: rid
            String result = client.directQueryToOPM("/api/json/fwarulemgmt/generateDupObjectDetails", params, "POST");

            if (NetworkObjectHolder.isFwaDebugLogsEnabled()) {
                EUMLog.log("FWA_DISCOVERY_FLOW", LOGTEXT + " handleGenerateDuplicateObjects: generateDupObjectDetails result: " + result);
            }

            Properties prop = parseFwaResponse(result);

            if ("SUCCESS".equals(prop.get("status"))) {
                Set<String> rIds = new HashSet<>();
                rIds.add(rId.trim());
                triggerPartialDC("duplicateObjects", rIds);
            }

            return prop;
        } catch (Exception e) {
            EUMLog.log("FWA_DISCOVERY_FLOW", LOGTEXT + " handleGenerateDuplicateObjects: Exception in handleGenerateDuplicateObjects: " + e.getMessage());
            return parseFwaResponse(buildJsonResponse("FAILED", "Exception: " + e.getMessage(), null));
        }
    }

    /**
     * Generates a risk report (Risky Rules Analysis) for the given rId.
     * API: fwarulemgmt/generateRiskyRulesData — body: { "rid": "xxx", "isDeviceGroup": "false" }
     */
    private static Properties handleGenerateRiskReport(String rId) {
        try {
            Map<String, String> params = new HashMap<>();
            params.put("rid", rId.trim());
            // Generating for a single device, not a device group
            params.put("isDeviceGroup", "false");

            RestAPIClient client = new RestAPIClient(1, true);
            String result = client.directQueryToOPM("/api/json/fwarulemgmt/generateRiskyRulesData", params, "POST");

            if (NetworkObjectHolder.isFwaDebugLogsEnabled()) {
                EUMLog.log("FWA_DISCOVERY_FLOW", LOGTEXT + " handleGenerateRiskReport: generateRiskyRulesData result: " + result);
            }

            Properties prop = parseFwaResponse(result);

            if ("SUCCESS".equals(prop.get("status"))) {
                Set<String> rIds = new HashSet<>();
                rIds.add(rId.trim());
                triggerPartialDC("riskReport", rIds);
            }

            return prop;
        } catch (Exception e) {
            EUMLog.log("FWA_DISCOVERY_FLOW", LOGTEXT + " handleGenerateRiskReport: Exception in handleGenerateRiskReport: " + e.getMessage());
            return parseFwaResponse(buildJsonResponse("FAILED", "Exception: " + e.getMessage(), null));
        }
    }

    /**
     * Generates a Security Audit report for the given rId.
     * API: fwacompliance/genCompRpt — body: { "rID": "xxx", "fType": "auto", "isVdom": "false", "genCM": "true", "compRptType": "securityAudit" }
     * An empty response or a failure reported by OPM is treated as FAILED.
     */
    private static Properties handleGenerateSecurityAudit(String rId) {
        try {
            Map<String, String> params = new HashMap<>();
            params.put("rID", rId.trim());
            params.put("fType", "auto");
            params.put("isVdom", "false");
            params.put("genCM", "true");
            params.put("compRptType", "securityAudit");

            RestAPIClient client = new RestAPIClient(1, true);
            String result = client.directQueryToOPM("/api/json/fwacompliance/genCompRpt", params, "POST");

            if (NetworkObjectHolder.isFwaDebugLogsEnabled()) {
                // Only the length is logged, not the body.
                EUMLog.log("FWA_DISCOVERY_FLOW", LOGTEXT + " handleGenerateSecurityAudit: genCompRpt (securityAudit) result length: " +
                        (result != null ? result.length() : 0));
            }

            // Status is derived here instead of through parseFwaResponse. An empty or blank body
            // is FAILED first. Otherwise only a definite failure from parseOpmOutcome is FAILED,
            // and any other body counts as SUCCESS.
            Properties prop = new Properties();
            OpmOutcome auditOutcome = parseOpmOutcome(result);
            if (result == null || result.trim().isEmpty()) {
                prop.put("status", "FAILED");
                prop.put("result", "Empty response from genCompRpt");
            } else if (auditOutcome.isDefiniteFailure()) {
                // OPM reported a failure, so don't report success.
                EUMLog.log("FWA_DISCOVERY_FLOW", LOGTEXT + " handleGenerateSecurityAudit: genCompRpt (securityAudit) failed for rID=" + rId.trim() + " (errorCode=" + auditOutcome.getErrorCode() + ", message=" + auditOutcome.getMessage() + ")");
                prop.put("status", "FAILED");
                prop.put("result", result);
                // When OPM's failure carries no message, a fixed fallback text is used so
                // statusMsg is never empty.
                prop.put("statusMsg", auditOutcome.getMessage().isEmpty() ? "Security Audit generation failed" : auditOutcome.getMessage());
            } else {
                prop.put("status", "SUCCESS");
                prop.put("result", result);
                prop.put("statusMsg", "Security Audit report generated successfully.");
            }

            if ("SUCCESS".equals(prop.get("status"))) {
                Set<String> rIds = new HashSet<>();
                rIds.add(rId.trim());
                triggerPartialDC("securityAudit", rIds);
            }

            return prop;
        } catch (Exception e) {
            EUMLog.log("FWA_DISCOVERY_FLOW", LOGTEXT + " handleGenerateSecurityAudit: Exception in handleGenerateSecurityAudit: " + e.getMessage());
            return parseFwaResponse(buildJsonResponse("FAILED", "Exception: " + e.getMessage(), null));
        }
    }

    /**
     * Generates Standard Report (Compliance Report) for the given rId.
     * Regenerates every widget in FwaConstants.STANDARD_REPORT_WIDGETS for a single device
     * and triggers a partial DC when at least one widget succeeded.
     */
    private static Properties handleGenerateStandardReport(String rId) {
        try {
            // For this rId, get the device info (displayName, resourceName, deviceType)
            String[] deviceInfo = lookupDeviceInfo(rId);
            String displayName = deviceInfo[0];
            String resourceName = deviceInfo[1];
            String deviceType = deviceInfo[2];

            // Widget regeneration needs a device name, so skip it entirely when the
            // device info could not be resolved.
            if (displayName.trim().isEmpty()) {
                EUMLog.log("FWA_DISCOVERY_FLOW", LOGTEXT + " handleGenerateStandardReport: device info could not be resolved " + "for rId=" + rId + ", so no widget can be regenerated. Skipping all " + FwaConstants.STANDARD_REPORT_WIDGETS.length + " widgets.");
                return parseFwaResponse(buildJsonResponse("FAILED", "Device info could not be resolved for rId " + rId + " - standard reports not regenerated", null));
            }

            // One client is shared across all widget calls, which run one after another in array
            // order.
            RestAPIClient client = new RestAPIClient(1, true);

            // track how many widgets regenerated successfully,
            int successCount = 0;

            // Regenerate each widget
            for (String widget : FwaConstants.STANDARD_REPORT_WIDGETS) {
                // A widget that returns false does not stop the loop. The remaining widgets are
                // still attempted.
                boolean success = regenerateSingleWidget(client, rId, widget, displayName, resourceName, deviceType);
                if (success) {
                    successCount++;
                }
            }

            EUMLog.log("FWA_DISCOVERY_FLOW", LOGTEXT + " handleGenerateStandardReport: standardReport regeneration complete: " +
                    successCount + "/" + FwaConstants.STANDARD_REPORT_WIDGETS.length + " succeeded");

            // Build response based on how many widgets regenerated (SUCCESS only if all succeeded)
            int totalWidgets = FwaConstants.STANDARD_REPORT_WIDGETS.length;
            Properties prop = new Properties();
            // For example, 5 of 5 gives SUCCESS "5/5", 3 of 5 gives WARNING "3/5", and 0 of 5
            // gives FAILED. If STANDARD_REPORT_WIDGETS were empty, 0 == 0 would report SUCCESS and
            // no partial DC would run.
            if (successCount == totalWidgets) {
                prop.put("status", "SUCCESS");
                prop.put("statusMsg", "Standard reports regenerated: " + successCount + "/" + totalWidgets);
            } else if (successCount > 0) {
                EUMLog.log("FWA_DISCOVERY_FLOW", LOGTEXT + " handleGenerateStandardReport: only " + successCount + " of " + totalWidgets + " widgets regenerated for rId=" + rId);
                prop.put("status", "WARNING");
                prop.put("statusMsg", "Standard reports partially regenerated: " + successCount + "/" + totalWidgets);
            } else {
                prop.put("status", "FAILED");
                prop.put("statusMsg", "No standard reports regenerated successfully");
            }

            // Trigger partial DC to collect the new data
            if (successCount > 0) {
                Set<String> rIds = new HashSet<>();
                rIds.add(rId.trim());
                triggerPartialDC("standardReport", rIds);
            }

            return prop;
        } catch (Exception e) {
            EUMLog.log("FWA_DISCOVERY_FLOW", LOGTEXT + " handleGenerateStandardReport: Exception in handleGenerateStandardReport: " + e.getMessage());
            return parseFwaResponse(buildJsonResponse("FAILED", "Exception: " + e.getMessage(), null));
        }
    }

    /**
     * Regenerates ONLY the one widget identified by widgetName for the given rId,
     * instead of every compliance widget.
     */
    private static Properties handleGenerateStandardReportSingle(String rId, String widgetName) {
        try {
            if (NetworkObjectHolder.isFwaDebugLogsEnabled()) {
                EUMLog.log("FWA_DISCOVERY_FLOW", LOGTEXT + " handleGenerateStandardReportSingle: called | rId=" + rId + " | widgetName=" + widgetName);
            }

            // Unlike the bulk path, this path has no blank-displayName check. The looked-up values
            // go straight to regenerateSingleWidget.
            String[] deviceInfo = lookupDeviceInfo(rId);
            RestAPIClient client = new RestAPIClient(1, true);
            boolean success = regenerateSingleWidget(client, rId, widgetName, deviceInfo[0], deviceInfo[1], deviceInfo[2]);

            Properties prop = new Properties();
            if (success) {
                prop.put("status", "SUCCESS");
                prop.put("statusMsg", "Standard report '" + widgetName + "' regenerated successfully");
                // Trigger partial DC to collect the regenerated data
                Set<String> rIds = new HashSet<>();
                rIds.add(rId.trim());
                // The partial DC is triggered only when the single widget succeeded. A failure
                // returns FAILED with nothing collected.
                triggerPartialDC("standardReport", rIds);
            } else {
                prop.put("status", "FAILED");
                prop.put("statusMsg", "Failed to regenerate standard report '" + widgetName + "'");
            }
            return prop;
        } catch (Exception e) {
            EUMLog.log("FWA_DISCOVERY_FLOW", LOGTEXT + " handleGenerateStandardReportSingle: Exception in handleGenerateStandardReportSingle: " + e.getMessage());
            return parseFwaResponse(buildJsonResponse("FAILED", "Exception: " + e.getMessage(), null));
        }
    }

}
