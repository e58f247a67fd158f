// Stand-in for the agent core's FormatUtil: message texts from <eum.home>/conf/messages.properties, product version from the agent settings.
package com.manageengine.eum.agent.util;

import java.io.File;
import java.util.Properties;

import com.manageengine.eum.util.Util;

public class FormatUtil {

	private static Properties messages;

	public static synchronized String getString(String key) {
		if (messages == null) {
			Properties props = Util.getFileAsProperties(ServerAgentConstants.getConfDir() + File.separator + "messages.properties");
			messages = props == null ? new Properties() : props;
		}
		return messages.getProperty(key, key);
	}

	public static String getProductVersion() {
		return ServerAgentConstants.getAgentConfig().getProperty("PRODUCTVERSION", ServerAgentConstants.getAgentVersion());
	}
}
