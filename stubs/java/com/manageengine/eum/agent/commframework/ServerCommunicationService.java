// Stand-in for the agent core's ServerCommunicationService: the poller's exchange with the central server
// (monitors, commands, data upload, command replies, downloads; paths in README "Run") and its scheduler.
package com.manageengine.eum.agent.commframework;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

import com.manageengine.eum.agent.schedulingframework.ScheduleManager;
import com.manageengine.eum.agent.util.ObjectHolder;
import com.manageengine.eum.agent.util.ServerAgentConstants;
import com.manageengine.eum.poller.datacenter.DataCenterHttpConnection;
import com.manageengine.eum.poller.datacenter.DataCenterHttpConnection.DataCenter;
import com.manageengine.eum.url.httpclient.NVPair;
import com.manageengine.eum.url.httpclient.Response;
import com.manageengine.eum.util.EUMLog;
import com.manageengine.eum.util.ServerCommunicationUtil;

public class ServerCommunicationService {

	public static final String MONITORS_PATH = "/poller/monitors";
	public static final String COMMANDS_PATH = "/poller/commands";
	public static final String DATA_PATH = "/poller/data";
	public static final String REPLY_PATH = "/poller/reply";
	public static final String DOWNLOAD_PATH = "/poller/download";
	public static final String PLUGIN_STATUS_PATH = "/poller/pluginstatus";
	public static final String DISCOVERY_PATH = "/poller/discovery";

	private static ScheduleManager scheduler;

	public static synchronized ScheduleManager getCommunicationScheduler() {
		if (scheduler == null) {
			scheduler = new ScheduleManager(5);
		}
		return scheduler;
	}

	public static synchronized void shutdown() {
		if (scheduler != null) {
			scheduler.shutDownAllThreads();
			scheduler = null;
		}
	}

	static String query(Map<String, String> extra) {
		StringBuilder q = new ServerCommunicationUtil().getRequestParams();
		if (extra != null) {
			extra.forEach((k, v) -> q.append('&').append(k).append('=').append(URLEncoder.encode(v == null ? "" : v, StandardCharsets.UTF_8)));
		}
		return q.toString();
	}

	static NVPair[] headers(String contentType) {
		return new NVPair[] { new NVPair("custID", ServerAgentConstants.getCustomerID()),
				new NVPair("agentUniqueID", ServerAgentConstants.getAgentUniqueID()),
				new NVPair("category", "" + ServerAgentConstants.getCategory()), new NVPair("Content-Type", contentType) };
	}

	static Response get(String path, Map<String, String> extra) throws Exception {
		DataCenterHttpConnection conn = new DataCenterHttpConnection(DataCenter.PLUS_POLLER, path);
		conn.setContext("ServerCommunicationService");
		return conn.Get(path, query(extra), headers("text/plain"));
	}

	static Response post(String path, Map<String, String> extra, byte[] body, String contentType) throws Exception {
		DataCenterHttpConnection conn = new DataCenterHttpConnection(DataCenter.PLUS_POLLER, path);
		conn.setContext("ServerCommunicationService");
		return conn.PostBytes(path + "?" + query(extra), body, headers(contentType));
	}

	private static JSONArray getArray(String path) throws Exception {
		Response rsp = get(path, null);
		String date = rsp.getHeader("Date");
		try {
			long server = java.time.ZonedDateTime.parse(date, java.time.format.DateTimeFormatter.RFC_1123_DATE_TIME).toInstant().toEpochMilli();
			ObjectHolder.getInstance().setServerAgentTimeDiff(server - System.currentTimeMillis());
		} catch (Exception e) {
			EUMLog.log("stdout", "No usable Date header from " + path + " (" + date + "), server time offset kept");
		}
		if (rsp.getStatusCode() != 200) {
			throw new IllegalStateException("GET " + path + " answered " + rsp.getStatusCode());
		}
		String body = new String(rsp.getData(), StandardCharsets.UTF_8).trim();
		return body.isEmpty() ? new JSONArray() : new JSONArray(body);
	}

	/** The monitors this poller runs: a JSON array, one object per monitor (mid, mt, pollinterval, ...). */
	public static JSONArray fetchMonitors() throws Exception {
		return getArray(MONITORS_PATH);
	}

	/** The queued server commands: a JSON array of messages carrying REQUEST_TYPE. */
	public static JSONArray fetchCommands() throws Exception {
		return getArray(COMMANDS_PATH);
	}

	/** Uploads a collector's XML; mid, mt and errorCode go in the query. */
	public static int postData(String mid, String mt, String errorCode, String xml) throws Exception {
		Map<String, String> extra = new java.util.LinkedHashMap<>();
		extra.put("mid", mid);
		extra.put("mt", mt);
		if (errorCode != null) {
			extra.put("errorCode", errorCode);
		}
		return post(DATA_PATH, extra, xml.getBytes(StandardCharsets.UTF_8), "application/xml").getStatusCode();
	}

	/** Registers child resources a monitor discovered. */
	public static int postDiscovery(String mid, String mt, JSONObject children) throws Exception {
		Map<String, String> extra = new java.util.LinkedHashMap<>();
		extra.put("mid", mid);
		extra.put("mt", mt);
		return post(DISCOVERY_PATH, extra, children.toString().getBytes(StandardCharsets.UTF_8), "application/json").getStatusCode();
	}

	/** Posts a command's reply (the handler's Properties as a JSON object). */
	public static int postReply(JSONObject message, Properties reply) throws Exception {
		Map<String, String> extra = new java.util.LinkedHashMap<>();
		extra.put("REQUEST_TYPE", message.optString("REQUEST_TYPE"));
		extra.put("AGENT_REQUEST_ID", message.optString("AGENT_REQUEST_ID"));
		JSONObject body = new JSONObject();
		if (reply != null) {
			reply.forEach((k, v) -> body.put(String.valueOf(k), String.valueOf(v)));
		}
		int status = post(REPLY_PATH, extra, body.toString().getBytes(StandardCharsets.UTF_8), "application/json").getStatusCode();
		EUMLog.log("stdout", "Reply to " + message.optString("REQUEST_TYPE") + " posted : " + status);
		return status;
	}
}
