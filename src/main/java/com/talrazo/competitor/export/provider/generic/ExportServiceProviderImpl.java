/*
 * Sets up the generic provider from a ProviderDescriptor and the connection parameters. It creates
 * one API client, a HAR recorder only in debug mode, and a FetchStore over that client; the
 * generic exporters cast to this class to reach the store. getAllModuleExporters warms the store
 * and then maps the declared NETWORK and SYNTHETIC modules to exporters. getCustomerExporter
 * returns an exporter only when the descriptor has an rmm block and the client reports an RMM
 * deployment.
 */
package com.talrazo.competitor.export.provider.generic;

import com.manageengine.eum.util.Util;
import com.talrazo.competitor.export.core.AbstractExportServiceProvider;
import com.talrazo.competitor.export.core.ExportServiceProvider;
import com.talrazo.competitor.export.core.HarRecorder;
import com.talrazo.competitor.export.core.ModuleExporter;
import com.talrazo.competitor.export.core.ProviderAPIClient;
import com.talrazo.competitor.export.engine.CompetitorExportLog;
import com.talrazo.competitor.export.model.ExportRequest;
import com.talrazo.competitor.export.module.customer.feature.CustomerExporter;
import com.talrazo.competitor.export.provider.generic.network.NetworkModuleExporterImpl;
import com.talrazo.competitor.export.provider.generic.synthetic.SyntheticModuleExporterImpl;
import com.talrazo.competitor.export.provider.generic.xml.config.FeatureConfig;
import com.talrazo.competitor.export.provider.generic.xml.config.ModuleConfig;
import com.talrazo.competitor.export.provider.generic.xml.config.ProviderDescriptor;
import com.talrazo.competitor.export.provider.generic.xml.config.RmmConfig;
import com.talrazo.competitor.export.provider.generic.xml.pipeline.FetchStore;
import com.talrazo.competitor.export.provider.generic.xml.reflect.HandlerInstantiator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Generic ExportServiceProvider, driven by a {@link ProviderDescriptor}.
 */
public class ExportServiceProviderImpl extends AbstractExportServiceProvider {

    /**
     * Module names are matched with equals, so the match is exact and case-sensitive.
     */
    private static final String MODULE_NETWORK = "NETWORK";
    private static final String MODULE_SYNTHETIC = "SYNTHETIC";

    private final ProviderDescriptor descriptor;
    private final Map<String, String> connectionParams;
    private final ProviderAPIClientImpl apiClient;
    private final String customerId;
    private final FetchStore fetchStore;
    /**
     * Key in connectionParams whose value turns HAR recording on.
     */
    public static final String DEBUG_MODE_PARAM = "debug_mode";
    /** Nullable — when debug_mode is off, no recorder is created. */
    private final HarRecorder harRecorder;

    public ExportServiceProviderImpl(ExportRequest exportRequest,
                                     ProviderDescriptor descriptor,
                                     Map<String, String> connectionParams) {
        this.descriptor = descriptor;
        this.connectionParams = connectionParams;
        RmmConfig rmm = descriptor.getRmm();
        // Without an rmm block the client gets a null detection config, so its isRmm returns
        // false, and it gets an API port offset of 0.
        this.apiClient = new ProviderAPIClientImpl(exportRequest, descriptor.getConnection(), descriptor.getAuth(),
                descriptor.getSessionExpiry(), descriptor.getThrottle(),
                rmm != null ? rmm.getDetection() : null,
                rmm != null ? rmm.getApiPortOffset() : 0,
                connectionParams);
        // opmCustomerId wins when that key is present. customerId is used only when the key is
        // absent; for example {customerId=c1} gives c1, while having both keys gives the
        // opmCustomerId value.
        this.customerId = connectionParams.getOrDefault("opmCustomerId", connectionParams.get("customerId"));
        // false is passed as the default for a missing debug_mode value, and no recorder is
        // created unless this check succeeds.
        this.harRecorder = Util.getBooleanValue(
                connectionParams.get(DEBUG_MODE_PARAM), false)
                ? new HarRecorder() : null;
        // The recorder, which may be null, is set on the client before the FetchStore receives
        // that client.
        this.apiClient.setHarRecorder(this.harRecorder);
        // This must follow the apiClient assignment, since the store is built over that client and
        // the descriptor's fetch registry.
        this.fetchStore = new FetchStore(apiClient, connectionParams, descriptor.getFetchRegistry());
    }

    /** Null when debug_mode is off; otherwise the per-export HAR accumulator. */
    public HarRecorder getHarRecorder() {
        // Callers must check for null, which is returned whenever debug_mode is off.
        return harRecorder;
    }

    public Map<String, String> getConnectionParams() {
        return connectionParams;
    }

    public FetchStore getFetchStore() {
        return fetchStore;
    }

    @Override
    public ProviderAPIClient getApiClient() {
        return apiClient;
    }

    @Override
    public String getProviderType() {
        return descriptor.getType();
    }

    /**
     * Builds an exporter for each module declared in the descriptor:
     * {@code NETWORK} -> {@link NetworkModuleExporterImpl}, {@code SYNTHETIC} -> 
     * {@link SyntheticModuleExporterImpl}. Unknown modules are logged and skipped.
     */
    @Override
    public List<ModuleExporter> getAllModuleExporters() {
        // Warm the shared store before any module runs.
        this.fetchStore.warmUp();
        List<ModuleExporter> moduleExporters = new ArrayList<>();
        // The exporters follow the descriptor's module order, and a module declared twice gets two
        // exporters. The warmUp above runs on every call of this method.
        for (ModuleConfig module : descriptor.getModules()) {
            if (MODULE_NETWORK.equals(module.getName())) {
                moduleExporters.add(new NetworkModuleExporterImpl(this, module));
            } 
            else if(MODULE_SYNTHETIC.equals(module.getName())) {
                moduleExporters.add(new SyntheticModuleExporterImpl(this, module));
            }
            else {
                // An unrecognised module is only logged, so the returned list can be empty.
                CompetitorExportLog.log(ExportServiceProviderImpl.class.getSimpleName(), "No exporter for module: " + module.getName());
            }
        }
        return moduleExporters;
    }

    /**
     * Returns the XML-declared customer feature, or {@code null} when the
     * provider has no {@code <rmm>} block or is not an RMM deployment.
     */
    @Override
    public CustomerExporter getCustomerExporter() {
        // The rmm check comes first, so no detection request is made when the block is absent.
        // Otherwise isRmm sends the detection request once and caches the answer.
        if (descriptor.getRmm() != null && apiClient.isRmm()) {
            // The rmm block is expected to carry a customers feature, whose handler decides which
            // class is built.
            FeatureConfig customers = descriptor.getRmm().getCustomers();
            if (customers.getHandler() != null) {
                // Two constructor candidates are offered, the (ExportServiceProvider,
                // FeatureConfig) form first and the provider-only form second.
                return HandlerInstantiator.instantiate(customers.getHandler(), CustomerExporter.class,
                        new HandlerInstantiator.Candidate(new Class[] { ExportServiceProvider.class, FeatureConfig.class }, new Object[] { this, customers }),
                        new HandlerInstantiator.Candidate(new Class[] { ExportServiceProvider.class }, new Object[] { this }));
            }
            // Without a handler, the generic CustomerExporterImpl is built over the same feature
            // config.
            return new CustomerExporterImpl(this, customers);
        }
        return null;
    }

    @Override
    public String getCustomerId() {
        // The result is null when neither opmCustomerId nor customerId was supplied.
        return customerId;
    }
}
