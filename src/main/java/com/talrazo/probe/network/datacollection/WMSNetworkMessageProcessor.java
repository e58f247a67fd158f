/*
 * Handles one WMS request for the poller's network module and returns its result as Properties.
 * handleMessage logs the request, masking some secrets, and sends BULKACTION to bulkAction. Every
 * other command goes through handleAction, which maps it to an action code; NEWNETWORKCALL is
 * mapped again by sub-command in handleNewNetworkCalls. The action methods call the OPM REST
 * client and helper utilities, and they fill instance state as they go: actionFlag, postWMSFlag,
 * deviceList, serverList, newlyAddedDevices and discoveryObj. After dispatch, handleMessage reads
 * that state to schedule data collection, standby collection or discovery. Static helpers near the
 * end test SNMP OIDs and OID expressions against devices and need no instance.
 */
package com.talrazo.probe.network.datacollection;
import com.manageengine.eum.agent.commframework.MessageProcessor;
import com.manageengine.eum.agent.startup.Starter;
import com.manageengine.eum.agent.util.ServerAgentConstants;
import com.manageengine.eum.util.EUMLog;
import com.talrazo.probe.fwa.util.FwaUtil;
import com.talrazo.probe.network.migration.NetworkModuleMigrator;
import com.talrazo.probe.network.startup.MEOpmanagerController;
import com.talrazo.probe.network.startup.NetworkObjectHolder;
import com.talrazo.probe.network.startup.NetworkStatusUpdater;
import com.talrazo.probe.server.datacollection.ServerDataCollector;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import org.json.JSONArray;
import org.json.JSONObject;
import com.talrazo.competitor.export.engine.CompetitorExportHandler;
import com.talrazo.probe.ciscoaci.wms.CiscoACIMessageProcessor;
import com.talrazo.probe.ciscoucs.util.CiscoUCSUtil;
import com.talrazo.probe.ipsla.util.IpslaMonitorUtil;
import com.talrazo.probe.ncm.config.NCMConfigFetcher;
import com.talrazo.probe.network.config.NetworkAsmModuleConfig;
import com.talrazo.probe.network.diagnostics.DebugHelper;
import com.talrazo.probe.network.discovery.DiscoveryManager;
import com.talrazo.probe.network.discovery.DiscoveryUtil;
import com.talrazo.probe.network.stack.SwitchStackUtil;
import com.talrazo.probe.network.sync.NetworkAsmSyncProcessor;
import com.talrazo.probe.network.sync.NetworkSyncStarter;
import com.talrazo.probe.network.syslog.SysLogController;
import com.talrazo.probe.network.trap.TrapMonitorUtil;
import com.talrazo.probe.network.wlc.WLCUtil;
import com.talrazo.probe.server.util.ServerUtil;
import com.talrazo.probe.storage.util.StorageUtil;
import com.manageengine.eum.agent.commframework.NetworkFileDownloader;
import com.manageengine.eum.agent.util.ObjectHolder;
import com.talrazo.probe.fwa.util.FwaActionService;
import com.talrazo.probe.network.config.NetworkAsmDeviceConfig;
import com.talrazo.probe.network.startup.NetworkLogger;
import com.talrazo.probe.network.startup.NetworkModuleUpgradeProcessor;
import com.talrazo.probe.network.statuspoll.DeviceInventoryDataCollector;
import com.talrazo.probe.network.sync.NetworkAsmSyncUtil;
import com.talrazo.probe.network.sync.ValidateDeviceConfigInOpm;
import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import com.manageengine.eum.agent.commframework.DataDownloader;
import com.manageengine.eum.agent.commframework.ProbeUpdator;
import com.talrazo.probe.network.datacollection.data.DCUtil;
import com.talrazo.probe.network.migration.Migration;
import com.talrazo.probe.network.snmp.SnmpTargetUtil;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import com.manageengine.eum.agent.util.FormatUtil;
import com.talrazo.probe.network.config.NetworkFeatureConfig;
import com.talrazo.probe.ipam.util.IPAMUtil;
import com.talrazo.probe.network.discovery.DiscoveryProcessor;
import com.talrazo.probe.network.startup.NetworkModuleServices;
import com.talrazo.probe.network.sync.NetworkAsmParallelSyncOperations;
import com.talrazo.probe.wlc.config.WLCModuleConfig;
import java.util.stream.Collectors;
import com.adventnet.snmp.snmp2.SnmpVarBind;
import com.manageengine.eum.util.Util;
import com.talrazo.probe.netflow.util.NetflowUtil;
import com.talrazo.probe.network.config.CredentialData;
import com.talrazo.probe.network.snmp.SnmpDataFetcher;
import com.talrazo.probe.network.snmp.SnmpLogger;
import com.talrazo.probe.network.statuspoll.interfaces.InterfaceStatusPollUtil;
import com.talrazo.probe.dhcp.util.DhcpApiClient;
import com.talrazo.probe.dhcp.util.DhcpConstants;
import com.talrazo.probe.dhcp.util.DhcpLogger;
import com.talrazo.probe.dhcp.util.DhcpUtil;
import com.talrazo.probe.ncm.config.NCMModuleConfig;
import com.talrazo.probe.netflow.util.NetflowAPIClient;
import com.talrazo.probe.netflow.util.NetflowDiscoveryHandler;
import com.talrazo.probe.network.util.ExpressionParser;
import com.talrazo.probe.network.util.OPMConfigModifier;

/**
 * Builds on MessageProcessor, whose inherited keyvaluemsg holds the request JSON and whose
 * requestCmd holds its command; both are read throughout. The instance fields gather what an
 * action did, so that the end of handleMessage can act on it. They are filled and read within one
 * handleMessage call.
 */
public class WMSNetworkMessageProcessor extends MessageProcessor {
    /**
     * Set by the action methods and read at the end of handleMessage. Values 2, 3 and 4 pick the
     * collection mode and 5 starts discovery. Any other non-zero value still leads to the
     * NETWORKID agent-config check.
     */
    private int actionFlag = 0; //0 - Default, 1 - Non DC 2- Inventory 3 - Performance 4 -Availability 5 - Discovery
    /**
     * Read by postWMSCall, which handles only 1; deleteDevices is the one action here that sets
     * it.
     */
    private int postWMSFlag = 0; // 0 - Default 1- update Site24x7 id
    /**
     * Outcome flag that most actions set from checkResponseFromOPM. isBackupUploadNeeded and
     * addCredential read it. Some sub-commands set it to false outright.
     */
    private boolean uploadConfigData = true;
    /**
     * Passed to UploadConfigData for sub-command 6; deleteDevices sets it to false.
     */
    private boolean checkDeviceList = true;
    /**
     * True only when the processor is built with requestType 5. It selects the NETWORK_MIGRATION
     * log channel and is passed to several helpers.
     */
    private boolean isMigration = false;
    /**
     * Keys written here: type, discoveryname, devices, server, rule_id, discovery_rule, tagIds,
     * selectedMonitors and name. Once set, its devices entry is the same list object as
     * newlyAddedDevices, so changes to one show in the other.
     */
    private Map discoveryObj=new HashMap();  //holds the devices and options of a discovery
    /**
     * Maps a network device name to its s247Id, or "-1" when none was sent. handleMessage passes
     * it to data collection for actionFlag 3 and 4.
     */
    private HashMap<String,String> deviceList = new HashMap<>();
    /**
     * Names handed to discovery. initiateDiscoveryObject and addNetwork replace it, and
     * removeUnknownDeviceFromDiscoveryObj prunes it after a network discovery.
     */
    private List<String> newlyAddedDevices = new ArrayList<>();
    /**
     * Same shape as deviceList but holds server devices. When it is non-empty, handleMessage
     * schedules server collection and skips the deviceList branch.
     */
    private HashMap<String,String> serverList = new HashMap<>();
    /**
     * Where the request came from; defaults to 1. Values 2, 3, 4, 14, 15 and 24 turn off
     * partial-sync retries, 24 also turns off all follow-up scheduling, and only 1 updates
     * PollingValidator and allows isBackupUploadNeeded.
     */
    private int requestType = 1;
    /**
     * Prefix for every log line of this request. It is recomputed when a constructor passes its
     * own requestType.
     */
    private String logText = NetworkConstants.getMessageProcessorLogString(requestType);
    /**
     * The constructors without a requestType keep the defaults, type 1 and the type-1 log prefix.
     */
    public WMSNetworkMessageProcessor(Hashtable message) {
        super(message);
    }
    
    public WMSNetworkMessageProcessor(JSONObject message) {
        super(message);
    }
    
    /**
     * The typed constructors also set the log prefix, requestType and migration flag through
     * setLogText.
     */
    public WMSNetworkMessageProcessor(Hashtable message, int requestType){
        super(message);
        setLogText(requestType);	
    }
    
    public WMSNetworkMessageProcessor(JSONObject message, int requestType){
        super(message);
        setLogText(requestType);
    }
    
    /**
     * Keeps logText, requestType and isMigration consistent with each other; requestType 5 is the
     * migration case.
     */
    private void setLogText(int requestType){
    	logText = NetworkConstants.getMessageProcessorLogString(requestType);
        this.requestType = requestType;
        isMigration = requestType == 5;
    }
    
    /**
     * Logs the request, runs the action, optionally mails admins, runs flag-driven post work, then
     * schedules follow-up work from actionFlag and the device lists. Any exception after logging
     * is caught and the properties built so far are returned, so callers always get a non-null
     * Properties.
     */
    public Properties handleMessage() {
        EUMLog.log("NETWORK",logText +"Request Type :  " + requestCmd);
        try {
            // Credential requests log only the agent request id and the credential name, not the
            // CONFIGURATION that holds the secrets.
            if(keyvaluemsg.optString("REQUEST_TYPE").equals("ADDCREDENTIAL") || keyvaluemsg.optString("REQUEST_TYPE").equals("NONSNMPCREDENTIAL")){
                String agentReqId = keyvaluemsg.has("AGENT_REQUEST_ID") ? keyvaluemsg.optString("AGENT_REQUEST_ID") : null;
                Map<String, String> requestMap = getConfigMap();
                EUMLog.log("NETWORK",logText +"Add credential message received with agentRequestId : " + agentReqId + " and credential Name : "+requestMap.get("credentialName"));
            }else{
                // A bulk request is logged in full unless its text mentions a credential command
                // anywhere; then only a fixed line is written.
                if(keyvaluemsg.optString("REQUEST_TYPE").equals("BULKACTION")){
                    String keyValueMsgString = keyvaluemsg.toString();
                    if(keyValueMsgString.contains("ADDCREDENTIAL") || keyValueMsgString.contains("NONSNMPCREDENTIAL")){
                        EUMLog.log("NETWORK",logText +"Bulk Add Credential Call received.");
                    }else{
                        EUMLog.log("NETWORK",logText +"Bulk Action WMS: "+keyValueMsgString);
                    }
                }else if(keyvaluemsg.optString("REQUEST_SUBTYPE").equals("EXPORT_FROM_OTHER_PROVIDER")){ 
                	JSONObject requestPayload = new JSONObject(keyvaluemsg.toString());
                    JSONObject config = new JSONObject( String.valueOf(requestPayload.opt("CONFIGURATION")));
                    JSONObject connectionParams = new JSONObject( String.valueOf(config.opt("connection_params")));
                    if(connectionParams.has("password")){
                    	connectionParams.put("password", "*****");
                    	config.put("connection_params", connectionParams);
                    	requestPayload.put("CONFIGURATION", config);
                    }
                    EUMLog.log("NETWORK",logText +"Export from competitor message received with requestMap : " + requestPayload.toString());
                }else{
                    // Other requests go through logWmsMessage, which masks FWA messages.
                    logWmsMessage(logText +"Messages Received : ", keyvaluemsg.toString());
                }
            }
        } catch(Exception je){
            // A failure while logging is printed and ignored so that the action still runs.
            je.printStackTrace();
        }
    	// getConfigMap is evaluated separately for each branch. A CONFIGURATION that will not
    	// parse gives an empty map instead of an exception.
    	Properties properties = new Properties();
        try {
            if("BULKACTION".equals(requestCmd)) {
                properties = bulkAction(getConfigMap());
            } else {
                properties = handleAction(getConfigMap(), requestCmd);
            }
            // Admin actions send a mail whose subject names the command. It is REQUEST_TYPE by
            // default, REQUEST_SUBTYPE for NEWNETWORKCALL, and BULKCONF.ACTION for bulk requests,
            // which again becomes REQUEST_SUBTYPE when that action is NEWNETWORKCALL.
            if(keyvaluemsg.optString("opVia").equals("adminAction")) {
               String subject = keyvaluemsg.optString("REQUEST_TYPE");
                if(keyvaluemsg.optString("REQUEST_TYPE").equals("NEWNETWORKCALL")){
                    subject = keyvaluemsg.optString("REQUEST_SUBTYPE");
                }
                if(keyvaluemsg.optString("REQUEST_TYPE").equals("BULKACTION") && keyvaluemsg.optJSONObject("BULKCONF") != null){
                    subject = keyvaluemsg.optJSONObject("BULKCONF").optString("ACTION");
                    subject = subject.equals("NEWNETWORKCALL") ? keyvaluemsg.optString("REQUEST_SUBTYPE") : subject;
                }
                // The request JSON is placed in the returned properties, so both the mail body and
                // the response to an admin action carry it.
                properties.put("request_wms_received_in_poller", keyvaluemsg);
                String actionDoneByRedKey = keyvaluemsg.optString("redkey");
                NetUtils.sendMailToNetworkDevelopers(subject,properties.toString(),actionDoneByRedKey);
            }
            // Post work runs before the response is logged and before any scheduling below.
            postWMSCall();
            logWmsMessage(logText +"Response Received : ",properties.toString());
            
            // requestType 24 never schedules follow-up work, and actionFlag 0 means the action
            // asked for none.
            if (actionFlag != 0 && requestType != 24) {
                // When this poller runs data collection itself, server status is refreshed first.
                // Then actionFlag 5 starts discovery, and otherwise collection is scheduled 5
                // seconds out. For example, actionFlag 3 with an empty serverList and deviceList
                // {r1=-1} schedules NetworkDataSender(deviceList, 1, false, true).
                if (HighAvailabilityUtil.isDcHappening()) {
                	
                	// NetworkStatusUpdater runs on this thread for every collected server name
                	// before anything is scheduled.
                	if(serverList.size()>0){
                		ArrayList<String> deviceNames = new ArrayList();
                		deviceNames.addAll(serverList.keySet());
                		NetworkStatusUpdater ns = new NetworkStatusUpdater(deviceNames);
                		ns.run();
                	}
                	
                	if (actionFlag == 5) {
                		segregateMonTypeAndScheduleForDiscovery();
                	}
                    else if (serverList.size() > 0) {
                        // The collector modes are 2 for inventory with no device list, 1 for
                        // performance and 3 for availability, matching actionFlag 2, 3 and 4.
                        // actionFlag 1 matches no case.
                        switch (actionFlag) {
                            case 2: {
                                NetworkObjectHolder.getDcScheduler().scheduleTask(new ServerDataCollector(null, 2), 5000L, 0);
                                break;
                            }
                            case 3: {
                                NetworkObjectHolder.getDcScheduler().scheduleTask(new ServerDataCollector(serverList, 1), 5000L, 0);
                                break;
                            }
                            case 4: {
                                NetworkObjectHolder.getDcScheduler().scheduleTask(new ServerDataCollector(serverList, 3), 5000L, 0);
                                break;
                            }
                        }
                    } else if (deviceList.size() > 0 || newlyAddedDevices.size() > 0) {
                        // This branch runs only when serverList is empty. A non-empty
                        // newlyAddedDevices alone is enough to enter it, but deviceList is the
                        // list that gets passed.
                        switch (actionFlag) {
                            case 2: {
                                NetworkObjectHolder.getDcScheduler().scheduleTask(new NetworkDataSender(null, 2, false, true), 5000L, 0);
                                break;
                            }
                            case 3: {
                                NetworkObjectHolder.getDcScheduler().scheduleTask(new NetworkDataSender(deviceList, 1, false, true), 5000L, 0);
                                break;
                            }
                            case 4: {
                                NetworkObjectHolder.getDcScheduler().scheduleTask(new NetworkDataSender(deviceList, 3, false, true), 5000L, 0);
                                break;
                            }
                        }
                    }

                } else if (requestType != 2 && requestType != 3 && requestType != 24) {
                    // When this poller does not run collection itself, the same mode mapping goes
                    // to HighAvailabilityUtil.doStandbyDc; requestTypes 2 and 3 skip this too.
                    switch (actionFlag) {
                        case 2: {
                            HighAvailabilityUtil.doStandbyDc(null, 2);
                            break;
                        }
                        case 3: {
                            HighAvailabilityUtil.doStandbyDc(deviceList, 1);
                            break;
                        }
                        case 4: {
                            HighAvailabilityUtil.doStandbyDc(deviceList, 3);
                            break;
                        }
                    }
                }
                // Writes NETWORKID into the agent config once the network module is started, and
                // only if the key is absent, so it is written at most once.
                Properties prop = ServerAgentConstants.getAgentConfig();
                if(Starter.getNetworkModuleController() != null && Starter.getNetworkModuleController().isStarted() && !prop.containsKey("NETWORKID")){
                    prop.setProperty("NETWORKID", "UPDATEDSITE24X7");
                    ServerAgentConstants.setAgentConfig(prop);
                }
            }
            
        } catch(Exception e) {
            // Errors from dispatch, mailing or scheduling end up here; the properties already
            // built are still returned.
            EUMLog.log("NETWORK",logText +"Exception in Handle Message method");
            e.printStackTrace();
        }
        return properties;
    }
    
    /** Logs a WMS message. For FWA request types the sensitive fields are masked
     * unless FWA debug logging is enabled; if masking fails, the message is suppressed. */
    @SuppressWarnings("java:S1141")
    public static void logWmsMessage(String pretext, String message) {
        // Each step has its own try, so a failure changes only that step's outcome and never
        // reaches the caller.
        try {
            // The type is read from the message before the null check; if reading it fails, an
            // empty type is used.
            String type = null;
            try {
                type = FwaUtil.extractWmsRequestType(message);
            } catch (Exception ex) {
                EUMLog.log("NETWORK", "[WMSNetworkMessageProcessor] logWmsMessage: Failed to extract WMS request type : " + ex.getMessage());
                type = "";
            }

            boolean isFwaType = false;
            try {
                isFwaType = FwaUtil.isFwaWmsRequestType(type);
            } catch (Exception ex) {
                EUMLog.log("NETWORK", "[WMSNetworkMessageProcessor] logWmsMessage: Failed to determine FWA request type : " + ex.getMessage());
                isFwaType = false;
            }

            // A null or blank message logs the prefix alone.
            if (message == null || message.trim().isEmpty()) {
                try { EUMLog.log("NETWORK", pretext); } catch (Exception e) {}
                return;
            }

            // FWA messages are masked unless FWA debug logs are on. A null from the masker counts
            // as failure, so the placeholder is logged in place of the raw text.
            final String maskFailed = "<masking failed - message suppressed>";
            String printable = message;
            try {
                if (isFwaType && !NetworkObjectHolder.isFwaDebugLogsEnabled()) {
                    String masked = FwaUtil.maskSensitiveJson(message);
                    printable = (masked != null) ? masked : maskFailed;
                }
            } catch (Exception maskEx) {
                EUMLog.log("NETWORK", "[WMSNetworkMessageProcessor] logWmsMessage: Failed to mask FWA message, suppressing it : " + maskEx.getMessage());
                printable = maskFailed;
            }

            try { EUMLog.log("NETWORK", pretext + printable); } catch (Exception e) {}
        } catch (Exception e) {
            // do not propagate logging failures
        }
    }

    /**
     * Splits the devices of discoveryObj by monitor type (server or device) and schedules
     * a separate discovery for the devices whose type differs from the requested one.
     */
    private void segregateMonTypeAndScheduleForDiscovery() throws Exception
    {
	// Does nothing unless discoveryObj holds a devices list.
	List<String> devicesToBeSent = null;
	if(discoveryObj.containsKey("devices") && discoveryObj.get("devices") != null) {
	    // This is the newlyAddedDevices list itself, so the removals below also shrink that field.
	    devicesToBeSent = (List<String>) discoveryObj.get("devices");

	    // When no action stored a server flag, the request's SERVER_DISCOVERY value is used.
	    if(discoveryObj.get("server") == null)
	    {
		discoveryObj.put("server", isServerDiscovery());
	    }

	    // discoveryMonType is true when a server discovery was requested.
	    boolean discoveryMonType = Boolean.parseBoolean(discoveryObj.get("server").toString());
	    List<String> anomalyDevice = new ArrayList();

	    // The full OPM device list supplies each device's category.
	    RestAPIClient client = new RestAPIClient(requestType, true);
	    JSONArray deviceList = client.getDevicesList();
	    for(Object device : deviceList)
	    {
		JSONObject deviceJson = (JSONObject)device;

		String deviceName = deviceJson.optString("deviceName");
		String category = deviceJson.optString("category");
		// A device counts as a server when its lower-cased category matches
		// NetworkConstants.SERVER_CATEGORY.
		boolean isASM = category.toLowerCase().matches(NetworkConstants.SERVER_CATEGORY);

		// A requested device whose kind differs from the requested kind moves to anomalyDevice.
		// For example, in a device discovery, a requested name whose category matches the server
		// pattern is moved out.
		if(devicesToBeSent.contains(deviceName) && discoveryMonType != isASM)
		{
		    anomalyDevice.add(deviceName);
		    devicesToBeSent.remove(deviceName);
		}
	    }

	    // Devices of the requested kind are discovered with the original options 30 seconds later.
	    if(devicesToBeSent != null && !devicesToBeSent.isEmpty())
	    {
		discoveryObj.put("devices", devicesToBeSent);
		NetworkObjectHolder.getScheduler().scheduleTask(new NetworkDiscoveryManager(discoveryObj), 30000L , 0);
	    }

	    // Mismatched devices get a separate DEVICE discovery 120 seconds out, with the opposite
	    // server flag and the same rule_id and discovery_rule when present.
	    if(anomalyDevice != null && !anomalyDevice.isEmpty())
	    {
		Map anomalyDiscoveryObj = new HashMap();
		anomalyDiscoveryObj.put("type", "DEVICE");
		anomalyDiscoveryObj.put("devices", anomalyDevice);
		anomalyDiscoveryObj.put("server", !discoveryMonType);
		if (discoveryObj.get("rule_id") != null) {
		    anomalyDiscoveryObj.put("rule_id", discoveryObj.get("rule_id"));
		}
		if (discoveryObj.get("discovery_rule") != null) {
		    anomalyDiscoveryObj.put("discovery_rule", discoveryObj.get("discovery_rule"));
		}
		NetworkObjectHolder.getScheduler().scheduleTask(new NetworkDiscoveryManager(anomalyDiscoveryObj),120000L , 0);
	    }   
	}
    }
    /**
     * Only flag 1 does anything here, calling updateSite24x7Id.
     */
    private void postWMSCall(){
        switch (postWMSFlag){
            case 1: {
                updateSite24x7Id();
                break;
            }
        }
        
    }
    
    /**
     * Entry point for non-bulk calls, so isBulkAction is false.
     */
    private Properties handleAction(Map<String, String> configMap, String requestCmd) throws Exception {
    	return handleAction(configMap, requestCmd, false);
    }
    
    /**
     * Translates requestCmd through NetworkConstants.WMSCALLMAP into an action code and runs that
     * action. Codes without a case leave an empty Properties. Audit logging comes after the
     * action, and that order matters: for credentials the audit step rewrites configMap's secrets
     * in place.
     */
    private Properties handleAction(Map<String, String> configMap, String requestCmd, boolean isBulkAction) throws Exception{
        boolean printAuditLog = false;
        boolean encryptionRequired = false;
        Properties prop=new Properties();
        // A command missing from the map gives a null lookup, which Integer.valueOf cannot turn
        // into a number, so the call throws to handleMessage.
        int requestAction = Integer.valueOf( NetworkConstants.WMSCALLMAP.get(requestCmd));
        
        switch (requestAction) {
        // Adding a credential is the only case whose audit log shifts the SNMP secrets before
        // logging them.
        case 1: {//ADDCREDENTIAL
            prop = addCredential(configMap, false);
            actionFlag = 1;
            encryptionRequired = true;
            printAuditLog = true;
            break;
        } case 2: {//ADDDEVICE
            // NetUtils.checkForDeviceError derives actionFlag from the request, the map and the
            // response text, starting from the current flag.
            prop = addDevice(configMap);
            actionFlag = NetUtils.checkForDeviceError(keyvaluemsg, configMap, prop.toString(), actionFlag, isMigration);
            printAuditLog = true;
            break;
        } case 3: {//ADDNETWORK
            // After a network discovery, checkForNetworkError adjusts deviceList and serverList.
            // newlyAddedDevices then keeps only names still present in deviceList.
            prop = addNetwork(configMap);
            NetUtils.checkForNetworkError(keyvaluemsg, deviceList, serverList);
            removeUnknownDeviceFromDiscoveryObj(deviceList, newlyAddedDevices);
            printAuditLog = true;
            break;
        } case 4: {//DELETEDEVICE
            prop = deleteDevices(configMap);
            printAuditLog = true;
            break;
        } case 5: {//SETMANAGED
            prop = setManaged(configMap);
            printAuditLog = true;
            break;
        } case 6: {
            updateSite24x7Id();
            break;
        } case 7:{//ADDPERFORMANCEMONITORS
            prop = addPerformanceMonitors(configMap);
            printAuditLog = true;
            break;
        }case 8:{//DELETEPERFORMANCEMONITORS
            // The second argument true also removes the monitors from the stored ASM config.
            prop = deletePerformanceMonitors(configMap, Boolean.TRUE);
            actionFlag = 1;
            printAuditLog = true;
            break;
        }case 9: {//ADDDEVICETEMPLATE
            // SKIP_RETRY from the request turns off the delete-and-re-add path for a template that
            // already exists.
            prop = addDeviceTemplate(configMap, isBulkAction, keyvaluemsg.optBoolean("SKIP_RETRY"));
            actionFlag = 1;
            printAuditLog = true;
            break;
        } case 10: {//TRANSFERPERFORMANCEMONITORS
            // Sending the monitor list is scheduled one second later on the network scheduler, and
            // the response stays empty.
            MEOpmanagerController.getNetworkScheduler().scheduleTask(new PerformanceMonitorListSender(configMap), 1000L, 0);
            break;
        } case 11: {//ASSOCIATEDEVICETEMPLATE
            prop = associateDeviceTemplate(configMap);
            printAuditLog = true;
            break;
        } case 12: {//NEWNETWORKCALL
            // NEWNETWORKCALL carries its real command in REQUEST_SUBTYPE.
            prop = handleNewNetworkCalls(configMap, NetUtils.getValueFromJSON(keyvaluemsg,"REQUEST_SUBTYPE"));
            break;
        } case 13: {//DOWNLOADNEWNETWORKMODULE
            NetworkModuleMigrator.downloadNewNetworkModule(configMap);
            break;
        } case 14: {//CHECKOPM
            prop = checkOPM();
            break;
        }  
        }
        
        // Only state-changing actions set printAuditLog; reads and scheduling-only cases skip the
        // audit log.
        if(printAuditLog) {
            printAuditLog(configMap, requestCmd, encryptionRequired);                    
        }
        return prop;
    }
    
    /**
     * Removes through the iterator so the list can shrink while it is walked. For example, [a, b]
     * with deviceList keys {a} becomes [a]. The list passed in is newlyAddedDevices, which is also
     * discoveryObj's devices entry.
     */
    private void removeUnknownDeviceFromDiscoveryObj(HashMap<String, String> deviceList, List<String> discoveryObj){
        Iterator<String> iterator = discoveryObj.iterator();
        while(iterator.hasNext()) {
            String deviceName = iterator.next();
            if(!deviceList.containsKey(deviceName)) {
                iterator.remove();
            }
        }
    }


	/**
	 * Dispatches a WMS sub-request command to its handler, using the action code
	 * mapped to the command in NetworkConstants.WMSSUBCALLMAP.
	 */
	private Properties handleNewNetworkCalls(Map<String, String> configMap, String subRequestCmd) throws Exception {
		// Works like handleAction but with a second table of sub-commands. Cases that change OPM
		// configuration set printAuditLog, and nothing here sets encryptionRequired.
		boolean printAuditLog = false;
		boolean encryptionRequired = false;
		Properties prop = new Properties();
		// The default branch below only logs codes that are in WMSSUBCALLMAP but have no case. A
		// sub-command missing from the map throws here instead.
		int subRequestAction = Integer.valueOf(NetworkConstants.WMSSUBCALLMAP.get(subRequestCmd));
		switch (subRequestAction) {
			// Cases 1, 5, 6 and 7 set uploadConfigData to false after running. Case 1 records
			// devices for performance collection, and case 5 also polls status and records them
			// for availability collection.
			case 1: {
				prop = sendData("CONFIG");
				uploadConfigData = false;
				break;
			}
			case 2: {
				prop = deleteDeviceTemplate(configMap);
				actionFlag = 1;
				printAuditLog = true;
				break;
			}
			case 3: {
				prop = deleteCredential(configMap);
				actionFlag = 1;
				printAuditLog = true;
				break;
			}
			case 4: {
				prop = submitQuery(configMap);
				break;
			}
			case 5: {
				prop = sendData("FULL");
				uploadConfigData = false;
				break;
			}
			case 6: {
				// The configuration upload gets the current checkDeviceList and is scheduled with
				// no delay.
				MEOpmanagerController.getNetworkScheduler().scheduleTask(new UploadConfigData(checkDeviceList), 0L, 0L);
				uploadConfigData = false;
				break;
			}
			case 7: {
				NetUtils.changeNetworkModuleConfFile(configMap);
				uploadConfigData = false;
				break;
			}
			case 8: {
				prop = rediscoverInterfaces(configMap);
				break;
			}
			case 9: {
				prop = testDeviceCredential(configMap);
				break;
			}
			case 10: {
				prop = updateDeviceCredential(configMap);
				printAuditLog = true;
				break;
			}
			case 11: {
				prop = updateDeviceDetails(configMap);
				printAuditLog = true;
				break;
			}
			case 12: {
				// Adding a vendor posts the map straight to OPM, and uploadConfigData follows the
				// response.
				prop = genericDirectQueryToOPM(configMap, "/api/json/admin/addVendor", "POST", true);
				printAuditLog = true;
				break;
			}
			case 13: {
				prop = editDeviceTemplate(configMap);
				printAuditLog = true;
				break;
			}
			case 14: {
				prop = collectTemplatesDetails(configMap);
				break;
			}
			case 15: {
				prop = testPerformanceCounter(configMap);
				break;
			}
			case 16: {
				// Several cases ignore the method's returned properties, so their response is
				// empty: this one, 19 runOpmMigration, 20 networkPatch, 23 reSyncDevice and 26
				// upgradeOpm.
				syncPoller(configMap);
				break;
			}
			case 17: {
				// Generic passthrough: the API path and HTTP method come from the request's api
				// and type fields, and the response does not change uploadConfigData.
				prop = genericDirectQueryToOPM(configMap, NetUtils.getValueFromJSON(keyvaluemsg, "api"),
						NetUtils.getValueFromJSON(keyvaluemsg, "type"), false);
				break;
			}
			case 18: {
				prop = syncPerformanceCounters(configMap);
				break;
			}
			case 19: {
				runOpmMigration(configMap);
				break;
			}
			case 20: {
				networkPatch(configMap);
				break;
			}
			case 21: {
				prop = syncReinit();
				break;
			}
			case 22: {
				prop = executePatchFile(configMap);
				break;
			}
			case 23: {
				reSyncDevice(configMap);
				break;
			}
			case 24: {
				prop = reDownloadOPM();
				break;
			}
			case 25: {
				getDirectoryStructure();
				break;
			}
			case 26: {
				upgradeOpm();
				break;
			}
			case 27: {
				// Codes 27 and 28 both go to Layer2MapUtil.addOrEditMap.
				Layer2MapUtil.addOrEditMap(configMap);
				break;
			}
			case 28: {
				Layer2MapUtil.addOrEditMap(configMap);
				break;
			}
			case 29: {
				Layer2MapUtil.pollNow(configMap);
				break;
			}
			case 30: {
				Layer2MapUtil.deleteMap(configMap);
				break;
			}
			case 32: {
				prop = addTrapProcessor(configMap);
				break;
			}
			case 33: {
				prop = editTrapProcessor(configMap);
				break;
			}
			case 34: {
				prop = deleteTrapProcessor(configMap);
				break;
			}
			case 35: {
				TrapMonitorUtil.updateTrapConfig(configMap);
				break;
			}
			case 36: {
				// ServerUtil.sendDataToClient receives the raw request as well as the map.
				ServerUtil.sendDataToClient(keyvaluemsg, configMap);
				break;
			}
			case 37: {
				prop = addProcess(configMap);
				break;
			}
			case 38:
				prop = addService(configMap);
				break;

			case 39:
				prop = ServerUtil.deleteProcess(configMap);
				break;

			case 40:
				prop = ServerUtil.deleteService(configMap);
				break;

			case 41:
				// Process and service syncs pass isMigration through.
				prop = ServerUtil.syncProcesses(configMap, isMigration);
				break;

			case 42:
				prop = ServerUtil.syncServices(configMap, isMigration);
				break;

			case 43: {
				prop = changeToStandby(configMap);
				break;
			}

			case 44:
				prop = HighAvailabilityUtil.startStandbyDataCollection();
				break;

			case 45:
				prop = HighAvailabilityUtil.removeAsStandby();
				break;

			case 46: {
				// Code 46 hands the whole request to doStandbyDc, unlike the mode-based call at
				// the end of handleMessage.
				prop = HighAvailabilityUtil.doStandbyDc(keyvaluemsg);
				break;
			}
			case 47: {
				HighAvailabilityUtil.suspendUnwantedDevices();
				break;
			}
			case 48: {
				manageInterfaces(configMap);
				break;
			}
			case 49: {
				PollingValidator.pollValidationUpdateAll();
				break;
			}
			case 50: {
				prop = removeDBEntries(configMap);
				break;
			}
			case 51: {
				prop = cleanOldDataTables(configMap);
				break;
			}
			case 52: {
				prop = doCheckAndAlertFolderSize(configMap);
				break;
			}
			case 53: {
				deleteInterfaces(configMap);
				break;
			}
			case 54: {
				ServerUtil.rediscoverDisksWms(configMap);
				break;
			}
			case 55: {
				IpslaMonitorUtil.addVoipMonitor(configMap);
				break;
			}
			case 56: {
				IpslaMonitorUtil.manageIpslaMonitor(configMap);
				break;
			}
			case 57: {
				IpslaMonitorUtil.deleteIpslaMonitor(configMap);
				break;
			}
			case 58: {
				IpslaMonitorUtil.pollIpslaMonitor(configMap);
				break;
			}
			case 59: {
				prop = testPerformanceCounterOID(configMap);
				break;
			}
			case 60: {
				prop = updateGenericTemplates(configMap);
				break;
			}
			case 61: {
				sendNetflowDataToPlus(configMap);
				break;
			}
			case 62: {
				manageNetflowInterface(configMap);
				break;
			}
			case 63: {
				// Adds a non-SNMP credential. Any names in EXISTING_CREDENTIALS_LIST (an empty
				// JSON object by default) that manageNonSnmpCredentials marks for sync are then
				// synced in one call.
				prop = manageNonSnmpCredentials(configMap, keyvaluemsg.optString("CREDENTIAL_TYPE"),
						keyvaluemsg.optString("EXISTING_CREDENTIALS_LIST", "{}"));
				if (prop.containsKey("sync_credentials")) {
					NetworkSyncProcessor.doNonSnmpCredentialSync(prop.getProperty("sync_credentials"));
				}
				break;
			}
			case 64: {
				prop = IpslaMonitorUtil.sendAllVoIPConfigDetailsToServer();
				break;
			}
			case 65: {
				prop = clearNetflowDiscoveryData();
				break;
			}
			case 66: {
				prop = NetUtils.updateGlobalConfig();
				break;
			}
			case 67: {
				prop = manageServicesInOPM(configMap);
				break;
			}
			case 68: {
				// The interface rediscovery job runs on this thread, not through a scheduler.
				new NetworkSchedulers("REDISCOVERINTERFACES").run();
				break;
			}
			case 69: {
				// sync_type defaults to 0 when absent and must be an integer string, or parseInt
				// throws.
				new NetworkSyncStarter(Integer.parseInt(configMap.getOrDefault("sync_type", "0"))).run();
				break;
			}
			case 70: {
				IpslaMonitorUtil.addWanrttMonitor(configMap);
				break;
			}
			case 71: {
				IpslaMonitorUtil.updateWanrttMonitor(configMap);
				break;
			}
			case 72: {
				doPartialSync(configMap);
				break;
			}
			case 73: {
				DiscoveryManager.initiateDiscovery(configMap);
				break;
			}
			case 74: {
				DiscoveryUtil.finalizeDiscovery();
				break;
			}
			case 75: {
				DiscoveryManager.cancelDiscoveryTask(configMap);
				break;
			}
			case 76:
				updateASMConfig(configMap);
				break;

			case 77: {
				bulkupdateInterfaceSettings(configMap, NetUtils.getValueFromJSON(keyvaluemsg, "api"),
						NetUtils.getValueFromJSON(keyvaluemsg, "type"));
				break;
			}
			case 78: {
				handleSysOIDUpdation(configMap);
				break;
			}
			case 79: {
				StorageUtil.syncCredentials();
				break;
			}
			case 80: {
				StorageUtil.syncDevices();
				break;
			}
			case 81: {
				handleSysLogModule();
				break;
			}
			case 82: {
				HWMonitoringUtil.deleteHardwareSensors(configMap);
				break;
			}
			case 83: {
				CiscoUCSUtil.syncCredentials();
				break;
			}
			case 84: {
				CiscoUCSUtil.syncDevices();
				break;
			}
			case 90: {
				prop = testBulkPerformanceCounterOID(configMap);
				break;
			}
			case 91: {
				new NetworkDcValidator("MSG_TYPE_SYNC_NETWORK_DEVICE_POLL_VALIDATION").run();
				break;
			}
			case 100: {
				handlePollerGroupHA();
				break;
			}
			case 101: {
				syncTrapSettings(configMap);
				break;
			}
			case 102: {
				new NetworkSchedulers("ALLDEVICEFEATURELIST").run();
				break;
			}
			case 103: {
				prop = manageDhcpADCredential(configMap);
				break;
			}
			case 104: {
				prop = debugDeviceConfigSync(configMap);
				break;
			}
			case 105: {
				prop = debugDCThreads(configMap);
				break;
			}
			case 106: {
				prop = ServerUtil.testCredentialForBulkDevice(configMap);
				break;
			}
			case 107: {
				prop = bulkUpdateMonitoringProtocol(configMap);
				break;
			}
			case 108: {
				triggerAutoScaleOPMConfig();
				break;
			}
			case 110: {
				prop = addOrEditFeatureTemplate(configMap);
				break;
			}
			case 111: {
				prop = deleteFeatureTemplate(configMap);
				break;
			}
			case 120: {
				// The export reads the decrypted CONFIGURATION text directly rather than the
				// parsed map.
				prop = CompetitorExportHandler.doExportFromOtherProvider(getDecryptedConfig());
				break;
			}
			case 121: {
				// Cases 121 to 126 reuse two handlers and pass the action word add, edit or
				// delete.
				prop = handleFWACredential(configMap, "add");
				break;
			}
			case 122: {
				prop = handleFWACredential(configMap, "edit");
				break;
			}
			case 123: {
				prop = handleFWACredential(configMap, "delete");
				break;
			}
			case 124: {
				prop = handleFWADevice(configMap, "add");
				break;
			}
			case 125: {
				prop = handleFWADevice(configMap, "edit");
				break;
			}
			case 126: {
				prop = handleFWADevice(configMap, "delete");
				break;
			}
			case 127: {
				prop = handleFWAManageRulesForReports(configMap);
				break;
			}
			case 128: {
				prop = handleFWAGenerateReport(configMap);
				break;
			}
			case 129: {
				prop = handleFWADeleteReport(configMap);
				break;
			}
			case 130: {
				prop = handleFWASaveUserInput(configMap);
				break;
			}
			case 131: {
				prop = handleFWAManageDevice(configMap);
				break;
			}
			case 132: {
				prop = handleSyncFWA(configMap);
				break;
			}
			case 133: {
				prop = handleFWARefreshDeviceInfo(configMap);
				break;
			}

			// Reached only by mapped codes without a case; the response is empty.
			default:
				EUMLog.log("NETWORK", logText + "Unknown WMS Message.");
				break;
		}

		if (printAuditLog) {
			printAuditLog(configMap, subRequestCmd, encryptionRequired);
		}
		return prop;
	}

	/**
	 * Runs the poller-group network sync and then the NCM config fetch on this thread, one after
	 * the other.
	 */
	private void handlePollerGroupHA() {
		EUMLog.log("NETWORK", logText + "Poller Group HA sync triggered.");
		new NetworkSyncStarter(NetworkSyncStarter.SyncMode.POLLER_GROUP).run();
		EUMLog.log("NETWORK", logText + "Network sync for Poller Group HA completed.");
		new NCMConfigFetcher().run();
		EUMLog.log("NETWORK", logText + "NCM sync for Poller Group HA completed.");
	}

	/**
	 * Restarts syslog handling. Shutdown is always tried, and a failure there is logged but does
	 * not prevent the start. The module is started only while syslog monitoring is enabled.
	 */
	private void handleSysLogModule() {

		try {
			EUMLog.log("NETWORK", "handleSysLogModule method called : ");

			try {
				EUMLog.log("NETWORK", "Going to shutdown SysLog module");
				SysLogController.shutdownModule();
			} catch (Exception e) {
				EUMLog.log("NETWORK",
						"Exception Occured in SysLogController.shutdownModule : " + NetworkObjectHolder.isSyslogMonitoringEnabled());
			}

			if (NetworkObjectHolder.isSyslogMonitoringEnabled()) {
				EUMLog.log("NETWORK", "Going to start SysLog module");
				SysLogController.startModule();

			}

		} catch (Exception e) {
			EUMLog.log("NETWORK",
					"Exception Occured in handleSysLogModule : " + NetworkObjectHolder.isSyslogMonitoringEnabled());
			e.printStackTrace();
		}
	}

	/**
	 * Runs the config-sync check for one device and posts the JSON result to the server under
	 * requestId, which defaults to DEBUG_DEVICE_CONFIG_SYNC. On failure an ERROR JSON with the
	 * exception message is posted instead, and the returned properties stay empty.
	 */
	private Properties debugDeviceConfigSync(Map<String, String> configMap) {
		Properties prop = new Properties();
		try {
			String deviceName = configMap.get("deviceName");
			String requestId = configMap.containsKey("requestId")
					? configMap.get("requestId")
					: "DEBUG_DEVICE_CONFIG_SYNC";
			JSONObject result = DebugHelper.debugDeviceConfigSync(deviceName);
			prop.setProperty("result", result.toString());
			NetUtils.setResultInServer(requestId, result.toString(), deviceName);
		} catch (Exception e) {
			EUMLog.log("NETWORK", "Exception in debugDeviceConfigSync: " + e.getMessage());
			try {
				JSONObject errorResult = new JSONObject();
				errorResult.put("status", "ERROR");
				errorResult.put("message", "Exception in poller: " + e.getMessage());
				String requestId = configMap.containsKey("requestId")
						? configMap.get("requestId")
						: "DEBUG_DEVICE_CONFIG_SYNC";
				String deviceName = configMap.containsKey("deviceName")
						? configMap.get("deviceName")
						: "";
				NetUtils.setResultInServer(requestId, errorResult.toString(), deviceName);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			e.printStackTrace();
		}
		return prop;
	}

	/**
	 * Same pattern as debugDeviceConfigSync for the data-collection thread dump. The default
	 * request id is DEBUG_DC_THREADS, and an empty device name is sent.
	 */
	private Properties debugDCThreads(Map<String, String> configMap) {
		Properties prop = new Properties();
		try {
			String requestId = configMap.containsKey("requestId")
					? configMap.get("requestId")
					: "DEBUG_DC_THREADS";
			JSONObject result = DebugHelper.debugDCThreads();
			prop.setProperty("result", result.toString());
			NetUtils.setResultInServer(requestId, result.toString(), "");
		} catch (Exception e) {
			EUMLog.log("NETWORK", "Exception in debugDCThreads: " + e.getMessage());
			try {
				JSONObject errorResult = new JSONObject();
				errorResult.put("status", "ERROR");
				errorResult.put("message", "Exception in poller: " + e.getMessage());
				String requestId = configMap.containsKey("requestId")
						? configMap.get("requestId")
						: "DEBUG_DC_THREADS";
				NetUtils.setResultInServer(requestId, errorResult.toString(), "");
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			e.printStackTrace();
		}
		return prop;
	}

	/**
	 * Takes a map whose values are JSON text keyed by section (templates, credentials,
	 * layer2_maps, credentials_aci, credentials_storage, credentials_ucs) and stores it as a
	 * partial sync. It then runs one sync per section present. setData runs before any sync call.
	 * Failures are logged and not rethrown.
	 */
	public void doPartialSync(Map<String, String> configMap) {
		try {
			JSONObject configFromServer = new JSONObject(configMap);
			configFromServer.keys().forEachRemaining( key1 ->{
				String keyString = key1.toString();
				try {
					// Each section is parsed into a JSONObject. A section that fails to parse is
					// logged and stays as text, and the loop moves on to the next key.
					JSONObject detailsObj = new JSONObject(configFromServer.getString(keyString));
					// Template entries are reshaped: the perfcounters text becomes a perfmons
					// array, name is set to the key, and templateId, customMonitorMetrics, info
					// and template_name are removed. For example, key T1 holding
					// {"perfcounters":"[]","templateId":"7"} becomes {"perfmons":[],"name":"T1"}.
					if (keyString.equals("templates")) {
						Iterator<?> detailsIt = detailsObj.keys();
						while(detailsIt.hasNext()) {
							String templateName = detailsIt.next().toString();
							JSONObject templateDetails = new JSONObject(detailsObj.getString(templateName));
							JSONArray perfCounters = new JSONArray(templateDetails.getString("perfcounters"));
							templateDetails.put("perfmons", perfCounters);
							templateDetails.put("name", templateName);
							templateDetails.remove("perfcounters");
							templateDetails.remove("templateId");
							templateDetails.remove("customMonitorMetrics");
							templateDetails.remove("info");
							templateDetails.remove("template_name");
							detailsObj.put(templateName, templateDetails);
						}
					}
					configFromServer.put(keyString, detailsObj);
				} catch (Exception e) {
					e.printStackTrace();
				}
			});
			// full_sync is added after parsing so it is not treated as a section; it matches none
			// of the sync branches below.
			configFromServer.put("full_sync", false);
			NetworkAsmModuleConfig.setData(configFromServer);
			Iterator<?> keys = configFromServer.keys();
			NetworkAsmSyncProcessor networkAsmSyncProcessor = new NetworkAsmSyncProcessor();
			while(keys.hasNext()) {
				String key = keys.next().toString();
				if (key.equals("templates")) {
					networkAsmSyncProcessor.syncTemplates();
				} else if (key.equals("credentials")) {
					networkAsmSyncProcessor.syncCredentials();
				} else if (key.equals("layer2_maps")) {
					networkAsmSyncProcessor.syncLayer2Maps();
				} else if (key.equals("credentials_aci")) {
					new CiscoACIMessageProcessor().updateCiscoACIConfig("ciscoACI_credentials_config");
				} else if (key.equals("credentials_storage")) {
					StorageUtil.syncCredentials();
				} else if (key.equals("credentials_ucs")) {
					CiscoUCSUtil.syncCredentials();
				}
			}
		} catch (Exception e) {
			EUMLog.log("NETWORK","Exception Occured in doPartialSync");
			e.printStackTrace();
		}
	}

	/**
	 * Clears the device from the stack, WLC and server perf-monitor validation caches, then posts
	 * the new password. genericDirectQueryToOPM's password branch may rediscover the device and
	 * retries after syncs.
	 */
	public Properties updateDeviceCredential(Map<String, String> configMap) {
		SwitchStackUtil.removeFromStackPerfmonsValidatedList(configMap.get("name"));
		WLCUtil.removeFromWLCPerfmonsValidatedList(configMap.get("name"));
		ServerUtil.serverPerfMonsValidation.remove(configMap.get("name"));
		return genericDirectQueryToOPM(configMap, "/api/json/device/updateDevicePassword", "POST", true);
	}

	/**
	 * Only dc equal to the exact string true asks for a standby poller that collects data.
	 */
	private Properties changeToStandby(Map<String, String> configMap) {
		if (configMap.containsKey("dc") && configMap.get("dc").equals("true"))
			return HighAvailabilityUtil.changeToStandbyPoller(true);
		else
			return HighAvailabilityUtil.changeToStandbyPoller(false);
	}

	/**
	 * Stores the device's protocol in configMap and waits one minute on this thread. It then syncs
	 * the device's processes from the stored process config, using empty text when none exists.
	 * Setting actionFlag 4 and adding the device to serverList makes handleMessage schedule
	 * availability collection. A failure puts an error text in result.
	 */
	public Properties addProcess(Map<String, String> configMap) {
		Properties prop = new Properties();
		try {
			String deviceName = configMap.get("deviceName");
			String deviceProtocol = ServerUtil.getDeviceProtocol(deviceName);
			configMap.put("protocol", deviceProtocol);
			Thread.sleep(1000 * 60);
			HashMap<String, String> processConfig = new HashMap<>();
			processConfig.put(deviceName, NetworkAsmModuleConfig.getNetworkAsmProcessesSyncConfigMap().getOrDefault(deviceName, ""));
			ServerUtil.syncProcesses(processConfig, false);
			String s247id = NetworkAsmModuleConfig.getSite24x7IdForDevice(deviceName);
			actionFlag = 4;
			serverList.put(deviceName, s247id);
		} catch (Exception e) {
			EUMLog.log("NETWORK", logText + " Exception in addProcess : " + NetworkConstants.sanitizeDO(configMap));
			e.printStackTrace();
			if (prop == null) {
				prop = new Properties();
			}
			prop.put("result", "Exception in addProcess :" + NetworkConstants.sanitizeMailDO(configMap));
		}
		return prop;
	}

	/**
	 * Adds a service through ServerUtil and, like addProcess, records the server for availability
	 * collection. A failure adds an error text to whatever ServerUtil returned, or to new
	 * properties.
	 */
	public Properties addService(Map<String, String> configMap) {
		Properties prop = null;
		try {
			prop = ServerUtil.addService(configMap);
			String deviceName = configMap.get("deviceName");
			String s247id = NetworkAsmModuleConfig.getSite24x7IdForDevice(deviceName);
			actionFlag = 4;
			serverList.put(deviceName, s247id);
		} catch (Exception e) {
			EUMLog.log("NETWORK", logText + " Exception in addService : " + NetworkConstants.sanitizeDO(configMap));
			e.printStackTrace();
			if (prop == null) {
				prop = new Properties();
			}
			prop.put("result", "Exception in addService :" + NetworkConstants.sanitizeMailDO(configMap));
		}
		return prop;
	}


	
	/**
	 * Removes any existing processors for the given OIDs, then adds one processor per OID and
	 * edits any that already exist. The description is set to "-" only when the key is already
	 * there, because Map.replace never adds a key.
	 */
	private Properties addTrapProcessor(Map<String, String> configMap) {
		String logConstant = isMigration ? "NETWORK_MIGRATION" : "NETWORK";
		Properties prop = new Properties();
		RestAPIClient client = new RestAPIClient(requestType, true);
		configMap.replace("description", "-");
		String trapname = "";
		if(configMap.containsKey("trapParserName"))
			trapname=configMap.get("trapParserName");
		// deletemultiTrapOidProcessor returns the map used from here on.
		configMap=TrapMonitorUtil.deletemultiTrapOidProcessor(configMap,requestType);
		String trapoid="";
		// multitrapoid takes priority over trapoid when present, and it is removed from the map
		// before the add calls.
		if(configMap.containsKey("multitrapoid")) {
			trapoid=configMap.get("multitrapoid");
		}else {
			trapoid=configMap.get("trapoid");
		}
		//create list of oids from string
		List<String> trapoidList = Arrays.asList(trapoid.split(","));
		configMap.remove("multitrapoid");
		if(null!=trapoidList && trapoidList.size()>0) {
			// The first OID keeps the given name and later ones get --index appended. For example,
			// name LinkDown with OIDs a,b,c gives LinkDown, LinkDown--1 and LinkDown--2.
			for (int i=0; i<trapoidList.size(); i++){
				if(i==0)
					configMap.put("trapParserName",trapname);
				else
					configMap.put("trapParserName",trapname+"--"+i);
				configMap.put("oid",trapoidList.get(i).toString());
				String result = client.addTrapProcessor(configMap);		
				EUMLog.log(logConstant, logText + "Adding Trap Processor : " + configMap.get("trapParserName") + " | Result : " + result.trim());
				// A 5000 code or an already-exists message switches to editing the same processor.
				if(result.contains("5000") || result.contains("Trap Processor already exists")) {
					result = client.editTrapProcessor(configMap);
					EUMLog.log(logConstant, logText + "Trap Processor already exists. So editing it. Result : " + result.trim());
				}
			}
		}
	
		// The result names the last processor handled, and the trap monitor config is then
		// refreshed from OPM.
		prop.put("result", "Trap processor added successfully - " + configMap.get("trapParserName"));
		TrapMonitorUtil.updateTrapConfig(null, "TRAP_MONITORS");
		return prop;
	}
	
	/**
	 * Delegates with fixed arguments 1 and true and this request type's log prefix.
	 */
	private Properties editTrapProcessor(Map<String, String> configMap) {
		return TrapMonitorUtil.editUpdateTrapProcessors(configMap, false, 1, NetworkConstants.getMessageProcessorLogString(requestType), true);
	}
	
	/**
	 * OPM processors are deleted only when the client reports isApiResponseChangedOPM. The success
	 * text is returned either way.
	 */
	private Properties deleteTrapProcessor(Map<String, String> configMap) {
		String logConstant = isMigration ? "NETWORK_MIGRATION" : "NETWORK";
		Properties prop = new Properties();
		RestAPIClient client = new RestAPIClient(requestType,true);
		if(client.isApiResponseChangedOPM) {
			EUMLog.log(logConstant, logText + "deleteTrapProcessor called");
			configMap = TrapMonitorUtil.deletemultiTrapOidProcessor(configMap, requestType);
		}
		prop.put("result", "Trap processor deleted successfully - " + configMap.get("trapParserName"));
		return prop;
	}
	
	/**
	 * Trap settings are synced only when the client reports isApiResponseChangedOPM.
	 */
	private void syncTrapSettings(Map<String, String> configMap) {
		String logConstant = isMigration ? "NETWORK_MIGRATION" : "NETWORK";
		Properties prop = new Properties();
		RestAPIClient client = new RestAPIClient(requestType,true);
		if(client.isApiResponseChangedOPM) {
			EUMLog.log(logConstant, logText + "syncTrapSettings called");
			TrapMonitorUtil.syncTrapSettings(configMap,requestType); 
		}
	}
	
	/**
	 * The FWA handlers below each pass configMap to FwaActionService and return its Properties
	 * unchanged.
	 */
	private Properties handleFWACredential(Map<String, String> configMap, String action) {
		return FwaActionService.dispatchCredential(configMap, action);
	}
	
	private Properties handleFWADevice(Map<String, String> configMap, String action) {
		return FwaActionService.dispatchDevice(configMap, action);
	}
	
	private Properties handleFWAManageRulesForReports(Map<String, String> configMap) {
		return FwaActionService.manageRulesForReports(configMap);
	}
	
	private Properties handleFWAGenerateReport(Map<String, String> configMap) {
		return FwaActionService.dispatchGenerateReport(configMap);
	}
	
	private Properties handleFWADeleteReport(Map<String, String> configMap) {
		return FwaActionService.dispatchDeleteReport(configMap);
	}
	private Properties handleFWASaveUserInput(Map<String, String> configMap) {
		return FwaActionService.saveUserInput(configMap);
	}
	
	private Properties handleFWAManageDevice(Map<String, String> configMap) {
		return FwaActionService.dispatchManageDevice(configMap);
	}
	
	
		
	
	
	
	private Properties handleSyncFWA(Map<String, String> configMap){
		return FwaActionService.dispatchSyncFWA(configMap);
	}
	
	/**
	 * Requires rid: a missing or empty rid returns FAILED without calling the service. Otherwise
	 * the service's response is stored as result with status SUCCESS, and any exception gives
	 * FAILED with the message.
	 */
	private Properties handleFWARefreshDeviceInfo(Map<String, String> configMap) {
		Properties prop = new Properties();
		
		try {
			String rid = configMap.get("rid");
			
			if (rid == null || rid.isEmpty()) {
				JSONObject errorResp = new JSONObject();
				errorResp.put("status", "FAILED");
				errorResp.put("message", "Device ID (rid) is required");
				prop.put("result", errorResp.toString());
				prop.put("status", "FAILED");
				return prop;
			}
			
			String apiResp = FwaActionService.refreshDeviceInfo(rid);
			
			// Set the API response directly as result
			prop.put("result", apiResp);
			prop.put("status", "SUCCESS");
			
		} catch (Exception e) {
			EUMLog.log("NETWORK", logText + " Exception in handleFWARefreshDeviceInfo : " + e.getMessage());
			EUMLog.printStackTrace("NETWORK", e);
			prop.put("result", "Exception in handleFWARefreshDeviceInfo : " + e.getMessage());
			prop.put("status", "FAILED");
		}
		
		return prop;
	}

	

	
	/**
	 * Runs the module upgrade on this thread and returns a fixed text.
	 */
	private Properties upgradeOpm() {
		Properties prop = new Properties();
		new NetworkModuleUpgradeProcessor().run();
		prop.put("result", "OPM Upgrade completed.");
		return prop;
	}
	
	
	/**
	 * Writes the command and then the sanitized map at audit level 1. Any error is swallowed, so
	 * auditing cannot fail the request.
	 */
	private void printAuditLog(Map<String,String> configMap, String requestCommand, boolean encryptionRequired) {
		try {
			NetworkLogger.log(1, requestCommand);
			if (encryptionRequired) {
				NetworkLogger.log(1, NetworkConstants.sanitizeDO(encryptCredentialInformation(configMap)));
			}
			else {
				NetworkLogger.log(1, NetworkConstants.sanitizeDO(configMap));
			}
		}
		catch (Exception e) {

		}

	}
	
	/**
	 * Shifts each ASCII letter ten places forward within its case, wrapping past z or Z, and
	 * leaves every other character as it is. For example, public becomes zelvsm and Z becomes J.
	 */
	private static String encrypt(String plainText) {
		char[] charactersInPlainText = plainText.toCharArray();
		for (int i = 0; i < charactersInPlainText.length; i++) {
			char enc = (char) (charactersInPlainText[i] + 10);
			if (charactersInPlainText[i] >= 97 && charactersInPlainText[i] <= 122) {
				if (enc > 122)
					enc = (char) (97 + enc - 122 - 1);
			} else if (charactersInPlainText[i] >= 65 && charactersInPlainText[i] <= 90) {
				if (enc > 90)
					enc = (char) (65 + enc - 90 - 1);
			} else {
				enc = charactersInPlainText[i];
			}
			charactersInPlainText[i] = enc;
		}
		return String.valueOf(charactersInPlainText);
	}

	/**
	 * Applies encrypt to readCommunity, writeCommunity, privPwd and authPwd in place and returns
	 * the same map, so the caller's map holds shifted values afterwards.
	 */
	private Map<String, String> encryptCredentialInformation(Map<String, String> configMap) {
		try {
			if (configMap.containsKey("readCommunity")) {
				configMap.put("readCommunity", encrypt(configMap.get("readCommunity")));
			}
			if (configMap.containsKey("writeCommunity")) {
				configMap.put("writeCommunity", encrypt(configMap.get("writeCommunity")));
			}
			if (configMap.containsKey("privPwd")) {
				configMap.put("privPwd", encrypt(configMap.get("privPwd")));
			}
			if (configMap.containsKey("authPwd")) {
				configMap.put("authPwd", encrypt(configMap.get("authPwd")));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return configMap;
	}

	
	/**
	 * Runs inventory collection (mode 2) on this thread first. Then, only if eum.home exists, it
	 * mails a listing of the poller home, the OPM home and the logs folder under eum.home, with
	 * <br> between the parts. The Integer arrays are passed to NetUtils.getDirectoryContents as
	 * given.
	 */
	private void getDirectoryStructure() {
		new ServerDataCollector(null,2).run();
		File file = new File(System.getProperty("eum.home"));
		if (file.exists()) {
			StringBuilder directoryString = new StringBuilder();
			directoryString.append("Site24x7OnPremisePoller folder").append("<br>");
			directoryString.append(NetUtils.getDirectoryContents(file, new Integer[]{1, 3}));
			directoryString.append("<br>").append("OPM HOME").append("<br>");
			file = new File(NetUtils.getOpManagerHome());
			directoryString.append(NetUtils.getDirectoryContents(file, new Integer[]{3}));
			directoryString.append("<br>").append("Logs").append("<br>");
			file = new File(System.getProperty("eum.home") + File.separator + "logs");
			directoryString.append(NetUtils.getDirectoryContents(file, new Integer[]{2}));
			try {
				NetUtils.sendMailToNetworkDevelopers("Directory Structure", directoryString.toString());
			} 
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Runs a patch file from the given path with arguments split on whitespace or commas; for
	 * example, "-f a,b" becomes [-f, a, b]. The output is logged and mailed. Only a failure sets
	 * result, so success returns empty properties.
	 */
	private Properties executePatchFile(Map<String,String> configMap) {
		Properties prop = new Properties(); 
		try {
			String fileToExecute = configMap.get("file");
			String filePath = configMap.get("path");
			String arguments = configMap.get("args");
			String[] args = new String[0];
			if(arguments != null && !arguments.isEmpty()){
				args = arguments.split("\\s|,");
			}
			EUMLog.log("NETWORK",logText + "Patch File Path : " + filePath + " Executing Patch File : " + fileToExecute + " | Arguments : " + arguments);
			CommandExecutor executor = NetUtils.getCommandObject();
			String result = executor.executePatchFile(filePath, fileToExecute, args);
			EUMLog.log("NETWORK",logText + "Patch File Result : " + result);
			NetUtils.sendMailToNetworkDevelopers("Patch update output", result);
		}
		catch (Exception e1) {
			prop.put("result", "Exception in Patch File Execution");
			EUMLog.log("NETWORK",logText + "Exception in Patch File Exceution");
			e1.printStackTrace();
		}
		return prop;
	}
	
	/**
	 * Reports TEST=UP or TEST=DOWN from the module's current status.
	 */
	private Properties checkOPM() {
		EUMLog.log("NETWORK", "Check opm called");
		if(NetworkObjectHolder.getModuleCurrentStatus()) {
			EUMLog.log("NETWORK", "Network module is up");
			Properties response = new Properties();
			response.setProperty("TEST", "UP");
			return response;
		}
		EUMLog.log("NETWORK", "Network module is down");
		Properties response = new Properties();
		response.setProperty("TEST", "DOWN");
		return response;
	}
	
	/**
	 * Rebuilds the module home only when the module is down; when it is up, it answers Success
	 * without changing anything.
	 */
	private Properties reDownloadOPM() {
		Properties response = new Properties();
		if (NetworkObjectHolder.getModuleCurrentStatus()) {
			EUMLog.log("NETWORK", " [ REDOWNLOADOPM ] : OPM is up. So it is not redownloaded");
			response.put("Status", "Success");
			return response;
		}
		// The module lock is taken with 30 * 60 = 1800 as its argument and is released on both
		// outcomes below.
		NetworkObjectHolder.lockNetworkModule(30 * 60);
		EUMLog.log("NETWORK", " [ REDOWNLOADOPM ] : Redownloading opm");
		String networkHomePath = System.getProperty("eum.home") + File.separator + ObjectHolder.getpluginModules().getProperty("OPM.homeDir");
		File networkHome = new File(networkHomePath);
		// The home folder is renamed to a sibling ending in _old, and any _old folder left from an
		// earlier run is deleted first.
		File networkHomeRenamed = new File(networkHomePath + "_old");
		if(networkHomeRenamed.exists()) {
			EUMLog.log("NETWORK", " [ REDOWNLOADOPM ] : Deleting the network(plus)_old folder");
			NetUtils.deleteFolder(networkHomeRenamed);
		}
		boolean downloadDone = false;
		CommandExecutor executor = NetUtils.getCommandObject();
		// OPM is stopped and given two minutes before its folder is moved.
		executor.stopOpManager(); // Stop the OPM
		try {
			Thread.sleep(1000 * 2 * 60);
		} 
		catch (InterruptedException e) {
			EUMLog.log("NETWORK", " [ REDOWNLOADOPM ] : Sleep interupted while stopping OPM");
		}
		if (networkHome.exists()) {
			// Delete the network
			networkHome.renameTo(networkHomeRenamed);
			NetUtils.deleteFolder(networkHome);  
			EUMLog.log("NETWORK", " [ REDOWNLOADOPM ] : OPM home deleted");
		}
		else {
			EUMLog.log("NETWORK", " [ REDOWNLOADOPM ] : OPM doesn't exist");		
		}
		try {
			NetworkFileDownloader dataDownloader = new NetworkFileDownloader(true, ObjectHolder.getpluginModules().getProperty("OPM.homeDir"));		
			// OPM.maxDownloadTime, when set, is read in minutes and passed on in seconds; for
			// example, 45 gives 2700.
			Object temp = ObjectHolder.getpluginModules().get("OPM.maxDownloadTime");
			if (Objects.nonNull(temp)) {
				int maxDownloadTime = Integer.parseInt((String) temp);
				dataDownloader.setMaxDownloadTimeInSeconds(TimeUnit.MINUTES.toSeconds(maxDownloadTime));
			}
			dataDownloader.run();
			// Success needs both a downloaded file and a valid checksum. An exception during
			// download also counts as failure.
			if (dataDownloader.isFileDownloaded() && dataDownloader.isValidCheckSum()) {
				downloadDone = true;
			}
			else {
				downloadDone = false;
			}
		}
		catch (Exception e) {
			EUMLog.log("NETWORK", "[ REDOWNLOADOPM ] :  Exception in OPM ReDownload.");
		}
		// On success the lock is released before the module starts, and a NetworkSyncProcessor of
		// type 20 is scheduled at once. Status becomes Success only after scheduling works, so a
		// scheduling error leaves the response empty.
		if (downloadDone) {
			NetworkObjectHolder.releaseNetworkModuleLock();
			MEOpmanagerController.startNetworkModule();
			try {					
				NetworkObjectHolder.getScheduler().scheduleTask(new NetworkSyncProcessor(20), 0L, 0L);
				response.setProperty("Status", "Success");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		else {
			response.setProperty("Status", "Failure");
			NetworkObjectHolder.releaseNetworkModuleLock();
		}
		return response;
	}
	
	/**
	 * Deletes the device from OPM and adds it again, then restores its settings. The order is:
	 * skip if down, delete, wait 60 s, add (by IP if configured), follow any name OPM assigned,
	 * check the template, update SysOID inventory, set TCP status polling, apply poll frequency,
	 * update server-side details, sync interfaces, refresh the feature list and, for ASM devices,
	 * sync processes. Errors end the run and are printed.
	 */
	private void reSyncDevice(Map<String, String> configMap) {
		String deviceName = configMap.get("deviceName");
		String resultString = "";
		RestAPIClient client = new RestAPIClient(requestType);
		Properties prop = new Properties();
		HashMap<String, String> deleteDeviceConfig = new HashMap<>();
		deleteDeviceConfig.put("deviceName", deviceName);
		HashMap<String, String> addDeviceConfig = new HashMap<>();
		addDeviceConfig.put("deviceName",deviceName);
		addDeviceConfig.put("displayName", configMap.get("displayName"));
		// The add uses credentialString as its credential name. The type is passed only when it is
		// neither empty nor unknown (any case).
		addDeviceConfig.put("credentialName",configMap.get("credentialString"));
		String deviceType = configMap.getOrDefault("type", "unknown");
		if(!deviceType.isEmpty() && !deviceType.equalsIgnoreCase("unknown")) {
			addDeviceConfig.put("type", deviceType);
		}
		try {
			// Down devices are those with ManagedObject.STATE 2 or a DeviceReachable property of
			// no; such a device is not resynced.
			String downDevicesString = client.submitQuery("select ManagedObject.NAME,ManagedObject.DISPLAYNAME,OpManagerObject.CATEGORY,ManagedObject.TYPE from OpManagerObject INNER JOIN ManagedObject ON OpManagerObject.NAME=ManagedObject.NAME INNER JOIN TopoObject ON TopoObject.NAME=OpManagerObject.NAME "
		    		+ "LEFT JOIN VENDORDETAILS ON OpManagerObject.VENDORID=VENDORDETAILS.VENDORID LEFT JOIN TOPOUSERPROPS ON ManagedObject.NAME = TOPOUSERPROPS.NAME where ManagedObject.STATE=2 OR (TOPOUSERPROPS.PROPNAME='DeviceReachable' AND TOPOUSERPROPS.PROPVAL='no')");
		    ConcurrentHashMap<String,String> downDevicesMap = new FilterData().getDownDevicesObject(downDevicesString);
		    if(downDevicesMap.containsKey(deviceName)) {
		    	EUMLog.log("NETWORK", logText + "Device may be down. So skipping ReSync Device - " + deviceName);
		    	return;
		    }
			EUMLog.log("NETWORK", logText + "ReSync Device : " + deviceName);
			resultString = client.deleteDevice(deleteDeviceConfig);
			prop.setProperty("resultString" , resultString);
			uploadConfigData = checkResponseFromOPM(resultString);
			EUMLog.log("NETWORK", logText + "Deleting Device : " + resultString + ". | Sleeping for 60 seconds before adding the device again.");
			Thread.sleep(1000*60); 
			// With resyncUsingIpAddress on and an IP in the request, the device is added again by
			// that IP, and the IP is removed from configMap.
			if(NetworkObjectHolder.resyncUsingIpAddress && configMap.containsKey("deviceIpAddress")) {
				addDeviceConfig.put("deviceName",configMap.get("deviceIpAddress"));
				EUMLog.log("NETWORK", logText + "Device Ip address available for resync - " + configMap.get("deviceIpAddress"));
				configMap.remove("deviceIpAddress");
			}
			prop = addDevice(addDeviceConfig);
			// OPM may register the device under another name; every later step uses that name.
			deviceName = prop.containsKey("opmDeviceName") ? prop.getProperty("opmDeviceName") : deviceName; 
			EUMLog.log("NETWORK", logText + "Adding device : " + prop.toString());
			if (addDeviceConfig.containsKey("type")) {
				// When a template was given, the device summary is read (5000 passed as argument)
				// and the template association is checked.
				Map<String, Object> deviceSummaryMap = NetUtils.getDeviceSummaryDetails( deviceName, 5000);
				Map<String, Object> verifiedDeviceSummaryMap = NetUtils.verifyTemplateAssociation(deviceName, deviceSummaryMap.get("type").toString(), addDeviceConfig);
				EUMLog.log("NETWORK",logText + "Associated Device Template : " + verifiedDeviceSummaryMap.get("type"));
			}
			if(NetworkObjectHolder.isSysoidUpdationDisabled) {
				EUMLog.log("NETWORK", logText + "[reSyncDevice] SysOID updation is disabled. So skipping SysOID updation for device: " + deviceName);
			} else {
				DeviceInventoryDataCollector deviceInventoryDataCollector = new DeviceInventoryDataCollector();
				deviceInventoryDataCollector.updateFilteredDevicesInventoryData(deviceName, configMap.get("credentialString"));
			}

			checkStatusProtocol(deviceName);
			NetworkAsmSyncUtil.updatePollFrequencyForDevice(deviceName);
			ValidateDeviceConfigInOpm.updateDeviceDetailsInSite24x7(new HashSet<String>(Collections.singletonList(deviceName)));
			// With automatic interface rediscovery turned off, the stored interface settings are
			// pushed again.
			if(NetworkObjectHolder.autoRediscoverInterfacesDisabled) {
				suspendAndActivateInterfaces(deviceName);
			}
			Set<String> deviceSet = new HashSet<>();
			deviceSet.add(deviceName);
			NetworkObjectHolder.getScheduler().scheduleTask(new NetworkSchedulers( "DEVICEFEATURELIST", deviceSet), NetworkObjectHolder.featureDefaultSchedulerDelay, 0L);
			// The presence of isASM, not its value, triggers addProcess, which waits another
			// minute.
			if (configMap.containsKey("isASM")) {
				HashMap<String, String> processConfig = new HashMap<>();
				processConfig.put("deviceName", deviceName);
				addProcess(processConfig);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Syncs interfaces from the stored device config when one exists; errors are ignored.
	 */
	private void suspendAndActivateInterfaces(String deviceName){
		try{
			if (NetworkAsmModuleConfig.getNetworkAsmDeviceConfigMap().containsKey(deviceName)) {
				NetworkAsmDeviceConfig deviceConfig = NetworkAsmModuleConfig.getNetworkAsmDeviceConfigMap().get(deviceName);
				new NetworkAsmSyncProcessor().syncInterfaces(deviceConfig);
			}
		}
		catch(Exception e){}
	}
	
	/**
	 * When the stored config uses TCP status polling, OPM is set to poll the device over TCP on
	 * the stored port. Other protocols leave OPM unchanged.
	 */
	private void checkStatusProtocol(String deviceName) {
		if (NetworkAsmModuleConfig.getNetworkAsmDeviceConfigMap().containsKey(deviceName)) {
			NetworkAsmDeviceConfig networkAsmDeviceConfig = NetworkAsmModuleConfig.getNetworkAsmDeviceConfigMap().
					get(deviceName);
			if (networkAsmDeviceConfig.getStatusPollProtocol().equals("TCP")) {
				HashMap<String, String> deviceConfig = new HashMap<>();
				deviceConfig.put("name", deviceName);
				deviceConfig.put("pollUsing", "TCP");
				deviceConfig.put("TcpPortNumber", String.valueOf(networkAsmDeviceConfig.getTcpPort()));
				RestAPIClient restAPIClient = new RestAPIClient();
				String result = restAPIClient.editDeviceDetails(deviceConfig);
				EUMLog.log("NETWORK", logText + "Editing device : " + NetworkConstants.sanitizeDO(deviceConfig) + " :: Result: " + result);
			}
		}
	}
	
	
	/**
	 * True only when the last action left uploadConfigData true and the request type is 1.
	 */
	private boolean isBackupUploadNeeded() {
		if (!uploadConfigData) {
			return false;
		} 
		else if (requestType == 1) {
			return true;
		}
		return false;
	}


/* Response Keys Start */
	private static final String RESULT = "result";

	/**
	 * Property keys shared by many responses: result and resultString.
	 */
	private static final String RESULT_STRING = "resultString";

/* Response Keys End */ 

	private static final String OPM_UPDATE_DEVICE_DETAILS_API = "/api/json/device/UpdateDeviceDetails";
	/**
	 * OPM REST paths that genericDirectQueryToOPM and sendResultToServer handle specially.
	 */
	private static final String OPM_GET_PING_RESPONSE_API = "/api/json/device/getPingResponse";
	private static final String OPM_GET_TRACE_RESPONSE_API = "/api/json/device/getTraceResponse";
	private static final String OPM_CONFIGURE_INTERFACE_PORTS_API = "/api/json/device/configureInterfacePorts";
	private static final String OPM_UPDATE_DEVICE_PASSWORD_API = "/api/json/device/updateDevicePassword";
	private static final String OPM_GET_MIB_LIST_API = "/api/json/mibbrowser/getMibList";
	
	/**
	 * Map key for the device name in requests built here.
	 */
	private static final String DEVICE_NAME_KEY = "deviceName";

	/**
	 * Network patch.
	 *
	 * @param configMap the config map
	 * @return the properties
	 */
	private Properties networkPatch(Map<String, String> configMap) {

		// Returns empty properties; the caller ignores them.
		Properties prop = new Properties();

		try {
			// The patch-extract status flag is raised for the duration of the extraction and
			// lowered after it.
			NetworkObjectHolder.setPatchExtractStatus(true);
			String restartRequired = configMap.get("restart") != null ? configMap.get("restart") : "false";
			boolean isMib = configMap.get("isMib") != null ? (configMap.get("isMib").equals("true")) : false;
			EUMLog.log("NETWORK", logText + "NETWORK PATCH EXTRACTION -" + " restartRequired" + " : " + restartRequired);
			// With restart true, OPM is stopped and given 60 seconds before extraction, and it is
			// started again after extraction.
			if(restartRequired.equals("true")) {
				CommandExecutor executor = NetUtils.getCommandObject();
				executor.stopOpManager();
				Thread.sleep(60000);
			}
			EUMLog.log("NETWORK", logText + "Going to extract...");
			// isMib true downloads into the mibs folder under the OPM home; otherwise the agent
			// update for PATCH_UPDATE_PROBE runs.
			if(isMib) {
				DataDownloader download = new DataDownloader("NETWORK_MIB_UPLOAD",false,1,File.separator+ObjectHolder.getpluginModules().getProperty("OPM.homeDir")+File.separator+"mibs");
				download.run();
			}else {
			ProbeUpdator.updateAgent("PATCH_UPDATE_PROBE", false);
			}			
			EUMLog.log("NETWORK", logText + "Network Patch Extracted...");
			NetworkObjectHolder.setPatchExtractStatus(false);
			if(restartRequired.equals("true")) {
				NetUtils.startOpManager();
			}
		} catch (Exception e) {
			EUMLog.log("NETWORK", logText + "Exception in Network Patch Extraction.");
		}
		return prop;
	}

	/**
	 * Sync reinit.
	 *
	 * @return the properties
	 */
	private Properties syncReinit() {
		// result starts at 1 and is appended to the reply text. It stays 1 if the reinit command
		// throws; otherwise it is the value reinitOPMDB returns.
		Properties prop = new Properties();
		int result = 1;
		
		try {
			CommandExecutor executor = NetUtils.getCommandObject();
			result = executor.reinitOPMDB();
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		
		prop.put(RESULT, "Network Module reinit Inititated."+result);
		return prop;
	}

	/**
	 * Run opm migration.
	 *
	 * @param configMap the config map
	 * @return the properties
	 */
	private Properties runOpmMigration(Map<String, String> configMap) {
		// fullMigration, when present, is written to the static Migration.fullMigration before the
		// migration starts, and it stays set for later runs until changed.
		Properties prop = new Properties();
		try {
			if(configMap.containsKey("fullMigration")) {
				Migration.fullMigration = Boolean.valueOf(configMap.get("fullMigration"));
			}
			NetworkModuleMigrator.startMigration();
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		prop.put(RESULT, "Network Module Migration Inititated.");
		return prop;
	}

	/**
	 * Sync poller.
	 *
	 * @param configMap the config map
	 * @return the properties
	 */
	private Properties syncPoller(Map<String, String> configMap) {
		// The local isMigration string hides the field. Only "true" starts a migration; anything
		// else, including absence, schedules a full NetworkSyncProcessor of type 2 at once.
		Properties prop = new Properties();
		int reqType = 2;
		try {
			String isMigration=configMap.get("isMigration");
			if(isMigration!=null && isMigration.equals("true")){
					NetworkModuleMigrator.startMigration();
			}else{
				MEOpmanagerController.getNetworkScheduler().scheduleTask(new NetworkSyncProcessor(reqType), 0, 0);
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		prop.put(RESULT, "Poller Based Complete Sync is scheduled.");
		return prop;
	}

	/**
	 * Brings OPM's performance monitors in line with the server's list for each device. It adds
	 * known but unselected counters marked manage true, plus OPM monitors whose display name
	 * prefixes a server display name, and removes counters marked manage false. The action object
	 * decides which side runs. Results per device go into apiResults, returned as result next to
	 * action=SyncPerfCounters.
	 */
	private Properties syncPerformanceCounters(Map<String, String> configMap) {
		Properties prop = new Properties();
		JSONObject apiResults = new JSONObject();
		JSONObject perfCounterSyncObj = new JSONObject(configMap);
		JSONObject action = null;
		JSONObject deviceinfo = null;
		JSONObject perfcounters = null;
		String deviceName = null;
		try{
			// All of action, deviceinfo and perfcounters are needed; without them the result is an
			// empty JSON object.
			if (perfCounterSyncObj.has("action") && perfCounterSyncObj.has("deviceinfo") && perfCounterSyncObj.has("perfcounters")) {
				action = new JSONObject(perfCounterSyncObj.get("action").toString());
				deviceinfo = new JSONObject(perfCounterSyncObj.get("deviceinfo").toString());
				perfcounters = new JSONObject(perfCounterSyncObj.get("perfcounters").toString());

				// perfcounters maps a device name to the server's counter list, and deviceinfo
				// gives each device's type and category for the OPM lookup.
				Iterator<String> itr = perfcounters.keys();
				while(itr.hasNext()){
					String allDisplayNamesOfPerfsInServer = "";
					deviceName = itr.next();
					JSONArray perfArray = perfcounters.getJSONArray(deviceName);

					HashMap<String, String> tempConfig = new HashMap<>();
					tempConfig.put("type", deviceinfo.getJSONObject(deviceName).optString("type"));
					tempConfig.put(DEVICE_NAME_KEY, deviceName);
					tempConfig.put("category",deviceinfo.getJSONObject(deviceName).optString("category"));
					RestAPIClient client = new RestAPIClient(requestType);
					String resultString = client .getPerformanceMonitors(tempConfig);

					JSONObject devicePerfCounterMap = new JSONObject();
					JSONObject perfDisplayNameGraphIDMap = new JSONObject();

					//to compare server GraphIDs with device GraphIDs to get the un added interfaces.
					Set<String> graphIdsAlreadyPresent = new HashSet<>();

					try {
						// OPM returns monitors in groups. Each monitor's name and DISPLAYNAME are
						// mapped to its GRAPHID, and selected ones are recorded as present. A
						// parse failure leaves the maps empty, so nothing is added for that
						// device.
						JSONObject devicePerfMon = new JSONObject(resultString);
						Iterator<String> perfItr = devicePerfMon.keys();

						while (perfItr.hasNext()) {
							String groupName = perfItr.next();
							JSONArray perfMonArray = devicePerfMon.optJSONArray(groupName);

							for(int i = 0 ; i<perfMonArray.length(); i++){
								JSONObject tempObj = perfMonArray.optJSONObject(i);
								String graphId = tempObj.opt("GRAPHID").toString();
								devicePerfCounterMap.put(tempObj.optString("name"), graphId);
								perfDisplayNameGraphIDMap.put(tempObj.optString("DISPLAYNAME"), graphId);
								if(tempObj.optBoolean("isSelected")){
									graphIdsAlreadyPresent.add(graphId);
								}
							}
						}
					}catch(Exception e){
						EUMLog.log("NETWORK",	logText + "Exception in Parsing getPerformanceMonitors data for "+NetworkConstants.sanitizeDO(tempConfig) );
						e.printStackTrace();
					}
					EUMLog.log("NETWORK", "graphIds Already Present in the device: "+deviceName +" | graphIdsPresent: "+graphIdsAlreadyPresent);

					Set<String> graphIdsToAddList = new HashSet<>();
					Set<String> graphNamesToRemoveList = new HashSet<>();

					String graphIdsAdd = "";
					String graphNamesToRemove = "";

					// A server counter with manage true is added when OPM knows its name and has
					// not selected it; manage false marks the name for removal.
					// allDisplayNamesOfPerfsInServer collects the display names, each followed by
					// a comma.
					for(int i=0; i<perfArray.length(); i++){
						JSONObject perfObj = perfArray.getJSONObject(i);
						allDisplayNamesOfPerfsInServer = allDisplayNamesOfPerfsInServer + perfObj.optString("displayname") + ",";

						String graphId = devicePerfCounterMap.optString(perfObj.optString("name"));	
						//if db and availablePerfCounters mismatch occurs , The graphIDs in db wont be selected in suggest screen in server.So just skipping the operation.
						if(!graphId.isEmpty() && !graphIdsAlreadyPresent.contains(graphId) && perfObj.optString("manage").equals("true")){
							graphIdsToAddList.add(devicePerfCounterMap.get(perfObj.optString("name")).toString());
						}

						if (perfObj.optString("manage").equals("false")){
							graphNamesToRemoveList.add(perfObj.optString("name"));
						}
					}

					// Second pass by display name. An unselected OPM monitor is added when the
					// server names contain its DISPLAYNAME followed by a hyphen; for example,
					// "Traffic-Gi0/1," contains "Traffic-", so OPM's Traffic monitor is added.
					Iterator<String> itr2 = perfDisplayNameGraphIDMap.keys();
					while(itr2.hasNext()) {
						String dispName = itr2.next();
						String graphId = perfDisplayNameGraphIDMap.optString(dispName);
						if(!graphId.isEmpty() &&!graphIdsAlreadyPresent.contains(graphId) && allDisplayNamesOfPerfsInServer.contains(dispName+"-")) {
							graphIdsToAddList.add(graphId);
						}
					}

					if(!graphIdsToAddList.isEmpty()) {
						graphIdsAdd = StringUtils.join(graphIdsToAddList.toArray(), ",");
					}
					if(!graphNamesToRemoveList.isEmpty()) {
						graphNamesToRemove = StringUtils.join(graphNamesToRemoveList.toArray(), ",");
					}
					EUMLog.log("NETWORK", logText +"SyncPerfCounters - graphIdsToAdd : "+graphIdsAdd);
					EUMLog.log("NETWORK", logText +"SyncPerfCounters - graphIdsToDelete : "+graphNamesToRemove);

					// add or activate calls addPerformanceMonitors in sync mode, which keeps
					// actionFlag but still resets discoveryObj and records the device. suspend
					// removes monitors in OPM but keeps them in the stored ASM config. If both
					// run, the removal result replaces the add result in apiResults.
					if ((action.optString("add").equals("true")) || (action.optString("activate").equals("true"))) {		
						if(graphIdsAdd.length() > 0) {
							HashMap<String, String> addPerfConfigMap = new HashMap<>();
							addPerfConfigMap.put("selectedMonitors", graphIdsAdd);
							addPerfConfigMap.put("name", deviceName);
							apiResults.put(deviceName, addPerformanceMonitors(addPerfConfigMap,Boolean.TRUE).toString());
						}
					}

					if (action.optString("suspend").equals("true")) {
						if(graphNamesToRemove.length() > 0) {
							HashMap<String, String> deletePerfConfigMap = new HashMap<>();
							deletePerfConfigMap.put("pdName", graphNamesToRemove);
							deletePerfConfigMap.put("name", deviceName);
							apiResults.put(deviceName, deletePerformanceMonitors(deletePerfConfigMap,Boolean.FALSE));
						}
					}
				}
			}
		}catch (JSONException e) {
			// Only JSON errors are caught here; the apiResults gathered so far are still returned.
			EUMLog.log("NETWORK", logText	+ "DISCOVERYTRACE::WMSNetworkMessageProcessor Exception in syncPerformanceCounters for: "+NetworkConstants.sanitizeDO(configMap));
			e.printStackTrace();
		}

		prop.put("action", "SyncPerfCounters");
		prop.put(RESULT, apiResults.toString());

		return prop;
	}

	/**
	 * Test performance counter.
	 *
	 * @param configMap
	 *            the config map
	 * @return the properties
	 */
	private Properties testPerformanceCounter(Map<String, String> configMap) {

		// Starts the attempt count at 1.
		Properties prop = new Properties();

		prop = testPerformanceCounter(configMap,1);

		return prop;
	}

	/**
	 * Test performance counter.
	 *
	 * @param configMap
	 *            the config map
	 * @param counter
	 *            the attempt number
	 * @return the properties
	 */
	private Properties testPerformanceCounter(Map<String, String> configMap,int counter) {

		// Finds the device's monitor whose policyName equals graphName, or whose DISPLAYNAME does
		// for multiplenode graphs. It rewrites graphName to that monitor's name, adds policyName
		// and runs TestMonitor in OPM. The outcome goes to the server as operation 4. With no
		// match, nothing is sent and empty properties are returned.
		Properties prop = new Properties();
		String resultString = "Error in Operation";
		try {
			
			// This client is always built with type 8, whatever requestType is.
			RestAPIClient client = new RestAPIClient(8);
			String perfMonName = configMap.get("graphName");
            String deviceName = configMap.get("name");
            
            // Getting policyName from perfomance monitor list
            String policyName = null;
            String name = null;
            String deviceAssociatedMonitors = client.getDeviceAssociatedMonitors(deviceName);
            if (deviceAssociatedMonitors!=null && !deviceAssociatedMonitors.isEmpty()) {
                JSONObject perfObjJson = new JSONObject(deviceAssociatedMonitors);
                if(perfObjJson.has("performanceMonitors") && perfObjJson.getJSONObject("performanceMonitors").has("monitors") && perfObjJson.getJSONObject("performanceMonitors").getJSONArray("monitors").length() > 0) {
                    JSONArray perfMonitors = perfObjJson.getJSONObject("performanceMonitors").getJSONArray("monitors");
                    for(int i = 0; i < perfMonitors.length(); i++) {
                        JSONObject perfObj = perfMonitors.getJSONObject(i);
                        String candidatePolicyName = perfObj.getString("policyName");
                        String candidateName = perfObj.getString("name");
                        String nameToMatch = candidatePolicyName;
                        if(perfObj.has("graphType") && "multiplenode".equals(perfObj.getString("graphType")) && perfObj.has("DISPLAYNAME")) {
                            nameToMatch = perfObj.getString("DISPLAYNAME");
                            }
                        if(perfMonName.equals(nameToMatch)) {
                            policyName = candidatePolicyName;
                            name = candidateName;
                            break;
                        }
                    }
                }
            }
			
			if(policyName != null && name != null) {
			    configMap.put("graphName", name);
			    configMap.put("policyName", policyName);
			    String method =  "GET";
				// TestMonitor uses POST on OPM 12.6 and GET otherwise.
				if(NetworkObjectHolder.is_OPM_Version_126) {
					method = "POST";
				}
				resultString = client.directQueryToOPM("/api/json/device/TestMonitor", configMap, method);
				
				// Check for errormsg
				JSONObject jobj = new JSONObject(resultString);
				
				JSONObject sendObj = new JSONObject();
				JSONObject dataObj = new JSONObject();
				sendObj.put("operation", 4);
				boolean isError = false;
				try {
					dataObj.put("oid", jobj.get("oid"));

					// errormsg takes priority. Otherwise a reasons value longer than two
					// characters counts as failure, so an empty "[]" does not. A missing oid also
					// ends in the error branch, with oid "-".
					if(jobj.has("errormsg")) {
						isError = true;
						dataObj.put("errormsg", jobj.get("errormsg"));
					}
					else if(jobj.optString("reasons").length()>2) {
						dataObj.put("errormsg", "No data received from the device");
						isError = true;
					}
				}
				catch(Exception e){
					isError = true;
					dataObj.put("oid", "-");
					dataObj.put("errormsg", "No data received from the device");
				}
				
				if(!isError) {
					
					// data shorter than two characters adds a no-data message, but the value is
					// still sent.
					if(jobj.optString("data").length()<2) {
						dataObj.put("errormsg", "No data received from the device");
					}
					dataObj.put("value", jobj.get("data"));
				}
				
				sendObj.put("data", dataObj);
				
				MEOpmanagerController.getNetworkScheduler().scheduleTask(new NetworkMessageSender(sendObj.toString()), 0, 0);
				
				prop.put(RESULT_STRING, resultString);
			}
		} catch (Exception e) {
			// On failure, attempts 1 and 2 run a partial sync and try again when allowed, so there
			// are at most three attempts; a failure on the third is logged.
			if (counter > 2) {
				EUMLog.log("NETWORK",
						logText + "Exception in test performance counter : "+NetworkConstants.sanitizeDO(configMap));
				e.printStackTrace();
			}else {
				if (isPartialSyncAllowed(requestType)) {
					new NetworkSyncStarter(1).run();
					testPerformanceCounter(configMap,++counter);
				}
			}
		}
		return prop;
	}

	/**
	 * Updates device details in OPM. A device named by an IP address is first renamed to its new
	 * ipAddress by delete and re-add. Poll frequency is applied separately before the final
	 * UpdateDeviceDetails POST, whose response becomes result.
	 */
	private Properties updateDeviceDetails(Map<String, String> configMap) {
		Properties retProp = new Properties();
		try {
			RestAPIClient client = new RestAPIClient(requestType,true);
			// numericPattern matches a dotted IPv4 address with parts 0 to 255. regexPattern
			// matches a full lowercase hexadecimal IPv6 address in eight groups.
			String numericPattern = "((([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.){3}([01]?\\d\\d?|2[0-4]\\d|25[0-5]))";
			String regexPattern = "((([0-9a-f]{1,4}:){7}([0-9a-f]){1,4}))";

			if(configMap.containsKey("ipAddress") && !configMap.get("ipAddress").isEmpty() && ((configMap.get("name").matches(numericPattern) || configMap.get("name").matches(regexPattern)) && !configMap.get("name").equals(configMap.get("ipAddress")))) {
				// Deleting device for renaming alone
				HashMap<String,String> params = new HashMap<>();
				String oldDeviceName = configMap.get("name");
				params.put(DEVICE_NAME_KEY, oldDeviceName);
				client.deleteDevice(params);
				// Waits 30 seconds after the delete before adding the device under its IP.
				Thread.sleep(30000);
				NetworkAsmDeviceConfig deviceConfig = NetworkAsmModuleConfig.getNetworkAsmDeviceConfigMap().get(oldDeviceName);
				if(deviceConfig!=null) {
					// Add device
					HashMap<String,String> rsyncParams = new HashMap<>();
					rsyncParams.put(DEVICE_NAME_KEY, configMap.get("ipAddress"));
					rsyncParams.put("displayName", configMap.get("ipAddress"));
					
					// The stored credential is reused unless it is empty or "-"; then Public is
					// used.
					String credential = (deviceConfig.getCredential()!=null && !deviceConfig.getCredential().isEmpty() 
							&& !deviceConfig.getCredential().equals("-")) ? deviceConfig.getCredential() : "Public";
					rsyncParams.put("credentialName", credential);
					
					if (deviceConfig.getDeviceTemplateAssociated() != null 
							&& !deviceConfig.getDeviceTemplateAssociated().isEmpty() && !deviceConfig.getDeviceTemplateAssociated().equalsIgnoreCase("unknown")) {
						rsyncParams.put("type", deviceConfig.getDeviceTemplateAssociated());
					}
					// Add device and update config
					Properties prop = addDevice(rsyncParams);
					String newDeviceName = prop.containsKey("opmDeviceName") ? prop.getProperty("opmDeviceName") : configMap.get("ipAddress");
					configMap.put("name", newDeviceName);
					// The old stored entry is dropped only when OPM's final name differs from the
					// old one.
					if(!oldDeviceName.equals(newDeviceName)) {
						NetworkAsmModuleConfig.deleteDeviceData(oldDeviceName);
					}
				}
			}
			// Monitoring holds a poll frequency in minutes. It is written to OPM by a query and to
			// the stored config. When status polling is enabled, it is then replaced by
			// statusPollInterval before the details call.
			if(configMap.get("Monitoring") != null) {
				long pollFrequency = Long.parseLong(configMap.get("Monitoring"));
				String result = client.submitQuery(DCUtil.getUpdatePollFrequencyQuery(configMap.get("name"),pollFrequency));
				EUMLog.log("NETWORK",logText + "Update poll frequency for "+configMap.get("name")+"to "+pollFrequency+"minutes : "+result);
				if(NetworkAsmModuleConfig.getDeviceConfigByDeviceName(configMap.get("name"))!=null) {
					NetworkAsmModuleConfig.getDeviceConfigByDeviceName(configMap.get("name")).setPollFrequency(pollFrequency);
				}
				configMap.put("Monitoring", NetworkObjectHolder.statusPollEnabled ? String.valueOf(NetworkObjectHolder.statusPollInterval) : configMap.get("Monitoring"));
			}
			retProp.put(RESULT, client.directQueryToOPM(OPM_UPDATE_DEVICE_DETAILS_API, configMap, "POST"));
		} catch (Exception e) {
			EUMLog.log("NETWORK",logText + "Exception : While updating device details");
			e.printStackTrace();
		}
		return retProp;
	}
	
	/**
	 * Generic Direct Query To OPM with API & param as arguments.
	 *
	 * @param configMap the config map
	 * @param api the api
	 * @param type the type 
	 * @param uploadConfigDataFlag whether to update the upload config data flag from the response
	 * @return the properties
	 */
	private Properties genericDirectQueryToOPM(Map<String, String> configMap,String api,String type,boolean uploadConfigDataFlag)
	{
		// Runs an OPM API with the given method and adds per-API handling: it redirects detail
		// updates, filters interface ports on 12.6, forces the method for ping and trace, and
		// reports some results to the server. After a password update it handles rediscovery,
		// retries and SNMP targets. resultString carries the response, and uploadConfigData
		// follows it only when asked.
		Properties prop = new Properties();
		String resultString = "Error in Operation";
		try {
			RestAPIClient client = new RestAPIClient(requestType,true);
			// Device detail updates use updateDeviceDetails and return its properties right away.
			if(api.equals(OPM_UPDATE_DEVICE_DETAILS_API)) {
				return updateDeviceDetails(configMap);
			}
			// On OPM 12.6, intfObj is filtered through NetUtils.filterObjectsForOPM before the
			// interface ports are configured.
			if(api.equals(OPM_CONFIGURE_INTERFACE_PORTS_API) && client.isOPMVersion126) {
				String intfObj = configMap.get("intfObj");
				JSONArray intfArr = NetUtils.filterObjectsForOPM(intfObj, client);
				configMap.put("intfObj", intfArr.toString());
			}
			// Ping and trace ignore the given method: POST on OPM 12.6, GET otherwise.
			if(api.equals(OPM_GET_PING_RESPONSE_API) || api.equals(OPM_GET_TRACE_RESPONSE_API)) {
				type = NetworkObjectHolder.is_OPM_Version_126 ? "POST" : "GET";
			}
			resultString = client.directQueryToOPM(api, configMap, type);
			if(api.equals(OPM_GET_PING_RESPONSE_API) || api.equals(OPM_GET_TRACE_RESPONSE_API)) {
				// Ping and trace results go to the server only when the request is not an admin
				// action.
				if(!keyvaluemsg.optString("opVia").equals("adminAction")) {
					sendResultToServer(api, resultString,configMap.get(DEVICE_NAME_KEY));
				}
			}else if(api.equals(OPM_UPDATE_DEVICE_PASSWORD_API)) {
				// After a password change the device summary is read. Devices that are unknown,
				// Custom Device or Custom Server are rediscovered with the non-SNMP credential
				// when one is given, else the SNMP one. A one-minute wait and a server-side
				// details refresh follow.
				String deviceResult = client.getDeviceSummary(configMap.get("name"));
				JSONObject json = new JSONObject(deviceResult);
				if (json.optString("category", "").equalsIgnoreCase("unknown") || json.optString("category", "").equalsIgnoreCase("Custom Device") || json.optString("type", "").equalsIgnoreCase("Custom Server")) {
					
					String credential = configMap.containsKey("nonSnmpCredentialName") ? configMap.get("nonSnmpCredentialName") : configMap.get("snmpCredentialName");
					
					DiscoveryUtil.rediscoverUnknownDevice(configMap.get("name"), configMap.containsKey("nonSnmpCredentialName"), credential, client);
					Thread.sleep(TimeUnit.SECONDS.toMillis(60));
					ValidateDeviceConfigInOpm.updateDeviceDetailsInSite24x7(new HashSet<String>(Collections.singletonList(configMap.get("name"))));
				}
				// Partial sync and retry when OPM rejects a parameter value
			    if(deviceResult.contains("value specified for parameter") && isPartialSyncAllowed(requestType)) {
				    new NetworkSyncStarter(1).run();
				    resultString = client.directQueryToOPM(api, configMap, type);
			    }
			    // Sync credentials and retry when OPM has no data for them
				if (resultString.contains("Data not available") && isPartialSyncAllowed(requestType)) {
					NetworkSyncStarter.syncCredentials();
					resultString = client.directQueryToOPM(api, configMap, type);
				}
				// Any SNMP target cached for the device is deleted after the update.
				String deviceName = configMap.get("name");
				SnmpTargetUtil.deleteTargetForDeviceName(deviceName);
			}else if (api.equals(OPM_GET_MIB_LIST_API)) {
				sendResultToServer(api, resultString, "");
			}
			prop.put(RESULT_STRING, resultString);
			// Only some callers let the response decide uploadConfigData.
			if(uploadConfigDataFlag) {
				uploadConfigData = checkResponseFromOPM(resultString) ;
			}
			if (api.equals(OPM_UPDATE_DEVICE_DETAILS_API)) {
				if (NetworkObjectHolder.isSysoidUpdationDisabled) {
					EUMLog.log("NETWORK",
							logText + "[genericDirectQueryToOPM] SysOID updation is disabled. So skipping SysOID updation for device: " + configMap.getOrDefault("name", "deviceNameNotFound"));
				} else {
					DeviceInventoryDataCollector deviceInventoryDataCollector = new DeviceInventoryDataCollector();
					deviceInventoryDataCollector.updateFilteredDevicesInventoryData(configMap.get("name"), configMap.get("credentialString"));
				}
			}
		} catch (Exception e) {
			EUMLog.log("NETWORK",logText + "Exception in genericDirectQueryToOPM for url : "+api+" | Params: "+NetworkConstants.sanitizeDO(configMap)+" | Method : "+type);
			e.printStackTrace();
		}
		return prop;
	}



	/**
	 * Maps the API path to the result key used on the server; other paths send nothing. Ping and
	 * trace pass the device name, and the MIB calls pass an empty one.
	 */
	private void sendResultToServer(String api, String resultString, String deviceName) {
		if (api.equals("/api/json/device/getPingResponse")) {
			NetUtils.setResultInServer("PING_RESPONSE", resultString, deviceName);
		} else if (api.equals("/api/json/device/getTraceResponse")) {
			NetUtils.setResultInServer("TRACE_RESPONSE", resultString, deviceName);
		} else if (api.equals("/api/json/mibbrowser/getMibList")) {
			NetUtils.setResultInServer("GET_MIB_LIST", resultString, "");
		} else if (api.equals("/api/json/v2/mibbrowser/loadMibModulesAndNodes")) {
			NetUtils.setResultInServer("LOAD_MIB_JSON", resultString, "");
		}
	}

	/**
	 * Tests a credential through OPM and reports the result to the server as operation 2.
	 */
	private Properties testDeviceCredential(Map<String, String> configMap) {
		Properties prop = new Properties();
		String resultString = "Error in Operation";
		try {
			RestAPIClient client = new RestAPIClient(requestType);
			resultString = client.directQueryToOPM("/api/json/device/testCredential", configMap, "POST");
			// On an Internal Server Error or a timeout, when allowed, credentials are synced, a
			// partial sync runs and the test is tried once more.
			if((resultString.contains("Internal Server Error") || resultString.contains("Error: Request Timed Out"))&& isPartialSyncAllowed(requestType)){
				NetworkSyncStarter.syncCredentials();
				NetworkSyncStarter sync = new NetworkSyncStarter(1);
				sync.run();
				resultString = client.directQueryToOPM("/api/json/device/testCredential", configMap, "POST");
			}
			JSONObject jobj = new JSONObject(resultString);
			JSONObject sendObj = new JSONObject();
			sendObj.put("operation", 2);
			// Status is 1 when snmp is true, 2 when false and 3 when the response has no snmp key.
			sendObj.put("status", jobj.has("snmp") ? jobj.getBoolean("snmp") ? 1 : 2 : 3);
			MEOpmanagerController.getNetworkScheduler().scheduleTask(new NetworkMessageSender(sendObj.toString()),0,0);
			prop.put("resultString", resultString);
		}
		catch (Exception e) {
			EUMLog.log("NETWORK", logText + "Exception in test Device Credential : " +NetworkConstants.sanitizeDO(configMap));
			e.printStackTrace();
		}
		return prop;
	}

	/**
	 * Runs interface rediscovery for the device and reports success or failure text.
	 * activateAllInterfaces runs only when activateAllInterfaces is the string true.
	 */
	private Properties rediscoverInterfaces(Map<String, String> configMap) {

		Properties prop = new Properties();
		String resultString = "Interfaces Re Discovered Successfuly";
		try {
			String deviceIP = configMap.get("deviceIp");
			String deviceName = configMap.get("name");
			boolean sendInterfacesToPlus = configMap.containsKey("sendInterfacesToPlus") && (configMap.get("sendInterfacesToPlus")).equals("true");
			RediscoverInterfaceUtil rediscoverInterfaceObject = new RediscoverInterfaceUtil(deviceIP,deviceName, sendInterfacesToPlus);
			boolean isRediscoverInterfacesSuccessful =  rediscoverInterfaceObject.startDiscovery();
			if(!isRediscoverInterfacesSuccessful){
				resultString = "Error In Operation";
			}
			// deviceList gets the device IP under the literal key ipaddress, and actionFlag 3
			// makes handleMessage schedule performance collection with that list.
			deviceList.put("ipaddress",deviceIP);
			actionFlag = 3;
			prop.put("resultString", resultString);
			// Activate all interfaces operation success as of now
			if (configMap.containsKey("activateAllInterfaces") && configMap.get("activateAllInterfaces").equals("true"))
				activateAllInterfaces(configMap);
		} catch (Exception e) {
			EUMLog.log("NETWORK", logText + "Exception in Rediscover interfaces : " +NetworkConstants.sanitizeDO(configMap));
			e.printStackTrace();
		}
		return prop;
	}
	
	/**
	 * intf_types is a JSON array of interface types; any parse error ends the call silently.
	 */
	private void activateAllInterfaces(Map<String,String> configMap) {
		try {
			JSONArray interfaceTypes = new JSONArray(configMap.get("intf_types"));
			Set<String> typesSet = new HashSet<>();
			for (int i = 0; i < interfaceTypes.length(); i++) {
				String type = interfaceTypes.getString(i);
				typesSet.add(type);
			}
			activateAllInterfaces(configMap.get("name"), typesSet);
		} catch (Exception e) {
			// failures are ignored
		}
	}

	/**
	 * Manages each interface whose type is in typesSet, or any type when the set is null or empty,
	 * and whose in and out traffic are not NA. Any error ends the loop silently.
	 */
	private void activateAllInterfaces(String deviceName, Set<String> typesSet) {
		try {
			RestAPIClient client = new RestAPIClient(requestType,true);
			String resultString = client.getInterfaces(deviceName);
			JSONArray interfacesArr = new JSONArray(resultString);
			for (int i = 0; i < interfacesArr.length(); i++) {
				JSONObject interfaceObj = interfacesArr.getJSONObject(i);
				String interfaceName = interfaceObj.optString("name");
				String interfaceType = interfaceObj.optString("ifType");
				String outTraffic = interfaceObj.optString("outTraffic");
				String inTraffic = interfaceObj.optString("inTraffic");
				// to activate interface we also need outTraffic and intrafic should not NA
				if ((typesSet == null || typesSet.isEmpty() || typesSet.contains(interfaceType)) && (!outTraffic.equals("NA") && !inTraffic.equals("NA"))){
					Map<String, String> interfaceActivateMap = new HashMap<>();
					interfaceActivateMap.put("manage", "true");
					interfaceActivateMap.put("name", interfaceName);
					client.setManaged(interfaceActivateMap);
				} 
			}
		} catch (Exception e) {
			// failures are ignored
		}
	}

	/**
	 * The search for error is case-sensitive. A response with an "error" key gives false, while
	 * text with only a capital Error, such as the default Error In Operation, gives true.
	 */
	private boolean checkResponseFromOPM(String response){
		if(response.contains("error")){
			return false;
		}
		return true;

	}

	/**
	 * Runs a raw query in OPM and returns its response. A map without a query key returns empty
	 * properties.
	 */
	private Properties submitQuery(Map<String, String> configMap) {
		String resultString = "Error In Operation";
		Properties prop = new Properties();
		try {
			RestAPIClient client = new RestAPIClient(requestType);
			if (configMap.containsKey("query")) {
				String query = configMap.get("query");
				// A query without the lowercase word select sets actionFlag 1. Because the check
				// is case-sensitive, a query written as SELECT also sets it.
				if (!query.contains("select")) {
					actionFlag = 1;
				}
				resultString =  client.submitQuery(query);
				prop.setProperty("resultString", resultString);
				uploadConfigData = checkResponseFromOPM(resultString);

			}
		}
		catch (Exception e) {
			EUMLog.log("NETWORK", logText + "Exception in Submit Query : " +NetworkConstants.sanitizeDO(configMap));
			e.printStackTrace();
		}
		return prop;
	}

	/**
	 * Needs both deviceIP and deviceHostName; otherwise empty properties are returned.
	 */
	private Properties removeDBEntries(Map<String, String> configMap){
		String resultString= "Error In Operation";
		Properties prop = new Properties();
		try {
			if (configMap.containsKey("deviceIP") && configMap.containsKey("deviceHostName")) {
				resultString = NetUtils.removeDBEntries(configMap);
				prop.setProperty("resultString", resultString);
				uploadConfigData = checkResponseFromOPM(resultString);

			}
		}catch(Exception e) {
			EUMLog.log("NETWORK", logText + "Exception in removing entries from DB : "+ NetworkConstants.sanitizeDO(configMap));
			e.printStackTrace();
		}
		return prop;
	}

	/**
	 * Deletes the credential in OPM and drops SNMP targets built from it, then handles the NCM
	 * credential by version. ncm_delete_result is "NCM not Available" when the NCM delete is
	 * skipped.
	 */
	private Properties deleteCredential(Map<String, String> configMap) {
		String resultString = "Error In Operation";
		Properties prop = new Properties();
		try{
			RestAPIClient client = new RestAPIClient(requestType,true);
			resultString = client.deleteCredential(configMap);
			prop.setProperty("resultString", resultString);

			String credentialName = configMap.get("credentialName");
			if (credentialName != null && !credentialName.isEmpty()) {
				SnmpTargetUtil.deleteTargetByCredName(credentialName);
			}
			// The NCM credential is deleted only when the version comparison against 5.2.0 allows it
			String currentVersion = FormatUtil.getProductVersion();
			boolean needUpgradeToNCM = client.compareVersion("5.2.0", currentVersion);
			EUMLog.log("NETWORK",logText+"Need Upgrade To NCM:"+needUpgradeToNCM);
			String ncmResultString = "NCM not Available";
			if (!needUpgradeToNCM){
				ncmResultString = client.deleteNCMCredential(configMap);
			}
			prop.put("ncm_delete_result",ncmResultString);
			uploadConfigData = checkResponseFromOPM(resultString);
		}
		catch(Exception e) {
			EUMLog.log("NETWORK", logText + "Exception in Delete Credential : " +NetworkConstants.sanitizeDO(configMap));
			e.printStackTrace();
		}
		return prop;
	}

	/**
	 * Rewrites graphObj.dataArray into the add format. Entries of type deleted are dropped. type
	 * becomes perfmontype, or multiple or node from tabular when perfmontype is absent. For
	 * example, {type:old, tabular:true} becomes {type:multiple}. dataArray is stored back as JSON
	 * text, and a graphObj without dataArray is left alone.
	 */
	private void convertEditGraphObjToAddFormat(Map<String, String> templateDetail) {
		try {
			JSONObject graphObj = new JSONObject(templateDetail.get("graphObj"));

			if (!graphObj.has("dataArray")) return;

			JSONArray data = new JSONArray(graphObj.get("dataArray").toString());
			JSONArray converted = new JSONArray();

			for (int i = 0; i < data.length(); i++) {
				JSONObject counter = data.getJSONObject(i);

				if ("deleted".equals(counter.optString("type"))) continue;

				String perfmonType = counter.optString("perfmontype",
						counter.optBoolean("tabular", false)
								? "multiple"
								: "node"
				);

				counter.put("type", perfmonType);
				converted.put(counter);
			}

			graphObj.put("dataArray", converted.toString());
			templateDetail.put("graphObj", graphObj.toString());

		} catch (Exception e) {
			EUMLog.log("NETWORK", logText + "Exception in convertEditGraphObjToAddFormat: " + NetworkConstants.sanitizeDO(templateDetail));
			e.printStackTrace();
		}
	}

	/**
	 * Starts the attempt count at 1.
	 */
	private Properties editDeviceTemplate(Map<String, String> templateDetail) {
		return editDeviceTemplate(templateDetail, 1);
	}

	/**
	 * Edits a template in OPM. Counters OPM already has are referred to by OPM id, and the others
	 * are sent in full. A template OPM lacks is added instead. Failures retry after a template
	 * sync.
	 */
	private Properties editDeviceTemplate(Map<String, String> templateDetail, int counter) {
		String jsonString = "Error In Operation";
		Properties prop = new Properties();
		try{
			Map<String, String> perfMonData = new HashMap<String, String>();
			Map<String, String> myMap = new HashMap<String, String>();
			String graphObjString = templateDetail.get("graphObj");
			String graphName = "", graphName2 = "";

			RestAPIClient client = new RestAPIClient(requestType,true);
			myMap.put("typeID", templateDetail.get("typeName"));
			jsonString = client.directQueryToOPM("/api/json/admin/viewDeviceTemplate", myMap, "GET");
			JSONObject jobjdata = new JSONObject(jsonString);

			// A template without configData in OPM is converted to the add format and added
			// instead of edited.
			if(!jobjdata.has("configData")){
				EUMLog.log("NETWORK",logText+"Template not present on poller, adding instead of editing : "+templateDetail.get("typeName"));
				convertEditGraphObjToAddFormat(templateDetail);
				return addDeviceTemplate(templateDetail); 
			}
			
			// Existing graphs map graphName to a numeric id. A non-numeric id throws and goes to
			// the retry path.
			JSONArray ja = jobjdata.getJSONObject("configData").getJSONArray("graphDetails"); 
			for(int i=0;i<ja.length();i++){

				JSONObject job = ja.getJSONObject(i);
				String idstr = job.get("id").toString() ;
				// rejects non-numeric ids
				Integer.parseInt(idstr);
				perfMonData.put(job.get("graphName").toString(),idstr);

			}

			JSONObject jsobj = new JSONObject(graphObjString);
			JSONObject jsobj2 = new JSONObject();
			JSONArray jArray = jsobj.getJSONArray("dataArray");
			JSONArray jArray2 = new JSONArray();
			List<String> saveAbsoluteList = new ArrayList<>();
			for (int i = 0; i < jArray.length(); i++){
				jsobj = (JSONObject)jArray.get(i);

				// Counters marked old that OPM already has contribute their OPM id. All others
				// lose their type, contribute their own id and are sent in the new dataArray.
				if(perfMonData.containsKey(jsobj.get("graphName")) && jsobj.get("type").toString().equals("old") )
				{
					if(!graphName.isEmpty()){
						graphName +=",";
					}
					graphName = graphName + perfMonData.get(jsobj.optString("graphName"));
				}else{
					jsobj.remove("type");
					if(!graphName2.isEmpty()){
						graphName2+=",";
					}
					graphName2 = graphName2 + jsobj.optString("id");
					jArray2.put(jsobj); 
				}
				
				// perfmontype multiple sets type again on that same object, so a new multiple
				// counter keeps type multiple in the array sent to OPM.
				if (jsobj.has("perfmontype") && jsobj.get("perfmontype").toString().equals("multiple")) {
					jsobj.put("type",jsobj.get("perfmontype"));
				}
				// On OPMs without the changed API response, counters flagged SaveAbsolutes are
				// saved separately after the update.
				if(!NetworkObjectHolder.is_API_Response_Changed_OPM && jsobj.optBoolean("SaveAbsolutes")) 
					saveAbsoluteList.add(jsobj.optString("graphName"));
			}

			// graphID lists the OPM ids first and then the new ones; for example, 12,15 and a1
			// give 12,15,a1.
			if(graphName.isEmpty()){
				graphName = graphName2;
			}else if(!graphName2.isEmpty()){
				graphName=graphName +","+graphName2;
			}

			jsobj2.put("dataArray", jArray2);
			templateDetail.remove("graphObj");
			templateDetail.put("graphObj", jsobj2.toString());
			templateDetail.put("graphID", graphName);

			// OPM's typeID is passed on only when its oidNewArrayString is non-empty.
			if(!jobjdata.getJSONObject("configData").optString("oidNewArrayString").equals("")){
				String typeId = jobjdata.getJSONObject("configData").optString("typeID");
				templateDetail.put("typeId", typeId);
			}

			DeviceTemplatesUtil.processParams(templateDetail);

			jsonString = client.directQueryToOPM("/api/json/admin/updateDeviceTemplate", templateDetail, "POST");
			prop.setProperty("resultString", jsonString);
			uploadConfigData = checkResponseFromOPM(jsonString);
			EUMLog.log("NETWORK",logText+"Edit Device Templete : Template name:  "+templateDetail.get("typeName") + " | Result" +jsonString);
			if(!NetworkObjectHolder.is_API_Response_Changed_OPM && saveAbsoluteList.size() > 0){
				NetUtils.saveAbsoluteForOldOPM(saveAbsoluteList);
				EUMLog.log("NETWORK",logText+"List of Save Absolute Performance Counters : "+saveAbsoluteList);
			}

			new NetworkAsmSyncUtil(client).updatePollIntervalForAllPerfCounters();
			
		}catch(Exception e){
			// Same retry limit as testPerformanceCounter, with a template sync before each retry.
			if(counter > 2){
				EUMLog.log("NETWORK",logText+"Exception in Edit Device Template: " +NetworkConstants.sanitizeDO(templateDetail));
				e.printStackTrace();
			}else{
				if(isPartialSyncAllowed(requestType)){
					NetworkSyncStarter.syncTemplates();
					editDeviceTemplate(templateDetail,counter+1);
				}
			}
		}
		return prop;
	}


	/**
	 * For each name in templatelist, reads the template from OPM. When its configData has more
	 * than two keys, the name, vendor, category and sysoid are collected and sent to the server as
	 * operation 3. resultString holds the last OPM response, and any failure stops the whole list.
	 */
	private Properties collectTemplatesDetails(Map<String, String> configMap) {
		Properties prop = new Properties();
		String resultString = "Error in Operation";
		JSONObject retData = new JSONObject();
		JSONArray tempData = new JSONArray();
		try {
			JSONArray tempList = new JSONArray(configMap.get("templatelist"));
			for(int i=0;i<tempList.length();i++) {
				String tempName = tempList.optString(i);
				Map<String, String> myMap = new HashMap<String, String>();
				myMap.put("typeID", tempName);
				RestAPIClient client = new RestAPIClient(requestType);
				resultString = client.directQueryToOPM("/api/json/admin/viewDeviceTemplate", myMap, "GET");
				JSONObject jobj = new JSONObject(resultString);
				jobj = jobj.getJSONObject("configData");
				if(jobj.length() > 2) {
					String vendorName = jobj.optString("vendorName");
					String categoryName = jobj.optString("categoryName");
					JSONArray sysoid = jobj.getJSONArray("sysOID");
					JSONObject sendObj = new JSONObject();
					sendObj.put("name", tempName);
					sendObj.put("vendor", vendorName);
					sendObj.put("category", categoryName);
					sendObj.put("sysoid", sysoid);
					tempData.put(sendObj);
				}
			}
			retData.put("templates", tempData);
			retData.put("operation", 3);
			MEOpmanagerController.getNetworkScheduler().scheduleTask(new NetworkMessageSender(retData.toString()),0,0);
			prop.put("resultString", resultString);
			EUMLog.log("NETWORK",logText+"collect Template data: " + retData);
		}catch(Exception e) {
			EUMLog.log("NETWORK",logText+"Exception in collect Template data: " +e);
			e.printStackTrace();
		}
		return prop;
	}


	/**
	 * deviceType names the template; a missing deviceType throws and is logged.
	 */
	private Properties deleteDeviceTemplate(Map<String, String> configMap) {
		String resultString = "Error In Operation";
		Properties prop = new Properties();
		try {
			String templateName = configMap.get("deviceType").toString();
			RestAPIClient client = new RestAPIClient(requestType,true);
			resultString =  client.deleteDeviceTemplate(configMap);
			EUMLog.log("NETWORK",logText+"Deleting Device Template : "+templateName);
			EUMLog.log("NETWORK",logText+"API Response : "+resultString.trim());
			uploadConfigData = checkResponseFromOPM(resultString);
			prop.setProperty("templatename",templateName);
			prop.setProperty("resultString", resultString);

		}
		catch(Exception e) {
			EUMLog.log("NETWORK", logText + "Exception in Delete Device Template : "+NetworkConstants.sanitizeDO(configMap));
			e.printStackTrace();
		}
		return prop;
	}

	/**
	 * Reads DEVICE_LIST, a map of device name to s247Id, and records it for collection. CONFIG
	 * sets actionFlag 3. FULL first polls the device status in OPM and sets 4.
	 */
	private Properties sendData(String action){
		Properties prop = new Properties();

		String resultString = "Error In Operation";
		try {
			HashMap<String, String> deviceList = new HashMap<String,String>((convertJsonToMap(new JSONObject(NetUtils.getValueFromJSON(keyvaluemsg,"DEVICE_LIST")))));
			// The first name is cut from the map's text form; for example, {r1=5} gives r1.
			// Whether that device is a server decides which list the whole map replaces.
			String deviceName = deviceList.toString().substring(1, deviceList.toString().indexOf('='));
			if(ServerUtil.isServerDevice(deviceName))
				serverList = deviceList;
			else
				this.deviceList = deviceList;
			if(action.equals("CONFIG"))
				actionFlag =  3;
			else if(action.equals("FULL")){
				RestAPIClient client = new RestAPIClient(requestType);
				resultString =  client.pollDeviceStatus(deviceName);
				EUMLog.log("NETWORK",logText+"Polling Device Status" +resultString);
				actionFlag =  4;
			}
			SwitchStackUtil.removeFromStackPerfmonsValidatedList(deviceName);
			WLCUtil.removeFromWLCPerfmonsValidatedList(deviceName);
		} catch (Exception e) {
			EUMLog.log("NETWORK", logText + "Exception in sending "+action+" data");
			prop.put("EXCEPTION", "Exception occured in sending "+action+" data");
			e.printStackTrace();
		}
		return prop;
	}

	/**
	 * Runs one action over a list of items and returns a JSON array of their results. Items that
	 * answer with retry are run again after a delay. For credential updates, the devices that
	 * reported success get their SysOID inventory refreshed.
	 */
	private Properties bulkAction(Map<String, String> bulkConfigMap) {
		Properties prop = new Properties();
		try{

			JSONArray returnPropArray = new JSONArray();
			List<HashMap<String,String>> retryList = new ArrayList<>();
			ArrayList<String> successfullyUpdatedDevices = new ArrayList<>();
			int retryTimeDelay = 0;
			String action = null;
			JSONArray list = null;
			JSONObject bulkConfObj = new JSONObject(NetUtils.getValueFromJSON(keyvaluemsg,"BULKCONF"));

			action = bulkConfObj.optString("ACTION");
			// LIST is decrypted when IS_CONFIG_ENCRYPTED is set.
			list = new JSONArray(getBulkActionConfig(bulkConfObj.optString("LIST")));

			for (int listIndex = 0; listIndex < list.length();listIndex++){

				// Each item's keys override the shared map's keys. For example, shared
				// {credentialName: c1} with item {name: r1} gives {credentialName: c1, name: r1}.
				Map<String, String> tempBulkConfigMap = new HashMap<String, String>();
				tempBulkConfigMap.putAll(bulkConfigMap);
				JSONObject listObject = list.getJSONObject(listIndex);
				Iterator<?> listKeys = listObject.keys();
				while( listKeys.hasNext() ){
					String key = (String)listKeys.next();
					tempBulkConfigMap.put(key, listObject.optString(key));
				}
				Properties resultProp = handleAction(tempBulkConfigMap,action,true);
				// Items answering with retry, which addDeviceTemplate does after deleting an
				// existing template, are saved without apiKey. The delay used is the last one
				// seen, 25000 ms.
				if(resultProp.containsKey("retry")){
					retryTimeDelay = (Integer) resultProp.get("retry");
					HashMap<String, String> tempMap = new HashMap<String, String>();
					tempBulkConfigMap.remove("apiKey");
					tempMap.putAll(tempBulkConfigMap);
					retryList.add(tempMap);
				}else{
					returnPropArray.put(resultProp);
					// Names whose response says Values updated successfully are collected for the
					// inventory update below.
					if (resultProp.containsKey("resultString") && resultProp.get("resultString").toString().contains("Values updated successfully")){
						successfullyUpdatedDevices.add(tempBulkConfigMap.get("name"));
					}
				}

			}
			// Retries go through handleAction without the bulk flag, so addDeviceTemplate re-adds
			// the template itself.
			if(retryList.size() > 0){
				Thread.sleep(retryTimeDelay);
				EUMLog.log("NETWORK",logText+"Retrying Bulk WMS calls : "+retryList.toString());
				for (Map<String, String> map : retryList) {
					Properties resultProperty = handleAction(map,action);
					EUMLog.log("NETWORK",logText+"BULK RETRY" +NetworkConstants.sanitizeDO(resultProperty));
					returnPropArray.put(resultProperty);
				}
			}

			// The inventory refresh runs only for requests carrying snmpCredentialName, and only
			// when SysOID updating is enabled.
			if(bulkConfigMap.containsKey("snmpCredentialName") && !successfullyUpdatedDevices.isEmpty()) {
				if (NetworkObjectHolder.isSysoidUpdationDisabled) {
					EUMLog.log("NETWORK_LOG_CONST",logText+"[bulkAction] SysOID updation is disabled. So skipping SysOID updation for devices: "+successfullyUpdatedDevices);
				} else {
					DeviceInventoryDataCollector deviceInventoryDataCollector = new DeviceInventoryDataCollector();
					deviceInventoryDataCollector.updateFilteredDevicesInventoryData(successfullyUpdatedDevices, bulkConfigMap.get("snmpCredentialName"));
				}	
			}
			prop.setProperty("resultString",returnPropArray.toString());
		}catch(Exception e){
			// When the map holds a write community or auth password together with a credential
			// name, only the name is logged.
			if((bulkConfigMap.containsKey("writeCommunity") || bulkConfigMap.containsKey("authPwd")) && bulkConfigMap.containsKey("credentialName")){
				EUMLog.log("NETWORK", logText + "Exception in doing bulk action for credential  : "+bulkConfigMap.get("credentialName"));
			}
			else{
				EUMLog.log("NETWORK", logText + "Exception in doing bulk action  : "+NetworkConstants.sanitizeDO(bulkConfigMap));
			}
			prop.put("EXCEPTION", "Exception occured while processing the parameters");
			e.printStackTrace();
		}
		return prop;
	}


	
	/**
	 * Associates a device template to the selected monitors
	 *
	 * @param configMap the config map
	 * @return the properties
	 */
	private Properties associateDeviceTemplate(Map<String, String> configMap)
	{
		// Associates a template with the comma-separated selectedDevices after making sure the
		// default template exists. Each device is then recorded for collection, its validation
		// caches are cleared and feature-list checks are scheduled.
		String resultString = "Error In Operation";
		Properties prop = new Properties();
		String monitorName = configMap.get("selectedDevices");
		String templateName = configMap.get("typeName");

		// Makes sure the default template exists in OPM before associating.
		DeviceTemplatesUtil.checkAndAddDefualtTemplate(templateName, isMigration);

		boolean isTemplateTypeSet = Boolean.FALSE;
		boolean isASM = Boolean.FALSE;
		try
		{
			RestAPIClient client = new RestAPIClient(requestType);

			String monitorNames[] = monitorName.split(",");
			// isASM comes from the first summary that has a category. A summary reporting a bad
			// parameter value triggers one partial sync and ends the loop.
			for(int index = 0; index < monitorNames.length; index++) {
				String deviceResult = client.getDeviceSummary(monitorNames[index]);
				if(!isTemplateTypeSet && deviceResult != null && !deviceResult.isEmpty()) {
					JSONObject device = new JSONObject(deviceResult);
					String category = device.optString("category");
					if(category!=null && !category.isEmpty()) {
						isASM = category.toLowerCase().matches(NetworkConstants.SERVER_CATEGORY);
						isTemplateTypeSet = Boolean.TRUE;
					}
				}
				if(deviceResult.contains("value specified for parameter") && isPartialSyncAllowed(requestType)) {
					NetworkSyncStarter networkSyncStarter = new NetworkSyncStarter(1);
					networkSyncStarter.run();
					break;
				}
			}

			client = new RestAPIClient(requestType,true);

			resultString = client.associateDeviceTemplate(configMap);
			// A failed association, shown by its text or error 3052, is retried once after a
			// template sync.
			if((resultString.contains("Failed to associate") || resultString.contains("\"error\":{\"code\":3052}")) && isPartialSyncAllowed(requestType)){
				NetworkSyncStarter.syncTemplates();
				resultString = client.associateDeviceTemplate(configMap);
			}

			// A successful association refreshes SysOID inventory for every selected device unless
			// SysOID updating is disabled.
			if(monitorNames!=null&& !monitorName.isEmpty() && resultString.contains("Template associated successfully")) {
				if(NetworkObjectHolder.isSysoidUpdationDisabled){
					EUMLog.log("NETWORK_LOG_CONST", logText +"[associateDeviceTemplate] "
							+ "SysOID updation is disabled. So skipping SysOID updation for devices: "+Arrays.toString(monitorNames));
				} else {
					DeviceInventoryDataCollector deviceInventoryDataCollector = new DeviceInventoryDataCollector();
					deviceInventoryDataCollector.updateFilteredDevicesInventoryData(new ArrayList<String>(Arrays.asList(monitorNames)), null);
				}
			}
			prop.setProperty("resultString", resultString);
			this.uploadConfigData = (checkResponseFromOPM(resultString));
			
			// Every device gets an unknown-status check and goes into deviceList with the
			// request's s247Id, or "-1" when none.
			for(String deviceName : monitorNames){
				NetUtils.checkDeviceStatusForUnknown(deviceName);		
				String site24x7Id = NetUtils.getValueFromJSON(keyvaluemsg,"s247Id");
				deviceList.put(deviceName, (site24x7Id.equals("") ? "-1" : site24x7Id));
				SwitchStackUtil.removeFromStackPerfmonsValidatedList(deviceName);
				WLCUtil.removeFromWLCPerfmonsValidatedList(deviceName);
			}
			try {
				Set<String> deviceSet = new HashSet(Arrays.asList(monitorNames));
				NetworkObjectHolder.getScheduler().scheduleTask(new NetworkSchedulers("DEVICEFEATURELIST",deviceSet), NetworkObjectHolder.featureDefaultSchedulerDelay, 0L);
			}catch(Exception e) {
				EUMLog.log("NETWORK", logText +"[associateDeviceTemplate] "
						+ "Exception in scheduling checkAndAddMetrics for devices: "+Arrays.toString(monitorNames));
			}
		}
		catch(Exception e)
		{
			EUMLog.log("NETWORK", logText +"DISCOVERYTRACE::WMSNetworkMessageProcessor Exception in "
					+ "associateDeviceTemplate called for: "+NetworkConstants.sanitizeDO(configMap));
			e.printStackTrace();
		}
		finally {
			// The finally block schedules a network_asm_config fetch for the selected devices one
			// second later, even after a failure, passing the isASM value found above.
			if(configMap != null && configMap.get("selectedDevices") != null && !configMap.get("selectedDevices").isEmpty()) {
				try {
					MEOpmanagerController.getNetworkScheduler()
						.scheduleTask(new ConfigDataFetcher(Arrays.asList(new String[]{"network_asm_config"}), configMap.get("selectedDevices"), isASM, Boolean.FALSE), 
						1000L, 0L);
				} catch (Exception e) {
					EUMLog.log("NETWORK", logText +"DISCOVERYTRACE::WMSNetworkMessageProcessor Exception in fetching remaining_interface_count");
				}
			}
		}
		return prop;
	}
	
	/**
	 * Adds the device template.
	 *
	 * @param configMap the config map
	 * @return the properties
	 */
	private Properties addDeviceTemplate(Map<String, String> configMap) {
		// Non-bulk add with retry allowed.
		return addDeviceTemplate(configMap, false);
	}
	
	/**
	 * Keeps skipRetry false.
	 */
	private Properties addDeviceTemplate(Map<String, String> configMap, boolean isBulkAction) {
		return addDeviceTemplate(configMap, isBulkAction, false);
	}
	
	/**
	 * Adds the Device Template with Metrics
	 *
	 * @param configMap the config map
	 * @param isBulkAction when true, an existing template is deleted but not added again here
	 * @param skipRetry when true, an existing template is not deleted and re-added
	 * @return the properties
	 */
	private Properties addDeviceTemplate(Map<String, String> configMap, boolean isBulkAction, boolean skipRetry) {
		// Adds a template to OPM, first syncing categories when OPM lacks the category. result
		// holds the final OPM response and templateName the name.
		String resultString = "Error In Operation";
		Properties prop = new Properties();
		String templateName;
		String category;
		try {
			templateName = configMap.get("deviceType");
			category = configMap.get("category");
			// A category missing in OPM triggers a network sync first, with type 5 during
			// migration and 15 otherwise.
			if(!NetUtils.isCategoryPresentInOPM(category, isMigration)) {
				NetworkSyncProcessor.doNetworkSync(isMigration ? 5 : 15, 10);
			}
			RestAPIClient client = new RestAPIClient(requestType,true);
			DeviceTemplatesUtil.processParams(configMap);
			
			resultString = client.addDeviceTemplate(configMap);
			EUMLog.log("NETWORK", logText+"Adding Device Template : " + templateName);
			EUMLog.log("NETWORK", logText+"API Response : " + resultString.trim());
			
			uploadConfigData = ( checkResponseFromOPM(resultString));
			prop.setProperty("templateName", templateName);
			prop.setProperty("resultString", resultString);
			// On OPMs without the changed API response, SaveAbsolutes counters are saved
			// separately after the add.
			if (!client.isApiResponseChangedOPM && configMap.get("graphObj").contains("SaveAbsolutes")) {
				List<String> nameList = NetUtils.getSaveAbsoluteGraphNames(configMap);
				NetUtils.saveAbsoluteForOldOPM(nameList);
			}
			// Error 3051 means the template exists. The template is deleted and retry=25000 is
			// recorded for bulkAction. Outside bulk mode the add is repeated after 10 seconds.
			if (resultString.contains("3051") && !skipRetry) {
				EUMLog.log("NETWORK", logText+"Template Already Exists. Deleting it & adding again - " + templateName);
				HashMap<String, String> tempMap = new HashMap<String, String>();
				tempMap.put("deviceType", templateName);
				
				deleteDeviceTemplate(tempMap);
				prop.put("retry", 25000);
				EUMLog.log("NETWORK", logText+resultString);
				if(!isBulkAction) {
					Thread.sleep(10000);
					resultString = client.addDeviceTemplate(configMap);
					if (!client.isApiResponseChangedOPM && configMap.get("graphObj").contains("SaveAbsolutes")) {
						List<String> nameList = NetUtils.getSaveAbsoluteGraphNames(configMap);
						NetUtils.saveAbsoluteForOldOPM(nameList);
					}
				}
				
			}
			// After the add, the poll interval is updated for all performance counters.
			new NetworkAsmSyncUtil(client).updatePollIntervalForAllPerfCounters();
			prop.setProperty("result", resultString);
			
		}
		catch(Exception e)
		{
			EUMLog.log("NETWORK", logText+"Exception in Add Device Template : "+NetworkConstants.sanitizeDO(configMap));
			e.printStackTrace();
		}
		return prop;
	}
	
	/**
	 * Adds or edits a feature template
	 *
	 * @param configMap the config map
	 * @return the properties
	 */
	private Properties addOrEditFeatureTemplate(Map<String, String> configMap) {
		// Registers a feature template and, for custom ones, builds an OPM device template from
		// its perfmons. Its category, vendor (Custom by default), sysoid (the key by default) and
		// "5" are passed to buildTemplateConfigMap.
		Properties prop = new Properties();
		try {
			String templateKey = configMap.get("templateKey");
			String action = configMap.getOrDefault("action", "add");
			String templateDataStr = configMap.get("templateData");
			String checkJsonOid = configMap.get("checkJsonOid");
			String filterCriteriaStr = configMap.get("filterCriteria");
			String featureCategory = configMap.get("featureCategory");
			
			JSONObject templateData = new JSONObject(templateDataStr);
			
			if (filterCriteriaStr != null && !filterCriteriaStr.isEmpty()) {
				templateData.put("filterCriteria", new JSONObject(filterCriteriaStr));
			}
			if (featureCategory != null && !featureCategory.isEmpty()) {
				templateData.put("featureCategory", featureCategory);
			}
			
			// Any action other than add is treated as an edit.
			boolean isAdd = "add".equals(action);
			EUMLog.log("NETWORK", logText+ (isAdd ? "Adding" : "Editing") + " Feature Template : " + templateKey);
			
			NetworkFeatureConfig.addCustomTemplate(templateKey, templateData, checkJsonOid);
			
			// isCustom defaults to true; only custom templates create or edit an OPM template.
			boolean isCustom = templateData.optBoolean("isCustom", true);
			if (isCustom) {
				JSONObject perfcountersObj = new JSONObject();
				perfcountersObj.put("perfcounters", templateData.getJSONArray("perfmons"));
				
				Map<String, Object> graphData = DeviceTemplatesUtil.prepareGraphDataToSend(isAdd ? "Add" : "Edit", perfcountersObj, true, false);
				HashMap<String, String> templateConfigMap = DeviceTemplatesUtil.buildTemplateConfigMap(
						templateKey, templateData.optString("category"), templateData.optString("vendor", "Custom"),
						templateData.optString("sysoid", templateKey), "5", graphData);
				// With checkJsonOid set, oidNewArrayString becomes {checkJsonOid: "[]"}, and a
				// feature-list refresh for all devices is scheduled after the add or edit.
				if(checkJsonOid != null && !checkJsonOid.isEmpty()) {
					JSONObject oidNewArray = new JSONObject();
					oidNewArray.put(checkJsonOid, "[]");
					templateConfigMap.put("oidNewArrayString", oidNewArray.toString());
				}
				if(isAdd) {
					prop = addDeviceTemplate(templateConfigMap);
				}
				else {
					prop = editDeviceTemplate(templateConfigMap);
				}
				if(checkJsonOid != null && !checkJsonOid.isEmpty()) {
					MEOpmanagerController.getNetworkScheduler()
						.scheduleTask(new NetworkSchedulers("ALLDEVICEFEATURELIST"), NetworkObjectHolder.featureDefaultSchedulerDelay, 0L);
				}
			}
			// result is replaced with the fixed success text, and the OPM response stays under
			// resultString.
			prop.setProperty("result", "Feature template " + (isAdd ? "added" : "edited") + " successfully");
		} catch (Exception e) {
			EUMLog.log("NETWORK", logText+"Exception in addOrEditFeatureTemplate : " + e.getMessage());
			e.printStackTrace();
			prop.setProperty("result", "Error in addOrEditFeatureTemplate");
		}
		return prop;
	}
	
	/**
	 * Deletes a feature template
	 *
	 * @param configMap the config map
	 * @return the properties
	 */
	private Properties deleteFeatureTemplate(Map<String, String> configMap) {
		// Removes the feature template, then deletes the OPM template of the same name through
		// deleteDeviceTemplate.
		Properties prop = new Properties();
		try {
			String templateKey = configMap.get("templateKey");
			EUMLog.log("NETWORK", logText+"Deleting Feature Template : " + templateKey);
			NetworkFeatureConfig.removeCustomTemplate(templateKey);
			HashMap<String, String> deleteMap = new HashMap<String, String>();
			deleteMap.put("deviceType", templateKey);
			prop = deleteDeviceTemplate(deleteMap);
			prop.setProperty("result", "Feature template deleted successfully");
		} catch (Exception e) {
			EUMLog.log("NETWORK", logText+"Exception in deleteFeatureTemplate : " + e.getMessage());
			e.printStackTrace();
			prop.setProperty("result", "Error in deleteFeatureTemplate");
		}
		return prop;
	}
	
	/**
	 * Gets the value of the given key from the config map or returns an empty string
	 *
	 * @param map the map
	 * @param type the type
	 * @return the attribute from config
	 */
	private String getAttributeFromConfig(Map<String, String>map,String type){
		// A key mapped to null returns null rather than empty text.
		String retString="";
		if(map.containsKey(type)){
			retString=map.get(type);
		}
		return retString;
	}
	
	/**
	 * Deletes the performance monitors of a device
	 *
	 * @param configMap the config map
	 * @param deleteFromASMConfig the delete from ASM config
	 * @return the properties
	 */
	private Properties deletePerformanceMonitors(Map<String, String> configMap, boolean deleteFromASMConfig)
	{
		// Deletes the named monitors from a device in OPM by their poll ids, and optionally from
		// the stored ASM config.
		String resultString = "Error In Operation";
		Properties prop = new Properties();
		String deviceName = getAttributeFromConfig(configMap, "name");
		String pdName = getAttributeFromConfig(configMap, "pdName");
		String pdNameArray[] = {pdName};
		try
		{
			RestAPIClient client = new RestAPIClient(requestType,true);
			Map<String, String> resConfigMap = new HashMap<String, String>();
			resConfigMap.put("name", deviceName);
			
			// An empty pdName returns at once, but the finally block below still runs.
			if(pdName == null || pdName.isEmpty()) {
				return prop;
			}
			if(pdName.contains(",")) {
				pdNameArray = pdName.split(","); 
			}
			
			RestAPIClient apiClient=new RestAPIClient(8);
			String perfMonsListStr = apiClient.getDeviceAssociatedMonitors(deviceName);
			JSONObject perfMonObj = new JSONObject(perfMonsListStr);
			
			JSONArray perfMonitors = NetUtils.extractPerformanceMonitors(perfMonObj);
			String pollIds = "";
			// Collects the pollId of each monitor whose policyName or DISPLAYNAME equals a
			// requested name. For example, cpu,mem matching poll ids 11 and 12 gives 11,12.
			if(pdNameArray.length > 0) {
				if(perfMonitors != null && perfMonitors.length() > 0) {
					for(int i=0; i<pdNameArray.length; i++) {
						if(perfMonitors != null && perfMonitors.length() > 0) {
							for(int j=0; j<perfMonitors.length(); j++) {
								JSONObject perfObj = perfMonitors.getJSONObject(j);
								if(perfObj != null && perfObj.has("policyName") && perfObj.has("DISPLAYNAME")) {
									String policyName = perfObj.getString("policyName");
									String displayname = perfObj.getString("DISPLAYNAME");
									if(perfObj.has("pollId") && (pdNameArray[i].equals(policyName) || pdNameArray[i].equals(displayname))) {
										pollIds += perfObj.getString("pollId") + ",";
									}
								}
							}
						}
					}
				}
			}
			// The trailing comma is cut before the delete call. With no match, a message saying
			// the counters are already deleted is returned instead.
			if(pollIds.length() > 0) {
				pollIds = pollIds.substring(0, pollIds.length()-1);
				
				resConfigMap.put("pollId", pollIds);
				
				resultString = client.deletePerformanceMonitors(resConfigMap);
				prop.setProperty("resultString", resultString);
				
				this.uploadConfigData = (checkResponseFromOPM(resultString));
			}
			else {
				prop.setProperty("resultString", "All performance counters are already deleted : "+NetworkConstants.sanitizeMailDO(configMap));
			}
		}
		catch(Exception exception)
		{
			EUMLog.log("NETWORK", logText+"DISCOVERYTRACE::WMSNetworkMessageProcessor Exception in "
					+ "deletePerformanceMonitors for: "+NetworkConstants.sanitizeDO(configMap));
			exception.printStackTrace();
		}
		finally {
			// When asked, the stored ASM data is cleared whatever happened in OPM.
			if(deleteFromASMConfig) {
				NetworkAsmModuleConfig.deletePerfmonData(deviceName, pdNameArray);
			}
		}
		return prop;
	}
	
	/**
	 * Adds the performance monitors to a device
	 *
	 * @param configMap the config map
	 * @return the properties
	 */
	private Properties addPerformanceMonitors(Map<String, String> configMap) {
		// Counts as a new addition, so actionFlag becomes 5.
		return addPerformanceMonitors(configMap,Boolean.FALSE);
	}
	
	/**
	 * Adds the performance monitors to a device
	 *
	 * @param configMap the config map
	 * @param isSyncPerfCall the is sync perf call
	 * @return the properties
	 */
	private Properties addPerformanceMonitors(Map<String, String> configMap, boolean isSyncPerfCall) {
		// Starts a PERFMON discovery object named after selectedMonitors and records
		// selectedMonitors and name, from CONFIGURATION when present. It then adds the monitors in
		// OPM and queues the device for discovery.
		initiateDiscoveryObject("PERFMON",configMap.get("selectedMonitors"));
		setConfigDatatoDiscoveryObj(configMap, "selectedMonitors");
		setConfigDatatoDiscoveryObj(configMap, "name");
		String resultString = "Error In Operation";
		Properties prop = new Properties();
		try
		{
			RestAPIClient client = new RestAPIClient(requestType,true);
			
			resultString = client.addPerformanceMonitors(configMap);
			prop.setProperty("resultString", resultString);
			
			this.uploadConfigData = (checkResponseFromOPM(resultString));
			// Sync calls leave actionFlag alone; direct calls set 5 so handleMessage starts
			// discovery.
			if(!isSyncPerfCall) {
				this.actionFlag = 5;
			}
			String deviceName = getAttributeFromConfig(configMap, "name");
			if(deviceName!=null && !deviceName.isEmpty()) {
				NetworkAsmDeviceConfig deviceConfig = NetworkAsmModuleConfig.getDeviceConfigByDeviceName(deviceName);
				if(deviceConfig != null) {
					// SERVER_DISCOVERY in the request is set from the stored device type, which
					// isServerDiscovery reads when discovery is split by kind.
					this.keyvaluemsg.put("SERVER_DISCOVERY",!deviceConfig.isNetworkDevice());
				}
			}
			// The device goes into deviceList with the request's s247Id, or "-1" when none, and
			// becomes the only entry in newlyAddedDevices.
			String site24x7Id = NetUtils.getValueFromJSON(keyvaluemsg,"s247Id");
			deviceList.put(deviceName, (site24x7Id.equals("") ? "-1" : site24x7Id));
			newlyAddedDevices.add(deviceName);
			discoveryObj.put("devices",newlyAddedDevices);
			
		}
		catch(Exception exception)
		{
			EUMLog.log("NETWORK", logText+"DISCOVERYTRACE::WMSNetworkMessageProcessor Exception in addPerformanceMonitors "
					+ "for: "+NetworkConstants.sanitizeDO(configMap));
			exception.printStackTrace();
		}
		return prop;
	}
	
	/**
	 * Delete devices.
	 *
	 * @param configMap the config map
	 * @return the properties
	 */
	private Properties deleteDevices(Map<String, String> configMap)
	{
		// Deletes a device in OPM, then updates flags, trap and unknown-device lists and
		// validation caches. The finally block always removes the device's stored config.
		String resultString = "Error In Operation";
		Properties prop = new Properties();

		try
		{
			RestAPIClient client = new RestAPIClient(requestType,true);
			
			String deviceList = client.listDevices(); 
			
			// Deletion goes ahead only when OPM returns a non-empty JSON array of devices.
			// Otherwise empty properties are returned, though the stored data is still removed.
			if(deviceList.charAt(0) != '[')
			{
				EUMLog.log("NETWORK", logText+"Device list is not an array. So not backing up");
				return prop;
			}
			
			JSONArray tempList = new JSONArray(deviceList);
			
			if(tempList.length() <= 0)
			{
				EUMLog.log("NETWORK", logText+"Device list length is not greater than 0. So not backing up");
				return prop;
			}

			// Only type-1 requests tell PollingValidator about the deletion.
			if(requestType == 1) {
				PollingValidator.deviceDeleted(configMap.get("deviceName"));
			}
			
			resultString = client.deleteDevice(configMap);
			prop.setProperty("resultString", resultString);
			
			this.uploadConfigData = (checkResponseFromOPM(resultString));
			// checkDeviceList false, postWMSFlag 1 and actionFlag 1 tell the rest of the request
			// that a device was removed.
			this.checkDeviceList = false;
			this.postWMSFlag =1;
			TrapMonitorUtil.removeTrapAlertedEntitiesFromConfFile(configMap.get("deviceName"));
			NetUtils.accessUnknownDeviceList(getAttributeFromConfig(configMap, "deviceName"), 1, "DELETE");
			this.actionFlag = 1;
			SwitchStackUtil.removeFromStackPerfmonsValidatedList(configMap.get("deviceName"));
			WLCUtil.removeFromWLCPerfmonsValidatedList(configMap.get("deviceName"));
			
		}
		catch(Exception e)
		{
			EUMLog.log("NETWORK", logText+"DISCOVERYTRACE::WMSNetworkMessageProcessor Exception in deleteDevices "
					+ "for: "+NetworkConstants.sanitizeDO(configMap));
			e.printStackTrace();
		}
		finally {
			NetworkAsmModuleConfig.deleteDeviceData(configMap.get("deviceName"));
		}
		return prop;
	}



	/**
	 * Sets managed state for a comma-separated list of devices or interfaces in OPM. For type-1
	 * requests it also updates polling validation and queues managed devices for availability
	 * collection.
	 */
	private Properties setManaged(Map<String,String>configMap){
		String resultString="Error In Operation";
		Properties prop = new Properties();
		String[]names = null;
		boolean manage = true;
		try {
			RestAPIClient rest = new RestAPIClient(requestType,true);
			resultString=rest.setManaged(configMap);
			String name=configMap.get("name");
			names=name.split(",");
			
			if(configMap.get("manage")!=null){
				manage = Boolean.parseBoolean(configMap.get("manage"));
			}
			// A name starting with IF is treated as an interface, and the whole text is passed as
			// one entry.
			if(requestType == 1){
				if(configMap.get("manage").equals("false")){
					if(!name.startsWith("IF")){
						for (String deviceName : names) {
							PollingValidator.deviceSuspended(deviceName);
						}
					}else{
						PollingValidator.removeFromNotPollingInterfaces(Arrays.asList(name));
					}
				}
				// Managing devices sets actionFlag 4 and records each device as a server or a
				// network device with s247Id "-1".
				if(configMap.get("manage").equals("true") && !name.startsWith("IF")){
					actionFlag = 4;
					String s247id = "-1";
					for (String deviceName : names) {
						if(ServerUtil.isServerDevice(deviceName)) {
							serverList.put(deviceName,s247id);
						}else {
							deviceList.put(deviceName, s247id);
						}
					}
				} 
			}
			prop.setProperty("resultString",resultString);
			uploadConfigData=checkResponseFromOPM(resultString);
		} catch ( Exception ex ) {
			EUMLog.log("NETWORK", logText + "DISCOVERYTRACE::WMSNetworkMessageProcessor Exception in setManaged with: "+NetworkConstants.sanitizeDO(configMap));
			ex.printStackTrace();
		}finally{
			// The stored managed state follows the request once the names were split, even if the
			// OPM call failed.
			if(names != null) {
				NetworkAsmModuleConfig.manageDeviceData(names,manage);
			}
		}
		return prop;
	}
	
	/**
	 * Removes interfaces and isASM from the map. Each remaining entry is one device's JSON, whose
	 * intfObj items lose interface_id before being sent to the given API.
	 */
	private void bulkupdateInterfaceSettings(Map<String,String> bulkconfigMap,String api,String type){
		try {
			RestAPIClient rest = new RestAPIClient(requestType,true);
			Map<String,String> asmConfig = new HashMap<String, String>();
			asmConfig.put("interfaces", bulkconfigMap.remove("interfaces"));
			asmConfig.put("isASM", bulkconfigMap.remove("isASM"));
			for (Map.Entry<String, String> entry : bulkconfigMap.entrySet()) {
				Map configMap = new JSONObject(entry.getValue().toString()).toMap();
				ArrayList intfArr = (ArrayList) configMap.get("intfObj");
				intfArr.forEach(e->((HashMap)e).remove("interface_id"));
				configMap.put("intfObj",new JSONArray(intfArr).toString());
				String resultString =rest.directQueryToOPM(api, configMap, type);
				uploadConfigData=checkResponseFromOPM(resultString);
			}
			// Without isASM in the request, updateASMConfig takes the full-refresh path.
			updateASMConfig(asmConfig);
		} catch (Exception ex) {
			EUMLog.log("NETWORK", logText + "Exception in bulkupdateInterfacesettings for url : "+" | Params: "+NetworkConstants.sanitizeDO(bulkconfigMap)+" | Method : "+type);
			ex.printStackTrace();
		}
	}
	
	/**
	 * With isASM present, the stored ASM config is updated in place. Otherwise it is cleared, a
	 * fresh network_asm_config fetch is scheduled after 1 second and, if enabled, a poll-frequency
	 * sync after 30 seconds.
	 */
	private Properties updateASMConfig(Map<String,String>configMap){
		Properties prop = new Properties();
		boolean fullSync = Boolean.FALSE;
		try {
			if(configMap!=null&&configMap.get("isASM")!=null){
				NetworkASMConfigUpdater.updateNetworkAsmConfig(configMap);
			}else{
				fullSync = Boolean.TRUE;
			}
			if(fullSync) {
				NetworkAsmModuleConfig.setNetworkAsmConfigJson(null);
				MEOpmanagerController.getNetworkScheduler().scheduleTask(new ConfigDataFetcher(Arrays.asList("network_asm_config")), 1000l, 0l);
				if(NetworkObjectHolder.syncPollFrequencyOnChildAddition)
			    {
			    	NetworkObjectHolder.getScheduler().scheduleTask(new NetworkSyncStarter(4,false), 30000l, 0l);
			    }
			}
		} catch (Exception e) {
			EUMLog.log("NETWORK", logText + "DISCOVERYTRACE::WMSNetworkMessageProcessor Exception in updateASMConfig for: "+NetworkConstants.sanitizeDO(configMap));
			EUMLog.log("NETWORK", logText + "Exception in IDUploader scheduling");
			e.printStackTrace();
		}
		return prop;
	}
	
	/**
	 * Applies one status-poll protocol to many devices in parallel and stores the new protocol and
	 * port for the devices edited. Type 2 is TCP, 3 is SNMP and anything else or unparsable is
	 * ICMP, with 1 as the default.
	 */
	@SuppressWarnings("unchecked")
	private Properties bulkUpdateMonitoringProtocol(Map<String, String> configMap) {
		Properties prop = new Properties();
		try {
			String config = configMap.getOrDefault("monitoring_protocol", "{}");
			String protocol = "ICMP";
			String tcpPortStr = "";

			try {
				JSONObject monitoringProtocolObj = new JSONObject(config);
				int protocolType = monitoringProtocolObj.optInt("type", 1);
				protocol = (protocolType == 2) ? "TCP" : (protocolType == 3 ? "SNMP" : "ICMP");
				if (monitoringProtocolObj.has("port")) {
					tcpPortStr = String.valueOf(monitoringProtocolObj.optInt("port"));
				}
			} catch (Exception parseEx) {
				EUMLog.log("NETWORK", logText + "[BULK_UPDATE_MONITORING_PROTOCOL] Failed to parse monitoring_protocol JSON: " + config + " — defaulting to ICMP");
			}

			String devicesJson = configMap.getOrDefault("selectedDevices", "[]");
			boolean isASM = Boolean.parseBoolean(configMap.getOrDefault("isASM", "false"));
			JSONArray selectedDevices = new JSONArray(devicesJson);

			EUMLog.log("NETWORK", logText + "[BULK_UPDATE_MONITORING_PROTOCOL] Starting parallel bulk protocol update. Protocol=" + protocol + " DeviceCount=" + selectedDevices.length() +" isASM=" + isASM);

			List<Map<String, String>> deviceConfigList = new ArrayList<>();
			for (int i = 0; i < selectedDevices.length(); i++) {
				String deviceName = selectedDevices.optString(i);
				if (deviceName == null || deviceName.trim().isEmpty()) {
					continue;
				}
				// A device already on the protocol is skipped, unless it is TCP and a different
				// port was given. For example, stored TCP port 80 with port 8080 is edited, while
				// port 80 or no port skips it.
				NetworkAsmDeviceConfig existingConfig = NetworkAsmModuleConfig.getNetworkAsmDeviceConfigMap().get(deviceName);
				if (existingConfig != null) {
					boolean sameProtocol = existingConfig.getStatusPollProtocol().equalsIgnoreCase(protocol);
					if (sameProtocol) {
						if (!"TCP".equalsIgnoreCase(protocol)) {
							EUMLog.log("NETWORK", logText + "[BULK_UPDATE_MONITORING_PROTOCOL] Skipping device=" + deviceName + " — protocol already " + protocol + ", no change needed.");
							continue;
						}

						int incomingPort = -1;
						if (!tcpPortStr.isEmpty()) {
							try {
								incomingPort = Integer.parseInt(tcpPortStr);
							} catch (NumberFormatException ignored) {
								EUMLog.log("NETWORK", logText + "[BULK_UPDATE_MONITORING_PROTOCOL] Invalid incomingPort value: " + tcpPortStr);
							}
						}
						if (incomingPort == -1 || existingConfig.getTcpPort() == incomingPort) {
							EUMLog.log("NETWORK", logText + "[BULK_UPDATE_MONITORING_PROTOCOL] Skipping device=" + deviceName + " — protocol=TCP and port already " + existingConfig.getTcpPort() + ", no change needed.");
							continue;
						}
					}
				}

				HashMap<String, String> deviceConfig = new HashMap<>();
				deviceConfig.put("name", deviceName);
				deviceConfig.put("pollUsing", protocol);

				// For TCP, the request's port is used first and the stored port second.
				if ("TCP".equalsIgnoreCase(protocol)){
					if (!tcpPortStr.isEmpty()) {
						deviceConfig.put("TcpPortNumber", tcpPortStr);
					} 
					else if (existingConfig != null && existingConfig.getTcpPort() > 0) {
						deviceConfig.put("TcpPortNumber",String.valueOf(existingConfig.getTcpPort()));
					}
				}
				deviceConfigList.add(deviceConfig);
			}
			if (!deviceConfigList.isEmpty()) {
				RestAPIClient client = new RestAPIClient(requestType,true);
				NetworkAsmParallelSyncOperations parallelOps = new NetworkAsmParallelSyncOperations(client);

				parallelOps.editDevices(deviceConfigList);
				EUMLog.log("NETWORK", logText + "[BULK_UPDATE_MONITORING_PROTOCOL] Parallel editDevices completed for " + deviceConfigList.size() + " devices.");
			}
			
			// Only the edited devices get the new protocol in stored config; the port is -1 unless
			// a valid TCP port was sent.
			List<String> deviceNames = deviceConfigList.stream()
			        .map(dc -> dc.get("name"))
			        .collect(Collectors.toList());

			int parsedTcpPort = -1;
			if ("TCP".equalsIgnoreCase(protocol) && !tcpPortStr.isEmpty()) {
			    try {
			        parsedTcpPort = Integer.parseInt(tcpPortStr);
			    } catch (NumberFormatException nfe) {
			        EUMLog.log("NETWORK", logText + "[BULK_UPDATE_MONITORING_PROTOCOL] Invalid tcp_port value: " + tcpPortStr);
			    }
			}
			NetworkAsmModuleConfig.updateMonitoringProtocolData(deviceNames,protocol,parsedTcpPort);

			prop.setProperty("resultString", "Bulk monitoring protocol update dispatched for " + deviceConfigList.size() + " device(s). Protocol=" + protocol);
			EUMLog.log("NETWORK", logText + "[BULK_UPDATE_MONITORING_PROTOCOL] In-memory config updated. Total devices processed=" + deviceConfigList.size());

		} catch (Exception e) {
			EUMLog.log("NETWORK", logText + "[BULK_UPDATE_MONITORING_PROTOCOL] Exception:" + e.getMessage());
			prop.put("EXCEPTION", "Exception in bulkUpdateMonitoringProtocol");
		}
		return prop;
	}

	private Properties updateSite24x7Id(){
		return new Properties();
	}
	
	private Properties manageServicesInOPM(Map<String, String> configMap) {
		return NetworkModuleServices.manageServicesInOPM(configMap);
	}
	
	/**
	 * Adds an SNMPv1v2 or SNMPv3 credential to OPM. On a duplicate or error code it retries once
	 * with update set to false. If the result counts as success, the credential is added to the
	 * WLC config with its type.
	 */
	private Properties addCredential(Map<String,String>configMap,boolean failedOnce) {
		String resultString = "Error In Operation";
		Properties prop = new Properties();
		String credentialType=null;
		try {
			Map<String,String> credentialMap=configMap;
			if(credentialMap.containsKey("credentialType")){
				credentialType=credentialMap.get("credentialType");
				// credentialType is taken out of the map before the API call and put back later.
				credentialMap.remove("credentialType");
				RestAPIClient rest = new RestAPIClient(requestType,true);
				if(credentialType.equals("SNMPv1v2")){
					if(rest.isApiResponseChangedOPM) {
						credentialMap.put("description",credentialMap.get("description"));
					}
					resultString=rest.addSNMPV1Credential(credentialMap);
				}else if(credentialType.equals("SNMPv3")){
					resultString=rest.addSNMPV3Credential(credentialMap);
				}
				// update true refreshes the stored credential and drops its SNMP targets.
				if(configMap.get("update")!=null&&configMap.get("update").equals("true")) {
					updateCredentialData(configMap);
				}
				uploadConfigData=checkResponseFromOPM(resultString);
			}
			// Retry once with update disabled when the credential already exists or adding failed
			if((resultString.contains("5189")||resultString.contains("5000")||resultString.contains("Credential Name already present")) && !failedOnce){
				// The retry carries update false and the original credentialType, and failedOnce
				// stops further retries.
				configMap.put("update", "false");
				if(credentialType != null) {
					configMap.put("credentialType",credentialType);
				}
				EUMLog.log("NETWORK",logText + "Adding credential again with update false as error occured in adding credential");
				return addCredential(configMap,true);
			}
			// uploadConfigData may come from this or an earlier action; when true, the credential
			// with its type is added to the WLC config.
			if(uploadConfigData) {
				configMap.put("credentialType",credentialType);
				WLCModuleConfig.addCredentialToConfig(configMap);
			}
			prop.setProperty("resultString",resultString);
		} catch ( Exception ex ) {
			EUMLog.log("NETWORK", logText + "Exception in Adding Credential : "+NetworkConstants.sanitizeDO(configMap));
			ex.printStackTrace();
		}
		return prop;
	}
	
	/**
	 * Takes rule_id, zuid, tags and discovery_rule out of configMap. When any of the first three
	 * was present, their values are stored under key as DiscoveryIds. For example, {rule_id:"42",
	 * tags:"t1"} stores (42, null, "t1"); discovery_rule alone is removed and nothing is stored. A
	 * missing rule_id becomes -1.
	 */
	private void addIds(String key, Map<String,String>configMap) {
		boolean idFound=Boolean.FALSE;
		String[] IdKeys={"rule_id","zuid","tags","discovery_rule"};
		Map valueMap=new HashMap<String, String>();
		for(String id:IdKeys) {
			if(configMap.containsKey(id)) {
				if(!"discovery_rule".equals(id)) {
					idFound=Boolean.TRUE;	
				}
				String removedId=configMap.remove(id);
				valueMap.put(id, removedId);
			}
		}
		if(idFound) {
			NetworkObjectHolder.discoveryIds.put(key, new DiscoveryIds(valueMap.get("rule_id")!=null?Long.parseLong(valueMap.get("rule_id").toString()):-1L,
				valueMap.get("zuid")!=null?valueMap.get("zuid").toString():null, valueMap.get("tags")!=null?valueMap.get("tags").toString():null));
		}
	}

	/**
	 * Copies key into discoveryObj from the CONFIGURATION JSON when the map has one, else from the
	 * map itself. It returns the stored value as text, or null. When CONFIGURATION exists but
	 * lacks the key, the map's own value is not used.
	 */
	private String setConfigDatatoDiscoveryObj(Map<String, String> configMap, String key) {
		try{
			if(configMap!=null && configMap.containsKey("CONFIGURATION")) {
				JSONObject receivedConfig= new JSONObject(configMap.get("CONFIGURATION"));				
				if(receivedConfig!=null && receivedConfig.has(key)) {
					discoveryObj.put(key, receivedConfig.get(key));
				}
			}
			else if(configMap!=null && configMap.get(key)!=null) {
				discoveryObj.put(key, configMap.get(key));
			}
				
			if(!discoveryObj.containsKey(key))
				return null;

			return discoveryObj.get(key).toString();
		}catch  (Exception ex) {
			EUMLog.log("NETWORK", logText + "Exception in setConfigDatatoDiscoveryObj : "+NetworkConstants.sanitizeDO(configMap));
			ex.printStackTrace();
		}
		return null;
	}
	/**
	 * Adds one device to OPM and prepares it for discovery. Steps: normalize the name, set up
	 * discovery data, skip it on HA sync if it exists, add with a credential-sync retry, follow
	 * OPM's renaming, associate a template, handle already-existing and timed-out devices, record
	 * lists, and schedule interface rediscovery and IPAM sync.
	 */
	public Properties addDevice(Map<String,String>configMap) {
		// The name is normalized first, and every later step uses the normalized name.
		configMap.put("deviceName", NetworkAsmSyncUtil.getValidDeviceName(configMap.get("deviceName")));
		initiateDiscoveryObject("DEVICE",configMap.get("deviceName"));
		Properties prop = new Properties();
		setConfigDatatoDiscoveryObj(configMap, "rule_id");
		setConfigDatatoDiscoveryObj(configMap, "discovery_rule");
		// For HA sync requests a device already in OPM is ignored, and empty properties are
		// returned.
		if(checkHASyncDeviceNoError(configMap)) {
			return prop;
		}
		discoveryObj.put("tagIds", configMap.get("tags"));
		// Discovery ids are taken out of configMap before the device is sent to OPM.
		addIds(configMap.get("deviceName"),configMap);

		boolean isServerDiscovery=isServerDiscovery();
		discoveryObj.put("server", isServerDiscovery);

		String resultString="Error In Operation";
		try {
			String deviceName=null;
			RestAPIClient rest = new RestAPIClient(requestType,Boolean.TRUE);
			resultString = rest.addDevice(configMap);
			// An unknown credential triggers a credential sync and one more add.
			if((resultString.contains("not present in the OpManager")||resultString.contains("not present in the server")) && isPartialSyncAllowed(requestType)){
				NetworkSyncStarter.syncCredentials();
				resultString = rest.addDevice(configMap);
			}
			
			// When OPM registers the device under another name, its discovery ids move to that
			// name and opmDeviceName is returned.
			JSONObject resultJson=new JSONObject(resultString);
			if(resultJson!=null && resultJson.has("device")) {
				JSONObject opmDevice=resultJson.getJSONObject("device");
				if(opmDevice!=null && opmDevice.has("deviceName")) {
					String opmDeviceName=opmDevice.getString("deviceName");
					String addedDeviceName=configMap.get("deviceName");
					if(NetworkObjectHolder.discoveryIds.containsKey(addedDeviceName) && !addedDeviceName.equals(opmDeviceName)) {
						prop.put("opmDeviceName", opmDeviceName);
						NetworkObjectHolder.discoveryIds.put(opmDeviceName, NetworkObjectHolder.discoveryIds.remove(addedDeviceName));
						EUMLog.log("NETWORK", "Devicename added as "+addedDeviceName+" during discovery has been resolved into "+opmDeviceName+"in OPM");
					}
				}
			}
			/*
			 * Templates should be associated on success of adding Device
			 * if Template doesn't exist in OPM, Device template doesn't get associated to OPM 
			 * So,sync templates once if API returns No template error 
			 */
			if(configMap.containsKey("type")) {
				// An empty, unknown or "-" template falls back to Custom Server or Custom SNMP
				// Device, depending on the server flag.
				String templateName=configMap.get("type");
				if(templateName.equalsIgnoreCase("UNKNOWN") || templateName.isEmpty()|| templateName.equals("-")){
					templateName=isServerDiscovery?"Custom Server":"Custom SNMP Device";
				}
				// An unknown template type triggers a template sync and another add. If the type
				// is still unknown, the device is added without a type, and type is then set to
				// the fallback name.
				if((resultString.contains("does not exist in OpManager") || resultString.contains("does not exist in the product")) && resultString.contains("specified device type")) {
					NetworkSyncStarter.syncTemplates();
					resultString=rest.addDevice(configMap);
					DeviceTemplatesUtil.checkAndAddDefualtTemplate(templateName, isMigration);
					if((resultString.contains("does not exist in OpManager") || resultString.contains("does not exist in the product")) && resultString.contains("specified device type")) {
						configMap.remove("type");
						resultString=rest.addDevice(configMap);
						configMap.put("type", templateName);
					}
				}

				// The template is associated under the proper device name, and a 3052 or empty
				// reply is retried once after a template sync.
				deviceName=NetUtils.getProperDeviceName(configMap.get("deviceName"),null,configMap.get("displayName"), isMigration);
				Map<String,String> tempConfigMap=new HashMap<String, String>();
				tempConfigMap.put("selectedDevices",deviceName);
				tempConfigMap.put("typeName", configMap.get("type"));
				String response=rest.associateDeviceTemplate(tempConfigMap);
				if(response.contains("3052")||response.isEmpty()) {
					NetworkSyncStarter.syncTemplates();
					response=rest.associateDeviceTemplate(tempConfigMap);
				}
				EUMLog.log("NETWORK", logText + "Associate Device template on ADDDEVICE call: "+response+"\n"+NetworkConstants.sanitizeDO(tempConfigMap));
			}
			
			if(deviceName==null) {
				deviceName=NetUtils.getProperDeviceName(configMap.get("deviceName"),null,configMap.get("displayName"), isMigration);
			}

			boolean discoverDevice = Boolean.TRUE;
			// On a poller that can collect data, a device that already exists is managed. If it is
			// already in discovery, it is not queued for discovery again.
			if(HighAvailabilityUtil.canRunDataCollection() && (resultString.contains("Device already exists in OpManager")||resultString.contains("Device already exists in the product"))) {
				EUMLog.log("NETWORK", "Device already exists so managing it");
				Map<String,String> manageConfig = new HashMap<>();
				manageConfig.put("name", deviceName);
				manageConfig.put("manage", "true");
				setManaged(manageConfig);
				NetworkAsmDeviceConfig deviceConfig = NetworkAsmModuleConfig.getDeviceConfigByDeviceName(deviceName);
				if(deviceConfig != null && NetworkDiscoveryManager.isDeviceAlreadyInDiscovery(deviceConfig.getDeviceName())) {
					discoverDevice = Boolean.FALSE;
				}
			}
			
			// A timeout message puts the device on the discovery timed-out list.
			if(resultString.toLowerCase().contains("take a longer time than usual")){
				EUMLog.log("NETWORK", logText + "Device Discovery timed out for device so adding it to timed devices: "+deviceName);
				DiscoveryProcessor.getDiscoveryTimedOutDevices().add(deviceName);
			}
			
			prop.setProperty("resultString",resultString);
			uploadConfigData=checkResponseFromOPM(resultString);
			actionFlag = 5;
			String site24x7Id =  NetUtils.getValueFromJSON(keyvaluemsg,"s247Id");
			
			// The device goes into serverList or deviceList with the request's s247Id, or "-1"
			// when none.
			if(isServerDiscovery){
				serverList.put(deviceName, site24x7Id.equals("")?"-1":site24x7Id);
			}else{
				deviceList.put(deviceName, site24x7Id.equals("")?"-1":site24x7Id);
			}

			if(discoverDevice) {
				newlyAddedDevices.add(deviceName);
			}
			discoveryObj.put("devices", newlyAddedDevices);
			SwitchStackUtil.removeFromStackPerfmonsValidatedList(deviceName);
			WLCUtil.removeFromWLCPerfmonsValidatedList(deviceName);
			HashMap<String, String > newDevice = new HashMap<>();
			newDevice.put(deviceName,"-1");
			// Interface rediscovery for the new device is scheduled with no delay.
			NetworkObjectHolder.getScheduler().scheduleTask(new NetworkSchedulers(
					"REDISCOVERINTERFACESFORNEWDEVICES",newDevice.keySet()), 0L, 0L);
			IPAMUtil.scheduleRouterSwitchSyncTask();
		} catch (Exception ex) {
			EUMLog.log("NETWORK", logText + "DISCOVERYTRACE::WMSNetworkMessageProcessor Exception in Add Device for: "+NetworkConstants.sanitizeDO(configMap));
			ex.printStackTrace();
		}
		return prop;
	}
	/**
	 * Reads SERVER_DISCOVERY from the request, defaulting to false; addPerformanceMonitors may
	 * have written it.
	 */
	private boolean isServerDiscovery(){
		return keyvaluemsg.optBoolean("SERVER_DISCOVERY",Boolean.FALSE);
	}



    /**
     * Returns true only for requestType 24 when the device summary has no error key, meaning the
     * device is already in OPM. Errors count as false.
     */
    private boolean checkHASyncDeviceNoError(Map<String, String> configMap) {
        // Check device added in HA server then ignore the event

            if (requestType == 24) {
            try {
                RestAPIClient client = new RestAPIClient(requestType);
                String deviceResponse = client.getDeviceSummary(configMap.get("deviceName"));
                if (!new JSONObject(deviceResponse).has("error")) {
                    EUMLog.log("NETWORK", "Ignoring device "+configMap.get("deviceName"));
                    return Boolean.TRUE;
                }
            } catch (Exception e) {
                EUMLog.log("NETWORK",logText + "Exception in Add Device HASYNC : " + NetworkConstants.sanitizeDO(configMap));
                    e.printStackTrace();
            }
        }
        return Boolean.FALSE;
    }



    /**
     * Runs a range discovery in OPM and works out which devices it produced by comparing device
     * lists before and after. It then replaces deviceList and newlyAddedDevices with those devices
     * and schedules interface rediscovery.
     */
    private Properties addNetwork(Map<String, String> configMap) {
        initiateDiscoveryObject("DEVICE",configMap.get("rangeDetails").replaceAll(" ", "_"));
        setConfigDatatoDiscoveryObj(configMap,"rule_id");
        setConfigDatatoDiscoveryObj(configMap,"discovery_rule");
        setDiscoveryRulesInConfigMap(configMap);
        discoveryObj.put("tagIds", configMap.get("tags"));
        // Discovery ids are stored under profileName.
        addIds(configMap.get("profileName"), configMap);
        String resultString = "Error In Operation";

        Properties prop = new Properties();
        try {
            RestAPIClient client = new RestAPIClient(requestType, true);
            // The device list before discovery is the baseline for finding new devices.
            JSONArray oldDeviceList = client.getDevicesList();

            EUMLog.log("NETWORK","Credentials List : "+client.directQueryToOPM("/api/json/admin/listCredentials",null,"GET"));

            if (configMap.containsKey("applyFilter") && Boolean.valueOf(configMap.get("applyFilter"))) {
                EUMLog.log("NETWORK", "Adding network device with filter");
                resultString = client.discoverNetworkWithFilter(configMap);
            } else {
                resultString = client.discoverNetwork(configMap);
            }
            // An unknown credential triggers a credential sync and one more discovery of the same
            // kind.
            if ((resultString.contains("not present in the OpManager")) && isPartialSyncAllowed(requestType)) {
                NetworkSyncStarter.syncCredentials();
                if (configMap.containsKey("applyFilter") && Boolean.valueOf(configMap.get("applyFilter"))) {
                    resultString = client.discoverNetworkWithFilter(configMap);
                } else {
                    resultString = client.discoverNetwork(configMap);
                }

            }
            discoveryObj.put("server", isServerDiscovery());

            EUMLog.log("NETWORK", logText+"Activating devices which are present in the given IPRange");
            List<String> devicesInRange = null;
            try {
                // Devices already in the range are activated; failure here is logged and leaves
                // devicesInRange null.
                devicesInRange = NetUtils.activateDevicesInDiscoveryRange(configMap );
            }  catch (Exception e) {
                EUMLog.log("NETWORK", logText+"Exception in Add NetWork : " + NetworkConstants.sanitizeDO(configMap));
                e.printStackTrace();
            }

            uploadConfigData = checkResponseFromOPM(resultString);
            prop.setProperty("resultString", resultString);
            actionFlag = 5;
            // OPMs before 12.6 get 90 seconds before the device list is read again.
            if(!NetworkObjectHolder.is_OPM_Version_126){
                Thread.sleep(90000);
            }
            // New devices are those in the comparison, plus baseline devices in the range that
            // have no stored config and are not already in discovery.
            HashMap<String, String> newDevicesFromComparison = NetUtils.getNewDevicesByComparison(oldDeviceList, client.getDevicesList());
            for (Object device : oldDeviceList) {
                String deviceNameFromOldList = ((JSONObject)device).optString("deviceName");
                NetworkAsmDeviceConfig deviceConfig = NetworkAsmModuleConfig.getDeviceConfigByDeviceName(deviceNameFromOldList);
                if(deviceConfig==null){
                    if(!NetworkDiscoveryManager.isDeviceAlreadyInDiscovery(deviceNameFromOldList) && (devicesInRange!=null && devicesInRange.contains(deviceNameFromOldList))){
                        newDevicesFromComparison.put(deviceNameFromOldList,"-1");
                    }
                }
            }
            // deviceList and newlyAddedDevices are replaced, not merged, and discoveryObj's
            // devices points at the new list.
            deviceList = new HashMap<>(newDevicesFromComparison);
            newlyAddedDevices = new ArrayList<>(newDevicesFromComparison.keySet());
            discoveryObj.put("devices", newlyAddedDevices);
            NetworkObjectHolder.getScheduler().scheduleTask(new NetworkSchedulers("REDISCOVERINTERFACESFORNEWDEVICES", newDevicesFromComparison.keySet()),0L,0L);
            IPAMUtil.scheduleRouterSwitchSyncTask();
        } catch (Exception e) {
            EUMLog.log("NETWORK", logText + "DISCOVERYTRACE::WMSNetworkMessageProcessor Exception in Add Network for: " + NetworkConstants.sanitizeDO(configMap));
            e.printStackTrace();
        }
        return prop;
    }

    /**
     * Copies interface rules from CONFIGURATION into configMap, but only when types, admin_status
     * and oper_status are all present.
     */
    private void setDiscoveryRulesInConfigMap(Map<String, String> configMap){
        try {
            if (configMap != null && configMap.containsKey("CONFIGURATION")) {
                JSONObject receivedConfig = new JSONObject(configMap.get("CONFIGURATION"));
                if (receivedConfig != null && receivedConfig.has("types") && receivedConfig.has("admin_status") && receivedConfig.has("oper_status")) {
                    JSONArray types = receivedConfig.optJSONArray("types");
                    JSONArray adminStatus = receivedConfig.optJSONArray("admin_status");
                    JSONArray operStatus = receivedConfig.optJSONArray("oper_status");
                    // Name filtering is added only when both name_condition and name_filter are
                    // present.
                    if (receivedConfig.has("name_condition") &&receivedConfig.has("name_filter")) {
                        JSONArray nameFilterStatus = receivedConfig.getJSONArray("name_filter");
                        String nameConditionStatus = receivedConfig.getString("name_condition");
                        if(nameFilterStatus != null && nameConditionStatus != null) {
                            receivedConfig.put("intfNameFilter", nameFilterStatus);
                            receivedConfig.put("intfNameConditionFilter", nameConditionStatus);
                        }
                    }
                    // The three arrays are renamed to the intf keys before the copy below.
                    if (types !=null && adminStatus !=null && operStatus !=null) {
                        receivedConfig.put("intfTypeIds", types);
                        receivedConfig.put("intfAdminStatus", adminStatus);
                        receivedConfig.put("intfOperStatus", operStatus);
                    }
                    // OPM reads the interface rules as top-level request parameters, as DiscoveryConfig sends them.
                    for (String rule : new String[] {"intfTypeIds", "intfAdminStatus", "intfOperStatus", "intfNameFilter", "intfNameConditionFilter"}) {
                        if (receivedConfig.has(rule)) {
                            configMap.put(rule, receivedConfig.get(rule).toString());
                        }
                    }
                }
            }
        }catch (Exception e){
            EUMLog.log("NETWORK",logText + "Exception in setConfigDatatoDiscoveryObj : " + NetworkConstants.sanitizeDO(configMap));
            e.printStackTrace();
        }
    }



    /**
     * Starts a fresh discovery with a new devices list; earlier discovery data for this request is
     * dropped.
     */
    private void initiateDiscoveryObject(String type, String deviceName){
        newlyAddedDevices = new ArrayList<>();
        discoveryObj = new HashMap();
        discoveryObj.put("type",type);
        discoveryObj.put("discoveryname",deviceName);
    }



    /**
     * Raw CONFIGURATION text, not decrypted.
     */
    protected String getConfig() {
        return keyvaluemsg.optString("CONFIGURATION");
    }

    /**
     * Decrypts CONFIGURATION when IS_CONFIG_ENCRYPTED is true. It returns null if decryption
     * fails.
     */
    protected String getDecryptedConfig(){
        try {
            String configString = keyvaluemsg.optString("CONFIGURATION");
            if(keyvaluemsg.optBoolean("IS_CONFIG_ENCRYPTED")){
                configString = NetflowUtil.decrypt(configString);
            }
            return configString;
        }catch (Exception e){
            EUMLog.log("NETWORK",logText + "Exception In Getting Configuration " + Util.getStackTrace(e));
        }
        return null;
    }

    /**
     * Parses the decrypted CONFIGURATION into a map of string values, and replaces IP-style device
     * names with their proper names. Any failure is logged and yields an empty map.
     */
    protected Map<String, String> getConfigMap() {
        Map<String, String> configMap = new HashMap<>();
        try {
            if (keyvaluemsg.has("CONFIGURATION")) {
                String configString = getDecryptedConfig();
                try {
                    configMap = convertJsonToMap(new JSONObject(configString));
                    if (configMap.containsKey("deviceName") || configMap.containsKey("name")) {
                        replaceWithProperDeviceName(configMap);
                    }
                } catch (Exception e) {
                    EUMLog.log("NETWORK", logText + "Exception while parsing configString as JSONObject");
                    throw e;
                }
            }
        } catch (Exception e) {
            EUMLog.log("NETWORK", logText + "Exception In Getting Configuration");
            e.printStackTrace();
        }
        return configMap;
    }

    /**
     * Nested values become their JSON text, and JSON null becomes the text null.
     */
    public static Map<String,String> convertJsonToMap(JSONObject configJson){
        Map<String,String> configMap = new HashMap<>();
        Iterator<String> itr = configJson.keys();
        while(itr.hasNext()){
            String key = itr.next();
            Object val = configJson.get(key);
            configMap.put(key, val.toString());
        }
        return configMap;
    }


    /**
     * Like getConfigMap but keeps the JSON structure; failures give an empty object.
     */
    protected JSONObject getConfigJson() {
        JSONObject configJson = new JSONObject();
        try {
            if (keyvaluemsg.has("CONFIGURATION")) {
                String configString = keyvaluemsg.optString("CONFIGURATION");
                if(keyvaluemsg.optBoolean("IS_CONFIG_ENCRYPTED")){
                    configString = NetflowUtil.decrypt(configString);
                }
                configJson = new JSONObject(configString);
            }
        } catch (Exception e) {
            EUMLog.log("NETWORK",logText + "Exception In Getting Configuration JSON");
            e.printStackTrace();
        }
        return configJson;
    }


    /**
     * Returns the LIST text decrypted when needed, or unchanged if decryption fails.
     */
    private String getBulkActionConfig(String listString) {
        try {
            if (!keyvaluemsg.optBoolean("IS_CONFIG_ENCRYPTED"))
                return listString;
            return  NetflowUtil.decrypt(listString);
        } catch (Exception ex) {
            EUMLog.log("NETWORK",logText + "Exception In getBulkActionConfig");
            ex.printStackTrace();
        }
        return listString;
    }

    /**
     * Partial syncs are allowed for every request type except 2, 3, 4, 14, 15 and 24.
     */
    private boolean isPartialSyncAllowed(int requestType){

        if(requestType!=2  && requestType!= 3 && requestType!=4 && requestType!= 14 && requestType!=15 && requestType!=24){
            return true;
        }
        return false;
    }

    /**
     * interfaces is a JSON array of numeric ids. The stored interface state changes only when the
     * OPM call reports success.
     */
    private void manageInterfaces(Map<String, String> configMap) {
        try {
            JSONArray interfaces = new JSONArray(configMap.get("interfaces"));
            String deviceName = configMap.get("name");
            boolean manage = Boolean.valueOf(configMap.get("manage"));

            Set<Long> interfacesSet = new HashSet<>();
            for (int i = 0; i < interfaces.length(); i++) {
                interfacesSet.add(interfaces.getLong(i));
            }

            boolean returnStatus = NetUtils.manageInterfaces(interfacesSet, deviceName, manage, requestType);
            if (returnStatus) {
                NetworkAsmModuleConfig.manageInterfaceData(deviceName, interfacesSet, manage);
            }

        } catch (Exception e) {
            EUMLog.log("NETWORK", logText + "DISCOVERYTRACE::WMSNetworkMessageProcessor Exception in manageInterfaces for: " + NetworkConstants.sanitizeDO(configMap));
            e.printStackTrace();
        }
    }

    /**
     * Deletes interfaces one by one; the first failure stops the rest.
     */
    private void deleteInterfaces(Map<String, String> configMap) {
        try {
            JSONArray interfaces = new JSONArray(configMap.get("interfaces"));
            RestAPIClient client = new RestAPIClient(requestType);
            for (int i = 0; i < interfaces.length(); i++) {
                client.deleteInterface(interfaces.getString(i));
            }
        } catch (Exception e) {
            EUMLog.log("NETWORK",logText + "Exception while deleting interfaces");
            e.printStackTrace();
        }
    }

    /**
     * Cleans the listed tables for the given product and returns NetUtils' text as resultString.
     */
    public static Properties cleanOldDataTables(Map<String, String> configMap) {
        Properties prop = new Properties();
        try {
            JSONArray tableList = new JSONArray(configMap.get("tablesList"));
            String product = configMap.get("product");
            String resultString = NetUtils.CleanDataTables(tableList, product);
            prop.setProperty("resultString", resultString);
        } catch (Exception e) {
            EUMLog.log("NETWORK","[Net Utils] : Exception occured in cleanOldDataTables method ");
            e.printStackTrace();
        }
        return prop;
    }

    /**
     * Checks a folder under eum.home against a size threshold in the given unit. Commas in
     * folderPath become path separators, and paths that resolve outside the home are refused.
     */
    public static Properties doCheckAndAlertFolderSize(Map<String, String> configMap) {
        Properties prop = new Properties();
        try {
            String folderPath = configMap.get("folderPath");
            // On Windows, each comma becomes two backslashes, because replaceAll treats a
            // backslash in the replacement as an escape. Elsewhere, for example, logs,network
            // becomes logs/network.
            if (Util.isWindows()) {
                folderPath = folderPath.replaceAll(",", File.separator + "\\" + File.separator + "\\");
            } else {
                folderPath = folderPath.replaceAll(",", File.separator);
            }
            int threshold = Integer.valueOf(configMap.get("threshold"));
            String unit = configMap.get("unit");
            String homePath = System.getProperty("eum.home") + File.separator;
            File folder = new File(homePath + folderPath);
            // Canonical paths are compared, so ".." parts that climb out of the home throw and
            // return empty properties.
            if (!folder.getCanonicalFile().toPath().startsWith(new File(homePath).getCanonicalFile().toPath())) {
                throw new IllegalArgumentException("Folder path is outside the home directory");
            }
            String resultString = NetUtils.checkAndAlertFolderSize(folder, threshold, unit, true);
            prop.setProperty("resultString", resultString);
        } catch (Exception e) {
            EUMLog.log("NETWORK","[Net Utils] : Exception occured in doCheckAndAlertFolderSize method ");
            e.printStackTrace();
        }
        return prop;
    }

    /**
     * Requests from WMS are admin actions, so the result is also sent to the server.
     */
    private Properties testPerformanceCounterOID(Map<String, String> configMap) {
        return testPerformanceCounterOID(configMap, true);
    }

    /**
     * Tests one OID or OID expression on hostName with credentials built from the map. The result
     * JSON is returned under result and, for admin actions, sent to the server as
     * TEST_PERFCOUNTER_OID.
     */
    public static Properties testPerformanceCounterOID(Map<String, String> configMap, boolean adminAction) {
        Properties retProp = new Properties();
        try {
            String hostName = configMap.get("hostName");
            String sysOID = configMap.get("oid");
            Boolean isScalar = Boolean.parseBoolean(configMap.get("isScalar"));

            CredentialData credObject = getCredentialData(configMap);
            JSONObject resultJson = fetchAndProcessSnmpData(hostName, credObject, sysOID, isScalar);

            if (adminAction) {
                NetUtils.setResultInServer("TEST_PERFCOUNTER_OID", resultJson.toString(), hostName);
            }
            retProp.put("result", resultJson);
        } catch (Exception ex) {
            EUMLog.log("NETWORK","[WMSNetworkMessageProcessor ]  Exception occured in testPerformanceCounterOID method " + ex);
        }

        return retProp;
    }

    /**
     * isV3 picks SNMPv3 or SNMPv1v2 and writes it to credentialType. For v3, authPassword,
     * privPassword and contextName are copied into the keys CredentialData reads. The map is
     * changed in place.
     */
    public static CredentialData getCredentialData(Map<String, String> configMap) {
        boolean isV3 = Boolean.parseBoolean(configMap.get("isV3"));
        String credType = isV3 ? "SNMPv3" : "SNMPv1v2";
        configMap.put("credentialType", credType);
        if (isV3) {
            String authPassword = configMap.get("authPassword");
            String privPassword = configMap.get("privPassword");
            String contextName = configMap.get("contextName");
            if (authPassword != null) {
                configMap.put("authPwd", authPassword);
            }
            if (privPassword != null) {
                configMap.put("privPwd", privPassword);
            }
            if (contextName != null) {
                configMap.put("contextname", contextName);
            }
        }
        return new CredentialData(new JSONObject(configMap));

    }

    /**
     * Polls a plain OID and returns OID-to-value pairs, or an error and errorString when the
     * device fails.
     */
    public static JSONObject collectDataForPlainOid(CredentialData credObject, String ipaddress, String sysOID, boolean isScalar) {
        JSONObject resultJson = new JSONObject();
        try {
            SnmpDataFetcher dataFetcher = new SnmpDataFetcher(credObject, ipaddress);
            // Without usable credential data, the device is not queried.
            if (!dataFetcher.hasCredData) {
                resultJson.put("error", "Unable to connect device or Credential failure");
                return resultJson;
            }

            // Scalar: a single GET; tabular: a subtree walk.
            if (isScalar) {
                SnmpVarBind value = dataFetcher.snmpGetPollForOid(sysOID);
                if (value != null) {
                    SnmpLogger.debugLog("[WMSNetworkMessageProcessor] collectDataForExpressionOid SNMP plain scalar OID Response: " + InterfaceStatusPollUtil.toStringForVarBind(new SnmpVarBind[][]{new SnmpVarBind[]{value}}));
                    resultJson.put(sysOID, value.getVariable().toString());
                } else {
                    // A timeout in the target's error text means connection or credential failure;
                    // any other error means no response.
                    if (dataFetcher.target.getErrorCode() != 0 && dataFetcher.target.getErrorString() != null && !dataFetcher.target.getErrorString().isEmpty()) {
                        resultJson.put("errorString", dataFetcher.target.getErrorString());
                        if(dataFetcher.target.getErrorString().contains("Request Timed Out")){
                            resultJson.put("error", "Unable to connect device or Credential failure");
                        }else {
                            resultJson.put("error", "No response received from device");
                        }
                    } else {
                        resultJson.put("error", "Invalid OID or no response received");
                    }
                    // A GETNEXT response outside the requested OID means the OID is tabular
                    value = dataFetcher.snmpGetNextPollForOid(sysOID);
                    if (value != null) {
                        SnmpLogger.debugLog("[WMSNetworkMessageProcessor] collectDataForExpressionOid SNMP plain scalar OID Response from GETNEXT: " + InterfaceStatusPollUtil.toStringForVarBind(new SnmpVarBind[][]{new SnmpVarBind[]{value}}));
                        String oidFromResponse = value.getObjectID().toString();
                        if (!oidFromResponse.startsWith(sysOID)) {
                            resultJson.put("error", "Given OID is a Tabular OID.");
                        }
                    }

                }
            } else {
                // Every varbind in the subtree becomes one entry keyed by its full OID.
                List<SnmpVarBind> varBindList = dataFetcher.snmpGetSubtree(sysOID);
                if (varBindList != null && !varBindList.isEmpty()) {
                    SnmpLogger.debugLog("[WMSNetworkMessageProcessor] collectDataForExpressionOid SNMP plain tabular OID Response: " + varBindList.stream().map(vb -> vb.getObjectID() + "=" + vb.getVariable().toString()).collect(Collectors.joining(", ")));
                    for (SnmpVarBind varBind : varBindList) {
                        if (varBind != null) {
                            resultJson.put(varBind.getObjectID().toString(), varBind.getVariable().toString());
                        }
                    }
                } else {
                    if (dataFetcher.target.getErrorCode() != 0 && dataFetcher.target.getErrorString() != null && !dataFetcher.target.getErrorString().isEmpty()) {
                        resultJson.put("errorString", dataFetcher.target.getErrorString());
                        if(dataFetcher.target.getErrorString().contains("Request Timed Out")){
                            resultJson.put("error", "Unable to connect device or Credential failure");
                        }else {
                            resultJson.put("error", "No response received from device");
                        }
                    } else {
                        resultJson.put("error", "Not a valid Tabular OID or no response received");
                    }
                }
            }
        } catch (Exception e) {
            EUMLog.log("NETWORK","[WMSNetworkMessageProcessor ] : Exception occured in collectDataForPlainOid method " + e);
            resultJson.put("error", "Exception occurred while fetching data for the OID");
        }
        return resultJson;
    }

	
	/**
	 * Evaluates an expression over several OIDs. Tabular expressions give one result per row
	 * instance, and a scalar expression gives one result keyed by the expression. An invalid
	 * expression gives an empty object, which fetchAndProcessSnmpData turns into a no-data error.
	 */
	public static JSONObject collectDataForExpressionOid(CredentialData credObject, String ipaddress, String sysOID, boolean isScalar) {
		JSONObject resultJson = new JSONObject();
		
        try {
        	SnmpDataFetcher dataFetcher = new SnmpDataFetcher(credObject,ipaddress);
        	if(!dataFetcher.hasCredData) 
			{
    			resultJson.put("error","Unable to connect device or Credential failure");
    			return resultJson;
			}
        	// Tabular: each OID in the expression is walked separately, and a timeout stops the
        	// walks early with a connection error.
        	if(!isScalar) {
            	ExpressionParser parser = new ExpressionParser(sysOID);
            	if(parser.isValidExpression()) {
            		HashMap<String,String> oidList = parser.getOidList();
            		HashMap<String,List<SnmpVarBind>> responseMap = new HashMap();
            		for (String oidPart : oidList.keySet()) {
                    	List<SnmpVarBind> snmpData = dataFetcher.snmpGetSubtree(oidPart);
                    	responseMap.put(oidPart, snmpData);
                    	if(dataFetcher.target.getErrorCode() != 0  && dataFetcher.target.getErrorString() != null && !dataFetcher.target.getErrorString().isEmpty() && dataFetcher.target.getErrorString().contains("Request Timed Out")) {
                			resultJson.put("error","Unable to connect device or Credential failure");
                			break;
                		}
                    }
            		if(dataFetcher.target.getErrorCode() != 0  && dataFetcher.target.getErrorString() != null && !dataFetcher.target.getErrorString().isEmpty()) {
            			resultJson.put("errorString",dataFetcher.target.getErrorString());
            		}
            		// Values are regrouped by row instance so each row can be evaluated on its
            		// own.
            		HashMap<String,HashMap<String,String>> processedResponseMap = processTabularOidResponse(responseMap);
            		EUMLog.log("NETWORK", "[WMSNetworkMessageProcessor ] collectDataForExpressionOid Processed  " );
            		// Only rows with a value for every OID are evaluated. For example, with two
            		// OIDs, a row present in only one walk is skipped.
            		for (String instance : processedResponseMap.keySet()) {
            			if(processedResponseMap.get(instance).size() != oidList.size())
            				continue;
            			SnmpLogger.debugLog("[WMSNetworkMessageProcessor] collectDataForExpressionOid SNMP Tabular Expression OID Response for instance : " + instance +" data : " + processedResponseMap.get(instance).toString());
            			parser.setOidMap(processedResponseMap.get(instance));
            			String evaluationResult = parser.evaluatePostfix();
            			// A row's result is kept; a row's parser error is kept only if it is not a
            			// NumberFormatException.
            			if(!evaluationResult.isEmpty() || (!parser.getExceptionMessage().isEmpty() && !parser.getExceptionStr().contains("NumberFormatException"))) {
            				if(!evaluationResult.isEmpty()) {
            					resultJson.put(instance, evaluationResult);
            				}else {
            					resultJson.put(instance,"Error : "+parser.getExceptionMessage());
            				}
            			}
            		}
            		// When no row produced anything, the parser's last error becomes the error.
            		if(resultJson.isEmpty() && !parser.getExceptionMessage().isEmpty()) {
						resultJson.put("error",parser.getExceptionMessage());
					}
            		return resultJson; 
            	}
            	return resultJson;
        	}else {
        		// Scalar: all OIDs are fetched in one GET.
        		ExpressionParser parser = new ExpressionParser(sysOID);
        		if(!parser.isValidExpression()) {
					return resultJson;
				}
        		HashMap<String,String> oidList = parser.getOidList();
        		SnmpVarBind[] initialResponse = dataFetcher.snmpGetPollForArrayAsVarBind(new ArrayList<>(oidList.keySet()).toArray(new String[0]));
        		// Null varbinds and values reading NULL are dropped, so they count as missing.
        		SnmpVarBind[] response = (initialResponse != null) ? Arrays.stream(initialResponse).filter(vb -> vb != null && !"NULL".equals(vb.getVariable().toString())).toArray(SnmpVarBind[]::new) : new SnmpVarBind[0];
        		// The expression is evaluated only when every OID answered, after the answers are
        		// written into the map from getOidList.
        		if(response != null && oidList.size()==response.length) {
        			SnmpLogger.debugLog("[WMSNetworkMessageProcessor] collectDataForExpressionOid SNMP Scalar Expression OID Response: " + InterfaceStatusPollUtil.toStringForVarBind(new SnmpVarBind[][]{response}));
        			for (SnmpVarBind varBind : response) {
        	            if (varBind != null && oidList.containsKey(varBind.getObjectID().toString())) {
        	                oidList.put(varBind.getObjectID().toString(), varBind.getVariable().toString());
        	            }
        	        }
        			String result = parser.evaluatePostfix();
        			if(!result.isEmpty()) {
        				resultJson.put(sysOID, result);
        			} else {
    					if(dataFetcher.target.getErrorCode() != 0 && dataFetcher.target.getErrorString() != null && !dataFetcher.target.getErrorString().isEmpty()) {
                    		resultJson.put("errorString", dataFetcher.target.getErrorString());
                    		if(dataFetcher.target.getErrorString().contains("Request Timed Out")) {
                    			resultJson.put("error","Unable to connect device or Credential failure");
                    		}else {
                    			resultJson.put("error","No response received from device");
                    		}
                		}
    					else if(!parser.getExceptionMessage().isEmpty()){
    						resultJson.put("error", parser.getExceptionMessage());
    					}
    					else {
    						resultJson.put("error","Error in evaluating the expression");
    					}
        			}
        		} else {
        			// Failure cases in order: a target error, then a partial answer naming the
        			// missing OIDs, then a generic invalid-OID message.
        			if(dataFetcher.target.getErrorCode() != 0 && dataFetcher.target.getErrorString() != null && !dataFetcher.target.getErrorString().isEmpty()) {
                		resultJson.put("errorString", dataFetcher.target.getErrorString());
                		if(dataFetcher.target.getErrorString().contains("Request Timed Out")) {
                			resultJson.put("error","Unable to connect device or Credential failure");
                		}else {
                			resultJson.put("error","No response received from device");
                		}
            		}
        			else if (oidList.size() != response.length && response.length!=0) {
        				// Identify which OIDs got no response
        	            Set<String> missingKeys = new HashSet<>(oidList.keySet());
        	            Set<String> responseKeys = Arrays.stream(response)
        	                    .map(vb -> vb.getObjectID().toString())
        	                    .collect(Collectors.toSet());

        	            // Remove keys that have responses
        	            missingKeys.removeAll(responseKeys);

        	            // Construct error message
        	            resultJson.put("error", "No response received for OIDs: " + missingKeys);
        			}
        			else {
        				resultJson.put("error","Invalid OID or no response received");
        			}
        		}
            	return resultJson;	
        	}
        }
		catch (Exception e) {
			EUMLog.log("NETWORK", "[WMSNetworkMessageProcessor ] : Exception occured in collectDataForExpressionOid method "+e);
			resultJson.put("error","Exception occurred while fetching data for the OID");
			return resultJson;
		}
	}
	
	/**
	 * Groups walk results by row instance, which is each OID with its base removed. For example,
	 * base .1.3.6.1.2.1.2.2.1.10 and OID .1.3.6.1.2.1.2.2.1.10.3 give instance .3, mapped to
	 * {base: value}. Errors are logged and the partial map is returned.
	 */
	public static HashMap<String,HashMap<String,String>> processTabularOidResponse(HashMap<String,List<SnmpVarBind>> snmpData){
		HashMap <String,HashMap<String,String>> resultJson = new HashMap();
		try {
			for (String oidPart : snmpData.keySet()) {
				List<SnmpVarBind> varBindList = snmpData.get(oidPart);
				if(varBindList != null && !varBindList.isEmpty()) {
					for (SnmpVarBind varBind : varBindList) {
						if(varBind != null) {
							// replace removes every occurrence of the base OID, not only the
							// leading one.
							String instance = varBind.getObjectID().toString().replace(oidPart, "");
							if(!resultJson.containsKey(instance)) {
								resultJson.put(instance,new HashMap());
							}
							resultJson.get(instance).put(oidPart, varBind.getVariable().toString());
						}
					}
				}
			}
		}
		catch (Exception e) {
			EUMLog.log("NETWORK", "[WMSNetworkMessageProcessor ] : Exception occured in processTabularOidResponse method "+e);
		}
		return resultJson;
	}
	
	/**
	 * Picks the stored device IP when known, else uses hostName as the address, and routes plain
	 * OIDs and expressions to their collectors.
	 */
	public static JSONObject fetchAndProcessSnmpData(String hostName, CredentialData credObject, String sysOID, boolean isScalar) {
        JSONObject resultJson = new JSONObject();
        try {
            NetworkAsmDeviceConfig deviceConfig = NetworkAsmModuleConfig.getNetworkAsmDeviceConfigMap() != null ? NetworkAsmModuleConfig.getNetworkAsmDeviceConfigMap().get(hostName) : null;
            // The stored config map is checked for null before lookup.
            String ipAddress = (deviceConfig != null && deviceConfig.getDeviceIp() != null && !deviceConfig.getDeviceIp().isEmpty()) ? deviceConfig.getDeviceIp() : hostName;
            // a plain numeric OID under .1.3.6.1; anything else is treated as an expression
            if (sysOID.matches("^\\.1\\.3\\.6\\.1(?:\\.(?:0|[1-9]\\d*))*$")) {
                resultJson = collectDataForPlainOid(credObject, ipAddress, sysOID, isScalar);
            } else {
            	resultJson = collectDataForExpressionOid(credObject, ipAddress, sysOID, isScalar);
            }
        } catch (Exception e) {
            EUMLog.log("NETWORK", "[WMSNetworkMessageProcessor ] : Exception occured in fetchAndProcessSnmpData method " + e);
            resultJson.put("error", "Exception occurred while fetching data for the OID");
        }

        // An empty result, or one holding only errorString, gets a generic no-data error.
        if (resultJson.isEmpty() || (resultJson.length() == 1 && resultJson.has("errorString"))) {
            resultJson.put("error", "No data available for the given OID");
        }

        return resultJson;
    }
	
	/**
	 * Requests from WMS are admin actions, so each host's results are also sent to the server.
	 */
	private Properties testBulkPerformanceCounterOID(Map<String, String> configMap) {
		return testBulkPerformanceCounterOID(configMap,true);
	}
	
	/**
	 * Tests every OID on every host with one shared credential. oid and isScalar are comma lists
	 * matched by index, and hostName is a comma list. For example, hosts h1,h2 with OIDs o1,o2
	 * make four fetches. Per-host results are keyed by OID.
	 */
	public static Properties testBulkPerformanceCounterOID(Map<String, String> configMap,boolean isAdminAction) {
		Properties retProp = new Properties();
		try {
			ArrayList<String> hostName = new ArrayList<>(Arrays.asList(configMap.get("hostName").split(",")));
			ArrayList<String> sysOID = new ArrayList<>(Arrays.asList(configMap.get("oid").split(",")));
			ArrayList<String> isScalar = new ArrayList<>(Arrays.asList(configMap.get("isScalar").split(",")));
			HashMap<String,JSONObject> resultJsonTestHost = new HashMap<>();
			CredentialData credObject = getCredentialData(configMap);
			for (int i = 0; i < hostName.size(); i++) {
				JSONObject resultJsonTest = new JSONObject();	
	            for (int j=0;j < sysOID.size();j++) {
	            	// isScalar needs at least as many entries as oid; a shorter list throws and
	            	// ends the whole test.
	            	JSONObject resultJson = fetchAndProcessSnmpData(hostName.get(i), credObject, sysOID.get(j), Boolean.parseBoolean(isScalar.get(j)));
	            	resultJsonTest.put(sysOID.get(j), resultJson);
	            }
	            if(isAdminAction) {
	            	NetUtils.setResultInServer("TEST_BULK_PERFCOUNTER_OID", resultJsonTest.toString(), hostName.get(i));
	            }
	            resultJsonTestHost.put(hostName.get(i), resultJsonTest);
			}
			retProp.put("result", resultJsonTestHost);
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		
		return retProp;
	}
	
	private Properties updateGenericTemplates(Map<String, String> configMap) {
		return DeviceTemplatesUtil.updateGenericTemplates(configMap);
	}
	
	/**
	 * Sends netflow discovery data for the map to the server under NETFLOW_DISCOVERY with no
	 * device name.
	 */
	private void sendNetflowDataToPlus(Map<String, String> configMap) {
		
		JSONObject dataToSend = NetflowDiscoveryHandler.getNetflowDiscoveryData(configMap);
		
		NetUtils.setResultInServer("NETFLOW_DISCOVERY", dataToSend.toString(), null);
	}
	
	/**
	 * Empties the netflow discovery data file.
	 */
	private Properties clearNetflowDiscoveryData() {
		Properties retProp = new Properties();
		try {
			NetflowDiscoveryHandler.writeNetflowDiscoveryDataFile("");
			retProp.put("result", "file emptied");
		} catch (Exception e) {
			EUMLog.log("NETWORK", "[Netflow] : Exception occured in clearNetflowDiscoveryData");
			e.printStackTrace();
			retProp.put("result", "Exception occured");
		}
		return retProp;
	}
	
	/**
	 * interface_index must be an integer string; isSuspend is true only for the exact text true.
	 */
	@Deprecated
	private void manageNetflowInterface(Map<String, String> configMap) {
		NetflowAPIClient client = new NetflowAPIClient();
		try {
			String deviceIP = configMap.get("device_ip");
			Integer interfaceIndex = Integer.parseInt( configMap.get("interface_index"));
			boolean isSuspend = "true".equals(configMap.get("isSuspend"));
			client.manageNetflowInterface(deviceIP, interfaceIndex, isSuspend);
		} catch (Exception e) {
			EUMLog.log("NETWORK", "[Netflow] : Exception occured while managing interface");
			e.printStackTrace();
		}
	}
	
	/**
	 * Adds a WMI, SSH or TELNET credential to OPM, then compares the server's credential list with
	 * OPM's to find names to sync. Those names are returned comma-joined under sync_credentials.
	 */
	private Properties manageNonSnmpCredentials(Map<String, String> configMap, String credentialType, String credentialsListString) throws JSONException {
		Properties retProp = new Properties();
		
		RestAPIClient client = new RestAPIClient(this.requestType);
		Map<String, String> networkCredentialsListInOPM = client.listAllCrentialsShort();
		
		// A credential name already in OPM turns the add into an update.
		if(networkCredentialsListInOPM.containsKey(configMap.get("credentialName"))) {
			configMap.put("update", String.valueOf(true));
		}
		
		// An empty CREDENTIAL_TYPE falls back to the protocol key, upper-cased, or WMI.
		if(credentialType.isEmpty()) {
			credentialType = configMap.getOrDefault("protocol", "WMI").toUpperCase();
		}
		
		// WMI credentials are added only on Windows pollers; other types do nothing here.
		if("WMI".equals(credentialType) && !Util.isWindows()) {
			EUMLog.log("NETWORK", "[Network] : WMI Credential received for non-windows poller. So skipping it");
		} else if("WMI".equals(credentialType)) {
			retProp.put("result",client.addWindowsCredential(configMap));
		} else if("SSH".equals(credentialType) || "TELNET".equals(credentialType)) {
			retProp.put("result",client.addLinuxCredential(configMap));
		} 
		
		List<String> credentialsToSync = new ArrayList<String>();
		Map<String, String> ncmCredentialsInOPM = client.listAllNcmCredentialsNameIdMap();
		JSONObject credentialsListFromServer = new JSONObject(credentialsListString);
		if(credentialsListFromServer.length() > 0) {
			// A server credential is synced when OPM lacks its name, holds it with another type,
			// or has no NCM credential of that name. For example, {"c1":"SSH"} with OPM holding c1
			// as WMI marks c1.
			credentialsListFromServer.keys().forEachRemaining(credNameObj -> {
				String credName = credNameObj.toString();
				String credTypeInServer = credentialsListFromServer.optString(credName);
				String credTypeInOPM = networkCredentialsListInOPM.getOrDefault(credName, "");
				
				if(networkCredentialsListInOPM.containsKey(credName)) { // name match
					if(!credTypeInOPM.equals(credTypeInServer)) {
						credentialsToSync.add(credName);
					}
					if(!ncmCredentialsInOPM.containsKey(credName) && !credentialsToSync.contains(credName)) {
						credentialsToSync.add(credName);
					}
				} else { // name not known in OPM, so it has to be synced from server
					credentialsToSync.add(credName);
				}
			});
			
			if(!credentialsToSync.isEmpty()) {
				EUMLog.log("NETWORK", "[Network] : Going to sync these credentials" + credentialsToSync);
				retProp.put("sync_credentials",String.join(",", credentialsToSync));
			}
		}
		
		return retProp;
	}
	
	/**
	 * Refreshes SysOID inventory for ipaddress with an optional credName, unless SysOID updating
	 * is disabled.
	 */
	private void handleSysOIDUpdation(Map<String, String> configMap) {
		
		try {
			if(configMap.containsKey("ipaddress")) {
				String credName = configMap.getOrDefault("credName", null);
				if(NetworkObjectHolder.isSysoidUpdationDisabled) {
					EUMLog.log("NETWORK", "[Network] : [handleSysOIDUpdation] SysOID Updation is disabled currently. So skipping the updation for device " + configMap.get("ipaddress"));
				} else {
					DeviceInventoryDataCollector deviceInventoryDataCollector = new DeviceInventoryDataCollector();
					deviceInventoryDataCollector.updateFilteredDevicesInventoryData(configMap.get("ipaddress"), credName);
				}
			}
			EUMLog.log("NETWORK", "[Network] : Going to sync these credentials" + NCMModuleConfig.getAllDevicesConfig());
		} catch (Exception e) {
			EUMLog.log("NETWORK", "[Netflow] : Exception occurred while managing interface");
			e.printStackTrace();
		}
	}		
	
	/**
	 * When the name is an IPv4 or full IPv6 address, it is replaced with
	 * NetUtils.getProperDeviceName. deviceName is used in preference to name.
	 */
	private void replaceWithProperDeviceName(Map<String, String> configMap) {
		String deviceName = (configMap.containsKey("deviceName")) ? configMap.get("deviceName") :  configMap.get("name");

		if(deviceName != null && !deviceName.isEmpty()) {
			if( deviceName.matches("((([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.){3}([01]?\\d\\d?|2[0-4]\\d|25[0-5]))") || deviceName.matches("((([0-9a-f]{1,4}:){7}([0-9a-f]){1,4}))") ) {	// if the name is send as IP
				if(configMap.containsKey("deviceName")) {
					configMap.put("deviceName", NetUtils.getProperDeviceName(deviceName));
				} else {
					configMap.put("name", NetUtils.getProperDeviceName(deviceName));
				}
			}
		}
	}
	
	/**
	 * Refreshes the stored credential from the new values. For types 1 and 2, SNMP targets built
	 * from it are deleted. Errors are only logged.
	 */
	private void updateCredentialData(Map<String, String> cred) {
		try {
			String credName = cred.get("credentialName");
			CredentialData credentialData = NetworkAsmModuleConfig.getCredentialsObjectMap().get(credName);
			
			if(credentialData != null) {
				credentialData.setCredentialData(new JSONObject(cred));
			}
			if(credentialData != null && (credentialData.getCredentialType() == 2 || credentialData.getCredentialType() == 1)) {
				
				SnmpTargetUtil.deleteTargetByCredName(credentialData.getCredentialName());
			} 
		} catch (Exception e) {
			EUMLog.log("NETWORK", logText+"Exception while updating credential data in updateCredentialData"+e);
		}
	}
	
	/**
	 * Saves a DHCP AD credential, only on Windows servers. The domain controller decides between
	 * update and add.
	 */
	private Properties manageDhcpADCredential(Map<String, String> configMap) {
		
		Properties prop = new Properties();
		if (!DhcpConstants.IS_WINDOWS_SERVER) {
			prop.put("manage_dhcp_ad","Failed. AD credential cannot be saved in Non-Windows Server");
			return prop;
		}
		String response = null;
		try {

			DhcpApiClient client = new DhcpApiClient("[WMSNetworkMessageProcessor] : ");
			String credName =configMap.get("credentialName"); // credential using for AD 
			boolean isUpdate = false;
			
			Map<String, JSONObject> existingADDomains = client.getSavedADDomains();

			// A domain controller already saved means update, otherwise add.
			if(existingADDomains.containsKey(configMap.get("domain_controller"))) {
				isUpdate = true;
				DhcpLogger.log(logText + "Updating AD Credential : " +credName+" | "+configMap.get("domain_controller"));
			}else {
				DhcpLogger.log(logText + "Adding AD Credential : " +credName+" | "+configMap.get("domain_controller"));
			}
			response = DhcpUtil.addUpdateADCredential(configMap,isUpdate,logText);
			
		} catch (Exception e) {
			DhcpLogger.log(logText + "Exception in manageDhcpADCredential.", e);
		}

		// Properties does not accept null values
		if (response != null) {
			prop.put("manage_dhcp_ad",response);
		}
		return prop;
	}
	
	/**
	 * Runs the OPM config auto-scale check and logs any error.
	 */
	private void triggerAutoScaleOPMConfig() {
		try {
			EUMLog.log("NETWORK",logText + "triggerAutoScaleOPMConfig: WMS received, initiating auto-scale config check.");
			OPMConfigModifier.autoScaleOPMConfig();
		} catch (Exception e) {
			EUMLog.log("NETWORK",logText + "Exception in triggerAutoScaleOPMConfig: " + e.getMessage());
			e.printStackTrace();
		}
	}
}
