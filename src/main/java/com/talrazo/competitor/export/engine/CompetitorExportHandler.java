package com.talrazo.competitor.export.engine;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.manageengine.eum.util.Util;
import com.talrazo.competitor.export.core.DebugFileWriter;
import com.talrazo.competitor.export.core.ExportServiceProvider;
import com.talrazo.competitor.export.core.ModuleExporter;
import com.talrazo.competitor.export.core.error.ExportErrorCodes;
import com.talrazo.competitor.export.model.ExportError;
import com.talrazo.competitor.export.model.ExportRequest;
import com.talrazo.competitor.export.model.ExportResult;
import com.talrazo.competitor.export.module.customer.models.Customer;
import com.talrazo.probe.network.datacollection.NetworkMessageSender;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import org.json.JSONObject;

public class CompetitorExportHandler {
	
	public static final String NETWORK = "NETWORK";
	private static final String IMPORT_FROM_ONPREM_KEY = "IMPORT_FROM_ONPREM_";
	
	/**
	 * Only exporters whose module name is in the list are registered. A null provider, or a null
	 * or empty list, registers nothing here.
	 */
	public static void registerRequestedModules(ExportServiceProvider exportProvider,
			List<String> modulesWantedToExport) {
		if (exportProvider == null || modulesWantedToExport == null || modulesWantedToExport.isEmpty()) {
			return;
		}

		List<ModuleExporter> allModuleExporters = exportProvider.getAllModuleExporters();
		for (ModuleExporter moduleExporter : allModuleExporters) {
			// Names must match exactly, since List.contains uses equals.
			if (modulesWantedToExport.contains(moduleExporter.getModuleName())) {
				exportProvider.registerModuleExporter(moduleExporter);
			}
		}
	}
	
	private static void sendResultToServer(String requestId, String resultStr) {
		try {
	 
			JSONObject sendObj = new JSONObject();
			sendObj.put("operation",6);
			sendObj.put("key",IMPORT_FROM_ONPREM_KEY + requestId);
			sendObj.put("value",resultStr);
			new NetworkMessageSender(sendObj.toString(),true).run();
			
		} catch(Exception ex) {
			// Send failures are logged, not rethrown, so the caller still gets its Properties.
			CompetitorExportLog.log("Exception while sending export result to server : "
					+ Util.getStackTrace(ex));
		}
	}
	
	// Runs an export for a decrypted request. The result is returned as export_result Properties
	// and always posted to the server under IMPORT_FROM_ONPREM_<requestId>; in debug mode it is
	// also written to a local file.
	public static Properties doExportFromOtherProvider(String decryptedRequest) {
		Properties toReturn = new Properties();
		String requestId = "";
		ExportRequest exportRequest;
		try {
			ObjectMapper mapper = new ObjectMapper()
					.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
			JsonNode requestNode = mapper.readTree(decryptedRequest);
			// Read from the raw tree, defaulting to empty. The bound ExportRequest is not relied
			// on for the id.
			requestId = requestNode.path("requestId").asText("");
			exportRequest = mapper.treeToValue(requestNode, ExportRequest.class);
		} catch(Exception exx) {
			CompetitorExportLog.log("Failed to parse on-prem export request "+Util.getStackTrace(exx));
			// A parse failure returns empty Properties and posts nothing to the server.
			return toReturn;
		}

		// Ensures a non-null map so the puts below cannot throw.
		if(exportRequest.getConnectionParams() == null) {
			exportRequest.setConnectionParams(new HashMap<String, String>());
		}
		if(exportRequest.isDebugMode()) {
			// The debug flag reaches the provider only as the string param "debug_mode".
			exportRequest.getConnectionParams().put("debug_mode","true");
		}
		if(!requestId.isEmpty()) {
			// Makes the request id available to the provider through its connection params.
			exportRequest.getConnectionParams().put("requestId", requestId);
		}

		ExportResult result;
		try {
		List<Customer> selectedCustomers = exportRequest.getSelectedCustomers();
		if (selectedCustomers != null && !selectedCustomers.isEmpty())  {
			// Multi-customer: build one provider per selected customer, each scoped to it.
			ExportEngine engine = new ExportEngine(selectedCustomers, customer -> {
				ExportServiceProvider sp = ProviderExporterFactory.create(exportRequest, customer);
				registerRequestedModules(sp, exportRequest.getModules());
				return sp;
			});
			result = engine.start();
		} else {
			ExportServiceProvider exportProvider = ProviderExporterFactory.create(exportRequest);
			if (exportProvider == null) {
				// No provider registered for this name — nothing to export, so
				// fail now with NO_RESOURCES_FOUND.
				CompetitorExportLog.log("No ExportProvider found for provider: " + exportRequest.getProvider());
				sendClassifiedFailure(requestId, ExportErrorCodes.NO_RESOURCES_FOUND,
						exportRequest.getProvider(), "no provider descriptor");
				return toReturn;
			}
			registerRequestedModules(exportProvider, exportRequest.getModules());
			ExportEngine exportEngine = new ExportEngine(exportProvider);
			result = exportEngine.start();
		}
		} catch(Exception ex) {
			// An engine failure still answers the server, with the error in place of a result.
			CompetitorExportLog.log("Export failed: "+Util.getStackTrace(ex));
			sendClassifiedFailure(requestId, ExportErrorCodes.NO_RESOURCES_FOUND, exportRequest.getProvider(), ex.toString());
			return toReturn;
		}
		// Stored before serialization, so the caller still receives the result if serializing or
		// posting fails.
		toReturn.put("export_result",result);
		try {
			String resultStr = new ObjectMapper().writeValueAsString(result);
			if(exportRequest.isDebugMode()) {
				File resultFile = writeResultToFile(exportRequest,requestId,resultStr);
				if(resultFile != null) {
					CompetitorExportLog.log("Export result written: "+resultFile.getAbsolutePath());
				}
			}
			CompetitorExportLog.log("Export is completed");
			// Always post the result to the server.
			sendResultToServer(requestId, resultStr);
		} catch(Exception | Error ex) {
			CompetitorExportLog.log("Exception in doExportFromOtherProvider: "+Util.getStackTrace(ex));
		}
		return toReturn;
	}

	/**
	 * Routes a classified failure the same way a normal export result is delivered (via the
	 * {@code IMPORT_FROM_ONPREM_} channel), so the server sees the error code instead of
	 * having to treat an export that produced nothing as a success.
	 */
	private static void sendClassifiedFailure(String requestId, int errorCode, String target, String detail) {
		try {
			ExportResult failureResult = new ExportResult();
			failureResult.setError(new ExportError(errorCode, target, detail));
			// Posts a result holding only the error, under the same key as a normal result.
			sendResultToServer(requestId, new ObjectMapper().writeValueAsString(failureResult));
		} catch(Exception ex) {
			CompetitorExportLog.log("Failed to send classified failure "+errorCode+" : "+Util.getStackTrace(ex));
		}
	}

	private static File writeResultToFile(ExportRequest exportRequest, String requestId, String resultStr) {
		// Relative path: resolved against the process working directory.
		File resultsDir = new File("logs"+File.separator+"export-result");
		// Without a requestId the name is the provider plus a millisecond timestamp. For example,
		// provider "x" at 1700000000000 gives x_1700000000000.json.
		String fileName = (requestId != null && !requestId.isEmpty()) ? requestId
				: exportRequest.getProvider()+"_"+System.currentTimeMillis();
		return DebugFileWriter.write(resultsDir,fileName+".json",resultStr);
	}
	
}
