/*
 * Runs one server data-collection pass. It returns early when HighAvailabilityUtil reports a
 * standby node, then builds a fresh FilterData from the server flag. It calls the inherited
 * collectData only when NetworkObjectHolder reports the module status as up; otherwise it only
 * logs.
 */
package com.talrazo.probe.server.datacollection;

import com.manageengine.eum.util.EUMLog;
import com.talrazo.probe.network.datacollection.FilterData;
import com.talrazo.probe.network.datacollection.HighAvailabilityUtil;
import com.talrazo.probe.network.datacollection.NetworkDataSender;
import com.talrazo.probe.network.startup.NetworkObjectHolder;

import java.util.Map;

public class ServerDataCollector extends NetworkDataSender {

	public ServerDataCollector(Map<String, String> domainUris, int dcExecutionCount) {
		super(domainUris, dcExecutionCount, true);
	}

	@Override
	public void run() {
		if(!HighAvailabilityUtil.canRunDataCollection()) {
			EUMLog.log("NETWORK", "Skipping DC because of HighAvailability standby");
			return;
		}
		
		filter = new FilterData(isServerDC);
		
		if (NetworkObjectHolder.getModuleCurrentStatus()) {
			collectData();
		} else {
			EUMLog.log("NETWORKDC", "[Server Data Sender] : Skipping Data Collection as OPM is down");
		}
	}
}
