package com.talrazo.probe.netapp.eseries;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.talrazo.probe.netapp.StorageStandIns;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import standin.HttpStandIn;

class NetAppESeriesDataCollectorTest {

	@Test
	void bothArraysBehindOneProxyAreCollected() throws Exception {
		HttpStandIn proxy = StorageStandIns.start("eseries", false);
		JSONObject dc;
		try {
			dc = new NetAppESeriesDataCollector(ESeriesConfig.builder().host("127.0.0.1").port(proxy.getPort())
					.ssl(false).user("admin").password("secret").build()).collect().dcDataJson;
		} finally {
			proxy.stop();
		}
		assertEquals("1", dc.getJSONArray("monitor_metrics").getJSONObject(0).getString("availability"));
		assertEquals(4, dc.getJSONArray("standard_volumes").length());
		assertEquals(8, dc.getJSONArray("disks").length());
		// both arrays have a tray 99 with the same fans, PSUs, controllers ...: neither replaces the other
		assertEquals(22, dc.getJSONArray("hardwares").length());
	}
}
