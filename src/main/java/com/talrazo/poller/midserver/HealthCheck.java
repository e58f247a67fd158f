/*
 * Holds a single shared health-check service. getInstance creates it lazily, and schedule starts a
 * background thread that executes run. run wakes every TASK_INTERVAL milliseconds (15 s) and
 * records lastRunTime until shutdown interrupts it. doHealthCheck with a node list probes each
 * node on the caller's thread and returns a fresh result list.
 */
package com.talrazo.poller.midserver;

import java.io.IOException;
import java.net.Socket;
import java.util.LinkedList;
import java.util.List;

// Singleton class
public class HealthCheck implements Runnable {
	private static final long TASK_INTERVAL = 15000;
	private static HealthCheck instance;
	private volatile boolean isRunning = false;
	private List<HealthCheckResult> healthCheckResults;
	private long lastRunTime;
	private Thread taskThread;

	public static enum Status {
		UP, DOWN
	};

	private HealthCheck() {
	}

	private Status isReachable(MidServerNode node) {
		// A completed TCP connect counts as UP, and any IOException, such as a refused connection
		// or an unknown host, counts as DOWN; try-with-resources closes the socket at once.
		try (Socket socket = new Socket(node.getHost(), node.getPort()))
		{
			return Status.UP;
		} catch (IOException exception) {
			return Status.DOWN;
		}
	}

	private void resetMembers() {
		isRunning = false;
		taskThread = null;
	}

	@Override
	public void run() {
		while (isRunning && !Thread.currentThread().isInterrupted()) {
			long currentTime = System.currentTimeMillis();
			log("Task started");

			lastRunTime = System.currentTimeMillis();

			try {
				Thread.sleep(TASK_INTERVAL);
			} catch (InterruptedException exception) {
				log("Task interrupted on sleep. Time : " + (System.currentTimeMillis() - currentTime) + " ms");

				// Catching InterruptedException clears the thread's interrupt flag, so clearing
				// isRunning here is what ends the loop.
				resetMembers();
			}

			log("Task ended. Time : " + (System.currentTimeMillis() - currentTime) + " ms");
		}

		if (Thread.currentThread().isInterrupted()) {
			resetMembers();
		}
	}

	public synchronized void schedule() {
		log("Scheduling HealthCheck task");

		// schedule is synchronized, so two callers cannot both see isRunning as false and start
		// two threads.
		if (!isRunning) {
			isRunning = true;
			
			log("Scheduled HealthCheck task");

			taskThread = new Thread(instance);
			taskThread.start();
		}
	}

	public long getLastRunTime() {
		return lastRunTime;
	}

	public void shutdown() {
		if (isRunning) {
			taskThread.interrupt();

			resetMembers();
		}
	}

	public List<HealthCheckResult> doHealthCheck() {
		return healthCheckResults;
	}

	public List<HealthCheckResult> doHealthCheck(List<MidServerNode> nodes) {
		List<HealthCheckResult> healthCheckResults = new LinkedList<>();

		// Nodes are probed one after another, so the total time grows with the connect wait of
		// each unreachable node.
		nodes.forEach(node -> {
			Status status = isReachable(node);
			healthCheckResults.add(new HealthCheckResult(node, status));
		});

		return healthCheckResults;
	}

	public synchronized static HealthCheck getInstance() {
		if (instance == null) {
			instance = new HealthCheck();
		}
		return instance;
	}

	private void log(String message) {
		message = " [HealthCheck] " + message;
		
		MidServer.getInstance();
		MidServer.log(message);
	}
}
