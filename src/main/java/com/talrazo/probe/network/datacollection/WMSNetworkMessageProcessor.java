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

public class WMSNetworkMessageProcessor extends MessageProcessor {
    private int actionFlag = 0; //0 - Default, 1 - Non DC 2- Inventory 3 - Performance 4 -Availability 5 - Discovery
    private int postWMSFlag = 0; // 0 - Default 1- update Site24x7 id
    private boolean uploadConfigData = true;
    private boolean checkDeviceList = true;
    private boolean isMigration = false;
    private Map discoveryObj=new HashMap();  //holds the devices and options of a discovery
    private HashMap<String,String> deviceList = new HashMap<>();
    private List<String> newlyAddedDevices = new ArrayList<>();
    private HashMap<String,String> serverList = new HashMap<>();
    private int requestType = 1;
    private String logText = NetworkConstants.getMessageProcessorLogString(requestType);
    public WMSNetworkMessageProcessor(Hashtable message) {
        super(message);
    }
    
    public WMSNetworkMessageProcessor(JSONObject message) {
        super(message);
    }
    
    public WMSNetworkMessageProcessor(Hashtable message, int requestType){
        super(message);
        setLogText(requestType);	
    }
    
    public WMSNetworkMessageProcessor(JSONObject message, int requestType){
        super(message);
        setLogText(requestType);
    }
    
    private void setLogText(int requestType){
    	logText = NetworkConstants.getMessageProcessorLogString(requestType);
        this.requestType = requestType;
        // Request type 5 marks a migration. The constructors without a requestType keep type 1 and
        // its log prefix.
        isMigration = requestType == 5;
    }
    
    public Properties handleMessage() {
        EUMLog.log("NETWORK",logText +"Request Type :  " + requestCmd);
        try {
            if(keyvaluemsg.optString("REQUEST_TYPE").equals("ADDCREDENTIAL") || keyvaluemsg.optString("REQUEST_TYPE").equals("NONSNMPCREDENTIAL")){
                String agentReqId = keyvaluemsg.has("AGENT_REQUEST_ID") ? keyvaluemsg.optString("AGENT_REQUEST_ID") : null;
                Map<String, String> requestMap = getConfigMap();
                EUMLog.log("NETWORK",logText +"Add credential message received with agentRequestId : " + agentReqId + " and credential Name : "+( String ) requestMap.get("credentialName"));
            }else{
                if(keyvaluemsg.optString("REQUEST_TYPE").equals("BULKACTION")){
                    String keyValueMsgString = keyvaluemsg.toString();
                    if(keyValueMsgString.contains("ADDCREDENTIAL") || keyValueMsgString.contains("NONSNMPCREDENTIAL")){
                        EUMLog.log("NETWORK",logText +"Bulk Add Credential Call received.");
                    }else{
                        EUMLog.log("NETWORK",logText +"Bulk Action WMS: "+keyValueMsgString);
                    }
                }else if(keyvaluemsg.optString("REQUEST_SUBTYPE").equals("EXPORT_FROM_OTHER_PROVIDER")){ 
                	// Masking works on a fresh parse of the message, so the password is hidden
                	// only in the log line and the keyvaluemsg passed on to handleAction keeps its
                	// real value.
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
                    logWmsMessage(logText +"Messages Received : ", keyvaluemsg.toString());
                }
            }
        } catch(Exception je){
            // A failure while logging the request is printed and swallowed, so the action below
            // still runs.
            je.printStackTrace();
        }
    	Properties properties = new Properties();
        try {
            if("BULKACTION".equals(requestCmd)) {
                properties = bulkAction(getConfigMap());
            } else {
                properties = handleAction(getConfigMap(), requestCmd);
            }
            if(keyvaluemsg.optString("opVia").equals("adminAction")) {
               String subject = keyvaluemsg.optString("REQUEST_TYPE");
                if(keyvaluemsg.optString("REQUEST_TYPE").equals("NEWNETWORKCALL")){
                    subject = keyvaluemsg.optString("REQUEST_SUBTYPE");
                }
                if(keyvaluemsg.optString("REQUEST_TYPE").equals("BULKACTION") && keyvaluemsg.optJSONObject("BULKCONF") != null){
                    subject = keyvaluemsg.optJSONObject("BULKCONF").optString("ACTION");
                    subject = subject.equals("NEWNETWORKCALL") ? keyvaluemsg.optString("REQUEST_SUBTYPE") : subject;
                }
                // This is added before properties.toString() is taken, so the mail body and the
                // response log line below both contain the request.
                properties.put("request_wms_received_in_poller", keyvaluemsg);
                String actionDoneByRedKey = keyvaluemsg.optString("redkey");
                NetUtils.sendMailToNetworkDevelopers(subject,properties.toString(),actionDoneByRedKey);
            }
            // Runs after the action so that a postWMSFlag set while handling the request takes
            // effect.
            postWMSCall();
            logWmsMessage(logText +"Response Received : ",properties.toString());
            
            // actionFlag stays 0 unless the action set it, so most requests skip all follow-up
            // scheduling.
            if (actionFlag != 0 && requestType != 24) {
                if (HighAvailabilityUtil.isDcHappening()) {
                	
                	if(serverList.size()>0){
                		ArrayList<String> deviceNames = new ArrayList();
                		deviceNames.addAll(serverList.keySet());
                		NetworkStatusUpdater ns = new NetworkStatusUpdater(deviceNames);
                		// run() is called directly, so the status update finishes on this thread
                		// before any task is scheduled.
                		ns.run();
                	}
                	
                	if (actionFlag == 5) {
                		segregateMonTypeAndScheduleForDiscovery();
                	}
                    else if (serverList.size() > 0) {
                        switch (actionFlag) {
                            case 2: {
                                // Inventory passes a null list. Flag 3 (Performance) maps to mode
                                // 1 and flag 4 (Availability) to mode 3, both 5 s later; the same
                                // mapping applies to devices and the standby path.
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
                Properties prop = ServerAgentConstants.getAgentConfig();
                // NETWORKID is written once, only while the network module is started and only if
                // it is absent.
                if(Starter.getNetworkModuleController() != null && Starter.getNetworkModuleController().isStarted() && !prop.containsKey("NETWORKID")){
                    prop.setProperty("NETWORKID", "UPDATEDSITE24X7");
                    ServerAgentConstants.setAgentConfig(prop);
                }
            }
            
        } catch(Exception e) {
            EUMLog.log("NETWORK",logText +"Exception in Handle Message method");
            e.printStackTrace();
        }
        return properties;
    }
    
    /** Logs a WMS message. For FWA request types the sensitive fields are masked
     * unless FWA debug logging is enabled; if masking fails, the message is suppressed. */
    @SuppressWarnings("java:S1141")
    public static void logWmsMessage(String pretext, String message) {
        try {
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

            // The request type is looked up before this check, so a null or blank message only
            // logs the pretext, and any lookup failure has already been caught.
            if (message == null || message.trim().isEmpty()) {
                try { EUMLog.log("NETWORK", pretext); } catch (Exception e) {}
                return;
            }

            final String maskFailed = "<masking failed - message suppressed>";
            String printable = message;
            try {
                if (isFwaType && !NetworkObjectHolder.isFwaDebugLogsEnabled()) {
                    String masked = FwaUtil.maskSensitiveJson(message);
                    // A null result from masking logs the placeholder instead of falling back to
                    // the raw message.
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
	List<String> devicesToBeSent = null;
	// With no "devices" entry nothing is scheduled at all, not even the original discovery.
	if(discoveryObj.containsKey("devices") && discoveryObj.get("devices") != null) {
	    // This is the same list object stored in discoveryObj, so removals below also change
	    // discoveryObj before it is put back.
	    devicesToBeSent = (List<String>) discoveryObj.get("devices");

	    if(discoveryObj.get("server") == null)
	    {
		// When the request does not say whether this is a server discovery, the value is decided
		// here and kept in discoveryObj for the scheduled task.
		discoveryObj.put("server", isServerDiscovery());
	    }

	    boolean discoveryMonType = Boolean.parseBoolean(discoveryObj.get("server").toString());
	    List<String> anomalyDevice = new ArrayList();

	    RestAPIClient client = new RestAPIClient(requestType, true);
	    JSONArray deviceList = client.getDevicesList();
	    // The local deviceList shadows the field of the same name; this one is the device list
	    // returned by the REST client.
	    for(Object device : deviceList)
	    {
		JSONObject deviceJson = (JSONObject)device;

		String deviceName = deviceJson.optString("deviceName");
		String category = deviceJson.optString("category");
		// matches() needs the whole lowercased category to fit SERVER_CATEGORY, not just part of
		// it.
		boolean isASM = category.toLowerCase().matches(NetworkConstants.SERVER_CATEGORY);

		// Only devices known to the REST list whose server/device kind differs from the requested
		// kind are moved; unknown names stay in the original discovery.
		if(devicesToBeSent.contains(deviceName) && discoveryMonType != isASM)
		{
		    anomalyDevice.add(deviceName);
		    devicesToBeSent.remove(deviceName);
		}
	    }

	    if(devicesToBeSent != null && !devicesToBeSent.isEmpty())
	    {
		discoveryObj.put("devices", devicesToBeSent);
		NetworkObjectHolder.getScheduler().scheduleTask(new NetworkDiscoveryManager(discoveryObj), 30000L , 0);
	    }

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
		// The split-off discovery runs at 120 s, after the original one at 30 s. It gets the
		// opposite server flag and carries over only rule_id and discovery_rule.
		NetworkObjectHolder.getScheduler().scheduleTask(new NetworkDiscoveryManager(anomalyDiscoveryObj),120000L , 0);
	    }   
	}
    }
    private void postWMSCall(){
        switch (postWMSFlag){
            case 1: {
                updateSite24x7Id();
                break;
            }
        }
        
    }
    
    private Properties handleAction(Map<String, String> configMap, String requestCmd) throws Exception {
    	return handleAction(configMap, requestCmd, false);
    }
    
    /**
     * isBulkAction only changes how a device template is added; the other actions behave as in a
     * single call.
     */
    private Properties handleAction(Map<String, String> configMap, String requestCmd, boolean isBulkAction) throws Exception{
        boolean printAuditLog = false;
        boolean encryptionRequired = false;
        Properties prop=new Properties();
        // requestCmd must be a key of WMSCALLMAP; any other value throws here, and the exception
        // is caught and logged in handleMessage.
        int requestAction = Integer.valueOf( NetworkConstants.WMSCALLMAP.get(requestCmd));
        
        switch (requestAction) {
        case 1: {//ADDCREDENTIAL
            prop = addCredential(configMap, false);
            actionFlag = 1;
            // Only credential requests ask for the audit log to be encrypted.
            encryptionRequired = true;
            printAuditLog = true;
            break;
        } case 2: {//ADDDEVICE
            prop = addDevice(configMap);
            actionFlag = NetUtils.checkForDeviceError(keyvaluemsg, configMap, prop.toString(), actionFlag, isMigration);
            printAuditLog = true;
            break;
        } case 3: {//ADDNETWORK
            prop = addNetwork(configMap);
            NetUtils.checkForNetworkError(keyvaluemsg, deviceList, serverList);
            // Drops newly added names that are not in deviceList after the error check, so they
            // are not scheduled later.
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
            prop = deletePerformanceMonitors(configMap, Boolean.TRUE);
            actionFlag = 1;
            printAuditLog = true;
            break;
        }case 9: {//ADDDEVICETEMPLATE
            prop = addDeviceTemplate(configMap, isBulkAction, keyvaluemsg.optBoolean("SKIP_RETRY"));
            actionFlag = 1;
            printAuditLog = true;
            break;
        } case 10: {//TRANSFERPERFORMANCEMONITORS
            // Runs on the scheduler 1 s later and returns an empty result, without an audit log.
            MEOpmanagerController.getNetworkScheduler().scheduleTask(new PerformanceMonitorListSender(configMap), 1000L, 0);
            break;
        } case 11: {//ASSOCIATEDEVICETEMPLATE
            prop = associateDeviceTemplate(configMap);
            printAuditLog = true;
            break;
        } case 12: {//NEWNETWORKCALL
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
        
        // Action numbers with no matching case return empty Properties and print no audit log.
        if(printAuditLog) {
            printAuditLog(configMap, requestCmd, encryptionRequired);                    
        }
        return prop;
    }
    
    /**
     * The parameter named discoveryObj is the list passed in, not the field. Entries are removed
     * through the iterator to avoid a ConcurrentModificationException.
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

}
