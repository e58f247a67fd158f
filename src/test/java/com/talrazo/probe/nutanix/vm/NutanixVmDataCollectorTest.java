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

	@Test
	void v4StatsGiveDiskTierUsageAndNicCounters() throws Exception {
		HttpStandIn standIn = StandIns.start("nutanix", dir, true);
		String uuid = "5e6f7a8b-0000-4000-8000-00000000a001";
		String nic = "1a1a0000-0000-4000-8000-0000000e0001";
		StandIns.once(dir, "GET/api/vmm/v4.0/ahv/config/vms/" + uuid, "{\"data\":{\"extId\":\"" + uuid + "\",\"name\":\"app-vm-1\",\"powerState\":\"ON\",\"nics\":[{\"extId\":\"" + nic + "\"}]}}");
		StandIns.once(dir, "GET/api/vmm/v4.0/ahv/stats/vms/" + uuid, "{\"data\":{\"stats\":[{\"diskCapacityBytes\":10737418240,"
				+ "\"controllerStorageTierSsdUsageBytes\":1073741824,\"controllerStorageTierDasSataUsageBytes\":2147483648,\"controllerStorageTierCloudUsageBytes\":1073741824}]}}");
		StandIns.once(dir, "GET/api/vmm/v4.0/ahv/stats/vms/" + uuid + "/nics/" + nic, "{\"data\":{\"extId\":\"" + nic + "\",\"stats\":[{\"networkReceivedRate\":12,"
				+ "\"networkTransmittedRate\":34,\"networkReceivedPackets\":560,\"networkTransmittedPackets\":780,\"networkErrorReceivedPackets\":3,\"networkErrorTransmittedPackets\":4}]}}");
		try {
			String cred = "[{\"hostname\":\"127.0.0.1\",\"port\":\"" + standIn.getPort() + "\",\"username\":\"admin\",\"password\":\"secret\","
					+ "\"credential_type\":\"NUTANIX_PRISM_CENTRAL\",\"cluster_uuid\":\"c1c1c1c1-0000-4000-8000-000000000c01\"}]";
			String xml = (String) new NutanixVmDataCollector().startDatacollection(StandIns.config("mid", "2001", "mt", "NUTANIX_VM",
					"Uuid", uuid, "credentials", StandIns.base64(cred))).get("xmlResponse");
			assertTrue(xml.contains("diskDasSataUsage=\"2.0\"") && xml.contains("diskCloudUsage=\"1.0\"") && xml.contains("diskTotalUsage=\"4.0\""), xml);
			assertTrue(xml.contains("rxRate=\"12.0\"") && xml.contains("txRate=\"34.0\"") && xml.contains("rxPkts=\"560\"") && xml.contains("txPkts=\"780\"")
					&& xml.contains("errorRxPkts=\"3\"") && xml.contains("errorTxPkts=\"4\""), xml);
		} finally {
			standIn.stop();
		}
	}
}
