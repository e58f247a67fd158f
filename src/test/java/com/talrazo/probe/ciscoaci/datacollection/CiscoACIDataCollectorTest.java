package com.talrazo.probe.ciscoaci.datacollection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talrazo.probe.ciscoaci.config.CiscoACIDeviceConfig;
import com.talrazo.probe.ciscoaci.util.CiscoACIAPIClient;
import com.talrazo.probe.netapp.StorageStandIns;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipFile;

import javax.net.ssl.SSLHandshakeException;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import standin.HttpStandIn;

class CiscoACIDataCollectorTest {

	private static JSONObject payload(String host) throws Exception {
		File[] zips = new File(StorageStandIns.home(), "ciscoaci_report")
				.listFiles((d, n) -> n.startsWith("ciscoaci_data_" + host + "_") && n.endsWith(".zip"));
		assertEquals(1, zips.length);
		try (ZipFile z = new ZipFile(zips[0])) {
			return new JSONObject(new String(z.getInputStream(z.entries().nextElement()).readAllBytes(), StandardCharsets.UTF_8));
		} finally {
			zips[0].delete();
		}
	}

	@Test
	void parallelControllersEachUploadTheirOwnData() throws Exception {
		StorageStandIns.home();
		HttpStandIn apic1 = StorageStandIns.start("aci/apic1", false);
		HttpStandIn apic2 = StorageStandIns.start("aci/denied", false);
		try {
			String credential = "{\"primary_credential_id\":\"%s\",\"protocol\":\"http\",\"port\":\"%d\",\"username\":\"admin\",\"password\":\"secret\",\"timeout\":\"5\"}";
			new CiscoACIDeviceConfig().setCiscoACIConfig(new JSONObject("{\"config\":[{\"devices\":["
					+ "{\"ipAddress\":\"127.0.0.1\",\"primary_credential_id\":\"c1\",\"monitoring_protocol\":\"2\"},"
					+ "{\"ipAddress\":\"localhost\",\"primary_credential_id\":\"c2\",\"monitoring_protocol\":\"2\"},"
					+ "{\"ipAddress\":\"192.0.2.9\",\"primary_credential_id\":\"unknown\",\"monitoring_protocol\":\"2\"}]},"
					+ "{\"credentials\":[" + String.format(credential, "c1", apic1.getPort()) + ","
					+ String.format(credential, "c2", apic2.getPort()) + "]}]}"));
			Map<String, HashMap<String, String>> config = CiscoACIDeviceConfig.getCiscoACIConfig();
			assertEquals(2, config.size());

			new CiscoACIDataCollector().run();
		} finally {
			apic1.stop();
			apic2.stop();
		}
		JSONObject collected = payload("127.0.0.1").getJSONObject("collectedData");
		assertEquals("91", collected.getJSONObject("healthScores").get("aciHS").toString());
		assertEquals(3, collected.getJSONArray("fabricDetails").length());
		assertEquals("LOGIN_ERR", payload("localhost").getJSONObject("errData").getString("errMsg"));
	}

	@Test
	void selfSignedControllerIsTrustedOnlyOnItsOwnConnections() throws Exception {
		HttpStandIn apic = StorageStandIns.start("aci/apic1", true);
		try {
			Map<String, String> credentials = new HashMap<>();
			credentials.put("PORT", String.valueOf(apic.getPort()));
			credentials.put("USERNAME", "admin");
			credentials.put("PASSWORD", "secret");
			CiscoACIAPIClient client = new CiscoACIAPIClient(credentials, "127.0.0.1");
			assertTrue(client.login(credentials).has("success"));
			assertEquals(1, client.processGETAPI("listOfPods").getJSONArray("imdata").length());
			// any other HTTPS connection in the process still checks the certificate
			assertThrows(SSLHandshakeException.class, () -> new URL("https://127.0.0.1:" + apic.getPort() + "/api/node/class/fabricPod.json").openStream());
		} finally {
			apic.stop();
		}
	}
}
