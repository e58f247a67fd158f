package com.talrazo.probe.ncm.datacollection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.talrazo.probe.ncm.config.NCMModuleConfig;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class NCMBackupScheduleTest {

	private static void schedule(String oldKey, String newKey, JSONArray removed, JSONArray added) {
		NCMBackupSchedule.manageBackupSchedules(new JSONObject().put("BASED", "SCHEDULE").put("OLD_KEY", oldKey).put("NEW_KEY", newKey)
				.put("DISASSOCIATED", removed).put("ASSOCIATED", added));
	}

	@Test
	void movedDeviceJoinsTheOtherScheduleAndAnEmptiedScheduleGoes() {
		NCMModuleConfig.setScheduleConfig(new JSONObject().put("600-60", new JSONArray().put("a").put("b")).put("660-60", new JSONArray().put("c")));
		schedule("600-60", "660-60", new JSONArray().put("a"), new JSONArray().put("a"));
		assertEquals("[\"b\"]", NCMModuleConfig.getScheduleConfig().getJSONArray("600-60").toString());
		assertEquals("[\"c\",\"a\"]", NCMModuleConfig.getScheduleConfig().getJSONArray("660-60").toString());

		schedule("600-60", "600-60", new JSONArray().put("b"), null);
		assertFalse(NCMModuleConfig.getScheduleConfig().has("600-60"), NCMModuleConfig.getScheduleConfig().toString());
	}
}
