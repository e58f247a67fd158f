/*
 * Indexes fetch configs by id. The LinkedHashMap keeps registration order, so all() iterates in
 * the order fetches were added.
 */
package com.talrazo.competitor.export.provider.generic.xml.config;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class FetchRegistry {

    private final Map<String, FetchConfig> byId = new LinkedHashMap<>();

    public void register(FetchConfig fetch) {
        // A null fetch, or one with a null or empty id, is skipped silently and can never be
        // looked up. A repeated id throws instead of replacing the earlier fetch.
        if (fetch == null || fetch.getId() == null || fetch.getId().isEmpty()) {
            return;
        }
        // Ids must be unique within the registry.
        if (byId.containsKey(fetch.getId())) {
            throw new IllegalArgumentException("Duplicate fetch id in provider descriptor: " + fetch.getId());
        }
        byId.put(fetch.getId(), fetch);
    }

    public FetchConfig get(String id) {
        return id == null ? null : byId.get(id);
    }

    public boolean has(String id) {
        return id != null && byId.containsKey(id);
    }

    public Collection<FetchConfig> all() {
        // Returns the map's live values view, not a copy.
        return byId.values();
    }

}
