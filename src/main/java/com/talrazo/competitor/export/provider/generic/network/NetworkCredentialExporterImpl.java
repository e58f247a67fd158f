/*
 * Produces the network credential list for one configured feature by loading its item records from
 * the shared fetch store and building a model object from each. Unlike the device exporters, it
 * links no references and offers no subclass hook.
 */
package com.talrazo.competitor.export.provider.generic.network;

import com.talrazo.competitor.export.core.ModuleExporter;
import com.talrazo.competitor.export.module.network.feature.NetworkCredentialExporter;
import com.talrazo.competitor.export.module.network.models.NetworkCredential;
import com.talrazo.competitor.export.provider.generic.ExportServiceProviderImpl;
import com.talrazo.competitor.export.provider.generic.xml.config.FeatureConfig;
import com.talrazo.competitor.export.provider.generic.xml.pipeline.FeatureItemLoader;
import com.talrazo.competitor.export.provider.generic.xml.pipeline.FetchStore;
import com.talrazo.competitor.export.provider.generic.xml.pipeline.ItemRecord;
import com.talrazo.competitor.export.provider.generic.xml.pipeline.ModelPopulator;

import java.util.ArrayList;
import java.util.List;

/**
 * Generic {@link NetworkCredentialExporter}. One instance per NETWORK_CREDENTIALS
 * {@code <feature>}.
 */
public class NetworkCredentialExporterImpl extends NetworkCredentialExporter {

    private final FeatureConfig feature;
    private final FetchStore store;

    public NetworkCredentialExporterImpl(ModuleExporter moduleExporter, FeatureConfig feature) {
        super(moduleExporter);
        this.feature = feature;
        // Requires the service provider to be an ExportServiceProviderImpl; any other
        // implementation makes this cast fail at construction.
        this.store = ((ExportServiceProviderImpl) getExportServiceProvider()).getFetchStore();
    }

    @Override
    protected List<NetworkCredential> listCredentials() {
        List<NetworkCredential> out = new ArrayList<>();
        for (ItemRecord r : FeatureItemLoader.load(feature, store)) {
            Object built = ModelPopulator.build(r, store);
            // A null build result or a different model type fails this check, so such records
            // vanish from the output without any error or log.
            if (built instanceof NetworkCredential) {
                out.add((NetworkCredential) built);
            }
        }
        return out;
    }
}
