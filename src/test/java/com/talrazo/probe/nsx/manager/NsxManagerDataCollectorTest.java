package com.talrazo.probe.nsx.manager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.talrazo.probe.tools.StandIns;

import standin.HttpStandIn;

class NsxManagerDataCollectorTest {

	@TempDir
	Path dir;

	@Test
	void discoversNodesGatewaysAndPoolsWithTheirChildMonitors() throws Exception {
		HttpStandIn standIn = StandIns.start("nsx", dir, true);
		try {
			String xml = (String) new NsxManagerDataCollector().discover(StandIns.config("mid", "6000", "mt", "NSX_MANAGER", "HostName", "127.0.0.1",
					"Port", String.valueOf(standIn.getPort()), "UserName", "nsx-user", "Password", "secret", "GatewayDiscovery", "true", "NodeDiscovery", "true",
					"CHILD_IDS", "{\"NSX_NODE\":{\"Values\":{\"ed9e0000-0000-4000-8000-000000000e01\":\"6101\"}},\"NSX_GATEWAY\":{\"Values\":{\"t1-web\":\"6201\"}}}")).get("xmlResponse");
			assertTrue(xml.contains("availability=\"1\"") && xml.contains("VirtualIP=\"10.60.0.10\""), xml);
			assertEquals(3, xml.split("<NsxNode ").length - 1, xml);
			assertEquals(3, xml.split("<NsxGateway ").length - 1, xml);
			assertEquals(2, xml.split("<IpPool ").length - 1, xml);
			assertTrue(xml.contains("EdgeClusterId=\"ec-0000-4000-8000-000000000001\" mid=\"6101\""), xml);
			assertTrue(StandIns.received(dir).stream().noneMatch(r -> r.contains("//")), StandIns.received(dir).toString());
		} finally {
			standIn.stop();
		}
	}

	@Test
	void refusedLoginIsUnavailable() throws Exception {
		HttpStandIn standIn = StandIns.start("nsx/denied", dir, true);
		try {
			String xml = (String) new NsxManagerDataCollector().startDatacollection(StandIns.config("mid", "6001", "mt", "NSX_MANAGER", "HostName", "127.0.0.1",
					"Port", String.valueOf(standIn.getPort()), "UserName", "nsx-user", "Password", "wrong")).get("xmlResponse");
			assertTrue(xml.contains("availability=\"0\"") && xml.contains("error_code=\"10001\""), xml);
		} finally {
			standIn.stop();
		}
	}
}
