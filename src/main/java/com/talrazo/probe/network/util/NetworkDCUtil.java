/*
 * Packs a collection run's report files into one zip and merges per-probe JSON results into a
 * shared object. makeZipFile deletes the source files only after the zip has been created and has
 * passed a validity check, so a failed run leaves the inputs on disk. The two private helpers
 * merge the JSON one level deep, keyed by probe id.
 */
package com.talrazo.probe.network.util;

import com.manageengine.eum.agent.commframework.ProbeUpdator;
import com.manageengine.eum.util.EUMLog;
import com.manageengine.eum.util.Util;
import com.talrazo.probe.network.datacollection.NetUtils;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class NetworkDCUtil {

	
	/**
	 * NetUtils.filterFile picks the files, matching on the collection time as text. The zip is
	 * named prefix + time + "_.zip": prefix "net_" and time 1700 give "net_1700_.zip" under
	 * reportsFilePath. Returns true only once the zip is created and validated and each source
	 * file has been passed for deletion.
	 */
	public static boolean makeZipFile(Long collectionTime,String reportsFilePath,String fileNamePrefix,String logText,String dcLog) {
		ArrayList<String> fileNames = NetUtils.filterFile(reportsFilePath, (collectionTime + ""),true);
		String zipFileName = reportsFilePath + File.separator + fileNamePrefix + collectionTime + "_.zip";
		EUMLog.log(dcLog, logText + "ZIP File Name in makeZipFileMethod" + zipFileName);
		boolean zipFlag = Util.createZipFile(fileNames, zipFileName);

		if (!zipFlag) {
			EUMLog.log(dcLog, logText + "Error in Zip File Creation");
			return false;
		}

		// When the check fails, the zip is removed and, as when zipping fails, the source files
		// are left in place.
		boolean isZipFileValid = Util.isValidZipFile(new File(zipFileName));
		if (!isZipFileValid) {
			EUMLog.log(dcLog, logText + "Zip File Corrupted So Removing  : " + zipFileName);
			ProbeUpdator.deleteIfFileExists(zipFileName);
			return false;
		}

		for (String file : fileNames) { // Delete source files after zip creation
			ProbeUpdator.deleteIfFileExists(file);
		}
		
		return true;
	}
	
	
	/**
	 * Merges resultJson into collectedRawData by probe id: a new id gets its value as is, while an
	 * existing id gets each inner key copied in, overwriting keys of the same name. A
	 * JSONException for one id is printed and the remaining ids still merge.
	 */
	private static void putDataToCollectedRawData(JSONObject resultJson, JSONObject collectedRawData) {
		if (resultJson == null || collectedRawData == null) {
			return;
		}
		
		resultJson.keys().forEachRemaining(keyObj -> {
			String probe_id = keyObj.toString();
			try {
				if (collectedRawData.has(probe_id)) {
					putAllJsonToRawData(resultJson.optJSONObject(probe_id), collectedRawData, probe_id);
				} else {
					collectedRawData.put(probe_id, resultJson.opt(probe_id));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		});
		
	}
	
	/**
	 * Copies every key of jsonData into the object already stored under probe_id in
	 * collectedRawData.
	 */
	private static void putAllJsonToRawData(JSONObject jsonData, JSONObject collectedRawData, String probe_id) {
		jsonData.keys().forEachRemaining(keyObj -> {
			String key = keyObj;
			try {
				collectedRawData.getJSONObject(probe_id).put(key, jsonData.opt(key));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		});
	}

}
