package com.talrazo.poller.vmware.cluster.datacollection;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talrazo.poller.vmware.VCenterStandIn;

import java.util.Hashtable;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

class VMwareClusterDataCollectorTest {

	@RegisterExtension
	static final VCenterStandIn vcenter = new VCenterStandIn();

	private static Hashtable<String, Object> config(String name) {
		Hashtable<String, Object> config = new Hashtable<>();
		config.put("mid", "401");
		config.put("name", name);
		config.put("vcenterHostName", "127.0.0.1");
		config.put("port", vcenter.port());
		config.put("username", VCenterStandIn.USER);
		config.put("password", VCenterStandIn.PASSWORD);
		return config;
	}

	@Test
	void clusterCapacityResourcesAndOperationCounters() {
		String xml = (String) new VMwareClusterDataCollector().discover(config("Cluster-Prod")).get("xmlResponse");
		assertTrue(xml.contains("Hosts=\"2\"") && xml.contains("GreenVMs=\"2\"") && xml.contains("YellowVMs=\"1\""), xml);
		// 16 x 2400 + 32 x 2400 MHz; datastore1 and nfs-backup
		assertTrue(xml.contains("CPUCapacity=\"115200\"") && xml.contains("StorageCapacity=\"3072\""), xml);
		assertTrue(xml.contains("VMResetCount=\"4\"") && xml.contains("VMRegisterCount=\"10\""), xml);
		assertTrue(xml.contains("Target=\"web-01\""), xml);
	}

	@Test
	void clustersCollectedAtOnceNameTheirOwnTargets() {
		// a VM's name from the other cluster's lookup would leave its raw id ("vm-2x") as Target
		assertTrue(IntStream.range(0, 40).parallel().mapToObj(i -> (String) new VMwareClusterDataCollector()
				.startDatacollection(config(i % 2 == 0 ? "Cluster-Prod" : "Cluster-Test")).get("xmlResponse")).noneMatch(xml -> xml.contains("\"vm-")));
	}

	@Test
	void unknownClusterGivesClusterNotFound() {
		String xml = (String) new VMwareClusterDataCollector().startDatacollection(config("Cluster-Dev")).get("xmlResponse");
		assertTrue(xml.contains("availability=\"0\"") && xml.contains("error_code=\"10006\""), xml);
	}
}
