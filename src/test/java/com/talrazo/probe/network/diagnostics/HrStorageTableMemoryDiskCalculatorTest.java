package com.talrazo.probe.network.diagnostics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class HrStorageTableMemoryDiskCalculatorTest {

	private static final String COL = ".1.3.6.1.2.1.25.2.3.1.";

	@Test
	void sumsRamAndFixedDisksOnly() {
		JSONObject hr = new JSONObject();
		// index 1: RAM 4 GiB, 1 GiB used; 2 and 3: disks of 10 GiB (5 used) and 6 GiB (1 used); 4: virtual memory, ignored
		row(hr, 1, "2", "Physical memory", 1024, 4194304L, 1048576L);
		row(hr, 2, "4", "/", 4096, 2621440L, 1310720L);
		row(hr, 3, "4", "/var", 4096, 1572864L, 262144L);
		row(hr, 4, "3", "Virtual memory", 1024, 9999999L, 9999999L);
		JSONObject perf = new JSONObject().put(".1.3.6.1.2.1.25.5.1.1.2.100", 2048).put(".1.3.6.1.2.1.25.5.1.1.2.200", 1024);
		JSONObject result = new HrStorageTableMemoryDiskCalculator(hr.toString(), perf.toString()).getResult();
		JSONObject summary = result.getJSONObject("SUMMARY");
		assertEquals(4.0, summary.getDouble("Total RAM Size"), 1e-9);
		assertEquals(25.0, summary.getDouble("Memory Util"), 1e-9);
		assertEquals(16.0, summary.getDouble("Total Disk Size"), 1e-9);
		assertEquals(37.5, summary.getDouble("Disk Util"), 1e-9);
		assertEquals(3072, result.getJSONObject("HR_PERF_MEM").getLong("Memory_Used_Perf"));
		assertThrows(JSONException.class, () -> new HrStorageTableMemoryDiskCalculator("not json", "{}"));
	}

	@Test
	void deviceWithoutRamRowsStillGivesItsDiskFigures() {
		JSONObject hr = new JSONObject();
		row(hr, 1, "4", "/", 4096, 2621440L, 1310720L);
		JSONObject summary = new HrStorageTableMemoryDiskCalculator(hr.toString(), "{}").getResult().getJSONObject("SUMMARY");
		assertEquals(0.0, summary.getDouble("Total RAM Size"), 1e-9);
		assertEquals(0.0, summary.getDouble("Memory Util"), 1e-9);
		assertEquals(50.0, summary.getDouble("Disk Util"), 1e-9);
	}

	private static void row(JSONObject hr, int i, String type, String descr, long alloc, long size, long used) {
		hr.put(COL + "1." + i, String.valueOf(i)).put(COL + "2." + i, ".1.3.6.1.2.1.25.2.1." + type).put(COL + "3." + i, descr)
				.put(COL + "4." + i, String.valueOf(alloc)).put(COL + "5." + i, String.valueOf(size)).put(COL + "6." + i, String.valueOf(used));
	}
}
