package com.talrazo.probe.server.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talrazo.probe.OpmStandIn;
import com.talrazo.probe.network.datacollection.WMSNetworkMessageProcessor;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.HttpStandIn;

class ServerProcessSyncTest {

	private static String sent(Path dir, String api) throws Exception {
		File[] calls = new File(dir.toFile(), "received").listFiles((d, n) -> n.contains(api));
		assertEquals(1, calls.length, api);
		return Files.readString(calls[0].toPath());
	}

	@Test
	void syncAddsRunningProcessesAndDeletesUnconfiguredOnes(@TempDir Path dir) throws Exception {
		HttpStandIn opm = OpmStandIn.start(dir);
		try {
			JSONObject config = new JSONObject()
					.put("server1.local", new JSONArray()
							.put(new JSONObject().put("process_name", "java").put("process_path", "/opt/app").put("process_args", "-Xmx1g"))
							.put(new JSONObject().put("process_name", "postgres").put("process_path", "/usr/lib/postgresql/15/bin").put("process_args", "-D /var/lib/postgresql")))
					.put("server2.local", new JSONArray()
							.put(new JSONObject().put("process_name", "").put("process_path", "/opt/agent/bin/agent").put("process_args", "--daemon")));
			Properties prop = new WMSNetworkMessageProcessor(new JSONObject().put("REQUEST_TYPE", "NEWNETWORKCALL")
					.put("REQUEST_SUBTYPE", "SYNCPROCESSES").put("CONFIGURATION", config.toString())).handleMessage();
			assertEquals("Sync Process completed.", prop.getProperty("result"));
		} finally {
			opm.stop();
		}
		// server1: postgres runs but is not monitored -> template; nginx is monitored but not configured -> deleted
		assertTrue(sent(dir, "addBulkProcessTemplate").contains("postgres"));
		assertTrue(sent(dir, "associateProcessTemplatesfromDevice").contains("templateId=601%2C602"));
		File[] deletes = new File(dir.toFile(), "received").listFiles((d, n) -> n.contains("deleteProcessMonitor"));
		assertEquals(2, deletes.length);
		String deleted = Files.readString(deletes[0].toPath()) + Files.readString(deletes[1].toPath());
		assertTrue(deleted.contains("processId=9102") && deleted.contains("processId=9201"), deleted);
		// server2 has a nameless running process, so its missing monitor is added by process id
		assertTrue(sent(dir, "addProcessMonitor").contains("processId=5188"));
	}
}
