// Stand-in for the agent core's DiscoveryTask: Nutanix child auto-discovery. Lists the hosts, VMs and storage
// containers the configuration asks for from the Prism REST API of the credential (v2.0 hosts, v1 vms,
// v2.0 storage_containers; entities of another cluster are left out when the credential names a cluster uuid)
// and registers them with the central server: POST /poller/discovery?mid=..&mt=.. with
// {"children":[{"type","uuid","name"}...]}.
package com.manageengine.eum.vservers.discovery;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import com.manageengine.eum.agent.commframework.ServerCommunicationService;
import com.manageengine.eum.url.httpclient.NVPair;
import com.manageengine.eum.url.httpclient.Response;
import com.manageengine.eum.url.httpclient5.HttpConnection5;
import com.manageengine.eum.util.EUMLog;
import com.manageengine.eum.util.Util;
import com.manageengine.eum.vservers.VMCredential;

public class DiscoveryTask implements Runnable {

	private static final String LOG = "DISCOVERY";
	private final DiscoveryConfiguration conf;

	public DiscoveryTask(DiscoveryConfiguration conf) {
		this.conf = conf;
	}

	public void scheduleNow() {
		ServerCommunicationService.getCommunicationScheduler().scheduleTask(this, 0L, 0L);
	}

	public void run() {
		String key = Util.getMonitorId(conf.getDiscoveringMonitorId(), conf.getDiscoveringMonitorType());
		try {
			VMCredential cred = conf.getCredential();
			HttpConnection5 conn = new HttpConnection5("https://" + cred.getHostName() + ":" + cred.getPort());
			conn.setContext("DiscoveryTask-" + key);
			NVPair[] headers = { new NVPair("Accept", "application/json"), new NVPair("Authorization", "Basic "
					+ Base64.getEncoder().encodeToString((cred.getUserName() + ":" + cred.getPassword()).getBytes(StandardCharsets.UTF_8))) };
			Map<String, String[]> kinds = new LinkedHashMap<>();
			if (conf.isAutoAddNutanixHosts()) {
				kinds.put("NUTANIX_HOST", new String[] { "/api/nutanix/v2.0/hosts", "uuid", "name" });
			}
			if (conf.isAutoAddNutanixVMs()) {
				kinds.put("NUTANIX_VM", new String[] { "/api/nutanix/v1/vms", "uuid", "vmName" });
			}
			if (conf.isAutoAddNutanixStorageContainers()) {
				kinds.put("NUTANIX_STORAGECONTAINER", new String[] { "/api/nutanix/v2.0/storage_containers", "storage_container_uuid", "name" });
			}
			JSONArray children = new JSONArray();
			try {
				for (Map.Entry<String, String[]> kind : kinds.entrySet()) {
					Response rsp = conn.Get(kind.getValue()[0], "", headers);
					if (rsp.getStatusCode() != 200) {
						EUMLog.log(LOG, key + " " + kind.getValue()[0] + " answered " + rsp.getStatusCode());
						continue;
					}
					JSONArray entities = new JSONObject(new String(rsp.getData(), StandardCharsets.UTF_8)).optJSONArray("entities");
					for (int i = 0; entities != null && i < entities.length(); i++) {
						JSONObject e = entities.getJSONObject(i);
						String cluster = e.optString("cluster_uuid", e.optString("clusterUuid", ""));
						if (cred.getUuid() != null && !cluster.isEmpty() && !cluster.equals(cred.getUuid())) {
							continue;
						}
						children.put(new JSONObject().put("type", kind.getKey()).put("uuid", e.optString(kind.getValue()[1])).put("name", e.optString(kind.getValue()[2])));
					}
				}
			} finally {
				conn.shutdown("DiscoveryTask-" + key);
			}
			int status = ServerCommunicationService.postDiscovery(conf.getDiscoveringMonitorId(), conf.getDiscoveringMonitorType(), new JSONObject().put("children", children));
			EUMLog.log(LOG, key + " discovered " + children.length() + " child resources, registered : HTTP " + status);
		} catch (Exception e) {
			EUMLog.log(LOG, key + " child discovery failed : " + Util.getStackTrace(e));
		}
	}
}
