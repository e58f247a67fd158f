package com.talrazo.poller.vmware.datastore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talrazo.poller.vmware.VCenterStandIn;

import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

class DatastoreVMwareSDKDataCollectorTest {

	@RegisterExtension
	static final VCenterStandIn vcenter = new VCenterStandIn();

	static Hashtable<String, Object> config(String name, String... passwords) {
		JSONArray credentials = new JSONArray();
		for (String password : passwords) {
			credentials.put(new JSONObject().put("hostname", "esxi-01.lab.local").put("vcenterHostName", "127.0.0.1")
					.put("port", vcenter.port()).put("username", VCenterStandIn.USER).put("password", password).put("monitortype", "VCENTER"));
		}
		Hashtable<String, Object> config = new Hashtable<>();
		config.put("mid", "201");
		config.put("name", name);
		config.put("credentials", credentials.toString());
		return config;
	}

	@Test
	void datastoreWithLunsAndVirtualMachines() {
		String xml = (String) new DatastoreVMwareSDKDataCollector().discover(config("datastore1", VCenterStandIn.PASSWORD)).get("xmlResponse");
		assertTrue(xml.contains("Capacity=\"1024.0\"") && xml.contains("FreeSpacePercentage=\"39.06\""), xml);
		assertTrue(xml.contains("MaintenanceMode=\"0\"") && xml.contains("ReadLatency=\"5.0\""), xml);
		// each extent once
		assertEquals(2, xml.split("<ROW LUN_Name=").length - 1, xml);
		assertEquals(3, xml.split("Monitor_VMS=").length - 1, xml);
	}

	@Test
	void nextCredentialIsTriedAndMaintenanceModeIsReported() {
		String xml = (String) new DatastoreVMwareSDKDataCollector()
				.startDatacollection(config("nfs-backup", "wrong", VCenterStandIn.PASSWORD)).get("xmlResponse");
		assertTrue(xml.contains("availability=\"1\"") && xml.contains("MaintenanceMode=\"1\""), xml);
		assertTrue(xml.contains("Display_Name=\"db-01\""), xml);
	}
}
