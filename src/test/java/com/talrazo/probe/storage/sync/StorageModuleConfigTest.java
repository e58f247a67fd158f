package com.talrazo.probe.storage.sync;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.manageengine.eum.agent.util.ServerAgentConstants;
import com.talrazo.probe.netapp.StorageStandIns;
import com.talrazo.probe.netflow.util.NetflowUtil;
import com.talrazo.probe.storage.datacollection.StorageMonitoringDataCollector;
import com.talrazo.probe.storage.discovery.StorageDiscoveryHandler;
import com.talrazo.probe.storage.util.StorageConstants;
import com.talrazo.probe.storage.util.StorageUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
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

	@Test
	void twoArraysDiscoveredAtOnceEachZipTheirOwnData() throws Exception {
		CountDownLatch clu1Written = new CountDownLatch(1);
		CountDownLatch clu2Written = new CountDownLatch(1);
		// The handler writes the text file from toString() and then logs toString() again: clu1
		// waits after its write until clu2 has written, clu2 waits before its write for clu1.
		JSONObject clu1 = discovery("ontap-clu1", 2, clu1Written, clu2Written);
		JSONObject clu2 = discovery("ontap-clu2", 1, clu2Written, clu1Written);
		ExecutorService pool = Executors.newFixedThreadPool(2);
		Future<List<String>> zip1 = pool.submit(() -> new StorageDiscoveryHandler(clu1).getZipFiles());
		Future<List<String>> zip2 = pool.submit(() -> new StorageDiscoveryHandler(clu2).getZipFiles());
		pool.shutdown();
		assertEquals("ontap-clu1", entry(zip1.get().get(0)));
		assertEquals("ontap-clu2", entry(zip2.get().get(0)));
	}

	private static JSONObject discovery(String device, int waitAtCall, CountDownLatch written, CountDownLatch other) {
		return new JSONObject() {
			int calls;

			@Override
			public String toString() {
				if (++calls == 2) {
					written.countDown();
				}
				try {
					if (calls == waitAtCall) {
						other.await(1, TimeUnit.SECONDS);
					}
				} catch (InterruptedException e) {
					throw new IllegalStateException(e);
				}
				return device;
			}
		};
	}

	private static String entry(String zip) throws Exception {
		try (ZipFile z = new ZipFile(zip)) {
			return new String(z.getInputStream(z.getEntry("discoveryResponse.txt")).readAllBytes(), StandardCharsets.UTF_8);
		}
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
