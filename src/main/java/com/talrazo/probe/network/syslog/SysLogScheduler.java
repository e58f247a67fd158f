/*
 * Runs queued Runnables on a fixed set of daemon worker threads, shared process-wide through a
 * lazily created singleton. scheduleNow appends to a bounded FIFO list guarded by queueLock and
 * wakes waiting workers; each worker is a TaskProcessor that loops, taking the oldest task under
 * the lock and running it outside the lock. The executor only hosts these long-lived loops, so its
 * threads never pick up tasks directly. stop() clears running and interrupts the workers, after
 * which the same instance does no more work.
 */
package com.talrazo.probe.network.syslog;

import java.util.LinkedList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SysLogScheduler {
    private static final Logger LOGGER = Logger.getLogger("SYSLOG");
    private static SysLogScheduler instance;
    /**
     * Upper bound on queued tasks; scheduleNow refuses new tasks once the queue holds this many.
     */
    private static final int MAX_TASKS = 10000;
    
    /**
     * FIFO of pending tasks; every add, remove and size read that must be consistent happens
     * inside synchronized(queueLock).
     */
    private final LinkedList<Runnable> taskQueue = new LinkedList<>();
    private final ExecutorService executorService;
    private final Object queueLock = new Object();
    private final int threadCount;
    private boolean running = true;
    
    private SysLogScheduler(int threadCount) {
        this.threadCount = threadCount;
        
        // Create a custom ThreadFactory to create daemon threads
        ThreadFactory threadFactory = new ThreadFactory() {
            private final AtomicInteger counter = new AtomicInteger(1);
            
            @Override
            public Thread newThread(Runnable r) {
                // Threads are numbered from 1, such as SysLogProcessor-1, SysLogProcessor-2.
                Thread thread = new Thread(r, "SysLogProcessor-" + counter.getAndIncrement());
                // Daemon threads do not keep the JVM alive, so an application can exit without
                // calling stop().
                thread.setDaemon(true);
                return thread;
            }
        };
        
        executorService = Executors.newFixedThreadPool(threadCount, threadFactory);
        
        // Start worker threads
        for (int i = 0; i < threadCount; i++) {
            // One endless TaskProcessor per pool thread, which keeps every thread of the fixed
            // pool busy for the life of the scheduler.
            executorService.submit(new TaskProcessor());
        }
        
        LOGGER.info("SysLog Scheduler initialized with " + threadCount + " worker threads");
    }
    
    public static synchronized SysLogScheduler getInstance() {
        if (instance == null) {
            // One more worker than available processors, for example 5 workers on a 4-processor
            // machine.
            instance = new SysLogScheduler(Runtime.getRuntime().availableProcessors() + 1);
        }
        return instance;
    }
	
	// schedule a task for immediate execution
    public boolean scheduleNow(Runnable task) {
        // Returns false when full, so the caller learns the task was not queued.
        if (taskQueue.size() >= MAX_TASKS) {
            LOGGER.warning("SysLogScheduler pending tasks count exceeds " + MAX_TASKS);
            return false;
        }
		
        boolean result;
        synchronized (queueLock) {
            result = taskQueue.add(task);
            // Wakes every waiting worker; those that find the queue empty go back to waiting.
            queueLock.notifyAll();
        }
		
        return result;
    }
	
    /**
     * shutdownNow interrupts the workers, which makes a waiting worker return from its
     * InterruptedException handler.
     */
    public void stop() {
        running = false;
        executorService.shutdownNow();
        LOGGER.info("SysLog Scheduler stopped");
    }
	
    private class TaskProcessor implements Runnable {
        @Override
        public void run() {
            while (running) {
                Runnable task = null;
                synchronized (queueLock) {
                    while (running && taskQueue.isEmpty()) {
                        try {
                            // The one-second timeout lets a worker notice running == false even if
                            // no notify ever arrives.
                            queueLock.wait(1000); // Wait for 1 second or until notified
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                            return;
                        }
                    }
					
                    if (!running) {
                        return;
                    }
					
                    if (!taskQueue.isEmpty()) {
                        task = taskQueue.removeFirst();
                    }
                }
				
                if (task != null) {
                    try {
                        // Executed outside the lock so other workers can take tasks meanwhile;
                        // exceptions are logged so the worker keeps looping.
                        task.run();
                    } catch (Exception e) {
                        LOGGER.log(Level.SEVERE, "Error executing task", e);
                    }
                }
            }
        }
    }
	
    public int getThreadCount() {
        return threadCount;
    }

    public int getPendingTaskCount() {
        synchronized (queueLock) {
            return taskQueue.size();
        }
    }
}
