package com.talrazo.probe.storage.sync;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.manageengine.eum.agent.util.ServerAgentConstants;
import com.talrazo.probe.netapp.StorageStandIns;
import com.talrazo.probe.netflow.util.NetflowUtil;
import com.talrazo.probe.storage.datacollection.StorageMonitoringDataCollector;
import com.talrazo.probe.storage.util.StorageConstants;
import com.talrazo.probe.storage.util.StorageUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipFile;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import standin.HttpStandIn;

class StorageModuleConfigTest {

	@Test
	void devicesFromTheBackupAreCollectedIntoTheUploadZip() throws Exception {
		StorageStandIns.home();
		HttpStandIn proxy = StorageStandIns.start("eseries", false);
		try {
			if (ServerAgentConstants.getAgentConfig().getProperty("CUSTOMERID") == null) {
				ServerAgentConstants.getAgentConfig().setProperty("CUSTOMERID", "customer-1");
			}
			JSONObject credentials = new JSONObject().put("santricity", new JSONObject().put("user_name", "admin")
					.put("password", "secret").put("port", proxy.getPort()).put("credential_type", "7").put("context_name", ""));
			JSONObject devices = new JSONObject()
					.put("array-proxy", new JSONObject("{\"ip_address\":\"127.0.0.1\",\"s24x7id\":\"9001\",\"type\":\"2\",\"is_active\":true,"
							+ "\"credential_name\":\"santricity\",\"mon_type\":\"NETAPP_ESERIES\"}"))
					.put("retired", new JSONObject("{\"ip_address\":\"127.0.0.1\",\"s24x7id\":\"9002\",\"type\":\"2\",\"is_active\":false}"));
			File backup = new File(StorageConstants.STORAGE_CONFIG_FILEPATH);
			backup.getParentFile().mkdirs();
			Files.writeString(backup.toPath(), new JSONObject().put("storage_credentials", NetflowUtil.encrypt(credentials.toString()))
					.put("storage_devices", devices).toString());

			StorageModuleConfig.setConfigFromBackupFile();
			assertEquals(2, StorageModuleConfig.getStorageDevicesConfigMap().size());
			assertEquals(proxy.getPort(), StorageModuleConfig.getStorageCredentialsConfigMap().get("santricity").getPortNo());

			new StorageMonitoringDataCollector(StorageModuleConfig.getStorageDevicesConfigMap().get("array-proxy"), 2).run();
		} finally {
			proxy.stop();
		}
		File zip = newestZip(new File(StorageConstants.STORAGE_REPORT_FOLDER_FILE_PATH));
		try (ZipFile z = new ZipFile(zip)) {
			JSONObject device = new JSONObject(new String(z.getInputStream(z.entries().nextElement()).readAllBytes(), StandardCharsets.UTF_8))
					.getJSONObject("array-proxy");
			assertEquals("1", device.getString("availability"));
			assertEquals("9001", device.getString("s24x7id"));
		}
	}

	@Test
	void aFetchFlagIsOnlyResetWhenItIsOlderThanHalfAnHour() {
		assertFalse(StorageUtil.isConfigFetchedDurationTooHigh(System.currentTimeMillis() - 60000L));
		assertTrue(StorageUtil.isConfigFetchedDurationTooHigh(System.currentTimeMillis() - 31 * 60000L));
	}

	private static File newestZip(File folder) {
		File newest = null;
		for (File f : folder.listFiles((d, n) -> n.startsWith("storage_monitoring_") && n.endsWith(".zip"))) {
			if (newest == null || f.lastModified() >= newest.lastModified()) {
				newest = f;
			}
		}
		return newest;
	}
}
