package com.talrazo.probe.veeam.enterprisemanager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.talrazo.probe.tools.StandIns;

import standin.HttpStandIn;

class VeeamEnterpriseManagerDataCollectorTest {

	@TempDir
	Path dir;

	private String run(HttpStandIn standIn, String user) {
		return (String) new VeeamEnterpriseManagerDataCollector().startDatacollection(StandIns.config("mid", "3000", "mt", "VEEAM_ENTERPRISEMANAGER",
				"HostName", "127.0.0.1", "Port", String.valueOf(standIn.getPort()), "UserName", user, "Password", "secret",
				"CHILD_IDS", "{\"VEEAM_BACKUPSERVER\":{\"Values\":{\"b5e1a2c3-1111-4222-8333-444455556601\":\"3001\"}}}")).get("xmlResponse");
	}

	@Test
	void listsBackupServersWithTheirChildMonitors() throws Exception {
		HttpStandIn standIn = StandIns.start("veeam", dir, true);
		try {
			String xml = run(standIn, "em-user");
			assertTrue(xml.contains("availability=\"1\"") && xml.contains("totalBackupServers=\"2\"") && xml.contains("totalJobRuns=\"42\""), xml);
			assertEquals(2, xml.split("<backupServer ").length - 1, xml);
			assertTrue(xml.contains("mid=\"3001\" name=\"vbr-01.lab.local\""), xml);
		} finally {
			standIn.stop();
		}
	}

	@Test
	void rejectedLoginIsReportedUnavailable() throws Exception {
		HttpStandIn standIn = StandIns.start("veeam", dir, true);
		StandIns.once(dir, "POST/api/sessionMngr", "HTTP 401\n\n");
		try {
			String xml = run(standIn, "em-wrong");
			assertTrue(xml.contains("availability=\"0\"") && xml.contains("error_code=\"10104\""), xml);
		} finally {
			standIn.stop();
		}
	}
}
