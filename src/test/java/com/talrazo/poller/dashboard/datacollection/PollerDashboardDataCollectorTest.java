package com.talrazo.poller.dashboard.datacollection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.Hashtable;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.manageengine.eum.agent.dcframework.DataCollectionManager;
import com.manageengine.eum.agent.startup.Starter;

class PollerDashboardDataCollectorTest {

	private static final String MONITORS = "[{\"mid\":\"9001\",\"mt\":\"POLLER_DASHBOARD\",\"locid\":\"1\",\"pollinterval\":\"5\",\"dcConfigList\":["
			+ "{\"ipaddress\":\"127.0.0.1\",\"pollerID\":\"11\",\"childKey\":\"dc-local\",\"name\":\"Local DC\"},"
			+ "{\"ipaddress\":\"dc-offline..localhost\",\"pollerID\":\"12\",\"childKey\":\"dc-offline\",\"name\":\"Offline DC\"}]}]";

	@Test
	void pollerStartUploadsOnePingResponsePerDataCentre(@TempDir File tmp) throws Exception {
		try (PollerHomeFixture home = new PollerHomeFixture(tmp, MONITORS)) {
			Starter.start(new String[0]);
			try {
				for (int i = 0; i < 300 && home.uploads().isEmpty(); i++) {
					Thread.sleep(100);
				}
			} finally {
				Starter.stop();
			}
			String xml = home.uploads().get(0);
			assertTrue(xml.contains("mt=\"POLLER_DASHBOARD\""), xml);
			assertTrue(xml.matches("(?s).*cid=\"dc-local\"[^>]*status=\"1\".*"), xml);
			assertTrue(xml.matches("(?s).*cid=\"dc-offline\"[^>]*packetLoss=\"100\" status=\"0\".*"), xml);
			long ct = Long.parseLong(xml.replaceAll("(?s).*<DC [^>]*ct=\"(\\d+)\".*", "$1"));
			assertEquals(0, ct % 300000);
		}
	}

	@Test
	void dcConfigListThatIsNotAListUploadsNothing(@TempDir File tmp) throws Exception {
		try (PollerHomeFixture home = new PollerHomeFixture(tmp, "[]")) {
			Hashtable<String, Object> config = new Hashtable<>();
			config.put("mid", "9001");
			config.put("mt", "POLLER_DASHBOARD");
			config.put("locid", "1");
			config.put("dcConfigList", "127.0.0.1");
			assertFalse(DataCollectionManager.runOnce(config, false).containsKey("xmlResponse"));
			assertTrue(home.uploads().isEmpty());
		}
	}
}
