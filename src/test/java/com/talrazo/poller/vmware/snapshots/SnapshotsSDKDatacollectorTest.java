package com.talrazo.poller.vmware.snapshots;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talrazo.poller.vmware.VCenterStandIn;

import java.nio.file.Path;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SnapshotsSDKDatacollectorTest {

	@TempDir
	static Path tempDir;
	static VCenterStandIn vcenter;

	@BeforeAll
	static void start() throws Exception {
		vcenter = new VCenterStandIn(tempDir);
	}

	@AfterAll
	static void stop() {
		vcenter.server.stop();
	}

	@Test
	void snapshotTreesAndSizesOfTheDatastore() {
		Hashtable<String, Object> config = new Hashtable<>();
		config.put("mid", "251");
		config.put("name", "datastore1");
		config.put("credentials", new JSONArray().put(new JSONObject().put("hostname", "esxi-01.lab.local")
				.put("vcenterHostName", "127.0.0.1").put("port", vcenter.port()).put("username", VCenterStandIn.USER)
				.put("password", VCenterStandIn.PASSWORD).put("monitortype", "VCENTER")).toString());
		String xml = (String) new SnapshotsSDKDatacollector().startDatacollection(config).get("xmlResponse");
		// web-01: delta disks 3 GB + 1 GB; db-01: 2 GB
		assertTrue(xml.contains("SnapshotCount=\"2\"") && xml.contains("SnapshotSize=\"6.0\""), xml);
		assertTrue(xml.contains("Parent=\"web-01_1_1793527200000\"") && xml.contains("Name=\"nightly\""), xml);
	}
}
