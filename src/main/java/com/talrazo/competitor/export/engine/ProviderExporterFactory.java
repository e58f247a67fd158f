package com.talrazo.competitor.export.engine;

import com.talrazo.competitor.export.core.ExportServiceProvider;
import com.talrazo.competitor.export.model.ExportRequest;
import com.talrazo.competitor.export.module.customer.models.Customer;
import com.talrazo.competitor.export.provider.generic.ExportServiceProviderImpl;
import com.talrazo.competitor.export.provider.generic.xml.config.ProviderDescriptor;
import com.talrazo.competitor.export.provider.generic.xml.config.ProviderDescriptorRegistry;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

public class ProviderExporterFactory {
	
	// Factories for providers implemented in Java, keyed by provider name.
	private static final Map<String, Function<Map<String, String>, ExportServiceProvider>> JAVA_IMPL_REGISTRY = new HashMap<>();

	private static final String CUSTOMER_ID = "customerId";

	/** Registers a Java-impl provider factory. */
	public static void register(String providerId, Function<Map<String, String>, ExportServiceProvider> factory) {
		// A later register with the same id replaces the earlier factory. Java-impl entries win
		// over an XML descriptor of the same name.
		JAVA_IMPL_REGISTRY.put(providerId, factory);
	}

	public static ExportServiceProvider create(ExportRequest exportRequest) {
		// Passes the request's own map, so provider changes to it are visible in the request.
		Map<String, String> connectionParams = exportRequest.getConnectionParams() != null
				? exportRequest.getConnectionParams() : new HashMap<>();
		return create(exportRequest, connectionParams);
	}

	/**
	 * Multi-customer variant: builds an exporter scoped to {@code customer} by putting its id
	 * under {@code customerId} in a copy of the connection params, so per-customer builds
	 * never share one map.
	 */
	public static ExportServiceProvider create(ExportRequest exportRequest, Customer customer) {
		// Copied so that adding customerId does not leak into the request or into other customers'
		// builds.
		Map<String, String> connectionParams = exportRequest.getConnectionParams() != null
				? new HashMap<>(exportRequest.getConnectionParams()) : new HashMap<>();
		// A customer without an id gets an unscoped copy of the params.
		if (customer != null && customer.getCustomerId() != null) {
			connectionParams.put(CUSTOMER_ID, customer.getCustomerId());
		}
		return create(exportRequest, connectionParams);
	}

	private static ExportServiceProvider create(ExportRequest exportRequest, Map<String, String> connectionParams) {
		// Java-impl providers first.
		Function<Map<String, String>, ExportServiceProvider> javaImpl = JAVA_IMPL_REGISTRY.get(exportRequest.getProvider());
		if (javaImpl != null) {
			return javaImpl.apply(connectionParams);
		}
		// Otherwise a descriptor-based provider run through the generic implementation.
		ProviderDescriptor descriptor = ProviderDescriptorRegistry.get(exportRequest.getProvider());
		if (descriptor != null) {
			return new ExportServiceProviderImpl(exportRequest, descriptor, connectionParams);
		}
		// Null when neither registry knows the name. The single-provider path reports
		// NO_RESOURCES_FOUND, and the multi-customer engine skips the customer.
		return null;
	}
}
