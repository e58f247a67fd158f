/*
 * Receives one management message and routes it, by its REQUEST_SUBTYPE value, to netflow, NCM,
 * Cisco ACI, IPAM, DHCP, WLC and AP handlers. handleMessage owns the flow: it logs the message,
 * runs the matching branch, and collects any reply in a Properties object under a key chosen per
 * branch. It then mails that reply for admin-triggered messages, logs a sanitized copy, and always
 * finishes with postActions. The public helpers below do the per-module work and mostly turn
 * failures into fixed status strings instead of throwing. Many of them hand work to a module
 * scheduler, so their reply reports that work was scheduled, not that it finished.
 */
package com.talrazo.probe.netflow.wms;

import com.manageengine.eum.agent.schedulingframework.ScheduleManager;
import com.talrazo.probe.ap.config.APDeviceConfig;
import com.talrazo.probe.ap.dc.APDataCollector;
import com.talrazo.probe.ciscoaci.util.CiscoACILogger;
import com.talrazo.probe.ciscoaci.wms.CiscoACIMessageProcessor;
import com.talrazo.probe.dhcp.config.DhcpConfigFetcher;
import com.talrazo.probe.dhcp.config.DhcpModuleConfig;
import com.talrazo.probe.dhcp.config.DhcpServerConfig;
import com.talrazo.probe.dhcp.dc.DhcpDataCollector;
import com.talrazo.probe.dhcp.startup.DhcpController;
import com.talrazo.probe.dhcp.util.DhcpDeviceHandler;
import com.talrazo.probe.dhcp.util.DhcpLogger;
import com.talrazo.probe.ipam.config.IPAMConfigFetcher;
import com.talrazo.probe.ipam.config.IPAMModuleConfig;
import com.talrazo.probe.ipam.config.IPAMSubnetConfig;
import com.talrazo.probe.ipam.datacollection.IPAMDataCollector;
import com.talrazo.probe.ipam.startup.IPAMController;
import com.talrazo.probe.ipam.util.IPAMAPIClient;
import com.talrazo.probe.ipam.util.IPAMLogger;
import com.talrazo.probe.ipam.util.IPAMUtil;
import com.talrazo.probe.ncm.backup.NCMBackupHandler;
import com.talrazo.probe.ncm.config.NCMConfigFetcher;
import com.talrazo.probe.ncm.config.NCMModuleConfig;
import com.talrazo.probe.ncm.datacollection.NCMBackupSchedule;
import com.talrazo.probe.ncm.datacollection.OpmThreadDumpCollector;
import com.talrazo.probe.ncm.startup.NCMDeviceHandler;
import com.talrazo.probe.ncm.util.NCMAPIClient;
import com.talrazo.probe.ncm.util.NCMConfigletsExecution;
import com.talrazo.probe.ncm.util.NCMConstants;
import com.talrazo.probe.ncm.util.NCMDeviceTemplatesUtil;
import com.talrazo.probe.ncm.util.NCMLogger;
import com.talrazo.probe.ncm.util.NCMUtil;
import com.talrazo.probe.netflow.config.NetflowConfigFetcher;
import com.talrazo.probe.netflow.config.NetflowModuleConfig;
import com.talrazo.probe.netflow.http.HttpMethod;
import com.talrazo.probe.netflow.startup.NetflowController;
import com.talrazo.probe.netflow.util.NetflowAPIClient;
import com.talrazo.probe.netflow.util.NetflowDiscoveryHandler;
import com.talrazo.probe.netflow.util.NetflowExportCommand;
import com.talrazo.probe.netflow.util.NetflowLogger;
import com.talrazo.probe.netflow.util.NetflowMessageSender;
import com.talrazo.probe.network.datacollection.NetUtils;
import com.talrazo.probe.network.datacollection.NetworkConstants;
import com.talrazo.probe.network.datacollection.WMSNetworkMessageProcessor;
import com.talrazo.probe.network.startup.NetworkObjectHolder;
import com.talrazo.probe.wlc.config.WLCConfigFetcher;
import com.talrazo.probe.wlc.config.WLCDeviceConfig;
import com.talrazo.probe.wlc.config.WLCModuleConfig;
import com.talrazo.probe.wlc.dc.WLCDataCollector;
import com.talrazo.probe.wlc.startup.WLCController;
import com.talrazo.probe.wlc.util.WLCDeviceHandler;
import com.talrazo.probe.wlc.util.WLCLogger;
import com.talrazo.probe.wlc.util.WLCUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

public class NetflowMessageProcessor extends WMSNetworkMessageProcessor {

    private int requestType = 1;

    /**
     * Delegates to the superclass. The message fields read later, such as keyvaluemsg and
     * requestCmd, and the getConfigMap, getConfigJson and getConfig accessors are inherited from
     * it.
     */
    public NetflowMessageProcessor(Hashtable message) {
        super(message);
    }

    public NetflowMessageProcessor(JSONObject js) {
        super(js);
    }

    /**
     * Returns the reply for the caller to send back. Branches that only trigger work add nothing,
     * so an empty Properties means the branch has no reply payload, the subtype was unknown, or
     * the branch threw. A throwing branch may also leave a partly filled Properties.
     */
    @Override
    public Properties handleMessage() {

        // NOLOGS defaults to false, so the message is logged unless the sender explicitly
        // suppresses it.
        if (!keyvaluemsg.optBoolean("NOLOGS", false)) {
            NetflowLogger.log("[NetflowMessageProcessor] : WMS Message Received : " + requestCmd + " | " + keyvaluemsg);
        }

        Properties prop = new Properties();
        try {
            // optString yields an empty string when REQUEST_SUBTYPE is absent, so the switch never
            // receives null and an absent subtype falls through to the default branch.
            String messageType = keyvaluemsg.optString("REQUEST_SUBTYPE");
            String result = null;
            switch (messageType) {
                case "UPDATECONFIG":
                    NetflowConfigFetcher.updateConfig();
                    break;
                case "REDISCOVERINTERFACE":
                    rediscoverInterface();
                    break;
                case "TESTCREDENTIALS":
                    new NetflowExportCommand(getConfigJson()).testCredentials();
                    break;
                case "EXPORTCOMMAND":
                    new NetflowExportCommand(getConfigJson()).exportCommand();
                    break;
                case "UPDATEGLOBALCONFIG":
                    NetflowConfigFetcher.updateGlobalConfig();
                    break;
                case "UPDATEAPPLICATIONSCONFIG":
                    NetflowConfigFetcher.updateApplicationsConfig();
                    break;
                case "UPDATEDEVICESCONFIG":
                    NetflowConfigFetcher.updateDevicesConfig();
                    break;
                case "RESTARTDC":
                    // The restart runs only while the network module reports itself up; otherwise
                    // the reply says so and nothing is restarted.
                    if(NetworkObjectHolder.getModuleCurrentStatus()) {
                        NetflowController.restartDc();
                        prop.put("result", "Netflow Dc restarted successfully");
                    } else {
                        prop.put("result", "Network Module is Down");
                    }
                    break;
                case "FETCHINTERFACES":
                    new NetflowExportCommand(getConfigJson()).fetchInterfaces();
                    break;
                case "EXECUTEDEVICEDELETIONINOPM":
                    new NetflowAPIClient().executeDeviceDeletionInOPM(getConfigMap());
                    break;
                case "PINGANDASSOCIATENCMHOST":
                    NetflowLogger.log("[NetflowMessageProcessor] : Test Credential and Associate WMS Request Received");
                    JSONObject resultJson = new NCMDeviceHandler().pingAndAssociateNcmHost(getConfigMap(), false);
                    prop.put("resultString", resultJson.toString());
                    break;
                case "BULKPINGANDASSOCIATENCMHOST":
                    new NCMDeviceHandler().bulkPingandAssociateNcmHost(getConfigMap());
                    break;
                case "BULKNCMLOCATIONPROFILEUPDATE":
                    new NCMDeviceHandler().bulkUpdateLocationProfile(getConfigMap());
                    break;
                case "UPDATENCMCONFIG":
                    NCMConfigFetcher.updateConfig();
                    break;
                case "BACKUPNOW":
                    NCMBackupHandler.takeBackup(getConfigJson());
                    break;
                case "RESTOREBACKUP":
                    NCMBackupHandler.restoreBackup(getConfig());
                    break;
                case "RESTOREBACKUPMULTIPLE":
                    NCMBackupHandler.restoreBackupMultiple(getConfig());
                    break;
                case "UPDATENCMSETTINGS":
                    NCMConfigFetcher.updateServerSettingsConfig();
                    break;
                case "UPDATENCMCONFIGBYTYPE":
                    NCMConfigFetcher.updateConfigByType(getConfig());
                    break;
                case "FETCHNCMSETTINGS":
                    // Sends the current NCM settings under the NCM_SERVER_SSH_DATA key; this
                    // branch puts nothing into the reply.
                    NCMUtil.sendNCMSettingsDataToPlus("NCM_SERVER_SSH_DATA", true);
                    break;
                case "IMPORTNCMTEMPLATE":
                    result = importNCMDeviceTemplate(getConfigMap());
                    prop.put("template_import", result);
                    break;
                case "MANAGENCMTEMPLATE":
                    result = manageNCMDeviceTemplate(getConfigMap());
                    prop.put("manage_template", result);
                    break;
                case "EXECUTECONFIGLET":
                    new NCMConfigletsExecution().executeConfiglets(getConfigMap());
                    break;
                case "ENABLEDEBUGLOGS":
                    NCMUtil.enableDebugLogs();
                    break;
                case "UPDATENCMPROPERTIES":
                    result = NCMUtil.updateProperties();
                    prop.put("resultString", result);
                    break;
                case "MANAGETHREADDUMP":
                    JSONObject config = getConfigJson();
                    // The dump file name returned here is written back into the request JSON, and
                    // a sanitized copy of that JSON becomes the reply, so the caller gets its own
                    // parameters plus File_name.
                    String fileName = OpmThreadDumpCollector.manageThreadDump(config);
                    config.put("File_name", fileName);
                    prop.put("manage_thread_dump", NetworkConstants.sanitizeMailDO(config));
                    break;
                case "GETNCMDEVICESUMMARY":
                    String resultString = getNcmDeviceSummary(getConfigJson());
                    prop.put("resultString", resultString);
                    break;
                case "SCHEDULEBACKUP":
                    NCMBackupSchedule.manageBackupSchedules(getConfigJson());
                    break;
                case "SCHEDULEDEBUGINFO":
                    // Reports the current NCM backup schedule state, both to the log and in the
                    // reply.
                    String ncmScheduleDebugInfo = NCMBackupSchedule.getScheduleDebugInfo(); 
                    NetflowLogger.log("[NetflowMessageProcessor] : NCM Schedule Debug Info : " + ncmScheduleDebugInfo);
                    prop.put("resultString", ncmScheduleDebugInfo);
                    break;
                case "SCHEDULERESCHEDULE":
                    // Rebuilds the schedules first and reads the debug info afterwards, so the
                    // reply describes the schedules just created rather than the old ones.
                    NCMBackupSchedule.initializeBackupSchedules();  
                    String ncmRescheduleInfo = NCMBackupSchedule.getScheduleDebugInfo();
                    NetflowLogger.log("[NetflowMessageProcessor] : NCM Schedules rescheduled. Debug Info : " + ncmRescheduleInfo);
                    prop.put("resultString", ncmRescheduleInfo);
                    break;
                case "ACCOUNTTIMEZONECHANGED":
                    NCMModuleConfig.setAccountTimeZone(getConfigJson());
                    break;
                case "NCMTESTANDSAVE":
                    String resultString1 = ncmTestAndSave(getConfigJson());
                    prop.put("resultString", resultString1);
                    break;
                case "ADD_CISCOACI_DEVICE":
                    new CiscoACIMessageProcessor().addCiscoACIDevice(getConfigMap());
                    break;
                case "TEST_CISCOACI_CREDENTIALS":
                    new CiscoACIMessageProcessor().testCiscoACICredential(getConfigMap());
                    break;
                case "UPDATE_CISCOACI_DEVICE_CONFIG":
                    new CiscoACIMessageProcessor().updateCiscoACIConfig("ciscoACI_devices_config");
                    break;
                case "UPDATE_CISCOACI_CREDENTIAL_CONFIG":
                    new CiscoACIMessageProcessor().updateCiscoACIConfig("ciscoACI_credentials_config");
                    break;
                case "CISCOACI_ADMIN_API_REQUEST":
                    result = new CiscoACIMessageProcessor().getACIAPIResponse(getConfigMap());
                    CiscoACILogger.DCLog("Cisco ACI Admin API Request : Response : " + result);
                    prop.put("aci_api_response", result);
                    break;
                case "POLL_NOW_CISCOACI_DEVICE":
                    // Only the HOSTNAME entry of the config map is passed on. The reply states
                    // only that polling was initiated, not that it finished.
                    new CiscoACIMessageProcessor().pollNowDevice(getConfigMap().get("HOSTNAME"));
                    prop.put("aci_poll_now", "Poll Now Initiated");
                    break;
                case "ADDSUBNET":
                    result = addSubnet(getConfigMap());
                    prop.put("add_subnet", result);
                    break;
                case "SCANSUBNET":
                    result = scanSubnet(getConfigMap());
                    prop.put("scan_subnet", result);
                    break;
                case "UPDATERESOURCE":
                    result = updateResourceDetails(getConfigMap());
                    prop.put("update_resource", result);
                    break;
                case "UPDATEIPAMCONFIG":
                    IPAMConfigFetcher.updateConfig();
                    prop.put("ipam_update_config", "Update Config Scheduled");
                    break;
                case "FETCHIPAMSETTINGS":
                    result = fetchIpamSettings();
                    prop.put("fetch_ipam_settings", result);
                    break;
                case "UPDATEIPAMSETTINGS":
                    result = updateIpamSettings(getConfigMap());
                    prop.put("update_ipam_settings", result);
                    break;
                case "FETCHIPAMADDEDSWITCHES":
                    JSONObject ipamSwitches = fetchIpamAddedSwitches();
                    // Properties extends Hashtable, so it can hold this JSONObject as a value, not
                    // just a String.
                    prop.put("ipam_added_switches", ipamSwitches);
                    break;
				case "MANAGE_DHCP_SERVER":
                    result = manageDHCPServer(getConfigMap());
                    prop.put("manage_dhcp_server", result);
                    break;
                case "UPDATEDHCPCONFIG":
                    DhcpConfigFetcher.updateConfig(false);
                    prop.put("update_dhcp_config", "Update Config Scheduled");
                    break;
                case "SCAN_DHCP_SERVER":
                    result = scanDhcpServer(getConfigMap());
                    prop.put("scan_dhcp_server", result);
                    break;
                case "ADDWLC":
                    result = addWLCDevice(getConfigMap());
                    prop.put("add_wlc_device", result);
                    break;
                case "WLCPOLLNOW":
                    result = pollWLCDevice(getConfigMap());
                    prop.put("wlc_poll_now", result);
                    break;
                case "UPDATEWLCCONFIG":
                    WLCConfigFetcher.updateConfig();
                    prop.put("wlc_update_config", "Update Config Scheduled");
                    break;
                case "ADDWLCAP":
                    result = updateAdvanceAPMonitoring(getConfigMap());
                    prop.put("add_wlc_ap", result);
                    break;
                case "APPOLLNOW":
                    result = pollAPDevice(getConfigMap());
                    prop.put("ap_poll_now", result);
                    break;
                case "BULKUPDATEAP":
                    result = bulkUpdateAPs(getConfigMap());
                    prop.put("bulk_update_ap", result);
                    break;
                default:
                    // Unknown subtypes are only logged. The reply stays empty, but the mail check
                    // and postActions below still run.
                    NetflowLogger.log("[NetflowMessageProcessor] : Invalid WMS Message Received : " + messageType);
            }
            
            /** Mail the result to the network developers for operations triggered as an admin action */
            
            if(keyvaluemsg.optString("opVia").equals("adminAction"))
            {
                // Admin-triggered messages mail the subtype as subject and the whole reply map as
                // body. An absent opVia reads as an empty string, so the comparison is false and
                // no mail is sent.
                String subject = messageType;
                NetUtils.sendMailToNetworkDevelopers(subject, prop.toString());
            }
            
            NetflowLogger.log("[NetflowMessageProcessor] : Response Received : " + NetworkConstants.sanitizeDO(prop));
        } catch (Throwable e) {
            NetflowLogger.log("[NetflowMessageProcessor] : Exception in handleMessage");
            e.printStackTrace();
        }

        // Runs whether or not the dispatch failed, because every Throwable is caught above.
        postActions();

        return prop;
    }

    /**
     * Triggers a netflow config refresh when the message carries UPDATECONFIG set to true.
     * parseBoolean ignores case, and any other value or an absent key means false. Both a string
     * "true" and a JSON boolean true pass, because optString renders the boolean as text.
     */
    public void postActions() {
        if (Boolean.parseBoolean(keyvaluemsg.optString("UPDATECONFIG", "false"))) {
            NetflowLogger.log("[NetflowMessageProcessor] : Netflow UpdateConfig called in postActions");
            NetflowConfigFetcher.updateConfig();
        }

    }
    
    /**
     * Rebuilds the interface list of one device and sends it onward. For each IP of the device,
     * interfaces are fetched and merged into one map keyed by ifIndex. When credentialList is
     * given, an SNMP lookup enriches the interfaces, and an IP that has an SNMP result overwrites
     * existing entries. Otherwise only new indexes are added. Example: IP A returns indexes 1 and
     * 2 with an SNMP hit, and IP B returns 2 and 3 without one. The result holds 1 and 2 from A
     * and 3 from B.
     */
    public void rediscoverInterface() {

        String ipAddress = getConfigMap().get("deviceIP");
        HashMap<Integer, JSONObject> interfaceConfigMap = new HashMap<Integer, JSONObject>();

        try {
            // Exceptions from any stage inside this loop, such as the config lookup, the interface
            // fetch or the SNMP step, end the whole rediscovery and are only logged below; no
            // message is sent.
            NetflowModuleConfig.getDeviceConfig(ipAddress).getAllIps().forEach(ip -> {
                NetflowAPIClient netflowClient = new NetflowAPIClient();
                ArrayList<JSONObject> interfaceList = (ArrayList<JSONObject>) NetflowDiscoveryHandler
                        .convertJsArrToList(netflowClient.getNFADeviceInterfaces(ip));

                if (getConfigMap().containsKey("credentialList")) {
                    String monitorID = getConfigMap().get("monitorID");
                    // The SNMP lookup is always keyed by the device's own deviceIP as router_ip,
                    // so its result can match only when the loop IP equals that key in the result
                    // map.
                    JSONArray credArr = new JSONArray(getConfigMap().get("credentialList"));

                    ArrayList<JSONObject> deviceArr = new ArrayList<>();
                    JSONObject deviceObj = new JSONObject();
                    deviceObj.put("router_ip", ipAddress);
                    deviceArr.add(deviceObj);

                    JSONObject devSnmpGetMap = NetflowDiscoveryHandler.generateDeviceIPtoSnmpResultMap(deviceArr, credArr,
                            true, monitorID, false);
                    NetflowDiscoveryHandler.updateInterfaceDetails(interfaceList, devSnmpGetMap);
                    if (devSnmpGetMap.has(ip)) {
                        interfaceList.forEach(interfaceObj -> interfaceConfigMap.put(interfaceObj.getInt("ifIndex"), interfaceObj));
                    }
                }

                interfaceList.forEach(interfaceObj -> {
                    int index = interfaceObj.getInt("ifIndex");
                    // Keeps the first entry seen for an index, so an SNMP-enriched entry, or one
                    // from an earlier IP, is never replaced by a plain one.
                    if (!interfaceConfigMap.containsKey(index)) {
                        interfaceConfigMap.put(index, interfaceObj);
                    }
                });
            });
            
            JSONObject message = new JSONObject();
            message.put("ip_address", ipAddress);
            message.put("interfaces", NetflowDiscoveryHandler.convertListToJsArr(interfaceConfigMap.values()));
            
            NetflowLogger.log("[NetflowMessageProcessor] : Sending new interface list for deviceIP=" + ipAddress + " to PlusServer, message=" + message);

            // The send is handed to the shared network scheduler with zero delay instead of being
            // performed inline on this thread.
            NetworkObjectHolder.getScheduler().scheduleTask(new NetflowMessageSender(HttpMethod.FILE, "REDISCOVERINTERFACE", message.toString()), 0, 0);
        } catch (Exception e) {
            NetflowLogger.log("[NetflowMessageProcessor] : NF_Message_Processor: Exception in while rediscovering interface for device=" + ipAddress, e);
            e.printStackTrace();
        }
    }
    
    /**
     * Changes the caller's map in place: fileName becomes the full path under the template import
     * folder, and fileParam names the upload field. That field is file when is_OPM_Version_126 is
     * set and importDTFile otherwise. On any exception the fixed failure text is returned.
     */
    public String importNCMDeviceTemplate(Map<String, String> params) {
        String result = "importNCMDeviceTemplate Failed";
        try {
            String fileName = params.get("fileName");
            String uploadFileFullPath = NCMConstants.NCM_TEMPLATE_IMPORT_FOLDER_PATH + fileName;
            params.put("fileName", uploadFileFullPath);
            String fileParam = "importDTFile" ;
            if(NetworkObjectHolder.is_OPM_Version_126) {
                fileParam =  "file"; 
            }
            params.put("fileParam", fileParam);
            NCMAPIClient client = new NCMAPIClient();
            result = client.importNCMDeviceTemplateXMLFile(params);
        } catch (Exception e) {
            NCMLogger.log("Exception occured in importNCMDeviceTemplate", e);
        }
        return result;
    }
    
    /**
     * Applies one template action: delete, edit, add or clone. The action key is removed from
     * params before they are passed on. Any other action returns the failure text unchanged. A
     * missing action makes equals throw inside the try block, which also returns the failure text.
     * When is_OPM_Version_126 is not set, nothing is attempted and the reply asks for a module
     * upgrade.
     */
    public String manageNCMDeviceTemplate(Map<String, String> params) {
        String templateName = params.get("templateName");
        String action = params.get("action");
        String result = "Manage NCM Device Template Failed for " + templateName;
        if(!NetworkObjectHolder.is_OPM_Version_126) {
            result = "Upgrade Network Module";
            return result;
        }
        try {
            params.remove("action");
            NCMDeviceTemplatesUtil templateUtil = new NCMDeviceTemplatesUtil();
            if (action.equals("delete")) {
                result = templateUtil.deleteNCMDeviceTemplate(templateName);
                
            } else if (action.equals("edit")) {
                result = templateUtil.editNCMDeviceTemplate(params);
                
            } else if (action.equals("add")) {
                result = templateUtil.addNCMDeviceTemplate(params);
                
            } else if (action.equals("clone")) {
                result = templateUtil.cloneNCMDeviceTemplate(params);
            }
        } catch (Exception e) {
            NCMLogger.log("Exception occured in manageNCMDeviceTemplate for " + templateName, e);
        }
        return result;
    }
    
    /**
     * Resolves ipHn to a device id, using a map keyed by IP or by hostname as isIp selects.
     * getString and getBoolean throw when a key is missing; this method does not catch that, so
     * handleMessage's catch handles it. When the name is unknown, the reply lists every known
     * name-to-id pair so the caller can retry.
     */
    public String getNcmDeviceSummary(JSONObject configMap) {
        String ipHn = configMap.getString("ipHn");
        Boolean isIp = configMap.getBoolean("isIp");
        NetflowLogger.log("[NetflowMessageProcessor] : NCM Device Summary Request for the device : " + ipHn);
        NCMAPIClient client = new NCMAPIClient(false);
        Map<String, String> deviceIpHnIdMap = client.getNcmDevOpmResrcIdMap(isIp);
        String id = deviceIpHnIdMap.getOrDefault(ipHn, null);
        String resultString;

        if (id == null) {
            resultString = "Invalid IP Address or host name, these are the monitored devices along with their mapped device Ids : " + deviceIpHnIdMap + ".";
            NetflowLogger.log("[NetflowMessageProcessor] : NCM Device Summary of " + ipHn + " : not fetched : invalid IP address or host name");
            
        } else {
            NetflowLogger.log("[NetflowMessageProcessor] : Mapped Device ID : " + id);
            // The lookup keys are swapped for deviceId, and every remaining entry of the request
            // JSON is forwarded as a query parameter of the GET call.
            configMap.put("deviceId", id);
            configMap.remove("isIp");
            configMap.remove("ipHn");
            String apiUrl = "/api/json/ncmdevice/devSummary";
            String requestMethod = "GET";
            resultString = client.directQueryToOPM(apiUrl, convertJsonToMap(configMap), requestMethod);
            NetflowLogger.log("[NetflowMessageProcessor] : NCM Device Summary of the device " + ipHn + " : fetched");
        }

        return resultString;
    }  
    
    /**
     * Same lookup and failure reply as getNcmDeviceSummary. The id is sent as RESOURCEID, and the
     * call targets the save-and-test endpoint, with the remaining request entries forwarded as
     * parameters.
     */
    public String ncmTestAndSave(JSONObject configMap) {
        String ipHn = configMap.getString("ipHn");
        Boolean isIp = configMap.getBoolean("isIp");
        NetflowLogger.log("[NetflowMessageProcessor] : NCM Test and Save Request for " + ipHn);
        NCMAPIClient client = new NCMAPIClient(false);
        Map<String, String> deviceIpHnIdMap = client.getNcmDevOpmResrcIdMap(isIp);
        String id = deviceIpHnIdMap.getOrDefault(ipHn, null);
        String resultString;

        if (id == null) {
            resultString = "Invalid IP Address or host name, these are the monitored devices along with their mapped device Ids : " + deviceIpHnIdMap + ".";
            NetflowLogger.log("[NetflowMessageProcessor] : NCM Save and Test of the device " + ipHn + " : not performed : invalid IP address or host name");
            
        } else {
            NetflowLogger.log("[NetflowMessageProcessor] : Mapped Device ID : " + id);
            configMap.put("RESOURCEID", id);
            configMap.remove("isIp");
            configMap.remove("ipHn");
            String apiUrl = "/api/json/ncmsettings/saveandTestResult";
            String requestMethod = "GET";
            resultString = client.directQueryToOPM(apiUrl, convertJsonToMap(configMap), requestMethod);
            NetflowLogger.log("[NetflowMessageProcessor] : NCM Save and Test of the device " + ipHn + " : completed");
        }

        return resultString;
    }
    
    /**
     * Adds or updates a subnet through the API, builds the local subnet config, registers it,
     * schedules its first collection and refreshes IPAM config. The returned string is the raw API
     * response. It is assigned before any later step, so a failure after the call still returns
     * that response rather than the failure text.
     */
    public String addSubnet(Map<String, String> params)
    {
        String result = "Subnet Addition Failed.";
        try
        {
            IPAMAPIClient client = new IPAMAPIClient();
            result = client.addUpdateSubnet(params);
            String subnetAddr = params.get("subnet_address");
            String subnetName = params.get("subnet_name");
            // cidr arrives as text. A non-numeric value throws here, after the API call, and skips
            // local registration.
            int cidr = Integer.parseInt(params.get("cidr"));
            JSONObject json = new JSONObject(result);
            String subnetWithCidr = subnetAddr + "/" + cidr;
            JSONObject newSubnetConfig = new JSONObject();
            newSubnetConfig.put("subnet_address_cidr", subnetWithCidr);
            newSubnetConfig.put("subnet_name", params.get("subnet_name"));
            newSubnetConfig.put("subnet_address", subnetAddr);
            newSubnetConfig.put("vlan_name", params.get("vLan"));
            newSubnetConfig.put("location", params.get("location"));
            newSubnetConfig.put("cidr", cidr);
            // A subnet counts as managed when a non-empty subnet_name was sent.
            newSubnetConfig.put("managed", subnetName.length() > 0);
            newSubnetConfig.put("desc", params.get("desc"));
            
            IPAMSubnetConfig subnetConfig = new IPAMSubnetConfig(newSubnetConfig);
            
            if(json.has("status") && json.getString("status").equals("Success") && json.getJSONObject("input").has("subnetId"))
            {
                // When the response input carries subnetId, the snapshot id is that value from its
                // eighth character on, and the subnet id is then looked up from that snapshot id.
                String snapShotId = json.getJSONObject("input").getString("subnetId").substring(7);
                subnetConfig.setSnapshotId(snapShotId);

                String subnetId = client.getSubnetId(snapShotId);
                if(subnetId == null)
                {
                    IPAMLogger.log("[NetflowMessageProcessor] : No SubnetId found for the subnet added - " + subnetWithCidr);
                }
                else 
                {
                    subnetConfig.setSubnetId(subnetId);
                }
            }
            else if(json.has("status") && json.getString("status").equals("Success"))
            {
                // On success without a subnetId in the response, both ids are read from the full
                // subnet detail map, keyed by the address/cidr string built above.
                Map<String,JSONObject> idSubnetDetailMapFromOPM = client.getAllSubnetDetailMap();
                JSONObject subnetDetail = idSubnetDetailMapFromOPM.get(subnetWithCidr);
                subnetConfig.setSubnetId(subnetDetail.getString("subnetid"));
                subnetConfig.setSnapshotId(subnetDetail.getString("snapshot-id"));
            }
            
            // These steps run whatever status the response had, so a config is registered and
            // scheduled even when neither id branch set its ids.
            IPAMModuleConfig.addNewConfig(subnetConfig);
            // The first collection starts after a 5000 ms delay.
            IPAMController.getScheduler().scheduleTask(new IPAMDataCollector(subnetConfig), 5000L, -1L);
            IPAMLogger.log("[NetflowMessageProcessor] : IPAM Data Collector scheduled with initial delay 5 sec for newly added subnet - " + subnetConfig);
            
            IPAMConfigFetcher.updateConfig();
        }
        catch(Exception e)
        {
            IPAMLogger.log("[NetflowMessageProcessor] : Exception occured in adding Subnet.",e);
        }
        return result;
    }
    
    /**
     * Starts an immediate collection for a subnet already present in the local IPAM config. Unlike
     * the WLC and DHCP lookups, no config refresh is tried when the subnet is missing. Exceptions
     * are logged, and the initial error text is returned.
     */
    public String scanSubnet(Map<String, String> params)
    {
        String result = "Error while scanning subnet - " + params.get("subnet_with_cidr");

        try
        {
            String subnetWithCidr = params.get("subnet_with_cidr"); // e.g. 203.0.113.9/32

            IPAMLogger.log("[NetflowMessageProcessor] : Scan Now for subnet : " + subnetWithCidr);
            IPAMSubnetConfig subnetConfig = IPAMUtil.getSubnetConfig(subnetWithCidr);

            if(subnetConfig != null)
            {
                result = "Scan Initiated for Subnet : " + subnetWithCidr + " (" + subnetConfig.getSubnetId() + ").";
                IPAMLogger.log("Subnet Config fetched for the provided subnetWithCidr. SubnetId " + subnetConfig);
                IPAMDataCollector ipamDC = new IPAMDataCollector(subnetConfig);
                IPAMController.getScheduler().scheduleTask(ipamDC, 0L, -1L);
            }
            else
            {
                result = subnetWithCidr + "Subnet not added. Hence not scanning.";
                IPAMLogger.log("[NetflowMessageProcessor] : Subnet not added. Hence not scanning " + subnetWithCidr);
            }
        }
        catch(Exception e)
        {
            IPAMLogger.log("[NetflowMessageProcessor] : Exception while scanning subnet - " + params.get("subnet_with_cidr") ,e);
        }
        return result;
    }
    
    public String updateResourceDetails(Map<String, String> params)
    {
        String response = "Resource Update failed";
        try
        {
            IPAMAPIClient client = new IPAMAPIClient();
            response = client.updateResourceDetails(params);
        }
        catch(Exception e)
        {
            IPAMLogger.log("[NetflowMessageProcessor] : Exception in updateResourceDetails.", e);
        }
        return response;
    }
    
    /**
     * Reads the IPAM settings and forwards the DNS server value as IPAM_SETTINGS. When the
     * response lacks result or generalSettings, an empty JSON object is forwarded instead. Returns
     * the DNS server string, which stays empty unless generalSettings was present. A missing
     * dnsServer key or a response that is not JSON throws before anything is scheduled, so in
     * those cases nothing is forwarded.
     */
    public String fetchIpamSettings()
    {
        String dnsServers = "";
        try
        {
            JSONObject generalSettings = new JSONObject();
            IPAMAPIClient client = new IPAMAPIClient();
            String result = client.fetchIpamSettings();
            JSONObject resultJson = new JSONObject(result);
            if(resultJson.has("result"))
            {
                JSONObject settings = resultJson.getJSONObject("result");
                if(settings.has("generalSettings"))
                {
                    generalSettings = settings.getJSONObject("generalSettings");
                    dnsServers = generalSettings.getString("dnsServer");

                    JSONObject ipamSettngs = new JSONObject();
                    ipamSettngs.put("dns_servers", dnsServers);
                    IPAMController.getScheduler().scheduleTask(new NetflowMessageSender(HttpMethod.POST, "IPAM_SETTINGS", ipamSettngs.toString()), 0, 0);
                }
                else
                {
                    IPAMController.getScheduler().scheduleTask(new NetflowMessageSender(HttpMethod.POST, "IPAM_SETTINGS", generalSettings.toString()), 0, 0);
                }
            }
            else
            {
                IPAMController.getScheduler().scheduleTask(new NetflowMessageSender(HttpMethod.POST, "IPAM_SETTINGS", generalSettings.toString()), 0, 0);
            }
        }
        catch(Exception e)
        {
          IPAMLogger.log("[NetflowMessageProcessor] : Exception in fetchIpamSettings.", e);
        }
        return dnsServers;
    }
    
    /**
     * Builds a fresh parameter map rather than forwarding config, so keys other than dns_servers
     * in the request are ignored. A missing dns_servers is passed on as a null dnsServer.
     */
    public String updateIpamSettings(Map<String, String> config)
    {
        String result = "Update IPAM Settings failed.";
        try
        {
            IPAMLogger.log("[NetflowMessageProcessor] : update IPAM Settings config value - " + NetworkConstants.sanitizeDO(config));
            IPAMAPIClient client = new IPAMAPIClient();
            HashMap<String,String> params = new HashMap<>();
            // only dnsServer comes from the config; the other settings are fixed values
            params.put("isShowMac", "on");
            params.put("dnsServer", config.get("dns_servers"));
            params.put("isEnabledStackPort", "true");
            params.put("isOverlapEnabled", "off");
            
            result = client.updateIpamSettings(params);
        }
        catch(Exception e)
        {
            IPAMLogger.log("[NetflowMessageProcessor] : Exception in updateIpamSettings.", e);
        }
        return result;
    }
    
    /**
     * Wraps the handler call. On an exception the fixed failure text is returned, and the logged
     * response is also that text because the assignment never happened.
     */
    public String bulkUpdateAPs(Map<String, String> params){
        String response = "Bulk Update APs Failed";
        try {
            WLCDeviceHandler wlcDeviceHandler = new WLCDeviceHandler();
            response = wlcDeviceHandler.bulkUpdateAPs(params);
        } catch(Exception e) {
            WLCLogger.log("[NetflowMessageProcessor] : Exception in bulkUpdateAPs with response : " + response, e);
        }
        
        return response;
    }

    /**
     * Schedules an immediate collection for one AP, identified by its MAC address under the given
     * WLC. configFetched limits the method to one synchronous config refresh. If the WLC was
     * missing and refreshed, an AP miss returns at once. If the WLC was found, an AP miss triggers
     * one refresh and a second lookup on the same WLC config instance. Returns "Poll Now
     * Initiated." once scheduling is handed off.
     */
    public String pollAPDevice(Map<String, String> params){

        String response = "Poll Now Initiated.";
        try {
            String deviceIp = params.get("ap_ip_addr");
            String wlcIp = params.get("wlc_ip_addr");
            String deviceMacAddr = params.get("ap_mac_addr");
            // The WLC IP is passed as both lookup arguments.
            WLCDeviceConfig wlcDeviceConfig = WLCModuleConfig.getWLCDeviceConfig(wlcIp, wlcIp);
            boolean configFetched = false;
            if(wlcDeviceConfig == null){
                WLCConfigFetcher.getInstance().run();
                configFetched = true;
                wlcDeviceConfig = WLCModuleConfig.getWLCDeviceConfig(wlcIp, wlcIp);
            }

            if(wlcDeviceConfig == null){
                return "WLC Device Not Found.";
            }
            APDeviceConfig apDeviceConfig = wlcDeviceConfig.getMonitoredAPDeviceConfigFromMacAddr(deviceMacAddr);
            if(apDeviceConfig == null && configFetched){
                return "AP Device Not Found.";
            }
            
            if(apDeviceConfig == null){
                WLCConfigFetcher.getInstance().run();
                configFetched = true;
                apDeviceConfig = wlcDeviceConfig.getMonitoredAPDeviceConfigFromMacAddr(deviceMacAddr);
            }
            if(apDeviceConfig == null){
                return "AP Device Not Found.";
            }

            // When WLCs are monitored as network devices, scheduling goes through WLCUtil.
            // Otherwise an APDataCollector is queued on the WLC scheduler with zero delay, and a
            // null scheduler means the WLC module is not initialized.
            if(WLCModuleConfig.monitorWLCAsNetwork()){
                WLCUtil.scheduleAPDataCollector(apDeviceConfig);
            }
            else{
                APDataCollector apDataCollector = new APDataCollector(apDeviceConfig);
                ScheduleManager scheduler = WLCController.getScheduler();
                if(scheduler != null){
                    scheduler.scheduleTask(apDataCollector, 0,-1);
                    WLCLogger.log("[NetflowMessageProcessor] : AP Data Collector scheduled for AP - "+apDeviceConfig);
                }
                else{
                    WLCLogger.log("[NetflowMessageProcessor] : Scheduler is null. WLC Module not initialized. AP Data Collector not scheduled for AP - "+apDeviceConfig);
                    return "Scheduler not initialized.";
                }
            }

        } catch(Exception e) {

            WLCLogger.log("[NetflowMessageProcessor] : Exception in pollAPDevice.", e);
            response = "Poll Now Failed";
        }

        return response;
    }

    /**
     * Same find-refresh-retry pattern for a WLC: one synchronous refresh at most, then an
     * immediate WLCDataCollector on the WLC scheduler. Returns "Scheduler not initialized." when
     * that scheduler is null, and "Poll Now Failed" on any exception.
     */
    public String pollWLCDevice(Map<String, String> params){

        String response = "Poll Now Initiated.";
        try {
            String deviceIp = params.get("ipAddress");
            WLCDeviceConfig deviceConfig = WLCModuleConfig.getWLCDeviceConfig(deviceIp,deviceIp);
            if(deviceConfig == null){
                new WLCConfigFetcher().run();
                deviceConfig = WLCModuleConfig.getWLCDeviceConfig(deviceIp,deviceIp);
            }

            if(deviceConfig == null){
                return "WLC Device Not Found.";
            }
            WLCDataCollector dc=new WLCDataCollector(deviceConfig, true);
            ScheduleManager scheduler = WLCController.getScheduler();
            if(scheduler != null){
                scheduler.scheduleTask(dc,0,-1);
            }
            else{
                WLCLogger.log("[NetflowMessageProcessor] : Scheduler is null. WLC Module not initialized. WLC Data Collector not scheduled for WLC Device - "+deviceConfig);
                return "Scheduler not initialized.";
            }
        } catch(Exception e) {

            WLCLogger.log("[NetflowMessageProcessor] : Exception in pollWLCDevice.", e);
            response = "Poll Now Failed";
        }

        return response;
    }

    /**
     * Wraps the handler call and returns the fixed failure text on an exception.
     */
    public String updateAdvanceAPMonitoring(Map<String, String> params){

        String response = "Advance AP Monitoring Failed";
        try {

            WLCDeviceHandler wlcDeviceHandler = new WLCDeviceHandler();
            response = wlcDeviceHandler.updateAdvanceAPMonitoring(params);
        } catch(Exception e) {

            WLCLogger.log("[NetflowMessageProcessor] : Exception in updateAdvanceAPMonitoring with response : " + response, e);
        }
        
        return response;
    }

    /**
     * Unlike the other wrappers, the fallback reply is an empty string, so a caller sees "" when
     * adding or updating the WLC throws.
     */
    public String addWLCDevice(Map<String, String> params){
        
        String response = "";
        try {
            
            WLCDeviceHandler wlcDeviceHandler = new WLCDeviceHandler();
            response = wlcDeviceHandler.handleWLCDeviceAddUpdate(params);
        } catch(Exception e) {

            WLCLogger.log("[NetflowMessageProcessor] : Exception in addWLCDevice with response : " + response, e);
        }
        
        return response;
    }

    /**
     * Wraps the DHCP add/update call and returns the fixed failure text on an exception.
     */
    public String manageDHCPServer(Map<String, String> params){
        String response = "DHCP Server Management Failed.";
        try {
            DhcpDeviceHandler deviceHandler = new DhcpDeviceHandler();
            response = deviceHandler.addUpdateDHCPServer(params);
        } catch(Exception e) {

            DhcpLogger.log("[NetflowMessageProcessor] : Exception in manageDHCPServer with response : " + response, e);
        }
        
        return response;
    }

    /**
     * Every outcome returns a status string: server not found, collector scheduled with zero
     * delay, or an error text built from the server address when an exception occurs.
     */
    public String scanDhcpServer(Map<String, String> params) {
        String serverAddress = params.get("server_address");
        String serverName = params.get("server_name");

        try {
            DhcpLogger.log("[NetflowMessageProcessor] : Scan Now for DHCP Server : " + serverAddress + " | " + serverName);
            DhcpServerConfig serverConfig = getOrFetchDhcpServerConfig(serverAddress, serverName);
            if (serverConfig == null) {
                return "DHCP Server Not Found.";
            }

            DhcpController.getScheduler().scheduleTask(new DhcpDataCollector(serverConfig), 0, -1);
            return "DC Scheduled Successfully : " + serverConfig;
        } catch (Exception e) {
            DhcpLogger.log("[NetflowMessageProcessor] : Exception in scanDhcpServer for : [" + serverAddress + " | " + serverName + "]", e);
            return "Error while scanning DHCP server - " + serverAddress;
        }
    }

    /**
     * Looks the server up by address and name. On a miss it runs one config fetch synchronously on
     * the calling thread and retries once. It returns null if the server is still absent.
     */
    private DhcpServerConfig getOrFetchDhcpServerConfig(String serverAddress, String serverName) {
        DhcpServerConfig serverConfig = DhcpModuleConfig.getDhcpServerConfig(serverAddress, serverName);
        if (serverConfig == null) {
            DhcpLogger.log("[NetflowMessageProcessor] : DHCP Server Config not found. Fetching config and retrying for - " + serverAddress + " | " + serverName);
            new DhcpConfigFetcher().run();
            serverConfig = DhcpModuleConfig.getDhcpServerConfig(serverAddress, serverName);
        }
        return serverConfig;
    }

    /**
     * Has no local try block, so a failure here is caught by handleMessage, which leaves
     * ipam_added_switches out of the reply.
     */
    public JSONObject fetchIpamAddedSwitches()
    {
        IPAMAPIClient ipamApi = new IPAMAPIClient();
        return new JSONObject(ipamApi.getSPMIpDetailsMap());
    }
}
