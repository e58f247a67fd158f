// Stand-in for the agent core's VMwareDCTypeConfig: per-DC-type metric lists (vmware_monitoring.conf keys <type>.esx.metrics etc.).
package com.manageengine.eum.vservers.datacollection;

import com.manageengine.eum.util.Util;
import com.manageengine.eum.vservers.util.VMWareConfigUtil;

public class VMwareDCTypeConfig {

	private final String prefix;

	VMwareDCTypeConfig(String prefix) {
		this.prefix = prefix + ".";
	}

	/** Minutes between full updates of the performance metrics. */
	public long getDCUpdateIntervel() {
		String[] v = VMWareConfigUtil.getList(prefix + "dc.update.interval.minutes");
		return v.length == 0 ? 15 : Util.parseLong(v[0], 15);
	}

	public String[] getEsxHostMetrics() {
		return VMWareConfigUtil.getList(prefix + "esx.metrics");
	}

	public String[] getEsxHostMetricsIncludingVM() {
		return VMWareConfigUtil.getList(prefix + "esx.metrics.including.vm");
	}

	public String[] getEsxHostPerfMetrics() {
		return VMWareConfigUtil.getList(prefix + "esx.perf.metrics");
	}
}
