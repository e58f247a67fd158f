/*
 * Reads the hardware inventory of one storage system through getCached and turns each fan, power
 * supply, controller, battery, cache DIMM and SFP into an output entity. Each entity gets a
 * numeric status code, a display name and, for some kinds, a description. runCollection passes
 * each component array key to processComponents together with a lambda. processComponents resolves
 * each item's tray through the inventory's trays array, asks the lambda for the entity id, name
 * and description, then maps the item's status string through STATUS_CODES. Items that are not
 * objects or whose tray cannot be resolved are dropped, and a failure on one item is logged
 * without stopping the rest.
 */
package com.talrazo.probe.netapp.eseries.collector;

import com.talrazo.probe.netapp.eseries.client.ESeriesRestClient;
import com.talrazo.probe.netapp.eseries.client.JsonHelper;
import com.talrazo.probe.netapp.ontap.collector.CollectorLineParser;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Chassis hardware component status (fans, PSUs, controllers, batteries, DIMMs,
 * SFPs) from {@code /hardware-inventory}, keyed by tray, mapped to numeric
 * codes via {@link #STATUS_CODES}.
 */
public final class ChassisStatusCollector extends AbstractESeriesCollector {

    /**
     * Maps a status string to its code by exact, case-sensitive match, so "Optimal" would not hit
     * "optimal". processComponents sends any status not listed here to 6, the same code as
     * "__UNDEFINED", so the two cases cannot be told apart in the output.
     */
    private static final Map<String, Integer> STATUS_CODES = new HashMap<>();
    /**
     * Gives some slot numbers a named position; any other slot keeps its number as text, so PSU
     * slot 3 yields "psu3" in the entity id.
     */
    private static final Map<Integer, String> PSU_SLOT;
    private static final Map<Integer, String> CONTROLLER_SLOT;

    static {
        STATUS_CODES.put("optimal", 0);
        STATUS_CODES.put("removed", 1);
        STATUS_CODES.put("learning", 2);
        STATUS_CODES.put("maintenanceCharging", 3);
        STATUS_CODES.put("fullCharging", 4);
        STATUS_CODES.put("unknown", 5);
        STATUS_CODES.put("__UNDEFINED", 6);
        STATUS_CODES.put("nearExpiration", 7);
        STATUS_CODES.put("notInConfig", 8);
        STATUS_CODES.put("serviceMode", 9);
        STATUS_CODES.put("noinput", 10);
        STATUS_CODES.put("configMismatch", 11);
        STATUS_CODES.put("suspended", 12);
        STATUS_CODES.put("overtemp", 13);
        STATUS_CODES.put("expired", 14);
        STATUS_CODES.put("replacementRequired", 15);
        STATUS_CODES.put("rpaParErr", 16);
        STATUS_CODES.put("degraded", 17);
        STATUS_CODES.put("failed", 18);

        // Map.of builds immutable maps, so these two lookups cannot be added to later, unlike
        // STATUS_CODES.
        PSU_SLOT = Map.of(1, "Left", 2, "Right");
        CONTROLLER_SLOT = Map.of(1, "A", 2, "B");
    }

    @Override
    public String name() {
        return "NetApp_ESeries_Chassis_Status";
    }

    @Override
    protected void runCollection(ESeriesRestClient client, String systemId, JSONObject outJson) throws Exception {
        // The inventory must parse as a JSON object. A failure here throws out of collect before
        // any component is written, because the per-item try in processComponents only covers its
        // loop body.
        String json = client.getCached(basePath(systemId) + "/hardware-inventory");
        JSONObject root = new JSONObject(json);
        // trays is read once and shared by every processComponents call to resolve each item's
        // trayRef to a tray id.
        JSONArray trays = JsonHelper.getArray(root, "trays");

        processComponents(root, "fans", trays, outJson, (item, trayId) -> {
            int slot = JsonHelper.getNestedInt(item, "physicalLocation", "slot");
            // Entity ids join tray id, kind and slot, so tray "1" slot 2 gives "tray1fan2". Two
            // fans reporting the same tray and slot would produce the same entity id.
            String entityId = "tray" + trayId + "fan" + slot;
            String label = JsonHelper.getNestedString(item, "physicalLocation", "label");
            String name = "Tray " + trayId + " Fan " + slot + " - " + label;
            // A null description makes processComponents skip auto.description for fans.
            return new ComponentInfo(entityId, name, null);
        });

        processComponents(root, "powerSupplies", trays, outJson, (item, trayId) -> {
            int slot = JsonHelper.getNestedInt(item, "physicalLocation", "slot");
            // Slot 2 becomes "Right", so tray "1" gives entity "tray1psuRight" and name "Tray 1
            // PSU Right".
            String slotName = PSU_SLOT.getOrDefault(slot, String.valueOf(slot));
            String entityId = "tray" + trayId + "psu" + slotName;
            String name = "Tray " + trayId + " PSU " + slotName;
            // Only the vendor name is trimmed. The part and serial numbers go into the description
            // as read.
            String vendor = JsonHelper.getString(item, "vendorName").trim();
            String partNumber = JsonHelper.getString(item, "vendorPN");
            String serialNumber = JsonHelper.getString(item, "vendorSN");
            String description = vendor + " P/N: " + partNumber + " S/N: " + serialNumber;
            return new ComponentInfo(entityId, name, description);
        });

        processComponents(root, "controllers", trays, outJson, (item, trayId) -> {
            int slot = JsonHelper.getNestedInt(item, "physicalLocation", "slot");
            // Slot 1 maps to "A", so tray "1" slot 1 gives entity "tray1controllerA" and name
            // "Tray 1 Controller A".
            String slotLetter = CONTROLLER_SLOT.getOrDefault(slot, String.valueOf(slot));
            String entityId = "tray" + trayId + "controller" + slotLetter;
            String name = "Tray " + trayId + " Controller " + slotLetter;
            String appVersion = JsonHelper.getString(item, "appVersion");
            String productRevLevel = JsonHelper.getString(item, "productRevLevel");
            String serialNumber = JsonHelper.getString(item, "serialNumber");
            // The serial number follows "S/N:" with no space, unlike the other component
            // descriptions.
            String description = "F/W Version: " + appVersion + " rev. " + productRevLevel + " S/N:" + serialNumber;
            return new ComponentInfo(entityId, name, description);
        });

        processComponents(root, "batteries", trays, outJson, (item, trayId) -> {
            int slot = JsonHelper.getNestedInt(item, "physicalLocation", "slot");
            String entityId = "tray" + trayId + "battery" + slot;
            String name = "Tray " + trayId + " Battery " + slot;
            String vendorName = JsonHelper.getString(item, "vendorName").trim();
            String vendorPN = JsonHelper.getString(item, "vendorPN");
            String vendorSN = JsonHelper.getString(item, "vendorSN");
            String description = vendorName + " P/N: " + vendorPN + " S/N: " + vendorSN;
            return new ComponentInfo(entityId, name, description);
        });

        processComponents(root, "cacheMemoryDimms", trays, outJson, (item, trayId) -> {
            int slot = JsonHelper.getNestedInt(item, "physicalLocation", "slot");
            // DIMM descriptions take the manufacturer field, where power supplies and batteries
            // use vendorName.
            String entityId = "tray" + trayId + "dimm" + slot;
            String name = "Tray " + trayId + " Cache DIMM " + slot;
            String manufacturer = JsonHelper.getString(item, "manufacturer");
            String partNumber = JsonHelper.getString(item, "vendorPN");
            String serialNumber = JsonHelper.getString(item, "serialNumber");
            String description = manufacturer + " P/N: " + partNumber + " S/N: " + serialNumber;
            return new ComponentInfo(entityId, name, description);
        });

        processComponents(root, "sfps", trays, outJson, (item, trayId) -> {
            int slot = JsonHelper.getNestedInt(item, "physicalLocation", "slot");
            String entityId = "tray" + trayId + "sfp" + slot;
            String name = "Tray " + trayId + " SFP " + slot;
            // SFPs, like fans, carry no description.
            return new ComponentInfo(entityId, name, null);
        });
    }

    /** Resolves the tray id and common attributes for a component, then delegates
     *  entityId/name/description construction to the provided processor. */
    private void processComponents(JSONObject root, String key, JSONArray trays, JSONObject outJson,
            ComponentProcessor processor) {
        // Each component kind is read from a top-level array of the inventory under the given key,
        // and every kind shares the same trays array for resolution.
        JSONArray arr = JsonHelper.getArray(root, key);
        for (int i = 0; i < arr.length(); i++) {
            // The try wraps each item, so an exception from tray lookup, the processor or output
            // writing is logged and only that one item is lost.
            try {
                JSONObject item = arr.optJSONObject(i);
                if (item == null) {
                    continue;
                }
                String trayRef = JsonHelper.getNestedString(item, "physicalLocation", "trayRef");
                // If trayRef matches no tray, the id checked below is empty and the item is
                // skipped entirely, producing no entity.
                String trayId = JsonHelper.findTrayId(trays, trayRef);
                if (trayId.isEmpty()) {
                    continue;
                }
                // The processor runs before the status lookup. The status and auto.name fields are
                // written for every item that gets this far, and auto.description only when it is
                // non-null and non-empty.
                ComponentInfo info = processor.process(item, trayId);
                String status = JsonHelper.getString(item, "status");
                // "failed" gives 18, while an unlisted value such as "bogus" falls back to 6.
                int code = STATUS_CODES.getOrDefault(status, 6);
                CollectorLineParser.put(outJson, info.entityId, "status", String.valueOf(code));
                CollectorLineParser.put(outJson, info.entityId, "auto.name", info.name);
                if (info.description != null && !info.description.isEmpty()) {
                    CollectorLineParser.put(outJson, info.entityId, "auto.description", info.description);
                }
            } catch (Exception e) {
                LOG.warning("Chassis status parsing: " + e.getMessage());
            }
        }
    }

    /**
     * Per-kind builder of the entity id, name and description, taking one inventory item and its
     * already resolved tray id.
     */
    @FunctionalInterface
    private interface ComponentProcessor {
        ComponentInfo process(JSONObject item, String trayId);
    }

    /**
     * Immutable holder for one component's output identity; description may be null.
     */
    private static final class ComponentInfo {
        final String entityId;
        final String name;
        final String description;

        ComponentInfo(String entityId, String name, String description) {
            this.entityId = entityId;
            this.name = name;
            this.description = description;
        }
    }
}
