package com.talrazo.probe.cisco.ucs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talrazo.probe.netapp.StorageStandIns;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import standin.HttpStandIn;

class UcsDataCollectorTest {

	private static JSONObject monitor(String stub, boolean https) throws Exception {
		HttpStandIn ucsm = StorageStandIns.start(stub, https);
		try {
			return new UcsDataCollector(UcsConfig.builder().host("127.0.0.1").port(ucsm.getPort()).ssl(https)
					.user("admin").password("secret").build()).collect().dcDataJson
					.getJSONArray("monitor_metrics").getJSONObject(0);
		} finally {
			ucsm.stop();
		}
	}

	@Test
	void selfSignedManagerIsReachedOverHttps() throws Exception {
		assertEquals("1", monitor("ucs/ucsm2", true).getString("availability"));
	}

	@Test
	void refusedLoginGivesAvailabilityZero() throws Exception {
		JSONObject monitor = monitor("ucs/denied", false);
		assertEquals("0", monitor.getString("availability"));
		assertTrue(monitor.getString("availability_error").contains("Authentication failed"));
	}
}
