/*
 * Attaches each interface built by the generic interface exporter to its parent device. The
 * record's merged "deviceName" field is matched against the names of devices the network module
 * has already exported. The name-to-device map is built on first use and then reused, so devices
 * must be exported before interfaces are processed, and devices added later are never seen.
 * Interfaces with no name or no matching device are left unattached.
 */
package com.talrazo.competitor.export.provider.opm.network.feature;

import com.talrazo.competitor.export.core.ModuleExporter;
import com.talrazo.competitor.export.module.network.NetworkModuleExporter;
import com.talrazo.competitor.export.module.network.models.NetworkDevice;
import com.talrazo.competitor.export.module.network.models.NetworkInterface;
import com.talrazo.competitor.export.provider.generic.network.NetworkInterfacesExporterImpl;
import com.talrazo.competitor.export.provider.generic.xml.config.FeatureConfig;
import com.talrazo.competitor.export.provider.generic.xml.pipeline.ItemRecord;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class OPMNetworkInterfacesExporter extends NetworkInterfacesExporterImpl {
    private static final String DEVICE_NAME = "deviceName";
    private Map<String, NetworkDevice> devicesByName;

    public OPMNetworkInterfacesExporter(ModuleExporter moduleExporter, FeatureConfig feature) {
        super(moduleExporter, feature);
    }

    @Override
    protected void onInterfaceBuilt(NetworkInterface intf, ItemRecord record) {
        String deviceName = record.getMergedFields().get(DEVICE_NAME);
        if (deviceName == null || deviceName.isEmpty()) {
            return;
        }
        NetworkDevice device = devicesByName().get(deviceName);
        if (device == null) {
            return;
        }
        // The interface list is created on demand, so a device's first interface does not hit a
        // null list.
        if (device.getInterfaces() == null) {
            device.setInterfaces(new ArrayList<>());
        }
        device.getInterfaces().add(intf);
    }

    @SuppressWarnings("unchecked")
    private Map<String, NetworkDevice> devicesByName() {
        // The map is filled once; later calls return the cached map even if the module's device
        // list has changed.
        if (devicesByName == null) {
            devicesByName = new LinkedHashMap<>();
            List<NetworkDevice> devices =
                    ((NetworkModuleExporter) getModuleExporter()).getExportedDevices();
            if (devices != null) {
                for (NetworkDevice device : devices) {
                    // If two devices share a name, the later one replaces the earlier in the map
                    // and receives all the interfaces.
                    devicesByName.put(device.getDeviceName(), device);
                }
            }
        }
        return devicesByName;
    }
}
