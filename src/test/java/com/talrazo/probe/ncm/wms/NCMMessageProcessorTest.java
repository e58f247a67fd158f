package com.talrazo.probe.ncm.wms;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talrazo.probe.OpmStandIn;

import java.nio.file.Path;
import java.util.Properties;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.HttpStandIn;

class NCMMessageProcessorTest {

	@TempDir
	Path dir;

	private Properties deviceSummary(String ipHn) {
		JSONObject config = new JSONObject().put("ipHn", ipHn).put("isIp", true);
		return new NCMMessageProcessor(new JSONObject().put("REQUEST_TYPE", "NCM").put("REQUEST_SUBTYPE", "GETNCMDEVICESUMMARY")
				.put("CONFIGURATION", config.toString())).handleMessage();
	}

	@Test
	void deviceSummaryIsReturnedToTheServerAndUnknownDeviceListsKnownOnes() throws Exception {
		HttpStandIn opm = OpmStandIn.start(dir);
		try {
			String summary = deviceSummary("127.0.0.2").getProperty("resultString");
			assertTrue(summary.contains("\"HostName\":\"edge-rtr\""), summary);

			String unknown = deviceSummary("127.0.0.9").getProperty("resultString");
			assertTrue(unknown.startsWith("Invalid IP Address") && unknown.contains("127.0.0.1=20001") && unknown.contains("127.0.0.2=20002"), unknown);
		} finally {
			opm.stop();
		}
	}
}
