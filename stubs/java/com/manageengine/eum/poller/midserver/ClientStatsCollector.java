// Stand-in for the agent core's ClientStatsCollector: counts the app-log requests the mid server relayed over TCP,
// i.e. the lines of nginx's stream access log <NGINX_PATH>/logs/tcp_access.log, recounted every minute while started.
package com.manageengine.eum.poller.midserver;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Stream;

import com.manageengine.eum.agent.commframework.ServerCommunicationService;

public class ClientStatsCollector {

	private static final ClientStatsCollector INSTANCE = new ClientStatsCollector();
	private final AtomicLong tcpAppLogRequestCount = new AtomicLong();
	private ScheduledFuture task;

	public static ClientStatsCollector getInstance() {
		return INSTANCE;
	}

	public synchronized void start() {
		if (task == null) {
			task = ServerCommunicationService.getCommunicationScheduler().scheduleTask(this::count, 0L, 60000L);
		}
	}

	public synchronized void stop() {
		if (task != null) {
			task.cancel(true);
			task = null;
		}
	}

	void count() {
		File log = new File(MidServerInterface.NGINX_PATH, "logs" + File.separator + "tcp_access.log");
		if (log.isFile()) {
			try (Stream<String> lines = Files.lines(log.toPath())) {
				tcpAppLogRequestCount.set(lines.count());
			} catch (Exception e) {
				MidServerInterface.logTask("[ClientStatsCollector] Unable to read " + log + " : " + e);
			}
		}
	}

	public Number getTcpAppLogRequestCount() {
		return tcpAppLogRequestCount;
	}
}
