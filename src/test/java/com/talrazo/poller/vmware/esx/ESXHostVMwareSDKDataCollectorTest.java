package com.talrazo.poller.vmware.esx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talrazo.poller.vmware.VCenterStandIn;

import java.util.HashMap;
import java.util.Hashtable;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

class ESXHostVMwareSDKDataCollectorTest {

	@RegisterExtension
	static final VCenterStandIn vcenter = new VCenterStandIn();

	private static Hashtable<String, Object> config(String mid, String password) {
		Hashtable<String, Object> config = new Hashtable<>();
		config.put("mid", mid);
		config.put("mt", "VMWAREESX");
		config.put("HostName", "esxi-01.lab.local");
		config.put("vcenterHostName", "127.0.0.1");
		config.put("Port", vcenter.port());
		config.put("UserName", VCenterStandIn.USER);
		config.put("Password", password);
		config.put("VMDiscovery", "true");
		config.put("pollinterval", "5");
		config.put("dcStartTime", String.valueOf(System.currentTimeMillis() + 7_200_000L));
		config.put("CHILD_IDS", new JSONObject().put("VirtualMachine", new JSONObject().put("VM_Values",
				new JSONObject().put("4201a3c5-7f3e-9d2b-1c4a-5e6f7a8b9c01_sep_web-01", "1"))));
		return config;
	}

	@Test
	void hostMetricsAndVirtualMachinesThroughVCenter() {
		HashMap result = new ESXHostVMwareSDKDataCollector().discover(config("101", VCenterStandIn.PASSWORD));
		String xml = (String) result.get("xmlResponse");
		assertTrue(xml.contains("HostName=\"esxi-01.lab.local\""), xml);
		assertTrue(xml.contains("availability=\"1\"") && xml.contains("morId=\"host-11\""), xml);
		// 9500 MHz used of 16 cores x 2400 MHz
		assertTrue(xml.contains("CPUUtil=\"24.74\"") && xml.contains("NumofVMs=\"2\""), xml);
		assertTrue(xml.contains("Display_Name=\"web-01\"") && xml.contains("toolsStatus=\"4\""), xml);
		assertTrue(xml.contains("Name=\"vmnic0\"") && xml.contains("NAME=\"datastore1\""), xml);
	}

	@Test
	void uptimeMonitorDoesNotTurnTheNextFullMonitorIntoAnUptimeOne() {
		Hashtable<String, Object> uptime = config("104", VCenterStandIn.PASSWORD);
		uptime.put("uptime_monitor", "true");
		new ESXHostVMwareSDKDataCollector().startDatacollection(uptime);
		String xml = (String) new ESXHostVMwareSDKDataCollector().startDatacollection(config("105", VCenterStandIn.PASSWORD)).get("xmlResponse");
		assertTrue(xml.contains("CPUUtil=\"24.74\""), xml);
	}

	@Test
	void staleCachedReferenceFallsBackToLookupByName() {
		Hashtable<String, Object> config = config("102", VCenterStandIn.PASSWORD);
		config.put("morId", "host-99");
		String xml = (String) new ESXHostVMwareSDKDataCollector().startDatacollection(config).get("xmlResponse");
		assertTrue(xml.contains("morId=\"host-11\"") && xml.contains("isMORChanged=\"true\""), xml);
	}

	@Test
	void wrongPasswordGivesInvalidLoginThenBacksOffWithoutLoggingInAgain() throws Exception {
		String xml = (String) new ESXHostVMwareSDKDataCollector().startDatacollection(config("103", "wrong")).get("xmlResponse");
		assertTrue(xml.contains("error_code=\"10001\"") && xml.contains("availability=\"0\""), xml);
		int requests = vcenter.requests();
		for (int i = 0; i < 2; i++) {
			xml = (String) new ESXHostVMwareSDKDataCollector().startDatacollection(config("103", "wrong")).get("xmlResponse");
			assertTrue(xml.contains("error_code=\"10005\""), xml);
		}
		assertEquals(requests, vcenter.requests());
	}
}
