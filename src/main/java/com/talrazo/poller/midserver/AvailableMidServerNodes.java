/*
 * Builds a list of mid-server nodes from a JSON array of objects holding host, port and
 * masterSequence, and exposes the list as a copy together with a count.
 */
package com.talrazo.poller.midserver;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AvailableMidServerNodes {
	private final List<MidServerNode> nodes = new LinkedList<>();
	private MidServerNode selfMidServerNode;
	private MidServerNode currentMasterNode;

	public AvailableMidServerNodes(JSONArray availableMidServerJSON) {
		for (int i = 0; i < availableMidServerJSON.length(); i++) {
			JSONObject midServerJSON = availableMidServerJSON.getJSONObject(i);
			String host = midServerJSON.getString("host");
			// Appending an empty string lets port be a JSON number or a numeric string, so both
			// 8080 and "8080" give 8080; any other text throws NumberFormatException.
			int port = Integer.parseInt(midServerJSON.get("port")+"");
			int masterSequence = Integer.parseInt(midServerJSON.get("masterSequence")+"");
			
			MidServerNode node = new MidServerNode(host, port, masterSequence);
			nodes.add(node);
		}
	}

	public List<MidServerNode> getNodes() {
		return new LinkedList<>(nodes);
	}

	public int getNodeCount() {
		return nodes.size();
	}

	public MidServerNode getSelfMidServerNode() {
		return selfMidServerNode;
	}
}
