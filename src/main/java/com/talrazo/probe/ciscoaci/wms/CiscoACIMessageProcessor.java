/*
 * Handles Cisco ACI requests that arrive as maps of string settings: adding a device, testing
 * credentials, fetching one raw API response, polling a configured device at once and refreshing
 * config. Device add and poll build a CiscoACIDeviceDataCollector from the host and its
 * credentials; add runs it on the caller's thread, poll starts a new thread. Credential tests log
 * in through CiscoACIAPIClient, fall back to a ping for ICMP monitoring, and report the outcome as
 * a JSON message handed to the scheduler. Config changes are applied by scheduling a
 * ConfigDataFetcher.
 */
package com.talrazo.probe.ciscoaci.wms;

import com.talrazo.probe.ciscoaci.config.CiscoACIDeviceConfig;
import com.talrazo.probe.ciscoaci.datacollection.CiscoACIDeviceDataCollector;
import com.talrazo.probe.ciscoaci.util.CiscoACIAPIClient;
import com.talrazo.probe.ciscoaci.util.CiscoACIConstantsPoller;
import com.talrazo.probe.ciscoaci.util.CiscoACILogger;
import com.talrazo.probe.network.datacollection.ConfigDataFetcher;
import com.talrazo.probe.network.datacollection.NetworkConstants;
import com.talrazo.probe.network.datacollection.NetworkMessageSender;
import com.talrazo.probe.network.startup.MEOpmanagerController;
import com.talrazo.probe.network.startup.NetworkObjectHolder;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class CiscoACIMessageProcessor {

    /**
     * Overwritten by each credential test and API request, so it only refers to the client of the
     * latest call.
     */
    CiscoACIAPIClient apiClient = null;

    public void addCiscoACIDevice(Map<String, String> configMap) {
        try {
            // Only these six keys are passed on; HOSTNAME goes to the collector separately and any
            // other keys in configMap are dropped.
            HashMap<String, String> credentials = new HashMap<String, String>();
            credentials.put("PORT", configMap.get("PORT"));
            credentials.put("USERNAME", configMap.get("USERNAME"));
            credentials.put("PASSWORD", configMap.get("PASSWORD"));
            credentials.put("PROTOCOL", configMap.get("PROTOCOL"));
            credentials.put("TIMEOUT", configMap.get("TIMEOUT"));
            credentials.put("MONITORING_PROTOCOL", configMap.get("MONITORING_PROTOCOL"));
            CiscoACIDeviceDataCollector addDevice = new CiscoACIDeviceDataCollector(configMap.get("HOSTNAME"), credentials, System.currentTimeMillis());
            // run() is called directly, so the first collection finishes before the config fetch
            // below is scheduled.
            addDevice.run();
            scheduleCiscoACIConfigDataFetcher(CiscoACIConstantsPoller.CISCO_ACI_DEVICES_CONFIG);
        } catch (Exception e) {
            CiscoACILogger.log("Exception in adding Device - " + NetworkConstants.sanitizeDO(configMap) + " - " + e.toString());
            e.printStackTrace();
        }
    }

    public void testCiscoACICredential(Map<String, String> configMap) {
        try {
            String hostname = configMap.get("HOSTNAME");
            String monitoringProtocol = configMap.get("MONITORING_PROTOCOL");
            JSONObject sendObj = new JSONObject();
            sendObj.put("ipAddress", hostname);
            sendObj.put("ADDCISCOACIMONITOR", hostname);

            apiClient = new CiscoACIAPIClient(configMap, hostname);
            JSONObject result = apiClient.login(configMap);

            // A login result with a success key ends the test at once with successMsg true; no
            // ping is tried.
            if (result != null) {
                if (result.has("success")) {
                    sendObj.put("successMsg", "true");
                    NetworkObjectHolder.getScheduler().scheduleTask(new NetworkMessageSender(sendObj.toString()), 0L, 0L);
                    return;
                }
                // Login errors are only recorded for API monitoring ("2"); for ICMP ("1") the ping
                // branch below sets errMsg instead.
                if (result.has("errMsg") && CiscoACIConstantsPoller.ACI_HTTP_PROTOCOL.equals(monitoringProtocol)) {
                    String errMsg = result.getString("errMsg");
                    sendObj.put("errMsg", errMsg);
                    CiscoACILogger.log("Login returned error for " + hostname + " - " + errMsg);
                }
            } else if (CiscoACIConstantsPoller.ACI_HTTP_PROTOCOL.equals(monitoringProtocol)) {
                sendObj.put("errMsg", CiscoACIConstantsPoller.ERR_CONNECTION);
                CiscoACILogger.log("Login returned null for " + hostname);
            }

            // For ICMP the ping decides the message: unreachable gives PING_ERR, reachable keeps
            // the login error or falls back to LOGIN_ERR, and no ping result gives CONN_ERR.
            // Example: login returns null and pingStatus is true, so errMsg becomes LOGIN_ERR.
            if (CiscoACIConstantsPoller.ACI_ICMP_PROTOCOL.equals(monitoringProtocol)) {
                JSONObject pingResult = apiClient.pingIP();
                if (pingResult != null) {
                    boolean pingStatus = pingResult.optBoolean("pingStatus", false);
                    if (!pingStatus) {
                        sendObj.put("errMsg", CiscoACIConstantsPoller.ERR_PING);
                    } else {
                        String loginErrMsg = (result != null && result.has("errMsg"))
                                ? result.getString("errMsg")
                                : CiscoACIConstantsPoller.ERR_LOGIN;
                        sendObj.put("errMsg", loginErrMsg);
                        CiscoACILogger.log("IP is pingable but login failed for " + hostname);
                    }
                } else {
                    sendObj.put("errMsg", CiscoACIConstantsPoller.ERR_CONNECTION);
                    CiscoACILogger.log("Login failed and ping returned null for " + hostname);
                }
            }

            // Reached on every outcome except success and exceptions; if the protocol is neither
            // "1" nor "2", the message may go out without any errMsg.
            NetworkObjectHolder.getScheduler().scheduleTask(new NetworkMessageSender(sendObj.toString()), 0L, 0L);
        } catch (Exception e) {
            CiscoACILogger.log("Exception in testing Credential - " + configMap.get("HOSTNAME") + " - " + e.toString());
            e.printStackTrace();
        }
    }

    public void updateCiscoACIConfig(String msgType) {
        scheduleCiscoACIConfigDataFetcher(msgType);
    }

    /**
     * Always returns text: the endpoint's JSON, the login result's JSON when login lacks success,
     * or a fixed note for null results and exceptions.
     */
    public String getACIAPIResponse(Map<String, String> configMap) {
        try {
            apiClient = new CiscoACIAPIClient(configMap, configMap.get("HOSTNAME"));
            JSONObject loginResult = apiClient.login(configMap);

            if (loginResult != null && loginResult.has("success")) {
                JSONObject response = apiClient.processGETAPI(null, false, null, configMap.get("ENDPOINT"));
                return response != null ? response.toString() : "API returned null response";
            } else {
                return loginResult != null ? loginResult.toString() : "Login failed, no response received";
            }
        } catch (Exception e) {
            CiscoACILogger.log("Exception in getACIAPIResponse - " + configMap.get("HOSTNAME") + " - " + e.toString());
            e.printStackTrace();
            return "Exception: " + e.getMessage();
        }
    }

    public void pollNowDevice(String hostname) {
        try {
            Map<String, HashMap<String, String>> configData = CiscoACIDeviceConfig.getCiscoACIConfig();
            // Null when the hostname has no stored config; the collector is still built with it.
            HashMap<String, String> credentials = configData.get(hostname);
            CiscoACILogger.log("PollNow - Triggering DC for: " + hostname);
            CiscoACIDeviceDataCollector deviceDC = new CiscoACIDeviceDataCollector(hostname, credentials, System.currentTimeMillis());
            // Runs on its own thread, so this method returns before collection ends and the
            // collector's exceptions are not caught here.
            new Thread(deviceDC).start();
        } catch (Exception e) {
            CiscoACILogger.log("Exception in pollNowDevice - " + hostname + " - " + e.toString());
            e.printStackTrace();
        }
    }

    private void scheduleCiscoACIConfigDataFetcher(String msgType) {
        try {
            // The fetcher always targets the ciscoACI_config name; msgType only travels along with
            // it, and the fetch is scheduled rather than run here.
            ConfigDataFetcher configDataFetcher = new ConfigDataFetcher(Arrays.asList(CiscoACIConstantsPoller.CISCO_ACI_CONFIG), msgType);
            MEOpmanagerController.getNetworkScheduler().scheduleTask(configDataFetcher, 1000L, 0L);
        } catch (Exception e) {
            CiscoACILogger.log("Exception in update Config Method - " + msgType + " - " + e.toString());
            e.printStackTrace();
        }
    }

}
