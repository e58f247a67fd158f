package com.talrazo.probe.vclouddirector.vapps;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.talrazo.probe.tools.StandIns;
import com.talrazo.probe.vclouddirector.tenants.TenantDataCollector;

import standin.HttpStandIn;

class VAppDataCollectorTest {

	@TempDir
	Path dir;

	@Test
	void vAppFromTheTenantInventoryFindsItsVms() throws Exception {
		HttpStandIn standIn = StandIns.start("vcd", dir, false);
		try {
			String base = "http://127.0.0.1:" + standIn.getPort();
			String tenant = (String) new TenantDataCollector().startDatacollection(StandIns.config("mid", "5200", "mt", "VMWARE_CLOUD_DIRECTOR_TENANT",
					"HostName", base, "Port", "0", "UserName", "vcdadmin@System", "Password", "secret", "uuid", "9f1e2d3c-0000-4000-8000-00000000000a")).get("xmlResponse");
			assertEquals(2, tenant.split("<VMWARE_CLOUD_DIRECTOR_VAPPS ").length - 1, tenant);
			assertTrue(tenant.contains("uuid=\"vapp-3c2b0000-0000-4000-8000-000000000000\""), tenant);
			String xml = (String) new VAppDataCollector().startDatacollection(StandIns.config("mid", "5300", "mt", "VMWARE_CLOUD_DIRECTOR_VAPPS",
					"HostName", base, "Port", "0", "UserName", "vcdadmin@System", "Password", "secret", "uuid", "vapp-3c2b0000-0000-4000-8000-000000000000")).get("xmlResponse");
			assertTrue(xml.contains("name=\"acme-app1\"") && xml.contains("status=\"POWERED_ON\""), xml);
			assertEquals(2, xml.split("<vm ").length - 1, xml);
		} finally {
			standIn.stop();
		}
	}

	@Test
	void vAppOnALaterQueryPageIsFound() throws Exception {
		HttpStandIn standIn = StandIns.start("vcd", dir, false);
		try {
			String page1 = new String(Files.readAllBytes(dir.resolve("GET/api/query?type=vApp&format=records.reply")));
			JSONObject body = new JSONObject(page1);
			JSONArray records = body.getJSONArray("record");
			JSONObject wanted = (JSONObject) records.remove(0);
			StandIns.once(dir, "GET/api/query?type=vApp&format=records", body.toString());
			StandIns.once(dir, "GET/api/query?type=vApp&format=records&page=2", new JSONObject().put("total", body.getInt("total"))
					.put("record", new JSONArray().put(wanted)).toString());
			String xml = (String) new VAppDataCollector().startDatacollection(StandIns.config("mid", "5301", "mt", "VMWARE_CLOUD_DIRECTOR_VAPPS",
					"HostName", "http://127.0.0.1:" + standIn.getPort(), "Port", "0", "UserName", "vcdadmin@System", "Password", "secret",
					"uuid", "vapp-3c2b0000-0000-4000-8000-000000000000")).get("xmlResponse");
			assertTrue(xml.contains("name=\"acme-app1\"") && xml.contains("availability=\"1\""), xml);
		} finally {
			standIn.stop();
		}
	}
}
