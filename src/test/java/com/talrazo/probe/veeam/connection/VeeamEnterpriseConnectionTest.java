package com.talrazo.probe.veeam.connection;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.talrazo.probe.tools.StandIns;

import standin.HttpStandIn;

class VeeamEnterpriseConnectionTest {

	@TempDir
	Path dir;

	@Test
	void logoutDeletesTheLogonSession() throws Exception {
		HttpStandIn standIn = StandIns.start("veeam", dir, true);
		try {
			new VeeamEnterpriseConnection("127.0.0.1", String.valueOf(standIn.getPort()), "logout-user", "secret").closeConnection();
			assertTrue(StandIns.received(dir).contains("DELETE /api/logonSessions/6f1e2d3c-4b5a-4978-8a9b-0c1d2e3f4a5b"), StandIns.received(dir).toString());
		} finally {
			standIn.stop();
		}
	}

	@Test
	void azureLoginEncodesThePasswordAndLogoutSendsTheBearerToken() throws Exception {
		HttpStandIn standIn = StandIns.start("veeam", dir, true);
		try {
			new VeeamAzureConnection("127.0.0.1", String.valueOf(standIn.getPort()), "az-user", "p&ss+1").closeConnection();
			StringBuilder received = new StringBuilder();
			for (File f : dir.resolve("received").toFile().listFiles()) {
				received.append(Files.readString(f.toPath()));
			}
			assertTrue(received.toString().contains("&password=p%26ss%2B1&"), received.toString());
			assertTrue(received.toString().contains("Authorization: Bearer YXp1cmUtYWNjZXNzLXRva2Vu"), received.toString());
		} finally {
			standIn.stop();
		}
	}
}
