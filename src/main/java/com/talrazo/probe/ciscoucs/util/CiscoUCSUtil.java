/*
 * Thin entry points for UCS config syncing: each sync method builds a list of sync-type keys and
 * passes it, with the default poll interval of 5, to
 * CiscoUCSConfigDataFetcher.fetchConfigAndProcess, while the two time checks delegate to
 * NetworkObjectHolder.isTimeDifferenceValid.
 */
package com.talrazo.probe.ciscoucs.util;

import com.talrazo.probe.ciscoucs.sync.CiscoUCSConfigDataFetcher;
import com.talrazo.probe.network.startup.NetworkObjectHolder;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public class CiscoUCSUtil {

	public static void syncCredentials() {
		ArrayList<String> configTypes = new ArrayList<>();
		configTypes.add(CiscoUCSConstants.SYNC_TYPE_CISCOUCS_CREDENTIALS);
		CiscoUCSConfigDataFetcher.fetchConfigAndProcess(configTypes, CiscoUCSConstants.DEFAULT_POLL_INTERVAL_MINUTES );
	}


	public static void syncDevices() {
		ArrayList<String> configTypes = new ArrayList<>();
		configTypes.add(CiscoUCSConstants.SYNC_TYPE_CISCOUCS_DEVICES);
		configTypes.add(CiscoUCSConstants.SYNC_TYPE_CISCOUCS_CHILDS);
		CiscoUCSConfigDataFetcher.fetchConfigAndProcess(configTypes , CiscoUCSConstants.DEFAULT_POLL_INTERVAL_MINUTES);	
	}
	
	public static boolean isSyncFetchedRecently(Long time,int intervalInSecs) {
        return NetworkObjectHolder.isTimeDifferenceValid(time, intervalInSecs);
	}
	
	public static boolean isConfigFetchedDurationTooHigh(Long lastFetchedTime) { 
		// The half-hour window is passed as 1800 seconds and the result is negated, so this
		// returns true exactly when isTimeDifferenceValid returns false for that window.
		return !NetworkObjectHolder.isTimeDifferenceValid(lastFetchedTime, (int)TimeUnit.MINUTES.toSeconds(30));  //CHECKS THE LAST CONFIG FETCH AGAINST HALF AN HOUR
	}
}
