// Stand-in for the agent core's ServerAgentConstants: the agent's identity, proxy and servlet paths, read from <eum.home>/conf/serveragent.properties.
package com.manageengine.eum.agent.util;

import java.io.File;
import java.util.Properties;

import com.manageengine.eum.util.Util;

public class ServerAgentConstants {

	public static final String upload_url = "/network/UploadConfigData";
	public static final String perfmon_list_url = "/network/PerformanceMonitorListSender";
	public static final String networl_msg_url = "/network/NetworkMessageSender";
	public static final String net_data_sender = "/network/IDUpdator";

	private static Properties agentConfig;

	public static String getConfDir() {
		return System.getProperty("eum.home", ".") + File.separator + "conf";
	}

	private static String getAgentConfigFile() {
		return getConfDir() + File.separator + "serveragent.properties";
	}

	public static synchronized Properties getAgentConfig() {
		if (agentConfig == null) {
			Properties props = Util.getFileAsProperties(getAgentConfigFile());
			agentConfig = props == null ? new Properties() : props;
		}
		return agentConfig;
	}

	public static synchronized void setAgentConfig(Properties props) {
		agentConfig = props;
		Util.updatePropertyFile(getAgentConfigFile(), props);
	}

	/** Forget the loaded settings so that the next call reads the file again. */
	public static synchronized void reload() {
		agentConfig = null;
	}

	private static String get(String key, String def) {
		String value = getAgentConfig().getProperty(key);
		return value == null ? def : value.trim();
	}

	public static String getCustomerID() {
		return get("CUSTOMERID", "");
	}

	public static String getAgentUniqueID() {
		return get("AGENTUNIQUEID", "");
	}

	public static String getMonAgentID() {
		return get("MONAGENTID", getAgentUniqueID());
	}

	public static int getCategory() {
		return Util.parseInt(get("CATEGORY", "0"), 0);
	}

	public static String getAgentVersion() {
		return get("AGENTVERSION", "");
	}

	public static boolean isProxyNeeded() {
		return Util.getBooleanValue(get("PROXY_NEEDED", "false"), false);
	}

	public static String getProxyHost() {
		return get("PROXY_HOST", "");
	}

	public static String getProxyPort() {
		return get("PROXY_PORT", "");
	}

	public static String getProxyUser() {
		return get("PROXY_USER", "");
	}

	public static String getProxyPwd() {
		return get("PROXY_PASSWORD", "");
	}
}
