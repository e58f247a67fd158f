/*
 * Collects the records a feature consumes. For each item source, in declared order, it pulls that
 * source's step records from the store and drops any the source rejects or that fail an optional
 * reference-membership filter. Each survivor is stamped with the source id and a resolved type,
 * and all survivors go into one list. Records are changed in place, so the cached objects in the
 * store keep these tags afterwards.
 */
package com.talrazo.competitor.export.provider.generic.xml.pipeline;

import com.talrazo.competitor.export.provider.generic.xml.config.FeatureConfig;
import com.talrazo.competitor.export.provider.generic.xml.config.FilterConfig;
import com.talrazo.competitor.export.provider.generic.xml.config.ItemSource;
import com.talrazo.competitor.export.provider.generic.xml.config.TypeConfig;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

public final class FeatureItemLoader {

    private FeatureItemLoader() {}

    public static List<ItemRecord> load(FeatureConfig feature, FetchStore store) {
        List<ItemRecord> out = new ArrayList<>();
        // A null feature or store yields an empty list instead of an exception.
        if (feature == null || store == null) return out;
        for (ItemSource src : feature.getItemSources()) {
            FilterConfig f = src.getFilter();
            // The reference set is built once per source, not once per record; null means no
            // membership check at all.
            Set<String> refSet = (f != null && f.hasRefFilter()) ? resolveRefSet(f, store) : null;
            for (ItemRecord r : store.items(src)) {
                if (!src.accepts(r.getMergedFields())) continue;
                // The membership test uses the record's merged value for the filter field; f is
                // always non-null whenever refSet is.
                if (refSet != null && !f.acceptsMembership(r.getMergedFields().get(f.getField()), refSet)) continue;
                // Records come from the store's shared cache, so a record reached by two sources
                // is added twice and keeps the later source's id and type.
                r.setItemsId(src.getId());
                resolveType(feature, src, r);
                out.add(r);
            }
        }
        return out;
    }

    /** Resolves the allowed-value set produced by the ref-filter's own fetch. */
    private static Set<String> resolveRefSet(FilterConfig f, FetchStore store) {
        // Null and empty values are skipped, but an empty result is still a non-null set, so the
        // membership check still runs against it.
        Set<String> out = new HashSet<>();
        for (ItemRecord r : store.items(f.getRefFetch(), f.getRefStep())) {
            String v = r.getMergedFields().get(f.getRefKey());
            if (v != null && !v.isEmpty()) out.add(v);
        }
        return out;
    }

    /** Picks the first type matching the type key (or response key) or the step's when-condition. */
    private static void resolveType(FeatureConfig feature, ItemSource src, ItemRecord rec) {
        // An explicit type key on the source wins over the record's own response key, and that
        // same value is tested against every type.
        String typeValue = src.getTypeKey() != null ? src.getTypeKey() : rec.getResponseKey();
        JSONObject whenJson = rec.findStepData(src.getStepId());
        // The first matching type in the feature's order wins; if none matches, the record's
        // resolved type is left as it was.
        for (TypeConfig t : feature.getTypes()) {
            if (t.matches(typeValue) || t.matchesWhen(whenJson)) {
                rec.setResolvedType(t);
                return;
            }
        }
    }
}
