// Stand-in for the agent core's ServerCommunicationUtil: the identity parameters sent to the central server.
package com.manageengine.eum.util;

import com.manageengine.eum.agent.util.ServerAgentConstants;

public class ServerCommunicationUtil {

	public StringBuilder getRequestParams() {
		return new StringBuilder("custID=").append(ServerAgentConstants.getCustomerID())
				.append("&agentUniqueID=").append(ServerAgentConstants.getAgentUniqueID())
				.append("&category=").append(ServerAgentConstants.getCategory());
	}
}
