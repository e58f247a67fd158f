/*
 * Sends undiscovered CiscoUCS objects as a zip file through CiscoUCSHttpClient in FILE mode.
 * getZipFiles writes the discovery JSON to a fixed text file, zips it under a time-stamped name,
 * and deletes the text file. A 200 reply with no error triggers a config fetch through
 * CiscoUCSConfigDataFetcher; any other outcome is logged with its status code.
 */
package com.talrazo.probe.ciscoucs.discovery;

import com.manageengine.eum.agent.commframework.ProbeUpdator;
import com.manageengine.eum.url.httpclient.Response;
import com.manageengine.eum.util.Util;
import com.talrazo.probe.ciscoucs.sync.CiscoUCSConfigDataFetcher;
import com.talrazo.probe.ciscoucs.sync.CiscoUCSHttpClient;
import com.talrazo.probe.ciscoucs.util.CiscoUCSConstants;
import com.talrazo.probe.ciscoucs.util.CiscoUCSLogger;
import com.talrazo.probe.netflow.http.HttpMethod;
import com.talrazo.probe.network.datacollection.NetUtils;
import com.talrazo.probe.network.startup.NetworkObjectHolder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * CiscoUCS Discovery Handler
 * Uploads undiscovered objects as a zip file through CiscoUCSHttpClient.
 */
public class CiscoUCSDiscoveryHandler extends CiscoUCSHttpClient {

	private JSONObject discoveryObj;

	public CiscoUCSDiscoveryHandler(JSONObject discoveryObj) {
		super("CiscoUCSDiscoveryHandler", HttpMethod.FILE);
		this.discoveryObj = discoveryObj;
	}

	@Override
	public void doBeforeInvokingUrl(String zipFile) {
		CiscoUCSLogger.log("CISCOUCS_DISCOVERY", "CiscoUCS Discovery Scheduled");
	}

	@Override
	protected void handleResponse(Response response, String zipFile, Throwable thr) {
		// Success needs no error, a response, and exactly 200; a 201 or a null response takes the
		// error branch.
		if (!isExceptionOrError(thr) && response != null && response.getStatusCode() == 200) {
			try {
				// Fetches the configuration again after a successful upload; failures here are
				// only logged.
				CiscoUCSConfigDataFetcher.fetchConfigAndProcess(null, 30);
				CiscoUCSLogger.discoveryLog("CiscoUCS Discovery Success. Scheduled DataFetcher now.");
			} catch (Exception e) {
				CiscoUCSLogger.discoveryLog("Exception in handleResponse: " + e.getMessage());
			}
		} else {
			// -1 in the log marks a missing response rather than a real status code.
			int statusCode = response != null ? response.getStatusCode() : -1;
			CiscoUCSLogger.log("[CiscoUCSDiscovery] : Error in CiscoUCSDiscoveryHandler. statusCode=" + statusCode +
					", zipFile=" + zipFile + ", throwable=" + (thr != null ? thr.getMessage() : "null") +
					", response=" + response);
		}
	}

	@Override
	public void doFinally() {
		CiscoUCSLogger.log("CISCOUCS_DISCOVERY", "CiscoUCS Discovery Completed");
	}

	@Override
	public List<String> getZipFiles() {
		return getZipFiles(discoveryObj);
	}

	// One at a time across handlers: the text file is shared and each zip gets its own millisecond.
	private static synchronized List<String> getZipFiles(JSONObject discoveryObj) {
		CiscoUCSLogger.discoveryLog("CiscoUCS Discovery getZipFiles called with keys : " + discoveryObj.keys());
		String ciscoUCSDiscoveryTxtFile = CiscoUCSConstants.CISCOUCS_REPORTS_DISCOVERY_FOLDER + File.separator + "discoveryResponse.txt";
		ArrayList<String> zipFileNames = null;

		try {
			boolean writeFlag = NetUtils.writeDataToFile("CISCOUCS_DISCOVERY", ciscoUCSDiscoveryTxtFile,
					discoveryObj.toString().getBytes(StandardCharsets.UTF_8), "CISCOUCS_DISCOVERY");

			if (writeFlag) {
				CiscoUCSLogger.discoveryLog("Discovery TXT File Created. Filename: " + ciscoUCSDiscoveryTxtFile + " | Data: " + discoveryObj.toString());

				ArrayList<String> fileNames = new ArrayList<String>();
				fileNames.add(ciscoUCSDiscoveryTxtFile);

				// The server-offset time gives each zip its own name, so zips from several
				// handlers do not collide.
				String zipFileName = CiscoUCSConstants.CISCOUCS_REPORTS_DISCOVERY_FOLDER + File.separator + "ciscoucs_discovery_" + NetworkObjectHolder.getServerOffsetCTime() + ".zip";
				boolean isZipFile = Util.createZipFile(fileNames, zipFileName);

				CiscoUCSLogger.discoveryLog("Discovery ZIP File Created. Filename: " + zipFileName);

				if (isZipFile) {
					//deleting the txt file once zip created
					for (String file : fileNames)
						ProbeUpdator.deleteIfFileExists(file);
					// The list is built only after the zip and cleanup finish, so every failure
					// path, the catch included, returns null.
					zipFileNames = new ArrayList<>();
					zipFileNames.add(zipFileName);
				} else {
					CiscoUCSLogger.discoveryLog("Error in discovery zip file creation");
					return null;
				}
			} else {
				CiscoUCSLogger.log("Error in discovery file writing");
				return null;
			}
		} catch (Exception e) {
			CiscoUCSLogger.discoveryLog("Error in zip getZipFiles() method of CiscoUCSDiscoveryHandler");
			CiscoUCSLogger.dcLog("Exception: " + e.getMessage());
		}
		CiscoUCSLogger.discoveryLog("CiscoUCS Discovery getZipFiles returning zip file names : " + zipFileNames);
		return zipFileNames;
	}
}
