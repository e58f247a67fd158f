/*
 * Gathers the fixed values the Cisco ACI probe code shares: report file paths under the eum.home
 * directory, REST path fragments and query strings for the controller API, message-type and
 * config-name keys, and short error codes. Everything is static and built once when the class
 * loads, so both maps are filled before any caller can read them.
 */
package com.talrazo.probe.ciscoaci.util;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class CiscoACIConstantsPoller {
    /**
     * Read once at class load; if the eum.home property is unset, string concatenation turns the
     * null into the text "null" at the front of the path.
     */
    public static final String CISCOACI_MSG_FILEPATH = System.getProperty("eum.home") + File.separator + "ciscoaci_report" + File.separator + "ciscoACIMsg.txt";

    /**
     * Ends in an underscore, so it is a name prefix that still needs a suffix, not a complete file
     * path.
     */
    public static final String CISCOACI_ZIPFILE_NAME = System.getProperty("eum.home") + File.separator + "ciscoaci_report/ciscoaci_data_";

    public static final String LOGINURL = "/api/aaaLogin.json?gui-token-request=yes";

    /**
     * The TENANT_CHILD_APIS values start with .json and carry no path of their own, so they need a
     * base like this one followed by an object name.
     */
    public static final String TENANT_CHILD_URL ="/api/node/mo/";

    // Monitoring protocol value for ICMP
    public static final String ACI_ICMP_PROTOCOL = "1";

    // Monitoring protocol value for API
    public static final String ACI_HTTP_PROTOCOL = "2";

    // Message types
    public static final String TEST_CISCOACI_CREDENTIALS = "TEST_CISCOACI_CREDENTIALS";
    public static final String UPDATE_CISCOACI_DEVICE_CONFIG = "UPDATE_CISCOACI_DEVICE_CONFIG";
    public static final String UPDATE_CISCOACI_CREDENTIAL_CONFIG = "UPDATE_CISCOACI_CREDENTIAL_CONFIG";
    public static final String ADD_CISCOACI_DEVICE = "ADD_CISCOACI_DEVICE";

    // Config names
    public static final String CISCO_ACI_CONFIG = "ciscoACI_config";
    public static final String CISCO_ACI_DEVICES_CONFIG = "ciscoACI_devices_config";
    public static final String CISCO_ACI_CREDENTIALS_CONFIG = "ciscoACI_credentials_config";

    public static final String CISCOACI_ADMIN_API_REQUEST = "CISCOACI_ADMIN_API_REQUEST";
    public static final String POLL_NOW_CISCOACI_DEVICE = "POLL_NOW_CISCOACI_DEVICE";

    //Error Codes
    public static final String ERR_LOGIN = "LOGIN_ERR";
    /**
     * CiscoACIMessageProcessor sends ERR_CONNECTION, ERR_PING and ERR_LOGIN as the errMsg value
     * when a credential test fails.
     */
    public static final String ERR_CONNECTION = "CONN_ERR";
    public static final String ERR_CONN_TIMEOUT = "CONN_TIMEOUT_ERR";
    public static final String ERR_CONN_REFUSED = "CONN_REFUSED_ERR";
    public static final String ERR_CONN_HOST = "CONN_HOST_ERR";
    public static final String ERR_CONN_SSL = "CONN_SSL_ERR";
    public static final String ERR_RESPONSE = "RESP_ERR";
    public static final String ERR_DC = "DC_ERR";
    public static final String ERR_PING = "PING_ERR";



    /**
     * Keyed by managed-object class name; each value is only a query suffix. The wcard filters
     * drop objects whose dn contains __ui_, and the faultInst entry asks for page 0 with 15 rows
     * ordered by faultInfo.created descending, which gives the 15 newest faults.
     */
    public static final Map<String, String> TENANT_CHILD_APIS = new HashMap<String, String>() {
        {
            put("fvAp", ".json?query-target=children&target-subtree-class=fvAp&query-target-filter=not(wcard(fvAp.dn,\"__ui_\"))&rsp-subtree-include=health,required&rsp-subtree=full&rsp-subtree-class=tagAliasInst");
            put("fvAEPg", ".json?query-target=subtree&target-subtree-class=fvAEPg&query-target-filter=not(wcard(fvAEPg.dn,\"__ui_\"))&rsp-subtree-include=health,required");
            put("fvBD", ".json?query-target=children&target-subtree-class=fvBD&query-target-filter=not(wcard(fvBD.dn,\"__ui_\"))");
            put("fvCtx", ".json?query-target=children&target-subtree-class=fvCtx&rsp-subtree-include=health");
            put("faultInst", ".json?rsp-subtree-include=faults,no-scoped,subtree&order-by=faultInfo.created|desc&page=0&page-size=15");
        }
    };

    /**
     * Full class and object query paths; %22 is the percent-encoded double quote, so these filters
     * match the raw-quote ones.
     */
    public static final HashMap<String, String> CISCOACI_APIS = new HashMap<String, String>() {
        {
            put("fabricOverallHealthScore", "/api/node/mo/topology/HDfabricOverallHealth5min-0.json");
            put("nodeHealthScore", "/api/node/class/topSystem.json?query-target-filter=not(wcard(topSystem.dn,%22__ui_%22))&rsp-subtree-include=health,required");
            put("allTenantsAndHealthScore", "/api/node/class/fvTenant.json?query-target-filter=not(wcard(fvTenant.dn,%22__ui_%22))&rsp-subtree-include=health,required");
            put("epgMembers", "/api/node/class/fvIp.json?query-target-filter=not(wcard(fvIp.dn,\"__ui_\"))&rsp-subtree=children&rsp-subtree-class=fvReportingNode&order-by=fvIp.addr|desc");
            put("listOfPods", "/api/node/class/fabricPod.json?query-target-filter=not(wcard(fabricPod.dn,%22__ui_%22))");
            // Ends in page= with no number, so a page index must be appended; each page holds up
            // to 100 peer entries sorted by dn.
            put("bgpPeers","/api/node/class/bgpPeerEntry.json?rsp-subtree=children&rsp-subtree-class=bgpPeerEntryStats&order-by=bgpPeerEntry.dn|asc&page-size=100&page=");
            put("addressOoBSt","/api/node/class/mgmtRsOoBStNode.json");
            put("addressInBSt","/api/node/class/mgmtRsInBStNode.json");
        }
    };
}
