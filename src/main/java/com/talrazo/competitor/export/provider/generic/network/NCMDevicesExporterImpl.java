/*
 * Builds the NCM device list for one configured feature. It loads that feature's item records from
 * the shared fetch store and turns each record into a model object, keeping only NCM devices. Each
 * kept device has its references resolved against other features' results through the module
 * exporter. A subclass hook may then enrich it. The store comes from the service provider at
 * construction, so that provider must be an ExportServiceProviderImpl.
 */
package com.talrazo.competitor.export.provider.generic.network;

import com.talrazo.competitor.export.core.ModuleExporter;
import com.talrazo.competitor.export.module.network.feature.NCMDevicesExporter;
import com.talrazo.competitor.export.module.network.models.NCMDevice;
import com.talrazo.competitor.export.provider.generic.ExportServiceProviderImpl;
import com.talrazo.competitor.export.provider.generic.xml.config.FeatureConfig;
import com.talrazo.competitor.export.provider.generic.xml.pipeline.FeatureItemLoader;
import com.talrazo.competitor.export.provider.generic.xml.pipeline.FetchStore;
import com.talrazo.competitor.export.provider.generic.xml.pipeline.ItemRecord;
import com.talrazo.competitor.export.provider.generic.xml.pipeline.ModelPopulator;

import java.util.ArrayList;
import java.util.List;

/**
 * Generic {@link NCMDevicesExporter} - one instance per NCM {@code <feature>}.
 * Config-only; override {@link #postProcess} for device-specific enrichment.
 */
public class NCMDevicesExporterImpl extends NCMDevicesExporter {

    private final FeatureConfig feature;
    private final FetchStore store;

    public NCMDevicesExporterImpl(ModuleExporter moduleExporter, FeatureConfig feature) {
        super(moduleExporter);
        this.feature = feature;
        // The cast throws ClassCastException when the exporter is constructed under any other
        // provider implementation.
        this.store = ((ExportServiceProviderImpl) getExportServiceProvider()).getFetchStore();
    }

    /**
     * Protected so subclasses can read the raw fetched items.
     */
    protected FetchStore getStore() {
        return store;
    }

    @Override
    protected List<NCMDevice> listNcmDevices() {
        List<NCMDevice> out = new ArrayList<>();
        // The output keeps the order in which the loader yields records.
        for (ItemRecord r : FeatureItemLoader.load(feature, store)) {
            Object built = ModelPopulator.build(r, store);
            // A record that builds into another type, or into null, fails this check and is left
            // out without error.
            if (built instanceof NCMDevice) {
                NCMDevice dev = (NCMDevice) built;
                // References are linked before postProcess, so the hook sees a device whose links
                // are already filled in; the module exporter's getResultOf is passed as the lookup
                // for other features' results.
                ModelPopulator.linkReferences(dev, r, store, getModuleExporter()::getResultOf);
                postProcess(dev, r);
                out.add(dev);
            }
        }
        return out;
    }

    /** Hook for subclasses to enrich a fully-built device. Default: no-op. */
    protected void postProcess(NCMDevice dev, ItemRecord r) {}
}
