/*
 * Lazy cache of fetch results keyed by fetch id, together with the executor it owns. The first
 * items lookup for a fetch runs it through the executor, and later lookups reuse the stored map.
 * The executor holds a back-reference to the store, so one fetch's steps can pull another fetch's
 * records, which may trigger execute again from inside a run. The store also keeps an identity map
 * from mapped model objects to the item-source id that produced them.
 */
package com.talrazo.competitor.export.provider.generic.xml.pipeline;

import com.talrazo.competitor.export.core.ProviderAPIClient;
import com.talrazo.competitor.export.provider.generic.xml.config.FetchConfig;
import com.talrazo.competitor.export.provider.generic.xml.config.FetchRegistry;
import com.talrazo.competitor.export.provider.generic.xml.config.ItemSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs the fetches a feature consumes and caches the resulting ItemRecords by fetchId. A feature
 * reads them by source (fetchId + stepId); fetches are invoked lazily on demand.
 */
public class FetchStore {

    private final FetchRegistry registry;
    private final FetchExecutor executor;
    private final Map<String, Map<String, List<ItemRecord>>> cache = new HashMap<>();

    // Parallel map (identity): model object -> items.id of the source that emitted it.
    private final Map<Object, String> modelOrigin = new IdentityHashMap<>();

    public FetchStore(ProviderAPIClient client, Map<String, String> connectionParams,
                      FetchRegistry registry) {
        this.registry = registry;
        this.executor = new FetchExecutor(client, connectionParams);
        // The store is built before this call, so the executor can reach it from the first run.
        this.executor.setFetchStore(this);   // enables cross-fetch forEach refs and ref-filters
    }

    /** Items for one named fetch.step. Safe on miss. */
    public List<ItemRecord> items(String fetchId, String stepId) {
        // An unknown fetch or step yields an empty immutable list, never null.
        List<ItemRecord> r = execute(fetchId).get(stepId);
        return r != null ? r : Collections.emptyList();
    }

    /**
     * Subset of {@code items(fetchId, stepId)} whose parent chain (including itself) contains
     * {@code ancestor}.
     */
    public List<ItemRecord> recordsUnder(String fetchId, String stepId, ItemRecord ancestor) {
        List<ItemRecord> out = new ArrayList<>();
        for (ItemRecord r : items(fetchId, stepId)) {
            // Ancestry is tested by reference, not equals, and a record counts as lying under
            // itself.
            for (ItemRecord cur = r; cur != null; cur = cur.getParent()) {
                if (cur == ancestor) { out.add(r); break; }
            }
        }
        return out;
    }

    /** One ItemSource is one fetch-step grain, so resolve by its declared fetch/step. */
    public List<ItemRecord> items(ItemSource src) {
        if (src == null) return Collections.emptyList();
        // The fallback picks the first fetch in registry order that has the step; if none has it,
        // a null fetch id goes on into execute.
        String fetchId = src.getFetchId() != null ? src.getFetchId() : findFetchWithStep(src.getStepId());
        return items(fetchId, src.getStepId());
    }

    /** Locates the fetch owning a step (fallback for sources that declare only a stepId). */
    private String findFetchWithStep(String stepId) {
        if (registry == null || stepId == null) return null;
        for (FetchConfig f : registry.all()) {
            if (f.hasStep(stepId)) return f.getId();
        }
        return null;
    }

    /** Runs (or returns cached) step-id -> items for a fetch. */
    public Map<String, List<ItemRecord>> execute(String fetchId) {
        // Results are cached even when empty or when the fetch is unknown, so such a fetch is
        // never retried in this store; the cached map is shared with every caller.
        Map<String, List<ItemRecord>> cached = cache.get(fetchId);
        if (cached != null) return cached;
        FetchConfig fetch = registry != null ? registry.get(fetchId) : null;
        Map<String, List<ItemRecord>> result = (fetch != null) ? executor.run(fetch) : Collections.emptyMap();
        // The map is stored only after the run finishes, so a nested lookup of this fetch during
        // its own run finds no cache entry.
        cache.put(fetchId, result);
        return result;
    }

    /** Pre-runs all eager fetches that are not cached yet. */
    public void warmUp() {
        if (registry == null) return;
        for (FetchConfig f : registry.all()) {
            // Eager fetches that are already cached are skipped, so warmUp can be called more than
            // once.
            if (f.isEager() && !cache.containsKey(f.getId())) execute(f.getId());
        }
    }

    public boolean hasFetch(String fetchId) { return registry != null && registry.has(fetchId); }

    /** Tags one mapped model object with the source that produced it. */
    public void tagModelOrigin(Object model, String itemsId) {
        // Keys compare by identity, so equal but distinct model objects are tracked separately;
        // null models or ids are ignored.
        if (model != null && itemsId != null) modelOrigin.put(model, itemsId);
    }

    /** The items.id a mapped model object was sourced from (null if unknown/untagged). */
    public String originItemsIdOf(Object model) {
        return modelOrigin.get(model);
    }
}
