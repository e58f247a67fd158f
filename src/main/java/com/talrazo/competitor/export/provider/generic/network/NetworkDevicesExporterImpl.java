/*
 * Builds the network device list for one configured feature. Records are loaded from the shared
 * fetch store, built into models and filtered to NetworkDevice. Each kept device then has its
 * references resolved against other features' results via the module exporter. Unlike the NCM
 * exporter, there is no enrichment hook.
 */
package com.talrazo.competitor.export.provider.generic.network;

import com.talrazo.competitor.export.core.ModuleExporter;
import com.talrazo.competitor.export.module.network.feature.NetworkDevicesExporter;
import com.talrazo.competitor.export.module.network.models.NetworkDevice;
import com.talrazo.competitor.export.provider.generic.ExportServiceProviderImpl;
import com.talrazo.competitor.export.provider.generic.xml.config.FeatureConfig;
import com.talrazo.competitor.export.provider.generic.xml.pipeline.FeatureItemLoader;
import com.talrazo.competitor.export.provider.generic.xml.pipeline.FetchStore;
import com.talrazo.competitor.export.provider.generic.xml.pipeline.ItemRecord;
import com.talrazo.competitor.export.provider.generic.xml.pipeline.ModelPopulator;

import java.util.ArrayList;
import java.util.List;

/**
 * Generic {@link NetworkDevicesExporter} - one instance per NETWORKDEVICE
 * {@code <feature>}. Config-only.
 */
public class NetworkDevicesExporterImpl extends NetworkDevicesExporter {

    private final FeatureConfig feature;
    private final FetchStore store;

    public NetworkDevicesExporterImpl(ModuleExporter moduleExporter, FeatureConfig feature) {
        super(moduleExporter);
        this.feature = feature;
        // The cast ties this exporter to ExportServiceProviderImpl and fails at construction under
        // any other provider.
        this.store = ((ExportServiceProviderImpl) getExportServiceProvider()).getFetchStore();
    }

    @Override
    protected List<NetworkDevice> listDevices() {
        List<NetworkDevice> out = new ArrayList<>();
        for (ItemRecord r : FeatureItemLoader.load(feature, store)) {
            Object built = ModelPopulator.build(r, store);
            if (built instanceof NetworkDevice) {
                // Only records that passed the type check are linked, so skipped records never
                // reach the result lookup; the device is linked before it is added to the list.
                ModelPopulator.linkReferences(built, r, store, getModuleExporter()::getResultOf);
                out.add((NetworkDevice) built);
            }
        }
        return out;
    }
}
