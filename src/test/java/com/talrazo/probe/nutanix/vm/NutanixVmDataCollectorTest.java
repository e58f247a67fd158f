package com.talrazo.probe.nutanix.vm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.talrazo.probe.tools.StandIns;

import standin.HttpStandIn;

class NutanixVmDataCollectorTest {

	@TempDir
	Path dir;

	@Test
	void knownAndNewNicsAreEachReportedOnce() throws Exception {
		HttpStandIn standIn = StandIns.start("nutanix", dir, true);
		try {
			String cred = "[{\"hostname\":\"127.0.0.1\",\"port\":\"" + standIn.getPort() + "\",\"username\":\"admin\",\"password\":\"secret\"}]";
			String xml = (String) new NutanixVmDataCollector().startDatacollection(StandIns.config("mid", "2001", "mt", "NUTANIX_VM",
					"Uuid", "5e6f7a8b-0000-4000-8000-00000000a001", "credentials", StandIns.base64(cred),
					"CHILD_IDS", "{\"VirtualNic\":{\"Values\":{\"1a1a0000-0000-4000-8000-0000000e0001\":\"nic-cid-1\"}}}")).get("xmlResponse");
			assertTrue(xml.contains("name=\"app-vm-1\"") && xml.contains("cid=\"nic-cid-1\""), xml);
			assertEquals(2, xml.split("<VirtualNic ").length - 1, xml);
			assertEquals(1, StandIns.received(dir).stream().filter(r -> r.endsWith("virtual_nics/1a1a0000-0000-4000-8000-0000000e0002")).count());
		} finally {
			standIn.stop();
		}
	}
}
