// Stand-in for the agent core's ScheduleManager: a thread pool over ScheduledThreadPoolExecutor.
package com.manageengine.eum.agent.schedulingframework;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import com.manageengine.eum.util.EUMLog;
import com.manageengine.eum.util.Util;

public class ScheduleManager {

	/** Mode value for fixed-rate repetition; any other mode repeats with a fixed delay between runs. */
	public static final int FIXED_RATE = 2;

	private static final AtomicInteger POOLS = new AtomicInteger();
	private final ScheduledThreadPoolExecutor executor;

	public ScheduleManager(int threads) {
		int pool = POOLS.incrementAndGet();
		AtomicInteger count = new AtomicInteger();
		ThreadFactory factory = r -> {
			Thread t = new Thread(r, "ScheduleManager-" + pool + "-" + count.incrementAndGet());
			t.setDaemon(true);
			return t;
		};
		executor = new ScheduledThreadPoolExecutor(Math.max(1, threads), factory);
		executor.setRemoveOnCancelPolicy(true);
	}

	/** A period of 0 or less runs the task once after the delay. */
	public ScheduledFuture scheduleTask(Runnable task, long delayMs, long periodMs) {
		return scheduleTask(task, delayMs, periodMs, 1);
	}

	public ScheduledFuture scheduleTask(Runnable task, long delayMs, long periodMs, int mode) {
		Runnable guarded = () -> {
			try {
				task.run();
			} catch (Throwable t) {
				EUMLog.log("stdout", "Task " + task.getClass().getName() + " failed : " + Util.getStackTrace(t));
			}
		};
		long delay = Math.max(0, delayMs);
		if (periodMs <= 0) {
			return executor.schedule(guarded, delay, TimeUnit.MILLISECONDS);
		}
		if (mode == FIXED_RATE) {
			return executor.scheduleAtFixedRate(guarded, delay, periodMs, TimeUnit.MILLISECONDS);
		}
		return executor.scheduleWithFixedDelay(guarded, delay, periodMs, TimeUnit.MILLISECONDS);
	}

	/** Tasks waiting to run plus tasks running now. */
	public long getTaskCount() {
		return executor.getQueue().size() + executor.getActiveCount();
	}

	/** Changes the number of threads of the pool. */
	public void resizePool(int threads) {
		executor.setCorePoolSize(Math.max(1, threads));
	}

	public void shutDownAllThreads() {
		executor.shutdownNow();
	}
}
