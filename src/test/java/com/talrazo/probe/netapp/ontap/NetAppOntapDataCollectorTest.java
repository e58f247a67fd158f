package com.talrazo.probe.netapp.ontap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talrazo.probe.netapp.StorageStandIns;
import com.talrazo.probe.netapp.config.NetAppConfig;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import standin.HttpStandIn;

class NetAppOntapDataCollectorTest {

	private static NetAppOntapDataCollector.CollectionBundle collect(String stub) throws Exception {
		HttpStandIn cluster = StorageStandIns.start(stub, false);
		try {
			return new NetAppOntapDataCollector(NetAppConfig.builder().host("127.0.0.1").port(cluster.getPort())
					.ssl(false).user("admin").password("secret").build()).collect();
		} finally {
			cluster.stop();
		}
	}

	@Test
	void clusterDataLandsInTheMetadataBuckets() throws Exception {
		JSONObject dc = collect("ontap/cluster1").dcDataOntapJson;
		assertEquals("1", dc.getJSONArray("monitor_metrics").getJSONObject(0).getString("availability"));
		assertEquals(6, dc.getJSONArray("volumes").length());
		assertEquals(4, dc.getJSONArray("disks").length());
		assertEquals(4, dc.getJSONArray("aggregates").length());
		assertTrue(dc.getJSONArray("volumes").toString().contains("\"s247_display_name\":\"vol1_clu1\""));
	}

	@Test
	void onlineFcAdapterIsAvailable() throws Exception {
		for (Object row : collect("ontap/cluster1").dcDataOntapJson.getJSONArray("ports")) {
			JSONObject port = (JSONObject) row;
			if ("0c".equals(port.optString("s247_display_name"))) {
				assertEquals("5", port.getString("state"));
				assertEquals("online", port.getString("state_str"));
				assertEquals("1", port.getString("state_availability"));
				return;
			}
		}
		throw new AssertionError("FC adapter 0c not collected");
	}

	@Test
	void eachQtreeOfAVolumeKeepsItsOwnRow() throws Exception {
		JSONArray qtrees = collect("ontap/cluster2").dcDataOntapJson.getJSONArray("qtrees");
		assertEquals(3, qtrees.length(), qtrees.toString());
		assertTrue(qtrees.toString().contains("\"s247_display_name\":\"svm1_clu2||vol1_clu2||q1\""), qtrees.toString());
	}

	@Test
	void refusedCredentialsGiveAvailabilityZero() throws Exception {
		JSONObject monitor = collect("ontap/denied").dcDataOntapJson.getJSONArray("monitor_metrics").getJSONObject(0);
		assertEquals("0", monitor.getString("availability"));
		assertTrue(monitor.getString("availability_error").contains("HTTP 401"));
	}
}
