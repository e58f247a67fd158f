/*
 * Builds the network interface list for one configured feature by loading its item records from
 * the shared fetch store and building each into a model, keeping only NetworkInterface results. No
 * references are linked here. Any association is left to onInterfaceBuilt, which runs once per
 * kept interface before it is added. The feature and store fields are protected so overriding
 * subclasses can read them directly.
 */
package com.talrazo.competitor.export.provider.generic.network;

import com.talrazo.competitor.export.core.ModuleExporter;
import com.talrazo.competitor.export.module.network.feature.NetworkInterfacesExporter;
import com.talrazo.competitor.export.module.network.models.NetworkInterface;
import com.talrazo.competitor.export.provider.generic.ExportServiceProviderImpl;
import com.talrazo.competitor.export.provider.generic.xml.config.FeatureConfig;
import com.talrazo.competitor.export.provider.generic.xml.pipeline.FeatureItemLoader;
import com.talrazo.competitor.export.provider.generic.xml.pipeline.FetchStore;
import com.talrazo.competitor.export.provider.generic.xml.pipeline.ItemRecord;
import com.talrazo.competitor.export.provider.generic.xml.pipeline.ModelPopulator;

import java.util.ArrayList;
import java.util.List;

/**
 * Generic {@link NetworkInterfacesExporter}. Config-only; one instance per
 * NETWORKINTERFACE {@code <feature>}.
 */
public class NetworkInterfacesExporterImpl extends NetworkInterfacesExporter {

    protected final FeatureConfig feature;
    protected final FetchStore store;

    public NetworkInterfacesExporterImpl(ModuleExporter moduleExporter, FeatureConfig feature) {
        super(moduleExporter);
        this.feature = feature;
        // Requires an ExportServiceProviderImpl as the service provider, otherwise this cast fails
        // when the exporter is created.
        this.store = ((ExportServiceProviderImpl) getExportServiceProvider()).getFetchStore();
    }

    @Override
    protected List<NetworkInterface> fetchAndAssociateInterfaces() {
        List<NetworkInterface> out = new ArrayList<>();
        for (ItemRecord r : FeatureItemLoader.load(feature, store)) {
            Object built = ModelPopulator.build(r, store);
            if (built instanceof NetworkInterface) {
                NetworkInterface intf = (NetworkInterface) built;
                // The hook runs before the interface joins the list, so changes it makes to the
                // object show up in the returned result; an exception thrown from it ends the
                // whole listing.
                onInterfaceBuilt(intf, r);
                out.add(intf);
            }
        }
        return out;
    }

    /**
     * Subclass hook invoked for each interface after build. Default impl does nothing.
     */
    protected void onInterfaceBuilt(NetworkInterface intf, ItemRecord r) {}
}
