// Stand-in for the agent core's MidServerInterface: what the mid server (nginx) module offers the agent.
package com.manageengine.eum.poller.midserver;

import java.io.File;
import java.util.Optional;

import org.json.JSONObject;

import com.manageengine.eum.util.EUMLog;
import com.manageengine.eum.util.Util;

public interface MidServerInterface {

	/** The nginx folder: <eum.home>/nginx. */
	String NGINX_PATH = System.getProperty("eum.home", ".") + File.separator + "nginx";

	void handleRequest(MidServerHandler.RequestType requestType, JSONObject configuration) throws Exception;

	Optional<Integer> getStartUpErrorCode();

	static void log(String message) {
		EUMLog.log("midserver", message);
	}

	static void log(String message, Throwable t) {
		EUMLog.log("midserver", message + System.lineSeparator() + Util.getStackTrace(t));
	}

	static void logTask(String message) {
		EUMLog.log("midserver_task", message);
	}

	static void logTask(String message, Throwable t) {
		EUMLog.log("midserver_task", message + System.lineSeparator() + Util.getStackTrace(t));
	}
}
