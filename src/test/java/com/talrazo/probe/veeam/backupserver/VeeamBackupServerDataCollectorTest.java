package com.talrazo.probe.veeam.backupserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Hashtable;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.talrazo.probe.tools.StandIns;

import standin.HttpStandIn;

class VeeamBackupServerDataCollectorTest {

	@TempDir
	Path dir;

	@Test
	void reportsNewRunsWithTheFailureReasonOfTheTaskSession() throws Exception {
		HttpStandIn standIn = StandIns.start("veeam", dir, true);
		try {
			String cred = "{\"hostname\":\"127.0.0.1\",\"port\":\"" + standIn.getPort() + "\",\"username\":\"bs-user\",\"password\":\"secret\"}";
			Hashtable<String, Object> config = StandIns.config("mid", "3001", "mt", "VEEAM_BACKUPSERVER", "uuid", "b5e1a2c3-1111-4222-8333-444455556601",
					"credentialType", "VEEAM_ENTERPRISEMANAGER", "credentials", StandIns.base64(cred), "CHILD_IDS",
					"{\"backupJob\":{\"Values\":{\"a1b2c3d4-0000-4000-8000-000000001001\":{\"LAST_RUN_TIME\":\"2026-12-13T01:00:00Z\",\"CHILD_KEY\":\"3101\"}}}}");
			String xml = (String) new VeeamBackupServerDataCollector().startDatacollection(config).get("xmlResponse");
			assertTrue(xml.contains("name=\"vbr-01.lab.local\"") && xml.contains("failedBackupJobcount=\"1\""), xml);
			assertEquals(2, xml.split("<backupJob ").length - 1, xml);
			assertTrue(xml.contains("cid=\"3101\"") && xml.contains("jobReason=\"Error: Failed to create VM snapshot"), xml);
			JSONObject job = ((JSONObject) config.get("CHILD_IDS")).getJSONObject("backupJob").getJSONObject("Values").getJSONObject("a1b2c3d4-0000-4000-8000-000000001001");
			assertEquals("2026-12-14T01:00:00Z", job.getString("LAST_RUN_TIME"));
		} finally {
			standIn.stop();
		}
	}

	@Test
	void commvaultJobsAreTheLatestRunPerPlanAndSubclient() throws Exception {
		HttpStandIn standIn = StandIns.start("commvault", dir, true);
		try {
			String cred = "{\"hostname\":\"127.0.0.1\",\"port\":\"" + standIn.getPort() + "\",\"username\":\"cvbs-user\",\"password\":\"secret\"}";
			String xml = (String) new VeeamBackupServerDataCollector().startDatacollection(StandIns.config("mid", "4001", "mt", "VEEAM_BACKUPSERVER",
					"uuid", "2", "credentialType", "COMMVAULT_COMMANDCENTER", "credentials", StandIns.base64(cred))).get("xmlResponse");
			assertTrue(xml.contains("backupJobcount=\"2\"") && xml.contains("result=\"Failed\"") && !xml.contains("Restore"), xml);
		} finally {
			standIn.stop();
		}
	}
}
