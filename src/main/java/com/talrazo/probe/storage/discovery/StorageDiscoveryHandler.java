/*
 * Packages the discovery JSON into a zip for a file upload to the storage module and, when the
 * server answers with HTTP 200, schedules a storage config fetch. getZipFiles writes the JSON to a
 * fixed text file in the discovery reports folder, zips that one file under a name stamped with
 * the server offset time, and deletes the text file. It returns a list holding that single zip
 * path, or null when a step fails. Apart from the fetch that the response handler schedules, the
 * hooks only log.
 */
package com.talrazo.probe.storage.discovery;

import com.manageengine.eum.agent.commframework.ProbeUpdator;
import com.manageengine.eum.url.httpclient.Response;
import com.manageengine.eum.util.Util;
import com.talrazo.probe.netflow.http.HttpMethod;
import com.talrazo.probe.network.datacollection.NetUtils;
import com.talrazo.probe.network.startup.NetworkObjectHolder;
import com.talrazo.probe.storage.sync.StorageConfigDataFetcher;
import com.talrazo.probe.storage.sync.StorageHttpClient;
import com.talrazo.probe.storage.util.StorageConstants;
import com.talrazo.probe.storage.util.StorageLogger;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * This Class is responsible for sending the Storage Discovery data and
 * processing the reply.
 * 
 */
public class StorageDiscoveryHandler extends StorageHttpClient {

	/**
	 * Discovery payload given at construction, and the only data written into the uploaded zip.
	 */
	private JSONObject discoveryObj;

	public StorageDiscoveryHandler(JSONObject discoveryObj) {
		super("StorageDiscoveryHandler", HttpMethod.FILE);
		this.discoveryObj = discoveryObj;
	}

	@Override
	public void doBeforeInvokingUrl(String outputReportPath) {
		StorageLogger.log("STORAGE_DISCOVERY", "Storage Discovery Scheduled");
	}

	/**
	 * Any thrown error, missing response or status other than 200 ends here with one log line and
	 * no config fetch.
	 */
	@Override
	protected void handleResponse(Response response, String outputReportPath, Throwable thr) {

		// Error cases
		if (isExceptionOrError(thr) || response == null || response.getStatusCode() != 200) {
			StorageLogger.log("[StorageDiscovery] : Error in StorageDiscoveryHandler : " + response);
			return;
		}

		// Handle Response here. On success schedule the storage config fetcher
		try {
			// Null types make the fetcher's getCustomParams return null, so no type filter is
			// sent, and 30 becomes a 30000 ms delay. The fetcher may still skip scheduling if a
			// fetch is pending or was scheduled recently.
			StorageConfigDataFetcher.fetchConfigAndProcess(null, 30);
			StorageLogger.discoveryLog("Storage Discovery Success. Scheduled DataFetcher now.");
		} catch (Exception ex) {
			// A scheduling failure skips the success log line and is otherwise dropped.
			return;
		}
	}

	@Override
	public void doFinally() {
		StorageLogger.log("STORAGE_DISCOVERY", "Storage Discovery Completed");
	}

	@Override
	public List<String> getZipFiles() {
		return getZipFiles(discoveryObj);
	}

	// One at a time across handlers: the text file is shared and each zip gets its own millisecond.
	private static synchronized List<String> getZipFiles(JSONObject discoveryObj) {

		StorageLogger.discoveryLog("Storage Discovery getZipFiles called with keys : " + discoveryObj.keys());

		String storageDiscoveryTxtFile = StorageConstants.STORAGE_REPORTS_DISCOVERY_FOLDER + File.separator
				+ "discoveryResponse.txt";

		// Stays null unless every step succeeds, so an exception anywhere before the list is built
		// makes the method return null.
		ArrayList<String> zipFileNames = null;
		try {
			// The JSON text is written as UTF-8 bytes, and a false result stops the method before
			// any zip is made.
			boolean writeFlag = NetUtils.writeDataToFile("STORAGE_DISCOVERY", storageDiscoveryTxtFile,
					discoveryObj.toString().getBytes(StandardCharsets.UTF_8), "STORAGE_DISCOVERY");
			if (!writeFlag) {
				StorageLogger.log("Error in discovery file writing");
				return null;
			}

			StorageLogger.discoveryLog("Discovery TXT File Created. Filename: " + storageDiscoveryTxtFile + " | Data: "
					+ discoveryObj.toString());
			ArrayList<String> fileNames = new ArrayList<>();
			fileNames.add(storageDiscoveryTxtFile);
			// Example: a server offset time of 1000 gives storage_discovery_1000.zip inside the
			// discovery reports folder.
			String zipFileName = StorageConstants.STORAGE_REPORTS_DISCOVERY_FOLDER + File.separator
					+ "storage_discovery_" + NetworkObjectHolder.getServerOffsetCTime() + ".zip";
			boolean isZipFile = Util.createZipFile(fileNames, zipFileName);
			StorageLogger.discoveryLog("Discovery ZIP File Created. Filename: " + zipFileName);
			if (!isZipFile) {
				StorageLogger.discoveryLog("Error in discovery zip file creation");
				return null;
			}

			// The text file is removed only after the zip was built, so on a zip failure it is
			// left on disk.
			for (String file : fileNames) {
				ProbeUpdator.deleteIfFileExists(file);
			}
			zipFileNames = new ArrayList<>();
			zipFileNames.add(zipFileName);
		} catch (Exception e) {
			StorageLogger.discoveryLog("Error in zip getZipFiles() method of StorageDiscoveryHandler");
			e.printStackTrace();
		}

		StorageLogger.discoveryLog("Storage Discovery getZipFiles returning zip file names : " + zipFileNames);
		return zipFileNames;
	}
}
