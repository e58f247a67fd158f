package com.talrazo.poller.vmware.snapshots;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talrazo.poller.vmware.VCenterStandIn;

import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

class SnapshotsSDKDatacollectorTest {

	@RegisterExtension
	static final VCenterStandIn vcenter = new VCenterStandIn();

	private static Hashtable<String, Object> config(String name) {
		Hashtable<String, Object> config = new Hashtable<>();
		config.put("mid", "251");
		config.put("name", name);
		config.put("credentials", new JSONArray().put(new JSONObject().put("hostname", "esxi-01.lab.local")
				.put("vcenterHostName", "127.0.0.1").put("port", vcenter.port()).put("username", VCenterStandIn.USER)
				.put("password", VCenterStandIn.PASSWORD).put("monitortype", "VCENTER")).toString());
		return config;
	}

	@Test
	void snapshotTreesAndSizesOfTheDatastore() {
		String xml = (String) new SnapshotsSDKDatacollector().startDatacollection(config("datastore1")).get("xmlResponse");
		// web-01: delta disks 3 GB + 1 GB; db-01: 2 GB
		assertTrue(xml.contains("SnapshotCount=\"2\"") && xml.contains("SnapshotSize=\"6.0\""), xml);
		assertTrue(xml.contains("Parent=\"web-01_1_1793527200000\"") && xml.contains("Name=\"nightly\""), xml);
	}

	@Test
	void vmWhoseFilesTheBrowserLacksIsStillCounted() {
		// nfs-backup's browser holds no db-01 folder: the search task fails, as the SDK reports it
		String xml = (String) new SnapshotsSDKDatacollector().startDatacollection(config("nfs-backup")).get("xmlResponse");
		assertTrue(xml.contains("NumofVMs=\"1\""), xml);
	}
}
