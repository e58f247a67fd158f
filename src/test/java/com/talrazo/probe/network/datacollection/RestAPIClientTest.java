package com.talrazo.probe.network.datacollection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.talrazo.probe.OpmStandIn;
import com.talrazo.probe.network.datacollection.data.DCData;
import com.talrazo.probe.network.startup.NetworkObjectHolder;
import com.talrazo.probe.wlc.util.WLCApiClient;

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

	@Test
	void numericPerfmonRowWithoutTtimeIsKept() throws Exception {
		DCData data = new DCData(false, 5, false);
		Field client = DCData.class.getDeclaredField("client");
		client.setAccessible(true);
		// a row as the numeric perfmon query gives it: no ttime column
		client.set(data, new RestAPIClient() {
			@Override
			public String submitQuery(String query) {
				return "{\"data\":[{\"id\":\"7\",\"devicename\":\"device1.local\",\"policyname\":\"CPU\",\"name\":\"CPU\",\"instance\":\"-1\",\"val\":\"12\"}]}";
			}
		});
		NetworkObjectHolder.perfMonDataDedupEnabled = true;
		Method fetch = DCData.class.getDeclaredMethod("fetchNumericPerfmonDataFromDB");
		fetch.setAccessible(true);
		fetch.invoke(data);
		assertEquals("12", data.getScalarPerfMonData("device1.local").get("CPU"));
	}

	@Test
	void pureWlcIsTheControllerInOpmsWlcTable(@TempDir Path dir) throws Exception {
		HttpStandIn opm = OpmStandIn.start(dir);
		try {
			// OPM's database as the pure-WLC query reads it: one controller in wlcobject
			WLCApiClient client = new WLCApiClient("") {
				@Override
				public String submitQuery(String query) {
					return query.contains("wlcobject") ? "{\"data\":[{\"name\":\"localhost\"}]}" : "{\"data\":[]}";
				}
			};
			assertEquals("[localhost]", client.getWLCDevices().keySet().toString());
		} finally {
			opm.stop();
		}
	}

	@Test
	void deviceThatFitsOnlyWithoutItsBracketsIsSkippedAndTheRestIsSent() throws Exception {
		JSONObject big = new JSONObject().put("deviceName", "device1.local");
		JSONObject small = new JSONObject().put("deviceName", "d2");
		JSONArray monArray = new JSONArray().put(big).put(small);
		Method chunkData = NetworkDiscoveryManager.class.getDeclaredMethod("chunkData", JSONArray.class, int.class);
		chunkData.setAccessible(true);
		NetworkDiscoveryManager manager = new NetworkDiscoveryManager(null);
		@SuppressWarnings("unchecked")
		List<JSONArray> chunks = assertTimeoutPreemptively(Duration.ofSeconds(10),
				() -> (List<JSONArray>) chunkData.invoke(manager, monArray, big.toString().length() + 1));
		assertEquals(1, chunks.size());
		assertEquals("[" + small + "]", chunks.get(0).toString());
	}
}
