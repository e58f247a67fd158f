package com.talrazo.probe.network.datacollection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import com.manageengine.eum.agent.util.ObjectHolder;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WMSNetworkMessageProcessorTest {

	@BeforeAll
	static void pollerHomeWithoutNetworkModule() throws Exception {
		if (System.getProperty("eum.home") == null) {
			System.setProperty("eum.home", Files.createTempDirectory("eumhome").toString());
		}
		ObjectHolder.getpluginModules().setProperty("OPM.homeDir", "NetworkPlus");
	}

	private static Properties send(JSONObject message) {
		return new WMSNetworkMessageProcessor(message.put("CONFIGURATION", new JSONObject())).handleMessage();
	}

	@Test
	void routesByRequestTypeAndSubtype() {
		// CHECKOPM reaches checkOPM: no network module runs here, so it reports DOWN
		assertEquals("DOWN", send(new JSONObject().put("REQUEST_TYPE", "CHECKOPM")).getProperty("TEST"));
		// a type or sub-type missing from WMSCALLMAP / WMSSUBCALLMAP is rejected with an empty reply
		assertTrue(send(new JSONObject().put("REQUEST_TYPE", "NOSUCHCALL")).isEmpty());
		assertTrue(send(new JSONObject().put("REQUEST_TYPE", "NEWNETWORKCALL").put("REQUEST_SUBTYPE", "NOSUCHSUBCALL")).isEmpty());
		// a trap-processor sub-call hands on its handler's reply
		assertTrue(send(new JSONObject().put("REQUEST_TYPE", "NEWNETWORKCALL").put("REQUEST_SUBTYPE", "DELETETRAPPROCESSOR"))
				.getProperty("result").startsWith("Trap processor deleted"));
	}

	@Test
	void credentialsInsideListsAndNestedMapsAreMaskedInTheLog() {
		JSONObject message = new JSONObject().put("credentials",
				new JSONArray().put(new JSONObject().put("name", "public-v2").put("community", "c0mm-value")));
		assertFalse(NetworkConstants.sanitizeDO(message).contains("c0mm-value"));
		assertFalse(NetworkConstants.sanitizeDO(Map.of("snmp", Map.of("password", "n3t-pass"))).contains("n3t-pass"));
	}

	@Test
	void directoryListingIsNewestFirstAcrossMonths(@TempDir Path dir) throws Exception {
		ObjectHolder.getpluginModules().setProperty("OPM.homeDir", "NetworkPlus");
		long now = System.currentTimeMillis();
		for (String name : new String[] { "old", "new", "mid" }) {
			File file = Files.createDirectory(dir.resolve(name)).toFile();
			file.setLastModified(now - (name.equals("new") ? 0 : name.equals("mid") ? 30 : 60) * 86400000L);
		}
		String listing = NetUtils.getDirectoryContents(dir.toFile(), new Integer[0]);
		assertEquals("new<br>mid<br>old<br>", listing);
	}

	@Test
	void folderSizeIsReadBackUnderACommaLocale() {
		Locale before = Locale.getDefault();
		try {
			Locale.setDefault(Locale.GERMANY);
			assertEquals(5.0, NetUtils.formatBytes(5368709120d, 3, "GB"));
		} finally {
			Locale.setDefault(before);
		}
	}

	@Test
	void netflowTableWithAShortDigitRunIsNotOld() {
		assertFalse(NetUtils.isTableOld("flow_2023_stats", 0, "NETFLOW"));
	}
}
