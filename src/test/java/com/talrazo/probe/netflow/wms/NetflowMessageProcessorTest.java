package com.talrazo.probe.netflow.wms;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.talrazo.probe.OpmStandIn;
import com.talrazo.probe.netflow.util.NetflowUtil;
import com.talrazo.probe.network.startup.NetworkObjectHolder;

import java.net.ServerSocket;
import java.nio.file.Path;
import java.util.Properties;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.HttpStandIn;

class NetflowMessageProcessorTest {

	@TempDir
	Path dir;

	private Properties handle(String subType) {
		return new NetflowMessageProcessor(new JSONObject().put("REQUEST_TYPE", "NETFLOW").put("REQUEST_SUBTYPE", subType)
				.put("CONFIGURATION", "{}")).handleMessage();
	}

	@Test
	void restartDcIsRefusedWhileOpmIsDown() throws Exception {
		try (ServerSocket free = new ServerSocket(0)) {
			NetworkObjectHolder.setWebServerPort(String.valueOf(free.getLocalPort()));
		}
		assertEquals("Network Module is Down", handle("RESTARTDC").getProperty("result"));
	}

	@Test
	void ipamSettingsAreFetchedFromOpm() throws Exception {
		HttpStandIn opm = OpmStandIn.start(dir);
		try {
			assertEquals("127.0.0.53", handle("FETCHIPAMSETTINGS").getProperty("fetch_ipam_settings"));
		} finally {
			opm.stop();
		}
	}

	@Test
	void bitRatesBecomeMegaBytesDividedByEight() {
		assertEquals("1.0", NetflowUtil.convertMetricToMegaBytes("8 Mbps"));
		assertEquals("0.5", NetflowUtil.convertMetricToMegaBytes("4000 Kbps"));
		assertEquals("2.0", NetflowUtil.convertMetricToMegaBytes("2 MB"));
	}
}
