package com.talrazo.competitor.export.provider.generic;

import com.talrazo.competitor.export.core.FeatureExporter;
import com.talrazo.competitor.export.core.ModuleExporter;
import com.talrazo.competitor.export.provider.generic.xml.config.FeatureConfig;
import com.talrazo.competitor.export.provider.generic.xml.config.ModuleConfig;
import com.talrazo.competitor.export.provider.generic.xml.reflect.HandlerInstantiator;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Generic-provider helper that lets a module's {@link ModuleExporter} run
 * every declared feature, typed or untyped, through one feature-exporter list.
 *
 * <p>The module's typed exporters cover the features that have a dedicated
 * feature-exporter class. The {@code <module>} XML block is the feature list:
 * every declared feature without a typed exporter is resolved to an untyped
 * feature as a {@code handler} if declared, otherwise a
 * {@link DefaultFeatureExporterImpl} for that feature. Resolution is by XML
 * feature name, not by class.
 */
public final class GenericModuleSupport {

    private GenericModuleSupport() {
    }

    /**
     * Returns the module's full feature-exporter list: the typed exporters
     * plus an untyped feature for each declared feature not covered by a typed
     * exporter, in XML declaration order.
     *
     * @param module        the module (passed to untyped feature constructors)
     * @param moduleConfig  the module's XML block
     * @param typedExporters the typed exporters created by the module's loop
     * @return the combined feature list; entries for untyped features are
     *         {@link DefaultFeatureExporterImpl} or a handler class
     */
    public static List<FeatureExporter> withUntypedFeatures(ModuleExporter module, ModuleConfig moduleConfig,
            List<FeatureExporter> typedExporters) {
        // Index the typed exporters by feature name so a declared feature that
        // has a typed counterpart is taken from it.
        Map<String, FeatureExporter> typedByName = new LinkedHashMap<>();
        // Null exporters are ignored. If two typed exporters share a feature name, the later one
        // replaces the earlier, which is then dropped.
        for (FeatureExporter exporter : typedExporters) {
            if (exporter != null) {
                typedByName.put(exporter.getFeatureName(), exporter);
            }
        }

        // Example: typed {A, C} with XML [B, A] gives [untyped B, A, C]. XML-declared entries come
        // first, and leftover typed exporters follow in their original order.
        List<FeatureExporter> result = new ArrayList<>();
        for (FeatureConfig feature : moduleConfig.getFeatures()) {
            // remove, not get, so each typed exporter is placed once. A feature name declared
            // twice in the XML gets an untyped exporter the second time.
            FeatureExporter typed = typedByName.remove(feature.getName());
            if (typed != null) {
                result.add(typed);
            } else {
                result.add(buildUntyped(module, feature));
            }
        }

        // Any typed exporter whose feature isn't in the XML list is kept.
        result.addAll(typedByName.values());
        return result;
    }

    /** A declared feature with no typed exporter: handler class, else the default. */
    private static FeatureExporter buildUntyped(ModuleExporter module, FeatureConfig feature) {
        // Handler constructors are offered (module, feature config) first, then module only.
        if (feature.getHandler() != null) {
            return HandlerInstantiator.instantiate(feature.getHandler(), FeatureExporter.class,
                    new HandlerInstantiator.Candidate(new Class[] { ModuleExporter.class, FeatureConfig.class }, new Object[] { module, feature }),
                    new HandlerInstantiator.Candidate(new Class[] { ModuleExporter.class }, new Object[] { module }));
        }
        // Any feature without a typed exporter or a handler falls back to the default XML-driven
        // exporter.
        return new DefaultFeatureExporterImpl(module, feature);
    }
}
