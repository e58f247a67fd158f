/*
 * Immutable record of one node's reachability status, stamped with the wall-clock milliseconds at
 * which it was created, right after doHealthCheck's probe.
 */
package com.talrazo.poller.midserver;

class HealthCheckResult {
	private final MidServerNode node;
	private final HealthCheck.Status status;
	private final long healthCheckTime;
	
	public HealthCheckResult(MidServerNode node, HealthCheck.Status status) {
		this.node = node;
		this.status = status;
		this.healthCheckTime = System.currentTimeMillis();
	}

	public MidServerNode getNode() {
		return node;
	}

	public HealthCheck.Status getStatus() {
		return status;
	}
	
	public long getHealthCheckTime() {
		return healthCheckTime;
	}
}
