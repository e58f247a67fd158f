/*
 * Compares local IPAM configuration from IPAMModuleConfig with what the IPAM service reports
 * through one shared IPAMAPIClient, and pushes the differences to the service. run() is the entry
 * point: it checks that IPAM is enabled and the network module is up, then calls syncSettings,
 * syncSubnets, syncSwitches and syncRouters in that order. Each sync step catches and logs its own
 * exceptions, so a failure in one step does not stop the steps after it. Besides sending remote
 * changes, syncSubnets writes snapshot and subnet ids back onto the local IPAMSubnetConfig
 * objects.
 */
package com.talrazo.probe.ipam.util;

import com.talrazo.probe.ipam.config.IPAMModuleConfig;
import com.talrazo.probe.ipam.config.IPAMSubnetConfig;
import com.talrazo.probe.network.startup.NetworkObjectHolder;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.json.JSONObject;

public class IPAMSyncProcessor implements Runnable {

    private final String logText;
    /**
     * One client per processor instance, created by either constructor and reused by every sync
     * method.
     */
    private final IPAMAPIClient client;

    public IPAMSyncProcessor() {
        this.client = new IPAMAPIClient();
        this.logText = "[IPAMSyncProcessor] : ";
    }

    public IPAMSyncProcessor(String logText) {
        this.client = new IPAMAPIClient();
        this.logText = logText;
    }

    public void syncSettings() {
        try {
            JSONObject s247IpamSettings = IPAMModuleConfig.getIpamSettings();
            String result = this.client.fetchIpamSettings();
            JSONObject response = new JSONObject(result);
            // The response must contain result.generalSettings.dnsServer. If any of those keys is
            // missing, getString or getJSONObject throws, the catch below logs it, and no update
            // is sent.
            JSONObject opmIpamSettins = response.getJSONObject("result").getJSONObject("generalSettings");

            // optString turns a missing local dns_servers into "", so a non-empty remote value
            // would be replaced with an empty string.
            String s247DnsServers = s247IpamSettings.optString("dns_servers", "");
            String opmDnsServers = opmIpamSettins.getString("dnsServer");

            // Only the DNS server value is compared. Whenever an update is sent, the other three
            // parameters always carry these fixed values, whatever the service currently holds.
            if (!s247DnsServers.equals(opmDnsServers)) {
                IPAMLogger.log(this.logText + "Updating IPAM Settings.");

                HashMap<String, String> params = new HashMap<>();
                params.put("isShowMac", "on");
                params.put("dnsServer", s247DnsServers);
                params.put("isEnabledStackPort", "true");
                params.put("isOverlapEnabled", "off");
                this.client.updateIpamSettings(params);
            }
        } catch (Exception e) {
            IPAMLogger.log(this.logText + "Exception in syncSettings.", e);
        }
    }

    public void syncSubnets() {
        try {
            // Sets, so each "address/cidr" key is acted on at most once per list.
            Set<String> suspendList = new HashSet<>();
            Set<String> activateList = new HashSet<>();
            Set<String> deleteList = new HashSet<>();

            List<IPAMSubnetConfig> subnetConfigList = IPAMModuleConfig.getAllSubnetConfig();
            Map<String, JSONObject> idSubnetDetailMapFromOPM = this.client.getAllSubnetDetailMap();

            for (IPAMSubnetConfig subnetConfigFromS247 : subnetConfigList) {
                String subnetWithCidr = subnetConfigFromS247.getSubnetAddrCidr();
                Boolean isManaged = subnetConfigFromS247.isManaged();
                JSONObject subnetDetailFromOPM = idSubnetDetailMapFromOPM.get(subnetWithCidr);

                if (subnetDetailFromOPM != null) {
                    String subnetName = subnetDetailFromOPM.getString("subnet-name");

                    // In this code an empty remote subnet name marks a suspended subnet. A managed
                    // subnet with an empty name is activated, and an unmanaged subnet that still
                    // has a name is suspended. Managed and named, or unmanaged and unnamed, needs
                    // no action.
                    if (isManaged && subnetName.isEmpty()) {
                        activateList.add(subnetWithCidr);
                    } else if (!isManaged && subnetName.length() > 0) {
                        suspendList.add(subnetWithCidr);
                    }

                    // Removing each matched key leaves only remote-only subnets in this map. The
                    // delete step then both selects from it and reads their details from it.
                    idSubnetDetailMapFromOPM.remove(subnetWithCidr);
                } else {
                    IPAMLogger.log(this.logText + "Adding Subnet " + subnetConfigFromS247.getSubnetAddrCidr());
                    Map<String, String> config = new HashMap<>();
                    config.put("subnet_address", subnetConfigFromS247.getAddress());
                    config.put("cidr", String.valueOf(subnetConfigFromS247.getCidr()));
                    config.put("subnet_name", subnetConfigFromS247.getSubnetName());
                    config.put("desc", subnetConfigFromS247.getDesc());
                    config.put("vLan", subnetConfigFromS247.getvLanName());
                    config.put("location", subnetConfigFromS247.getLocation());

                    String result = this.client.addSubnet(config);

                    IPAMLogger.log(this.logText + "Subnet " + subnetConfigFromS247.getSubnetAddrCidr() + " added - result : " + result);

                    JSONObject json = new JSONObject(result);

                    // Stored ids are updated only when status is "Success" and input.subnetId is
                    // present. Otherwise the response is just logged and the subnet keeps its old
                    // ids.
                    if (json.has("status") && json.getString("status").equals("Success") && json.getJSONObject("input").has("subnetId")) {
                        // Drops the first seven characters of the returned subnetId to form the
                        // snapshot id, then asks the service for the subnet id that belongs to it.
                        String snapShotId = json.getJSONObject("input").getString("subnetId").substring(7);
                        IPAMLogger.log(this.logText + subnetConfigFromS247.getSubnetAddrCidr() + " snapshot id - " + snapShotId);
                        subnetConfigFromS247.setSnapshotId(snapShotId);

                        String subnetId = this.client.getSubnetId(snapShotId);

                        // The snapshot id is already set at this point, so on a null lookup the
                        // config is left with a snapshot id but no subnet id.
                        if (subnetId == null) {
                            IPAMLogger.log("[IPAMSyncProcessor] : No SubnetId found for the subnet added - " + subnetWithCidr);
                            IPAMLogger.log(this.logText + subnetConfigFromS247.getSubnetAddrCidr() + " subnet id not found");
                            continue;
                        }

                        IPAMLogger.log(this.logText + subnetConfigFromS247.getSubnetAddrCidr() + " subnet id - " + subnetId);
                        subnetConfigFromS247.setSubnetId(subnetId);
                    }
                }
            }

            // Subnets left in OPM that still carry a name get suspended
            
            if (idSubnetDetailMapFromOPM.size() > 0) {
                // Only remote-only subnets that still have a name are selected. Remote-only
                // subnets with an empty name are already in the suspended state and are left
                // alone.
                deleteList = idSubnetDetailMapFromOPM
                    .entrySet()
                    .stream()
                    .filter(entry -> {
                        JSONObject subnetSummaryFromOPM = entry.getValue();
                        String subnetName = subnetSummaryFromOPM.getString("subnet-name");
                        return !subnetName.isEmpty();
                    }).map(Map.Entry::getKey)
                    .collect(Collectors.toSet());
            }

            if (suspendList.size() > 0) {
                for (String addrWithCidr : suspendList) {
                    // The config is looked up again by key rather than reused from the loop above.
                    // Its stored subnet id tells the service which record to update.
                    IPAMSubnetConfig subnetConfigFromS247 = IPAMModuleConfig.getSubnetConfig(addrWithCidr);
                    Map<String, String> config = new HashMap<>();
                    config.put("subnet_address", subnetConfigFromS247.getAddress());
                    config.put("cidr", String.valueOf(subnetConfigFromS247.getCidr()));
                    config.put("subnet_name", "");
                    config.put("desc", subnetConfigFromS247.getDesc());
                    config.put("vLan", subnetConfigFromS247.getvLanName());
                    config.put("location", subnetConfigFromS247.getLocation());
                    config.put("subnet_id", subnetConfigFromS247.getSubnetId());

                    String result = this.client.updateSubnet(config);

                    IPAMLogger.log(this.logText + "Suspend subnet - " + subnetConfigFromS247 + " result : " + result);
                }
            }

            // Activation sends the local name back, which ends the empty-name suspended state.
            if (activateList.size() > 0) {
                for (String addrWithCidr : activateList) {
                    IPAMSubnetConfig subnetConfigFromS247 = IPAMModuleConfig.getSubnetConfig(addrWithCidr);
                    Map<String, String> config = new HashMap<>();
                    config.put("subnet_address", subnetConfigFromS247.getAddress());
                    config.put("cidr", String.valueOf(subnetConfigFromS247.getCidr()));
                    config.put("subnet_name", subnetConfigFromS247.getSubnetName());
                    config.put("desc", subnetConfigFromS247.getDesc());
                    config.put("vLan", subnetConfigFromS247.getvLanName());
                    config.put("location", subnetConfigFromS247.getLocation());
                    config.put("subnet_id", subnetConfigFromS247.getSubnetId());

                    String result = this.client.updateSubnet(config);

                    IPAMLogger.log(this.logText + "Activate subnet - " + subnetConfigFromS247 + " result : " + result);

                    // Fetches the whole name-ID map once per activated subnet. If addrWithCidr is
                    // missing from it, getJSONObject throws, and the outer catch ends the rest of
                    // syncSubnets.
                    JSONObject subnetNameIdMap = this.client.getNameIDMap();
                    JSONObject subnetIdDetails = subnetNameIdMap.getJSONObject(addrWithCidr);
                    subnetConfigFromS247.setSnapshotId(subnetIdDetails.getString("snapshot_id"));
                    subnetConfigFromS247.setSubnetId(subnetIdDetails.getString("subnet_id"));
                }
            }

            if (deleteList.size() > 0) {
                for (String addrWithCidr : deleteList) {
                    // No local config exists for these subnets, so every field comes from the
                    // remote summary.
                    JSONObject subnetSummary = idSubnetDetailMapFromOPM.get(addrWithCidr);
                    Map<String, String> config = new HashMap<>();
                    config.put("subnet_address", subnetSummary.getString("subnet-address"));
                    config.put("cidr", addrWithCidr.substring(addrWithCidr.indexOf("/") + 1));
                    config.put("subnet_name", "");
                    config.put("desc", subnetSummary.getString("subnet-description"));
                    config.put("vLan", subnetSummary.getString("vlan-name"));
                    config.put("location", subnetSummary.getString("location"));
                    config.put("subnet_id", subnetSummary.getString("subnetid"));

                    String result = this.client.updateSubnet(config);

                    IPAMLogger.log(this.logText + "Delete/Suspend subnet - " + addrWithCidr + " result : " + result);
                }
            }
            
        } catch (Exception e) {
            // An exception anywhere above abandons the remaining lists, while updates already sent
            // stay applied.
            IPAMLogger.log(this.logText + "Exception in syncSubnets.", e);
        }
    }

    public void syncRouters() {
        try {
            // Both maps are keyed by router name: one holds router details, the other the router
            // id.
            Map<String, JSONObject> ipamRouterIpDetailMap = this.client.getIPAMRoutersIpDetailMap();
            Map<String, String> ipamRouterIpIdMap = this.client.getIPAMRoutersIpIdMap();
            // Maps the name of each device in the Router category to its credential name, and
            // drives the loop below.
            Map<String, String> opmRouterCredMap = this.client.getOpmAddedDeviceListByCategory("Router");

            for (Map.Entry<String, String> routerEntry: opmRouterCredMap.entrySet()) {
                String routerName = routerEntry.getKey();
                String credName = routerEntry.getValue();

                if (ipamRouterIpDetailMap.containsKey(routerName)) {
                    String routerId = ipamRouterIpIdMap.get(routerName);
                    JSONObject routerDtl = this.client.getIpamRouterDtl(routerId);
                    String ipamRouterCredName = routerDtl.optString("credentialName", "");

                    // An update and rescan happen only when IPAM holds a non-empty credential that
                    // differs. A router whose IPAM credential is empty or absent is left
                    // untouched.
                    if (!ipamRouterCredName.isEmpty() && !ipamRouterCredName.equals(credName)) {
                        Map<String, String> routerUpdateParams = new HashMap<>();
                        routerUpdateParams.put("enabledSNMP", "true");
                        routerUpdateParams.put("enabledCLI", "false");
                        routerUpdateParams.put("credentialName", credName);
                        routerUpdateParams.put("DeviceName", routerName);
                        routerUpdateParams.put("ID", routerId);

                        this.client.updateIpamRouterDtl(routerUpdateParams);
                        this.client.scanIpamRouters(routerId);
                    }
                } else {
                    Map<String, String> routerAddParams = new HashMap<>();
                    routerAddParams.put("enabledSNMP", "true");
                    routerAddParams.put("enabledCLI", "false");
                    routerAddParams.put("credentialName", credName);
                    routerAddParams.put("DeviceName", routerName);
                    routerAddParams.put("addType", "manual");

                    this.client.addIpamRouter(routerAddParams);
                    
                    // The new router's id is known only after the add, so the id map is fetched
                    // again. Reassigning the variable also means later iterations use the
                    // refreshed map. If the name is still absent, no scan is started.
                    ipamRouterIpIdMap = this.client.getIPAMRoutersIpIdMap();

                    if (ipamRouterIpIdMap.containsKey(routerName)) {
                        String routerId = ipamRouterIpIdMap.get(routerName);
                        this.client.scanIpamRouters(routerId);
                    }
                }
            }
        } catch (Exception e) {
            IPAMLogger.log(this.logText + "Exception in syncRouters.", e);
        }
    }

    public void syncSwitches() {
        try {
            Map<String, JSONObject> spmSwitchIpDetailMap = this.client.getSPMIpDetailsMap();
            Map<String, String> opmSwitchCredMap = this.client.getOpmAddedDeviceListByCategory("Switch");

            for (Map.Entry<String, String> switchCredEntry: opmSwitchCredMap.entrySet()) {
                String switchName = switchCredEntry.getKey();
                String credName = switchCredEntry.getValue();

                if (spmSwitchIpDetailMap.containsKey(switchName)) {
                    JSONObject spmSwitchSummary = this.client.getSpmSwitchSummary(switchName);

                    // A summary without credentialname is logged and skipped, so one bad switch
                    // does not stop the others.
                    if (!spmSwitchSummary.has("credentialname")) {
                        IPAMLogger.log(this.logText + "Switch Summary Error for - " + switchName);
                        continue;
                    }

                    String spmSwitchCred = spmSwitchSummary.getString("credentialname");

                    if (credName.equals(spmSwitchCred)) {
                        continue;
                    }

                    String configId = spmSwitchSummary.getString("config-id");

                    IPAMLogger.log(this.logText + "updating switch credential for - " + switchName);

                    // The boolean result is only logged. No retry or rollback follows a failure.
                    boolean updateStatus = this.client.updateSPMSwitch(configId, switchName, credName, false);

                    IPAMLogger.log(this.logText + switchName + " credential update : " + (updateStatus ? "Success" : "Failed"));
                } else {
                    IPAMLogger.log(this.logText + "Adding " + switchName + " to SPM.");
                    JSONObject result = this.client.addSPMSwitch(switchName, credName);
                    IPAMLogger.log(this.logText + switchName + " added to SPM : " + result);
                }
            }
        } catch (Exception e) {
            IPAMLogger.log(this.logText + "Exception in syncSwitches : ", e);
        }
    }

    /**
     * Pushes one subnet through the client's add-or-update call. Unlike the update paths in
     * syncSubnets, it sends no subnet_id. Failures are logged together with the subnet's
     * "address/cidr" key.
     */
    public void addUpdateSubnet(final IPAMSubnetConfig subnetConfig) {
        try {
            IPAMLogger.log(this.logText + "Adding Missing Subnet - " + subnetConfig);

            Map<String, String> config = new HashMap<>();
            config.put("subnet_name", subnetConfig.getSubnetName());
            config.put("subnet_address", subnetConfig.getAddress());
            config.put("cidr", String.valueOf(subnetConfig.getCidr()));
            config.put("desc", subnetConfig.getDesc());
            config.put("vLan", subnetConfig.getvLanName());
            config.put("location", subnetConfig.getLocation());

            String result = this.client.addUpdateSubnet(config);

            IPAMLogger.log(this.logText + "Adding Missing Subnet - " + subnetConfig + " result : " + result);
        } catch (Exception e) {
            IPAMLogger.log(this.logText + "Exception in addUpdateSubnet for subnet " + subnetConfig.getSubnetAddrCidr(), e);
        }
    }

	/**
	 * Returns early without syncing when IPAM is disabled or getModuleCurrentStatus() is false.
	 * Because each step catches its own exceptions, the outer catch only sees failures from these
	 * two checks.
	 */
	@Override
    public void run() {
        try {
            if (!IPAMModuleConfig.isIpamEnabled()) {
                IPAMLogger.log(this.logText + "IPAM module disabled. So not running the Sync Processor.");
                return;
            }

            if (!NetworkObjectHolder.getModuleCurrentStatus()) {
                IPAMLogger.log(this.logText + "Ignoring IPAM Sync as the Network Module is Down.");
                return;
            }

            syncSettings();
            syncSubnets();
            syncSwitches();
            syncRouters();
        } catch (Exception e) {
            IPAMLogger.log(this.logText + "Exception in IPAMSyncProcessor.run()", e);
        }
    }
    
}
