// Stand-in for the agent core's ServerInterface: a module the agent starts and stops.
package com.manageengine.eum.agent.startup;

public interface ServerInterface {

	void startServer(String[] args) throws Exception;

	void shutDown();

	boolean isStarted();
}
