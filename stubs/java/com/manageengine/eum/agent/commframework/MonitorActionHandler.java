// Stand-in for the agent core's monitor-action dispatcher: the server command MONITORACTION with CONFIGURATION
// {"mid", "action", "resource_ids":[...]} runs new <class>(mid).actionExecutor(resource_ids, action), the class being
// the one <eum.home>/conf/actions.properties names for the action (e.g. backupjobretry -> VeeamActions).
package com.manageengine.eum.agent.commframework;

import java.io.File;
import java.util.Hashtable;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

import com.manageengine.eum.agent.util.ObjectHolder;
import com.manageengine.eum.agent.util.ServerAgentConstants;
import com.manageengine.eum.util.EUMLog;
import com.manageengine.eum.util.Util;

public class MonitorActionHandler extends MessageProcessor {

	public MonitorActionHandler(Hashtable message) {
		super(message);
	}

	public MonitorActionHandler(JSONObject message) {
		super(message);
	}

	public Properties handleMessage() {
		Properties reply = new Properties();
		try {
			JSONObject conf = new JSONObject(keyvaluemsg.optString("CONFIGURATION", "{}"));
			String action = conf.getString("action");
			String className = ObjectHolder.readProperties(ServerAgentConstants.getConfDir() + File.separator + "actions.properties").getProperty(action);
			if (className == null) {
				throw new IllegalArgumentException("Unknown action " + action);
			}
			Object executor = Class.forName(className.trim()).getConstructor(String.class).newInstance(conf.getString("mid"));
			executor.getClass().getMethod("actionExecutor", JSONArray.class, String.class).invoke(executor, conf.optJSONArray("resource_ids") == null ? new JSONArray() : conf.getJSONArray("resource_ids"), action);
			reply.setProperty("result", "success");
		} catch (Throwable t) {
			Throwable cause = t instanceof java.lang.reflect.InvocationTargetException ? t.getCause() : t;
			EUMLog.log("stdout", "Monitor action failed : " + Util.getStackTrace(cause));
			reply.setProperty("result", "failure");
			reply.setProperty("resultString", String.valueOf(cause));
		}
		return reply;
	}
}
