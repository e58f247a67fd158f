package com.talrazo.poller.vmware.metrics;

/**
 * Common interface to base all the Metrics Collection classes in this API.
 *
 */
public interface MetricsCollector {
	/** Implementing classes are supposed to collect specific events here **/
	void collectEvents() throws Exception;
	
	/**
	 * An implementation that cannot supply a category may throw here instead of collecting.
	 */
	void collectTasks() throws Exception;
	
	void collectTaskAndChainEvents() throws Exception;
	
	void collectSessions() throws Exception;
	
	
}
