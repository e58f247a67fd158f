// Stand-in for the agent core's VMWareConfigUtil: VMware/NSX monitoring settings from <eum.home>/conf/vmware_monitoring.conf (properties).
package com.manageengine.eum.vservers.util;

import java.io.File;
import java.util.Properties;

import com.manageengine.eum.util.Util;
import com.manageengine.eum.vservers.datacollection.VMwareDCType;

public class VMWareConfigUtil {

	private static Properties conf;

	private static synchronized String get(String key, String def) {
		if (conf == null) {
			Properties p = Util.getFileAsProperties(System.getProperty("eum.home", ".") + File.separator + "conf" + File.separator + "vmware_monitoring.conf");
			conf = p == null ? new Properties() : p;
		}
		return conf.getProperty(key, def).trim();
	}

	public static int getMaximumvCenterConnectionCount() {
		return Util.parseInt(get("vcenter.max.connections", "5"), 5);
	}

	public static long getConnectionRefreshTimeInMinutes() {
		return Util.parseLong(get("connection.refresh.minutes", "60"), 60);
	}

	public static boolean isTerminateVCenterOldSessions() {
		return Util.getBooleanValue(get("vcenter.terminate.old.sessions", "false"), false);
	}

	public static int getDiscoveryBatchLimit() {
		return Util.parseInt(get("discovery.batch.limit", "50"), 50);
	}

	public static VMwareDCType getVmwareMonitoringDCType() {
		try {
			return VMwareDCType.valueOf(get("dc.type", "STANDARD").toUpperCase());
		} catch (IllegalArgumentException e) {
			return VMwareDCType.STANDARD;
		}
	}

	public static boolean isVMwareTaskAndEventsEnabled() {
		return Util.getBooleanValue(get("taskandevents.enabled", "false"), false);
	}

	public static long getSnapshotMinimumAgeInMinutesToAddForMonitoring() {
		return Util.parseLong(get("snapshot.min.age.minutes", "0"), 0);
	}

	public static int getNsxConnectionPoolSize() {
		return Util.parseInt(get("nsx.connection.pool.size", "5"), 5);
	}

	public static boolean isNsxBasicAuthEnabled() {
		return Util.getBooleanValue(get("nsx.basic.auth", "false"), false);
	}

	public static long getNsxChildResourcesFetchIntervalMinutes() {
		return Util.parseLong(get("nsx.child.fetch.interval.minutes", "60"), 60);
	}

	public static long getNsxNodeCollectorTaskIntervalMinutes() {
		return Util.parseLong(get("nsx.node.collector.interval.minutes", "5"), 5);
	}

	/** Comma list setting (empty list when unset). */
	public static String[] getList(String key) {
		String value = get(key, "");
		return value.isEmpty() ? new String[0] : value.split("\\s*,\\s*");
	}
}
