package com.talrazo.probe.nutanix.storagepool;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.talrazo.probe.nutanix.util.NutanixUtil;
import com.talrazo.probe.tools.StandIns;

import standin.HttpStandIn;

class NutanixStoragePoolDataCollectorTest {

	@TempDir
	Path dir;

	@Test
	void collectsThePoolAndCountsItsDisks() throws Exception {
		HttpStandIn standIn = StandIns.start("nutanix", dir, true);
		try {
			String cred = "[{\"hostname\":\"127.0.0.1\",\"port\":\"" + standIn.getPort() + "\",\"username\":\"admin\",\"password\":\"secret\"}]";
			String xml = (String) new NutanixStoragePoolDataCollector().startDatacollection(StandIns.config("mid", "2201", "mt", "NUTANIX_STORAGEPOOL",
					"Uuid", "5b5b0000-0000-4000-8000-00000000b001", "credentials", StandIns.base64(cred))).get("xmlResponse");
			assertTrue(xml.contains("availability=\"1\"") && xml.contains("name=\"default-storage-pool\"") && xml.contains("numDisks=\"3\""), xml);
		} finally {
			standIn.stop();
		}
	}

	@Test
	void bytesConvertRightFromCollectorsRunningAtOnce() {
		assertTrue(IntStream.range(0, 200000).parallel().allMatch(i -> NutanixUtil.convertBytes(3, (long) i << 30) == i));
	}
}
