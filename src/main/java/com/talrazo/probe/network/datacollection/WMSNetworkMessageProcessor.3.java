package com.talrazo.probe.network.datacollection;
import com.manageengine.eum.agent.commframework.MessageProcessor;
import com.manageengine.eum.agent.commframework.NetworkFileDownloader;
import com.manageengine.eum.agent.util.ObjectHolder;
import com.manageengine.eum.util.EUMLog;
import com.talrazo.probe.fwa.util.FwaActionService;
import com.talrazo.probe.network.config.NetworkAsmDeviceConfig;
import com.talrazo.probe.network.config.NetworkAsmModuleConfig;
import com.talrazo.probe.network.startup.MEOpmanagerController;
import com.talrazo.probe.network.startup.NetworkLogger;
import com.talrazo.probe.network.startup.NetworkModuleUpgradeProcessor;
import com.talrazo.probe.network.startup.NetworkObjectHolder;
import com.talrazo.probe.network.statuspoll.DeviceInventoryDataCollector;
import com.talrazo.probe.network.sync.NetworkAsmSyncProcessor;
import com.talrazo.probe.network.sync.NetworkAsmSyncUtil;
import com.talrazo.probe.network.sync.ValidateDeviceConfigInOpm;
import com.talrazo.probe.network.trap.TrapMonitorUtil;
import com.talrazo.probe.server.datacollection.ServerDataCollector;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import org.json.JSONObject;

public class WMSNetworkMessageProcessor extends MessageProcessor {
	
	private Properties addTrapProcessor(Map<String, String> configMap) {
		String logConstant = isMigration ? "NETWORK_MIGRATION" : "NETWORK";
		Properties prop = new Properties();
		RestAPIClient client = new RestAPIClient(requestType, true);
		configMap.replace("description", "-");
		String trapname = "";
		if(configMap.containsKey("trapParserName"))
			trapname=configMap.get("trapParserName");
		configMap=TrapMonitorUtil.deletemultiTrapOidProcessor(configMap,requestType);
		String trapoid="";
		if(configMap.containsKey("multitrapoid")) {
			trapoid=configMap.get("multitrapoid");
		}else {
			trapoid=configMap.get("trapoid");
		}
		//create list of oids from string
		List<String> trapoidList = Arrays.asList(trapoid.split(","));
		configMap.remove("multitrapoid");
		if(null!=trapoidList && trapoidList.size()>0) {
			for (int i=0; i<trapoidList.size(); i++){
				if(i==0)
					configMap.put("trapParserName",trapname);
				else
					configMap.put("trapParserName",trapname+"--"+i);
				configMap.put("oid",trapoidList.get(i).toString());
				String result = client.addTrapProcessor(configMap);		
				EUMLog.log(logConstant, logText + "Adding Trap Processor : " + configMap.get("trapParserName") + " | Result : " + result.trim());
				if(result.contains("5000") || result.contains("Trap Processor already exists")) {
					result = client.editTrapProcessor(configMap);
					EUMLog.log(logConstant, logText + "Trap Processor already exists. So editing it. Result : " + result.trim());
				}
			}
		}
	
		prop.put("result", "Trap processor added successfully - " + configMap.get("trapParserName"));
		TrapMonitorUtil.updateTrapConfig(null, "TRAP_MONITORS");
		return prop;
	}
	
	private Properties editTrapProcessor(Map<String, String> configMap) {
		return TrapMonitorUtil.editUpdateTrapProcessors(configMap, false, 1, NetworkConstants.getMessageProcessorLogString(requestType), true);
	}
	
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
	
	private void syncTrapSettings(Map<String, String> configMap) {
		String logConstant = isMigration ? "NETWORK_MIGRATION" : "NETWORK";
		Properties prop = new Properties();
		RestAPIClient client = new RestAPIClient(requestType,true);
		if(client.isApiResponseChangedOPM) {
			EUMLog.log(logConstant, logText + "syncTrapSettings called");
			TrapMonitorUtil.syncTrapSettings(configMap,requestType); 
		}
	}
	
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

	

	
	private Properties upgradeOpm() {
		Properties prop = new Properties();
		new NetworkModuleUpgradeProcessor().run();
		prop.put("result", "OPM Upgrade completed.");
		return prop;
	}
	
	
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
			charactersInPlainText[i] = (char) enc;
		}
		return String.valueOf(charactersInPlainText);
	}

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
	
	private Properties reDownloadOPM() {
		Properties response = new Properties();
		if (NetworkObjectHolder.getModuleCurrentStatus()) {
			EUMLog.log("NETWORK", " [ REDOWNLOADOPM ] : OPM is up. So it is not redownloaded");
			response.put("Status", "Success");
			return response;
		}
		NetworkObjectHolder.lockNetworkModule(30 * 60);
		EUMLog.log("NETWORK", " [ REDOWNLOADOPM ] : Redownloading opm");
		String networkHomePath = System.getProperty("eum.home") + File.separator + ObjectHolder.getpluginModules().getProperty("OPM.homeDir");
		File networkHome = new File(networkHomePath);
		File networkHomeRenamed = new File(networkHomePath + "_old");
		if(networkHomeRenamed.exists()) {
			EUMLog.log("NETWORK", " [ REDOWNLOADOPM ] : Deleting the network(plus)_old folder");
			NetUtils.deleteFolder(networkHomeRenamed);
		}
		boolean downloadDone = false;
		CommandExecutor executor = NetUtils.getCommandObject();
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
			Object temp = ObjectHolder.getpluginModules().get("OPM.maxDownloadTime");
			if (Objects.nonNull(temp)) {
				int maxDownloadTime = Integer.parseInt((String) temp);
				dataDownloader.setMaxDownloadTimeInSeconds(TimeUnit.MINUTES.toSeconds(maxDownloadTime));
			}
			dataDownloader.run();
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
		addDeviceConfig.put("credentialName",configMap.get("credentialString"));
		String deviceType = configMap.getOrDefault("type", "unknown");
		if(!deviceType.isEmpty() && !deviceType.equalsIgnoreCase("unknown")) {
			addDeviceConfig.put("type", deviceType);
		}
		try {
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
			if(NetworkObjectHolder.resyncUsingIpAddress && configMap.containsKey("deviceIpAddress")) {
				addDeviceConfig.put("deviceName",configMap.get("deviceIpAddress"));
				EUMLog.log("NETWORK", logText + "Device Ip address available for resync - " + configMap.get("deviceIpAddress"));
				configMap.remove("deviceIpAddress");
			}
			prop = addDevice(addDeviceConfig);
			deviceName = prop.containsKey("opmDeviceName") ? prop.getProperty("opmDeviceName") : deviceName; 
			EUMLog.log("NETWORK", logText + "Adding device : " + prop.toString());
			if (addDeviceConfig.containsKey("type")) {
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
			if(NetworkObjectHolder.autoRediscoverInterfacesDisabled) {
				suspendAndActivateInterfaces(deviceName);
			}
			Set<String> deviceSet = new HashSet<>();
			deviceSet.add(deviceName);
			NetworkObjectHolder.getScheduler().scheduleTask(new NetworkSchedulers( "DEVICEFEATURELIST", deviceSet), NetworkObjectHolder.featureDefaultSchedulerDelay, 0L);
			if (configMap.containsKey("isASM")) {
				HashMap<String, String> processConfig = new HashMap<>();
				processConfig.put("deviceName", deviceName);
				addProcess(processConfig);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void suspendAndActivateInterfaces(String deviceName){
		try{
			if (NetworkAsmModuleConfig.getNetworkAsmDeviceConfigMap().containsKey(deviceName)) {
				NetworkAsmDeviceConfig deviceConfig = NetworkAsmModuleConfig.getNetworkAsmDeviceConfigMap().get(deviceName);
				new NetworkAsmSyncProcessor().syncInterfaces(deviceConfig);
			}
		}
		catch(Exception e){}
	}
	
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
	
	
	private boolean uploadConfigData = true;
	
	
	private boolean isMigration = false;
	
	private int requestType = 1;

	private String logText = NetworkConstants.getMessageProcessorLogString(requestType);
	
	
	private boolean isBackupUploadNeeded() {
		if (!uploadConfigData) {
			return false;
		} 
		else if (requestType == 1) {
			return true;
		}
		return false;
	}
}
