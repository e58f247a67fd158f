package com.talrazo.probe.network.startup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.manageengine.eum.agent.util.ObjectHolder;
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
}
