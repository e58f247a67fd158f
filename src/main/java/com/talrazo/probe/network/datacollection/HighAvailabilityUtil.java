/*
 * Tracks whether this poller runs as a standby in a high-availability pair and drives its moves
 * between primary, passive standby and failover standby. Entry points such as
 * changeToStandbyPoller, doStandbyDc and removeAsStandby sync configuration from the primary, set
 * the two static flags, save the standby flag to the plugin module properties, and then activate,
 * suspend or delete local devices through RestAPIClient and the NCM and WLC helpers. Collectors
 * call canRunDataCollection, which weighs a one-shot COLLECT_DATA permit, the SYNC_IN_PROGRESS
 * guard and the flags. runStandbyDcPass runs three collector groups in parallel and blocks until
 * all of them end, so every caller of it waits for a full pass.
 */
package com.talrazo.probe.network.datacollection;

import com.manageengine.eum.agent.util.ObjectHolder;
import com.manageengine.eum.util.EUMLog;
import com.talrazo.probe.ap.dc.APDataCollector;
import com.talrazo.probe.ncm.config.NCMConfigFetcher;
import com.talrazo.probe.ncm.datacollection.NCMDataCollector;
import com.talrazo.probe.ncm.util.NCMHAUtil;
import com.talrazo.probe.network.config.NetworkAsmModuleConfig;
import com.talrazo.probe.network.startup.MEOpmanagerController;
import com.talrazo.probe.network.sync.NetworkSyncStarter;
import com.talrazo.probe.server.datacollection.ServerDataCollector;
import com.talrazo.probe.wlc.config.WLCConfigFetcher;
import com.talrazo.probe.wlc.dc.WLCDataCollector;
import com.talrazo.probe.wlc.util.WLCHAUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

public class HighAvailabilityUtil {
	
	/**
	 * True while this poller acts as a standby; changed only by setStandbyFlags and
	 * setStandbyStatus.
	 */
	private static boolean isStandby = false;
	/**
	 * Read only together with isStandby: when both are true the standby collects continuously
	 * (failover), and when isStandby is true and this is false the standby stays passive with
	 * devices suspended.
	 */
	private static boolean doDc = false;
	/**
	 * One-shot permit. runStandbyDcPass sets it just before its network and server collectors
	 * start, so canRunDataCollection returns true once even on a passive standby; getAndSet clears
	 * it on that first read.
	 */
	private static final AtomicBoolean COLLECT_DATA = new AtomicBoolean(false);
	/**
	 * Held by syncConfigFromPrimary for the whole sync, so a second sync skips and regular
	 * collection is refused while configuration is being replaced.
	 */
	private static final AtomicBoolean SYNC_IN_PROGRESS = new AtomicBoolean(false);
	
	static {
		// Only logs the starting values; real state arrives later through setStandbyStatus or
		// setStandbyFlags.
		log("[HA Util] static : isStandby=false, doDc=false");
	}

	private static void log(String message) {
		EUMLog.log("NETWORK", message);
	}

	/**
	 * On the first switch, config is synced before the flags change, the new state is saved, and
	 * then either everything is activated and a full pass of type 2 runs (failover) or everything
	 * is suspended (passive). If already standby, only doDc changes: turning failover on here
	 * activates nothing and runs no pass, which is left to startStandbyDataCollection or
	 * doStandbyDc. The returned Properties is always empty.
	 */
	public static Properties changeToStandbyPoller(boolean startDc) {
		log("[HA Util] changeToStandbyPoller : ENTER startDc=" + startDc +
				" | current isStandby=" + isStandby + " doDc=" + doDc);
		if(!isStandby) {
			log("[HA Util] changeToStandbyPoller : first-time standby switch");
			log("[HA Util] changeToStandbyPoller : Switching to standby");
			
			log("[HA Util] changeToStandbyPoller : triggering syncConfigFromPrimary()");
			// If another sync already holds the guard this returns at once, so the flags can
			// change before that other sync ends.
			syncConfigFromPrimary();
			log("[HA Util] changeToStandbyPoller : syncConfigFromPrimary() returned; setting standby" +
					" flags (standby=true, failoverDc=" + startDc + ")");
			setStandbyFlags(true, startDc);
			persistStandbyState();
			
			if(startDc) {
				log("[HA Util] changeToStandbyPoller : failover mode -> activating local devices" +
						" then running standby DC pass");
				// Null means every device: activateLocalDevices then lists all devices on the
				// poller instead of using a chosen subset.
				activateLocalDevices(null);
				runStandbyDcPass(null, 2);
			}else {
				log("[HA Util] changeToStandbyPoller : passive mode -> suspending all devices");
				suspendAllDevices();
			}
		}else {
			log("[HA Util] changeToStandbyPoller : already standby -> adjusting doDc from " +
					doDc + " to " + startDc);
			// Only doDc changes here; nothing is saved, since persistStandbyState writes only
			// ha.standby.
			doDc = startDc;
			if(!startDc) {
				log("[HA Util] changeToStandbyPoller : failover DC disabled -> suspending all devices");
				suspendAllDevices();
			}
		}
		log("[HA Util] changeToStandbyPoller : EXIT (isStandby=" + isStandby + " doDc=" + doDc + ")");
		return new Properties();
	}
	
	/**
	 * The permit is checked before the sync guard, so a pass started by runStandbyDcPass still
	 * runs even while a sync holds the guard. Example: on a passive standby (isStandby true, doDc
	 * false) with the permit set, the first call returns true and clears it, and the next returns
	 * false. With no permit and no sync, the result is isDcHappening.
	 */
	public static boolean canRunDataCollection() {
		if(COLLECT_DATA.getAndSet(false)) {
			log("[HA Util] canRunDataCollection : one-shot COLLECT_DATA flag was set -> allowing DC " +
					"(flag now reset)");
			return true;
		}
		if(SYNC_IN_PROGRESS.get()) {
			log("[HA Util] canRunDataCollection : Sync In Progress. So skipping DC");
			return false;
		}
		boolean dcHappening = isDcHappening();
		log("[HA Util] canRunDataCollection : no one-shot, no sync -> isDcHappening=" + dcHappening);
		return dcHappening;
	}
	
	public static boolean isStandBy() {
		log("[HA Util] isStandBy : returning " + isStandby);
		return isStandby;
	}
	
	public static boolean isStandByDc() {
		boolean result = isStandby && doDc;
		log("[HA Util] isStandByDc : isStandby=" + isStandby + " doDc=" + doDc + " -> " + result);
		return result;
	}
	
	public static boolean isDcHappening() {
		// False only for a passive standby; a primary (isStandby false) or a failover standby
		// gives true. Example: isStandby=true, doDc=false gives false.
		boolean result = !isStandby || (isStandby && doDc);
		log("[HA Util] isDcHappening : isStandby=" + isStandby + " doDc=" + doDc + " -> " + result);
		return result;
	}

	/**
	 * Activates all listed network devices and all NCM devices, then sets doDc so later
	 * canRunDataCollection checks pass. isStandby is left as it is, nothing is saved, and no pass
	 * runs here, so collection resumes through the regular scheduled collectors.
	 */
	public static Properties startStandbyDataCollection() {
		log("[HA Util] startStandbyDataCollection : ENTER (isStandby=" + isStandby +
				" doDc=" + doDc + ")");
		log("[HA Util] startStandbyDataCollection : Starting standby Data Collection");
		log("[HA Util] startStandbyDataCollection : activating all local devices");
		activateLocalDevices(null);
		doDc = true;
		log("[HA Util] startStandbyDataCollection : doDc set to true; EXIT");
		return new Properties();
	}

	/**
	 * Sets only isStandby and leaves doDc unchanged; the log marks it as the init-time load, the
	 * reverse of persistStandbyState. A null Boolean fails on unboxing.
	 */
	public static void setStandbyStatus(Boolean standby) {
		log("[HA Util] setStandbyStatus : setting isStandby from " + isStandby + " to " + standby +
				" (init-time load from conf)");
		isStandby = standby;
	}

	/**
	 * Runs asynchronously: it schedules a NetworkMessageSender with request 1 and handles the
	 * reply in a callback, so it returns before any device changes. The reply must be a JSON array
	 * of device names.
	 */
	public static void suspendUnwantedDevices() {
		log("[HA Util] suspendUnwantedDevices : ENTER - scheduling server device-list request");
		JSONObject sendObj = new JSONObject();
		try {
			sendObj.put("request", 1);
			MEOpmanagerController.getNetworkScheduler().scheduleTask(new NetworkMessageSender(sendObj.toString(), (response)->{
				log("[HA Util] suspendUnwantedDevices : Callback called");
				log("[HA Util] suspendUnwantedDevices : Response received is " + response);
				try {
					JSONArray devicesList = new JSONArray(response);
					Set<String> devicesInServer = new HashSet<String>();
					// A set gives quick membership checks for each poller device below.
					for(int i = 0 ; i < devicesList.length() ; i++) {
						devicesInServer.add(devicesList.getString(i));
					}
					log("[HA Util] suspendUnwantedDevices : devices in server count=" +
							devicesInServer.size());
					
					RestAPIClient client = new RestAPIClient(1, true);
					String devicesS = client.listDevices();
					JSONArray devicesInPoller = new JSONArray(devicesS);
					log("[HA Util] suspendUnwantedDevices : devices in poller count=" +
							devicesInPoller.length());
					
					List<String> devicesToActivate = new ArrayList<String>();
					List<String> devicesToSuspend = new ArrayList<String>();
					
					// Two-way diff: a device whose statusNum is not 7 is suspended when the server
					// does not list it, and a device with statusNum 7 is activated when the server
					// does list it. Example: server [a,b], poller a(7) and c(1) gives activate a
					// and suspend c; b is not on the poller and is ignored.
					for(int i = 0 ; i < devicesInPoller.length() ; i++) {
						JSONObject deviceInPoller = devicesInPoller.getJSONObject(i);
						if(deviceInPoller.getInt("statusNum") != 7) {
							if(!devicesInServer.contains(deviceInPoller.getString("deviceName"))) {
								devicesToSuspend.add(deviceInPoller.getString("deviceName"));
							}
						}else {
							if(devicesInServer.contains(deviceInPoller.getString("deviceName"))) {
								devicesToActivate.add(deviceInPoller.getString("deviceName"));
							}
						}
					}
					
					log("[HA Util] suspendUnwantedDevices : toActivate=" + devicesToActivate +
							" toSuspend=" + devicesToSuspend);
					
					// setManaged takes a comma-joined name list, so one call covers every device
					// in a list; empty lists skip the call.
					if(devicesToActivate.size() != 0) {
						log("[HA Util] suspendUnwantedDevices : activating " +
								devicesToActivate.size() + " device(s)");
						Map<String, String> manageConfig = new HashMap<String, String>();
						manageConfig.put("manage", "true");
						manageConfig.put("name", devicesToActivate.stream().collect(Collectors.joining(",")));
						client.setManaged(manageConfig);
					}
					
					if(devicesToSuspend.size() != 0) {
						log("[HA Util] suspendUnwantedDevices : suspending " +
								devicesToSuspend.size() + " device(s)");
						Map<String, String> manageConfig = new HashMap<String, String>();
						manageConfig.put("manage", "false");
						manageConfig.put("name", devicesToSuspend.stream().collect(Collectors.joining(",")));
						client.setManaged(manageConfig);
					}
					log("[HA Util] suspendUnwantedDevices : Done managing");
				} catch(Exception e1) {
					log("[HA Util] suspendUnwantedDevices : Exception in callback : " + e1);
				}
			}),0,0);
			log("[HA Util] suspendUnwantedDevices : device-list request task scheduled");
		}catch(Exception e) {
			log("[HA Util] suspendUnwantedDevices : Exception while scheduling : " + e);
			e.printStackTrace();
		}
	}

	/**
	 * Local devices are deleted only if this poller was a standby; both flags are then cleared and
	 * ha.standby=false is saved, even if deletion partly failed, because deleteLocalDevices
	 * catches its own errors.
	 */
	public static Properties removeAsStandby() {
		log("[HA Util] removeAsStandby : ENTER (isStandby=" + isStandby + " doDc=" + doDc + ")");
		if(isStandby) {
			log("[HA Util] removeAsStandby : was standby -> deleting local devices");
			deleteLocalDevices();
		}else {
			log("[HA Util] removeAsStandby : not standby -> nothing to delete");
		}
		log("[HA Util] removeAsStandby : clearing standby flags and persisting");
		setStandbyFlags(false, false);
		persistStandbyState();
		log("[HA Util] removeAsStandby : EXIT");
		return new Properties();
	}
	
	/**
	 * compareAndSet lets only one sync run; a second caller returns at once without waiting. The
	 * network sync runs on its own thread but is joined, so the NCM and WLC fetchers run after it,
	 * one after the other, on the calling thread. Each fetcher catches Throwable so one failure
	 * does not stop the other; an interrupt during the join skips both. The finally block releases
	 * the guard on every path.
	 */
	private static void syncConfigFromPrimary() {
		log("[HA Util] syncConfigFromPrimary : ENTER");
		if(!SYNC_IN_PROGRESS.compareAndSet(false, true)) {
			log("[HA Util] syncConfigFromPrimary : Network HA Sync Already in progress. So Skipping");
			return;
		}
		log("[HA Util] syncConfigFromPrimary : acquired SYNC_IN_PROGRESS; starting sync");
		try {
			log("[HA Util] syncConfigFromPrimary : starting NetworkSyncStarter (ASM/network config)");
			NetworkSyncStarter syncStarter = new NetworkSyncStarter();
			Thread syncThread = new Thread(syncStarter);
			syncThread.start();
			syncThread.join();
			log("[HA Util] syncConfigFromPrimary : NetworkSyncStarter completed");
			try{
				log("[HA Util] syncConfigFromPrimary : Syncing NCM config from server");
				new NCMConfigFetcher().run();
				log("[HA Util] syncConfigFromPrimary : NCM config sync completed");
			}catch(Throwable t){
				log("[HA Util] syncConfigFromPrimary : Exception while syncing NCM config : " + t);
			}
			try{
				log("[HA Util] syncConfigFromPrimary : Syncing WLC config from server");
				new WLCConfigFetcher().run();
				log("[HA Util] syncConfigFromPrimary : WLC config sync completed");
			}catch(Throwable t){
				log("[HA Util] syncConfigFromPrimary : Exception while syncing WLC config : " + t);
			}
		}catch(InterruptedException e ) {
			log("[HA Util] syncConfigFromPrimary : interrupted while waiting for network sync : " + e);
			e.printStackTrace();
		}finally {
			SYNC_IN_PROGRESS.set(false);
			log("[HA Util] syncConfigFromPrimary : released SYNC_IN_PROGRESS; EXIT");
		}
	}

	private static void setStandbyFlags(boolean standby, boolean failoverDc) {
		log("[HA Util] setStandbyFlags : isStandby " + isStandby + "->" + standby +
				", doDc " + doDc + "->" + failoverDc);
		isStandby = standby;
		doDc = failoverDc;
	}

	/**
	 * Reloads the plugin module properties before editing so other keys are kept, sets ha.standby
	 * from the current isStandby, stores the object back and rewrites the module conf file through
	 * NetUtils. It must run after setStandbyFlags to write the new value; doDc is never written.
	 */
	private static void persistStandbyState() {
		log("[HA Util] persistStandbyState : ENTER - persisting ha.standby=" + isStandby);
		ObjectHolder.readPluginModles();
		Properties pluginProps = ObjectHolder.getpluginModules();
		pluginProps.setProperty("ha.standby", String.valueOf(isStandby));
		ObjectHolder.pluginModules = pluginProps;
		NetUtils.changeNetworkModuleConfFile(NetUtils.propertiesToMap(ObjectHolder.pluginModules));
		log("[HA Util] persistStandbyState : Changed the PluginModules.conf with ha.standby : " + isStandby);
	}

	/**
	 * Runs three groups at once and returns only when all three threads end. Group A runs network
	 * and then server collection in order, Group B runs the WLC and AP collectors side by side,
	 * and Group C runs NCM. devices and type go only to the network and server collectors. Each
	 * group catches Throwable, so one failed group does not stop the others.
	 */
	private static void runStandbyDcPass(Map<String, String> devices, int type) {
		log("[HA Util] runStandbyDcPass : ENTER type=" + type + " devices=" +
				(devices == null ? "ALL" : devices.keySet()));
		Thread groupA = new Thread(() -> {
			try {
				log("[HA Util] runStandbyDcPass : Group A (network) starting");
				// Set right before the network collector so its canRunDataCollection check passes
				// on a passive standby.
				COLLECT_DATA.set(true);
				NetworkDataSender nds = new NetworkDataSender(devices, type);
				nds.setWaitForCompletion(true);
				Thread t = new Thread(nds);
				t.start();
				t.join();
				log("[HA Util] runStandbyDcPass : Group A network DC completed; starting server DC");
				// Set again before the server collector because the first canRunDataCollection
				// read clears the permit.
				COLLECT_DATA.set(true);
				ServerDataCollector sds = new ServerDataCollector(devices, type);
				sds.setWaitForCompletion(true);
				Thread t2 = new Thread(sds);
				t2.start();
				t2.join();
				log("[HA Util] runStandbyDcPass : Group A (network+server) completed");
			} catch (Throwable e) {
				log("[HA Util] runStandbyDcPass : Network/Server DC group failed : " + e);
			}
		});
		Thread groupB = new Thread(() -> {
			try {
				log("[HA Util] runStandbyDcPass : Group B (WLC+AP) starting");
				WLCDataCollector wlc = new WLCDataCollector();
				wlc.setForceHADc(true);
				wlc.setWaitForCompletion(true);
				Thread wlcThread = new Thread(wlc);
				wlcThread.start();
				APDataCollector ap = new APDataCollector();
				ap.setForceHADc(true);
				Thread apThread = new Thread(ap);
				// The AP thread starts before the WLC join so both run together; the group ends
				// only after both joins.
				apThread.start();
				wlcThread.join();
				log("[HA Util] runStandbyDcPass : Group B WLC DC completed");
				apThread.join();
				log("[HA Util] runStandbyDcPass : Group B (WLC+AP) completed");
			} catch (Throwable e) {
				log("[HA Util] runStandbyDcPass : WLC/AP DC group failed : " + e);
			}
		});
		Thread groupC = new Thread(() -> {
			try {
				log("[HA Util] runStandbyDcPass : Group C (NCM) starting");
				NCMDataCollector ncm = new NCMDataCollector(true);
				Thread ncmThread = new Thread(ncm);
				ncmThread.start();
				ncmThread.join();
				log("[HA Util] runStandbyDcPass : Group C (NCM) completed");
			} catch (Throwable e) {
				log("[HA Util] runStandbyDcPass : NCM DC group failed : " + e);
			}
		});
		log("[HA Util] runStandbyDcPass : starting groups A, B, C concurrently");
		groupA.start();
		groupB.start();
		groupC.start();
		// An interrupt ends the wait early; the group threads are not stopped and keep running.
		try {
			groupA.join();
			groupB.join();
			groupC.join();
			log("[HA Util] runStandbyDcPass : all groups completed; EXIT");
		} catch (InterruptedException e) {
			log("[HA Util] runStandbyDcPass : interrupted while waiting for groups : " + e);
			e.printStackTrace();
		}
	}
	
	/**
	 * Lists poller devices and suspends them all in one setManaged call with a comma-joined name
	 * list, then suspends NCM devices. The list is parsed only when it starts with '[', so null,
	 * empty or error text skips the network step; NCM suspension runs in every case. WLC devices
	 * are not touched here.
	 */
	public static void suspendAllDevices() {
		log("[HA Util] suspendAllDevices : Suspending all devices");
		RestAPIClient client = new RestAPIClient(1, true);
		String deviceList = client.listDevices();
		if(deviceList != null && !deviceList.isEmpty() && deviceList.charAt(0) == '[') {
			try {
				JSONArray devices = new JSONArray(deviceList);
				List<String> deviceNames = new LinkedList<String>();
				for(int i = 0 ; i < devices.length() ; i++) {
					String deviceName = devices.getJSONObject(i).optString("deviceName");
					deviceNames.add(deviceName);
				}
				if(!deviceNames.isEmpty()) {
					log("[HA Util] suspendAllDevices : suspending " + deviceNames.size() +
							" network device(s)");
					log("[HA Util] suspendAllDevices : device names = " + deviceNames);
					Map<String, String> manageConfig = new HashMap<String, String>();
					manageConfig.put("manage", "false");
					manageConfig.put("name", deviceNames.stream().collect(Collectors.joining(",")));
					client.setManaged(manageConfig);
				} else {
					log("[HA Util] suspendAllDevices : no network devices to suspend");
				}
			} catch (Exception e) {
				log("[HA Util] suspendAllDevices : Exception while suspending network devices : " + e);
			}
		} else {
			log("[HA Util] suspendAllDevices : device list empty/invalid, skipping network suspend");
		}
		log("[HA Util] suspendAllDevices : suspending all NCM devices");
		NCMHAUtil.suspendAllNCMDevices();
		log("[HA Util] suspendAllDevices : EXIT");
	}
	
	/**
	 * Deletes one device per deleteDevice call and collects the names in a set, which is then
	 * passed to NetworkAsmModuleConfig so their saved config goes too. An exception part way
	 * through skips that config cleanup. NCM and WLC deletion run whatever happened to the network
	 * devices.
	 */
	private static void deleteLocalDevices() {
		log("[HA Util] deleteLocalDevices : Deleting all devices due to remove standby call");
		
		RestAPIClient client = new RestAPIClient(1, true);
		String deviceList = client.listDevices();
		if(deviceList != null && !deviceList.isEmpty() && deviceList.charAt(0) == '[') {
			HashSet<String> deviceNames = new HashSet<String>();
			try {
				JSONArray devices = new JSONArray(deviceList);
				log("[HA Util] deleteLocalDevices : " + devices.length() + " device(s) to delete");
				for (int i = 0; i < devices.length(); i++) {
				    String deviceName = devices.getJSONObject(i).optString("deviceName");
				    log("[HA Util] deleteLocalDevices : Deleting device " + deviceName);
				    HashMap<String, String> configMap = new HashMap<String, String>();
					configMap.put("deviceName", deviceName);
					client.deleteDevice(configMap);
					deviceNames.add(deviceName);
				}
				if(!deviceNames.isEmpty()) {
					log("[HA Util] deleteLocalDevices : Deleted all devices present in poller." +
							" Devices deleted = " + deviceNames);
					log("[HA Util] deleteLocalDevices : Removing the deleted devices config from " +
							"networkAsmConfig json file.");
					NetworkAsmModuleConfig.deleteDeviceData(deviceNames.toArray(new String[0]));
				}
				
			}catch(Exception e) {
				log("[HA Util] deleteLocalDevices : Exception while deleting network devices : " + e);
				e.printStackTrace();
			}
		} else {
			log("[HA Util] deleteLocalDevices : device list empty/invalid, skipping network delete");
		}
		log("[HA Util] deleteLocalDevices : deleting NCM devices and clearing WLC caches");
		NCMHAUtil.deleteAllNCMDevices();
		WLCHAUtil.deleteAllWLCDevices();
		log("[HA Util] deleteLocalDevices : Deleted all devices present in poller.");
	}
	
	/**
	 * With a map, only its keys are activated, one setManaged call per device, and then all WLC
	 * devices; map values are unused. With null, every listed network device is activated in one
	 * call and WLC is not touched. Either way all NCM devices are then activated.
	 */
	private static void activateLocalDevices(Map<String, String> devices) {
		log("[HA Util] activateLocalDevices : ENTER (" +
				(devices == null ? "ALL devices" : (devices.size() + " selected device(s)")) + ")");
		if(devices != null) {
			log("[HA Util] activateLocalDevices : Activating selected devices");
			RestAPIClient client = new RestAPIClient(1, true);
			devices.keySet().forEach((key) -> {
				log("[HA Util] activateLocalDevices : activating device " + key);
				Map<String, String> configMap = new HashMap<String, String>();
				configMap.put("manage", "true");
				configMap.put("name", key);
				client.setManaged(configMap);
			});

			log("[HA Util] activateLocalDevices : activating all WLC devices");
			WLCHAUtil.activateAllWLCDevices();
		} else {
			log("[HA Util] activateLocalDevices : no selected list -> activating all local devices");
			activateAllLocalDevices();
		}
		log("[HA Util] activateLocalDevices : activating all NCM devices");
		NCMHAUtil.activateAllNCMDevices();
		log("[HA Util] activateLocalDevices : EXIT");
	}
	
	/**
	 * Same '[' check and single comma-joined setManaged call as suspendAllDevices, but with manage
	 * set to true; errors are logged and swallowed.
	 */
	private static void activateAllLocalDevices() {
		log("[HA Util] activateAllLocalDevices : Activating all the devices (local)");
		RestAPIClient client = new RestAPIClient(1, true);
		String deviceList = client.listDevices();
		if(deviceList != null && !deviceList.isEmpty() && deviceList.charAt(0) == '[') {
			try {
				JSONArray devices = new JSONArray(deviceList);
				List<String> deviceNames = new LinkedList<String>();
				for(int i = 0 ; i < devices.length() ; i++) {
					String deviceName = devices.getJSONObject(i).optString("deviceName");
					deviceNames.add(deviceName);
				}
				if(!deviceNames.isEmpty()) {
					log("[HA Util] activateAllLocalDevices : activating " + deviceNames.size() +
							" device(s)");
					Map<String, String> manageConfig = new HashMap<String, String>();
					manageConfig.put("manage", "true");
					manageConfig.put("name", deviceNames.stream().collect(Collectors.joining(",")));
					client.setManaged(manageConfig);
				} else {
					log("[HA Util] activateAllLocalDevices : no devices to activate");
				}
			} catch (Exception e) {
				log("[HA Util] activateAllLocalDevices : Exception while activating devices : " + e);
			}
		} else {
			log("[HA Util] activateAllLocalDevices : device list empty/invalid, nothing to activate");
		}
	}

	/**
	 * Reads the optional DEVICE_LIST object into a name map; when it is missing or fails to parse,
	 * null is passed on, meaning all devices. This path always syncs first and uses type 2.
	 * Example: {"DEVICE_LIST":{"r1":"x"}} activates and collects only r1.
	 */
	public static Properties doStandbyDc(JSONObject keyvaluemsg) {
		log("[HA Util] doStandbyDc(json) : ENTER msg=" + keyvaluemsg);
		Map<String, String> devicesList = null;
		try {
			if(keyvaluemsg != null && keyvaluemsg.has("DEVICE_LIST")) {
				devicesList = NetUtils.jsonToMap(keyvaluemsg.getJSONObject("DEVICE_LIST"));
				log("[HA Util] doStandbyDc(json) : parsed DEVICE_LIST -> " + devicesList.keySet());
			} else {
				log("[HA Util] doStandbyDc(json) : no DEVICE_LIST in message -> all devices");
			}
		} catch(Exception e) {
			log("[HA Util] doStandbyDc(json) : Exception parsing DEVICE_LIST : " + e);
		}
		doStandbyDc(devicesList, true);
		log("[HA Util] doStandbyDc(json) : EXIT");
		return new Properties();
	}
	
	/**
	 * Uses type 2, which the log calls COLLECT_DATA_ALL_FULL, and keeps the caller's sync choice.
	 */
	public static Properties doStandbyDc(Map<String, String> devicesList, boolean syncNeeded) {
		log("[HA Util] doStandbyDc(devices, syncNeeded=" + syncNeeded +
				") : delegating with type=COLLECT_DATA_ALL_FULL");
		return doStandbyDc(devicesList, 2, syncNeeded);
	}
	
	/**
	 * Keeps the caller's type and never syncs.
	 */
	public static Properties doStandbyDc(Map<String, String> devicesList, int type) {
		log("[HA Util] doStandbyDc(devices, type=" + type + ") : delegating with syncNeeded=false");
		return doStandbyDc(devicesList, type, false);
	}
	
	/**
	 * Steps run in order: optional sync, activation, a blocking pass, then on a passive standby a
	 * full suspend that also covers devices just activated here. On a primary or failover standby
	 * devices stay active after the pass.
	 */
	public static Properties doStandbyDc(Map<String, String> devicesList, int type, boolean syncNeeded) {
		log("[HA Util] doStandbyDc : ENTER type=" + type + " syncNeeded=" + syncNeeded +
				" devices=" + (devicesList == null ? "ALL" : devicesList.keySet()) +
				" (isStandby=" + isStandby + " doDc=" + doDc + ")");
		if(syncNeeded) {
			log("[HA Util] doStandbyDc : syncNeeded=true -> syncing config from primary");
			syncConfigFromPrimary();
		}
		log("[HA Util] doStandbyDc : activating devices");
		activateLocalDevices(devicesList);
		log("[HA Util] doStandbyDc : running standby DC pass");
		runStandbyDcPass(devicesList, type);
		if(isStandby && !doDc) {
			log("[HA Util] doStandbyDc : passive standby -> re-suspending all devices after one-shot pass");
			suspendAllDevices(); //To make sure that devices are in suspend state in passive state.
		}
		log("[HA Util] doStandbyDc : EXIT");
		return new Properties();
	}
}
