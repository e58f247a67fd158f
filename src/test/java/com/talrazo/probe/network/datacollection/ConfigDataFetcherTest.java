package com.talrazo.probe.network.datacollection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Set;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.manageengine.eum.agent.util.ObjectHolder;
import com.manageengine.eum.agent.util.ServerAgentConstants;
import com.talrazo.probe.network.config.NetworkAsmModuleConfig;
import com.talrazo.probe.network.startup.NetworkObjectHolder;

import standin.HttpStandIn;

class ConfigDataFetcherTest {

	@BeforeAll
	static void pollerHome() {
		if (System.getProperty("eum.home") == null) {
			System.setProperty("eum.home", new File("target/test-home").getAbsolutePath());
		}
		ObjectHolder.getpluginModules().setProperty("OPM.homeDir", "NetworkPlus");
	}

	@Test
	void storesTheServersDevicesCredentialsAndSettings(@TempDir Path dir) throws Exception {
		Path reply = dir.resolve("POST/network/NetworkConfigSender.reply");
		Files.createDirectories(reply.getParent());
		Files.copy(Paths.get("stubs/central/POST/network/NetworkConfigSender.reply"), reply);
		File globalConfig = new File(NetworkConstants.GLOBAL_CONFIG_CONF_FILE_PATH);
		globalConfig.getParentFile().mkdirs();
		Files.writeString(globalConfig.toPath(), "");
		HttpStandIn central = new HttpStandIn(dir.toFile(), 0, false).start();
		try {
			ServerAgentConstants.getAgentConfig().setProperty("NETWORK_URL", "http://127.0.0.1:" + central.getPort());
			// the credentials are kept encrypted with the customer id as key
			ServerAgentConstants.getAgentConfig().setProperty("CUSTOMERID", "test-customer-0001-abcd");
			new ConfigDataFetcher(true).run();

			assertEquals(Set.of("device1.local", "device2.local", "server1.local", "server2.local"), NetworkAsmModuleConfig.getAllDevicesNames());
			assertEquals(Set.of("public-v2", "netuser-v3"), NetworkAsmModuleConfig.getCredentialsMap().keySet());
			assertTrue(NetworkAsmModuleConfig.getNetworkAsmTemplatesMap().containsKey("Linux-Lab"));
			// GLOBAL_CONFIG is written to the global config file and reloaded into the holder
			assertEquals(1, NetworkObjectHolder.statusPollInterval);
			assertTrue(Files.readString(globalConfig.toPath()).contains("manage.services.opm"));
		} finally {
			central.stop();
		}
	}

	@Test
	void ipslaMonitorRemovedOnTheServerIsDroppedByTheNextFullSync() {
		JSONObject monitor = new JSONObject().put("collectorname", "rtt").put("monitor_type", "wan");
		assertTrue(NetworkAsmModuleConfig.setData(new JSONObject().put("sync_type", "FULL")
				.put("ipsla_list", new JSONObject().put("rtt-1", monitor).put("rtt-2", monitor))));
		// the server no longer lists rtt-2
		assertTrue(NetworkAsmModuleConfig.setData(new JSONObject().put("sync_type", "FULL")
				.put("ipsla_list", new JSONObject().put("rtt-1", monitor))));
		assertEquals(Set.of("rtt-1"), NetworkAsmModuleConfig.getNetworkAsmIpslaConfigMap().keySet());
	}
}
