/*
 * Immutable description of one feature: its name, type configs, a handler string, its item sources
 * and the fetch configs it owns.
 */
package com.talrazo.competitor.export.provider.generic.xml.config;

import java.util.List;

public class FeatureConfig {

    private final String name;
    private final List<TypeConfig> types;
    private final String handler;
    private final List<ItemSource> itemSources;
    private final List<FetchConfig> ownFetches;

    public FeatureConfig(String name, List<TypeConfig> types, String handler,
                         List<ItemSource> itemSources, List<FetchConfig> ownFetches) {
        // Each list is stored by reference, not copied. Changes the caller makes to those lists
        // after construction show through the getters.
        this.name = name;
        this.types = types;
        this.handler = handler;
        this.itemSources = itemSources;
        this.ownFetches = ownFetches;
    }

    public String getName() {
        return name;
    }

    public List<TypeConfig> getTypes() {
        return types;
    }

    public String getHandler() {
        return handler;
    }

    public List<ItemSource> getItemSources() {
        return itemSources;
    }

    public List<FetchConfig> getOwnFetches() {
        return ownFetches;
    }

}
