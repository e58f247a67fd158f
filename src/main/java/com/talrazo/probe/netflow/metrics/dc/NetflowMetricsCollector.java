/*
 * Runs one metrics collection pass over all netflow devices configured for metric collection, one
 * after another on the calling thread. Each device gets a NetflowDeviceMetricsCollector, which
 * queries that device's data, writes it and zips it. All collectors in a pass receive the pass's
 * start time as their dc id. A heartbeat time is recorded after the pass whether or not it failed.
 */
package com.talrazo.probe.netflow.metrics.dc;

import com.manageengine.eum.network.util.NetworkPluginHeartBeat;
import com.talrazo.probe.netflow.config.NetflowDeviceConfig;
import com.talrazo.probe.netflow.config.NetflowModuleConfig;
import com.talrazo.probe.netflow.util.NetflowAPIClient;
import com.talrazo.probe.netflow.util.NetflowLogger;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Netflow Metrics handler
 **/

public class NetflowMetricsCollector implements Runnable {

	NetflowAPIClient client = null;
	Long startTime = null;

	@Override
	public void run() {
		this.client = new NetflowAPIClient();
		doDataCollection();
	}

	public void doDataCollection() {
		startTime = System.currentTimeMillis();
		try {
			NetflowLogger.MetricsDCLog("[NetflowMetricsCollector] : Metrics DC started..... ");

			List<NetflowDeviceConfig> devicesList = NetflowModuleConfig.getDevicesConfigForMetricDC();
			NetflowLogger.MetricsDCLog("[NetflowMetricsCollector] : Going to DC for the following Devices : " + 
					devicesList.stream().map(obj -> obj.getDeviceIP()).collect(Collectors.joining(", ")));
			Thread[] threads = new Thread[devicesList.size()];
			
			for (int i = 0; i < devicesList.size(); i++) {
				NetflowDeviceConfig deviceConfig = devicesList.get(i);
				// The pass's start time is passed as uniqueDcId, so every device of one pass zips
				// under the same id.
				NetflowDeviceMetricsCollector deviceDC = new NetflowDeviceMetricsCollector( deviceConfig, startTime);
				// run is called directly rather than on a new thread, so devices are collected one
				// at a time on this thread.
				deviceDC.run();
			}
		} catch (Exception e) {
			NetflowLogger.MetricsDCLog("[NetflowMetricsCollector] : Exception in doDataCollection : ", e);
		} finally {
			// The heartbeat is updated even when the pass throws, because it sits in the finally
			// block.
			NetworkPluginHeartBeat.setNetworkThreadTime("isNetflowMetricsCollectorEnabled", System.currentTimeMillis());
		}
		NetflowLogger.MetricsDCLog("[NetflowMetricsCollector] : Metrics DC Completed in : " + (System.currentTimeMillis() - startTime) + "ms.");
	}

}
