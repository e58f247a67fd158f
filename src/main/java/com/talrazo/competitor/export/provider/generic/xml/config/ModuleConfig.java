/*
 * Immutable description of a module: its name, an optional display name and its feature configs,
 * stored as given. The two-argument constructor leaves the display name null.
 */
package com.talrazo.competitor.export.provider.generic.xml.config;

import java.util.List;

public class ModuleConfig {

    private final String name;
    private final String displayname;
    private final List<FeatureConfig> features;

    public ModuleConfig(String name, List<FeatureConfig> features) {
        this(name, null, features);
    }

    public ModuleConfig(String name, String displayname, List<FeatureConfig> features) {
        this.name = name;
        this.displayname = displayname;
        this.features = features;
    }

    public String getName() {
        return name;
    }

    public String getDisplayname() {
        return displayname;
    }

    public List<FeatureConfig> getFeatures() {
        return features;
    }

}
