package com.talrazo.probe.network.datacollection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.talrazo.probe.OpmStandIn;
import com.talrazo.probe.network.startup.NetworkObjectHolder;

import standin.HttpStandIn;

class RestAPIClientTest {

	@Test
	void readsDevicesAndCredentialsFromOpm(@TempDir Path dir) throws Exception {
		HttpStandIn opm = OpmStandIn.start(dir);
		try {
			JSONArray devices = new RestAPIClient().getDevicesList();
			assertEquals(4, devices.length());
			assertEquals("device2.local", devices.getJSONObject(1).getString("deviceName"));
			// the sync compares OPM's credential type with the server's type mapped through this table
			assertEquals(NetworkConstants.NETWORK_CREDENTIAL_TYPE_PROTOCOL_MAP.get(1),
					new RestAPIClient().listAllCrentialsShort().get("public-v2"));
		} finally {
			opm.stop();
		}
	}

	@Test
	void writeFailingWhileOpmIsDownIsReplayedLater(@TempDir Path dir) throws Exception {
		try (ServerSocket free = new ServerSocket(0)) {
			NetworkObjectHolder.setWebServerPort(String.valueOf(free.getLocalPort()));
		}
		NetworkObjectHolder.pendingAPIRequests.clear();
		Map<String, String> config = new HashMap<>();
		config.put("name", "device2.local");
		config.put("manage", "false");
		String result = new RestAPIClient(8, true).setManaged(config);
		assertTrue(result.contains("error"), result);
		assertEquals(1, NetworkObjectHolder.pendingAPIRequests.size());

		HttpStandIn opm = OpmStandIn.start(dir);
		try {
			NetworkObjectHolder.setModuleStatus(true, null);
			new PendingAPIExecutor().executePendingAPIs();
			assertTrue(NetworkObjectHolder.pendingAPIRequests.isEmpty());
			String[] received = new File(dir.toFile(), "received").list((d, n) -> n.contains("POST_api_json_device_setManaged"));
			assertEquals(1, received.length);
		} finally {
			NetworkObjectHolder.setModuleStatus(false, null);
			opm.stop();
		}
	}
}
