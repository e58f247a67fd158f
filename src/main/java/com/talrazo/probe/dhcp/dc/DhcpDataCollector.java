/*
 * Runs a DHCP data collection pass, either over the one server given at construction (on demand)
 * or over the active servers whose poll interval falls due this hour. For each chosen server it
 * makes sure the server is registered in OPM, checks reachability and credentials, starts a scan
 * and polls the scan status. It then hands off to DhcpServerDataCollector to gather and write the
 * data. Servers are processed one after another on the calling thread, and isFirstDC persists
 * across runs of the same instance.
 */
package com.talrazo.probe.dhcp.dc;

import com.talrazo.probe.dhcp.config.DhcpModuleConfig;
import com.talrazo.probe.dhcp.config.DhcpServerConfig;
import com.talrazo.probe.dhcp.util.DhcpApiClient;
import com.talrazo.probe.dhcp.util.DhcpConstants;
import com.talrazo.probe.dhcp.util.DhcpLogger;
import com.talrazo.probe.dhcp.util.DhcpUtil;

import java.util.Calendar;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

import org.json.JSONObject;

public class DhcpDataCollector implements Runnable {

    private static final String LOG_TEXT = "[DhcpDataCollector] : ";
    private static final int HOURS_PER_DAY = 24;
    private static final int MINS_PER_HOUR = 60;
    private long collectionTime;
    private static final long SCAN_WAIT_TIME_MS = 10000L;
    /**
     * With a 10 s wait, six polls give a scan about one minute to leave the pending states before
     * the server is skipped.
     */
    private static final int MAX_SCAN_RETRIES = 6;
    private static final EnumSet<DhcpConstants.DHCP_SCAN_STATUS> PENDING_SCAN_STATUSES =
            EnumSet.of(DhcpConstants.DHCP_SCAN_STATUS.IN_PROGRESS, DhcpConstants.DHCP_SCAN_STATUS.IN_QUEUE, DhcpConstants.DHCP_SCAN_STATUS.ASSOCIATING_CREDENTIAL);

    /**
     * Cleared in run's finally block, so only the first run of this instance bypasses the
     * poll-interval filter, even if that run fails.
     */
    private boolean isFirstDC = true;
    private final DhcpApiClient client = new DhcpApiClient(LOG_TEXT, "DHCPDC");
    private final DhcpServerConfig serverConfig;
    public DhcpDataCollector() {
        this(null);
    }

    public DhcpDataCollector(DhcpServerConfig serverConfig){
        this.serverConfig = serverConfig;
    }

    @Override
    public void run() {
        try {
            collectionTime = System.currentTimeMillis();
            List<DhcpServerConfig> dcDevices = filterDevicesForDC();
            DhcpLogger.dcLog(LOG_TEXT + "Starting DC for " + dcDevices.size() + " DHCP Servers.");
            DhcpLogger.dcLog(LOG_TEXT + "DHCP servers : " + dcDevices);
            // The OPM server list is fetched once per run and shared by every server below. If
            // this call throws, no server is collected this run; failures inside collectServerData
            // are caught per server.
            JSONObject opmDhcpServers = client.getDHCPServerConfig();
            for (DhcpServerConfig server : dcDevices) {
                collectServerData(server, opmDhcpServers);
            }
        } catch (Exception e) {
            DhcpLogger.dcLog(LOG_TEXT + "Exception occurred in DhcpDataCollector.", e);
        }
        finally{
            isFirstDC = false;
        }
    }

    private List<DhcpServerConfig> filterDevicesForDC() {
        if (serverConfig != null) {
            DhcpLogger.dcLog(LOG_TEXT + "OnDemand DC Request for : " + serverConfig);
            return Collections.singletonList(serverConfig);
        }
        List<DhcpServerConfig> activeDhcpServers = DhcpModuleConfig.getActiveDhcpServerConfigList();
        Calendar cal = Calendar.getInstance();
        int hourOfDay = cal.get(Calendar.HOUR_OF_DAY);
        int dayOfMonth = cal.get(Calendar.DAY_OF_MONTH);
        // Counts hours since the start of the month: day 3 at 05:xx gives 2*24+5 = 53.
        int currentHour = ((dayOfMonth - 1) * HOURS_PER_DAY) + hourOfDay;
        return activeDhcpServers.stream()
                .filter(server -> {
                    // The poll interval is in minutes and is floored to whole hours, with a
                    // minimum of 1. 360 gives 6, so at hour 53 (53 % 6 = 5) the server is skipped,
                    // while 30 or 90 give 1 and match every hour.
                    int pollIntervalHours = Math.max(1, server.getPollInterval() / MINS_PER_HOUR);
                    return isFirstDC || (currentHour % pollIntervalHours == 0);
                })
                .collect(Collectors.toList());
    }

    /**
     * Steps run in a fixed order, and each failure stops the rest for this server. A server that
     * is missing from OPM and fails to add, is not pingable, or has its credential association
     * rejected gets a down response with the reason. A failed scan start is only logged.
     */
    private void collectServerData(DhcpServerConfig server, JSONObject opmDhcpServers)
    {
        try {
            if (!ensureServerInOpm(server, opmDhcpServers)) {
                return;
            }
            boolean pingable = client.pingCheck(server.getServerAddress());
            if(!pingable)
            {
                DhcpLogger.dcLog(LOG_TEXT + "Ping check failed for " + server.getServerAddress() + ". Sending down response.");
                DhcpUtil.sendDownDeviceResponse(server.getServerAddress(),server.getDnsName(), server.getDeviceKey(), "Unknown Host", "DHCPDC");
                return;
            }
            if(!checkCredentialValidity(server)) {
                DhcpUtil.sendDownDeviceResponse(server.getServerAddress(), server.getDnsName(), server.getDeviceKey(), "Invalid Username or Password", "DHCPDC");
                return;
            }
            long scanTime = System.currentTimeMillis();
            boolean scanResult = client.scanDhcpServer(server.getServerAddress());
            if(scanResult) {
                waitAndCollect(server, scanTime);
            } else {
                DhcpLogger.dcLog(LOG_TEXT + "Scan initiation failed for " + server.getServerAddress() + ".");
            }
        } catch (Exception e) {
            DhcpLogger.dcLog(LOG_TEXT + "Exception occurred while scanning " + server.getServerAddress() + " server." , e);
        }
    }

    /**
     * Associates the configured credential with the server and treats any reply whose status is
     * not "Failure" as valid. Unparsable JSON, a missing status key or any other exception yields
     * false.
     */
    private boolean checkCredentialValidity(DhcpServerConfig server)
    {
        boolean result = false;
        try {
            Properties credentialConfig = DhcpModuleConfig.getCredentialConfig(server.getCredentialName());
            Map<String, String> params = DhcpUtil.constructAddUpdateDhcpConfigMap(server.getServerAddress(), server.getServerType(), server.getDeviceType(), credentialConfig, "DHCPDC", LOG_TEXT);
            String credCheckResult = client.associateDhcpCredential(params);
            DhcpLogger.dcLog(LOG_TEXT + "checkCredentialValidity result  for " + server +" : " + credCheckResult);
            JSONObject credValidity = new JSONObject(credCheckResult);
            if (!credValidity.getString("status").equals("Failure"))
                result = true;
        }
         catch (Exception e) {
            DhcpLogger.dcLog(LOG_TEXT + "Exception in checkCredentialValidity for server : " + server, e);
        }
        return result;
    }

    private boolean ensureServerInOpm(DhcpServerConfig server,JSONObject opmDhcpServers)
    {
        // A server counts as present if either its address or its DNS name is a key of the OPM
        // list; it is added only when both are absent.
        if (!(opmDhcpServers.has(server.getServerAddress()) || opmDhcpServers.has(server.getDnsName()))) {
            Properties credentialConfig = DhcpModuleConfig.getCredentialConfig(server.getCredentialName());
            DhcpLogger.dcLog(LOG_TEXT + "DHCP server not found in OPM. Adding it. " + server);
            Map<String, String> params = DhcpUtil.constructAddUpdateDhcpConfigMap(server, credentialConfig, "DHCPDC", LOG_TEXT);
            JSONObject addResult = client.addDHCPServer(params);
            // A reply without a status key throws here and is caught in collectServerData, which
            // logs it without sending a down response.
            if("Failure".equals(addResult.getString("status"))) {
                DhcpLogger.dcLog(LOG_TEXT + "DHCP server add failed. Sending down response for : " + server);
                DhcpUtil.sendDownDeviceResponse(server.getServerAddress(), server.getDnsName(), server.getDeviceKey(), "cl.dhcp.device.addition.failed", "DHCPDC");
                return false;
            }
        }
        return true;
    }

    /**
     * Polls the scan status up to MAX_SCAN_RETRIES times. An unknown or pending status sleeps and
     * polls again, while any other status, including a failed scan, starts data collection once
     * and returns. If the last poll is still pending, the sleep still happens before the
     * exhaustion log.
     */
    private void waitAndCollect(DhcpServerConfig server, long scanTime) throws InterruptedException {
        for(int retry=0;retry < MAX_SCAN_RETRIES;retry++){
            DhcpConstants.DHCP_SCAN_STATUS scanStatus = DhcpConstants.DHCP_SCAN_STATUS.fromStatus(client.getScanStatus(server.getServerAddress()));
            if (scanStatus == null) {
                DhcpLogger.dcLog(LOG_TEXT + "Unknown scan status for " + server.getServerAddress() + " at retry " + retry);
                Thread.sleep(SCAN_WAIT_TIME_MS);
                continue;
            }
            if (PENDING_SCAN_STATUSES.contains(scanStatus)) {
                DhcpLogger.dcLog(LOG_TEXT + "Scan status: " + scanStatus + ". Sleeping for " + SCAN_WAIT_TIME_MS + " ms.");
                Thread.sleep(SCAN_WAIT_TIME_MS);
                continue;
            }
            DhcpLogger.dcLog(LOG_TEXT + "Retry " + retry +". Scan completed for " + server.getServerAddress() + ". Status: " + scanStatus);
            new DhcpServerDataCollector(server, scanTime, collectionTime).doDataCollection();
            return;
        }
        DhcpLogger.dcLog(LOG_TEXT + "Max retries (" + MAX_SCAN_RETRIES + ") exhausted for " + server.getServerAddress());
    }

}
