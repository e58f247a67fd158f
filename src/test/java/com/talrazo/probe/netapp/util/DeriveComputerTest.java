package com.talrazo.probe.netapp.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.talrazo.probe.netapp.StorageStandIns;
import com.talrazo.probe.netapp.ontap.NetAppOntapDataCollector;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class DeriveComputerTest {

	private static JSONObject poll(DeriveStateStore store, long time, long readOps) {
		JSONObject dc = new JSONObject("{\"10.0.0.5\":{\"volumes\":[{\"s247_uid\":\"v1\",\"read_ops\":\"" + readOps
				+ "\",\"size_used\":\"" + readOps + "\"}]}}");
		DeriveStateStore.PollSnapshot current = new DeriveStateStore.PollSnapshot();
		current.setTimestampMs(time);
		DeriveComputer.applyDeltas(dc, NetAppOntapDataCollector.getMetadata(), store.getSnapshot("10.0.0.5"), current);
		store.putSnapshot("10.0.0.5", current);
		return dc.getJSONObject("10.0.0.5").getJSONArray("volumes").getJSONObject(0);
	}

	@Test
	void counterTypesFromTheMetadataTurnCountersIntoRates() {
		StorageStandIns.home();
		DeriveStateStore store = new DeriveStateStore();
		long now = System.currentTimeMillis();
		assertEquals("", poll(store, now - 60000, 1000).getString("read_ops"));
		JSONObject second = poll(store, now, 1600);
		assertEquals("10", second.getString("read_ops"));
		assertEquals("1600", second.getString("size_used"));
	}
}
