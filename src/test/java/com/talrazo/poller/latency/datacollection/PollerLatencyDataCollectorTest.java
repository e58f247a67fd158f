package com.talrazo.poller.latency.datacollection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;

import org.json.JSONArray;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.manageengine.eum.agent.commframework.ServerCommunicationService;
import com.manageengine.eum.agent.dcframework.DataCollectionManager;
import com.talrazo.poller.dashboard.datacollection.PollerHomeFixture;

class PollerLatencyDataCollectorTest {

	private static final String MONITORS = "[{\"mid\":\"9002\",\"mt\":\"POLLER_LATENCY\",\"locid\":\"1\",\"pollinterval\":\"5\",\"dcConfigList\":["
			+ "{\"ipaddress\":\"localhost\",\"pollerID\":\"21\",\"childKey\":\"dc-localhost\",\"name\":\"Localhost DC\"},"
			+ "{\"ipaddress\":\"dc-offline..localhost\",\"pollerID\":\"22\",\"childKey\":\"dc-offline\",\"name\":\"Offline DC\"},"
			+ "{\"pollerID\":\"23\",\"childKey\":\"dc-noaddress\",\"name\":\"No address\"}]}]";

	@Test
	void discoverThenCollectUploadsLatencyAndSkipsEntryWithoutAddress(@TempDir File tmp) throws Exception {
		try (PollerHomeFixture home = new PollerHomeFixture(tmp, MONITORS)) {
			JSONArray monitors = ServerCommunicationService.fetchMonitors();
			java.util.Hashtable<String, Object> config = DataCollectionManager.toConfig(monitors.getJSONObject(0));
			DataCollectionManager.runOnce(config, true);
			DataCollectionManager.runOnce(config, false);
			List<String> uploads = home.uploads();
			assertEquals(2, uploads.size());
			assertTrue(uploads.get(0).contains("discovery=\"true\""), uploads.get(0));
			assertTrue(uploads.get(1).contains("discovery=\"false\""), uploads.get(1));
			String xml = uploads.get(1);
			assertTrue(xml.matches("(?s).*cid=\"dc-localhost\"[^>]*status=\"1\".*"), xml);
			assertTrue(xml.matches("(?s).*cid=\"dc-offline\"[^>]*packetLoss=\"100\" status=\"0\".*"), xml);
			assertEquals(2, xml.split("<PingResponse").length - 1);
		}
	}
}
