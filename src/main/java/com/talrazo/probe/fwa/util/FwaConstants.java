/*
 * Holds the fixed values of the FWA probe module as static fields: log tags, whitelists of keys
 * accepted for credential and device add/edit requests, message types and actions, relative server
 * paths for data collection and actions, report and key names, SQL query fragments, file paths and
 * schedule delays. The only behavior is logPrefix, which joins strings, plus a few paths built
 * from a system property or another class's folder. Literal String and primitive fields are
 * compile-time constants, so classes that read them hold their own copies and must be rebuilt when
 * a value changes. The sets are read-only, but every array here is shared, and a write to one of
 * its elements is seen by every reader.
 */
package com.talrazo.probe.fwa.util;

import com.talrazo.probe.network.datacollection.NetworkConstants;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

public class FwaConstants {

    /**
     * The private constructor blocks instantiation; every member is static.
     */
    private FwaConstants() {
    }


    /**
     * Same text as FwaLogger.DEFAULT, so FwaLogger.dynamicLog routes this name to the main log.
     */
    public static final String LOG_MODULE = "FWA";

    public static final String LOG_TAG_SYNC   = "SYNC";
    public static final String LOG_TAG_DC     = "DC";
    public static final String LOG_TAG_WIPE   = "WIPE";
    public static final String LOG_TAG_MSG    = "MSG";
    public static final String LOG_TAG_CTRL   = "CTRL";
    public static final String LOG_TAG_ACTION = "ACTION";
    public static final String LOG_TAG_UTIL   = "UTIL";

    /**
     * Builds a bracketed tag from the module name, area and class. For example,
     * logPrefix(LOG_TAG_SYNC, "Foo") gives "[FWA][SYNC:: Foo]". A null argument is concatenated as
     * the text "null".
     */
    public static String logPrefix(String areaTag, String className) {
        return "[" + LOG_MODULE + "][" + areaTag + ":: " + className + "]";
    }

    /**
     * This name matches none of the cases in FwaLogger.dynamicLog, so passing it there falls to
     * the default branch and writes to the main log.
     */
    public static final String FWA_LOG_CONST = "FWA_DISCOVERY_FLOW";


    /**
     * Whitelist of request keys for credential add/edit. It is backed by a HashSet, so it has no
     * iteration order. It is wrapped unmodifiable, so add or remove throws
     * UnsupportedOperationException. Lookups are case-sensitive.
     */
    public static final Set<String> ALLOWED_FWA_CREDENTIAL_ADD_EDIT_KEYS =
            Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(
                    "deviceInfoProfileName", "deviceInfoProfileDesc", "deviceTypeInfo",
                    "selectedProtocol", "protocol",
                    "loginName", "password", "prompt", "port", "loginPrompt", "passwordPrompt",
                    "enableUserPrompt", "enablePasswordPrompt", "timeout",
                    "enableCommand", "enableUserName", "enablePassword", "enablePrompt",
                    "apiToken", "dipid"
            )));

    /**
     * Whitelist of request keys for device add/edit. Several keys also appear in the credential
     * set above, and both the "selectedProtocol" and "protocol" spellings are accepted. It has the
     * same unmodifiable, unordered HashSet behavior.
     */
    public static final Set<String> ALLOWED_FWA_DEVICE_ADD_EDIT_KEYS =
            Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(
                    "devType", "deviceType",
                    "selectedDeviceName", "deviceIP",
                    "fetchFrom", "fetchMode",
                    "selectedProtocol", "protocol",
                    "loginName", "password", "prompt",
                    "enableCommand", "enableUserName", "enablePassword", "enablePrompt",
                    "port", "loginPrompt", "passwordPrompt", "enableUserPrompt",
                    "enablePasswordPrompt", "timeout", "bannerPrompt", "bannerInput",
                    "preExeCmd", "configPath",
                    "associatedDeviceProfileName",
                    "ddid", "rid", "dipid",
                    "isProfBased",
                    "schedule", "selectedDay", "selectedHour", "selectedMinute",
                    "mode", "devRules", "genConfMgmtRpt", "genCompRpt",
                    "isDeviceRuleAddReq", "isConfigFetchReq",
                    "userName", "webServerPath", "apiCredentialType",
                    "isPanoramaMgd", "attributesOverwritten"
            )));

    /**
     * Field names spelled as in responses. "dipId" differs in case from the request key "dipid"
     * above, and String matching treats them as different keys.
     */
    public static final String[] RESPONSE_PROMOTE_FIELDS = {
            "dipId", "profile_id", "ddid", "resourceId", "monitorId"
    };


    public static final String SERVER_URL_RECEIVE_FWA_MESSAGE_FROM_POLLER = "receive_message_from_poller";

    /**
     * Message type names. Each is distinct, so a type can be chosen by exact string equality.
     */
    public static final String MSG_TYPE_FWA_CREDENTIAL = "FWA_CREDENTIAL";
    public static final String MSG_TYPE_FWA_DISCOVERED_DEVICES = "FWA_DISCOVERED_DEVICES";
    public static final String MSG_TYPE_FWA_FULL_SYNC = "FWA_FULL_SYNC";
    public static final String MSG_TYPE_FWA_DEVICE_IDENTITY_SYNC = "FWA_DEVICE_IDENTITY_SYNC";
    public static final String MSG_TYPE_FWA_CONFIG_REQUEST = "FWA_CONFIG_REQUEST";

    /**
     * CONFIG_KEY_ADD and CONFIG_KEY_EDIT below hold the same text as ACTION_ADD and ACTION_EDIT,
     * so these can be compared to each other.
     */
    public static final String ACTION_ADD = "add";
    public static final String ACTION_EDIT = "edit";
    public static final String ACTION_DELETE = "delete";
    public static final String ACTION_SUSPEND = "suspend";
    public static final String ACTION_ACTIVATE = "activate";

    public static final String API_MANAGE_FIREWALL = "/api/json/fwasettings/manageFirewall";


    /**
     * Read once, when the class loads. If the "eum.home" property is unset, getProperty returns
     * null and the path starts with the text "null".
     */
    private static final String LOGS_FOLDER = System.getProperty("eum.home") + File.separator + "logs";

    /**
     * Inherits the LOGS_FOLDER value fixed at class load, so later changes to the property have no
     * effect.
     */
    public static final String FWA_MSG_FILE_PATH = LOGS_FOLDER + File.separator + "fwaMsg.txt";

    /**
     * Appends the "fwa" folder to the reports folder taken from NetworkConstants.
     */
    public static final String FWA_REPORT_FOLDER = NetworkConstants.REPORTS_FOLDER + File.separator + "fwa";


    public static final String FWA_MODULE_URL_PREFIX = "fwa";
    public static final String SERVER_URL_FETCH_FWA_CONFIG = "fetch_fwa_config";

    public static final String CONFIG_KEY_COMPLETE = "complete";
    public static final String CONFIG_KEY_CREDENTIAL_PROFILES = "credential_profiles";
    public static final String CONFIG_KEY_PROFILE_COUNT = "profile_count";
    public static final String CONFIG_KEY_ADD = "add";
    public static final String CONFIG_KEY_EDIT = "edit";
    public static final String CONFIG_KEY_DEVICES = "devices";
    public static final String CONFIG_KEY_DEVICE_COUNT = "device_count";
    public static final String CONFIG_KEY_DEVICE_TEST = "deviceTest";
    public static final String CONFIG_KEY_DEVICE_ADD = "deviceAdd";
    public static final String CONFIG_KEY_DEVICE_EDIT = "deviceEdit";
    /**
     * Unlike the other config keys, this one and CONFIGURATION are upper case. Key matching is
     * case-sensitive.
     */
    public static final String CONFIG_KEY_IS_ENCRYPTED = "IS_CONFIG_ENCRYPTED";
    public static final String CONFIG_KEY_CONFIGURATION = "CONFIGURATION";

    public static final long FWA_CONFIG_SYNC_INITIAL_DELAY = 60_000L;

    /**
     * Three increasing values, 120,000, 300,000 and 900,000, given in order.
     */
    public static final long[] FWA_CONFIG_SYNC_RETRY_DELAYS = {
            120_000L,
            300_000L,
            900_000L
    };

    /**
     * The last two entries are equal, so the sequence levels off at 300,000 instead of growing.
     */
    public static final long[] FWA_OPM_READY_RETRY_DELAYS = {
            120_000L,
            300_000L,
            300_000L
    };


    /**
     * Same text as FwaLogger.DC_LOG, and FWA_UPLOAD_LOG_CONST matches FwaLogger.UPLOAD_LOG, so
     * either can be passed to dynamicLog to reach that channel.
     */
    public static final String FWA_DC_LOG_CONST = "FWA_DC_FLOW";

    public static final String FWA_UPLOAD_LOG_CONST = "FWA_UPLOAD";

    public static final String FWA_FILE_UPLOADER_THREAD = "FWA_FILE_UPLOADER";


    public static final String MSG_TYPE_FWA_DC_DATA = "FWA_DC_DATA";

    public static final String FWA_DC_FILE_PREFIX = "fwa_dc";

    /**
     * As a compile-time constant, this value is copied into the classes that read it, so changing
     * it needs those classes rebuilt.
     */
    public static final boolean FWA_DC_ZIP_FILES_ENABLED = true;

    /**
     * 50 × 1024 × 1024 = 52,428,800. The L on the first factor keeps the multiplication in long.
     */
    public static final long FWA_DC_MAX_ZIP_SIZE_BYTES = 50L * 1024 * 1024;

    /**
     * Same text as REPORT_ALL below.
     */
    public static final String DEFAULT_POLICY_ID = "all";

    /**
     * A String, not a boolean, so callers must compare it as text.
     */
    public static final String DEFAULT_DEVICE_GROUP = "false";


    /**
     * Field values are relative URL paths only (no scheme, host, or port).
     */
    public static final String DC_URL_LIST_DC = "/api/json/fwacompliance/listDC";

    public static final String DC_URL_GET_FW_DEVICE_DETAILS = "/api/json/fwasettings/getFWDeviceDetails";

    public static final String DC_URL_OVERVIEW_DETAILS = "/api/json/fwacompliance/getOverviewDetails";

    public static final String DC_URL_OVERVIEW_STATISTICS = "/api/json/fwacompliance/getOverviewStatisticsCount";

    public static final String DC_URL_POLICY_OVERVIEW = "/api/json/fwacompliance/getpolicyOverview";

    public static final String DC_URL_OBJECT_OVERVIEW = "/api/json/fwacompliance/getObjectOverviewDetails";

    public static final String DC_URL_NAT_RULES = "/api/json/fwarulemgmt/getNATRules";

    public static final String DC_URL_EXCLUDED_RULES = "/api/json/fwarulemgmt/getExcludedRuleList";

    public static final String DC_URL_POLICY_OPTIMIZATION = "/api/json/fwacompliance/getPolicyOptimization";

    public static final String DC_URL_DUPLICATE_OBJECTS = "/api/json/fwarulemgmt/showDuplicateObjectDetails";
    public static final String DC_URL_DEVICE_UNUSED_DETAILS = "/api/json/fwacompliance/getDeviceUnusedDetails";

    public static final String DC_URL_RULE_IMPACT_LIST = "/api/json/fwacompliance/loadPreImpactAnalyzedListJSON";

    public static final String DC_URL_SECURITY_IMPACT_REPORT = "/api/json/fwacompliance/getSecurityImpactReport";

    public static final String DC_URL_RISK_ANALYSIS_STATUS = "/api/json/fwarulemgmt/getRiskAnalysisStatus";

    public static final String DC_URL_RISK_ANALYSIS_DETAILS = "/api/json/fwarulemgmt/getRiskAnalysisDetails";

    public static final String DC_URL_RISK_RULE_DETAILS = "/api/json/fwarulemgmt/getRiskRuleDetails";

    public static final String DC_URL_STANDARD_REPORT = "/api/json/fwacompliance/changeWidgetView";

    public static final String DC_URL_STANDARD_REPORT_LAST_GEN = "/api/json/fwacompliance/lastGen";

    /**
     * The ACTION_URL_ fields use the same relative form as the DC_URL_ fields they are interleaved
     * with.
     */
    public static final String ACTION_URL_EXCLUDE_RULE_FROM_GEN_REPORT = "/api/json/fwarulemgmt/excludeRuleFromGenReport";

    public static final String ACTION_URL_GENERATE_DUP_OBJECT_DETAILS = "/api/json/fwarulemgmt/generateDupObjectDetails";

    public static final String ACTION_URL_GENERATE_RISKY_RULES_DATA = "/api/json/fwarulemgmt/generateRiskyRulesData";

    public static final String ACTION_URL_RULE_IMPACT_ANALYSIS = "/api/json/fwacompliance/getRuleImpactAnalysisReport";

    public static final String ACTION_URL_DELETE_RULE_IMPACT = "/api/json/fwacompliance/deleteOrUpdateRulePreImpactReportDetails";

    public static final String ACTION_URL_SAVE_USER_INPUT = "/api/json/fwacompliance/saveUserInput";

    public static final String ACTION_URL_GEN_COMP_RPT = "/api/json/fwacompliance/genCompRpt";

    public static final String ACTION_URL_REGENERATE = "/api/json/fwacompliance/regenerate";

    public static final String DC_URL_RULE_EXPIRY_DETAILS = "/api/json/fwarulemgmt/getRuleExpiryDetails";

    public static final String DC_URL_SECURITY_AUDIT = "/api/json/fwacompliance/getSecurityAudit";

    public static final String DC_URL_FETCH_RULES = "/api/json/fwacompliance/fetchRules";

    public static final String DC_URL_GET_DIFF_DETAILS = "/api/json/fwacompliance/getDiffdetails";

    public static final String DC_URL_INVENTORY_DEVICE_LIST = "/api/json/fwainventory/getFWAInventoryDeviceList";

    public static final String DC_URL_RULE_MGMT_TAB_LIST = "/api/json/fwainventory/getRuleMgmtTabList";

    public static final String ACTION_URL_DELETE_FIREWALL = "/api/json/fwasettings/deleteFirewall";

    public static final String DC_URL_RULE_IMPACT_INPUT_DETAILS = "/api/json/fwacompliance/getRuleImpactInputDetails";

    public static final String DC_URL_SECURITY_IMPACT_REPORT_EDIT = "/api/json/fwacompliance/showSecurityImpactReportEditpage";

    /**
     * 15 names, matched by exact text including the spaces and hyphens.
     */
    public static final String[] STANDARD_REPORT_WIDGETS = {
            "SANS", "NIST", "PCI DSS", "ISO", "NERC-CIP",
            "SOX", "HIPAA", "GDPR", "GLBA", "BASEL-II",
            "SOC 2 Type II", "CIS Controls v8", "CJIS", "GSMA", "NIS 2"
    };

    /**
     * Each row pairs a count key (column 0) with an object type name (column 1). The key spellings
     * differ in case: "networkCount" and "serviceCount" against "ScheduleCount" and others.
     */
    public static final String[][] OBJECT_TYPE_COUNT_KEYS = {
            {"networkCount", "Network"},
            {"serviceCount", "Service"},
            {"ScheduleCount", "Schedule"},
            {"ApplicationCount", "Application"},
            {"LogProfileCount", "LogProfile"}
    };

    /**
     * Same text as OBJECT_TYPE_COUNT_KEYS[0][1].
     */
    public static final String DEFAULT_OBJECT_TYPE = "Network";

    /**
     * Seven key names, with mixed capitalization, matched exactly.
     */
    public static final String[] SUMMARY_STAT_KEYS = {
            "statistics", "natRuleStatistics", "objDetList",
            "overviewRuleCount", "natRulesCount",
            "AllObjectCount", "excludedRulesCount"
    };

    /**
     * 13 rows of {category, second value}. The "allsch", "upcoming" and "recurring" rows carry
     * null in column 1, so readers must accept null there. "active" and "expired" each have five
     * rows with "all", "90", "30", "7" and "1".
     */
    public static final String[][] RULE_EXPIRY_PARAMS = {
            {"allsch", null},
            {"active", "all"}, {"active", "90"}, {"active", "30"}, {"active", "7"}, {"active", "1"},
            {"upcoming", null},
            {"expired", "all"}, {"expired", "90"}, {"expired", "30"}, {"expired", "7"}, {"expired", "1"},
            {"recurring", null}
    };


    /**
     * 5 × 60 × 1000 = 300,000, the same as FWA_DC_INTERVAL and the middle entry of
     * FWA_CONFIG_SYNC_RETRY_DELAYS.
     */
    public static final long FWA_DC_INITIAL_DELAY = 5 * 60 * 1000L;

    public static final long FWA_DC_INTERVAL = 5 * 60 * 1000L;

    /**
     * Integer.MIN_VALUE cannot collide with FWA_STATUS_LOGIN_ERROR (-1) or with any non-negative
     * status.
     */
    public static final int FWA_STATUS_UNKNOWN = Integer.MIN_VALUE;

    public static final int FWA_STATUS_LOGIN_ERROR = -1;

    public static final long FWA_UPLOAD_INITIAL_DELAY = 30_000L;

    public static final long FWA_UPLOAD_INTERVAL = 30_000L;


    public static final long FWA_DEVICE_DC_DELAY = 60_000L;

    /**
     * The same three values as FWA_CONFIG_SYNC_RETRY_DELAYS, but held in a separate array.
     */
    public static final long[] FWA_DEVICE_DC_RETRY_DELAYS = {
            120_000L,
            300_000L,
            900_000L
    };


    public static final String REPORT_RULES = "rules";
    public static final String REPORT_DUPLICATE_OBJECTS = "duplicateObjects";
    public static final String REPORT_RULE_IMPACT = "ruleImpact";
    public static final String REPORT_RISK_REPORT = "riskReport";
    public static final String REPORT_SECURITY_AUDIT = "securityAudit";
    public static final String REPORT_STANDARD_REPORT = "standardReport";

    /**
     * REPORT_DEVICE_INFO, REPORT_DB_VALUES and REPORT_ANOMALY_DETAILS hold the same text as
     * KEY_DEVICE_INFO, KEY_DB_VALUES and KEY_ANOMALY_DETAILS.
     */
    public static final String REPORT_NETWORK_DETAILS = "networkDetails";
    public static final String REPORT_RULE_EXPIRY = "expiryNotification";
    public static final String REPORT_ANOMALY_DETAILS = "anomalyDetails";
    public static final String REPORT_ANOMALY_DETAILS_SHORT = "anomalyDetailsShort";
    public static final String REPORT_ANOMALY_STATISTICS_SHORT = "statisticsDetailsShort";
    public static final String REPORT_DB_VALUES = "dbvalues";
    public static final String REPORT_DEVICE_INFO = "deviceInfo";
    public static final String REPORT_ALL = "all";

    public static final String KEY_DEVICE_INFO = "deviceInfo";

    public static final String KEY_SUMMARY = "summary";
    public static final String KEY_STATISTICS_DETAILS = "statisticsDetails";
    public static final String KEY_SECURITY_RULES = "securityRules";
    public static final String KEY_EXCLUDED_RULES = "excludedRules";
    public static final String KEY_RISK_SUMMARY = "riskSummary";
    public static final String KEY_RISK_RULES = "riskRules";
    public static final String KEY_RULE_IMPACT_INPUT = "ruleImpactInputDetails";
    public static final String KEY_OBJECT_DETAILS = "objectDetails";

    /**
     * Four names mixing KEY_ and REPORT_ constants. The LinkedHashSet keeps them in the listed
     * order, and the wrapper makes the set read-only.
     */
    public static final Set<String> FWA_RETRYABLE_REPORTS = Collections.unmodifiableSet(new LinkedHashSet<>(
            Arrays.asList(KEY_SECURITY_RULES, KEY_EXCLUDED_RULES, KEY_OBJECT_DETAILS, REPORT_ANOMALY_DETAILS_SHORT)));

    /**
     * Six distinct status strings.
     */
    public static final String FETCH_STATUS_OK = "ok";
    public static final String FETCH_STATUS_EMPTY = "empty";
    public static final String FETCH_STATUS_NO_ANSWER = "noAnswer";
    public static final String FETCH_STATUS_MISMATCH = "countMismatch";
    public static final String FETCH_STATUS_PAGE_CAPPED = "pageCapped";
    public static final String FETCH_STATUS_EXCEPTION = "exception";

    public static final String KEY_NAT_RULES = "natRules";
    public static final String KEY_POLICY_ANOMALIES = "policyAnomalies";
    public static final String KEY_ANOMALY_DETAILS = "anomalyDetails";
    public static final String KEY_UNASSIGNED_INTERFACES = "unassignedInterfaces";
    public static final String KEY_UNASSIGNED_OBJECTS = "unassignedObjects";

    public static final String KEY_INTERFACE_DETAILS = "interfaceDetails";
    public static final String KEY_THRESHOLD_OBJ = "thresholdObj";
    public static final String KEY_DEVICE_LIST = "deviceList";
    public static final String KEY_DEVICE_RULE_STATISTICS = "devicerulestatistics";
    public static final String KEY_DB_VALUES = "dbvalues";

    public static final String KEY_DC_SUB_KEY = "s247FwaSubKey";

    /**
     * Ends in "in ", so the caller must append a parenthesized id list to get valid SQL.
     * QUERY_THRESHOLD_STATS ends with "ID in " and QUERY_POLICY_OPTIMIZATION_DETAILS with "RID =
     * ", so each needs its value appended the same way.
     */
    public static final String QUERY_INTERFACE_DETAILS = "select * from InterfaceDetails where rid in ";
    /**
     * Joins the count rows to the health-check rows on CHECK_ID. It keeps only the eight listed
     * REPORT_NAME values, with the OR group in parentheses so the trailing AND applies to all of
     * them.
     */
    public static final String QUERY_THRESHOLD_STATS = "select RuleMgmtCountDetails.SECTION_NAME, "
            + "RuleMgmtCountDetails.COUNT, FWAHealthCheckDetails.REPORT_NAME, FWAHealthCheckDetails.ID from "
            + "RuleMgmtCountDetails inner join FWAHealthCheckDetails on "
            + "FWAHealthCheckDetails.CHECK_ID=RuleMgmtCountDetails.CHECK_ID "
            + "where (FWAHealthCheckDetails.REPORT_NAME='OverviewReport' "
            + "or FWAHealthCheckDetails.REPORT_NAME='OptimizationReport' "
            + "or FWAHealthCheckDetails.REPORT_NAME='SecurityAuditReport' "
            + "or FWAHealthCheckDetails.REPORT_NAME='RiskReport' "
            + "or FWAHealthCheckDetails.REPORT_NAME='ExpiryReport' "
            + "or FWAHealthCheckDetails.REPORT_NAME='ExcludedRules' "
            + "or FWAHealthCheckDetails.REPORT_NAME='ComplianceStandards' "
            + "or FWAHealthCheckDetails.REPORT_NAME='CleanupReport') "
            + "and FWAHealthCheckDetails.ID in ";
    public static final String QUERY_POLICY_OPTIMIZATION_DETAILS = "select * from policyOptimizationDetails where RID = ";


    /**
     * These queries select whole tables with no WHERE clause.
     */
    public static final String QUERY_RESOURCES = "select * from Resources";
    public static final String QUERY_MANUAL_FIREWALL_DEVICE = "select * from ManualFirewallDevice";
    public static final String QUERY_DEVICE_DETAILS = "select * from DeviceDetails";
    public static final String QUERY_DEVICE_INFO_PROFILES = "select * from DeviceInfoProfiles";
    public static final String QUERY_DIP_TO_RESOURCES_MAPPING = "select * from DIPToResourcesMapping";
    public static final String QUERY_FILTERS = "select * from Filters";
    public static final String QUERY_RULE_PRE_IMPACT_REPORT_DETAILS = "select * from RulePreImpactReportDetails";

    /**
     * For example, a name "Main" plus this suffix gives "Main_DefaultFilter".
     */
    public static final String FILTER_NAME_DEFAULT_SUFFIX = "_DefaultFilter";
}
