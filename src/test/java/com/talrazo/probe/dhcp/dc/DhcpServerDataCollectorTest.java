package com.talrazo.probe.dhcp.dc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talrazo.probe.OpmStandIn;
import com.talrazo.probe.dhcp.config.DhcpModuleConfig;
import com.talrazo.probe.dhcp.config.DhcpServerConfig;
import com.talrazo.probe.dhcp.util.DhcpConstants;
import com.talrazo.probe.network.startup.NetworkObjectHolder;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.zip.ZipFile;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.HttpStandIn;

class DhcpServerDataCollectorTest {

	@TempDir
	Path dir;

	@Test
	void serverMetricsAndBothScopesAreZippedForUpload() throws Exception {
		HttpStandIn opm = OpmStandIn.start(dir);
		try {
			DhcpServerConfig server = new DhcpServerConfig(new JSONObject().put("deviceName", "dhcp-a.example.lan")
					.put("serverAddress", "127.0.0.1").put("serverType", 1).put("credentialName", "win-admin").put("deviceKey", "K1"));
			long ct = System.currentTimeMillis();
			new DhcpServerDataCollector(server, ct, ct).doDataCollection();

			String suffix = "_" + (ct + NetworkObjectHolder.getServerPollerOffset()) + ".zip";
			File[] zips = new File(DhcpConstants.DHCP_DC_FILE_FOLDER).listFiles((d, n) -> n.endsWith(suffix));
			assertEquals(1, zips.length);
			try (ZipFile zip = new ZipFile(zips[0])) {
				JSONObject data = new JSONObject(new String(zip.getInputStream(zip.entries().nextElement()).readAllBytes()));
				assertEquals(54, data.getLong("leased_count"));
				assertEquals(2, data.getJSONArray("scope_data").length());
				assertTrue(data.getBoolean("pingable"));
			}
		} finally {
			opm.stop();
		}
	}

	@Test
	void serverPolledEveryHalfHourIsCollectedAfterTheFirstPass() throws Exception {
		HttpStandIn opm = OpmStandIn.start(dir);
		try {
			Files.writeString(dir.resolve("POST/api/json/ipam/scanDHCPServers.reply"), "{\"status\":\"Failure\"}");
			DhcpModuleConfig.getBackupOPMConfig();
			DhcpModuleConfig.setDeviceData(new JSONObject());
			DhcpDataCollector dc = new DhcpDataCollector();
			dc.run();
			File received = new File(dir.toFile(), "received");
			Arrays.stream(received.listFiles()).forEach(File::delete);

			DhcpModuleConfig.setDeviceData(new JSONObject().put("127.0.0.1", new JSONObject().put("deviceName", "dhcp-a.example.lan")
					.put("serverAddress", "127.0.0.1").put("serverType", 1).put("credentialName", "none").put("deviceKey", "K1")
					.put("pollInterval", 30).put("managed", true)));
			dc.run();
			assertTrue(String.join(",", received.list()).contains("scanDHCPServers"));
		} finally {
			opm.stop();
		}
	}
}
