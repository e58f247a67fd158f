// Stand-in for the agent core's S247PollerCommunicationUtil: central-server base URLs (scheme://host[:port], no trailing '/') from the agent settings.
package com.manageengine.eum.agent.util;

public class S247PollerCommunicationUtil {

	public static String getPlusServerURL() {
		return strip(ServerAgentConstants.getAgentConfig().getProperty("SERVER_URL", "https://127.0.0.1:17443"));
	}

	public static String getPlusNetworkUrl() {
		return strip(ServerAgentConstants.getAgentConfig().getProperty("NETWORK_URL", getPlusServerURL()));
	}

	private static String strip(String url) {
		url = url.trim();
		while (url.endsWith("/")) {
			url = url.substring(0, url.length() - 1);
		}
		return url;
	}
}
