package com.talrazo.probe.network.datacollection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.talrazo.probe.OpmStandIn;

import standin.HttpStandIn;

class HighAvailabilityUtilTest {

	@Test
	void startStandbyDcActivatesEveryOpmDevice(@TempDir Path dir) throws Exception {
		HttpStandIn opm = OpmStandIn.start(dir);
		try {
			new WMSNetworkMessageProcessor(new JSONObject().put("REQUEST_TYPE", "NEWNETWORKCALL")
					.put("REQUEST_SUBTYPE", "STARTSTANDBYDC").put("CONFIGURATION", new JSONObject())).handleMessage();
			File[] received = new File(dir.toFile(), "received").listFiles((d, n) -> n.contains("POST_api_json_device_setManaged"));
			assertEquals(1, received.length);
			// both devices OPM lists go in one call, comma-joined
			String request = java.net.URLDecoder.decode(Files.readString(received[0].toPath()), "UTF-8");
			assertTrue(request.contains("device1.local,device2.local") && request.contains("manage=true"), request);
			assertTrue(HighAvailabilityUtil.isDcHappening());
		} finally {
			opm.stop();
		}
	}
}
