package com.talrazo.probe.network.datacollection;
import com.manageengine.eum.agent.commframework.MessageProcessor;
import com.manageengine.eum.util.EUMLog;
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
import com.talrazo.probe.network.startup.MEOpmanagerController;
import com.talrazo.probe.network.startup.NetworkObjectHolder;
import com.talrazo.probe.network.sync.NetworkAsmSyncProcessor;
import com.talrazo.probe.network.sync.NetworkSyncStarter;
import com.talrazo.probe.network.syslog.SysLogController;
import com.talrazo.probe.network.trap.TrapMonitorUtil;
import com.talrazo.probe.network.wlc.WLCUtil;
import com.talrazo.probe.server.util.ServerUtil;
import com.talrazo.probe.storage.util.StorageUtil;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import org.json.JSONArray;
import org.json.JSONObject;

public class WMSNetworkMessageProcessor extends MessageProcessor {

	private int actionFlag = 0;
	private boolean uploadConfigData = true;
	private boolean checkDeviceList = true;
	private boolean isMigration = false;
	private HashMap<String, String> serverList = new HashMap<>();
	/**
	 * This initializer runs after the superclass constructor, so it sees the requestType set at
	 * construction time and not any later change.
	 */
	private String logText = NetworkConstants.getMessageProcessorLogString(requestType);

	/**
	 * Dispatches a WMS sub-request command to its handler, using the action code
	 * mapped to the command in NetworkConstants.WMSSUBCALLMAP.
	 */
	private Properties handleNewNetworkCalls(Map<String, String> configMap, String subRequestCmd) throws Exception {
		// The audit log is written only by cases that set this flag, and only after their handler
		// returns. A handler that throws skips it.
		boolean printAuditLog = false;
		boolean encryptionRequired = false;
		// Cases that only trigger an action return this empty Properties unchanged.
		Properties prop = new Properties();
		// A command missing from WMSSUBCALLMAP makes this conversion throw before the switch, so
		// such a command never reaches the default branch. The default branch only sees codes that
		// are mapped but have no case here.
		int subRequestAction = Integer.valueOf(NetworkConstants.WMSSUBCALLMAP.get(subRequestCmd));
		switch (subRequestAction) {
			case 1: {
				prop = sendData("CONFIG");
				// uploadConfigData and actionFlag are instance state, so values set by one message
				// remain for later ones on this instance.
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
				syncPoller(configMap);
				break;
			}
			case 17: {
				// The API path and HTTP method come from the raw message, not from configMap.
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
				Layer2MapUtil.addOrEditMap(configMap);
				break;
			}
			// Commands 27 and 28 share the same add-or-edit handler.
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
				addTrapProcessor(configMap);
				break;
			}
			case 33: {
				editTrapProcessor(configMap);
				break;
			}
			case 34: {
				deleteTrapProcessor(configMap);
				break;
			}
			case 35: {
				TrapMonitorUtil.updateTrapConfig(configMap);
				break;
			}
			case 36: {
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
				prop = manageNonSnmpCredentials(configMap, keyvaluemsg.optString("CREDENTIAL_TYPE"),
						keyvaluemsg.optString("EXISTING_CREDENTIALS_LIST", "{}"));
				// The credential sync runs only when the handler's reply includes
				// "sync_credentials".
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
				// Calling run() directly executes the task on this thread, so the case returns
				// only after it finishes.
				new NetworkSchedulers("REDISCOVERINTERFACES").run();
				break;
			}
			case 69: {
				// A missing "sync_type" defaults to 0. A non-numeric value throws here.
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
				// This case passes the decrypted configuration, not configMap.
				prop = CompetitorExportHandler.doExportFromOtherProvider(getDecryptedConfig());
				break;
			}
			case 121: {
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

			default:
				EUMLog.log("NETWORK", logText + "Unknown WMS Message.");
				break;
		}

		if (printAuditLog) {
			printAuditLog(configMap, subRequestCmd, encryptionRequired);
		}
		return prop;
	}

	private void handlePollerGroupHA() {
		EUMLog.log("NETWORK", logText + "Poller Group HA sync triggered.");
		// These steps run in sequence on this thread: the poller-group network sync finishes
		// before the NCM fetch starts.
		new NetworkSyncStarter(NetworkSyncStarter.SyncMode.POLLER_GROUP).run();
		EUMLog.log("NETWORK", logText + "Network sync for Poller Group HA completed.");
		new NCMConfigFetcher().run();
		EUMLog.log("NETWORK", logText + "NCM sync for Poller Group HA completed.");
	}

	private void handleSysLogModule() {

		try {
			EUMLog.log("NETWORK", "handleSysLogModule method called : ");

			// A failed shutdown is only logged, so a restart is still attempted afterwards. When
			// monitoring is disabled, this method only stops the module.
			try {
				EUMLog.log("NETWORK", "Going to shutdown SysLog module");
				SysLogController.shutdownModule();
			} catch (Exception e) {
				// The log records the enabled flag, not the exception.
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

	private Properties debugDeviceConfigSync(Map<String, String> configMap) {
		Properties prop = new Properties();
		try {
			String deviceName = configMap.get("deviceName");
			// The fallback request id lets the result be posted even without "requestId".
			// deviceName may still be null here.
			String requestId = configMap.containsKey("requestId")
					? configMap.get("requestId")
					: "DEBUG_DEVICE_CONFIG_SYNC";
			JSONObject result = DebugHelper.debugDeviceConfigSync(deviceName);
			prop.setProperty("result", result.toString());
			NetUtils.setResultInServer(requestId, result.toString(), deviceName);
		} catch (Exception e) {
			EUMLog.log("NETWORK", "Exception in debugDeviceConfigSync: " + e.getMessage());
			// The failure is reported under the same request id, so the requester receives an
			// error result instead of nothing. The inner catch keeps a failure in this report from
			// hiding the original exception.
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

	public void doPartialSync(Map<String, String> configMap) {
		try {
			JSONObject configFromServer = new JSONObject(configMap);
			// Each top-level value must be a string holding a JSON object. If an entry fails to
			// parse, it is logged and left unconverted, and the remaining keys are still
			// processed.
			configFromServer.keys().forEachRemaining( key1 ->{
				String keyString = key1.toString();
				try {
					JSONObject detailsObj = new JSONObject(configFromServer.getString(keyString));
					if (keyString.equals("templates")) {
						Iterator<?> detailsIt = detailsObj.keys();
						while(detailsIt.hasNext()) {
							String templateName = detailsIt.next().toString();
							// Each template is rewritten in place: the string "perfcounters"
							// becomes the array "perfmons", and the key becomes "name". For
							// example, {"T1":"{\"perfcounters\":\"[]\",\"templateId\":5}"} becomes
							// {"T1":{"perfmons":[],"name":"T1"}}.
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
					// Putting a value back under a key that already exists only replaces it, so
					// this does not change the key set being iterated.
					configFromServer.put(keyString, detailsObj);
				} catch (Exception e) {
					e.printStackTrace();
				}
			});
			// The flag is stored with the rest of the data, and the data is stored before any of
			// the syncs below are started. During the loop, "full_sync" and any other unlisted key
			// match no branch and start no sync.
			configFromServer.put("full_sync", false);
			NetworkAsmModuleConfig.setData(configFromServer);
			// Keys are visited in JSONObject order, so the order of these syncs is not fixed.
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

	public Properties updateDeviceCredential(Map<String, String> configMap) {
		// The device is dropped from these validation sets before the password update is sent,
		// even if that update then fails.
		SwitchStackUtil.removeFromStackPerfmonsValidatedList(configMap.get("name"));
		WLCUtil.removeFromWLCPerfmonsValidatedList(configMap.get("name"));
		ServerUtil.serverPerfMonsValidation.remove(configMap.get("name"));
		return genericDirectQueryToOPM(configMap, "/api/json/device/updateDevicePassword", "POST", true);
	}

	private Properties changeToStandby(Map<String, String> configMap) {
		// Only the exact string "true" selects true. A missing key or any other value selects
		// false.
		if (configMap.containsKey("dc") && configMap.get("dc").equals("true"))
			return HighAvailabilityUtil.changeToStandbyPoller(true);
		else
			return HighAvailabilityUtil.changeToStandbyPoller(false);
	}

	public Properties addProcess(Map<String, String> configMap) {
		Properties prop = null;
		try {
			String deviceName = configMap.get("deviceName");
			String deviceProtocol = ServerUtil.getDeviceProtocol(deviceName);
			// This changes the caller's map, so later readers of configMap see the "protocol"
			// entry.
			configMap.put("protocol", deviceProtocol);
			// This waits 60 000 ms (1000 * 60) on the thread handling the message, so the whole
			// dispatch call is held for at least a minute.
			Thread.sleep(1000 * 60);
			HashMap<String, String> processConfig = new HashMap<>();
			// A device with no stored process configuration is synced with an empty string.
			processConfig.put(deviceName, (String) NetworkAsmModuleConfig.getNetworkAsmProcessesSyncConfigMap().getOrDefault(deviceName, ""));
			ServerUtil.syncProcesses(processConfig, false);
			String s247id = NetworkAsmModuleConfig.getSite24x7IdForDevice(deviceName);
			// actionFlag and serverList are updated only when every step above succeeds.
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
			// If ServerUtil.addService returned before a later step threw, its Properties are kept
			// and the "result" entry is overwritten.
			if (prop == null) {
				prop = new Properties();
			}
			prop.put("result", "Exception in addService :" + NetworkConstants.sanitizeMailDO(configMap));
		}
		return prop;
	}

}
