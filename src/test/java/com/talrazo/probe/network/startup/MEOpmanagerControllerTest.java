package com.talrazo.probe.network.startup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.DatagramSocket;
import java.nio.file.Files;

import org.json.JSONObject;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.manageengine.eum.agent.util.ObjectHolder;
import com.talrazo.probe.netflow.config.NetflowModuleConfig;
import com.talrazo.probe.network.datacollection.FilePathConstants;
import com.talrazo.probe.network.datacollection.NetUtils;

class MEOpmanagerControllerTest {

	@BeforeAll
	static void pollerHomeWithoutOpm() {
		if (System.getProperty("eum.home") == null) {
			System.setProperty("eum.home", new File("target/test-home").getAbsolutePath());
		}
		ObjectHolder.getpluginModules().setProperty("OPM.homeDir", "NetworkPlus");
	}

	@Test
	void moduleDoesNotStartWithoutItsOpmHome() throws Exception {
		MEOpmanagerController controller = new MEOpmanagerController();
		controller.startServer(new String[0]);
		assertFalse(controller.isStarted());
	}

	@Test
	void reloadingSettingsKeepsRunTimeFlags() {
		NetworkObjectHolder.isFileUploaderStarted = true;
		NetworkObjectHolder.heartBeatCounter = 7;
		try {
			NetworkObjectHolder.loadNetworkProps();
			assertTrue(NetworkObjectHolder.isFileUploaderStarted);
			assertEquals(7, NetworkObjectHolder.heartBeatCounter);
		} finally {
			NetworkObjectHolder.isFileUploaderStarted = false;
			NetworkObjectHolder.heartBeatCounter = 0;
		}
	}

	@Test
	void secondOpmStartIsRefusedWhileOneIsRunning() {
		NetworkObjectHolder.setOpmStarterStatus(true);
		try {
			assertFalse(NetworkObjectHolder.isClearToStartOPM());
			assertEquals(-1, NetUtils.startOpManager());
		} finally {
			NetworkObjectHolder.setOpmStarterStatus(false);
		}
	}

	@Test
	void opmStartStoppedByABusyNetflowPortReleasesTheStarterFlag() throws Exception {
		// the database port is free, the configured NetFlow port is taken
		File params = new File(FilePathConstants.getDatabaseParamsFilePath());
		params.getParentFile().mkdirs();
		try (DatagramSocket taken = new DatagramSocket(0)) {
			Files.writeString(params.toPath(), "url=jdbc:postgresql://127.0.0.1:" + taken.getLocalPort() + "/OpManagerDB\n");
			NetflowModuleConfig.setConfig(new JSONObject().put("globalConfig", new JSONObject().put("netflow_port", taken.getLocalPort())));
			assertEquals(-1, NetUtils.startOpManager());
			assertTrue(NetworkObjectHolder.isClearToStartOPM());
		} finally {
			NetflowModuleConfig.setConfig(new JSONObject().put("globalConfig", new JSONObject()));
			params.delete();
			// the folders made above, if still empty
			params.getParentFile().delete();
			params.getParentFile().getParentFile().delete();
		}
	}
}
