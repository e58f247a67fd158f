/*
 * Retries a deferred discovery start. When scheduled, it logs the sanitized config and hands the
 * same config back to DiscoveryManager.initiateDiscovery, which either starts the discovery or
 * defers it again.
 */
package com.talrazo.probe.network.discovery;

import com.manageengine.eum.util.EUMLog;
import com.talrazo.probe.network.datacollection.NetworkConstants;

import java.util.Map;

public class DiscoveryReScheduler implements Runnable{
	
	private Map<String,String> discoveryConfig = null;
	
	public DiscoveryReScheduler(Map<String,String> discoveryConfig) {
		this.discoveryConfig = discoveryConfig;
	}

	@Override
	public void run() {
		EUMLog.log("NETWORK", "[DiscoveryReScheduler] : Trying to start discovery : "+NetworkConstants.sanitizeDO(discoveryConfig));
		DiscoveryManager.initiateDiscovery(discoveryConfig);
	}

}
