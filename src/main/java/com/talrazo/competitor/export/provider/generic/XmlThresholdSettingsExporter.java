package com.talrazo.competitor.export.provider.generic;

import com.talrazo.competitor.export.core.ExportServiceProvider;
import com.talrazo.competitor.export.core.ModuleExporter;
import com.talrazo.competitor.export.feature.ThresholdSettingsExporter;
import com.talrazo.competitor.export.model.ThresholdProfile;
import com.talrazo.competitor.export.provider.generic.xml.config.FeatureConfig;
import com.talrazo.competitor.export.provider.generic.xml.pipeline.FeatureItemLoader;
import com.talrazo.competitor.export.provider.generic.xml.pipeline.FetchStore;
import com.talrazo.competitor.export.provider.generic.xml.pipeline.ItemRecord;
import com.talrazo.competitor.export.provider.generic.xml.pipeline.ModelPopulator;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Declarative {@link ThresholdSettingsExporter}.
 *
 * Threshold profiles are built from the items of a generic feature declared
 * in the providers XML, indexed by their {@code threshold_ref_id} field.
 */
public abstract class XmlThresholdSettingsExporter extends ThresholdSettingsExporter {

    /** The generic feature that carries thresholds, or null when none is supplied. */
    private final FeatureConfig feature;
    private final FetchStore store;

    /** Templates indexed by their ref id; null until {@link #templates()} loads them. */
    private Map<String, ItemRecord> templatesByRefId;

    /** No feature: no profiles are resolved. */
    protected XmlThresholdSettingsExporter(ModuleExporter parent) {
        this(parent, null);
    }

    /** Resolve against an explicitly supplied feature template. */
    protected XmlThresholdSettingsExporter(ModuleExporter parent, FeatureConfig feature) {
        super(parent);
        this.feature = feature;
        // The store is null for any provider other than the generic one.
        this.store = resolveStore();
    }

    /**
     * The generic provider's shared fetch store, or null for any other provider.
     */
    private FetchStore resolveStore() {
        ExportServiceProvider esp = getExportServiceProvider();
        if (esp instanceof ExportServiceProviderImpl) {
            return ((ExportServiceProviderImpl) esp).getFetchStore();
        }
        return null;
    }

    /** Builds the profile from the template item with the given ref id. */
    @Override
    protected final ThresholdProfile fetchProfileDetails(String refId) throws Exception {
        // Without a feature, every lookup returns null and the templates are never loaded.
        if (feature == null) {
            return null;
        }
        // A ref id that is null or unknown returns null, because empty ref ids are never indexed.
        ItemRecord item = templates().get(refId);
        if (item == null) {
            return null;
        }
        // A new profile is built on each call; only the item index is cached. The feature's model
        // must be a ThresholdProfile, or this cast throws.
        return (ThresholdProfile) ModelPopulator.build(item, store);
    }

    /** One-pass index of the templates by {@code threshold_ref_id}; built on first use. */
    private Map<String, ItemRecord> templates() {
        // Loaded once per exporter. An empty index is cached too, so a feature with no matching
        // items is not reloaded.
        if (templatesByRefId != null) {
            return templatesByRefId;
        }
        templatesByRefId = new LinkedHashMap<>();
        for (ItemRecord item : FeatureItemLoader.load(feature, store)) {
            // The field must hold a String, or the cast throws. A missing field becomes "" and is
            // skipped. With a duplicate ref id, the later item replaces the earlier one.
            String refId = ModelPopulator.fieldMap(item, store).getOrDefault("threshold_ref_id", "");
            if (!refId.isEmpty()) {
                templatesByRefId.put(refId, item);
            }
        }
        return templatesByRefId;
    }
}
