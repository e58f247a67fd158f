/*
 * Supplies the network module's feature exporters from one module configuration block. Each typed
 * getter looks up its feature by a fixed name: an absent feature yields null, a feature naming a
 * handler gets that Java class instantiated reflectively, and any other feature gets the generic
 * config-driven exporter. A new exporter object is created on every call, with no caching.
 * Threshold settings differ: an exporter is returned even when no THRESHOLD_PROFILES feature
 * exists.
 */
package com.talrazo.competitor.export.provider.generic.network;

import com.talrazo.competitor.export.core.ExportServiceProvider;
import com.talrazo.competitor.export.core.FeatureExporter;
import com.talrazo.competitor.export.core.ModuleExporter;
import com.talrazo.competitor.export.feature.ThresholdSettingsExporter;
import com.talrazo.competitor.export.module.network.NetworkModuleExporter;
import com.talrazo.competitor.export.module.network.feature.NCMDevicesExporter;
import com.talrazo.competitor.export.module.network.feature.NetworkCredentialExporter;
import com.talrazo.competitor.export.module.network.feature.NetworkDevicesExporter;
import com.talrazo.competitor.export.module.network.feature.NetworkInterfacesExporter;
import com.talrazo.competitor.export.provider.generic.GenericModuleSupport;
import com.talrazo.competitor.export.provider.generic.xml.config.FeatureConfig;
import com.talrazo.competitor.export.provider.generic.xml.config.ModuleConfig;
import com.talrazo.competitor.export.provider.generic.xml.reflect.HandlerInstantiator;

import java.util.List;

/**
 * Generic {@link NetworkModuleExporter}. One instance per {@code <module>} block.
 * Per-feature overrides (custom Java handler) take precedence over XML-driven exporters.
 */
public class NetworkModuleExporterImpl extends NetworkModuleExporter {

    private final ModuleConfig moduleConfig;

    public NetworkModuleExporterImpl(ExportServiceProvider serviceProvider, ModuleConfig moduleConfig) {
        super(serviceProvider);
        this.moduleConfig = moduleConfig;
    }

    @Override
    public List<FeatureExporter> getAllFeatureExporters() {
        // The parent's exporter list is handed to GenericModuleSupport together with this module's
        // config, and whatever that returns is the final list.
        return GenericModuleSupport.withUntypedFeatures(this, moduleConfig, super.getAllFeatureExporters());
    }

    @Override
    public NetworkCredentialExporter getNetWorkCredentialExporter() {
        FeatureConfig feat = featureByName("NETWORK_CREDENTIALS");
        // A null return tells callers the feature is not configured in this module block.
        if (feat == null) return null;
        // A configured handler wins over the generic exporter; the instantiated object must be
        // assignable to NetworkCredentialExporter.
        if (feat.getHandler() != null) return instantiateFeatureHandler(feat, NetworkCredentialExporter.class);
        return new NetworkCredentialExporterImpl(this, feat);
    }

    @Override
    public NetworkDevicesExporter getNetWorkDevicesExporter() {
        FeatureConfig feat = featureByName("NETWORKDEVICE");
        if (feat == null) return null;
        // Same precedence as the other getters: handler class first, generic NETWORKDEVICE
        // exporter otherwise.
        if (feat.getHandler() != null) return instantiateFeatureHandler(feat, NetworkDevicesExporter.class);
        return new NetworkDevicesExporterImpl(this, feat);
    }

    @Override
    public NetworkInterfacesExporter getNetworkInterfacesExporter() {
        FeatureConfig feat = featureByName("NETWORKINTERFACE");
        if (feat == null) return null;
        if (feat.getHandler() != null) return instantiateFeatureHandler(feat, NetworkInterfacesExporter.class);
        return new NetworkInterfacesExporterImpl(this, feat);
    }

    @Override
    public NCMDevicesExporter getNcmDevicesExporter() {
        FeatureConfig feat = featureByName("NCM");
        if (feat == null) return null;
        if (feat.getHandler() != null) return instantiateFeatureHandler(feat, NCMDevicesExporter.class);
        // The generic NCM exporter links references and calls postProcess, which a handler
        // subclass can override instead of replacing the whole exporter.
        return new NCMDevicesExporterImpl(this, feat);
    }

    @Override
    public ThresholdSettingsExporter getThresholdSettingsExporter() {
        // featureByName may return null here, in which case the threshold exporter gets a null
        // FeatureConfig, exactly as its one-argument constructor would pass.
        return new NetworkThresholdSettingsExporterImpl(this, featureByName("THRESHOLD_PROFILES"));
    }

    /**
     * Materialises a Java handler for the given feature. Tries the (ModuleExporter,
     * FeatureConfig) ctor first, then falls back to (ModuleExporter).
     */
    private <T> T instantiateFeatureHandler(FeatureConfig feat, Class<T> expected) {
        // Candidates are listed in order of preference, so a handler with both constructors
        // receives its FeatureConfig; one with only the single-argument constructor still works
        // but gets no feature config.
        return HandlerInstantiator.instantiate(feat.getHandler(), expected,
            new HandlerInstantiator.Candidate(
                new Class[] {ModuleExporter.class, FeatureConfig.class},
                new Object[] {this, feat}
            ),
            new HandlerInstantiator.Candidate(
                new Class[] {ModuleExporter.class},
                new Object[] {this}
            )
        );
    }

    /**
     * Linear, case-sensitive scan that returns the first matching feature, so with duplicate names
     * only the first is ever used; calling equals on the constant name tolerates features whose
     * name is null.
     */
    private FeatureConfig featureByName(String name) {
        for (FeatureConfig f : moduleConfig.getFeatures()) {
            if (name.equals(f.getName())) {
                return f;
            }
        }
        return null;
    }
}
