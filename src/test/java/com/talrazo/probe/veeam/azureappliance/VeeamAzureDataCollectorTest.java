package com.talrazo.probe.veeam.azureappliance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.talrazo.probe.tools.StandIns;
import com.talrazo.probe.veeam.backupserver.VeeamBackupServerDataCollector;

import standin.HttpStandIn;

class VeeamAzureDataCollectorTest {

	@TempDir
	Path dir;

	@Test
	void applianceIsReportedAsItsBackupServer() throws Exception {
		HttpStandIn standIn = StandIns.start("veeam", dir, true);
		try {
			String xml = (String) new VeeamAzureDataCollector().startDatacollection(StandIns.config("mid", "3500", "mt", "VEEAM_AZUREAPPLIANCE",
					"HostName", "127.0.0.1", "Port", String.valueOf(standIn.getPort()), "UserName", "az-user", "Password", "secret")).get("xmlResponse");
			assertTrue(xml.contains("latestSessionsErrorCount=\"1\"") && xml.contains("uuid=\"3d9a0b7e-2c4f-4e61-9f0a-a1b2c3d4e5f6\""), xml);
		} finally {
			standIn.stop();
		}
	}

	@Test
	void jobsOfEveryPolicyCountEvenAfterAPolicyWithoutSessions() throws Exception {
		HttpStandIn standIn = StandIns.start("veeam", dir, true);
		try {
			String cred = "{\"hostname\":\"127.0.0.1\",\"port\":\"" + standIn.getPort() + "\",\"username\":\"azbs-user\",\"password\":\"secret\"}";
			String xml = (String) new VeeamBackupServerDataCollector().startDatacollection(StandIns.config("mid", "3501", "mt", "VEEAM_BACKUPSERVER",
					"uuid", "3d9a0b7e-2c4f-4e61-9f0a-a1b2c3d4e5f6", "credentialType", "VEEAM_AZUREAPPLIANCE", "credentials", StandIns.base64(cred))).get("xmlResponse");
			assertTrue(xml.contains("backupJobcount=\"4\""), xml);
			assertEquals(4, xml.split("<backupJob ").length - 1, xml);
			assertTrue(xml.contains("jobReason=\"Archive repository is not reachable\""), xml);
		} finally {
			standIn.stop();
		}
	}
}
