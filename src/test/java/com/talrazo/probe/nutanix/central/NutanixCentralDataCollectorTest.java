package com.talrazo.probe.nutanix.central;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Hashtable;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.talrazo.probe.tools.StandIns;

import standin.HttpStandIn;

class NutanixCentralDataCollectorTest {

	@TempDir
	Path dir;

	private String run(HttpStandIn standIn) {
		Hashtable<String, Object> config = StandIns.config("mid", "1000", "mt", "NUTANIX_PRISM_CENTRAL", "HOSTNAME", "127.0.0.1",
				"PORT", String.valueOf(standIn.getPort()), "UserName", "admin", "Password", "secret", "ClusterDiscovery", "true");
		HashMap result = new NutanixCentralDataCollector().discover(config);
		return (String) result.get("xmlResponse");
	}

	@Test
	void listsClustersButNotPrismCentralItself() throws Exception {
		HttpStandIn standIn = StandIns.start("nutanix", dir, true);
		try {
			String xml = run(standIn);
			assertTrue(xml.contains("availability=\"1\""), xml);
			assertEquals(2, xml.split("<nutanixcluster ").length - 1, xml);
			assertTrue(xml.contains("uuid=\"c1c1c1c1-0000-4000-8000-000000000c02\""), xml);
			assertTrue(!xml.contains("prism-central"), xml);
		} finally {
			standIn.stop();
		}
	}

	@Test
	void rejectedLoginGivesErrorCode10001() throws Exception {
		HttpStandIn standIn = StandIns.start("nutanix", dir, true);
		StandIns.once(dir, "GET/api/clustermgmt/v4.0/config/clusters", "HTTP 401\n\n{\"message\":\"Authentication failed\"}");
		try {
			String xml = run(standIn);
			assertTrue(xml.contains("availability=\"0\"") && xml.contains("error_code=\"10001\""), xml);
		} finally {
			standIn.stop();
		}
	}
}
