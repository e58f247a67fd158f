/*
 * Fetches the performance monitor list for the device described by the config map and delivers it
 * as a zipped multipart upload. The list text goes from RestAPIClient into a fixed text file under
 * the logs folder. That file is zipped, deleted, and the zip is posted with identity headers and
 * form fields taken from ServerAgentConstants. The zip is then removed. Exceptions are logged and
 * swallowed, and transferData reports 0 on every path.
 */
package com.talrazo.probe.network.datacollection;

import com.manageengine.eum.agent.commframework.AbstractDataSender;
import com.manageengine.eum.agent.commframework.ProbeUpdator;
import com.manageengine.eum.agent.util.ServerAgentConstants;
import com.manageengine.eum.poller.datacenter.DataCenterHttpConnection;
import com.manageengine.eum.url.httpclient.HttpClientInterface;
import com.manageengine.eum.url.httpclient.MultipartNVPair;
import com.manageengine.eum.url.httpclient.NVPair;
import com.manageengine.eum.url.httpclient.Response;
import com.manageengine.eum.util.EUMLog;
import com.manageengine.eum.util.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class PerformanceMonitorListSender extends AbstractDataSender {

	private Map<String, String> config = null;
	private NVPair[] headersPair = null;
	/**
	 * Both paths are built from the eum.home system property when the object is created, so a
	 * change to that property later does not affect an existing sender.
	 */
	private String logsFolder = System.getProperty("eum.home") + File.separator + "logs";
	/**
	 * The list is written to this one fixed name on every run, overwriting the previous run's text
	 * before it is zipped.
	 */
	private String perfListFilePath = System.getProperty("eum.home") + File.separator + "logs"
			+ File.separator + "perfList.txt";

	/**
	 * The map is kept as given and read only inside transferData, so its contents at send time are
	 * what get used.
	 */
	public PerformanceMonitorListSender(Map<String, String> config) {
		super(DataCenterHttpConnection.DataCenter.PLUS_NETWORK, ServerAgentConstants.perfmon_list_url);
		this.config = config;
	}

	@Override
	protected int transferData(HttpClientInterface conn) throws Exception {
		MultipartNVPair[] multipartEntity = null;
		try {
			// Headers are rebuilt into the field on every call, so the customer, agent and
			// category values reflect ServerAgentConstants at send time.
			headersPair = new NVPair[7];
			headersPair[0] = new NVPair("Pragma", "no-cache");
			headersPair[1] = new NVPair("Accept",
					"text/html,application/xhtml+xml,application/xml,application/zip;q=0.9,*/*;q=0.8");
			headersPair[2] = new NVPair("Connection", "Keep-Alive");
			headersPair[3] = new NVPair("Accept-Language", "en-us");

			headersPair[4] = new NVPair("custID", ServerAgentConstants.getCustomerID());
			headersPair[5] = new NVPair("agentUniqueID", ServerAgentConstants.getMonAgentID());
			headersPair[6] = new NVPair("category", "" + ServerAgentConstants.getCategory());

			NVPair[] formPair = new NVPair[3];
			formPair[0] = new NVPair("custID", ServerAgentConstants.getCustomerID());
			formPair[1] = new NVPair("category", "" + ServerAgentConstants.getCategory());
			formPair[2] = new NVPair("agentUniqueID", "" + ServerAgentConstants.getAgentUniqueID());

			RestAPIClient client = new RestAPIClient(11);
			Map<String, String> map = new HashMap<String, String>();
			map.put("name", config.get("deviceName"));
			String sendStr = client.getPerformanceMonitors(config);
			NetUtils.writeDataToFile("PERFORMANCE MONITOR LIST", perfListFilePath, sendStr.getBytes("UTF-8"));

			ArrayList<String> fileNames = new ArrayList<String>();
			fileNames.add(perfListFilePath);
			// The millisecond timestamp makes each run's zip name distinct, so a leftover zip from
			// an earlier run is not overwritten.
			String zipFileName = logsFolder + "/" + "performanceList-data_" + System.currentTimeMillis() + "_" + ".zip";
			boolean zipFlag = Util.createZipFile(fileNames, zipFileName);

			// On zip failure the method returns before deleting the text file; the next run
			// overwrites it.
			if (!zipFlag) {
				EUMLog.log("AGENT", "[Performance List Sender] : Error in Zip File Creation");
				return 0;
			}

			// Only the raw text file is deleted here; the zip must survive until after the post.
			for (String file : fileNames) {
				ProbeUpdator.deleteIfFileExists(file);
			}

			multipartEntity = new MultipartNVPair[1];
			multipartEntity[0] = new MultipartNVPair("ZIP_FILE", new File(zipFileName));

			EUMLog.log("AGENT", "[Performance List Sender] : File To Be Post : " + zipFileName);
			// The request path comes from the url held by the superclass, which was set up from
			// perfmon_list_url in the constructor.
			Response rsp = conn.PostMultipart(url.getFile(), formPair, multipartEntity, headersPair);
			EUMLog.log("AGENT", "[Performance List Sender] : File Posted");

			if (rsp != null) {
				EUMLog.log("AGENT", "[Performance List Sender] : Response Code : " + rsp.getStatusCode());
			} else {
				EUMLog.log("AGENT", "[Performance List Sender] : Response is NULL");
			}
			// The zip is deleted only once PostMultipart returns, whether or not a response came
			// back; if the post throws, the catch below skips this line.
			ProbeUpdator.deleteIfFileExists(zipFileName);

		} catch (Exception e) {
			EUMLog.log("AGENT", "[Performance List Sender] : Exception In Sending Performance Monitor List");
			e.printStackTrace();
		}

		// Success and failure both return 0; the outcome is visible only in the log.
		return 0;
	}
}
