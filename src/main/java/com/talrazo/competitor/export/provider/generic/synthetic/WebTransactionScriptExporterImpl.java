package com.talrazo.competitor.export.provider.generic.synthetic;

import com.talrazo.competitor.export.core.FeatureExporter;
import com.talrazo.competitor.export.core.ModuleExporter;
import com.talrazo.competitor.export.module.synthetic.models.WebTransaction;
import com.talrazo.competitor.export.provider.generic.ExportServiceProviderImpl;
import com.talrazo.competitor.export.provider.generic.xml.config.FeatureConfig;
import com.talrazo.competitor.export.provider.generic.xml.pipeline.FeatureItemLoader;
import com.talrazo.competitor.export.provider.generic.xml.pipeline.FetchStore;
import com.talrazo.competitor.export.provider.generic.xml.pipeline.ItemRecord;
import com.talrazo.competitor.export.provider.generic.xml.pipeline.ModelPopulator;

import java.util.ArrayList;
import java.util.List;

/**
 * Generic web-transaction exporter. Each loaded item record is built into a model and
 * kept when it is a web transaction.
 */
public class WebTransactionScriptExporterImpl extends FeatureExporter {

    public static final String FEATURE_NAME = "WEB_TRANSACTION";

    protected final FeatureConfig feature;
    protected final FetchStore store;

    public WebTransactionScriptExporterImpl(ModuleExporter moduleExporter, FeatureConfig feature) {
        super(moduleExporter);
        this.feature = feature;
        // This cast throws ClassCastException unless the provider is an ExportServiceProviderImpl.
        // The fetch store is captured once here and shared by every export call.
        this.store = ((ExportServiceProviderImpl) getExportServiceProvider()).getFetchStore();
    }

    @Override
    public String getFeatureName() {
        return FEATURE_NAME;
    }

    @Override
    public List<WebTransaction> export() {
        List<WebTransaction> result = new ArrayList<>();
        for (ItemRecord record : FeatureItemLoader.load(feature, store)) {
            // Records whose model is not a WebTransaction, including a null model, are dropped
            // without notice, because instanceof is false for null.
            Object model = ModelPopulator.build(record, store);
            if (model instanceof WebTransaction) {
                WebTransaction wt = (WebTransaction) model;
                // The hook runs before the add, so a subclass can adjust the transaction while its
                // source record is still available.
                onWebTransactionBuilt(wt, record);
                result.add(wt);
            }
        }
        // When nothing loads, the result is an empty list, never null.
        return result;
    }

    /**
     * Hook invoked right after a web transaction is built from its record, before it is
     * added to the result. No-op by default.
     */
    protected void onWebTransactionBuilt(WebTransaction wt, ItemRecord record) {
        // no-op
    }
}
