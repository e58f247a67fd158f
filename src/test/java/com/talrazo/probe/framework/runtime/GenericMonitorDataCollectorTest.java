package com.talrazo.probe.framework.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.talrazo.probe.tools.StandIns;

import standin.HttpStandIn;

class GenericMonitorDataCollectorTest {

	@TempDir
	Path dir;

	@TempDir
	Path home;

	@AfterEach
	void clearHome() {
		System.clearProperty("eum.home");
	}

	@Test
	void zertoAnalyticsDefinitionCollectsSitesVpgsAndAlerts() throws Exception {
		Files.createDirectories(home.resolve("frameworkXmls"));
		Files.copy(Path.of("stubs/home/frameworkXmls/zerto_analytics.xml"), home.resolve("frameworkXmls/zerto_analytics.xml"));
		System.setProperty("eum.home", home.toString());
		HttpStandIn standIn = StandIns.start("zerto", dir, true);
		try {
			String xml = (String) new GenericMonitorDataCollector().startDatacollection(StandIns.config("mid", "7000", "mt", "ZERTO_ANALYTICS",
					"HostName", "127.0.0.1", "Port", String.valueOf(standIn.getPort()), "UserName", "ops@example.com", "Password", "secret")).get("xmlResponse");
			assertTrue(xml.contains("mid=\"7000\"") && xml.contains("totalSites=\"2\"") && xml.contains("totalVpgs=\"3\""), xml);
			assertEquals(3, xml.split("<vpg ").length - 1, xml);
			assertTrue(xml.contains("actualRpo=\"620\"") && xml.contains("name=\"site-frankfurt\""), xml);
			for (int i = 0; i < 50 && !StandIns.received(dir).contains("GET /v2/monitoring/alerts"); i++) {
				Thread.sleep(100);
			}
			assertTrue(StandIns.received(dir).contains("GET /v2/monitoring/alerts"), StandIns.received(dir).toString());
		} finally {
			standIn.stop();
		}
	}

	@Test
	void pagedEndpointIsFetchedUntilAnEmptyPage() throws Exception {
		Files.createDirectories(home.resolve("frameworkXmls"));
		String def = Files.readString(Path.of("stubs/home/frameworkXmls/zerto_analytics.xml"))
				.replaceAll("\\s*<metric name=\"totalVpgs\"[^>]*>", "")
				.replace("<endpoint name=\"vpgs\" ", "<endpoint name=\"vpgs\" paginationType=\"page\" ");
		Files.writeString(home.resolve("frameworkXmls/zerto_analytics.xml"), def);
		System.setProperty("eum.home", home.toString());
		HttpStandIn standIn = StandIns.start("zerto", dir, true);
		Files.writeString(dir.resolve("GET/v2/monitoring/vpgs?page=2.reply"), "[{\"vpgIdentifier\": \"vpg-page-2\", \"vpgName\": \"page-2\"}]");
		Files.writeString(dir.resolve("GET/v2/monitoring/vpgs?page=3.reply"), "[]");
		try {
			String xml = (String) new GenericMonitorDataCollector().startDatacollection(StandIns.config("mid", "7001", "mt", "ZERTO_ANALYTICS",
					"HostName", "127.0.0.1", "Port", String.valueOf(standIn.getPort()), "UserName", "ops@example.com", "Password", "secret")).get("xmlResponse");
			assertEquals(4, xml.split("<vpg ").length - 1, xml);
			assertTrue(xml.contains("name=\"page-2\""), xml);
		} finally {
			standIn.stop();
		}
	}
}
