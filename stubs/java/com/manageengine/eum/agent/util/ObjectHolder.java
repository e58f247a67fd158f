// Stand-in for the agent core's ObjectHolder: module lists, plugin-module settings, monitor config cache, loggers, server time offset.
package com.manageengine.eum.agent.util;

import java.io.File;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.logging.Logger;

import com.manageengine.eum.util.EUMLog;
import com.manageengine.eum.util.Util;

public class ObjectHolder {

	/** Loaded from <eum.home>/conf/PluginModules.conf when the class is first used (network classes read it directly). */
	public static Properties pluginModules = readProperties(confFile("PluginModules.conf"));
	public static Map<String, String> pollerStatus = new ConcurrentHashMap<>();

	private static Properties modules;
	private static final ObjectHolder INSTANCE = new ObjectHolder();

	private final MonitorConfDetails monitorConfDetails = new MonitorConfDetails();
	private volatile long serverAgentTimeDiff;
	private volatile Future<?> pluginTask;

	public static ObjectHolder getInstance() {
		return INSTANCE;
	}

	/** This replacement is always the on-premise poller itself. */
	public static boolean isProbe() {
		return true;
	}

	private static String confFile(String name) {
		return ServerAgentConstants.getConfDir() + File.separator + name;
	}

	public static Properties readProperties(String path) {
		Properties props = Util.getFileAsProperties(path);
		return props == null ? new Properties() : props;
	}

	public static synchronized Properties getpluginModules() {
		if (pluginModules == null) {
			readPluginModles();
		}
		return pluginModules;
	}

	public static synchronized void readPluginModles() {
		pluginModules = readProperties(confFile("PluginModules.conf"));
	}

	public static synchronized void writePluginModules(Properties props) {
		pluginModules = props;
		Util.updatePropertyFile(confFile("PluginModules.conf"), props);
	}

	public static synchronized Properties getModules() {
		if (modules == null) {
			modules = readProperties(confFile("modules.properties"));
		}
		return modules;
	}

	public static synchronized void setModules(Properties props) {
		modules = props;
		Util.updatePropertyFile(confFile("modules.properties"), props);
	}

	/** The network plugin may be downloaded while the network module is enabled for this poller. */
	public static boolean checkCanDownloadOPMPlugin() {
		return getModules().getProperty("OPMSERVER") != null;
	}

	public long getServerAgentTimeDiff() {
		return serverAgentTimeDiff;
	}

	public void setServerAgentTimeDiff(long diff) {
		serverAgentTimeDiff = diff;
	}

	public Logger getLogger(String tag) {
		return EUMLog.getLogger(tag);
	}

	public MonitorConfDetails getMonitorConfDetails() {
		return monitorConfDetails;
	}

	public void setPluginTask(Future<?> task) {
		pluginTask = task;
	}

	/** Stops the network plugin's task started by the agent. */
	public void cancelPluginTask() {
		Future<?> task = pluginTask;
		if (task != null) {
			task.cancel(true);
		}
	}

	public static class MonitorConfDetails {
		private final Map<String, Hashtable<String, Object>> cacheConfiguration = new ConcurrentHashMap<>();
		private final Map<String, Hashtable<String, String>> cacheProperties = new ConcurrentHashMap<>();

		public Map<String, Hashtable<String, Object>> getCacheConfiguration() {
			return cacheConfiguration;
		}

		public Map<String, Hashtable<String, String>> getCacheProperties() {
			return cacheProperties;
		}
	}
}
