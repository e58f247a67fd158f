package com.talrazo.probe.network.datacollection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.io.File;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.manageengine.eum.agent.util.ObjectHolder;

class NetworkDiscoveryManagerTest {

	@BeforeAll
	static void pollerHome() {
		if (System.getProperty("eum.home") == null) {
			System.setProperty("eum.home", new File("target/test-home").getAbsolutePath());
		}
		ObjectHolder.getpluginModules().setProperty("OPM.homeDir", "NetworkPlus");
	}

	@Test
	void deviceThatFitsOnlyWithoutItsBracketsIsSkippedAndTheRestIsSent() throws Exception {
		JSONObject big = new JSONObject().put("deviceName", "device1.local");
		JSONObject small = new JSONObject().put("deviceName", "d2");
		JSONArray monArray = new JSONArray().put(big).put(small);
		Method chunkData = NetworkDiscoveryManager.class.getDeclaredMethod("chunkData", JSONArray.class, int.class);
		chunkData.setAccessible(true);
		NetworkDiscoveryManager manager = new NetworkDiscoveryManager(null);
		@SuppressWarnings("unchecked")
		List<JSONArray> chunks = assertTimeoutPreemptively(Duration.ofSeconds(10),
				() -> (List<JSONArray>) chunkData.invoke(manager, monArray, big.toString().length() + 1));
		assertEquals(1, chunks.size());
		assertEquals("[" + small + "]", chunks.get(0).toString());
	}
}
