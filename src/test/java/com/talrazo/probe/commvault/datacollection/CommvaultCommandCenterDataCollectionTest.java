package com.talrazo.probe.commvault.datacollection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.talrazo.probe.tools.StandIns;

import standin.HttpStandIn;

class CommvaultCommandCenterDataCollectionTest {

	@TempDir
	Path dir;

	private String run(HttpStandIn standIn, String user) {
		return (String) new CommvaultCommandCenterDataCollection().startDatacollection(StandIns.config("mid", "4000", "mt", "COMMVAULT_COMMANDCENTER",
				"HostName", "127.0.0.1", "Port", String.valueOf(standIn.getPort()), "UserName", user, "Password", "secret",
				"CHILD_IDS", "{\"VEEAM_BACKUPSERVER\":{\"Values\":{\"2\":\"4001\"}},\"snapShot\":{\"Values\":{\"101\":\"4201\"}}}")).get("xmlResponse");
	}

	@Test
	void reportsCommServersLicenceAndSnapshotCopies() throws Exception {
		HttpStandIn standIn = StandIns.start("commvault", dir, true);
		try {
			String xml = run(standIn, "cv-user");
			assertTrue(xml.contains("availability=\"1\"") && xml.contains("totalCommServers=\"2\"") && xml.contains("expiryDate=\"1830297600000\""), xml);
			assertEquals(2, xml.split("<snapShot ").length - 1, xml);
			assertTrue(xml.contains("mid=\"4001\" name=\"commserve-01\"") && xml.contains("cid=\"4201\""), xml);
		} finally {
			standIn.stop();
		}
	}

	@Test
	void rejectedLoginIsReportedUnavailable() throws Exception {
		HttpStandIn standIn = StandIns.start("commvault", dir, true);
		StandIns.once(dir, "POST/commandcenter/api/Login", "HTTP 401\n\n{\"errList\":[{\"errLogMessage\":\"Invalid credentials\"}]}");
		try {
			String xml = run(standIn, "cv-wrong");
			assertTrue(xml.contains("availability=\"0\"") && xml.contains("error_code=\"10100\""), xml);
		} finally {
			standIn.stop();
		}
	}
}
