/*
 * On each scheduled run, the task works out the hostname from its monitor config and fetches
 * transport node details through TransportNodeMetricCollector. It then publishes the id-to-node
 * map to the manager singleton under that hostname.
 */
package com.talrazo.probe.nsx.util;

import com.talrazo.probe.nsx.node.TransportNode;
import com.talrazo.probe.nsx.node.TransportNodeMetricCollector;

import java.util.Hashtable;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONArray;
import org.json.JSONObject;

public class NsxMetricDataCollector implements Runnable {

	Hashtable config;

	public NsxMetricDataCollector(Hashtable monitorConfig) {
		this.config = monitorConfig;
	}

	@Override
	public void run() {
		try {
			getChildResources();
		} catch (Exception e) {
			// Keep the periodic schedule alive; the next run retries the refresh.
			e.printStackTrace();
		}
	}

	public void getChildResources() {
		
		// Config must contain "mt". "NSX_NODE" takes the hostname from the first entry of the
		// Base64-encoded JSON array in "credentials", and any other value reads "HostName".
		boolean invokedFromNodeDC = config.get("mt").toString().equals("NSX_NODE");
		
		String hostname = null;
		
		if(invokedFromNodeDC){
			JSONArray credentials =new JSONArray(new String(Base64.decodeBase64((String) config.get("credentials"))));
			JSONObject credentialObj=credentials.getJSONObject(0);
			hostname =credentialObj.getString("hostname");
		}
		else {
			hostname = (String) config.get("HostName");
		}
		
		TransportNodeMetricCollector collector = new TransportNodeMetricCollector();
		Map<String, TransportNode> idToNodeMap = collector.getTransportNodeDetails(config, 20);
		
		NsxMetricCollectorManager manager = NsxMetricCollectorManager.getInstance();
		// The new map replaces the host's previous one, so nodes absent from this run stop being
		// found by getTransportNode.
		manager.updateTransportNodeMap(hostname, idToNodeMap);
	}
}
