/*
 * Answers a poll-validation sync message: for the one recognised message type it asks
 * PollingValidator whether each ASM network device is polling at its configured frequency, and
 * sends a device-name-to-boolean JSON back to the server under the same message type. Any other
 * message type does nothing.
 */
package com.talrazo.probe.network.datacollection;

import com.talrazo.probe.netflow.util.NetflowLogger;
import com.talrazo.probe.network.config.NetworkAsmModuleConfig;

import org.json.JSONObject;

public class NetworkDcValidator implements Runnable {
    private String logText = "[NetworkDcValidator] : ";
    private String msgType;

    public NetworkDcValidator(String msgType) {
        this.msgType = msgType;
    }

    @Override
    public void run() {
        switch (msgType) {
            case "MSG_TYPE_SYNC_NETWORK_DEVICE_POLL_VALIDATION":
                validateNetworkDevicePoll();
                break;
        }
    }

    public void validateNetworkDevicePoll() {
        JSONObject deviceConfig = new JSONObject();
        try {
            // An exception for any device leaves the rest unchecked, and nothing is sent for that
            // run.
            NetworkAsmModuleConfig.getNetworkAsmDeviceConfigMap().forEach((deviceName, config) -> {
                boolean isDevicePolling = PollingValidator.isDevicePolling(deviceName,config.getPollFrequency());
                deviceConfig.put(deviceName, isDevicePolling);
            });
            // With no ASM device configs the map stays empty, so the run only logs and sends
            // nothing.
            if (deviceConfig != null && deviceConfig.length() > 0) {
                NetflowLogger.log(logText + "Updated Config: " + deviceConfig);
                NetUtils.setResultInServer(msgType, deviceConfig.toString(),null);
            } else {
                NetflowLogger.log(logText + "No devices found for polling validation.");
            }
        } catch (Exception e) {
            NetflowLogger.log(logText + "Exception while validating network device polling: ", e);
        }
    }
}
