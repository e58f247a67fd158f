package com.talrazo.probe.network.trap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.manageengine.eum.agent.util.ObjectHolder;
import com.talrazo.probe.network.config.NetworkAsmDeviceConfig;
import com.talrazo.probe.network.config.NetworkAsmModuleConfig;

import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class TrapMessageTest {

	@BeforeAll
	static void trapConfigForTwoDevices() throws Exception {
		if (System.getProperty("eum.home") == null) {
			System.setProperty("eum.home", Files.createTempDirectory("eumhome").toString());
		}
		ObjectHolder.getpluginModules().setProperty("OPM.homeDir", "NetworkPlus");
		for (String[] d : new String[][] { { "device1.local", "101" }, { "device2.local", "102" } }) {
			NetworkAsmModuleConfig.getAllDevicesConfig().put(d[0], new NetworkAsmDeviceConfig(d[0], new JSONObject().put("name", d[0])
					.put("s24x7id", d[1]).put("managed", true).put("ip_address", "127.0.0.1").put("monitor_type", "NETWORKDEVICE")
					.put("template_name", "Linux").put("credential_name", "lab").put("credential_type", "SNMP").put("category", "Server")));
		}
		JSONObject linkDown = new JSONObject().put("s247id", "9001").put("managed", 1).put("limit", -1).put("used", 0);
		TrapConfig.setTrapConfig(new JSONObject().put("timeZone", "UTC").put("trapMonitors", new JSONObject()
				.put("101", new JSONObject().put("linkDown", linkDown))
				.put("102", new JSONObject().put("linkDown", new JSONObject().put("s247id", "9003").put("managed", 1).put("limit", 1).put("used", 1)))), "ALL");
	}

	private static TrapMessage trap(String source, String text) {
		return new TrapMessage(new JSONObject().put("id", 7).put("ttime", "1797256509795").put("source", source)
				.put("entity", source + ":link").put("severity", "1").put("text", text));
	}

	@Test
	void parsesProcessedTrapsAndAppliesDailyLimit() {
		TrapMessage ok = trap("device1.local", "linkDown--TRAPMONITOR--.1.3.6.1.2.1.2.2.1.1.2##2^^bad^^.1.3.6.1.2.1.2.2.1.8.2##2");
		assertTrue(ok.isValidTrap());
		assertEquals("linkDown", ok.getTrapName());
		assertEquals("9001", ok.getS247ID());
		assertEquals(2, ok.getVarbinds().length());
		assertEquals(".1.3.6.1.2.1.2.2.1.8.2", ok.getVarbinds().getJSONObject(1).getString("key"));
		// device2's processor has used its daily limit of 1
		assertFalse(trap("device2.local", "linkDown--TRAPMONITOR--.1.3.6.1.2.1.2.2.1.1.1##1").isValidTrap());
		// no processor for the trap, unknown device, text not filed by a trap processor
		assertFalse(trap("device1.local", "linkUp--TRAPMONITOR--.1.3.6.1.2.1.2.2.1.1.2##2").isValidTrap());
		assertFalse(trap("device9.local", "linkDown--TRAPMONITOR--.1.3.6.1.2.1.2.2.1.1.2##2").isValidTrap());
		assertFalse(trap("device1.local", "Interface down").isValidTrap());
	}
}
