// Stand-in for the agent core's OnPremisePollerUtil.
package com.manageengine.eum.agent.util;

public class OnPremisePollerUtil {

	/** Local clock corrected by the offset to the central server's clock. */
	public static long getPollerSynchronizedCurrentTime() {
		return System.currentTimeMillis() + ObjectHolder.getInstance().getServerAgentTimeDiff();
	}
}
