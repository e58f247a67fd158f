/*
 * Feature exporter whose export returns exactly what the subclass's listNcmDevices yields; its
 * feature name is the key under which the network module reads that list and re-points each NCM
 * device's credential ref.
 */
package com.talrazo.competitor.export.module.network.feature;

import com.talrazo.competitor.export.core.FeatureExporter;
import com.talrazo.competitor.export.core.ModuleExporter;
import com.talrazo.competitor.export.module.network.models.NCMDevice;

import java.util.List;

public abstract class NCMDevicesExporter extends FeatureExporter {
    
    public static final String FEATURE_NAME = "NCM";
    


    public NCMDevicesExporter(ModuleExporter moduleExporter) {
        super(moduleExporter);
    }

    @Override
	public List export() {
        return listNcmDevices();
    }

    protected abstract List<NCMDevice> listNcmDevices();
    
    @Override
    public String getFeatureName() {
        return FEATURE_NAME;
    }
}
