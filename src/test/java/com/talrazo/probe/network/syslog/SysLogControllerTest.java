package com.talrazo.probe.network.syslog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

class SysLogControllerTest {

	@Test
	void receivesAndFilesMessagesPerSourceHost() throws Exception {
		Path base = Path.of(SysLogConfiguration.BASE_DIRECTORY);
		boolean existed = Files.exists(base);
		int port;
		try (DatagramSocket probe = new DatagramSocket()) {
			port = probe.getLocalPort();
		}
		SysLogConfiguration.defaultSyslogPorts = String.valueOf(port);
		Thread controller = new Thread(SysLogController::startModule);
		controller.start();
		try (DatagramSocket socket = new DatagramSocket()) {
			Thread.sleep(1500);
			for (String msg : new String[] { "<190>Dec 14 13:40:01 router1 %LINK-3-UPDOWN: Interface Gi0/1, changed state to down",
					"<13>Dec 14 09:05:00 host2 cron[123]: job done", "no priority, dropped" }) {
				byte[] data = msg.getBytes(StandardCharsets.UTF_8);
				socket.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), port));
			}
			Thread.sleep(1000);
		} finally {
			SysLogController.shutdownModule();
			controller.join(5000);
		}
		Path hostDir = base.resolve("127.0.0.1");
		try (Stream<Path> files = Files.list(hostDir)) {
			List<String> lines = files.flatMap(f -> {
				try {
					return Files.readAllLines(f).stream();
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}).filter(l -> l.contains("router1") || l.contains("job done") || l.contains("dropped") || l.contains("LINK-3")).collect(Collectors.toList());
			assertEquals(2, lines.size(), lines.toString());
			assertTrue(lines.stream().anyMatch(l -> l.contains("Informational (local7): %LINK-3-UPDOWN: Interface Gi0/1")), lines.toString());
			assertTrue(lines.stream().anyMatch(l -> l.contains("Notice (user): cron[123]: job done")), lines.toString());
		} finally {
			try (Stream<Path> walk = Files.walk(existed ? hostDir : base)) {
				walk.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
			}
		}
	}
}
