/*
 * Abstract exporter for the SYNTHETIC module that puts the web transaction feature result into a
 * SyntheticModuleData and, when a result bucket is given, attaches that data to the bucket as
 * well. Feature exporters passed to registerFeatureExporter build up in an instance list.
 * getRegisteredFeatureExporters falls back to getAllFeatureExporters for as long as that list is
 * empty.
 */
package com.talrazo.competitor.export.module.synthetic;

import com.talrazo.competitor.export.core.ExportServiceProvider;
import com.talrazo.competitor.export.core.FeatureExporter;
import com.talrazo.competitor.export.core.ModuleExporter;
import com.talrazo.competitor.export.model.ExportResult;
import com.talrazo.competitor.export.model.ModuleData;
import com.talrazo.competitor.export.module.synthetic.models.SyntheticModuleData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class SyntheticModuleExporter extends ModuleExporter {

    /**
     * Lookup key for the web transaction result; it is the same text as the JSON property of
     * SyntheticModuleData.webTransactions.
     */
    private static final String WEB_TRANSACTION = "WEB_TRANSACTION";

    private final List<FeatureExporter> featureExporters = new ArrayList<>();

    public SyntheticModuleExporter(ExportServiceProvider exportServiceProvider) {
        super(exportServiceProvider);
    }

    @Override
    public String getModuleName() {
        return "SYNTHETIC";
    }

    // Collects the synthetic feature results into the data model
    @Override
    protected ModuleData collectModuleData(ExportResult resultBucket) {
        SyntheticModuleData data = new SyntheticModuleData();
        // Only the web transaction list is filled here, so the PING, URL, RESTAPI and
        // THRESHOLD_PROFILES lists stay null and NON_NULL leaves them out of the JSON.
        data.setWebTransactions(getResultOf(WEB_TRANSACTION));
        // Stash the data onto the result bucket
        if (resultBucket != null) {
            resultBucket.setSynthetic(data);
        }
        return data;
    }

    @Override
    public void registerFeatureExporter(FeatureExporter... featureExporters) {
        // Each call appends to the existing list, so repeated calls add up and duplicates are
        // kept.
        this.featureExporters.addAll(Arrays.asList(featureExporters));
    }

    @Override
    public List<FeatureExporter> getRegisteredFeatureExporters() {
        // Once any exporter is registered, only the registered ones are returned; the live
        // internal list is handed out.
        if(featureExporters.isEmpty()) {
            return getAllFeatureExporters();
        }
        return featureExporters;
    }
}
