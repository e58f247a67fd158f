/*
 * Feature exporter whose export returns exactly what the subclass's listDevices yields; the
 * network module reads that list back by this feature name, stores it as its devices and points
 * each device at its credential's ref id.
 */
package com.talrazo.competitor.export.module.network.feature;

import com.talrazo.competitor.export.core.FeatureExporter;
import com.talrazo.competitor.export.core.ModuleExporter;
import com.talrazo.competitor.export.module.network.models.NetworkDevice;

import java.util.List;

public abstract class NetworkDevicesExporter extends FeatureExporter {
    
    public static final String FEATURE_NAME = "NETWORKDEVICE";
    

    public NetworkDevicesExporter(ModuleExporter moduleExporter) {
        super(moduleExporter);
    }

    @Override
	public List export() {
        return listDevices();
    }

    protected   abstract List<NetworkDevice> listDevices();

    @Override
    public String getFeatureName() {
        return FEATURE_NAME;
    }
}
