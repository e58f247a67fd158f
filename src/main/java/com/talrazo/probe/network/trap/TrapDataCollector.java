/*
 * Gathers pending trap events, turns each valid one into a JSON record grouped by source, and
 * writes those records and per-device details into two paired files that are handed to zipping for
 * upload. collectData is the entry point, also reached through run: it checks module status and
 * trap configuration, loops over batches, updates alerted-entity state and the stored last event
 * id, then calls collectDevicesData. collectDevicesData reads the deviceNames set filled during
 * that loop. It fills deviceDetailsMap through loadRequiredDeviceDetails and addToDeviceDetails.
 * The fields are per-instance state rewritten on every pass.
 */
package com.talrazo.probe.network.trap;

import com.manageengine.eum.util.EUMLog;
import com.talrazo.probe.network.config.NetworkAsmModuleConfig;
import com.talrazo.probe.network.datacollection.FilterData;
import com.talrazo.probe.network.datacollection.NetUtils;
import com.talrazo.probe.network.datacollection.NetworkConstants;
import com.talrazo.probe.network.datacollection.PollingValidator;
import com.talrazo.probe.network.datacollection.RestAPIClient;
import com.talrazo.probe.network.file.uploader.config.FileUploaderConfig;
import com.talrazo.probe.network.startup.NetworkObjectHolder;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;


public class TrapDataCollector implements Runnable {
	/**
	 * Selects the mode. Alert mode maintains the alerted-entity set and the alert event id and
	 * also prepares unsolicited-trap zips, while the other mode counts trap usage per s247id.
	 */
	private boolean isAlertDC;
	private Long collectionTime = null;	
	HashSet<String>  deviceNames = null;
	HashMap<String, HashMap<String,String>> deviceDetailsMap=null;
	RestAPIClient client=null;

	public TrapDataCollector(boolean isAlertDC){
		this.isAlertDC = isAlertDC;
	}
	
	public void collectData(){
		if (!NetworkObjectHolder.getModuleStatus()) {
			EUMLog.log("TRAPDC","[TrapDataCollector] : TRAP DC ignored as OPM is not running");	
			return;
		} 
		
		// Re-initializes when the configuration was never loaded or when its init time fails the
		// 60 check of isTimeDifferenceValid; the second test below catches an initialization that
		// still failed.
		if (!TrapMonitorUtil.isTrapDCInitialized() || !NetworkObjectHolder.isTimeDifferenceValid(TrapMonitorUtil.trapDCInitTime,60)) {
			TrapMonitorUtil.initializeTrapConf();
		}
		
		if (!TrapMonitorUtil.isTrapDCInitialized()) {
			EUMLog.log("TRAPDC","[TrapDataCollector] : TRAP DC ignored as TrapDCConf is not Initialized");	
			return;
		}
		if (!TrapConfig.isTrapConfigInitialized()) {
			EUMLog.log("TRAPDC","[TrapDataCollector] : TRAP DC ignored as TrapConfing is not initialized. Going to schedule UpdateTrapConfig");
			// A missing TrapConfig only schedules an update and skips this run, so collection
			// resumes on a later call.
			TrapMonitorUtil.updateTrapConfig(null,"TRAP_MONITORS");
			return;
		} 
		
		// The loop ends early only through the return on an empty batch; otherwise it makes
		// getTrapEventMaxAttempts passes, each with its own collectionTime and file names.
		for (int attempt = 1; attempt <= NetworkObjectHolder.getTrapEventMaxAttempts(); attempt++) {
			collectionTime = System.currentTimeMillis();
			long serverPollerOffset = NetworkObjectHolder.getServerPollerOffset();
			// Shifts local time by the poller offset, e.g. collectionTime 1000 with offset -200
			// gives 800; this value is the suffix that pairs the trap and device files of one
			// pass.
			long serverOffsetCTime = collectionTime + serverPollerOffset;
			// Reset per pass so collectDevicesData only sees sources from this pass's traps.
			deviceNames = new HashSet<>();
			JSONObject trapList = new JSONObject();
			try {
				TrapConfig.loadS247KeyDeviceNameMaps();
				JSONArray traps = TrapMonitorUtil.getLatestEvents(null, isAlertDC, TrapMonitorUtil.getAlertedEntites());
				if (traps == null || traps.length() <= 0) {
					// Returning inside try still runs the finally block, so alert mode prepares
					// the unsolicited zip even when no traps came back.
					return;
				}
				// Starts from the stored id and only moves up. Invalid traps raise it too, because
				// the check comes before isValidTrap.
				long latestEventId = TrapMonitorUtil.getLatestEventId(isAlertDC);
				EUMLog.log("TRAPDC", "[TrapDataCollector] : TRAP(isAlertDC:" + isAlertDC + ") DC :"
						+ collectionTime + ", processing from eventId: " + latestEventId + " for next "
						+ traps.length() + " trap(s)");
				if (NetworkObjectHolder.isTrapDCLoggingEnabled()) {
					EUMLog.log("TRAPDC", "[TrapDataCollector] : AlertedEntites before dc: "
							+ TrapMonitorUtil.getAlertedEntites());
				}
		
				TrapConfig.loadIpToHostMap();
				for (int i = 0; i < traps.length(); i++) {
					JSONObject trapData = traps.getJSONObject(i);
					// Per-trap try: a failing trap is logged and skipped without dropping the
					// batch, though its event id may already have raised latestEventId.
					try {
						if (!trapData.isEmpty()) {
							String text = trapData.optString("text");
						}
						TrapMessage trapMsg = new TrapMessage(trapData);

						if (trapMsg.getEventId() > latestEventId) {
							latestEventId = trapMsg.getEventId();
						}

						if (trapMsg.isValidTrap()) {
							String source = trapMsg.getSource();
							JSONObject trap = new JSONObject();
							trap.put("eventId", trapMsg.getEventId());
							trap.put("isAlertDC", isAlertDC);
							trap.put("isDeviceLimitAlertTrap", trapMsg.isDeviceTrapLimitAlert());
							trap.put("trapNewFlow", "true");
							trap.put("name", trapMsg.getTrapName());
							trap.put("s247id", trapMsg.getS247ID());
							trap.put("source", source);
							// A trap time of "5000" with offset 300 is stored as "5300"; a
							// non-numeric time throws into the per-trap catch and the trap is
							// dropped.
							long ttime = Long.parseLong(trapMsg.getTrapTime()) + serverPollerOffset;
							trap.put("ttime", String.valueOf(ttime));
							trap.put("varbinds", trapMsg.getVarbinds());

							// Severity and severityStr first hold the raw value and are replaced
							// only when the matching map has that key.
							String trapSeverity = trapMsg.getTrapSeverity();
							trap.put("severity", trapSeverity);
							String trapEntity = trapMsg.getTrapEntity();
							trap.put("entity", trapEntity);
							if (NetworkConstants.TRAP_SEVERITY_MAP.containsKey(trapSeverity)) {
								trap.put("severity", NetworkConstants.TRAP_SEVERITY_MAP.get(trapSeverity));
							}
							trap.put("severityStr", trapSeverity);
							if (NetworkConstants.TRAP_SEVERITY_STATUS_STR_MAP.containsKey(trapSeverity)) {
								trap.put("severityStr", NetworkConstants.TRAP_SEVERITY_STATUS_STR_MAP.get(trapSeverity));
							}

							// trapList maps each source to an array of its traps, so one device
							// with three traps yields one key holding three entries.
							if (trapList.has(source)) {
								trapList.getJSONArray(source).put(trap);
							} else {
								trapList.put(source, new JSONArray().put(trap));
							}

							// Log mode counts a non-limit trap against its s247id. In alert mode,
							// or for a limit alert, a severity other than "5" adds the entity if
							// absent, and severity "5" removes it if present.
							if (!isAlertDC && !trapMsg.isDeviceTrapLimitAlert() && !trapMsg.isPollerTrapLimitAlert()) {
								TrapConfig.increaseTrapUsedCount(trapMsg.getS247ID());
							} else if (!"5".equals(trapSeverity) && !TrapMonitorUtil.getAlertedEntites().contains(trapEntity)) {
								TrapMonitorUtil.addToAlertedEntites(trapEntity);
							} else if ("5".equals(trapSeverity) && TrapMonitorUtil.getAlertedEntites().contains(trapEntity)) {
								TrapMonitorUtil.removeFromAlertedEntites(trapEntity);
							}

							if (!deviceNames.contains(source)) {
								deviceNames.add(source);
							}
							if (trapMsg.isDeviceTrapLimitAlert() || trapMsg.isPollerTrapLimitAlert()) {
								EUMLog.log("TRAPDC", "[TrapDataCollector] : Trap Received : Name : "+ trapMsg.getTrapName() + " | Source : " + trapMsg.getSource()
												+ " | eventId : " + trapMsg.getEventId() + " | text : "+ trapMsg);
							} else {
								EUMLog.log("TRAPDC",	"[TrapDataCollector] : Trap Received : Name : " + trapMsg.getTrapName()
												+ " | Source : " + trapMsg.getSource() + " | eventId : "+ trapMsg.getEventId() + " | Limit : "+ TrapConfig.getTrapAllowedLimit(trapMsg.getS247ID())
												+ " | Count : " + TrapConfig.getTrapUsedCount(trapMsg.getS247ID()));
							}
						} else {
							EUMLog.log("TRAPDC", "[TrapDataCollector] : Invalid Trap : Name : "+ trapMsg.getTrapName() + " | Source : " + trapMsg.getSource()
											+ " | eventId : " + trapMsg.getEventId() + " | Error : "+ trapMsg.getErrorReason());
						}

						if (NetworkObjectHolder.isTrapDCLoggingEnabled()) {
							EUMLog.log("TRAPDC", "[TrapDataCollector] : Trap Details : " + trapData);
						}
					} catch (Exception e) {
						EUMLog.log("TRAPDC",	"[TrapDataCollector] : Exception in processing trapMsg : " + trapData);
						EUMLog.log("TRAPDC",	"[TrapDataCollector] : Exception in processing trapMsg : " + e);
					}
				}
				if (NetworkObjectHolder.isTrapDCLoggingEnabled()) {
					EUMLog.log("TRAPDC", "[TrapDataCollector] : TRAP(isAlertDC:" + isAlertDC
							+ ") DC : updating lastEventId/lastAlertEventId: " + latestEventId + ", alertedEntites: "
							+ TrapMonitorUtil.getAlertedEntites());
				}

				// Alert mode persists the entity set before saving the alert event id. The stored
				// id is updated even when every trap was invalid and no files are written.
				if (isAlertDC) {
					TrapMonitorUtil.storeAlertedEntitiesToFile();
					TrapMonitorUtil.setLatestAlertEventId(latestEventId);
				} else {
					TrapMonitorUtil.setLatestEventId(latestEventId);
				}

				// Files are written only when at least one trap was valid; trapList.length()
				// counts distinct sources, not traps.
				if (trapList.length() > 0) {
					EUMLog.log("TRAPDC",	"[TrapDataCollector] : Total Traps in Zip File : " + trapList.length());
					String devicesData = collectDevicesData();

					if (NetworkObjectHolder.isTrapDCLoggingEnabled()) {
						EUMLog.log("TRAPDC", "[TrapDataCollector] : TrapsList : " + trapList);
						EUMLog.log("TRAPDC", "[TrapDataCollector] : DeviceDetails : " + devicesData);
					}
					// Both files share the serverOffsetCTime suffix, and the same two paths are
					// passed to zipping below.
					NetUtils.writeCollectedData(NetworkConstants.TRAP_REPORT_FOLDER_FILE_PATH + File.separator+ "trap_details_" + serverOffsetCTime, trapList.toString());
					NetUtils.writeCollectedData(NetworkConstants.TRAP_REPORT_FOLDER_FILE_PATH + File.separator+ "device_details_" + serverOffsetCTime, devicesData);

					if (NetworkObjectHolder.isTrapDCLoggingEnabled()) {
						EUMLog.log("TRAPDC", "[TrapDataCollector] : TrapsList : "+ NetUtils.readFileContents(NetworkConstants.TRAP_REPORT_FOLDER_FILE_PATH+ File.separator + "trap_details_"+ serverOffsetCTime));
						EUMLog.log("TRAPDC",	"[TrapDataCollector] : DeviceDetails : "+ NetUtils.readFileContents(NetworkConstants.TRAP_REPORT_FOLDER_FILE_PATH+ File.separator + "device_details_"+ serverOffsetCTime));
					}

					ArrayList<String> fileNames = new ArrayList<>();
					fileNames.add(NetworkConstants.TRAP_REPORT_FOLDER_FILE_PATH + File.separator + "trap_details_"+ serverOffsetCTime);
					fileNames.add(NetworkConstants.TRAP_REPORT_FOLDER_FILE_PATH + File.separator + "device_details_"+ serverOffsetCTime);
					boolean zipStatus = TrapMonitorUtil.prepareForZipping(false, isAlertDC, serverOffsetCTime, fileNames);
					checkZipStatusAndSize(zipStatus, serverOffsetCTime, false);
					EUMLog.log("TRAPDC", "[TrapDataCollector] : ----TRAP DC completed in "
							+ (System.currentTimeMillis() - collectionTime) + "ms.----");
				}
			} catch (Exception e) {
				EUMLog.log("TRAPDC", "[TrapDataCollector] : Exception in collectTrapDetails at : " + collectionTime);
				e.printStackTrace();
			} finally {
				if (isAlertDC) {
					// The unsolicited zip is timestamped with the current time, not the pass's
					// collectionTime.
					boolean zipStatus = TrapMonitorUtil.prepareForZipping(true, false, System.currentTimeMillis(), null);
					checkZipStatusAndSize(zipStatus, serverOffsetCTime, true);
				}
			}
		}
			
	}

    /**
     * Works only when trap DC logging is enabled and only logs: zip status, the device file, and
     * the size of the expected zip. The zip name uses collectionTime without offset, while the
     * device file uses serverOffsetCTime. Prefix precedence is unsolicited, then alert, then log;
     * an unsolicited zip is looked up in its own folder.
     */
    private void checkZipStatusAndSize(boolean zipStatus, long serverOffsetCTime, boolean isUnsolicitedTrap) {
        if (NetworkObjectHolder.isTrapDCLoggingEnabled()) {
            try {
                EUMLog.log("TRAPDC", "[TrapDataCollector] : ZipStatus : " + zipStatus);
                EUMLog.log("TRAPDC", "[TrapDataCollector] : DeviceDetails : "
                        + NetUtils.readFileContents(NetworkConstants.TRAP_REPORT_FOLDER_FILE_PATH + File.separator
                                + "device_details_" + serverOffsetCTime));
                String zipFileName = null;
                if(isUnsolicitedTrap){
                	zipFileName = FileUploaderConfig.UNSOLICITATED_TRAP.getFilePrefix() + "_" + collectionTime + ".zip";
                }else if (isAlertDC) {
                    zipFileName = FileUploaderConfig.ALERT_TRAP.getFilePrefix() + "_" + collectionTime + ".zip";
                } else {
                    zipFileName = FileUploaderConfig.LOG_TRAP.getFilePrefix() + "_" + collectionTime + ".zip";
                }
                EUMLog.log("TRAPDC", "[TrapDataCollector] : zipFileName to be checked: " + zipFileName);
                if (zipFileName != null && !zipFileName.isEmpty()) {
                	String reportFile = NetworkConstants.TRAP_REPORT_FOLDER_FILE_PATH + File.separator + zipFileName;
                	if(isUnsolicitedTrap){
                		reportFile = NetworkConstants.UNSOLICITATED_TRAP_REPORT_FOLDER_FILE_PATH + File.separator + zipFileName;
                	}
                    EUMLog.log("TRAPDC", "[TrapDataCollector] : reportFile to be checked: " + reportFile);
                    File f = new File(reportFile);
                    if (f.exists()) {
                        long sizeInBytes = f.length();
                        EUMLog.log("TRAPDC", "[TrapDataCollector] : Zip file size: " + sizeInBytes + " bytes");
                    } else {
                        EUMLog.log("TRAPDC", "[TrapDataCollector] : Zip file not found.");
                    }
                }
            } catch (Exception e) {
                EUMLog.log("TRAPDC", "[TrapDataCollector] : Exception in checkZipStatusAndSize ");
                e.printStackTrace();
            }
        }
    }
	
	/**
	 * Returns a JSON object keyed by raw trap source names, with status, s247id, the stored
	 * details and optional flags; empty deviceNames gives "{}".
	 */
	public String collectDevicesData() {	
		JSONObject devicesData = new JSONObject();
		client = new RestAPIClient(22);
		
		// Treats as down any device whose STATE is 2 or whose DeviceReachable user property is
		// 'no'; the query runs even when deviceNames is empty.
		String downDevicesString = client.submitQuery("select ManagedObject.NAME,ManagedObject.DISPLAYNAME,OpManagerObject.CATEGORY,ManagedObject.TYPE from OpManagerObject INNER JOIN ManagedObject ON OpManagerObject.NAME=ManagedObject.NAME INNER JOIN TopoObject ON TopoObject.NAME=OpManagerObject.NAME LEFT JOIN VENDORDETAILS ON OpManagerObject.VENDORID=VENDORDETAILS.VENDORID LEFT JOIN TOPOUSERPROPS ON ManagedObject.NAME = TOPOUSERPROPS.NAME where ManagedObject.STATE=2 OR (TOPOUSERPROPS.PROPNAME='DeviceReachable' AND TOPOUSERPROPS.PROPVAL='no')");
		ConcurrentHashMap<String, String> downDevicesMap=new FilterData().getDownDevicesObject(downDevicesString);
		if (deviceNames.size() > 0) {
			loadRequiredDeviceDetails();
			for (String name : deviceNames) {
				// Lookups use the name from getProperDeviceName, while the output key at the end
				// stays the raw source.
				String deviceName=TrapConfig.getProperDeviceName(name);
				try {
					JSONObject device = new JSONObject();
					// Status is 1 unless the name is a key of the down-devices map, which gives 0.
					device.put("status",getDeviceAvailabilityStatus(downDevicesMap, deviceName));
					device.put("s247id", getS247DeviceKey(deviceName));
					if(deviceDetailsMap.containsKey(deviceName)) {
						HashMap<String, String> deviceDetails = deviceDetailsMap.get(deviceName);
						// Copies the four detail strings into the device object; a failure on one
						// entry is printed and the rest still go in.
						deviceDetails.forEach((key,value)->{
							try {
								device.put(key, value);
							} catch (Exception e) {
								e.printStackTrace();
							}
						});
					}
					if(NetworkObjectHolder.isPollValidationEnabled()){
						device.put("isSNMPPolling", PollingValidator.isDeviceRespondingToSNMP(deviceName));
					}
					if(NetworkObjectHolder.isPingOnlyDCEnabled)
						device.put("pingOnly", Boolean.TRUE);
					devicesData.put(name, device);
				}
				catch (JSONException e) {
					EUMLog.log("TRAPDC", "[TrapDataCollector] : Exception in collectDevicesData at : " + collectionTime);
					e.printStackTrace();
				}
			}
		}
		return devicesData.toString();
	}
	
	/**
	 * With one device it asks for that device's summary; with several it lists all devices and
	 * keeps those whose name matches a proper name. The map is assigned first, so after an
	 * exception it is empty or partial, never null.
	 */
	private void loadRequiredDeviceDetails() {
		try {
			deviceDetailsMap= new HashMap<>();
			if (deviceNames.size() == 1 ) {
				// The entry is keyed by the deviceName in the response, not the name that was
				// requested.
				String resp=client.getDeviceSummary(TrapConfig.getProperDeviceName(deviceNames.toArray()[0].toString()));
				JSONObject device=new JSONObject(resp);
				String deviceName = device.optString("deviceName");
				addToDeviceDetails(deviceName, device);
			} else {
				String resp=client.listDevices();
				JSONArray devices=new JSONArray(resp);
				HashSet<String> properDeviceNames = new HashSet<>();
				for (String name : deviceNames) {
					properDeviceNames.add(TrapConfig.getProperDeviceName(name));
				}
				for(int i=0;i< devices.length(); i++) {
					JSONObject device=devices.getJSONObject(i);
					String deviceName = device.optString("deviceName");
					// The name from the list is compared against names from getProperDeviceName,
					// not raw trap sources.
					if(properDeviceNames.contains(deviceName))
						addToDeviceDetails(deviceName, device);
				}
			}
		}
		catch (Exception e) {
			EUMLog.log("TRAPDC", "[TrapDataCollector] : Exception in loadRequiredDeviceDetails : " + deviceNames);
			e.printStackTrace();
		}
	}
	
	/**
	 * optString yields "" for a missing key, so all four entries are always present.
	 */
	private void addToDeviceDetails(String deviceName, JSONObject device) {
		HashMap<String,String> deviceDetails=new HashMap<>();
		deviceDetails.put("isSNMP",device.optString("isSNMP"));
		deviceDetails.put("category", device.optString("category"));
		deviceDetails.put("type", device.optString("type"));
		deviceDetails.put("vendorName",device.optString("vendorName"));
		deviceDetailsMap.put(deviceName, deviceDetails);
	}
	
	public String getS247DeviceKey(String deviceName){
		return NetworkAsmModuleConfig.getSite24x7IdForDevice(deviceName);
	}
	
	/**
	 * Falls back to 1 when the lookup throws.
	 */
	public int getDeviceAvailabilityStatus(ConcurrentHashMap<String,String> downDevicesMap, String deviceName) {
		int status=1;
		try {
			if(downDevicesMap.containsKey(deviceName)) {
				status=0;
			}
			
		} catch (Exception e) {
			EUMLog.log("TRAPDC", "[TrapDataCollector] : Exception in getDeviceAvailabilityStatus for : " + deviceName);
			e.printStackTrace();
		}
		return status;
	}

	/**
	 * Delegates to collectData so an instance can run on a thread or scheduler.
	 */
	@Override
	public void run() {
		collectData();
	}

}
