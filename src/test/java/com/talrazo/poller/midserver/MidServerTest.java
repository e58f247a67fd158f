package com.talrazo.poller.midserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.List;
import java.util.Optional;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.manageengine.eum.poller.midserver.MidServerHandler;
import com.talrazo.poller.midserver.nginx.exception.ConfigFileUpdateException;

class MidServerTest {

	private final File nginxHome = new File(Nginx.NGINX_PATH).getAbsoluteFile();

	@BeforeEach
	void deployBundle() throws Exception {
		File home = nginxHome.getParentFile();
		System.setProperty("eum.home", home.getPath());
		FileUtils.deleteDirectory(nginxHome);
		FileUtils.copyDirectory(new File("stubs/midserver/nginx"), nginxHome);
		new File(nginxHome, "nginx").setExecutable(true);
		new File(home, "conf").mkdirs();
		Files.writeString(new File(home, "conf/EUMServer.properties").toPath(), "mid.server.supported.version=1.0.0\n");
	}

	@AfterEach
	void stopNginx() throws Exception {
		MidServer.getInstance().handleRequest(MidServerHandler.RequestType.STOP, new JSONObject());
	}

	private static int freePort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	private static Properties command(String type, JSONObject conf) {
		JSONObject message = new JSONObject().put("REQUEST_TYPE", "MIDSERVER").put("REQUEST_SUBTYPE", type)
				.put("CONFIGURATION", conf.toString());
		return new MidServerHandler(message).handleMessage();
	}

	@Test
	void startServesThroughTheRenderedConfigurationAndStops() throws Exception {
		int port = freePort();
		JSONObject conf = new JSONObject().put("port", port).put("protocol", "http")
				.put("defaultStaticDownloadsDomain", "127.0.0.1:" + freePort())
				.put("primaryMidServer", new JSONObject().put("host", "10.0.0.1").put("port", port))
				.put("availableMidServers", List.of(new JSONObject().put("host", "10.0.0.1").put("port", port).toMap(),
						new JSONObject().put("host", "10.0.0.2").put("port", port).toMap()))
				.put("whitelistedIPs", List.of("192.0.2.7"));
		assertEquals("success", command("START", conf).getProperty("result"));
		assertTrue(Nginx.getInstance().isNginxRunning());
		String rendered = Files.readString(Paths.get(Nginx.NGINX_CONFIG_FILE));
		assertTrue(rendered.contains("listen " + port + " ;"), rendered);
		assertTrue(Files.readString(Paths.get(Nginx.WHITELIST_CONFIG_FILE)).contains("allow 192.0.2.7;"));

		HttpClient client = HttpClient.newHttpClient();
		HttpResponse<String> status = client.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/nginx_status")).build(),
				HttpResponse.BodyHandlers.ofString());
		assertTrue(status.body().contains("server accepts handled requests"), status.body());
		assertEquals(Optional.empty(), MidServer.getInstance().getStartUpErrorCode());
		for (int i = 0; i < 50 && !MidServerStats.getInstance().getStatus(); i++) {
			Thread.sleep(100);
		}
		assertTrue(MidServerStats.getInstance().getStatus(), "stats read from /nginx_status");

		assertEquals("success", command("STOP", new JSONObject()).getProperty("result"));
		Thread.sleep(1000);
		assertFalse(Nginx.getInstance().isNginxRunning());
	}

	@Test
	void portTakenGivesThePortInUseCode() throws Exception {
		try (ServerSocket taken = new ServerSocket(0)) {
			JSONObject conf = new JSONObject().put("port", taken.getLocalPort()).put("protocol", "http")
					.put("defaultStaticDownloadsDomain", "127.0.0.1:1");
			command("START", conf);
			assertEquals(Optional.of(10001), MidServer.getInstance().getStartUpErrorCode());
		}
	}

	@Test
	void cleanUpRemovesOnlyLogsOlderThanThreeDays() throws Exception {
		File logs = new File(nginxHome, "logs");
		logs.mkdirs();
		File old = new File(logs, "access-" + LocalDate.now().minusDays(5) + ".log");
		File recent = new File(logs, "access-" + LocalDate.now().minusDays(1) + ".log");
		old.createNewFile();
		recent.createNewFile();
		Method cleanup = NginxLogFileManager.class.getDeclaredMethod("performLogCleanup");
		cleanup.setAccessible(true);
		cleanup.invoke(NginxLogFileManager.getInstance());
		assertFalse(old.exists());
		assertTrue(recent.exists());
	}

	@Test
	void healthCheckTellsReachableNodesFromDownOnes() throws Exception {
		try (ServerSocket up = new ServerSocket(0)) {
			List<HealthCheckResult> results = HealthCheck.getInstance().doHealthCheck(
					List.of(new MidServerNode("127.0.0.1", up.getLocalPort(), 1), new MidServerNode("127.0.0.1", freePort(), 2)));
			assertEquals(HealthCheck.Status.UP, results.get(0).getStatus());
			assertEquals(HealthCheck.Status.DOWN, results.get(1).getStatus());
		}
	}

	@Test
	void failedSaveKeepsThePreviousConfiguration() throws Exception {
		Files.writeString(Paths.get(Nginx.NGINX_CONFIG_FILE), "previous\n");
		NginxConfigModifier modifier = new NginxConfigModifier("cache", 1, MidServer.HttpScheme.HTTP, null, "client", "127.0.0.1:1");
		assertThrows(ConfigFileUpdateException.class, modifier::save);
		assertEquals("previous\n", Files.readString(Paths.get(Nginx.NGINX_CONFIG_FILE)));
	}
}
