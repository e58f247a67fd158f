package com.talrazo.probe.network.datacollection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.adventnet.snmp.beans.ResultEvent;
import com.adventnet.snmp.beans.SnmpTarget;
import com.adventnet.snmp.snmp2.SnmpPDU;
import com.adventnet.snmp.snmp2.SnmpVarBind;
import com.talrazo.probe.OpmStandIn;
import com.talrazo.probe.network.datacollection.data.DCData;
import com.talrazo.probe.network.snmp.SnmpInterfaceRequestPoller;
import com.talrazo.probe.network.startup.NetworkObjectHolder;
import com.talrazo.probe.wlc.util.WLCApiClient;

import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.VariableBinding;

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

	@Test
	void duplicateInterfacesOnOneIfIndexKeepTheLastPolled() throws Exception {
		List<String> deleted = new ArrayList<>();
		FilterData filter = new FilterData();
		Field apiclient = FilterData.class.getDeclaredField("apiclient");
		apiclient.setAccessible(true);
		// OPM's database as the polled-data query reads it: two interfaces of the device on ifIndex 2
		apiclient.set(filter, new RestAPIClient() {
			@Override
			public String submitQuery(String query) {
				String index = query.toLowerCase().contains("ifindex") ? ",\"ifindex\":\"2\"" : "";
				return "{\"data\":[{\"name\":\"IF-dev9-2\",\"timeval\":\"100\"" + index + "},"
						+ "{\"name\":\"IF-dev9-7\",\"timeval\":\"200\"" + index + "}]}";
			}

			@Override
			public String deleteInterface(String interfaceName) {
				deleted.add(interfaceName);
				return "{}";
			}

			@Override
			public String getInterfaces(String deviceName) {
				return "[]";
			}
		});
		JSONArray interfaces = new JSONArray().put(new JSONObject().put("name", "IF-dev9-2").put("ifIndex", "2"))
				.put(new JSONObject().put("name", "IF-dev9-7").put("ifIndex", "2"));
		filter.removeDuplicateInterfaces(interfaces, "dev9");
		assertEquals(List.of("IF-dev9-2"), deleted);
	}

	@Test
	void interfaceStatusReplyIsStoredForItsDevice() throws Exception {
		SnmpTarget target = new SnmpTarget();
		target.setTargetHost("127.0.0.1");
		target.setTimeout(1);
		SnmpInterfaceRequestPoller poller = new SnmpInterfaceRequestPoller(target,
				new String[] { ".1.3.6.1.2.1.2.2.1.7.3", ".1.3.6.1.2.1.2.2.1.8.3" }, "10.9.9.9");
		// the device's reply: interface 3 admin up, oper down
		SnmpVarBind[] reply = { new SnmpVarBind(new VariableBinding(new OID("1.3.6.1.2.1.2.2.1.7.3"), new Integer32(1))),
				new SnmpVarBind(new VariableBinding(new OID("1.3.6.1.2.1.2.2.1.8.3"), new Integer32(2))) };
		poller.listener.setResult(new ResultEvent(SnmpPDU.of(reply, 0), true));
		assertEquals(2, SnmpInterfaceRequestPoller.allInterfaceStatusData.get("10.9.9.9").get(3).getOperState());
	}

	@Test
	void genericTemplateThatFailsToAddStaysPending(@TempDir Path dir) throws Exception {
		HttpStandIn opm = OpmStandIn.start(dir);
		try {
			// no such template in the poller's template file
			DeviceTemplatesUtil.updateGenericTemplates(Map.of("NoSuchTemplate", "false"));
			JSONObject list = new JSONObject(NetUtils.readFileContents(System.getProperty("eum.home") + "/conf/network/update-templates-list.json"));
			assertFalse(list.optBoolean("NoSuchTemplate"));
			assertFalse(list.optBoolean("completed"));
		} finally {
			opm.stop();
		}
	}

	@Test
	void tabularParentValueIsTheMeanOfItsInstances() throws Exception {
		DCData data = new DCData(false, 5, false) {
			@Override
			public JSONObject getTabularPerfmonData(String deviceName, String perfmonName) {
				return new JSONObject().put("1", "10").put("2", "20").put("3", "30");
			}
		};
		// each instance known to the server
		FilterData filter = new FilterData() {
			@Override
			public boolean isSite24x7IdPresentForChildPerfCounters(String deviceName, String perfMonName, JSONObject perfChildObj) {
				return true;
			}
		};
		JSONObject perfmon = new JSONObject().put("policyName", "CPU").put("name", "CPU").put("Protocol", "SNMP")
				.put("DISPLAYNAME", "CPU").put("GRAPHID", "1");
		Method tabular = PerfMonDataCollector.class.getDeclaredMethod("getTabularPerformanceCounterData", String.class,
				JSONObject.class, boolean.class, boolean.class, boolean.class, boolean.class, boolean.class);
		tabular.setAccessible(true);
		NetworkObjectHolder.newDCEnabled = true;
		tabular.invoke(new PerfMonDataCollector(false, data, filter), "device1.local", perfmon, false, false, false, false, false);
		assertEquals("20.0", perfmon.getJSONArray("data").getJSONObject(0).getString("value"));
	}

	@Test
	void clientCallAnsweredWithTheLoginPageGivesNoReply(@TempDir Path dir) throws Exception {
		Files.createDirectories(dir.resolve("POST"));
		Files.writeString(dir.resolve("POST/two_factor_auth.reply"),
				"HTTP 200\nSet-Cookie: opmcsrfcookie=tok1; Path=/\n\n<script>window.OPM.productBuildNumber=1</script>\n");
		Files.createDirectories(dir.resolve("GET/client/api/json/device"));
		Files.writeString(dir.resolve("GET/client/api/json/device/listDevices.reply"), "<!DOCTYPE html><html><title>Login</title></html>\n");
		HttpStandIn opm = new HttpStandIn(dir.toFile(), 0, false).start();
		try {
			NetworkObjectHolder.setWebServerPort(String.valueOf(opm.getPort()));
			OpmSessionManager manager = new OpmSessionManager("http://127.0.0.1");
			assertEquals("", manager.invokeClientApi("/api/json/device/listDevices", "GET", new HashMap<>()));
		} finally {
			opm.stop();
			NetworkObjectHolder.setCookieStore(null);
			NetworkObjectHolder.setCSRFToken(null);
		}
	}
}
