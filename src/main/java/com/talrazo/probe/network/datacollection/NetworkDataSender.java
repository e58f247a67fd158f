/*
 * Runs one data-collection cycle for network devices, or for servers when isServerDC is set. run()
 * checks high-availability and module status, builds a FilterData for the cycle, and calls
 * collectData. collectData gets the filtered device list from collectListDevice, splits it into
 * batches and schedules one NetworkDataCollector per batch on the shared DC scheduler; every batch
 * gets the same DCData and cycle start time. Batches are packed by device weightage when weighted
 * DC is on and ASM device configs exist, and by a fixed device count otherwise. firstFullDC
 * applies to one cycle only, and waitForCompletion makes the caller block on that cycle's
 * collectors.
 */
package com.talrazo.probe.network.datacollection;

import com.manageengine.eum.network.util.NetworkPluginHeartBeat;
import com.manageengine.eum.util.EUMLog;
import com.talrazo.probe.network.config.NetworkAsmDeviceConfig;
import com.talrazo.probe.network.config.NetworkAsmModuleConfig;
import com.talrazo.probe.network.datacollection.data.DCData;
import com.talrazo.probe.network.startup.NetworkObjectHolder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONArray;
import org.json.JSONObject;

public class NetworkDataSender implements Runnable {
    /**
     * Devices to restrict collection to, handed to filterDeviceList; null is logged as "all"
     * devices.
     */
    private Map<String, String> deviceList = null;
    protected int            sendType = -1;
    /**
     * isServerDC picks the log prefix and module and decides which monitor type weighted batching
     * leaves out; isImmediateUpload is only passed through to each collector.
     */
    protected boolean        isServerDC = false, isImmediateUpload = false;
    protected String         logPrefix = "", logModule = "";
    /**
     * Rebuilt at the start of every run() and given to every collector of that cycle;
     * collectListDevice dereferences it, so it must be set before collectData runs.
     */
    protected FilterData     filter = null;
    // Maximum poll frequency handed to DCData; defaults to 5.
    protected long           maxPollFrequency = 5;
    // When true, the caller thread blocks until every DC collector of this cycle has
    // finished (or the timeout elapses).
    protected boolean        waitForCompletion = false;
    // Hard cap on how long a waiting caller blocks for one DC cycle to finish.
    private static final long DC_COMPLETION_WAIT_MS = 300000;

    /**
     * Network-side sender with no immediate upload.
     */
    public NetworkDataSender(Map<String, String> deviceList, int sendType) {
        this(deviceList, sendType, false, false);
    }

    public NetworkDataSender(Map<String, String> deviceList, int sendType, boolean isServerDC) {
        this(deviceList, sendType, isServerDC, false);
    }
    
    /**
     * Delegates to the four-argument constructor, then sets the one-cycle full-DC flag and the
     * poll-frequency cap for DCData.
     */
    public NetworkDataSender(Map<String, String> deviceList, int sendType, boolean isServerDC, boolean isImmediateUpload,
            boolean isFullDC, long maxPollFrequency) {
        this(deviceList, sendType, isServerDC, isImmediateUpload);
        this.firstFullDC = isFullDC;
        this.maxPollFrequency = maxPollFrequency;
    }

    public NetworkDataSender(Map<String, String> deviceList, int sendType, boolean isServerDC, boolean isImmediateUpload) {
        this.deviceList = deviceList;
        this.sendType = sendType;
        this.isImmediateUpload = isImmediateUpload;
        this.isServerDC = isServerDC;
        // For example, isServerDC=true gives the prefix "[Server Data Sender] : " and log module
        // SERVERDC.
        this.logPrefix = "["+(isServerDC ? "Server" : "Network")+" Data Sender] : ";
        this.logModule = isServerDC ? "SERVERDC" : "NETWORKDC";
    }

    /**
     * Passed to filterDeviceList and to every collector, then cleared in collectData's finally
     * block, so it covers exactly one collectData call.
     */
    public boolean firstFullDC = false;

    public void setAsFirstFullDC () { this.firstFullDC = true; }

    /**
     * Must be set before collectData, because it decides whether that cycle's futures are kept at
     * all.
     */
    public void setWaitForCompletion(boolean waitForCompletion) { this.waitForCompletion = waitForCompletion; }

    @Override
    public void run() {
        // Recorded before any check, so the heartbeat moves even when the cycle is skipped.
        NetworkPluginHeartBeat.setNetworkThreadTime("isNetworkDCStarted", System.currentTimeMillis());
        // A standby node returns here, before the filter is built or any status flag is touched.
        if(!HighAvailabilityUtil.canRunDataCollection()) {
            EUMLog.log(logModule, logPrefix + "Skipping DC because of HighAvailability standby");
            return;
        }

        filter = new FilterData(isServerDC);

        // The data-collection status flag is true only while collectData runs and is reset on both
        // outcomes; pollValidationUpdateAllOnce is cleared only when collectData reports success.
        if (NetworkObjectHolder.getModuleCurrentStatus()) {
            NetworkObjectHolder.setDataCollectionStatus(true);
            if (!collectData()) {
                NetworkObjectHolder.setDataCollectionStatus(false);
                return;
            }
            NetworkObjectHolder.setDataCollectionStatus(false);
            NetworkObjectHolder.pollValidationUpdateAllOnce = false;
        } else {
            EUMLog.log(logModule,logPrefix + "Skipping Network Data Collection as OPM is down");
        }
    }
    // Returns true when the DC has been successfully scheduled (and awaited, if requested).
    public boolean collectData() {
        boolean isCollected = false;
        // Taken once, passed to every collector so they share one cycle start, and used by the
        // finally block to log the duration.
        Long startTime = new Date().getTime();
        try {
            EUMLog.log(logModule,logPrefix + "Network Data Collection Started - sendType : " + this.sendType +" for " + (deviceList == null ? "all" : deviceList.size()) +" Devices");
            // Get Device List from OPM and filter it
            JSONArray deviceList = collectListDevice();

            // collectListDevice returns null when the poller reply is empty, says "No Devices
            // found.", or fails to parse.
            if (deviceList==null) {
                EUMLog.log(logModule,logPrefix + "Device list null");
                return isCollected;
            }

            int deviceListCount = deviceList.length();
            if (deviceListCount<=0) {
                EUMLog.log(logModule,logPrefix + "No devices found in OPM or to do DC");
                return isCollected;
            }

            // One DCData instance is shared by all collectors scheduled in this cycle.
            DCData dcData = new DCData(isServerDC, maxPollFrequency);

            int noOfThreads = 1;
            // Collectors of THIS cycle; only populated when the caller must wait for completion.
            List<ScheduledFuture> dcFuturesList = waitForCompletion ? new ArrayList<>() : null;

            ConcurrentHashMap<String, NetworkAsmDeviceConfig> allDevicesConfig = NetworkAsmModuleConfig.getAllDevicesConfig();
            // Weighted batching needs both the weighted-DC switch and at least one ASM device
            // config; otherwise the count-based branch below handles all devices.
            if(NetworkObjectHolder.isWeightedDC() && allDevicesConfig.size()>0)
            {
               Set<String> asmDeviceNames = allDevicesConfig.keySet();;
               if (asmDeviceNames!=null && asmDeviceNames.size()>0) {
                   HashMap<String, Integer> weightageMap = new HashMap<>();
                   for (String deviceName : asmDeviceNames) {
                       if (allDevicesConfig.containsKey(deviceName)) {
                           NetworkAsmDeviceConfig asmDeviceConfig = allDevicesConfig.get(deviceName);
                           // Leaves out devices of the other side: server DC skips NETWORKDEVICE
                           // configs and network DC skips AGENTLESSSERVER configs; every other
                           // device gets its configured weightage.
                           if (asmDeviceConfig!=null && 
                                ((isServerDC && "NETWORKDEVICE".equals(asmDeviceConfig.getMonitorType()))
                                    || (!isServerDC && "AGENTLESSSERVER".equals(asmDeviceConfig.getMonitorType())))) {
                                continue;
                            }
                       }
                        weightageMap.put(deviceName, NetworkAsmModuleConfig.getDeviceWeightageByDeviceName(deviceName));
                    }
                   int maxAllowedWeightage = NetworkObjectHolder.getMaxAllowedWeightage();
                   EUMLog.log("NEW_NW_DC_DISCOVERY_FLOW", logPrefix + "NDC:: MAX ALLOWED WEIGHTAGE "+maxAllowedWeightage+
                            ", InterfaceWeightage : " + NetworkObjectHolder.getInterfacesWeightage() + ", PerfWeightages : " +
                            NetworkObjectHolder.getPerfCountersWeightage());
                   List<List<String>> weightageList = new ArrayList<>();
                   List<String> weightageSubList = new ArrayList<>();
                   int cummulativeWeightage = 0;
                   // Greedy packing in HashMap iteration order, with no sorting. With a maximum of
                   // 100 and weights A=60, B=50, C=30 in that order: A joins (60); B would make
                   // 110, so [A] is closed and B starts a new batch (50); C makes 80, giving [A]
                   // and [B, C].
                   for (Map.Entry<String,Integer> entry : weightageMap.entrySet()) {
                       String deviceName = entry.getKey(); Integer calculatedWeightage = entry.getValue();
                       EUMLog.log("NEW_NW_DC_DISCOVERY_FLOW", logPrefix + "NDC:: Checking weightage device "+deviceName+", calcWeightage "+calculatedWeightage);
                       // The total must stay strictly below the maximum, and a batch also closes
                       // once it holds globalMaxDevicesPerThread devices.
                       if (cummulativeWeightage+calculatedWeightage<maxAllowedWeightage && weightageSubList.size()<NetworkObjectHolder.globalMaxDevicesPerThread) {
                           weightageSubList.add(deviceName);
                           cummulativeWeightage += calculatedWeightage;
                           EUMLog.log("NEW_NW_DC_DISCOVERY_FLOW", logPrefix + "NDC:: Appending "+deviceName+" to weightageSubList ("+Arrays.toString(weightageSubList.toArray())+") , cummulativeWeightage after add "+cummulativeWeightage);
                        } else if (cummulativeWeightage>0){
                           weightageList.add(weightageSubList);
                           weightageSubList = new ArrayList<>();
                           cummulativeWeightage = 0;
                           EUMLog.log("NEW_NW_DC_DISCOVERY_FLOW", logPrefix + "NDC:: Resetting weightageSubList ("+Arrays.toString(weightageSubList.toArray())+"), adding to  weightageList("+Arrays.toString(weightageList.toArray())+")");
                           // A device that alone reaches the maximum weightage never fits any
                           // batch and is dropped from this cycle.
                           if (calculatedWeightage<maxAllowedWeightage) {
                               weightageSubList.add(deviceName);
                               cummulativeWeightage += calculatedWeightage;    
                               EUMLog.log("NEW_NW_DC_DISCOVERY_FLOW", logPrefix + "NDC:: Appending after reset "+deviceName+" to weightageSubList ("+Arrays.toString(weightageSubList.toArray())+") , cummulativeWeightage after add "+cummulativeWeightage);
                           } else {
                               EUMLog.log("NEW_NW_DC_DISCOVERY_FLOW", logPrefix + "Skip1 this device in DC due to oversize "+deviceName);
                           }
                        } else {
                           EUMLog.log("NEW_NW_DC_DISCOVERY_FLOW", logPrefix + "Skip2 this device in DC due to oversize "+deviceName);
                        }
                   }
                   // Adds the last open batch, which the loop never closes on its own.
                   if (cummulativeWeightage>0) {
                       EUMLog.log("NEW_NW_DC_DISCOVERY_FLOW", logPrefix + "NDC:: Appending orphaned weightageSubList ("+Arrays.toString(weightageSubList.toArray())+") to  weightageList("+Arrays.toString(weightageList.toArray())+")");
                       weightageList.add(weightageSubList);
                   }
                   EUMLog.log("NEW_NW_DC_DISCOVERY_FLOW", logPrefix + "NDC:: weightageList ===> ("+weightageList+")");
                   // Indexes the filtered devices by deviceName, so only devices that passed the
                   // filter can be scheduled; when names repeat, the later object wins.
                   Map<String, JSONObject> deviceMap = new HashMap<>();
                   for (int i = 0; i < deviceList.length(); i++) {
                        JSONObject deviceObj = deviceList.getJSONObject(i);
                        // With OPM validation disabled, each device object is changed in place to
                        // carry isSNMP=true before collectors see it.
                        if (NetworkObjectHolder.isDisableOpmValidation) {
                                EUMLog.log(logModule,logPrefix+"setting isSnmp to true opmValidation is disabled");
                                deviceObj.put("isSNMP",true);
                        }
                        if (deviceObj.has("deviceName")) {
                            deviceMap.put(
                                    deviceObj.getString("deviceName"),
                                    deviceObj
                            );
                        }
                   }
                    EUMLog.log("NEW_NW_DC_DISCOVERY_FLOW", logPrefix + "NDC:: deviceMapSize "+deviceMap.size()+", deviceMap:"+deviceMap);
                   if (!weightageList.isEmpty()) {
                       for (List<String> segregatedDevices : weightageList) {
                  		   JSONArray restrictedDeviceList = new JSONArray();
               			   // deviceNames gets every name in the batch, while restrictedDeviceList
               			   // gets only the devices found in deviceMap, so the two can differ in
               			   // length.
               			   ArrayList<String> deviceNames = new ArrayList<String>();
                            if (segregatedDevices!=null && segregatedDevices.size()>0) {
                                for (String listDeviceName : segregatedDevices) {
                                    EUMLog.log("NEW_NW_DC_DISCOVERY_FLOW", logPrefix + "NDC:: Adding "+listDeviceName+" to deviceNames");
                                    deviceNames.add(listDeviceName);
                                    //FIND DEVICE OBJECT FROM DEVICELIST
                                   JSONObject deviceConfig = null;
                                    if (deviceMap.containsKey(listDeviceName)) {
                                        deviceConfig = deviceMap.get(listDeviceName);
                                    } else {
                                        // Falls back to the name derived from the ASM config's
                                        // device IP through NetUtils.getProperDeviceName; a device
                                        // found neither way is left out of the JSON list.
                                        deviceConfig = deviceMap.getOrDefault(
                                            NetUtils.getProperDeviceName(allDevicesConfig.get(listDeviceName).getDeviceIp()),
                                            null
                                        );
                                    }
                                    if (deviceConfig!=null) {
                                       EUMLog.log("NEW_NW_DC_DISCOVERY_FLOW", logPrefix + "NDC:: Adding "+listDeviceName+" to restrictedDeviceList");
                                       restrictedDeviceList.put(deviceConfig);
                                    }
                                }
                                // A batch whose devices were all filtered out schedules no
                                // collector.
                                if (!restrictedDeviceList.isEmpty()) {
                                    ScheduledFuture dcFuture = NetworkObjectHolder.getDcScheduler().scheduleTask(
                                        new NetworkDataCollector(restrictedDeviceList, deviceNames, sendType, isServerDC, filter, firstFullDC, dcData, isImmediateUpload, startTime), 
                                        0, 
                                        0
                                    );
                                    // Futures are kept only when the caller waits, and only when
                                    // the scheduler returned one.
                                    if (dcFuturesList!=null && dcFuture!=null) {
                                                dcFuturesList.add(dcFuture);
                                            }
                                        EUMLog.log("NEW_NW_DC_DISCOVERY_FLOW", logPrefix + "Going to start DC for devices : "+deviceNames+", restrictedDeviceList : "+restrictedDeviceList);
                                        // so that instances wont start all at once
                                        Thread.sleep(5);
                                    }
                                }
                        }
                    }
                }
            } else {
                 // Count-based batching in filtered order: a batch is scheduled every
                 // globalMaxDevicesPerThread devices and once more at the last device. With 25
                 // devices and a limit of 10, batches close at indices 9, 19 and 24, giving sizes
                 // 10, 10 and 5.
                 JSONArray restrictedDeviceList = new JSONArray();
                 ArrayList<String> deviceNames = new ArrayList<String>();
                 for (int deviceIndex = 0; deviceIndex < deviceList.length(); deviceIndex++) {

                    JSONObject deviceObject = deviceList.getJSONObject(deviceIndex);
                    if (NetworkObjectHolder.isDisableOpmValidation) {
                        EUMLog.log(logModule,logPrefix+"setting isSnmp to true opmValidation is disabled");
                        deviceObject.put("isSNMP",true);
                    }

                    // optString yields an empty string for a device without deviceName, and the
                    // device is still scheduled.
                    String deviceName = deviceObject.optString("deviceName");
                    deviceNames.add(deviceName);
                    restrictedDeviceList.put(deviceObject);

                    if (deviceIndex + 1 == deviceListCount || ((deviceIndex + 1) % NetworkObjectHolder.globalMaxDevicesPerThread == 0)) {
                        ScheduledFuture dcFuture = NetworkObjectHolder.getDcScheduler().scheduleTask(
                            new NetworkDataCollector(restrictedDeviceList, deviceNames, sendType, isServerDC, filter, firstFullDC, dcData, isImmediateUpload, startTime), 
                            0, 
                            0
                        );
                         if (dcFuturesList!=null && dcFuture!=null) {
                                    dcFuturesList.add(dcFuture);
                                }
                        EUMLog.log(logModule,logPrefix + "Going to start NDC Old for devices : "+deviceNames+", restrictedDeviceList"+restrictedDeviceList);
                        // so that instances wont start all at once
                        Thread.sleep(5);
                        // Fresh containers, so the next batch is not appended to the lists just
                        // handed to the collector.
                        restrictedDeviceList = new JSONArray();
                        deviceNames = new ArrayList<String>();
                        if (deviceIndex + 1 > deviceListCount)break;
                    }
                }
            }

            //block the caller until every DC collector of this cycle has finished
            if (dcFuturesList != null && !dcFuturesList.isEmpty()) {
                // Skipped when waitForCompletion is off or nothing was scheduled.
                awaitDcCollectors(dcFuturesList);
            }

            // True means every batch was scheduled (and awaited when asked), not that each
            // collector succeeded.
            isCollected = Boolean.TRUE;
        } catch (Throwable e) {
            EUMLog.log(logModule,logPrefix + "Exception in Data Collection");
            e.printStackTrace();
            return false;
        } finally {
            EUMLog.log(logModule,logPrefix + "Data Collection completed in " + (new Date().getTime() - startTime) + "ms.");
            // Cleared on every path, failure included, so a failed first full cycle is not
            // repeated as a full one.
            firstFullDC = false;
        }
        return isCollected;
    }

    // Blocks until every collector future of this DC cycle completes, or the overall
    // DC_COMPLETION_WAIT_MS deadline elapses. A timeout stops the wait only -- the
    // collectors are never cancelled, so they keep running to completion in the background.
    private void awaitDcCollectors(List<ScheduledFuture> dcFuturesList) {
        // One deadline covers all futures rather than each one: if the first collector takes 200
        // seconds, the rest share the remaining 100.
        long deadline = System.currentTimeMillis() + DC_COMPLETION_WAIT_MS;
        for (ScheduledFuture dcFuture : dcFuturesList) {
            long remaining = deadline - System.currentTimeMillis();
            if (remaining <= 0) {
                EUMLog.log(logModule,logPrefix + "DC completion wait deadline reached; not waiting for remaining collectors (they keep running)");
                break;
            }
            try {
                // An execution failure or cancellation in one collector is logged, and waiting
                // moves on to the next future.
                dcFuture.get(remaining, TimeUnit.MILLISECONDS);
            } catch (TimeoutException te) {
                EUMLog.log(logModule,logPrefix + "DC completion wait deadline reached while waiting for a collector (it keeps running)");
                break;
            } catch (Exception e) {
                EUMLog.log(logModule,logPrefix + "Error waiting for a DC collector to finish : " + e);
            }
        }
    }

    /**
     * Asks the poller for all devices and for the down ones, filters them, then strips fields from
     * the result; it returns null when the device reply is empty, reports no devices, or field
     * removal throws.
     */
    private JSONArray collectListDevice() {
        RestAPIClient client = new RestAPIClient(9);
        String deviceString = client.listDevices();

        // Selects devices whose ManagedObject STATE is 2 or whose DeviceReachable property is
        // 'no'; the filter turns this reply into its down-device object.
        String downDevicesString = client.submitQuery("select ManagedObject.NAME,ManagedObject.DISPLAYNAME,OpManagerObject.CATEGORY,ManagedObject.TYPE from OpManagerObject INNER JOIN ManagedObject ON OpManagerObject.NAME=ManagedObject.NAME INNER JOIN TopoObject ON TopoObject.NAME=OpManagerObject.NAME LEFT JOIN VENDORDETAILS ON OpManagerObject.VENDORID=VENDORDETAILS.VENDORID LEFT JOIN TOPOUSERPROPS ON ManagedObject.NAME = TOPOUSERPROPS.NAME where ManagedObject.STATE=2 OR (TOPOUSERPROPS.PROPNAME='DeviceReachable' AND TOPOUSERPROPS.PROPVAL='no')");
        if(!isServerDC)
           EUMLog.log(logModule,logPrefix + "Devices present in the poller are : " + deviceString);
        // Runs before the emptiness check below, so filtering happens even when the poller reports
        // no devices.
        String resultDeviceListString = filter.filterDeviceList(deviceString, deviceList, filter.getDownDevicesObject(downDevicesString), firstFullDC);

        JSONArray resultDeviceList = null;
        try {
            if (!deviceString.isEmpty() && !deviceString.contains("No Devices found.")) {
                resultDeviceList = filter.removeFieldsFromDeviceList(resultDeviceListString);
            }
        } catch (Exception e) {
            EUMLog.log(logModule,logPrefix + "Exception in list Device");
            e.printStackTrace();
        }

        return resultDeviceList;
    }
}
