/*
 * Holds the NetFlow module's shared constants: folder and backup file paths, server endpoint
 * names, configuration section names, message type strings, flag names and poll intervals. Every
 * field is a static final resolved when the class is first loaded. The paths therefore depend on
 * the eum.home system property and on NetworkConstants.REPORTS_FOLDER as they are at that moment.
 * NetflowDevicesDiscovery switches on several of the message types here, and NetflowDcConstants
 * reads the flow-count divisor and both interval values.
 */
package com.talrazo.probe.netflow.util;

import com.talrazo.probe.network.datacollection.NetworkConstants;

import java.io.File;

public class NetflowConstants
{
    /**
     * If eum.home is unset, string concatenation turns the null into the text "null", so the path
     * then starts with that word.
     */
    public static final String CONF_FOLDER_PATH = System.getProperty("eum.home") + File.separator + "conf" + File.separator + "netflow";
    /**
     * Metrics reports sit one level below this folder, giving REPORTS_FOLDER/netflow/metrics with
     * the platform separator.
     */
    public static final String NETFLOW_REPORT_FOLDER = NetworkConstants.REPORTS_FOLDER + File.separator + "netflow";
    public static final String METRICS_REPORT_FOLDER_PATH = NETFLOW_REPORT_FOLDER + File.separator + "metrics";
    /**
     * Both backup files live directly in the conf/netflow folder built above.
     */
    public static final String OPM_CONFIG_BACKUP_FILE_PATH = CONF_FOLDER_PATH + File.separator + "OpmConfigBackup.json";
    public static final String SERVER_CONFIG_BACKUP_FILE_PATH = CONF_FOLDER_PATH + File.separator + "ServerConfigBackup.json";

    /**
     * These are bare endpoint names, not full URLs.
     */
    public static final String SERVER_URL_RECEIVE_NETFLOW_MESSAGE_FROM_POLLER = "receiveNetflowMessageFromPoller";
    public static final String SERVER_URL_GET_NETWORK_CONFIG = "getNetflowConfig";
    public static final String METRICS_FILE_UPLOAD_URL = "postNetflowMetricsData";
    public static final String METRICS_FAILED_FILE_UPLOAD_URL = "postNetflowFailedMetricsData";


    public static final String CONFIG_ALL = "ALL";
    public static final String CONFIG_GLOBAL = "GLOBAL";
    public static final String CONFIG_DEVICES = "DEVICES";
    public static final String CONFIG_DC = "DC";
    public static final String CONFIG_CREDENTIALS = "CREDENTIALS";
    public static final String CONFIG_APPLICATION_TEMPLATES = "APPTEMPLATES";


    public static final int UPDATE_CONFIG_RESET_TIME = 300;
    public static final String MSG_TYPE_UPDATE_NETFLOW_PORT = "updateNetflowPort";
    public static final String MSG_TYPE_UPDATE_CONFIG = "UPDATECONFIG";
    public static final String MSG_TYPE_UPDATE_GLOBAL_CONFIG = "UPDATEGLOBALCONFIG";
    public static final String MSG_TYPE_UPDATE_DEVICES_CONFIG = "UPDATEDEVICESCONFIG";
    public static final String MSG_TYPE_UPDATE_APPLICATIONS_CONFIG = "UPDATEAPPLICATIONSCONFIG";
    public static final String MSG_TYPE_FETCH_INTERFACES = "FETCHINTERFACES";
    public static final String MSG_TYPE_EXECUTE_DEVICE_DELETION_IN_OPM = "EXECUTEDEVICEDELETIONINOPM";
    public static final String MSG_TYPE_MANAGE_DEVICE = "MANAGEDEVICE";
    public static final String MSG_TYPE_REDISCOVER_INTERFACE = "REDISCOVERINTERFACE";
    public static final String MSG_TYPE_NETFLOW_CREDENTIAL_TEST = "NETFLOWCREDENTIALTEST";
    /**
     * These three message types select the branches of NetflowDevicesDiscovery.run, and the first
     * two also name the messages it posts through NetflowMessageSender.
     */
    public static final String MSG_TYPE_NETFLOW_DISCOVERED_DEVICES = "NETFLOW_DISCOVERED_DEVICES";
    public static final String MSG_TYPE_NETFLOW_UPDATE_FLOW_RECEIVED_TIME = "UPDATE_FLOW_RECEIVED_TIME";
    public static final String MSG_TYPE_NETFLOW_DISCOVERED_CHECKER = "NETFLOW_DISCOVERED_DEVICES_CHECKER";
    public static final String MSG_TYPE_TEST_CREDENTIALS = "TESTCREDENTIALS";
    public static final String MSG_TYPE_EXPORT_COMMAND = "EXPORTCOMMAND";
    public static final String MSG_TYPE_RESTART_DC = "RESTARTDC";


    /**
     * 10 * 60 * 1000 = 600000 ms, computed as long because of the 1000L operand.
     * NetflowDcConstants divides it by 1000 to get a 600-second rate window.
     */
    public static final long DC_INTERVAL_MS = 10 * 60 * 1000L;


    public static final String APPLICATION_IPTYPE_ALL = "All";
    public static final String APPLICATION_TEMPLATE_IPTYPE_IPADDRESS = "ipaddress";
    public static final String APPLICATION_TEMPLATE_IPTYPE_IPNETWORK = "ipnetwork";
    public static final String APPLICATION_TEMPLATE_IPTYPE_IPRANGE = "iprange";

    public static final String APPLICATION_RULE_ADD = "add";
    public static final String APPLICATION_RULE_DELETE = "delete";

    /**
     * These hold the names of flags (is...Started or is...Enabled) as strings, not the flag values
     * themselves.
     */
    public static final String NETFLOW_DC_THREAD = "isNetflowDCStarted";
    public static final String NETFLOW_NORMAL_FILE_UPLOADER_THREAD = "isNetflowNormalFileUploaderEnabled";
    public static final String NETFLOW_FAILED_FILE_UPLOADER_THREAD = "isNetflowFailedFileUploaderEnabled";
    public static final String NETFLOW_LOG_CONST = "NETFLOWDC";
    public static final String NETFLOW_UPLOAD_LOG_CONST = "NETFLOW_UPLOAD";
    public static final String NETFLOW_FAILED_LOG_CONST = "NETFLOW_FAILED_UPLOAD";
    public static final String NETFLOW_METRICS_COLLECTOR_THREAD = "isNetflowMetricsCollectorEnabled";
    public static final String NETFLOW_METRICS_FILE_UPLOADER_THREAD = "isNetflowMetricsFileUploaderEnabled";
    public static final String NETFLOW_METRICS_FAILED_FILE_UPLOADER_THREAD = "isNetflowMetricsFailedFileUploaderEnabled";

    public static final int RECEIVED_FLOWS = 0;
    public static final int DROPPED_FLOWS = 1;
    /**
     * Divisor applied to the total flow count by getTotalFlowCountOfPoller when the unified DC is
     * disabled; for example, 900 flows are reported as 450.
     */
    public static final Long FLOW_COUNT_INTERVAL = 2L;
    public static final Long INTERFACE_DEFAULT_SPEED = 125000L;
    public static final String UNIFIED_DC_THREAD = "isNetflowUnifiedDataCollectorEnabled";
    public static final String UNIFIED_DC_FILE_UPLOADER_THREAD = "isNetflowUnifiedDataFileUploaderEnabled";
    public static final String UNIFIED_DC_FAILED_FILE_UPLOADER_THREAD = "isNetflowUnifiedDataFailedFileUploaderEnabled";
    /**
     * 300000 ms, which becomes 300 seconds after the divide by 1000 in getTotalFlowRateOfPoller;
     * that method uses it instead of DC_INTERVAL_MS when the unified DC is enabled.
     */
    public static final long UNIFIED_DC_POLL_INTERVAL = 300000L;
}
