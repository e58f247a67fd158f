package com.talrazo.probe.nutanix.disk;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.talrazo.probe.tools.StandIns;

import standin.HttpStandIn;

class NutanixDiskDataCollectorTest {

	@TempDir
	Path dir;

	@Test
	void collectsTheDiskNotAHost() throws Exception {
		HttpStandIn standIn = StandIns.start("nutanix", dir, true);
		try {
			String cred = "[{\"hostname\":\"127.0.0.1\",\"port\":\"" + standIn.getPort() + "\",\"username\":\"admin\",\"password\":\"secret\"}]";
			String xml = (String) new NutanixDiskDataCollector().startDatacollection(StandIns.config("mid", "2101", "mt", "NUTANIX_DISK",
					"Uuid", "d15c0000-0000-4000-8000-0000000d0002", "credentials", StandIns.base64(cred))).get("xmlResponse");
			assertTrue(xml.contains("availability=\"1\"") && xml.contains("numDisks=\"2\""), xml);
			assertTrue(StandIns.received(dir).get(0).endsWith("/api/nutanix/v2.0/disks/d15c0000-0000-4000-8000-0000000d0002"));
		} finally {
			standIn.stop();
		}
	}
}
