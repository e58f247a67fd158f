/*
 * Uploads the newest configuration backup archive to the server as a multipart POST. transferData
 * is called with a connection through the AbstractDataSender base. When checkDeviceList is set, it
 * first requires RestAPIClient's device list to be a non-empty JSON array. It then calls
 * getLatestFile, which runs the backup, keeps only the newest valid zip in the backup directory
 * and copies it into a history subfolder at most once per day-of-month. That path is posted with
 * customer, agent and category identifiers. Each path that completes returns 0, and upload
 * failures are only logged.
 */
package com.talrazo.probe.network.datacollection;

import com.manageengine.eum.agent.commframework.AbstractDataSender;
import com.manageengine.eum.agent.commframework.ProbeUpdator;
import com.manageengine.eum.agent.util.ObjectHolder;
import com.manageengine.eum.agent.util.ServerAgentConstants;
import com.manageengine.eum.poller.datacenter.DataCenterHttpConnection;
import com.manageengine.eum.url.httpclient.HttpClientInterface;
import com.manageengine.eum.url.httpclient.MultipartNVPair;
import com.manageengine.eum.url.httpclient.NVPair;
import com.manageengine.eum.url.httpclient.Response;
import com.manageengine.eum.util.EUMLog;
import com.manageengine.eum.util.Util;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;

public class UploadConfigData extends AbstractDataSender {

	private NVPair[] headersPair = null;
	private boolean checkDeviceList=true;
	/**
	 * This field is static, so all instances share the "dd" day string of the last history copy.
	 * It is null until the first copy, so the first successful run in a process always copies.
	 */
	private static String backupDate=null;

	/*
	 * To send Upload Data
	 */
	public UploadConfigData(boolean checkDeviceList) {
		// The base class stores the upload URL; transferData later posts to its path via
		// url.getFile().
		super(DataCenterHttpConnection.DataCenter.PLUS_NETWORK, ServerAgentConstants.upload_url);
		this.checkDeviceList=checkDeviceList;
	}

	/**
	 * Returns the absolute path of the newest backup after pruning the backup directory, or null
	 * when invokeConfigBackup reports a non-zero error code.
	 */
	public String getLatestFile() {

		String backupDir = System.getProperty("eum.home") + File.separator
				+ ObjectHolder.getpluginModules().getProperty("OPM.homeDir") + File.separator + "backup";
		// Run the config backup, then pick the latest backup file
		int errorCode = NetUtils.invokeConfigBackup();

		if (errorCode == 0) {
			// The listing is taken before validation, so it still holds every file that existed
			// before the loop below deletes all but the chosen one.
			File[] files = new File(backupDir).listFiles();
			String lastModifiedFile = NetUtils.latestFile(backupDir);
			// If the newest zip fails validation it is deleted and the next newest is taken. That
			// second pick is not validated again.
			boolean isZipFileValid = Util.isValidZipFile(new File(lastModifiedFile));
			if (!isZipFileValid) {
				EUMLog.log("NETWORK", "[Upload Config Data] :  Zip File Corrupted So Removing  :"
						+ lastModifiedFile);
				ProbeUpdator.deleteIfFileExists(lastModifiedFile);
				lastModifiedFile=NetUtils.latestFile(backupDir);
			}

			for (File f : files) {
				String fileName = f.getAbsolutePath();
				// Files are matched by absolute path string, so the kept file survives only if
				// latestFile returns its path in the same form as getAbsolutePath.
				if (!lastModifiedFile.equals(fileName)) {
					ProbeUpdator.deleteIfFileExists(fileName);
				}
			}

			try {
				// Only the day of the month is compared. For example, a run on day 14 after a copy
				// on day 13 sees "14" differ from "13", copies, and stores "14"; later runs that
				// day skip the copy.
				String timeStamp = new SimpleDateFormat("dd").format(new Date());
				if (!timeStamp.equals(backupDate)) {
					// Commons IO creates the history directory if it does not exist.
					FileUtils.copyFileToDirectory(new File(lastModifiedFile), new File(backupDir + File.separator + "history"));
					backupDate = timeStamp;
				}
			} catch (IOException e) {
				EUMLog.log("NETWORK", "[Upload Config Data] Copying to history directory caused issue");
				e.printStackTrace();
			}

			return lastModifiedFile;
		}
		return null;
	}

	@Override
	protected int transferData(HttpClientInterface conn) throws Exception {
		

		if(checkDeviceList) {
			RestAPIClient client = new RestAPIClient(13);
			String deviceList = client.listDevices();
			// An empty response string makes charAt throw. This check sits outside any try, so
			// that exception leaves transferData.
			if (deviceList.charAt(0) != '[') {
				EUMLog.log("NETWORK", "[Upload Config Data] Device list is not an array." + "So not backing up");
				return 0;
			}
	
			JSONArray tempList = new JSONArray(deviceList);
			// An empty array stops the run before getLatestFile, so no backup is taken at all.
			if (tempList.length() <= 0) {
				EUMLog.log("NETWORK",
						"[Upload Config Data] Device list length is not greater than 0." + "So not backing up");
				return 0;
			}
		}

		String backupFile = getLatestFile();
		if (backupFile == null) {
			EUMLog.log("NETWORK", "[Upload Config Data] Transfer data must have file location path");
			return 0;
		}

		MultipartNVPair[] multiPartEntity = null;
		try {
			// headersPair is a field but is rebuilt on every call.
			headersPair = new NVPair[7];
			headersPair[0] = new NVPair("Pragma", "no-cache");
			headersPair[1] = new NVPair("Accept",
					"text/html,application/xhtml+xml,application/xml,application/zip;q=0.9,*/*;q=0.8");
			headersPair[2] = new NVPair("Connection", "Keep-Alive");
			headersPair[3] = new NVPair("Accept-Language", "en-us");
			headersPair[4] = new NVPair("custID", ServerAgentConstants.getCustomerID());
			// The agentUniqueID header comes from getMonAgentID, while the form field of the same
			// name comes from getAgentUniqueID.
			headersPair[5] = new NVPair("agentUniqueID", ServerAgentConstants.getMonAgentID());
			headersPair[6] = new NVPair("category", ServerAgentConstants.getCategory() + "");

			multiPartEntity = new MultipartNVPair[1];
			multiPartEntity[0] = new MultipartNVPair("ZIP_FILE", new File(backupFile));

			EUMLog.log("NETWORK", "[Upload Config Data] ---- File to be posted ----" + backupFile);
			NVPair[] formPair = new NVPair[3];
			formPair[0] = new NVPair("custID", ServerAgentConstants.getCustomerID());
			formPair[1] = new NVPair("category", ServerAgentConstants.getCategory() + "");
			formPair[2] = new NVPair("agentUniqueID", ServerAgentConstants.getAgentUniqueID() + "");

			Response rsp = conn.PostMultipart(url.getFile(), formPair, multiPartEntity, headersPair);
			// Only status 200 counts as success and logs the body. Other statuses and a null
			// response are logged, and the method still returns 0.
			if (rsp != null && rsp.getStatusCode() == 200) {
				String data = new String(rsp.getData());
				EUMLog.log("NETWORK", "[Upload Config Data] Response : " + data);
			} else {
				if (rsp == null) {
					EUMLog.log("NETWORK", "[Upload Config Data] Response is null");
				} else {
					EUMLog.log("NETWORK",
							"[Upload Config Data] " + "Response is : " + rsp.getStatusCode());
				}
			}

		} catch (Exception e) {
			EUMLog.log("NETWORK", "[Upload Config Data] Exception In File Upload");
			e.printStackTrace();
		}

		return 0;
	}
}
