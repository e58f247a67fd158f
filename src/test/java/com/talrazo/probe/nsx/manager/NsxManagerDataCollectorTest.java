package com.talrazo.probe.nsx.manager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Hashtable;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.talrazo.probe.nsx.node.TransportNodeMetricCollector;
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

	// Each case below logs in as its own user: pooled connections are keyed by host, user and password, not port.
	@Test
	void firewallCountersAboveTheIntRangeAreSummedWhole() throws Exception {
		HttpStandIn standIn = StandIns.start("nsx", dir, true);
		try {
			Path stats = dir.resolve("GET/policy/api/v1/infra/domains/default/gateway-policies/gw-default-policy/statistics.reply");
			Files.writeString(stats, Files.readString(stats).replace("512000", "5000000000"));
			String xml = (String) new NsxManagerDataCollector().discover(StandIns.config("mid", "6002", "mt", "NSX_MANAGER", "HostName", "127.0.0.1",
					"Port", String.valueOf(standIn.getPort()), "UserName", "nsx-user-2", "Password", "secret")).get("xmlResponse");
			assertTrue(xml.contains("ByteCount=\"5000000000\""), xml);
		} finally {
			standIn.stop();
		}
	}

	@Test
	void aFailedTransportNodePageEndsPaging() throws Exception {
		HttpStandIn standIn = StandIns.start("nsx", dir, true);
		try {
			for (String api : new String[] { "GET/api/v1/transport-nodes", "GET/api/v1/transport-zones/transport-node-status" }) {
				Files.writeString(dir.resolve(api + "?page_size=20.reply"), Files.readString(dir.resolve(api + ".reply")).replaceFirst("\\{", "{\"cursor\": \"p2\","));
				Files.writeString(dir.resolve(api + "?page_size=20&cursor=p2.reply"), "HTTP 500\n\n");
			}
			Hashtable<String, Object> config = StandIns.config("mid", "6003", "mt", "NSX_MANAGER", "HostName", "127.0.0.1", "Port", String.valueOf(standIn.getPort()),
					"UserName", "nsx-user-3", "Password", "secret", "NodeDiscovery", "true");
			assertTimeoutPreemptively(Duration.ofSeconds(60), () -> {
				new NsxManagerDataCollector().discover(config);
				assertEquals(3, new TransportNodeMetricCollector().getTransportNodeDetails(config, 20).size());
			});
		} finally {
			standIn.stop();
		}
	}
}
