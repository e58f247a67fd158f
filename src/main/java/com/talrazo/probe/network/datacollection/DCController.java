/*
 * Runs one data-collection cycle per call for either server or network devices, chosen by the
 * constructor flag, polling each device only every pollFrequency cycles. A per-instance cycle
 * counter, together with the cycle at which each device was last polled, decides which devices are
 * due. Due devices are keyed by both name and IP to their s247Id and handed to a NetworkDataSender
 * that runs in the calling thread. After collection, the network-side controller also forwards
 * devices whose discovery timed out to the discovery flow and removes them from the timed-out set.
 */
package com.talrazo.probe.network.datacollection;

import com.manageengine.eum.network.util.NetworkPluginHeartBeat;
import com.manageengine.eum.util.EUMLog;
import com.talrazo.probe.network.config.NetworkAsmDeviceConfig;
import com.talrazo.probe.network.config.NetworkAsmModuleConfig;
import com.talrazo.probe.network.discovery.DiscoveryProcessor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class DCController implements Runnable {

    private long dcCount = 0; //how many times the DC has run. Used when making the decision on whether this device needs to be polled this cycle or not.

    private final Map<String, Long> lastPolledAt; //at what dcCount was each device last polled

    private boolean isServerDC = false; //is this for server dc?

    public DCController(boolean isServerDC) {
        this.isServerDC = isServerDC;
        lastPolledAt = new HashMap<>();
    }

    @Override
    public void run() {
        // Starts at 5, rises to the largest poll frequency among the devices due this cycle, and
        // is passed to the sender.
        long maxPollFrequency = 5;
        try {
            NetworkPluginHeartBeat.setNetworkThreadTime("isNetworkDCStarted", System.currentTimeMillis());
            EUMLog.log("NETWORKDC", "DCController instantiated with isServerDC = " + isServerDC);
            dcCount++;
            
            HashMap<String, String> devicesToDoDC = new HashMap<>(); //Map<deviceName or ipAddress,s247Id>
            ConcurrentHashMap<String, NetworkAsmDeviceConfig> networkAsmDeviceConfigMap = NetworkAsmModuleConfig.getAllDevicesConfig();
            if (networkAsmDeviceConfigMap != null) {
                for (Map.Entry<String, NetworkAsmDeviceConfig> entry : networkAsmDeviceConfigMap.entrySet()) {
                    String name = entry.getKey();
                    NetworkAsmDeviceConfig networkAsmDeviceConfig = entry.getValue();
                    String ip = networkAsmDeviceConfig.getDeviceIp();

                    // The server controller skips network devices and the other controller skips
                    // everything else, so each device belongs to only one of the two kinds.
                    if ((isServerDC && networkAsmDeviceConfig.isNetworkDevice()) || (!isServerDC && !networkAsmDeviceConfig.isNetworkDevice())) {
                        continue;
                    }

                    long pollFrequency = networkAsmDeviceConfig.getPollFrequency();
                    long previousPollCount = lastPolledAt.getOrDefault(name, 0L);
                    // A device never polled counts from 0, so with a frequency of 3 it is first
                    // due at cycle 3, then at 6, 9 and so on. A frequency of 1 or less makes it
                    // due every cycle.
                    long nextPollTime = previousPollCount + pollFrequency;

                    if (dcCount >= nextPollTime) {
                        // Both the name and the IP map to the same id, so the sender can match
                        // either; a device whose name equals its IP yields one entry.
                        devicesToDoDC.put(name, networkAsmDeviceConfig.getS24x7Id());
                        devicesToDoDC.put(ip, networkAsmDeviceConfig.getS24x7Id());
                        lastPolledAt.put(name, dcCount);
                        maxPollFrequency = Math.max(maxPollFrequency, pollFrequency);
                    }
                }
            }

            if (!devicesToDoDC.isEmpty()) {
                long startTime = System.currentTimeMillis();
                EUMLog.log("NETWORKDC", "DC Start time = " + startTime);
                // The second-to-last argument is true only on this controller's first cycle.
                NetworkDataSender networkDataSender = new NetworkDataSender(devicesToDoDC, 3, isServerDC, false, dcCount == 1, maxPollFrequency);
                // run is called directly, so collection completes in this thread and the logged
                // time covers all of it.
                networkDataSender.run();
                long endTime = System.currentTimeMillis();
                EUMLog.log("NETWORKDC", "DC End time = " + endTime + ":  Time taken = " + (endTime - startTime) + "ms");
            }
            // Only the network-side controller forwards timed-out devices.
            if (!DiscoveryProcessor.getDiscoveryTimedOutDevices().isEmpty() && !isServerDC) {
                sendDiscoveryTimedOutDevicesToServer();
            }
        } catch (Exception e) {
            EUMLog.log("NETWORKDC", "Exception in DCController");
            e.printStackTrace();
        }
    }

    /**
     * Fetches the full device list and matches entries to the timed-out set by name or IP. Matches
     * are sorted into server devices, whose parent category in lower case matches SERVER_CATEGORY,
     * and the rest. Both name and IP are removed from the set so a device is forwarded once, and
     * the server group is sent with the flag true.
     */
    private void sendDiscoveryTimedOutDevicesToServer() {
        try {
            JSONArray devicesList = new RestAPIClient().getDevicesList();
            ArrayList<String> networkDevices = new ArrayList<>();
            ArrayList<String> asmDevices = new ArrayList<>();

            for (int i = 0; i < devicesList.length(); i++) {
                JSONObject deviceObject = devicesList.getJSONObject(i);
                String deviceName = deviceObject.optString("deviceName");
                String ipaddress = deviceObject.optString("ipaddress");
                if (DiscoveryProcessor.getDiscoveryTimedOutDevices().contains(deviceName) || DiscoveryProcessor.getDiscoveryTimedOutDevices().contains(ipaddress)) {
                    String category = deviceObject.optString("category");
                    String parentCategory = NetUtils.getParentCategory(category);
                    boolean isServerDevice = parentCategory.toLowerCase().matches(NetworkConstants.SERVER_CATEGORY);
                    if (isServerDevice) {
                        asmDevices.add(deviceName);
                        DiscoveryProcessor.getDiscoveryTimedOutDevices().removeAll(Arrays.asList(deviceName, ipaddress));
                    } else {
                        networkDevices.add(deviceName);
                        DiscoveryProcessor.getDiscoveryTimedOutDevices().removeAll(Arrays.asList(deviceName, ipaddress));
                    }
                }
            }
            if (!networkDevices.isEmpty()) {
                EUMLog.log("NETWORKDC", "Pushing newly discovered network devices to server: " + networkDevices);
                NetworkDiscoveryManager.sendNewDevicesDataToDiscoveryFlow(networkDevices, false);
            }
            if (!asmDevices.isEmpty()) {
                EUMLog.log("NETWORKDC", "Pushing newly discovered ASM devices to server: " + asmDevices);
                NetworkDiscoveryManager.sendNewDevicesDataToDiscoveryFlow(asmDevices, true);
            }
        } catch (Exception e) {
            EUMLog.log("NETWORKDC", "Exception while pushing newly discovered devices to server.");
            e.printStackTrace();
        }
    }
}
