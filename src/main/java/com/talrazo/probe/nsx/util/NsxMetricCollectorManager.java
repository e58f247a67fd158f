/*
 * Process-wide singleton that schedules one periodic NsxMetricDataCollector per hostname on a
 * two-thread pool and holds what those tasks produce. Each host name maps to a
 * node-id-to-TransportNode map that every collector run replaces whole, and a separate map keeps a
 * last-update time per mid. The lookups return a fresh empty node or -1 rather than null when
 * nothing is stored.
 */
package com.talrazo.probe.nsx.util;

import com.manageengine.eum.util.EUMLog;
import com.manageengine.eum.vservers.util.VMWareConfigUtil;
import com.talrazo.probe.nsx.node.TransportNode;

import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class NsxMetricCollectorManager {

	private static final NsxMetricCollectorManager MANAGER = new NsxMetricCollectorManager();
	private ScheduledThreadPoolExecutor corePool;
	private Map<String, NsxMetricDataCollector> hostnameToTask;
	private Map<String, Map<String, TransportNode>> nsxHostnameToTransportNodeMap;
	private Map<String, Long> midToLastUpdateTimeMap;
	
	private static final long INTITAL_DELAY = 100;
	/**
	 * The configured minutes are converted to milliseconds once, at class load; e.g. 5 minutes
	 * gives 300000.
	 */
	private static final long INTERVAL = VMWareConfigUtil.getNsxNodeCollectorTaskIntervalMinutes() * 60 * 1000;
	
	private NsxMetricCollectorManager() {
		corePool = new ScheduledThreadPoolExecutor(2);
		hostnameToTask = new ConcurrentHashMap<>();
		nsxHostnameToTransportNodeMap = new ConcurrentHashMap<>();
		midToLastUpdateTimeMap = new ConcurrentHashMap<String, Long>();
	}
	
	public static NsxMetricCollectorManager getInstance() {
		return MANAGER;
	}
	
	/**
	 * Synchronized so the check and the put cannot interleave. Without it, two callers could
	 * schedule two tasks for one host. The config is used only when the first task for a hostname
	 * is created, so later calls cannot change a running task.
	 */
	public synchronized void scheduleMetricCollectorTask(Hashtable config, String hostname) {
		EUMLog.log("DEBUG", "scheduleMetricCollectorTask called for " + hostname);
		if (hostnameToTask.containsKey(hostname)) {
			EUMLog.log("DEBUG", "NSXTask already exists for " + hostname);
		}
		else {
			NsxMetricDataCollector task = new NsxMetricDataCollector(config);
			corePool.scheduleAtFixedRate(task, INTITAL_DELAY, INTERVAL, TimeUnit.MILLISECONDS);
			hostnameToTask.put(hostname, task);
			EUMLog.log("DEBUG", "NSXTask scheduledfor " + hostname);
		}
	}
	
	public void updateTransportNodeMap(String nsxHost, Map<String, TransportNode> nodeMap) {
		nsxHostnameToTransportNodeMap.put(nsxHost, nodeMap);
		EUMLog.log("DEBUG", "midToTransportNodeMap updated for " + nsxHost);

	}
	
	/**
	 * An unknown host or node id yields a new empty TransportNode that is not stored, so callers
	 * never receive null.
	 */
	public TransportNode getTransportNode(String nsxHost, String nodeId) {
		try {
			if (nsxHostnameToTransportNodeMap.containsKey(nsxHost)) {
				Map<String, TransportNode> idToNodeMap = nsxHostnameToTransportNodeMap.get(nsxHost);
				if (idToNodeMap.containsKey(nodeId)) {
					return idToNodeMap.get(nodeId);
				}
			}
		}
		catch(Exception e) {
			EUMLog.log("DEGBUG", "Error while fetching TransportNode for " + nsxHost + " with nodeId " + nodeId + " message=" + e.getMessage());
		}
		return new TransportNode();
	}
	
	public void updateLastUpdatedTimeForMid(String mid, Long time) {
		midToLastUpdateTimeMap.put(mid, time);
	}
	
	public Long getLastUpdatedTimeForMid(String mid) {
		// -1 marks a mid with no recorded update time.
		return midToLastUpdateTimeMap.containsKey(mid) ? midToLastUpdateTimeMap.get(mid) : -1L;
	}

}
