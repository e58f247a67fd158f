/*
 * Immutable pairing of a master node with a list of health-check results, both fixed at
 * construction; the list reference is stored as given.
 */
package com.talrazo.poller.midserver;

import java.util.List;

class CheckAndUpdateCurrentMasterResponse {
	private final MidServerNode masterNode;
	private final List<HealthCheckResult> healthCheckResult;
	
	public CheckAndUpdateCurrentMasterResponse(MidServerNode masterNode, List<HealthCheckResult> healthCheckResult) {
		this.masterNode = masterNode;
		this.healthCheckResult = healthCheckResult;
	}

	public MidServerNode getMasterNode() {
		return masterNode;
	}

	public List<HealthCheckResult> getHealthCheckResult() {
		return healthCheckResult;
	}
}
