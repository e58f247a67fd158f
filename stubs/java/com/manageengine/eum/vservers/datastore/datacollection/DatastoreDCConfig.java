// Stand-in for the agent core's DatastoreDCConfig: a datastore monitor's settings read from its config Hashtable.
package com.manageengine.eum.vservers.datastore.datacollection;

import java.util.Base64;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONObject;

public class DatastoreDCConfig {

	private JSONObject childIds;
	private JSONArray credentials;
	private String datastoreName;
	private boolean uptimeMonitor;

	/** Keys: CHILD_IDS (JSONObject or its text), credentials (JSON array, plain or Base64), name, uptime_monitor. */
	public static DatastoreDCConfig parse(Hashtable config) {
		DatastoreDCConfig c = new DatastoreDCConfig();
		Object ids = config.get("CHILD_IDS");
		c.childIds = ids == null ? new JSONObject() : ids instanceof JSONObject ? (JSONObject) ids : new JSONObject(ids.toString());
		String creds = String.valueOf(config.getOrDefault("credentials", "[]")).trim();
		c.credentials = new JSONArray(creds.startsWith("[") ? creds : new String(Base64.getDecoder().decode(creds)));
		c.datastoreName = String.valueOf(config.getOrDefault("name", config.getOrDefault("HostName", "")));
		c.uptimeMonitor = Boolean.parseBoolean(String.valueOf(config.getOrDefault("uptime_monitor", "false")));
		return c;
	}

	public JSONObject getChildIds() {
		return childIds;
	}

	public JSONArray getCredentials() {
		return credentials;
	}

	public String getDatastoreName() {
		return datastoreName;
	}

	public boolean isUptimeMonitor() {
		return uptimeMonitor;
	}
}
