package com.talrazo.probe.veeam.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.Hashtable;

import org.json.JSONArray;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.manageengine.eum.agent.util.ObjectHolder;
import com.manageengine.eum.util.Util;
import com.talrazo.probe.tools.StandIns;

import standin.HttpStandIn;

class VeeamActionsTest {

	@TempDir
	Path dir;

	@Test
	void retriesEachFailedJobOnTheMonitorsEnterpriseManager() throws Exception {
		HttpStandIn standIn = StandIns.start("veeam", dir, true);
		try {
			String cred = "{\"hostname\":\"127.0.0.1\",\"port\":\"" + standIn.getPort() + "\",\"username\":\"action-user\",\"password\":\"secret\"}";
			String key = Util.getMonitorId("3001", "VEEAM_BACKUPSERVER");
			ObjectHolder.getInstance().getMonitorConfDetails().getCacheConfiguration().put(key, StandIns.config("mid", "3001", "credentials", StandIns.base64(cred)));
			ObjectHolder.getInstance().getMonitorConfDetails().getCacheProperties().put(key, new Hashtable<>());
			new VeeamActions("3001").actionExecutor(new JSONArray("[\"a1b2c3d4-0000-4000-8000-000000001000\",\"a1b2c3d4-0000-4000-8000-000000001101\"]"), "backupjobretry");
			assertEquals(2, StandIns.received(dir).stream().filter(r -> r.startsWith("POST /api/jobs/") && r.endsWith("?action=retry")).count());
		} finally {
			standIn.stop();
		}
	}
}
