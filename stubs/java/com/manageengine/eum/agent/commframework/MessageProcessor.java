// Stand-in for the agent core's MessageProcessor: base of the handlers of central-server commands.
package com.manageengine.eum.agent.commframework;

import java.util.Hashtable;
import java.util.Properties;

import org.json.JSONObject;

public abstract class MessageProcessor {

	protected JSONObject keyvaluemsg;
	protected String requestCmd;

	public MessageProcessor(Hashtable message) {
		this(new JSONObject(message));
	}

	public MessageProcessor(JSONObject message) {
		keyvaluemsg = message;
		requestCmd = message.optString("REQUEST_TYPE");
	}

	public abstract Properties handleMessage();
}
