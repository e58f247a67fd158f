package com.talrazo.probe.vclouddirector.vmwareclouddirector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.talrazo.probe.tools.StandIns;

import standin.HttpStandIn;

class VCDInstanceDataCollectorTest {

	@TempDir
	Path dir;

	private String run(HttpStandIn standIn) {
		String base = "http://127.0.0.1:" + standIn.getPort();
		return (String) new VCDInstanceDataCollector().startDatacollection(StandIns.config("mid", "5000", "mt", "VMWARE_CLOUD_DIRECTOR",
				"HostName", base, "Port", String.valueOf(standIn.getPort()), "UserName", "vcdadmin@System", "Password", "secret",
				"CHILD_IDS", "{\"cell\":{\"Values\":{\"urn:vcloud:cell:5a0e0000-0000-4000-8000-0000000000c1\":\"5101\"}}}")).get("xmlResponse");
	}

	@Test
	void reportsProviderVdcsCellsAndTenants() throws Exception {
		HttpStandIn standIn = StandIns.start("vcd", dir, false);
		try {
			String xml = run(standIn);
			assertTrue(xml.contains("availability=\"1\"") && xml.contains("totalPVDCs=\"2\"") && xml.contains("totalCells=\"2\""), xml);
			assertEquals(2, xml.split("<VMWARE_CLOUD_DIRECTOR_TENANT ").length - 1, xml);
			assertTrue(xml.contains("cid=\"5101\""), xml);
		} finally {
			standIn.stop();
		}
	}

	@Test
	void rejectedLoginIsReportedUnavailable() throws Exception {
		HttpStandIn standIn = StandIns.start("vcd", dir, false);
		StandIns.once(dir, "POST/api/sessions", "HTTP 401\n\n");
		try {
			String xml = run(standIn);
			assertTrue(xml.contains("availability=\"0\"") && xml.contains("error_code=\"103\""), xml);
		} finally {
			standIn.stop();
		}
	}
}
