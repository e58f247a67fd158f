// Stand-in for the agent core's PollerConfigUtil.
package com.manageengine.eum.agent.util;

public class PollerConfigUtil {

	/** Name of the poller cluster (high availability), empty when the poller is not clustered. */
	public static String getClusterName() {
		return ServerAgentConstants.getAgentConfig().getProperty("CLUSTER_NAME", "");
	}
}
