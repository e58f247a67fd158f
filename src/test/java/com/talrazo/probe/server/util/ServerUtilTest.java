package com.talrazo.probe.server.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class ServerUtilTest {

	@Test
	void configuredAndAssignedProcessesGetTheSameSyncKey() {
		String configured = ServerUtil.getProcessUniqueName(new JSONObject()
				.put("process_name", "java").put("process_path", "/opt/app").put("process_args", " -Xmx1g "));
		String assigned = ServerUtil.getProcessUniqueName(new JSONObject()
				.put("proName", "java").put("path", "/opt/app").put("cmdLineArgs", "-Xmx1g"));
		assertEquals("java#$#/opt/app#$#-Xmx1g", configured);
		assertEquals(configured, assigned);
	}
}
