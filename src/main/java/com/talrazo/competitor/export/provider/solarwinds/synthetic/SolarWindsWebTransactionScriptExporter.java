/*
 * Hooks into the generic web-transaction export so each transaction gets per-step response-time
 * thresholds from its recordingSteps child records and a flow script built from the record's
 * FileSteps field. FileSteps is treated as Base64 AES ciphertext unless IsEncrypted is "false".
 * The decoded JSON array of steps is walked action by action, with element and frame locators from
 * SolarWindsLocatorBuilder. One list of entered frame keys is carried across the whole conversion,
 * so frame switches are emitted only when the needed frame chain changes. In debug mode the raw
 * JSON is also written to a file.
 */
package com.talrazo.competitor.export.provider.solarwinds.synthetic;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.manageengine.eum.util.Util;
import com.talrazo.competitor.export.core.DebugFileWriter;
import com.talrazo.competitor.export.core.ModuleExporter;
import com.talrazo.competitor.export.engine.CompetitorExportLog;
import com.talrazo.competitor.export.model.ThresholdProfile;
import com.talrazo.competitor.export.module.synthetic.models.StepThreshold;
import com.talrazo.competitor.export.module.synthetic.models.WebTransaction;
import com.talrazo.competitor.export.provider.generic.ExportServiceProviderImpl;
import com.talrazo.competitor.export.provider.generic.synthetic.WebTransactionScriptExporterImpl;
import com.talrazo.competitor.export.provider.generic.xml.config.FeatureConfig;
import com.talrazo.competitor.export.provider.generic.xml.pipeline.ItemRecord;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * SolarWinds User Paths exporter.
 *
 * <p>Exports one Site24x7 web transaction per SolarWinds User Path. User Path flows may be encrypted in the
 * source, so this provider also owns the decrypt -> JSON -> flow-script conversion step.</p>
 */
public class SolarWindsWebTransactionScriptExporter extends WebTransactionScriptExporterImpl {

    /**
     * decryptField uses the SHA-256 digest of this constant as the AES key. hexToBytes turns the
     * 32 hex digits of WPM_IV into the 16-byte IV that CBC needs.
     */
    private static final String EXPORT_PASSWORD = "<EXPORT_PASSWORD>";
    private static final byte[] WPM_IV = hexToBytes("3b73ddaa78487ff4ba4ae7f9b8bb5c55");

    /**
     * ActionType codes that convertStepsToScript handles; an action with any other code emits
     * nothing.
     */
    private static final int ACTION_NAVIGATE = 34;
    private static final int ACTION_TYPE_TEXT = 30;
    private static final int ACTION_CLICK = 27;
    private static final int ACTION_WAIT = 28;
    private static final int ACTION_TEXT_VALIDATION = 32;

    /**
     * Field names read from each recordingSteps record.
     */
    private static final String STEP_NAME_FIELD = "stepName";
    private static final String STEP_WARNING_FIELD = "stepWarningThreshold";
    private static final String STEP_CRITICAL_FIELD = "stepCriticalThreshold";

    /**
     * Compared case-insensitively with ElementType to choose set_password_by_ over set_text_by_.
     */
    private static final String PASSWORD_TYPE = "password";

    private static final String NL = "\n";

    /**
     * A single mapper is reused for every conversion.
     */
    private final ObjectMapper objectMapper = new ObjectMapper();

    public SolarWindsWebTransactionScriptExporter(ModuleExporter moduleExporter, FeatureConfig feature) {
        super(moduleExporter, feature);
    }

    @Override
    protected void onWebTransactionBuilt(WebTransaction wt, ItemRecord record) {
        // Populate step thresholds from the recording step records
        buildStepThresholds(wt, record);

        // Thresholds are set before this check, so they stay even when FileSteps is missing or
        // decryption fails.
        String encrypted = record.getMergedFields().get("FileSteps");
        if (encrypted == null || encrypted.isEmpty()) {
            return;
        }
        try {
            // Steps are treated as encrypted unless IsEncrypted is explicitly "false"
            boolean isEncrypted = !"false".equalsIgnoreCase(record.getMergedFields().get("IsEncrypted"));
            // A missing IsEncrypted value counts as encrypted.
            String raw = isEncrypted ? decryptField(encrypted) : encrypted;
            // If decryption, parsing or conversion throws, setScript is never called and the debug
            // file is not written; the catch only logs.
            wt.setScript(convertStepsToScript(raw));
            writeScriptFile(wt.getDisplayName(), raw);
        } catch (Exception e) {
            CompetitorExportLog.log("SolarWindsWebTransactionScriptExporter",
                    "Decrypt failed for '" + wt.getDisplayName() + "': " + e.getMessage());
        }
    }

    /**
     * Builds step thresholds from the recordingSteps records under the given record. A step uses its
     * warning threshold if set, otherwise its critical threshold; steps with neither are skipped.
     */
    private void buildStepThresholds(WebTransaction wt, ItemRecord record) {
        // store is inherited. stepIndex below is the position in this list and includes skipped
        // steps, so for [no thresholds, warning 500] the single entry has index 1.
        List<ItemRecord> stepRecords = store.recordsUnder("recordingSteps", "list", record);
        if (stepRecords.isEmpty()) return;

        List<StepThreshold> thresholds = new ArrayList<>();
        for (int i = 0; i < stepRecords.size(); i++) {
            Map<String, String> fields = stepRecords.get(i).getMergedFields();
            String stepName = fields.get(STEP_NAME_FIELD);
            int warning  = parseIntSafe(fields.get(STEP_WARNING_FIELD));
            int critical = parseIntSafe(fields.get(STEP_CRITICAL_FIELD));

            ThresholdProfile.AttributeConfiguration primary;
            // Warning wins when both are set: warning 2000 and critical 5000 gives one trouble
            // alert above 2000 ms, and the critical value is dropped.
            if (warning > 0) {
                primary = buildAttribute("response_time",
                        SEVERITY_TROUBLE, COMPARISON_GT, DEFAULT_POLL_COUNT, warning);
            } else if (critical > 0) {
                primary = buildAttribute("response_time",
                        SEVERITY_CRITICAL, COMPARISON_GT, DEFAULT_POLL_COUNT, critical);
            } else {
                continue;
            }

            StepThreshold st = new StepThreshold();
            st.setStepName(stepName);
            st.setStepIndex(i);
            st.setPrimary(primary);
            // The same configuration object serves as both primary and secondary.
            st.setSecondary(primary);
            thresholds.add(st);
        }

        // When no step qualifies, the transaction's step thresholds are left as they were.
        if (!thresholds.isEmpty()) {
            wt.setStepThresholds(thresholds);
        }
    }

    /** Alert severity codes. */
    private static final int SEVERITY_TROUBLE  = 2;
    private static final int SEVERITY_CRITICAL = 3;

    /** Comparison operator: greater than. */
    private static final int COMPARISON_GT         = 1;

    /** Default consecutive poll count before alert fires. */
    private static final int DEFAULT_POLL_COUNT    = 1;

    /**
     * Builds an AttributeConfiguration with key, alert severity, comparison operator, poll count and
     * value in milliseconds.
     */
    private static ThresholdProfile.AttributeConfiguration buildAttribute(
            String key, int severity, int comparisonOperator, int pollCount, int valueMs) {
        ThresholdProfile.AttributeConfiguration attr = new ThresholdProfile.AttributeConfiguration();
        attr.setKey(key);
        attr.setAlertSeverity(severity);
        attr.setComparisonOperator(comparisonOperator);
        attr.setPollCount(pollCount);
        attr.setValue(valueMs);
        return attr;
    }

    /**
     * Parsing through Double accepts "1500.9" and "1e3". The cast truncates to 1500 and 1000,
     * "NaN" becomes 0, and out-of-range values saturate at the int limits; non-numeric text gives
     * 0.
     */
    private static int parseIntSafe(String s) {
        if (s == null || s.isEmpty()) return 0;
        try { return (int) Double.parseDouble(s); } catch (NumberFormatException e) { return 0; }
    }

    /**
     * Writes the raw steps JSON to {@code logs/export-result/solarwinds_wpm_script_{name}_{requestId}.json}.
     * Only runs when {@code debug_mode} is true in the connection params.
     */
    private void writeScriptFile(String displayName, String rawJson) {
        // Everything runs inside the try, so a provider that is not an ExportServiceProviderImpl,
        // or a write failure, is only logged.
        try {
            ExportServiceProviderImpl provider = (ExportServiceProviderImpl) getExportServiceProvider();
            Map<String, String> cp = provider.getConnectionParams();
            if (!Util.getBooleanValue(cp.get("debug_mode"), false)) return;
            String requestId = cp.getOrDefault("requestId", "unknown");
            // Each run of whitespace or / \ : * ? " < > | becomes one underscore, so "My Path:
            // Login" becomes "My_Path_Login".
            String safeName = (displayName == null ? "unnamed" : displayName.trim())
                    .replaceAll("[\\s/\\\\:*?\"<>|]+", "_");
            String fileName = "solarwinds_wpm_script_" + safeName + "_" + requestId + ".json";
            // The path is relative to the process working directory.
            File dir = new File("logs" + File.separator + "export-result");
            File out = DebugFileWriter.write(dir, fileName, rawJson);
            if (out != null) {
                CompetitorExportLog.log("SolarWindsWebTransactionScriptExporter",
                        "Script written: " + out.getAbsolutePath());
            }
        } catch (Exception e) {
            CompetitorExportLog.log("SolarWindsWebTransactionScriptExporter",
                    "Failed to write script file for '" + displayName + "': " + e.getMessage());
        }
    }

    private String decryptField(String encryptedBase64) throws Exception {
        // The standard Base64 decoder throws IllegalArgumentException on malformed input, and it
        // propagates to onWebTransactionBuilt.
        byte[] cipherBytes = Base64.getDecoder().decode(encryptedBase64);

        // Key = raw SHA-256 bytes of the password.
        byte[] key = MessageDigest.getInstance("SHA-256").digest(EXPORT_PASSWORD.getBytes(StandardCharsets.UTF_8));

        // The 32-byte digest selects AES-256. Decrypting with a different key or IV usually fails
        // the padding check in doFinal and throws.
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(WPM_IV));
        return new String(cipher.doFinal(cipherBytes), StandardCharsets.UTF_8);
    }

    // ----------------------- JSON to flow script -----------------------

    /** Converts the SolarWinds User Path JSON into the Site24x7 flow script. */
    public String convertStepsToScript(String json) throws Exception {
        // Steps are numbered from 1 in document order. Each one opens with begin_step("Step - n :
        // Name", "Url") and ends with a blank line; the final trim drops the trailing newlines.
        JsonNode steps = objectMapper.readTree(json);
        StringBuilder script = new StringBuilder();
        List<String> activeFramePaths = new ArrayList<>();
        int stepNumber = 1;
        // Shared across all steps: only the first navigation in the whole script becomes
        // load_page, and every later one becomes navigate_to.
        boolean firstNavigation = true;

        // activeFramePaths persists across step boundaries, so a frame entered in one step is
        // still active in the next.
        for (JsonNode step : steps) {
            String stepName = "Step - " + stepNumber++ + " : " + text(step.path("Name"));
            String stepUrl = text(step.path("Url"));
            script.append("begin_step(\"").append(escape(stepName)).append("\", \"")
                  .append(escape(stepUrl)).append("\")").append(NL);

            for (JsonNode action : step.path("Actions")) {
                int actionType = action.path("ActionType").asInt();

                if (actionType == ACTION_NAVIGATE) {
                    // Navigation loads a new page, so the script climbs back to the root document
                    // first.
                    resetToRootFrame(script, activeFramePaths);
                    String url = text(action.path("NavigationParameters").path("Url"));
                    if (firstNavigation) {
                        script.append("load_page(\"").append(escape(url)).append("\")").append(NL);
                        firstNavigation = false;
                    } else {
                        script.append("navigate_to(\"").append(escape(url)).append("\")").append(NL);
                    }
                    appendPageLoadCheck(script);

                } else if (actionType == ACTION_TYPE_TEXT) {
                    syncFrames(script, activeFramePaths, action.path("IframePaths"));
                    appendTextInsert(script, action.path("TextInsertParameters"));

                } else if (actionType == ACTION_CLICK) {
                    syncFrames(script, activeFramePaths, action.path("IframePaths"));
                    JsonNode params = action.path("ClickParameters");
                    SolarWindsLocatorBuilder.Locator locator = SolarWindsLocatorBuilder.forElement(
                            params.path("ElementSelector"),
                            text(params.path("ElementContent")),
                            text(params.path("ElementTag")),
                            text(params.path("ElementAttrTitle")));
                    // The command name comes from the locator, as in click_element_by_id or
                    // click_element_by_css; the arguments are value, display name and candidates,
                    // each escaped.
                    script.append("click_element_by_").append(locator.by).append("(\"")
                          .append(escape(locator.value)).append("\", \"")
                          .append(escape(locator.displayName)).append("\", \"")
                          .append(escape(locator.candidates)).append("\")").append(NL);

                    // Clicks that cause navigation get the page-load checks; other clicks get
                    // none.
                    if (action.path("ContainNavigate").asBoolean(false)) {
                        appendPageLoadCheck(script);
                    }

                } else if (actionType == ACTION_WAIT) {
                    // Waits do not touch frames.
                    script.append("wait(\"").append(waitMillis(action)).append("\")").append(NL);

                } else if (actionType == ACTION_TEXT_VALIDATION) {
                    syncFrames(script, activeFramePaths, action.path("IframePaths"));
                    appendTextValidation(script, action.path("TextValidationParameters"));
                }
            }
            script.append(NL);
        }
        return script.toString().trim();
    }

    /** Returns the milliseconds to wait. TimeUnit 1 means WaitTime is already in milliseconds, otherwise seconds. */
    private static long waitMillis(JsonNode action) {
        // WaitTime 2.5 with TimeUnit 0 gives 2500; WaitTime 250 with TimeUnit 1 gives 250. A
        // missing WaitTime gives 0.
        double time = action.path("WaitTime").asDouble(0);
        int unit = action.path("TimeUnit").asInt(0);
        double millis = (unit == 1) ? time : time * 1000.0;
        return Math.round(millis);
    }

    /** ActionType 32: emits an optional wait, then a validation step. */
    private static void appendTextValidation(StringBuilder script, JsonNode params) {
        String text = params.path("Text").asText();
        boolean negate = "IsNot".equalsIgnoreCase(params.path("LogicalOperator").asText());
        boolean regex = params.path("UseRegularExpression").asBoolean(false);
        // WaitTime is always read as seconds here; no TimeUnit is consulted.
        long waitMs = Math.round(params.path("WaitTime").asDouble(0) * 1000);

        String keyword;
        if (regex) {
            keyword = "regex_check";
            if (negate) {
                CompetitorExportLog.log("SolarWindsWebTransactionScriptExporter",
                        "Skipping unsupported negated regex validation: " + text);
                // The whole action is dropped, including its wait.
                return;
            }
        } else {
            keyword = negate ? "assert_text_not_present" : "assert_text_present";
        }

        // Text "Welcome" with IsNot and WaitTime 2 emits wait("2000") and then
        // assert_text_not_present("Welcome", "true").
        if (waitMs > 0) {
            script.append("wait(\"").append(waitMs).append("\")").append(NL);
        }
        script.append(keyword).append("(\"").append(escape(text)).append("\", \"true\")").append(NL);
    }

    /**
     * ActionType 30: enters text into a field. Frame switches are handled separately via
     * {@link #syncFrames}.
     */
    private void appendTextInsert(StringBuilder script, JsonNode params) {
        // No content or title is passed, so the display name is "" and no linktext or label XPath
        // candidate is built; ElementNode serves as the tag.
        SolarWindsLocatorBuilder.Locator locator = SolarWindsLocatorBuilder.forElement(
                params.path("ElementPath"), "", text(params.path("ElementNode")), "");
        String value = text(params.path("ElementText"));
        String method = (PASSWORD_TYPE.equalsIgnoreCase(text(params.path("ElementType"))))
                ? "set_password_by_" : "set_text_by_";
        // Unlike clicks, the value to type comes second, before the display name and candidates.
        script.append(method).append(locator.by).append("(\"").append(escape(locator.value))
              .append("\", \"").append(escape(value)).append("\", \"")
              .append(escape(locator.displayName)).append("\", \"").append(escape(locator.candidates))
              .append("\")").append(NL);
    }

    /**
     * Makes the current frame context match the action&apos;s IframePaths. The chain is compared
     * against the frames currently entered: unchanged frames need no switch, removed or changed
     * frames reset to the root, and new frames are entered one level at a time.
     */
    private void syncFrames(StringBuilder script, List<String> activeFramePaths, JsonNode iframePaths) {
        // A missing or non-array IframePaths means no frames, which resets any active chain to the
        // root. Active [A, B] with target [A, C] climbs out of both frames and then enters A and
        // C. Active [A] with target [A, B] only enters B. Frames are compared by frameKey.
        List<JsonNode> targetFrames = new ArrayList<>();
        if (iframePaths != null && iframePaths.isArray()) {
            for (JsonNode frame : iframePaths) {
                targetFrames.add(frame);
            }
        }

        int commonPrefix = 0;
        while (commonPrefix < activeFramePaths.size() && commonPrefix < targetFrames.size()
                && activeFramePaths.get(commonPrefix).equals(SolarWindsLocatorBuilder.frameKey(targetFrames.get(commonPrefix)))) {
            commonPrefix++;
        }

        // Any divergence climbs all the way to the root and re-enters the shared frames, rather
        // than climbing part of the way.
        if (commonPrefix < activeFramePaths.size()) {
            resetToRootFrame(script, activeFramePaths);
            commonPrefix = 0;
        }

        for (int i = commonPrefix; i < targetFrames.size(); i++) {
            JsonNode frame = targetFrames.get(i);
            SolarWindsLocatorBuilder.FrameLocator locator = SolarWindsLocatorBuilder.forFrame(frame);
            script.append("is_dynamic_frame_is_on(\"true\")").append(NL);
            script.append("select_frame_by_").append(locator.by).append("(\"")
                  .append(escape(locator.value)).append("\")").append(NL);
            script.append("wait_for_page_to_load()").append(NL);
            // The stored key is what later calls compare against.
            activeFramePaths.add(SolarWindsLocatorBuilder.frameKey(frame));
        }
    }

    /** Returns to the root document before a navigate or a non-descending frame change. */
    private void resetToRootFrame(StringBuilder script, List<String> activeFramePaths) {
        if (activeFramePaths.isEmpty()) return;
        // Emits one relative=up climb per entered frame, then forgets them all.
        for (int i = 0; i < activeFramePaths.size(); i++) {
            script.append("is_dynamic_frame_is_on(\"true\")").append(NL);
            script.append("select_frame(\"relative=up\")").append(NL);
            script.append("wait_for_page_to_load()").append(NL);
        }
        activeFramePaths.clear();
    }

    /** Emits the standard page-load follow-up checks. */
    private static void appendPageLoadCheck(StringBuilder script) {
        script.append("wait_for_page_to_load()").append(NL);
        script.append("verify_page_load_status()").append(NL);
    }

    private static String text(JsonNode node) {
        // JsonNode.path returns a missing node rather than null, so chained lookups are safe;
        // null, JSON null and missing nodes give "".
        return (node == null || node.isNull() || node.isMissingNode()) ? "" : node.asText();
    }

    private static String escape(String value) {
        if (value == null) return "";
        // Backslashes must be escaped first, or the backslashes added for quotes would be doubled:
        // a"b\c becomes a\"b\\c.
        return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    private static byte[] hexToBytes(String hex) {
        // Expects an even-length hex string; each pair becomes one byte, high nibble first.
        int len = hex.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(hex.charAt(i), 16) << 4)
                    + Character.digit(hex.charAt(i + 1), 16));
        }
        return data;
    }

}
