/*
 * Feature exporter that runs for its side effect. export calls the subclass's
 * fetchAndAssociateInterfaces, discards the list it returns and gives back null, so there is no
 * list to read back under this feature name, and the network module's collection step does not ask
 * for one.
 */
package com.talrazo.competitor.export.module.network.feature;

import com.talrazo.competitor.export.core.FeatureExporter;
import com.talrazo.competitor.export.core.ModuleExporter;
import com.talrazo.competitor.export.module.network.models.NetworkInterface;

import java.util.List;

public abstract class NetworkInterfacesExporter extends FeatureExporter {
    
    public static final String FEATURE_NAME = "NETWORKINTERFACE";

    public NetworkInterfacesExporter(ModuleExporter moduleExporter) {
        super(moduleExporter);
    }

    @Override
	public List export() {
        fetchAndAssociateInterfaces();
        return null;
    }
    
    @Override
    public String getFeatureName() {
        return FEATURE_NAME;
    }

    protected   abstract List<NetworkInterface> fetchAndAssociateInterfaces();

}
