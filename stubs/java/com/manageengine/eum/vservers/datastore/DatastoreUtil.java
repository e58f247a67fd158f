// Stand-in for the agent core's DatastoreUtil.
package com.manageengine.eum.vservers.datastore;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class DatastoreUtil {

	/** Snapshot name -> monitor id from CHILD_IDS {"SNAPSHOT":{"Values":{..}}}; empty when there is none. */
	public static Map<String, String> getSnapshotRecordFromChildIds(JSONObject childIds) {
		Map<String, String> record = new HashMap<>();
		JSONObject snapshots = childIds == null || !childIds.has("SNAPSHOT") ? null : childIds.getJSONObject("SNAPSHOT").optJSONObject("Values");
		if (snapshots != null) {
			for (String key : snapshots.keySet()) {
				record.put(key, snapshots.get(key).toString());
			}
		}
		return record;
	}

	/** The volume id of a datastore URL such as "ds:///vmfs/volumes/5f1a-77/" ("5f1a-77"); through a vCenter it is prefixed "VCENTER_". */
	public static String getUuid(String dsUrl, String type) {
		if (dsUrl == null) {
			return null;
		}
		String url = dsUrl.endsWith("/") ? dsUrl.substring(0, dsUrl.length() - 1) : dsUrl;
		String id = url.substring(url.lastIndexOf('/') + 1);
		return "VCENTER".equals(type) ? "VCENTER_" + id : id;
	}
}
