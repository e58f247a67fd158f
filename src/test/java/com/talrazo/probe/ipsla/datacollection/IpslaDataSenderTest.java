package com.talrazo.probe.ipsla.datacollection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talrazo.probe.OpmStandIn;
import com.talrazo.probe.network.startup.NetworkObjectHolder;

import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.HttpStandIn;

class IpslaDataSenderTest {

	@TempDir
	static Path home;

	@TempDir
	Path dir;

	/** A poller home of this class's own: the DC config path is fixed from eum.home when IpslaConstants loads. */
	@BeforeAll
	static void ownHome() {
		System.setProperty("eum.home", home.toString());
	}

	@Test
	void collectsActiveMonitorsAndSkipsSuspended() throws Exception {
		HttpStandIn opm = OpmStandIn.start(dir);
		try {
			new IpslaDataSender(null, 2).run();
			JSONObject out = IpslaDCData.getOutputDCData();
			assertEquals(3, out.length());
			assertTrue(out.has("voip-hq-dc"));
			assertFalse(out.has("voip-hq-branch"));
		} finally {
			opm.stop();
		}
	}

	@Test
	void batchesMoreMonitorsThanTenWhenThreadSizeIsLarger() throws Exception {
		HttpStandIn opm = OpmStandIn.start(dir);
		JSONArray monitors = new JSONArray();
		for (int i = 1; i <= 25; i++) {
			monitors.put(new JSONObject().put("probeId", String.valueOf(800 + i)).put("targetDeviceName", "wan-" + i).put("statusNum", "1"));
		}
		Files.writeString(dir.resolve("GET/api/json/admin/getIpslaMonitors.reply"), monitors.toString());
		Files.delete(dir.resolve("GET/api/json/admin/getIpslaMonitors?monitorType=voip.reply"));
		int perThread = NetworkObjectHolder.globalMaxDevicesPerThread;
		NetworkObjectHolder.globalMaxDevicesPerThread = 20;
		try {
			new IpslaDataSender(null, 2).run();
			assertEquals(25, IpslaDCData.getOutputDCData().length());
		} finally {
			NetworkObjectHolder.globalMaxDevicesPerThread = perThread;
			opm.stop();
		}
	}

	@Test
	void keepsNamesContainingMsAndDropsOnlyTheMsUnit() throws Exception {
		HttpStandIn opm = OpmStandIn.start(dir);
		Path voip = dir.resolve("GET/api/json/admin/getIpslaMonitors?monitorType=voip.reply");
		Files.writeString(voip, Files.readString(voip).replace("voip-hq-dc", "teams-gw").replace("\"avgRTT\":\"9\"", "\"avgRTT\":\"9 ms\""));
		try {
			new IpslaDataSender(null, 2).run();
			JSONObject monitor = IpslaDCData.getOutputDCData().getJSONObject("teams-gw");
			assertEquals("teams-gw", monitor.getString("device_name"));
			assertEquals("9", monitor.getString("round_trip_time"));
		} finally {
			opm.stop();
		}
	}
}
