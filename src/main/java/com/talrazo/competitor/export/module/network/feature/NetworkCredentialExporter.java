/*
 * Feature exporter whose export returns exactly what the subclass's listCredentials yields; the
 * network module reads that list by this feature name, numbers the credentials in list order and
 * searches it by display name.
 */
package com.talrazo.competitor.export.module.network.feature;

import com.talrazo.competitor.export.core.FeatureExporter;
import com.talrazo.competitor.export.core.ModuleExporter;
import com.talrazo.competitor.export.module.network.models.NetworkCredential;

import java.util.List;

public abstract class NetworkCredentialExporter extends FeatureExporter {
    
    public static final String FEATURE_NAME = "NETWORK_CREDENTIALS";
    


    public NetworkCredentialExporter(ModuleExporter moduleExporter) {
        super(moduleExporter);
    }

    @Override
	public List export() {
        return listCredentials();
    }

    protected   abstract List<NetworkCredential> listCredentials();

    @Override
    public String getFeatureName() {
        return FEATURE_NAME;
    }
}
