package com.talrazo.probe.wlc.dc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.talrazo.probe.OpmStandIn;
import com.talrazo.probe.wlc.config.WLCDeviceConfig;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.HttpStandIn;

class WLCDeviceDataCollectorTest {

	@TempDir
	Path dir;

	private JSONObject collect() {
		WLCDeviceDataCollector dc = new WLCDeviceDataCollector(new WLCDeviceConfig(new JSONObject()
				.put("deviceName", "localhost").put("deviceIp", "127.0.0.1").put("s247id", "S1").put("isManaged", true)), Collections.emptySet());
		dc.run();
		return dc.finalDcData;
	}

	@Test
	void controllerDataHoldsConfigMetricsAndBothSsids() throws Exception {
		HttpStandIn opm = OpmStandIn.start(dir);
		try {
			JSONObject data = collect();
			assertEquals("localhost", data.getString("host_name"));
			assertEquals(2, data.getJSONObject("wlc_config").getInt("max_ap"));
			assertEquals(1, data.getJSONObject("wlc_metrics").getInt("availability"));
			assertEquals(2, data.getJSONArray("ssid").length(), data.toString());
		} finally {
			opm.stop();
		}
	}

	@Test
	void deviceUnknownToOpmIsReportedUnavailable() throws Exception {
		HttpStandIn opm = OpmStandIn.start(dir);
		try {
			Files.writeString(dir.resolve("GET/api/json/device/getDeviceCompleteDetails.reply"), "{\"error\":{\"code\":5000,\"message\":\"Device not found\"}}");
			JSONObject data = collect();
			assertEquals(0, data.getJSONObject("wlc_metrics").getInt("availability"));
			assertFalse(data.has("wlc_config"));
		} finally {
			opm.stop();
		}
	}
}
