package com.talrazo.competitor.export.engine;

import com.talrazo.competitor.export.core.ExportServiceProvider;
import com.talrazo.competitor.export.core.HarRecorder;
import com.talrazo.competitor.export.core.HarWriter;
import com.talrazo.competitor.export.core.ModuleExporter;
import com.talrazo.competitor.export.core.ProviderAPIClient;
import com.talrazo.competitor.export.core.error.ExportErrorCodes;
import com.talrazo.competitor.export.core.error.ExportErrorTracker;
import com.talrazo.competitor.export.model.CustomerWiseExportResult;
import com.talrazo.competitor.export.model.ExportError;
import com.talrazo.competitor.export.model.ExportResult;
import com.talrazo.competitor.export.module.customer.feature.CustomerExporter;
import com.talrazo.competitor.export.module.customer.models.Customer;
import com.talrazo.competitor.export.provider.generic.ExportServiceProviderImpl;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/**
 * Runs module exporters for a single provider, or for one provider per customer. It stamps a
 * classified error on every result that exported nothing.
 */
public class ExportEngine {  

    private final ExportServiceProvider exportServiceProvider;  
    private final List<Customer> customers;
    private final Function<Customer, ExportServiceProvider> providerFactory;

    /** Standard single-provider run — one exporter reused across its configured modules. */
    public ExportEngine(ExportServiceProvider exportServiceProvider) {
    	this.exportServiceProvider = exportServiceProvider;
    	this.customers = null;
    	this.providerFactory = null;
    }

    /**
     * Multi-customer run: for each selected customer an exporter is built by
     * {@code providerFactory}, its module data exported into a per-customer result, then the
     * per-customer results are aggregated into one {@link CustomerWiseExportResult}.
     */
    public ExportEngine(List<Customer> customers,
                        Function<Customer, ExportServiceProvider> providerFactory) {
    	this.exportServiceProvider = null;
    	this.customers = customers;
    	this.providerFactory = providerFactory;
    }

    public ExportResult start() {

    	// A non-null list selects multi-customer mode even when it is empty. An empty list yields
    	// a CustomerWiseExportResult with no pairs and no error.
    	if (customers != null) {
    		List<CustomerWiseExportResult.CustomerExportResultPair> pairs = new ArrayList<>();
    		int n = 0;
    		for (Customer customer : customers) {
    			n++;
    			CompetitorExportLog.log("ExportEngine", "Progress: customer " + n + "/" + customers.size());
    			ExportServiceProvider sp = providerFactory.apply(customer);
    			// A customer whose provider cannot be built gets no pair, so it is left out of the
    			// every-customer-failed check.
    			if (sp == null) {
    				continue;
    			}
    			pairs.add(new CustomerWiseExportResult.CustomerExportResultPair(customer, exportOne(sp)));
    		}
    		CustomerWiseExportResult customerWiseResult = new CustomerWiseExportResult(pairs);
    		// Surface a per-customer error at the aggregate level when every customer failed.
    		customerWiseResult.setError(commonErrorOf(pairs));
    		return customerWiseResult;
    	}

    	return exportOne(exportServiceProvider);
    }

	/**
	 * @return the first customer's export error when <em>every</em> customer has an error,
	 *         else {@code null}. A partial failure is carried by each customer's own bucket
	 *         and stays non-fatal.
	 */
	private ExportError commonErrorOf(List<CustomerWiseExportResult.CustomerExportResultPair> pairs) {
		// With no pairs there is no common error, so an empty run is not reported as failed at the
		// aggregate level.
		if (pairs.isEmpty()) {
			return null;
		}
		ExportError first = null;
		for (CustomerWiseExportResult.CustomerExportResultPair pair : pairs) {
			// A pair with a null result counts as a success.
			ExportError error = (pair.getResult() != null) ? pair.getResult().getError() : null;
			if (error == null) {
				// One customer without an error clears the aggregate error.
				return null;
			}
			if (first == null) {
				first = error;
			}
		}
		return first;
	}

	/**
	 * Runs {@code provider}'s module exporters into one {@link ExportResult}.
	 * <p>If the whole export ended up empty ({@code totalExportCount == 0}) a classified error
	 * is stamped onto the returned bucket via {@link ExportResult#setError}.
	 */
	private ExportResult exportOne(ExportServiceProvider provider) {
    	ExportResult exportResultBucket = new ExportResult();
		CustomerExporter customerExporter = provider.getCustomerExporter();
		
		// List customers only when the provider isn't scoped to a specific customer
    	if (customerExporter != null && provider.getCustomerId() == null) {
			// Listing mode: only customers are returned, no modules run and no HAR is written. The
			// number of customers listed decides the error stamp, and a null list counts as 0.
			List<Customer> customers = customerExporter.listCustomers();
			exportResultBucket.setCustomers(customers);
			stampError(provider, exportResultBucket, customers != null ? customers.size() : 0);
			return exportResultBucket;
    	}

    	int totalExportCount = 0;
    	List<ModuleExporter> moduleExporters = provider.getRegisteredModuleExporters();
    	// m also counts null entries, so progress numbers match list positions.
    	int m = 0;
    	for (ModuleExporter moduleExporter : moduleExporters) {
			m++;
			if (moduleExporter != null) {
				CompetitorExportLog.log("ExportEngine", "Progress: module " + m + "/" + moduleExporters.size()
						+ " '" + moduleExporter.getModuleName() + "' started");
				moduleExporter.export(exportResultBucket);
		    	totalExportCount += moduleExporter.getExportedItemCount();
				CompetitorExportLog.log("ExportEngine", "Progress: module '" + moduleExporter.getModuleName()
						+ "' done, items=" + moduleExporter.getExportedItemCount()
						+ ", total items so far=" + totalExportCount);
			}
		}
    	stampError(provider, exportResultBucket, totalExportCount);
		writeHar(provider);
    	return exportResultBucket;
    }

	/**
	 * Stamps a classified error onto {@code result} when the export produced nothing
	 * ({@code totalExportCount == 0}). Prefers the error the client's tracker already
	 * classified; otherwise reports the empty export as
	 * {@link ExportErrorCodes#NO_RESOURCES_FOUND}.
	 */
	private void stampError(ExportServiceProvider provider, ExportResult result, int totalExportCount) {
		// Any positive count means success even if the tracker holds an error. For example, 3
		// items exported plus one failed endpoint gives no error.
		if (totalExportCount > 0) {
			return;
		}
		// A tracked transport error is more specific than NO_RESOURCES_FOUND, so it takes
		// precedence.
		ExportError tracked = trackedError(provider);
		if (tracked != null) {
			result.setError(tracked);
			CompetitorExportLog.log("ExportEngine", "Export failed with error code "
					+ tracked.getErrorCode() + " for target " + tracked.getTarget()
					+ " (" + tracked.getDetail() + ")");
			return;
		}
		// The target is the client's base URL, or null when the provider has no client.
		String target = provider.getApiClient() != null ? provider.getApiClient().getBaseUrl() : null;
		result.setError(new ExportError(ExportErrorCodes.NO_RESOURCES_FOUND, target, "empty export"));
		CompetitorExportLog.log("ExportEngine", "Export returned no resources from " + target);
	}

	/** The concrete error the provider's client tracked, or {@code null} if none. */
	private ExportError trackedError(ExportServiceProvider provider) {
		ProviderAPIClient client = provider.getApiClient();
		if (client == null) {
			return null;
		}
		ExportErrorTracker tracker = client.getErrorTracker();
		// A null tracker and an empty tracker both yield null, which leads to NO_RESOURCES_FOUND.
		return (tracker != null) ? tracker.getError() : null;
	}

	/**
	 * If {@code provider} is an {@link ExportServiceProviderImpl} whose HAR recorder captured
	 * entries, write the {@code .har} file; otherwise do nothing.
	 */
	private void writeHar(ExportServiceProvider provider) {
		if (!(provider instanceof ExportServiceProviderImpl)) {
			return;
		}
		HarRecorder recorder = ((ExportServiceProviderImpl) provider).getHarRecorder();
		// An empty recording writes no file.
		if (recorder == null || recorder.getEntries().isEmpty()) {
			return;
		}
		try {
			long exportTimestamp = System.currentTimeMillis();
			// customerId is null in unscoped single-provider runs.
			File harFile = HarWriter.write(recorder, provider.getCustomerId(), exportTimestamp);
			if (harFile != null) {
				CompetitorExportLog.log("ExportEngine", "HAR written: " + harFile.getAbsolutePath());
			}
		} catch (Exception ex) {
			// HAR problems are only logged; they never change the export result.
			CompetitorExportLog.log("ExportEngine", "HAR write failed: " + ex.getMessage());
		}
	}
 
}
