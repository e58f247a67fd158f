package com.talrazo.probe.nutanix.cluster;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Hashtable;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.talrazo.probe.tools.StandIns;

import standin.HttpStandIn;

class NutanixClusterDataCollectorTest {

	@TempDir
	Path dir;

	@Test
	void collectsClusterOverPrismElementApi() throws Exception {
		HttpStandIn standIn = StandIns.start("nutanix", dir, true);
		try {
			Hashtable<String, Object> config = StandIns.config("mid", "1001", "mt", "NUTANIX_CLUSTER", "HostName", "127.0.0.1",
					"Port", String.valueOf(standIn.getPort()), "UserName", "admin", "Password", "secret", "HostDiscovery", "true");
			String xml = (String) new NutanixClusterDataCollector().startDatacollection(config).get("xmlResponse");
			assertTrue(xml.contains("availability=\"1\"") && xml.contains("clusterUuid=\"c1c1c1c1-0000-4000-8000-000000000c01\""), xml);
			assertTrue(xml.contains("noOfHosts=\"2\"") && xml.contains("noOfVms=\"2\"") && xml.contains("noOfSnapshots=\"2\""), xml);
		} finally {
			standIn.stop();
		}
	}
}
