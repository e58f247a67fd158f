// Stand-in for the agent core's MidServerStatsInterface: the mid server's load figures the agent reports.
package com.manageengine.eum.poller.midserver;

public interface MidServerStatsInterface {

	long getReqPerMin();

	boolean getStatus();
}
