/*
 * Checks a data-center endpoint for a pending network-module upgrade, applies any queued WMS
 * messages it returns, and when the response clears a download, runs the patch and reports
 * completion. transferData calls getDownloadStatus before runUpgrade, because runUpgrade only
 * reads the two flags that the status call sets. runUpgrade marks a patch as in progress in
 * NetworkObjectHolder, stops the module, downloads and checks the patch, and then clears that mark
 * and restarts the module on each exit after it was set. The last WMS id is kept in the
 * plugin-module properties under OPM.wmsUpgradeId and written back to the module conf file.
 */
package com.talrazo.probe.network.startup;

import com.manageengine.eum.agent.commframework.AbstractDataSender;
import com.manageengine.eum.agent.commframework.NetworkFileDownloader;
import com.manageengine.eum.agent.util.ObjectHolder;
import com.manageengine.eum.poller.datacenter.DataCenterHttpConnection;
import com.manageengine.eum.url.httpclient.HttpClientInterface;
import com.manageengine.eum.url.httpclient.Response;
import com.manageengine.eum.util.EUMLog;
import com.manageengine.eum.util.ServerCommunicationUtil;
import com.manageengine.eum.util.TimerUtil;
import com.manageengine.eum.util.Util;
import com.talrazo.probe.network.datacollection.DeviceTemplatesUtil;
import com.talrazo.probe.network.datacollection.FilePathConstants;
import com.talrazo.probe.network.datacollection.NetUtils;
import com.talrazo.probe.network.datacollection.WMSNetworkMessageProcessor;

import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

public class NetworkModuleUpgradeProcessor extends AbstractDataSender {

	/**
	 * Overwritten by each request method just before it is URL-encoded into the request
	 * parameters.
	 */
	String message = "";
	/**
	 * Both flags start false on each new instance, so a rescheduled run fetches its status again.
	 * An "opm" value of "true" sets both flags, "false" sets only isUpgradeAvailable, and a
	 * missing or other value leaves both false.
	 */
	boolean isClearToDownloadNow = false; 
	boolean isUpgradeAvailable = false;
	/**
	 * Compared verbatim against the authkey column in isNmapKeyUpdateRequired.
	 */
	private static final String NMAP_WIN_KEY = "\\xc30c04090102f054c7e03b9a8bcbd25101bc49b5a378f48d2bebf27e0982a0b92012821cdb1e1efc90828fb9b97cbb268f40bebd2d70a68fad15eaa7e75360c7ffc0a9783132443b147ac4c97504aad675f1c777498427639669cf998af7f06e10";
	private static final String NMAP_LIN_KEY = "\\xc30c04090102091177a0581dccecd2510127195394c4fd3177c6e880926a6f0afd6d6bb8f87bfa64139d8096fae78ea72797045b48c872ce2f61fad13ae4d6cdb85909706ab7075d7eb3f9f8dfe92c2995ce2ce72bd77ba11f5306cf5af4243713";

	public NetworkModuleUpgradeProcessor() {
		// The url, conn and headersPair fields used by the request methods below are inherited,
		// not declared here.
		super(DataCenterHttpConnection.DataCenter.PLUS_NETWORK, "/network/NetworkModuleUpgradeProcessor");
	}

	@Override
	protected int transferData(HttpClientInterface conn) throws Exception {

		// The status call must come first: it fills the flags that runUpgrade checks. The result
		// is 0 whatever happens, because both calls catch their own exceptions.
		getDownloadStatus();
		runUpgrade();
		return 0;
	}

	/**
	 * Sends a Get request to WMS to check if an upgrade is available and
	 * processes any WMS messages returned with the response.
	 */
	protected void getDownloadStatus() {

		StringBuilder reqParams = new ServerCommunicationUtil().getRequestParams();
		this.message = "upgrade";
		// Sits outside the try below, so a non-numeric stored id throws out of transferData.
		int wms_id = getWmsId();
		reqParams.append("&").append("message=").append(URLEncoder.encode(message));
		reqParams.append("&").append("wms_id=").append(wms_id);

		try {
			EUMLog.log("NETWORK", "[NETWORK_MODULE_UPGRADE] : url : " + url);
			Response rsp = conn.Get(url.getFile(), reqParams.toString(), headersPair);
			EUMLog.log("NETWORK",
					"[NETWORK_MODULE_UPGRADE] : urlobj.getFile() : " + url.getFile() + "| this.headersPair : " + headersPair);
			String response = new String(rsp.getData(), "UTF-8");
			EUMLog.log("NETWORK","[NETWORK_MODULE_UPGRADE] : Response Code : " + rsp.getStatusCode() + "| Response : " + response);
			// A body that is not JSON throws into the catch with both flags still false, so
			// runUpgrade then returns early.
			JSONObject responseObj = new JSONObject(response);
			String opmUpgrade = responseObj.optString("opm");
			String wmsUpgrade = responseObj.optString("wms");
			if (opmUpgrade.equals("true")) {
				this.isClearToDownloadNow = true;
				this.isUpgradeAvailable = true;
			} else if (opmUpgrade.equals("false")) {
				this.isUpgradeAvailable = true;
			}
			EUMLog.log("NETWORK","[NETWORK_MODULE_UPGRADE] : WMSUPGRADE : " + wmsUpgrade);
			if (wmsUpgrade.equals("true")) {
				String wmsId = responseObj.optString("wms_id");
				// The array arrives as a string and is parsed again; a missing or malformed value
				// throws into the catch, which also skips the template update.
				JSONArray wmsMessages = new JSONArray(responseObj.optString("wms_messages"));
				for (int i = 0; i < wmsMessages.length(); i++) {
					JSONObject wmsObj = wmsMessages.optJSONObject(i);
					if (wmsObj == null) {
						// Elements may be nested objects or JSON text, so text elements are parsed
						// separately.
						wmsObj = new JSONObject(wmsMessages.optString(i));
					}
					WMSNetworkMessageProcessor wm = new WMSNetworkMessageProcessor(wmsObj, 21);
					wm.handleMessage();
				}
				// Stored only after every message was handled; a non-numeric wms_id throws here
				// and the id is not advanced.
				setWmsId(Integer.valueOf(wmsId));
			}
			// Runs after each response that parsed, whatever the upgrade flags are.
			DeviceTemplatesUtil.updateGenericTemplates();
			EUMLog.log("NETWORK","[NETWORK_MODULE_UPGRADE] : Response Code : " + rsp.getStatusCode() + "| Response : " + response +
					"| Opm Upgrade : " + opmUpgrade + " | Wms Upgrade : " + wmsUpgrade);
		} catch (Exception e) {
			EUMLog.log("NETWORK","[NETWORK_MODULE_UPGRADE] : Exception occured.");
			e.printStackTrace();
		}

	}

	protected void setDownloadStatus() {
		// Sends no ppm_version parameter.
		setDownloadStatus(null);
	}
	
	/**
	 * Sends a Post request to WMS to set the status of download as 'Completed'
	 * 
	 * @param ppmVersion
	 *            : String, sent along when present
	 */
	protected void setDownloadStatus(String ppmVersion) {

		StringBuilder reqParams = new ServerCommunicationUtil().getRequestParams();
		this.message = "completed";
		EUMLog.log("NETWORK","[NETWORK_MODULE_UPGRADE] : reqParams : " + reqParams + " | message : " + this.message);
		reqParams.append("&").append("message=").append(URLEncoder.encode(message));
		// An empty value or "-" counts as no version, so the parameter is left out.
		if(ppmVersion!=null && !ppmVersion.isEmpty() && !ppmVersion.equals("-")) {
			reqParams.append("&").append("ppm_version=").append(URLEncoder.encode(ppmVersion));
		}
		try {
			EUMLog.log("NETWORK","[NETWORK_MODULE_UPGRADE] : url : " + url + " | this.headersPair : " + headersPair + " | reqParams : " + reqParams.toString());
			// The response is only logged; a failed report is not passed back to runUpgrade.
			Response rsp = conn.Post(url.getFile(), reqParams.toString(), headersPair);
			String response = new String(rsp.getData(), "UTF-8");
			EUMLog.log("NETWORK","[NETWORK_MODULE_UPGRADE] : Response Code : " + rsp.getStatusCode() + " | Data : " + response);
		} catch (Exception e) {
			EUMLog.log("NETWORK","[NETWORK_MODULE_UPGRADE] : Exception occured.");
			e.printStackTrace();
		}
	}
	
	protected boolean isNmapKeyUpdateRequired() {
		boolean nmapKeyUpdateRequired = false;
		try {
			int maxIdNoticed = 53;
			boolean isWindows = Util.isWindows();
			// Filters to this OS's module name, so the rows normally match the key chosen per row
			// below.
			String query = "select * from externalkeys where product_module = 'oputils' and modulename = " + (isWindows?"\'nmapWin64\'":"\'nmapLin64\'");
			String response = NetUtils.executeQueryInOpmDB(query, false);
			JSONObject result = new JSONObject(response);
			JSONArray data = result.getJSONArray("data");
			// An empty result, like any exception, yields false.
			if(data.isEmpty()) {
				return nmapKeyUpdateRequired;
			}
			for (int i = 0; i < data.length(); i++) {
				JSONObject row = data.getJSONObject(i);
				String moduleName = row.getString("modulename");
				String authKey = row.getString("authkey");
				String nmapKey = moduleName.equals("nmapWin64") ? NMAP_WIN_KEY : NMAP_LIN_KEY;
				// Returns true on the first row whose stored key equals the constant; for example,
				// a Linux host with an nmapLin64 row holding NMAP_LIN_KEY gets true.
				if (nmapKey.equals(authKey)) {
					return true;
				}
			}
		} catch (Exception e) {
			EUMLog.log("NETWORK","[NETWORK_MODULE_UPGRADE] : Exception occured while checking if Nmap key update is required.");
			e.printStackTrace();
		}
		EUMLog.log("NETWORK","[NETWORK_MODULE_UPGRADE] : isNmapKeyUpdateRequired - " + nmapKeyUpdateRequired);
		return nmapKeyUpdateRequired;
	}
	
	public void removeNmapKeyEntries() {
		try {
			// Deletes the rows for both OS names, whatever platform this runs on.
			String query = "delete from externalkeys where product_module = 'oputils' and modulename in (\'nmapWin64\',\'nmapLin64\')";
			String response = NetUtils.executeQueryInOpmDB(query, false);
			EUMLog.log("NETWORK","[NETWORK_MODULE_UPGRADE] : Remove Nmap key entries result : " + response);
		} catch (Exception e) {
			EUMLog.log("NETWORK","[NETWORK_MODULE_UPGRADE] : Exception occured while removing Nmap key entries.");
			e.printStackTrace();
		}
	}

	/**
	 * Runs the Download Utility for Opm - stops the Network Module, downloads
	 * the patch, reports the upgrade status and starts the Network Module again.
	 */
	public void runUpgrade() {

		boolean patchInProgress = false;
		try {
			
			// False when the status call failed or the response had no usable "opm" value.
			if(!this.isUpgradeAvailable) {
				EUMLog.log("NETWORK","[NETWORK_MODULE_UPGRADE] : OPM Upgrade is not Available.");
				return;
			}

			if(!this.isClearToDownloadNow) {
				EUMLog.log("NETWORK","[NETWORK_MODULE_UPGRADE] : Upgrade Rescheduled as isClearToDownloadNow = " + this.isClearToDownloadNow);
				// A not-yet-cleared upgrade is retried later by a fresh instance rather than
				// waited on here.
				resheduleUpgrade();
				return;
			}

			// The patch is unpacked under the directory in the OPM.homeDir plugin property.
			NetworkFileDownloader opmDownloader = new NetworkFileDownloader("1510", true, true,
					ObjectHolder.getpluginModules().getProperty("OPM.homeDir"));
			// Set before anything below can throw; patchInProgress tells the catch block that this
			// mark must be cleared and the module restarted.
			NetworkObjectHolder.setPatchExtractStatus(true);
			patchInProgress = true;

			// Key rows are removed while the module is still running, before the stop call.
			if(isNmapKeyUpdateRequired()) {
				EUMLog.log("NETWORK","[NETWORK_MODULE_UPGRADE] : Proceeding to remove Nmap entries.");
				removeNmapKeyEntries();
			}
			

			EUMLog.log("NETWORK","[NETWORK_MODULE_UPGRADE] : Stopping Network Module...");
			NetUtils.stopOpManager();
			
			// Wait 2 mins for Opm to stop
			TimerUtil.sleep(120000L);

			EUMLog.log("NETWORK","[NETWORK_MODULE_UPGRADE] : Starting Opm Upgrade Processor...");
			// The checksum, download and unzip results are read as soon as run returns.
			opmDownloader.run();

			// On a failed checksum the module is restarted and no completion is reported.
			if (!opmDownloader.isValidCheckSum()) {
				EUMLog.log("NETWORK","[NETWORK_MODULE_UPGRADE] : CheckSum Failed ");
				NetworkObjectHolder.setPatchExtractStatus(false);
				EUMLog.log("NETWORK","[NETWORK_MODULE_UPGRADE] : Starting Network Module...");
				NetUtils.startOpManager();
				return;
			} else {
				EUMLog.log("NETWORK","[NETWORK_MODULE_UPGRADE] : Checksum passed");
			}

			if (opmDownloader.isFileDownloaded()) {
				EUMLog.log("NETWORK","[NETWORK_MODULE_UPGRADE] : OPM Upgrade Available - Download Complete...");
				EUMLog.log("NETWORK","[NETWORK_MODULE_UPGRADE] : Unzip status : " + opmDownloader.isUnzipCompleted());
				// The version read from the changelog file goes into the completion report; null,
				// empty or "-" is dropped there.
				String latestPpmVersion = NetworkObjectHolder.loadLatestPpmVersion(FilePathConstants.getS247ChangelogFilePath());
				EUMLog.log("NETWORK","[NETWORK_MODULE_UPGRADE] : Latest PPM version from s247changelog.xml : " + latestPpmVersion);
				// Completion is reported before the module is restarted, and only when the unzip succeeded.
				if (opmDownloader.isUnzipCompleted()) {
					// A download whose unzip failed still restarts the module but is never
					// reported as completed.
					setDownloadStatus(latestPpmVersion);
				}
				NetworkObjectHolder.setPatchExtractStatus(false);
				EUMLog.log("NETWORK","[NETWORK_MODULE_UPGRADE] : Starting Network Module...");
				NetUtils.startOpManager();
			} else {
				EUMLog.log("NETWORK","[NETWORK_MODULE_UPGRADE] : No OPM Upgrade Available.");
				NetworkObjectHolder.setPatchExtractStatus(false);
				EUMLog.log("NETWORK","[NETWORK_MODULE_UPGRADE] : Starting Network Module...");
				NetUtils.startOpManager();
			}

		} catch (Exception e) {
			EUMLog.log("NETWORK","[NETWORK_MODULE_UPGRADE] : Exception occured.");
			e.printStackTrace();
			// A failure before the mark was set leaves the module alone. The restart has its own
			// try, so a second failure is only logged.
			if (patchInProgress) {
				NetworkObjectHolder.setPatchExtractStatus(false);
				try {
					EUMLog.log("NETWORK","[NETWORK_MODULE_UPGRADE] : Starting Network Module...");
					NetUtils.startOpManager();
				} catch (Exception ex) {
					EUMLog.log("NETWORK","[NETWORK_MODULE_UPGRADE] : Exception occured while starting Network Module.");
					ex.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Schedules a new processor once with the random delay; the current instance does no more.
	 */
	private void resheduleUpgrade() {
		try {
			long waitTime = getRandomWaitTime();
			NetworkObjectHolder.getScheduler().scheduleTask(new NetworkModuleUpgradeProcessor(), waitTime, 0L);
			EUMLog.log("NETWORK","[NETWORK_MODULE_UPGRADE] : Upgrade process re-scheduled with wait time : " + waitTime + "ms.");
		} catch (Exception e) {
			EUMLog.log("NETWORK","[NETWORK_MODULE_UPGRADE] : Exception in re-scheduling the Upgrade process.");
			e.printStackTrace();
		}
	}
	
	/*
	 * Gets a random wait time of 30 - 120 mins, in milliseconds.
	 */
	private long getRandomWaitTime() {
		SecureRandom r = new SecureRandom();
		// nextInt(91) gives 0 to 90, so the result is 30 to 120 minutes; for example 15 + 30 = 45
		// minutes becomes 2,700,000 ms, and the 120-minute maximum of 7,200,000 fits in an int.
		int waitTime = r.nextInt(91) + 30;
		waitTime = waitTime * 60 * 1000;
		return waitTime;
	}
	
	private int getWmsId() {
		int wmsId = 0;
		// Reloads the properties first so the value reflects the current file.
		ObjectHolder.readPluginModles();
		Properties pluginProps = ObjectHolder.getpluginModules();
		String value = pluginProps.getProperty("OPM.wmsUpgradeId");
		if(value!=null && !value.isEmpty()) {
			// A non-numeric value throws NumberFormatException to the caller.
			wmsId = Integer.valueOf(value);
		}else {
			// A missing or empty id is written back as 0, so later reads find a value.
			setWmsId(wmsId);
		}
		return wmsId;
	}
	
	private void setWmsId(int wmsId) {
		// Reloads before changing, so the write-back starts from the current properties; the whole
		// map is then rewritten to the module conf file.
		ObjectHolder.readPluginModles();
		Properties pluginProps = ObjectHolder.getpluginModules();
		pluginProps.setProperty("OPM.wmsUpgradeId",String.valueOf(wmsId));
		ObjectHolder.pluginModules = pluginProps;
		NetUtils.changeNetworkModuleConfFile(NetUtils.propertiesToMap(ObjectHolder.pluginModules));
	}
}
