package com.talrazo.probe.fwa.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.manageengine.eum.agent.schedulingframework.ScheduleManager;
import com.talrazo.probe.OpmStandIn;
import com.talrazo.probe.netflow.http.HttpMethod;
import com.talrazo.probe.network.datacollection.WMSNetworkMessageProcessor;
import com.talrazo.probe.network.http.AbstractNetworkHttpClient;
import com.talrazo.probe.network.startup.NetworkObjectHolder;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ScheduledFuture;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.HttpStandIn;

class FwaActionServiceTest {

	@TempDir
	Path dir;

	private Properties send(String subType, JSONObject config) {
		JSONObject msg = new JSONObject().put("REQUEST_TYPE", "NEWNETWORKCALL").put("REQUEST_SUBTYPE", subType)
				.put("CONFIGURATION", config.toString());
		return new WMSNetworkMessageProcessor(msg).handleMessage();
	}

	@Test
	void manageDeviceCommandReachesOpmAndReportsSuccess() throws Exception {
		HttpStandIn opm = OpmStandIn.start(dir);
		try {
			Properties prop = send("FWA_MANAGE_DEVICE", new JSONObject().put("action", "false").put("devIdList", "10001,10002"));
			assertEquals("SUCCESS", prop.getProperty("status"));
			String[] received = new File(dir.toFile(), "received").list();
			assertTrue(received != null && received.length > 0 && String.join(",", received).contains("manageFirewall"));
		} finally {
			opm.stop();
		}
	}

	@Test
	void missingDeviceListIsRejectedAndOpmErrorFails() throws Exception {
		HttpStandIn opm = OpmStandIn.start(dir);
		try {
			Properties rejected = send("FWA_MANAGE_DEVICE", new JSONObject().put("action", "true"));
			assertEquals("FAILED", rejected.getProperty("status"));
			String[] calls = new File(dir.toFile(), "received").list();
			assertFalse(calls != null && String.join(",", calls).contains("manageFirewall"));

			Files.writeString(dir.resolve("POST/api/json/fwasettings/manageFirewall.reply"),
					"{\"error\":{\"code\":5000,\"message\":\"Device not found\"}}");
			Properties failed = send("FWA_MANAGE_DEVICE", new JSONObject().put("action", "true").put("devIdList", "99"));
			assertEquals("FAILED", failed.getProperty("status"));
			assertEquals("Device not found", failed.getProperty("statusMsg"));
		} finally {
			opm.stop();
		}
	}

	@Test
	void retryKeepsTheSendersEndpointAndLogFile() throws Exception {
		List<Runnable> scheduled = new ArrayList<>();
		ScheduleManager scheduler = NetworkObjectHolder.scheduler;
		NetworkObjectHolder.scheduler = new ScheduleManager(1) {
			@Override
			public ScheduledFuture scheduleTask(Runnable task, long delayMs, long periodMs) {
				scheduled.add(task);
				return null;
			}
		};
		try {
			new FwaMessageSender(HttpMethod.POST, "FWA_CREDENTIAL", "{}", "FWA_OWN_LOG").handleResponse(null, null, null);
			new FwaMessageSender("fetch_fwa_config", HttpMethod.GET, "FWA_CONFIG_REQUEST", "") {
			}.handleResponse(null, null, null);
		} finally {
			NetworkObjectHolder.scheduler = scheduler;
		}
		assertEquals(2, scheduled.size());
		assertEquals("FWA_OWN_LOG", ((FwaMessageSender) scheduled.get(0)).logFile);
		Field url = AbstractNetworkHttpClient.class.getDeclaredField("url");
		url.setAccessible(true);
		assertTrue(((String) url.get(scheduled.get(1))).endsWith("/fwa/fetch_fwa_config"), (String) url.get(scheduled.get(1)));
	}
}
