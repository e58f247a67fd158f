/*
 * Reconciles wireless LAN controller setup between the module configuration (WLCModuleConfig) and
 * OPM, using WLCApiClient for every remote call. run() works in a fixed order. It adds missing
 * SNMP credentials and loads the template name-to-id map once into a static field. It then adds
 * RSSI and AP operational status monitors to the known controller templates, and creates or
 * updates the fixed Cisco controller template. After that it syncs devices either as pure WLC
 * devices or as network devices, and finally re-suspends WLC devices on a passive HA standby. Each
 * device flow collects activate and suspend lists, applies them in one call per list, and deletes
 * OPM devices that no configured device matched.
 */
package com.talrazo.probe.wlc.util;

import com.talrazo.probe.ap.config.APDeviceConfig;
import com.talrazo.probe.network.datacollection.HighAvailabilityUtil;
import com.talrazo.probe.network.datacollection.NetUtils;
import com.talrazo.probe.network.datacollection.RestAPIClient;
import com.talrazo.probe.network.startup.NetworkObjectHolder;
import com.talrazo.probe.wlc.config.WLCDeviceConfig;
import com.talrazo.probe.wlc.config.WLCModuleConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each instance owns its own WLCApiClient, but templateNameIdMap is static, so every instance
 * shares one template map. That map is loaded lazily by whichever run first finds it missing or
 * empty.
 */
public class WLCSyncProcessor implements Runnable {

    private static final String LOG_TEXT = "[WLCSyncProcessor] : ";
    /**
     * Upper bound on AP names per updateAdvanceMonitoring call; for example, 1203 names are sent
     * as batches of 500, 500 and 203, which is three calls.
     */
    private static final int AP_MONITORING_BATCH_SIZE = 500;
    /**
     * In SQL this reads like 'Cisco\_%' escape '\', so the underscore is a literal character
     * rather than the one-character wildcard. Only graph names starting with "Cisco_" or "WLC_"
     * match.
     */
    private static final String CISCO_WLC_GRAPH_FILTER =
            "graphname like 'Cisco\\_%' escape '\\' or graphname like 'WLC\\_%' escape '\\'";
    /**
     * Template names whose ids are loaded into templateNameIdMap. The first space-separated word
     * of each name is later used as the vendor key into the per-vendor OID maps.
     */
    private static final List<String> WLC_TEMPLATE_NAMES = List.of("Aruba A7280 Controller",
            "Aruba Controller",
            "Aruba 7010-US",
            "Aruba 3400",
            "Aruba 7210",
            "Autelan AX7605 WLC",
            "Autelan Controller",
            "Cisco 5508 WLC",
            "Cisco AIR-CT3504-K9",
            "Cisco AirCt2504K9",
            "Cisco 8540 Wireless Controller",
            "Cisco Controller",
            "Cisco 1830 Wireless Controller",
            "H3C WX3520H WLC",
            "H3C WX5540H WLC",
            "H3C Controller",
            "Hongxin AC2400 WLC",
            "Hongxin Controller",
            "Huawei acu2",
            "Huawei S6730-H24X6C WLC",
            "Huawei Controller",
            "Ruckus SZ Controller",
            "Ruckus ZD Controller",
            "Ruijie WS6008 WLC",
            "Aruba IAP Master Controller");
    private final WLCApiClient client = new WLCApiClient("[WLCSyncProcessor_Api] : ");
    /**
     * Null until the first load and replaced wholesale by loadTemplateNameIdMap. Because run()
     * reloads it when empty as well as when null, a load whose query failed is retried on the next
     * run.
     */
    private static ConcurrentHashMap<String, String> templateNameIdMap;

    public void run() {
        try {

            // When the network module is down, no credential, template or device work is done at
            // all in this run.
            if(!NetworkObjectHolder.getModuleStatus()) {
                WLCLogger.log(LOG_TEXT + "Network Module is not running. So skipping sync.");
                return ;
            }

            syncCredentials();
            if(templateNameIdMap == null || templateNameIdMap.isEmpty()) {
                loadTemplateNameIdMap();
            }
            /**
             * Add RSSI monitor to the WLC templates
             */
            updateWLCTemplatesWithClientStrengthMonitor();

            /**
             * Add AP Operational Status Monitor to the WLC templates
             */
            updateWLCTemplatesWithAPOperStatusMonitor();

            /**
             * Create/update Site24x7_Cisco_Controller template
             */
            syncCiscoWlcTemplate();
            // The two flows clean up after each other: the pure flow deletes any leftover Cisco
            // custom network devices, and the network flow deletes every remaining pure WLC
            // device. Switching the flag therefore removes the other flow's devices on the next
            // run.
            if (WLCModuleConfig.monitorWLCAsNetwork()) {
                WLCLogger.log(LOG_TEXT + "Syncing WLC Device as Network Device.");
                syncWLCDevicesAsNetwork();
            } else {
                WLCLogger.log(LOG_TEXT + "Syncing WLC Devices.");
                syncWLCDevices();
            }

            // Re-suspend all WLC devices if this poller is a passive standby
            if (HighAvailabilityUtil.isStandBy() && !HighAvailabilityUtil.isStandByDc()) {
                WLCLogger.log(LOG_TEXT + "Poller is a passive standby (HA). Re-suspending all WLC devices.");
                WLCHAUtil.suspendAllWLCDevices();
            }

            WLCLogger.log(LOG_TEXT + "Sync Completed.");

        } catch(Exception e) {
            WLCLogger.log(LOG_TEXT + "Exception in WLCSyncProcessor", e);
        }
    }

    /**
     * Builds a name-to-type map of OPM credentials, keeping only SNMPV1 and SNMPV3 types, and
     * creates each configured credential whose name is not in it. Any exception, including a bad
     * credential_type, is caught outside the loop, so the remaining credentials are not processed
     * in that run.
     */
    private void syncCredentials() {
        try {
            Map<String, String> opmCredentialList = client.listAllCrentialsShort().entrySet().stream()
                    .filter(entry -> {
                        String credentialType = entry.getValue();
                        // String.matches needs the whole value to be one of the two alternatives.
                        // A credential of any other type is left out, so a configured name that
                        // exists in OPM only with such a type is added again.
                        return credentialType.matches("SNMPV1|SNMPV3");
                    })
                    .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));

            WLCLogger.log(LOG_TEXT + "Existing OPM Credential List for Sync : " + opmCredentialList);
            for (String credentialName : WLCModuleConfig.getCredentialList()) {
                if (!opmCredentialList.containsKey(credentialName)) {
                    WLCLogger.log(LOG_TEXT + "Adding SNMP Credential : " + credentialName);
                    Map<String, String> params = WLCModuleConfig.getCredentialConfig(credentialName);
                    // credential_type is taken out of the parameter map so that it is not sent
                    // with the other fields. A value of 1 selects the SNMPv1 call, and any other
                    // number selects SNMPv3.
                    int credType = Integer.parseInt(params.remove("credential_type"));
                    String response = credType == 1 ? client.addSNMPV1Credential(params) :
                            client.addSNMPV3Credential(params);
                    WLCLogger.log(LOG_TEXT + "Add SNMP Credential Response : " + response);
                }
                opmCredentialList.remove(credentialName);
            }
        } catch (Exception e) {
            WLCLogger.log(LOG_TEXT + "Exception in syncCredentials : ", e);
        }
    }

    /**
     * Builds an IN list from the names; for example, names A and B join to ('A','B'). The field is
     * set to a fresh empty map before the query runs, so if the query or parsing fails the map
     * stays empty rather than null.
     */
    private void loadTemplateNameIdMap() {
        String templateNameCriteria = WLC_TEMPLATE_NAMES.stream().collect(Collectors.joining("','", "('", "')"));
        templateNameIdMap = new ConcurrentHashMap<>();

        String query = "select * from devicepackage where devicetype in " + templateNameCriteria;
        try {
            String response = client.submitQuery(query);
            JSONArray templates = RestAPIClient.parseQueryResult(response, "WLC");

            for (int i = 0; i < templates.length(); i++) {
                JSONObject template = templates.getJSONObject(i);
                // Keyed by the devicetype column, which is the template name, and mapped to
                // devicetypeid. getString throws if either column is missing, and the outer catch
                // then ends the load early.
                templateNameIdMap.put(template.getString("devicetype"), template.getString("devicetypeid"));
            }
        } catch (Exception e) {
            WLCLogger.log(LOG_TEXT + "Exception in loadTemplateNameIdMap : ", e);
        }
    }

    /**
     * Fetches every graph ending in MobileStationRSSI once, and the same map is shared by all
     * templates. Each template has its own try block, so one failing template does not stop the
     * others. After a graph is created, addMonitorToTemplate stores its id in this map, so a later
     * template with the same vendor refers to that graph instead of defining another.
     */
    private void updateWLCTemplatesWithClientStrengthMonitor() {
        try {
            Map<String, String> rssiGraphNameToIdMap = fetchGraphNameToIdMap("graphname like '%MobileStationRSSI'");

            for (String templateName : templateNameIdMap.keySet()) {
                // Vendor is the first space-separated word of the trimmed template name, and it is
                // also the key into the constant OID maps.
                String vendor = templateName.trim().split(" ")[0];
                try {
                    addRssiMonitorToTemplate(templateName, vendor, rssiGraphNameToIdMap);
                } catch (Exception e) {
                    WLCLogger.log(LOG_TEXT + "Add RSSI monitor failed for template: " + templateName + " : " + e.getMessage());
                }
            }
        } catch (Exception e) {
            WLCLogger.log(LOG_TEXT + "Add RSSI monitor failed : " + e.getMessage());
        }
    }

    private void addRssiMonitorToTemplate(String templateName, String vendor,
                                           Map<String, String> rssiGraphNameToIdMap) {
        String vendorGraphName = vendor + "_MobileStationRSSI";
        // The OID comes from VENDOR_RSSI_SIGNAL_STRENGTH_MAP and is null for vendors the map
        // lacks. addMonitorToTemplate then proceeds only if the graph already exists in OPM.
        addMonitorToTemplate(templateName, vendor, vendorGraphName,
                WLanControllerConstants.VENDOR_RSSI_SIGNAL_STRENGTH_MAP.get(vendor), "dBm",
                rssiGraphNameToIdMap);
    }

    /**
     * Same flow as the RSSI pass, but it filters on graph names ending in APOperStatus and skips
     * vendors with no AP status OID before doing any per-template work.
     */
    private void updateWLCTemplatesWithAPOperStatusMonitor() {
        try {
            Map<String, String> apOperStatusGraphNameToIdMap = fetchGraphNameToIdMap("graphname like '%APOperStatus'");

            for (String templateName : templateNameIdMap.keySet()) {
                String vendor = templateName.trim().split(" ")[0];

                if (!WLanControllerConstants.VENDOR_AP_OPER_STATUS_MAP.containsKey(vendor)) continue;
                try {
                    addAPOperStatusMonitorToTemplate(templateName, vendor, apOperStatusGraphNameToIdMap);
                } catch (Exception e) {
                    WLCLogger.log(LOG_TEXT + "Add AP oper status monitor failed for template: " + templateName + " : " + e.getMessage());
                }
            }
        } catch (Exception e) {
            WLCLogger.log(LOG_TEXT + "Add AP oper status monitor failed : " + e.getMessage());
        }
    }

    private void addAPOperStatusMonitorToTemplate(String templateName, String vendor,
                                                   Map<String, String> apOperStatusGraphNameToIdMap) {
        String oid = WLanControllerConstants.VENDOR_AP_OPER_STATUS_MAP.get(vendor);
        String vendorGraphName = vendor + "_APOperStatus";
        // Units are empty here, unlike the "dBm" used for the RSSI monitor.
        addMonitorToTemplate(templateName, vendor, vendorGraphName, oid, "", apOperStatusGraphNameToIdMap);
    }

    /**
     * Generic method to add a single SNMP monitor to a WLC template.
     * Handles: template fetch, dedup check, OID check, OID rule sanitizing, update.
     *
     * @param templateName   e.g. "Cisco Controller"
     * @param vendor         e.g. "Cisco"
     * @param monitorGraphName e.g. "Cisco_MobileStationRSSI"
     * @param oid            SNMP OID value (fetched from vendor map). Null if not available.
     * @param units          Graph units. Empty for non-numeric monitors.
     * @param graphNameToIdMap pre-fetched graph name → id map for this monitor type
     */
    private void addMonitorToTemplate(String templateName, String vendor, String monitorGraphName,
                                      String oid, String units,
                                      Map<String, String> graphNameToIdMap) {

        // A template missing from templateNameIdMap gets an empty typeId, and the method returns
        // before any remote call.
        String typeId = templateNameIdMap.getOrDefault(templateName, "");

        try {

            if (typeId.trim().isEmpty()) {
                return;
            }

            JSONObject templateConfigData = client.getTemplateDetails(templateName);

            if (templateConfigData == null) {
                return;
            }

            JSONArray graphDetails = templateConfigData.getJSONArray("graphDetails");
            StringJoiner graphIds = new StringJoiner(",");
            StringJoiner dialArray = new StringJoiner(",");

            // Every existing graph id is collected because the update request sends the template's
            // whole graph list, not a delta. Graphs flagged showDial are also collected into
            // dialArray. If the monitor is already in the template, the method returns without
            // updating.
            for (int i = 0; i < graphDetails.length(); i++) {

                JSONObject graphDetail = graphDetails.getJSONObject(i);

                if (graphDetail.getString("graphName").equals(monitorGraphName)) {
                    WLCLogger.log(LOG_TEXT + monitorGraphName + " monitor already added for " +
                            "template: " + templateName + ", skipping it.");
                    return;
                }
                int graphId = graphDetail.getInt("id");
                graphIds.add(String.valueOf(graphId));
                // optString turns a JSON boolean true into "true", so both boolean and string
                // forms of showDial are accepted. A missing flag counts as false.
                if (Boolean.parseBoolean(graphDetail.optString("showDial", "false"))) {
                    dialArray.add(String.valueOf(graphId));
                }
            }

            // An existing OPM graph is referred to by its real id and sent with an empty
            // dataArray. Otherwise a new custom graph must be defined, which needs an OID, and it
            // is listed under the placeholder id "custGraph_" + monitorGraphName. That placeholder
            // matches the id set by buildGraphEntry.
            boolean monitorGraphExists = graphNameToIdMap.containsKey(monitorGraphName);
            if (monitorGraphExists) {
                graphIds.add(graphNameToIdMap.get(monitorGraphName));
                WLCLogger.log(LOG_TEXT + monitorGraphName +
                        " monitor already exists for vendor: " + vendor +
                        ", referring the graph id to template: " + templateName);
            } else {
                if (oid == null || oid.trim().isEmpty()) {
                    WLCLogger.log(LOG_TEXT + "No OID configured for monitor: " + monitorGraphName + ", vendor: " + vendor +
                            ". Skipping template update for template: " + templateName);
                    return;
                }
                graphIds.add("custGraph_" + monitorGraphName);
                WLCLogger.log(LOG_TEXT + monitorGraphName +
                        " monitor does not exist for vendor: " + vendor +
                        ", adding it to template: " + templateName);
            }

            /**
             * Build params from existing template config
             */
            String iconName = templateConfigData.getString("deviceImg");
            // Only the first sysOID of the template is sent back. A missing or empty array throws
            // and is handled by the outer catch.
            String sysOid = templateConfigData.getJSONArray("sysOID").getString(0);
            String oidNewArrayString = sanitizeOidRules(
                    templateConfigData.getJSONObject("oidNewArrayString")).toString();
            String graphObj = getSingleMonitorGraphObj(monitorGraphName, oid, units, monitorGraphExists).toString();
            // The template's own vendorName wins, and the vendor parsed from the template name is
            // used only when the field is absent.
            String opmVendor = templateConfigData.optString("vendorName", vendor);

            Map<String, String> updateTemplateParams = buildTemplateParams(
                    templateName, opmVendor, iconName, sysOid,
                    oidNewArrayString, graphIds.toString(), dialArray.toString(), graphObj);
            // buildTemplateParams does not set typeId, so it is added here to point the update at
            // the existing template.
            updateTemplateParams.put("typeId", typeId);

            WLCLogger.log(LOG_TEXT + "Update template params for template: " + templateName + ", params: " + updateTemplateParams);

            String updateTemplateResponse = client.directQueryToOPM("/api/json/admin/updateDeviceTemplate", updateTemplateParams, "POST");
            WLCLogger.log(LOG_TEXT + "Update template : " + templateName + ", response: " + updateTemplateResponse);
            // Any "error" object in the response counts as failure. A response that is not JSON
            // throws and is logged by the outer catch.
            JSONObject errorObj = new JSONObject(updateTemplateResponse).optJSONObject("error");
            if (errorObj != null) {
                WLCLogger.log(LOG_TEXT + "Update template failed for template: " + templateName +
                        ", monitor: " + monitorGraphName +
                        ", error code: " + errorObj.opt("code") +
                        ", message: " + errorObj.optString("message"));
                return;
            }

            // Only after a successful update that defined a new graph, the real graph id is looked
            // up and stored in the shared map, so later templates refer to it instead of adding
            // another placeholder. If the lookup finds no row it throws, and the catch below logs
            // it.
            if (!monitorGraphExists) {
                graphNameToIdMap.put(monitorGraphName, fetchGraphIdFromOPM(monitorGraphName));
            }

        } catch (Exception e) {
            WLCLogger.log(LOG_TEXT + "addMonitorToTemplate failed for template : " + templateName +
                    ", monitor : " + monitorGraphName + " - " + e.getMessage(), e);
        }
    }


    /**
     * Creates a graph config for a single monitor. Empty if graph already exists on OPM.
     */
    private JSONObject getSingleMonitorGraphObj(String monitorGraphName, String oid, String units,
                                                 boolean monitorGraphExists) {
        // dataArray is always present. It stays empty when the graph already exists, because only
        // new graphs need a definition.
        JSONObject graphObj = new JSONObject();
        JSONArray dataArray = new JSONArray();
        graphObj.put("dataArray", dataArray);
        if (monitorGraphExists) return graphObj;

        // New single monitors are always built as tabular ("multiple") numeric graphs with
        // interval "300" and intervalMins "5".
        dataArray.put(buildGraphEntry(monitorGraphName, oid, "multiple", units, true,
            "300", "5"));
        return graphObj;
    }

    /**
     * getTemplateDetails is expected to return an object with an "error" that carries a message
     * when the template does not exist, and that case leads to creation. An error object without a
     * "message" key makes get throw, which lands in the catch and skips both branches.
     */
    private void syncCiscoWlcTemplate() {
        try {
            JSONObject templateConfig = client.getTemplateDetails("Site24x7_Cisco_Controller");
            JSONObject errorObj = templateConfig.optJSONObject("error");
            if (errorObj != null && errorObj.get("message") != null) {
                WLCLogger.log(LOG_TEXT + "Creating Cisco WLC template: " + "Site24x7_Cisco_Controller");
                createCiscoWlcTemplate();
            } else {
                ensureCiscoWlcTemplateMonitors(templateConfig);
            }
        } catch (Exception e) {
            WLCLogger.log(LOG_TEXT + "Exception in syncCiscoWlcTemplate : ", e);
        }
    }

    /**
     * For the existing Site24x7_Cisco_Controller template, add every monitor from the
     * enum that is missing in the template (referring graphs that already exist in OPM,
     * creating the rest), drop template graphs no longer in the enum, and re-associate
     * the template to the devices when graphs were dropped.
     */
    private void ensureCiscoWlcTemplateMonitors(JSONObject templateConfig) {
        try {
            // Only graphs whose names start with "Cisco_" or "WLC_" are fetched, and the enum
            // monitors are looked up in this map.
            Map<String, String> ciscoControllerGraphNameToIdMap = fetchGraphNameToIdMap(CISCO_WLC_GRAPH_FILTER);

            // The monitor names of the CISCO_WLC_OIDS enum define the full wanted set for the
            // template.
            Set<String> enumMonitorNames = Arrays.stream(WLanControllerConstants.CISCO_WLC_OIDS.values())
                    .map(WLanControllerConstants.CISCO_WLC_OIDS::getMonitorName)
                    .collect(Collectors.toSet());

            JSONArray graphDetails = templateConfig.optJSONArray("graphDetails");
            Set<String> existingMonitorNames = new HashSet<>();
            Set<String> removedMonitorNames = new HashSet<>();
            StringJoiner graphIds = new StringJoiner(",");
            StringJoiner dialArray = new StringJoiner(",");
            // Template graphs not in the enum go to removedMonitorNames and are left out of
            // graphIds, so the update drops them. Kept graphs keep their ids and dial flags.
            if(graphDetails != null) {
                for (int i = 0; i < graphDetails.length(); i++) {
                    JSONObject graphDetail = graphDetails.getJSONObject(i);
                    String graphName = graphDetail.getString("graphName");
                    if (!enumMonitorNames.contains(graphName)) {
                        removedMonitorNames.add(graphName);
                        continue;
                    }
                    existingMonitorNames.add(graphName);
                    int graphId = graphDetail.getInt("id");
                    graphIds.add(String.valueOf(graphId));
                    if (Boolean.parseBoolean(graphDetail.optString("showDial", "false"))) {
                        dialArray.add(String.valueOf(graphId));
                    }
                }
            }

            JSONArray newDataArray = new JSONArray();
            boolean newMonitorsAdded = false;
            // For each enum entry, there are three cases. A graph that exists in OPM but not in
            // the template is referred to by its id. A graph that is missing from OPM is defined
            // anew under a placeholder. A graph already in the template was added to graphIds in
            // the loop above, so nothing is added here.
            for (WLanControllerConstants.CISCO_WLC_OIDS oidEntry : WLanControllerConstants.CISCO_WLC_OIDS.values()) {
                String monitorName = oidEntry.getMonitorName();
                if (ciscoControllerGraphNameToIdMap.containsKey(monitorName)) {
                    if (!existingMonitorNames.contains(monitorName)) {
                        // Custom graph exists on OPM but is not part of this template yet; refer to it.
                        graphIds.add(ciscoControllerGraphNameToIdMap.get(monitorName));
                        newMonitorsAdded = true;
                    }
                } else {
                    graphIds.add("custGraph_" + monitorName);
                    newDataArray.put(buildCiscoWlcGraphEntry(oidEntry));
                    newMonitorsAdded = true;
                }
            }

            // No additions and no removals means the template already matches the enum, so no
            // update is sent.
            if (!newMonitorsAdded && removedMonitorNames.isEmpty()) {
                WLCLogger.log(LOG_TEXT + "All monitors already present in template: " + "Site24x7_Cisco_Controller");
                return;
            }

            WLCLogger.log(LOG_TEXT + "Updating Cisco WLC template with " + newDataArray.length()
                    + " missing monitors, removing monitors no longer in the enum : " + removedMonitorNames);

            // The existing template is addressed by its "typeID" field; this key differs in case
            // from the "typeId" request parameter it fills.
            String typeId = templateConfig.optString("typeID", "");
            if (typeId.trim().isEmpty()) {
                WLCLogger.log(LOG_TEXT + "TypeID not found for template: " + "Site24x7_Cisco_Controller");
                return;
            }

            JSONObject graphObj = new JSONObject();
            graphObj.put("dataArray", newDataArray);

            JSONObject existingOidMap = templateConfig.optJSONObject("oidNewArrayString");
            String iconName = templateConfig.optString("deviceImg", "default.png");
            // When the template has no rule map, a map with the fixed sysOID and an empty rule
            // list is sent, the same as on creation.
            String oidNewArrayString = (existingOidMap != null) ? sanitizeOidRules(existingOidMap).toString()
                    : "{\".1.3.6.1.4.1.9.1.\":[]}";

            Map<String, String> updateParams = buildTemplateParams("Site24x7_Cisco_Controller",
                    "Cisco", iconName, ".1.3.6.1.4.1.9.1.",
                    oidNewArrayString, graphIds.toString(), dialArray.toString(), graphObj.toString());
            updateParams.put("typeId", typeId);

            String response = client.directQueryToOPM("/api/json/admin/updateDeviceTemplate", updateParams, "POST");
            WLCLogger.log(LOG_TEXT + "Update Cisco WLC template response: " + response);

            // Re-association happens only when graphs were dropped and the update response carries
            // no error object.
            if (removedMonitorNames.isEmpty()) {
                // No template graphs were removed, so the WLC devices are not re-associated.
                return;
            }

            JSONObject errorObj = new JSONObject(response).optJSONObject("error");
            if (errorObj != null) {
                WLCLogger.log(LOG_TEXT + "Template update failed, skipping re-association of the template"
                        + " to the WLC devices. Error : " + errorObj);
                return;
            }
            reassociateCiscoWlcTemplateToDevices();

        } catch (Exception e) {
            WLCLogger.log(LOG_TEXT + "Exception in ensureCiscoWlcTemplateMonitors : ", e);
        }
    }

    /**
     * Re-associates the Site24x7_Cisco_Controller template to every Cisco custom
     * WLC device monitored as a network device in OPM.
     */
    private void reassociateCiscoWlcTemplateToDevices() {
        try {
            // The map may hold a device under more than one key. Each key is resolved to the row's
            // deviceName, or to the key itself when the row has none, and the Set removes
            // duplicates so each device is listed once.
            JSONObject wlcDevices = client.getWLCAsNetworkCiscoCustomDevices();
            Set<String> deviceNames = new HashSet<>();
            for (String key : wlcDevices.keySet()) {
                JSONObject row = wlcDevices.optJSONObject(key);
                deviceNames.add(row == null ? key : row.optString("deviceName", key));
            }
            if (deviceNames.isEmpty()) {
                WLCLogger.log(LOG_TEXT + "No Cisco custom WLC devices found in OPM, skipping template re-association.");
                return;
            }
            WLCLogger.log(LOG_TEXT + "Re-associating template " + "Site24x7_Cisco_Controller"
                    + " to devices : " + deviceNames);
            // All device names go in one comma-separated call.
            client.associateCiscoWlcTemplate(String.join(",", deviceNames));
        } catch (Exception e) {
            WLCLogger.log(LOG_TEXT + "Exception in reassociateCiscoWlcTemplateToDevices : ", e);
        }
    }

    /**
     * Creation mirrors the add step of ensureCiscoWlcTemplateMonitors, but nothing is removed.
     * dialArray is empty, the icon is "default.png", and a new template is posted without a
     * typeId.
     */
    private void createCiscoWlcTemplate() {
        try {
            Map<String, String> ciscoControllerGraphNameToIdMap =
                    fetchGraphNameToIdMap(CISCO_WLC_GRAPH_FILTER);

            JSONArray dataArray = new JSONArray();
            StringJoiner graphIds = new StringJoiner(",");
            for (WLanControllerConstants.CISCO_WLC_OIDS oidEntry : WLanControllerConstants.CISCO_WLC_OIDS.values()) {

                if (ciscoControllerGraphNameToIdMap.containsKey(oidEntry.getMonitorName())) {
                    graphIds.add(ciscoControllerGraphNameToIdMap.get(oidEntry.getMonitorName()));
                    WLCLogger.log(LOG_TEXT + oidEntry.getMonitorName() + " monitor already exists, referring the " +
                            "graph id to template: " + "Site24x7_Cisco_Controller");
                } else {
                    WLCLogger.log(LOG_TEXT + oidEntry.getMonitorName() + " monitor does not exist, adding it to" +
                            " template: " + "Site24x7_Cisco_Controller");
                    graphIds.add("custGraph_" + oidEntry.getMonitorName());
                    dataArray.put(buildCiscoWlcGraphEntry(oidEntry));
                }
            }

            JSONObject graphObj = new JSONObject();
            graphObj.put("dataArray", dataArray);

            String oidNewArrayString = "{\".1.3.6.1.4.1.9.1.\":[]}";
            Map<String, String> params = buildTemplateParams("Site24x7_Cisco_Controller",
                    "Cisco", "default.png", ".1.3.6.1.4.1.9.1.",
                    oidNewArrayString, graphIds.toString(), "", graphObj.toString());

            String response = client.addDeviceTemplate(params);
            WLCLogger.log(LOG_TEXT + "Create Cisco WLC template response: " + response);

        } catch (Exception e) {
            WLCLogger.log(LOG_TEXT + "Exception in createCiscoWlcTemplate : ", e);
        }
    }

    // Allowed keys in oidNewArrayString rule entries for updateDeviceTemplate API.
    private static final Set<String> OID_RULE_ALLOWED_KEYS = Set.of("KEY", "RULENAME", "OPERATOR", "VALUE", "OIDVALUE");

    /**
     * Strips non-allowed keys from each rule in oidNewArrayString before it is
     * passed to the updateDeviceTemplate API.
     */
    private JSONObject sanitizeOidRules(JSONObject oidNewArray) {
        JSONObject sanitized = new JSONObject();
        for (String sysOid : oidNewArray.keySet()) {
            JSONArray sanitizedRules = new JSONArray();
            JSONArray rules = oidNewArray.optJSONArray(sysOid);
            if (rules != null) {
                for (int i = 0; i < rules.length(); i++) {
                    JSONObject rule = rules.optJSONObject(i);
                    if (rule != null) {
                        JSONObject sanitizedRule = new JSONObject();
                        for (String key : rule.keySet()) {
                            if (OID_RULE_ALLOWED_KEYS.contains(key)) {
                                sanitizedRule.put(key, rule.get(key));
                            }
                        }
                        sanitizedRules.put(sanitizedRule);
                    }
                }
            }
            sanitized.put(sysOid, sanitizedRules);
        }
        return sanitized;
    }

    /**
     * Shared request body for adding and updating templates. typeName and deviceType both carry
     * the template name, and category and pingInterval are fixed. Callers that update add typeId
     * afterwards.
     */
    private Map<String, String> buildTemplateParams(String templateName, String vendor, String iconName,
                                                    String sysOid, String oidNewArrayString,
                                                    String graphIds, String dialArray, String graphObj) {
        Map<String, String> params = new HashMap<>();
        params.put("typeName", templateName);
        params.put("deviceType", templateName);
        params.put("category", "WirelessLANController");
        params.put("vendor", vendor);
        params.put("sysOID", sysOid);
        params.put("pingInterval", "5");
        params.put("IconName", iconName);
        params.put("graphID", graphIds);
        params.put("dialArray", dialArray);
        params.put("graphObj", graphObj);
        params.put("oidNewArrayString", oidNewArrayString);
        return params;
    }

    /**
     * Enum entries marked tabular become "multiple" graphs and the others become "node" graphs.
     * Units are always empty, and the poll values come from the enum as strings.
     */
    private JSONObject buildCiscoWlcGraphEntry(WLanControllerConstants.CISCO_WLC_OIDS oidEntry) {
        return buildGraphEntry(oidEntry.getMonitorName(), oidEntry.getOid(),
                oidEntry.isTabular() ? "multiple" : "node",
                "", oidEntry.isNumeric(),
                String.valueOf(oidEntry.getPollInterval()),
                String.valueOf(oidEntry.getPollIntervalMins()));
    }

    /**
     * Builds one custom SNMP graph definition. id and GRAPHID hold the same "custGraph_" + name
     * placeholder that callers put into graphID. Name, type, OID and numeric flags are sent under
     * more than one key each, and every threshold value is empty.
     */
    private JSONObject buildGraphEntry(String name, String oid, String type, String units,
                                       boolean isNumeric, String interval, String intervalMins) {
        JSONObject graphDetail = new JSONObject();
        graphDetail.put("graphName", name);
        graphDetail.put("displayName", name);
        graphDetail.put("DISPNAME", name);
        graphDetail.put("oid", oid);
        graphDetail.put("type", type);
        graphDetail.put("functionalExp", "");
        graphDetail.put("units", units);
        graphDetail.put("protocol", "SNMP");
        graphDetail.put("Protocol", "SNMP");
        graphDetail.put("checkNumeric", isNumeric);
        graphDetail.put("isNumeric", isNumeric);
        // numericType is "1" for numeric graphs and "2" otherwise, in step with checkNumeric and
        // isNumeric.
        graphDetail.put("numericType", isNumeric ? "1" : "2");
        graphDetail.put("interval", interval);
        graphDetail.put("intervalMins", intervalMins);
        graphDetail.put("isEnabled", "Not Enabled");
        graphDetail.put("id", "custGraph_" + name);
        graphDetail.put("GRAPHID", "custGraph_" + name);
        graphDetail.put("warningType", "max");
        graphDetail.put("warningVal", "");
        graphDetail.put("troubleType", "max");
        graphDetail.put("troubleVal", "");
        graphDetail.put("criticalType", "max");
        graphDetail.put("criticalVal", "");
        graphDetail.put("rearmType", "min");
        graphDetail.put("rearmVal", "");
        graphDetail.put("timeout", "1");
        graphDetail.put("sSave", "true");
        graphDetail.put("isCustomGraph", true);
        graphDetail.put("isMultipleThreshold", false);
        graphDetail.put("moninterval", (Integer) null);
        return graphDetail;
    }

    /**
     * Queries OPM's graphdetails table (optionally filtered) and returns a
     * graphname → graphid lookup map.
     *
     * @param tableFilterCondition e.g. "graphname like '%RSSI'" — appended after
     *                             "where". Pass null to fetch all graphs.
     */
    private Map<String, String> fetchGraphNameToIdMap(String tableFilterCondition) throws Exception {
        String query = "select * from graphdetails" +
                (tableFilterCondition != null ? " where " + tableFilterCondition : "");
        String response = client.submitQuery(query);
        JSONArray graphs = RestAPIClient.parseQueryResult(response, "WLC");
        Map<String, String> graphNameToIdMap = new HashMap<>();
        for (int i = 0; i < graphs.length(); i++) {
            JSONObject graph = graphs.getJSONObject(i);
            graphNameToIdMap.put(graph.getString("graphname"), graph.getString("graphid"));
        }
        return graphNameToIdMap;
    }

    /**
     * Takes the graphid of the first row with exactly this name. An empty result throws from
     * getJSONObject(0), so callers must expect an exception when the graph is not found.
     */
    private String fetchGraphIdFromOPM(String graphName) throws Exception {
        String graphDetailQuery = "select * from graphdetails where graphname = '" + graphName + "'";
        String graphResponse = client.submitQuery(graphDetailQuery);
        JSONArray graphs = RestAPIClient.parseQueryResult(graphResponse, "WLC");
        return graphs.getJSONObject(0).getString("graphid");
    }

    /**
     * Matches each configured device to an OPM pure WLC entry. A missing entry leads to adding the
     * device when it is managed, or skipping it when it is not. A matched entry is queued for
     * activate or suspend, updated if managed, and removed from the OPM map. Whatever stays in the
     * map afterwards is deleted from OPM. An exception from addWLCDevice or updateWLCDevice
     * reaches the single catch and ends the loop for all remaining devices.
     */
    private void syncWLCDevices() {
        try {
            List<WLCDeviceConfig> serverDeviceConfigs = WLCModuleConfig.getAllDeviceConfigs();
            WLCLogger.log(LOG_TEXT + "Server Device Configs for Sync : " + serverDeviceConfigs);

            JSONObject opmPureWlcDeviceConfigs = client.getWLCDevices();
            Map<String, String> ipNameMap = client.getWirelessIpNameMap();

            List<String> activateList = new ArrayList<>();
            List<String> suspendList = new ArrayList<>();

            WLCLogger.log(LOG_TEXT + "OPM Device Configs for Sync : " + opmPureWlcDeviceConfigs);

            /**
             * Keep Wireless LAN Controller devices in sync between S247 & OPM.
             */
            for (WLCDeviceConfig serverConfig : serverDeviceConfigs) {
                String deviceName = serverConfig.getDeviceName();
                // The configured name is first mapped through the wireless IP-to-name map, because
                // OPM may key the device under a different name.
                String properDeviceName = WLCUtil.getProperDeviceName(deviceName, ipNameMap);
                String ipAddress = serverConfig.getDeviceIp();
                String s247Credentials = serverConfig.getCredentialName();
                String s247Vendor = serverConfig.getVendor();
                String s247Model = serverConfig.getModel();
                boolean isManaged = serverConfig.isManaged();
                JSONObject opmConfig = opmPureWlcDeviceConfigs.optJSONObject(properDeviceName);

                // The device name in OPM may differ from deviceName
                // First lookup with properDeviceName
                // Second lookup with ipAddress
                // Third lookup with new device name
                if (opmConfig == null) {
                    opmConfig = opmPureWlcDeviceConfigs.optJSONObject(ipAddress);
                }

                if (opmConfig == null) {
                    String resolvedDevName = WLCModuleConfig.getDeviceName(ipAddress);
                    // The third lookup uses the name the module config holds for this IP, and it
                    // is tried only when that name exists and differs from the configured name.
                    if (resolvedDevName != null && !resolvedDevName.equals(deviceName)) {
                        opmConfig = opmPureWlcDeviceConfigs.optJSONObject(resolvedDevName);
                    }
                }

                if (opmConfig == null) {

                    if (!isManaged) {
                        WLCLogger.log(LOG_TEXT + "WLC Device not added in OPM and suspended in Site24x7. So skipping - " + serverConfig);
                        continue;
                    }

                    addWLCDevice(serverConfig, deviceName, ipAddress, s247Credentials, s247Model);
                } else {
                    String opmDeviceName = opmConfig.getString("deviceName");
                    // A statusNum of "7" is treated as suspended, and any other or missing value
                    // as active.
                    boolean opmIsSuspended = "7".equals(opmConfig.optString("statusNum"));

                    if (isManaged) {
                        if (opmIsSuspended) activateList.add(opmDeviceName);
                        updateWLCDevice(serverConfig, opmConfig, s247Vendor, s247Model, s247Credentials);
                    } else if (!opmIsSuspended) {
                        suspendList.add(opmDeviceName);
                    }
                    // Removing the matched entry keeps it from being deleted later as an
                    // unmonitored leftover.
                    opmPureWlcDeviceConfigs.remove(opmDeviceName);
                }

                // AP sync runs for newly added devices and for devices found in OPM, whether
                // managed or not. It is skipped only for unmanaged devices absent from OPM,
                // because of the continue above.
                syncMonitoredAPs(serverConfig);
            }

            /**
             * Activate/Suspend devices in OPM to match activation/suspension status in Site24x7.
             */
            setManagedStateInOpm(activateList, true, "WLC Devices");
            // Each list is sent as one call, activations first and then suspensions.
            setManagedStateInOpm(suspendList, false, "WLC Devices");

            /**
             * Remaining devices in opmPureWlcDeviceConfigs are not monitored in Site24x7 pure flow.
             * So delete them in OPM.
             */
            if (!opmPureWlcDeviceConfigs.isEmpty()) {
                WLCLogger.log(LOG_TEXT + "Deleting pure WLC Devices");
                String deleteResponse = deleteDevices(opmPureWlcDeviceConfigs);
                WLCLogger.log(LOG_TEXT + "Delete pure WLC Device Response : " + deleteResponse);
            }

            /**
             * Delete the remaining WLC devices monitored as network devices in OPM
             */
            JSONObject opmWlcNetworkDeviceConfigs = client.getWLCAsNetworkCiscoCustomDevices();
            if (opmWlcNetworkDeviceConfigs != null && !opmWlcNetworkDeviceConfigs.isEmpty()) {
                WLCLogger.log(LOG_TEXT + "Deleting remaining deleted WLC devices monitored as network devices");
                String deleteResponse = deleteDevices(opmWlcNetworkDeviceConfigs);
                WLCLogger.log(LOG_TEXT + "Delete remaining deleted WLC devices monitored as network devices Response : " +
                        deleteResponse);
            }
        } catch (Exception e) {
            WLCLogger.log(LOG_TEXT + "Exception in syncWLCDevices : ", e);
        }
    }

    /**
     * Any OPM device with the same name or IP is deleted first, and the device is then added under
     * the configured credential and model. An error in the response is only logged. On success,
     * the name OPM returns replaces the configured one, the IP and host name maps are updated, and
     * monitored AP configs are rebuilt from the new device's AP map.
     */
    private void addWLCDevice(WLCDeviceConfig serverConfig, String deviceName, String ipAddress,
                              String s247Credentials, String s247Model) throws Exception {

        client.deleteOpmDevice(deviceName, ipAddress);

        WLCLogger.log(LOG_TEXT + "Adding WLC Device : " + serverConfig);

        Map<String, String> params = new HashMap<>();
        params.put("deviceName", deviceName);
        params.put("credentialName", s247Credentials);
        params.put("wlcModel", s247Model);

        // validateWLCModel receives the request map itself, so any change it makes to wlcModel is
        // what gets sent.
        WLCUtil.validateWLCModel(params);

        String addResponse = client.addWLCDevice(params);

        WLCLogger.log(LOG_TEXT + "Add WLC Device Response : " + addResponse);
        JSONObject addResponseJson = new JSONObject(addResponse);

        if (addResponseJson.has("error")) {
            JSONObject error = addResponseJson.getJSONObject("error");
            String errMsg = error.getString("message");
            WLCLogger.log(LOG_TEXT + "Error in adding WLC Device : " + errMsg);
        } else {
            WLCLogger.log(LOG_TEXT + "WLC Device Added Successfully." + serverConfig);
            String resolvedDeviceName = deviceName;
            if (addResponseJson.has("device")) {
                resolvedDeviceName = addResponseJson.getJSONObject("device").optString("deviceName", deviceName);
                serverConfig.setDeviceName(resolvedDeviceName);
            }

            // Update IP / host name maps
            WLCModuleConfig.updateIPHostNameMaps(deviceName, resolvedDeviceName,ipAddress);
            // Wait 10 sec before checking the snapshot details of the new device
            Thread.sleep(10000L);
            WLCUtil.checkSnapshotDetails(resolvedDeviceName, s247Model);

            // The AP map is fetched by the resolved name, because the device may have been renamed
            // in OPM on add.
            Map<String, JSONObject> apIPMap = client.getAPMacAddrMap(resolvedDeviceName);

            WLCModuleConfig.setMonitoredAPDevicesConfig(serverConfig,
                    serverConfig.getMonitoredAPDevConfigList(), apIPMap);
        }
    }

    /**
     * Vendor and type are pushed only when either differs from the configuration, reusing OPM's
     * name, display name and IP. Credentials are reassigned only when the names differ. The
     * snapshot check runs in every case.
     */
    private void updateWLCDevice(WLCDeviceConfig serverConfig, JSONObject opmConfig, String s247Vendor,
                                 String s247Model, String s247Credentials) throws Exception {

        WLCLogger.log(LOG_TEXT + "Updating WLC Device : " + serverConfig);

        String opmVendor = opmConfig.getString("vendorName");
        String opmModel = opmConfig.getString("type");
        String opmCredentials = opmConfig.optString("credential", "");
        String opmDisplayName = opmConfig.getString("displayName");
        String opmDeviceName = opmConfig.getString("deviceName");
        String opmDeviceIp = opmConfig.getString("ipaddress");

        if (!opmVendor.equals(s247Vendor) || !opmModel.equals(s247Model)) {
            Map<String, String> params = new HashMap<>();
            params.put("name", opmDeviceName);
            params.put("displayName", opmDisplayName);
            params.put("ipAddress", opmDeviceIp);
            params.put("vendor", s247Vendor);
            params.put("type", s247Model);

            String response = client.updateWLCDevice(params);
            WLCLogger.log(LOG_TEXT + "Update WLC Device Response : " + response);
        }

        if (!opmCredentials.equals(s247Credentials)) {
            Map<String, String> params = new HashMap<>();
            // addedList is a JSON array literal with one device name; for example, a device named
            // wlc1 is sent as ["wlc1"].
            params.put("addedList", "[\"" + opmDeviceName + "\"]");
            params.put("selectedKey", s247Credentials);
            String response = client.updateWLCSnmpCredentials(params);
            WLCLogger.log(LOG_TEXT + "Update WLC Device SNMP Credentials Response : " + response);
        }

        WLCUtil.checkSnapshotDetails(opmDeviceName, s247Model);
    }

    /**
     * Each configured device is checked against OPM's Cisco custom network devices. Non-Cisco
     * vendors are skipped, and the model is forced to the fixed template. Unmanaged devices are
     * queued for suspension, and managed ones are passed to processWlcDeviceAsNetworkMonitor along
     * with the OPM map. Leftover map entries are then deleted, followed by every pure WLC device.
     */
    private void syncWLCDevicesAsNetwork() {
        try {
            List<WLCDeviceConfig> wlcDeviceConfigs = WLCModuleConfig.getAllDeviceConfigs();
            WLCLogger.log(LOG_TEXT + "WLC device configs fetched from plus for sync : " + wlcDeviceConfigs);

            JSONObject opmDevices = client.getDevicesMapWithIpHostName();
            JSONObject opmWlcAsNetworkCiscoCustomDevices = client.getWLCAsNetworkCiscoCustomDevices();

            WLCLogger.log(LOG_TEXT + "WLC devices monitored as network device monitors for sync of " +
                    "WLC devices monitored as network flow : " + opmWlcAsNetworkCiscoCustomDevices);

            List<String> activateList = new ArrayList<>();
            List<String> suspendList = new ArrayList<>();

            for (WLCDeviceConfig wlcDeviceConfig : wlcDeviceConfigs) {

                // Only Cisco WLC devices are monitored as network devices
                if (wlcDeviceConfig.getVendor() != null && !wlcDeviceConfig.getVendor().equals("Cisco")) {
                    WLCLogger.log(LOG_TEXT + "Vendor mismatch for WLC Device " + wlcDeviceConfig.getDeviceIp() + " in WLC monitoring as network flow. " +
                            "User updated vendor : " + wlcDeviceConfig.getVendor() + ". " +
                            "Skipping device addition during WLC sync.");
                    continue;
                }

                // The model is rewritten on the shared config object, so later readers of this
                // WLCDeviceConfig see the template name.
                if (wlcDeviceConfig.getModel() != null && !wlcDeviceConfig.getModel().equals("Site24x7_Cisco_Controller")) {
                    WLCLogger.log(LOG_TEXT + "Model/template mismatch for WLC Device " + wlcDeviceConfig.getDeviceIp() + " in WLC monitoring as network flow. " +
                            "User updated model : " + wlcDeviceConfig.getModel() + ". " + "Updating to " + "Site24x7_Cisco_Controller");
                    wlcDeviceConfig.setModel("Site24x7_Cisco_Controller");
                }

                JSONObject opmConfig = getOpmWlcAsNetworkConfig(opmWlcAsNetworkCiscoCustomDevices, wlcDeviceConfig);
                // opmIsSuspended can only be true when opmConfig is non-null, and the activate
                // branch below relies on that before calling getString on it.
                boolean opmIsSuspended = opmConfig != null && "7".equals(opmConfig.optString("statusNum"));

                if (!wlcDeviceConfig.isManaged()) {
                    if (opmConfig == null) {
                        WLCLogger.log(LOG_TEXT + "WLC Device not added in OPM as network device and suspended in Site24x7. So skipping - " + wlcDeviceConfig);
                        continue;
                    }
                    if (!opmIsSuspended) suspendList.add(opmConfig.getString("deviceName"));
                    // The device is removed under both its name and its IP, since the map can key
                    // one device by either, and removal keeps it out of the leftover deletion.
                    opmWlcAsNetworkCiscoCustomDevices.remove(opmConfig.getString("deviceName"));
                    opmWlcAsNetworkCiscoCustomDevices.remove(opmConfig.getString("ipaddress"));

                } else {
                    if (opmIsSuspended) activateList.add(opmConfig.getString("deviceName"));
                    client.processWlcDeviceAsNetworkMonitor(opmDevices, wlcDeviceConfig, opmWlcAsNetworkCiscoCustomDevices);
                }
            }

            setManagedStateInOpm(activateList, true, "WLC Devices monitored as network devices");
            setManagedStateInOpm(suspendList, false, "WLC Devices monitored as network devices");

            // After sync with plus remaining opmWlcAsNetworkCiscoDevices all are deleted devices.
            // So delete them in opm.
            if (!opmWlcAsNetworkCiscoCustomDevices.isEmpty()) {
                WLCLogger.log(LOG_TEXT + "Deleting WLC Devices monitored as network devices");
                String deleteResponse = deleteDevices(opmWlcAsNetworkCiscoCustomDevices);
                WLCLogger.log(LOG_TEXT + "Deleting WLC Devices monitored as network devices, Response : " + deleteResponse);
            }

            /**
             * Delete the remaining pure WLC devices in OPM.
             */
            JSONObject opmPureWlcDeviceConfigs = client.getWLCDevices();
            if (!opmPureWlcDeviceConfigs.isEmpty()) {
                WLCLogger.log(LOG_TEXT + "Deleting remaining deleted pure WLC devices");
                String deleteResponse = deleteDevices(opmPureWlcDeviceConfigs);
                WLCLogger.log(LOG_TEXT + "Delete remaining deleted pure WLC devices Response : " + deleteResponse);
            }

        } catch (Exception e) {
            WLCLogger.log(LOG_TEXT + "Exception in syncWLCDevicesAsNetwork : ", e);
        }
    }

    /**
     * Tries three keys in turn: the name normalized by NetUtils, then the IP, then the module
     * config's name for that IP if it differs. It returns null when all three miss.
     */
    private JSONObject getOpmWlcAsNetworkConfig(JSONObject opmWlcAsNetworkDevices, WLCDeviceConfig wlcDeviceConfig) {
        String deviceName = wlcDeviceConfig.getDeviceName();
        String ipAddress = wlcDeviceConfig.getDeviceIp();

        JSONObject opmConfig = opmWlcAsNetworkDevices.optJSONObject(
                NetUtils.getProperDeviceName(deviceName, null, null, false));

        // The device name in OPM may differ from deviceName
        // First lookup with properDeviceName
        // Second lookup with ipAddress
        // Third lookup with new device name
        if (opmConfig == null) {
            opmConfig = opmWlcAsNetworkDevices.optJSONObject(ipAddress);
        }
        if (opmConfig == null) {
            String resolvedDevName = WLCModuleConfig.getDeviceName(ipAddress);
            if (resolvedDevName != null && !resolvedDevName.equals(deviceName)) {
                opmConfig = opmWlcAsNetworkDevices.optJSONObject(resolvedDevName);
            }
        }
        return opmConfig;
    }

    /**
     * An empty list makes no remote call. All names go in one comma-joined request, and failures
     * are logged rather than thrown, so the caller continues.
     */
    private void setManagedStateInOpm(List<String> opmDevNames, boolean manage, String deviceType) {
        if (opmDevNames.isEmpty()) return;
        try {
            Map<String, String> params = new HashMap<>();
            params.put("name", String.join(",", opmDevNames));
            params.put("manage", String.valueOf(manage));
            WLCLogger.log(LOG_TEXT + (manage ? "Activating " : "Suspending ") + deviceType + " : " + opmDevNames);
            String response = client.setManaged(params);
            WLCLogger.log(LOG_TEXT + (manage ? "Activate " : "Suspend ") + deviceType + " Response : " + response);
        } catch (Exception e) {
            WLCLogger.log(LOG_TEXT + "Exception in setManagedStateInOpm (manage=" + manage + ") for " + deviceType + " : " + opmDevNames, e);
        }
    }

    /**
     * Deletes every key of the map in one request, so the map must be keyed by OPM device name. A
     * null or empty map returns "" without a call. Failures are rethrown unchecked and end the
     * calling sync method inside its catch.
     */
    private String deleteDevices(JSONObject devicesList) {
        String deleteResponse = "";
        try {
            if (devicesList != null && !devicesList.isEmpty()) {
                String devicesToDelete = String.join(",", devicesList.keySet());
                WLCLogger.log(LOG_TEXT + "Deleting WLC Devices : " + devicesToDelete);
                Map<String, String> params = new HashMap<>();
                params.put("deviceName", devicesToDelete);
                deleteResponse = client.deleteWLCDevice(params);
                WLCLogger.log(LOG_TEXT + "Delete WLC Device Response : " + deleteResponse);
            }
            return deleteResponse;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Compares each OPM access point of this controller, matched by MAC address, with the AP
     * configs held in WLCDeviceConfig. It queues managed-state changes and advanced-monitoring
     * start and stop actions, then applies them in batches.
     */
    private void syncMonitoredAPs(WLCDeviceConfig wlcDeviceConfig) {
        try {
            WLCLogger.log(LOG_TEXT + "Syncing Monitored APs for WLC Device : " + wlcDeviceConfig);
            JSONArray opmAPList = client.getAPList(wlcDeviceConfig.getDeviceName(), null, null);

            Set<String> apMonitorsToBeStopped = new HashSet<>();
            Set<String> apMonitorsToBeStarted = new HashSet<>();
            List<String> apsToActivate = new ArrayList<>();
            List<String> apsToSuspend = new ArrayList<>();
            boolean isWLCManaged = wlcDeviceConfig.isManaged();

            for (int i = 0; i < opmAPList.length(); i++) {

                JSONObject apConfig = opmAPList.getJSONObject(i);

                boolean isMonitoringEnabled = Boolean.parseBoolean(apConfig.getString("advancemonitoring"));
                String apName = apConfig.getString("name");
                APDeviceConfig monitoredAPConfig = wlcDeviceConfig.getMonitoredAPDeviceConfigFromMacAddr(
                        apConfig.optString("macaddress"));

                boolean isMonitoredInS247 = monitoredAPConfig != null;

                // Enforce AP managed state: if WLC is suspended -> all APs suspended,
                // if WLC is active -> individual AP's s247 managed state is respected
                boolean apShouldBeManaged = isWLCManaged
                        && (monitoredAPConfig == null || monitoredAPConfig.isManaged());
                // A missing opm_managed flag counts as managed, so such an AP is suspended only
                // when it should not be managed.
                boolean apIsManagedInOpm = apConfig.optBoolean("opm_managed", true);

                if (apShouldBeManaged != apIsManagedInOpm) {
                    (apShouldBeManaged ? apsToActivate : apsToSuspend).add(apName);
                }

                // Advanced monitoring follows whether the AP is configured. Enabled but
                // unconfigured APs are stopped, disabled but configured APs are started, and the
                // Sets drop duplicate names.
                if (isMonitoringEnabled && !isMonitoredInS247) {
                    WLCLogger.log(LOG_TEXT + "Stop Monitoring AP : " + apName);
                    apMonitorsToBeStopped.add(apName);
                } else if (!isMonitoringEnabled && isMonitoredInS247) {
                    WLCLogger.log(LOG_TEXT + "Start Monitoring AP : " + apName);
                    apMonitorsToBeStarted.add(apName);
                }
            }

            if (!apMonitorsToBeStopped.isEmpty()) {
                updateAdvanceMonitoringInBatch(new ArrayList<>(apMonitorsToBeStopped),
                        "stop");
            }

            if (!apMonitorsToBeStarted.isEmpty()) {
                updateAdvanceMonitoringInBatch(new ArrayList<>(apMonitorsToBeStarted),
                        "start");
            }

            setManagedStateInOpm(apsToActivate, true, "Access Points of WLC " + wlcDeviceConfig.getDeviceName());
            setManagedStateInOpm(apsToSuspend, false, "Access Points of WLC " + wlcDeviceConfig.getDeviceName());

        } catch (Exception e) {
            WLCLogger.log(LOG_TEXT + "Exception in syncMonitoredAPs : ", e);
        }
    }

    /**
     * Sends the names in slices of AP_MONITORING_BATCH_SIZE. The catch sits outside the loop, so a
     * failed batch stops every batch after it.
     */
    private void updateAdvanceMonitoringInBatch(List<String> apMonitors, String action) {
        try {
            int listSize = apMonitors.size();
            for (int batchStart = 0; batchStart < listSize; batchStart += AP_MONITORING_BATCH_SIZE) {
                List<String> batch = apMonitors.subList(batchStart, Math.min(batchStart + AP_MONITORING_BATCH_SIZE, listSize));
                client.updateAdvanceMonitoring(String.join(",", batch), action);
            }
        } catch (Exception e) {
            WLCLogger.log(LOG_TEXT + "Exception in updateAdvanceMonitoringInBatch : ", e);
        }
    }
}
