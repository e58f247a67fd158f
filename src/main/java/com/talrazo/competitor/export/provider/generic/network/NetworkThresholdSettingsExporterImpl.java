/*
 * Gathers the monitors that need threshold profiles for the network module. It reads result lists
 * for the NETWORKDEVICE, NCM and IPAM features from the module exporter. From those it keeps the
 * entries that are Site24x7Monitor with a non-blank threshold reference id. It then applies the
 * same filter to the interfaces of every NetworkDevice in the device results. A missing result
 * list or interface list is treated as empty.
 */
package com.talrazo.competitor.export.provider.generic.network;

import com.talrazo.competitor.export.core.ModuleExporter;
import com.talrazo.competitor.export.model.Site24x7Monitor;
import com.talrazo.competitor.export.module.network.models.NetworkDevice;
import com.talrazo.competitor.export.provider.generic.XmlThresholdSettingsExporter;
import com.talrazo.competitor.export.provider.generic.xml.config.FeatureConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * Generic threshold collector for network-module features.
 *
 * <p>Collects every {@link Site24x7Monitor} with a non-blank {@code thresholdRefId}
 * from the NETWORKDEVICE, NCM and IPAM results, plus the interfaces of each
 * {@link NetworkDevice}.
 */
public class NetworkThresholdSettingsExporterImpl extends XmlThresholdSettingsExporter {

    public NetworkThresholdSettingsExporterImpl(ModuleExporter parent) {
        this(parent, null);
    }

    public NetworkThresholdSettingsExporterImpl(ModuleExporter parent, FeatureConfig featureConfig) {
        super(parent, featureConfig);
    }

    @Override
    protected List<Site24x7Monitor> getThresholdProfileRequireMonitors() {
        List<Site24x7Monitor> out = new ArrayList<>();
        // The device results are kept in a variable because they are scanned twice: once as
        // monitors themselves and once for their interfaces.
        List<?> devices = getModuleExporter().getResultOf("NETWORKDEVICE");
        addMonitors(out, devices);
        addMonitors(out, getModuleExporter().getResultOf("NCM"));
        addMonitors(out, getModuleExporter().getResultOf("IPAM"));
        // Interfaces come last, so the output order is devices, NCM, IPAM, then interfaces in
        // device order.
        addInterfaceMonitors(out, devices);
        return out;
    }

    private void addMonitors(List<Site24x7Monitor> out, List<?> rows) {
        if (rows == null) return;
        for (Object row : rows) {
            // Rows of other types are skipped, which lets result lists of mixed or non-monitor
            // objects pass through safely.
            if (!(row instanceof Site24x7Monitor)) continue;
            Site24x7Monitor m = (Site24x7Monitor) row;
            // isBlank also rejects whitespace-only ids, so a value such as "  " counts as having
            // no threshold reference.
            if (m.getThresholdRefId() != null && !m.getThresholdRefId().isBlank()) {
                out.add(m);
            }
        }
    }

    private void addInterfaceMonitors(List<Site24x7Monitor> out, List<?> devices) {
        if (devices == null) return;
        for (Object device : devices) {
            // Non-device rows in the NETWORKDEVICE results are ignored here, and a device whose
            // getInterfaces returns null contributes nothing.
            if (device instanceof NetworkDevice) {
                addMonitors(out, ((NetworkDevice) device).getInterfaces());
            }
        }
    }
}
