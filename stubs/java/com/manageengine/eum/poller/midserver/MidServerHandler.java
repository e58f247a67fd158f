// Stand-in for the agent core's MidServerHandler: the server command "MIDSERVER" (REQUEST_SUBTYPE = request type,
// CONFIGURATION = JSON) handed to the mid server module; the reply carries the mid server's stats.
package com.manageengine.eum.poller.midserver;

import java.util.Hashtable;
import java.util.Properties;

import org.json.JSONObject;

import com.manageengine.eum.agent.commframework.MessageProcessor;

public class MidServerHandler extends MessageProcessor {

	public static final String MID_SERVER_CLASS = "com.talrazo.poller.midserver.MidServer";
	public static final String MID_SERVER_STATS_CLASS = "com.talrazo.poller.midserver.MidServerStats";

	public enum RequestType {
		DEPLOY, UPGRADE, START, UPDATE_CONFIGURATION, STOP, UNDEPLOY, LB_CONFIG
	}

	public MidServerHandler(Hashtable message) {
		super(message);
	}

	public MidServerHandler(JSONObject message) {
		super(message);
	}

	public Properties handleMessage() {
		Properties reply = new Properties();
		try {
			RequestType type = RequestType.valueOf(keyvaluemsg.getString("REQUEST_SUBTYPE"));
			String conf = keyvaluemsg.optString("CONFIGURATION", "{}");
			MidServerInterface midServer = (MidServerInterface) Class.forName(MID_SERVER_CLASS).getMethod("getInstance").invoke(null);
			midServer.handleRequest(type, new JSONObject(conf.isEmpty() ? "{}" : conf));
			reply.setProperty("result", "success");
			MidServerStatsInterface stats = (MidServerStatsInterface) Class.forName(MID_SERVER_STATS_CLASS).getMethod("getInstance").invoke(null);
			reply.setProperty("reqPerMin", String.valueOf(stats.getReqPerMin()));
			reply.setProperty("status", String.valueOf(stats.getStatus()));
			if (type == RequestType.DEPLOY || type == RequestType.START) {
				midServer.getStartUpErrorCode().ifPresent(code -> reply.setProperty("errorCode", String.valueOf(code)));
			}
		} catch (Throwable t) {
			MidServerInterface.log("Mid server request failed", t);
			reply.setProperty("result", "failure");
			reply.setProperty("resultString", String.valueOf(t instanceof java.lang.reflect.InvocationTargetException ? t.getCause() : t));
		}
		return reply;
	}
}
