/*
 * Runs the network status poll. On each run, if the module is active and no conflicting operation
 * blocks it, it does one of two things: it fetches every device and its interfaces through the
 * REST client and compares their status with the last stored value, or, for instances built with
 * device names, it asks the client to poll just those devices. Device and interface statuses live
 * in static JSON objects on NetworkObjectHolder, and updateDeviceStatusDuringDC also writes to
 * them during data collection. Devices whose device or interface status changed go to data
 * collection. Before that, it waits up to 30 seconds for any sysUpTime polling queued for devices
 * that came back up. Static helpers also report the module status and schedule a plugin status
 * update to the server.
 */
package com.talrazo.probe.network.startup;

import com.manageengine.eum.agent.commframework.PluginUpdater;
import com.manageengine.eum.network.util.NetworkPluginHeartBeat;
import com.manageengine.eum.util.EUMLog;
import com.talrazo.probe.network.datacollection.FilterData;
import com.talrazo.probe.network.datacollection.NetUtils;
import com.talrazo.probe.network.datacollection.RestAPIClient;
import com.talrazo.probe.network.datacollection.data.NetworkInterfaceStatus;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Built with no arguments for the full poll; built with one or several device names, run only asks
 * for those devices to be polled.
 */
public class NetworkStatusUpdater implements Runnable {
    /**
     * Null selects the full poll in run; the list passed to the constructor is kept by reference,
     * not copied.
     */
    private ArrayList<String> deviceNames = null;
    /**
     * Shared by all instances: the status this class last recorded per device ("1" when in the
     * down list, "5" otherwise), kept apart from NetworkObjectHolder.devicesStatus, which
     * updateDeviceStatusDuringDC can also overwrite.
     */
    private static ConcurrentHashMap<String, String> previousStatusMap = new ConcurrentHashMap<String, String>();

    public NetworkStatusUpdater(){}
    public NetworkStatusUpdater(String deviceName) {
		deviceNames = new ArrayList<>();
		deviceNames.add(deviceName);
	}

    public NetworkStatusUpdater(ArrayList<String> deviceNames) {
		this.deviceNames = deviceNames;
	}

    @Override
    public void run() {
        // Both gates must pass before any polling happens; the heartbeat below is stamped on every
        // run whether or not polling took place.
        if(NetworkObjectHolder.getModuleStatus() && NetworkObjectHolder.isClearToRunStatusPoll()) {
            if(deviceNames == null) {
                doStatusPoll();
            } else {
                updateDeviceStatus();
            }
        }
        NetworkPluginHeartBeat.setNetworkThreadTime("isNetworkStatusPollEnabled", System.currentTimeMillis());
    }

    /**
     * Returns the names of devices whose own status or any interface status changed since the last
     * poll, and updates the stored statuses as it goes; on any error it returns whatever was
     * collected before the failure.
     */
    private HashSet<String> loadDeviceInterfaceStatus(JSONArray devices) {
        HashSet<String> statusChangedDevices = new HashSet<>();
        RestAPIClient client = new RestAPIClient(19);
        try {
            // On the first poll both maps start empty, so isStatusChanged finds no old value and
            // this poll only records a baseline without reporting any change.
            if(NetworkObjectHolder.devicesStatus == null) {
                EUMLog.log("NETWORK", "[STATUS_POLL] : Loading first time Status Data...");
                NetworkObjectHolder.devicesStatus = new JSONObject();
                NetworkObjectHolder.interfacesStatus = new JSONObject();
            }

            String downDevicesString = client.submitQuery("select ManagedObject.NAME,ManagedObject.DISPLAYNAME,OpManagerObject.CATEGORY,ManagedObject.TYPE from OpManagerObject INNER JOIN ManagedObject ON OpManagerObject.NAME=ManagedObject.NAME INNER JOIN TopoObject ON TopoObject.NAME=OpManagerObject.NAME LEFT JOIN VENDORDETAILS ON OpManagerObject.VENDORID=VENDORDETAILS.VENDORID LEFT JOIN TOPOUSERPROPS ON ManagedObject.NAME = TOPOUSERPROPS.NAME where ManagedObject.STATE=2 OR (TOPOUSERPROPS.PROPNAME='DeviceReachable' AND TOPOUSERPROPS.PROPVAL='no')");
            // Devices named in this result are stored as "1" below; every other device is stored
            // as "5".
            ConcurrentHashMap<String, String> downDevicesMap = new FilterData().getDownDevicesObject(downDevicesString);

            //Get ALL Interface Status
            Map<String, List<NetworkInterfaceStatus>> allInterfacesStatusObj = NetUtils.getAllInterfaceCurrentStatus(client);

            for(int i = 0; i < devices.length(); i++) {
                JSONObject deviceObj = devices.getJSONObject(i);
                String deviceStatus = deviceObj.optString("numericStatus");
                // Devices reported with status "7" are skipped entirely: neither their stored
                // status nor their interfaces are touched.
                if(deviceStatus.equals("7")){
                    // Do not perform any operations further for devices with numeric status 7.
                    continue;
                }

                // -------------- DEVICE STATUS ----------------- //
                String deviceName = deviceObj.optString("deviceName");
                deviceStatus = downDevicesMap.containsKey(deviceName) ? "1" : "5";
                //Check whether the Device Status has changed.
                if(isStatusChanged(NetworkObjectHolder.devicesStatus.optString(deviceName), deviceStatus)) {
                    EUMLog.log("NETWORK", "[STATUS_POLL] : Status change detected in the Device : " + deviceName + " | oldStatus : " + NetworkObjectHolder.devicesStatus.optString(deviceName) + " | newStatus : " + deviceStatus);
                    statusChangedDevices.add(deviceName);
                    // Fetch sysUpTime if device is UP, previous state was down and feature is enabled
                    if(("5".equals(deviceStatus) &&  "1".equals(previousStatusMap.get(deviceName)))) {
                        if(NetworkObjectHolder.fetchSysUpTimeDuringStatusChange && NetworkObjectHolder.systemUpTimePoller != null) {
                            NetworkObjectHolder.systemUpTimePoller.addDevice(deviceName);
                        }
                    }
                }
                // Both maps are written even when no change was reported, so the next poll
                // compares against this result.
                previousStatusMap.put(deviceName, deviceStatus);
                NetworkObjectHolder.devicesStatus.put(deviceName, deviceStatus);

                // -------------- INTERFACE STATUS ----------------- //

                if(allInterfacesStatusObj != null){
                    // The bulk map is keyed by device name; a device absent from it contributes no
                    // interface changes.
                    List<NetworkInterfaceStatus> interfaceStatusList = allInterfacesStatusObj.get(deviceName);
                    if(interfaceStatusList != null){
                        for(NetworkInterfaceStatus interfaceStatus: interfaceStatusList){
                            // Invalid entries are skipped and keep whatever status was stored for
                            // them before.
                            if(!interfaceStatus.isValid()){
                                continue;
                            }
                            String intfName = interfaceStatus.getInterfaceName();
                            int adminStatus = interfaceStatus.getAdminStatus();
                            int operStatus = interfaceStatus.getOperStatus();
                            // FilterData combines admin and oper status into one value, stored as
                            // a string so it is compared the same way as device statuses.
                            String intfStatus = String.valueOf(FilterData.updateInterfaceStatus(adminStatus, operStatus));
                            if(isStatusChanged(NetworkObjectHolder.interfacesStatus.optString(intfName), intfStatus)) {
                                EUMLog.log("NETWORK", "[STATUS_POLL] : Status change detected in the Interface : " + intfName + " | oldStatus : " + NetworkObjectHolder.interfacesStatus.optString(intfName) + " | newStatus : " + intfStatus);
                                statusChangedDevices.add(deviceName);
                            }
                            // Interface statuses are keyed by interface name alone, not by device.
                            NetworkObjectHolder.interfacesStatus.put(intfName, intfStatus);
                        }
                    }
                }
                else {
                    // Fall back to the old flow: fetch interfaces per device.
                    EUMLog.log("NETWORKDC", "[STATUS_POLL] : WARNING! Falling back to old flow to fetch interface status.");
                    // Used only when the bulk fetch returned null, and costs one request per
                    // device.
                    String intfStr = client.getInterfaces(deviceName);
                    // A response that is null or not a JSON array leaves this device's interfaces
                    // untouched.
                    if (intfStr != null && intfStr.startsWith("[")) {
                        JSONArray interfaces = new JSONArray(intfStr);
                        for (int j = 0; j < interfaces.length(); j++) {
                            String intfName = interfaces.getJSONObject(j).optString("name");
                            // getInt throws when a field is missing, which ends the whole poll in
                            // the catch below with the devices found so far.
                            int operStatus =  interfaces.getJSONObject(j).getInt("ifOperStatus");
                            int adminStatus =  interfaces.getJSONObject(j).getInt("ifAdminStatus");
                            String intfStatus = String.valueOf(FilterData.updateInterfaceStatus(adminStatus, operStatus));
                            if (isStatusChanged(NetworkObjectHolder.interfacesStatus.optString(intfName), intfStatus)) {
                                EUMLog.log("NETWORK", "[STATUS_POLL] : Status change detected in the Interface : " + intfName + " | oldStatus : " + NetworkObjectHolder.interfacesStatus.optString(intfName) + " | newStatus : " + intfStatus);
                                statusChangedDevices.add(deviceName);
                            }
                            NetworkObjectHolder.interfacesStatus.put(intfName, intfStatus);
                        }
                    }
                }
            }
            if(statusChangedDevices.size() > 0){
                EUMLog.log("NETWORK", "[STATUS_POLL] : Status change detected in the following devices : "+ statusChangedDevices.toString());
            }
        } catch (Throwable e) {
            EUMLog.log("NETWORK", "[STATUS_POLL] : Exception in Network Status Poll.");
            e.printStackTrace();
        }
        return statusChangedDevices;
    }
    /**
     * Full poll: reads the device list, updates stored statuses, and triggers data collection only
     * for changed devices, so nothing is collected when nothing changed, including on the first
     * baseline poll.
     */
    public void doStatusPoll() {
        try {
            RestAPIClient client = new RestAPIClient(19);
            JSONArray devices =  client.getDevicesList();
            HashSet<String> statusChangedDevices = loadDeviceInterfaceStatus(devices);
            if(!statusChangedDevices.isEmpty()){
                // Waiting first gives the sysUpTime fetches queued during the status load time to
                // finish before collection starts.
                waitForSysUpTimePolling();
                doDataCollection(statusChangedDevices);
            }
        } catch (Throwable e) {
            EUMLog.log("NETWORK", "[STATUS_POLL] : Exception in doStatusPoll method.");
            e.printStackTrace();
        }
    }

    /**
     * Makes one pollDeviceStatus call per name in list order; the stored status maps are not
     * touched here.
     */
    private void updateDeviceStatus() {
        RestAPIClient client = new RestAPIClient(19);
        for (String deviceName : deviceNames) {
            client.pollDeviceStatus(deviceName);
        }
    }

    /**
     * Failures are logged without a stack trace and are not rethrown.
     */
    private void doDataCollection(HashSet<String> deviceNames){
        try{
            NetUtils.doDataCollection(deviceNames, 1, true);
        }catch (Exception e){
            EUMLog.log("NETWORK","[STATUS_POLL] : Exception in doDataCollection method.");
        }
    }

    /**
     * Returns at once when the feature is off or no poller exists; otherwise checks isInProgress
     * once a second until it reports done, 30000 ms have passed, or the thread is interrupted.
     */
    private void waitForSysUpTimePolling() {
        if(NetworkObjectHolder.fetchSysUpTimeDuringStatusChange && NetworkObjectHolder.systemUpTimePoller != null) {
            long startTime = System.currentTimeMillis();
            long timeout = 30 * 1000;

            EUMLog.log("NETWORK", "[STATUS_POLL] : Waiting for sysUpTime polling to complete (timeout: " + (timeout / 1000) + "s)...");

            while (NetworkObjectHolder.systemUpTimePoller.isInProgress()) {
                if (System.currentTimeMillis() - startTime >= timeout) {
                    EUMLog.log("NETWORK", "[STATUS_POLL] : SysUpTime polling timed out after " + (timeout / 1000) + "s. Proceeding with data collection.");
                    break;
                }
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag so callers can still see it, then stops waiting
                    // and lets data collection proceed.
                    Thread.currentThread().interrupt();
                    break;
                }
            }

            EUMLog.log("NETWORK", "[STATUS_POLL] : SysUpTime polling completed or timed out. Elapsed: " + (System.currentTimeMillis() - startTime) + "ms");
        }
    }

    /**
     * Examples: old "" and new "1" gives false because there is no baseline yet; old "5" and new
     * "1" gives true; a new value of "7" always gives false. Callers pass optString results, which
     * are "" for a missing key rather than null.
     */
    private boolean isStatusChanged(String oldStatus, String newStatus) {
        return !oldStatus.isEmpty() && !newStatus.equals("7") && !newStatus.equals(oldStatus);
    }

    /**
     * Refreshes one device's stored status from the down list used during data collection. It does
     * nothing for a null or empty name, a numericStatus of 0, or before the first poll has created
     * the map, so it never starts a baseline. previousStatusMap is left unchanged.
     */
    public static void updateDeviceStatusDuringDC(String deviceName, int numericStatus, ConcurrentHashMap<String, String> downDevices){
        if(deviceName != null && !deviceName.isEmpty() && numericStatus != 0 && NetworkObjectHolder.devicesStatus != null){
            try{
                String deviceStatus = downDevices.containsKey(deviceName) ? "1" : "5";
                NetworkObjectHolder.devicesStatus.put(deviceName, deviceStatus);
            }catch (JSONException e){
                EUMLog.log("NETWORK", "[STATUS_POLL] : Exception in updateDeviceStatusDuringDC method");
                e.printStackTrace();
            }
        }
    }

    public static boolean updateNetworkPluginStatus() {
        return NetworkObjectHolder.getModuleCurrentStatus();
    }

    public static void updatePluginStatusToServer() {
        // Passes a null reason on to PluginUpdater.
        updatePluginStatusToServer(null);
    }

    public static void updatePluginStatusToServer(String downReason) {
        // When another operation holds the module status update, this call is only logged and
        // dropped; this method does not retry it later.
        if(!NetworkObjectHolder.isClearToRunModuleStatusUpdate()) {
            EUMLog.log("NETWORK","[Module Status Updater] : Ignoring Module Status Update as some other operation is running.");
            return;
        }

        try {
            EUMLog.log("NETWORK", "[Module Status Updater] : Updating Module Status to Server : " + NetworkObjectHolder.getModuleStatus());
            // The PluginUpdater task with the given reason is handed to the holder's scheduler;
            // exceptions from scheduling are logged and not rethrown.
            NetworkObjectHolder.getScheduler().scheduleTask(new PluginUpdater(downReason), 0L, 0L);
        }catch (Exception e) {
            EUMLog.log("NETWORK","[Module Status Updater] : Exception in updatePluginStatusToServer method.");
            e.printStackTrace();
        }
    }
}
