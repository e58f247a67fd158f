/*
 * Deletes old dated nginx log files once a day. A lazily created singleton owns one daemon
 * scheduler thread. start schedules performLogCleanup first at the next 00:05 in SYSTEM_ZONE and
 * then every 86400 seconds, and stop cancels the task and shuts the executor down. Each run
 * removes the .log files in NGINX_PATH/logs whose names carry an ISO date older than today minus
 * DELETE_THRESHOLD_DAYS. start and stop are synchronized on the instance, and the volatile
 * isRunning flag lets isRunning be read without that lock.
 */
package com.talrazo.poller.midserver;

import com.manageengine.eum.poller.midserver.MidServerInterface;
import com.manageengine.eum.poller.midserver.SystemTimeSource;

import java.io.File;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NginxLogFileManager {

    private static final String LOG_DIR = Nginx.NGINX_PATH + File.separator + "logs";

    // Cleanup schedule parameters
    private static final int DELETE_THRESHOLD_DAYS = 3; // delete logs older than this many days

    /**
     * ISO_LOCAL_DATE reads and prints yyyy-MM-dd, the same shape that DATE_PATTERN captures from
     * file names.
     */
    private static final DateTimeFormatter LOG_DATE_FORMATTER =
            DateTimeFormatter.ISO_LOCAL_DATE;

    /**
     * Captures the first run of four, two and two digits joined by hyphens anywhere in a name. It
     * checks shape only, so impossible values still match and then fail later in LocalDate.parse.
     */
    private static final Pattern DATE_PATTERN =
            Pattern.compile("(\\d{4}-\\d{2}-\\d{2})");
    /**
     * Resolved once at class load: the zone from SystemTimeSource, or the JVM default when that
     * lookup throws. Both the cleanup threshold and the first-run delay use this zone.
     */
    private static final ZoneId SYSTEM_ZONE;

    static {
        // Initialize time zone with error handling
        ZoneId zone;
        try {
            zone = SystemTimeSource.getInstance().getTimeZone().toZoneId();
            MidServerInterface.log("[NginxLogFileManager] Setting up the system time, zone : "+ zone.getId());
        } catch (Exception e) {
            zone = ZoneId.systemDefault(); // Fallback to JVM default
            MidServerInterface.log("[NginxLogFileManager] Error in setting the system time zone. Using JVM default: " + zone.getId() );
            MidServerInterface.log("[NginxLogFileManager] Error in setting the system time zone ", e);
        }
        SYSTEM_ZONE = zone;
    }
    private static NginxLogFileManager instance;
    private ScheduledExecutorService scheduler;
    private ScheduledFuture<?> scheduledTask;
    /**
     * Volatile because isRunning() reads it without the lock that start and stop hold.
     */
    private volatile boolean isRunning = false;
    /**
     * One day in seconds, the fixed period between cleanup runs.
     */
    private static final long TASK_PERIOD = 86400L; //in seconds.
    private static final String LOG_PREFIX = "LogManager";

    private NginxLogFileManager()
    {

    }

    /**
     * Synchronized so that concurrent first calls share one instance.
     */
    public static synchronized NginxLogFileManager getInstance() {
        if (instance == null) {
            instance = new NginxLogFileManager();
        }
        return instance;
    }

    public synchronized boolean start() {
        // A second start while running is refused with false rather than creating another
        // scheduler.
        if (isRunning) {
            log("Nginx Log Manager is already running");
            return false;
        }

        try {
            // Create scheduler executor
            scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
                // A daemon thread, so a pending cleanup does not keep the JVM from exiting.
                Thread t = new Thread(r, "NginxLogManager-Thread");
                t.setDaemon(true);
                return t;
            });

            // Schedule the cleanup task
            long initialDelay = calculateDelayUntil(0, 5);
            log("Nginx Log Manager started for: " + LOG_DIR);
            log("Deleting logs older than " + DELETE_THRESHOLD_DAYS + " days daily at 00:05 AM.");
            // Integer division floors the hours, so a delay of 3900 seconds is logged as 1 hour.
            log("Next run scheduled in " + (initialDelay / 3600) + " hours");
            // Fixed-rate scheduling repeats every TASK_PERIOD seconds after the first run, counted
            // by the scheduler rather than recomputed from the wall clock.
            scheduledTask = scheduler.scheduleAtFixedRate(
                    this::performLogCleanup,
                    initialDelay,
                    TASK_PERIOD,
                    TimeUnit.SECONDS
            );

            // Set only after scheduling succeeds, so a failure leaves the flag false.
            isRunning = true;
            return true;
        } catch (Exception e) {
            log("Failed to start Nginx Log Manager: " + e.getMessage(), e);
            // stop still cleans up here: its early return needs both isRunning false and scheduler
            // null, and scheduler may already exist at this point.
            stop(); // Cleanup any partially started resources
            return false;
        }
    }

    public synchronized void stop() {
        if (!isRunning && scheduler == null) {
            log("Nginx Log Manager is not running");
            return;
        }

        log("Stopping Nginx Log Manager...");

        try {
            // Cancel the scheduled task
            if (scheduledTask != null && !scheduledTask.isCancelled()) {
                scheduledTask.cancel(false); // Do not interrupt a running execution
                scheduledTask = null;
            }

            // Shutdown executor service
            if (scheduler != null && !scheduler.isShutdown()) {
                // Attempt graceful shutdown with timeout
                scheduler.shutdown();
                try {
                    // Waits up to five seconds for a running cleanup to end. It then forces
                    // shutdown and waits up to five more, logging if the thread still has not
                    // stopped.
                    if (!scheduler.awaitTermination(5, TimeUnit.SECONDS)) {
                        // Force shutdown if graceful shutdown fails
                        scheduler.shutdownNow();
                        if (!scheduler.awaitTermination(5, TimeUnit.SECONDS)) {
                            log("Nginx Log Manager executor did not terminate");
                        }
                    }
                } catch (InterruptedException e) {
                    // Force shutdown if interrupted
                    scheduler.shutdownNow();
                    // Restores the interrupt flag for the caller after forcing shutdown; scheduler
                    // is still cleared below.
                    Thread.currentThread().interrupt();
                }
                scheduler = null;
            }

            isRunning = false;
            log("Nginx Log Manager stopped successfully");

        } catch (Exception e) {
            log("Error stopping Nginx Log Manager: " + e.getMessage(), e);
        }
    }

    /**
     * Check if the log manager is currently running
     */
    public boolean isRunning() {
        return isRunning;
    }

    /* ===============================
       CLEANUP TASK EXECUTION
       =============================== */

    private void performLogCleanup() {
        // Every exception is caught and logged, because an exception escaping a fixed-rate task
        // would suppress all later runs.
        try {
            File folder = new File(LOG_DIR);
            // SYSTEM_ZONE is taken from SystemTimeSource, falling back to the JVM default.
            LocalDate deleteThreshold = LocalDate.now(SYSTEM_ZONE).minusDays(DELETE_THRESHOLD_DAYS);

            // With today as day D the threshold is D minus 3, and isBefore is strict. A file dated
            // D-3 is therefore kept, while D-4 and anything older is deleted.
            log("Starting log cleanup. Deleting files older than: " + deleteThreshold.format(LOG_DATE_FORMATTER));

            File[] files = folder.listFiles();
            // listFiles gives null when the directory is missing or cannot be read, so the run
            // ends early without an error.
            if (files == null) {
                log("No files found in log directory or directory does not exist");
                return;
            }

            int deletedCount = 0;
            int skippedCount = 0;

            for (File file : files) {
                String name = file.getName();
                // Anything not ending in .log counts as skipped. Files that are dated but recent
                // count as neither deleted nor skipped.
                if (!name.endsWith(".log")) {
                    skippedCount++;
                    continue;
                }

                String datePart = extractDate(name);
                if (datePart == null) {
                    skippedCount++;
                    continue;
                }
                try {
                    LocalDate fileDate = LocalDate.parse(datePart, LOG_DATE_FORMATTER);

                    if (fileDate.isBefore(deleteThreshold)) {
                        // A failed delete is logged but is counted neither as deleted nor as
                        // skipped, and the file is tried again on the next run.
                        if (file.delete()) {
                            log("Deleted old log file: " + name + " (date: " + fileDate.format(LOG_DATE_FORMATTER) + ")");
                            deletedCount++;
                        } else {
                            log("Failed to delete log file: " + name);
                        }
                    }
                } catch (Exception e) {
                    // A matched date that is not valid, such as month 13, lands here and is
                    // counted as skipped.
                    log("Error parsing date for file: " + name + " - " + e.getMessage());
                    skippedCount++;
                }
            }

            log("Log cleanup completed. Deleted: " + deletedCount + ", Skipped: " + skippedCount);

        } catch (Exception e) {
            log("Error during log cleanup", e);
        }
    }

    /* ===============================
       HELPERS
       =============================== */
    private String extractDate(String name) {
        Matcher m = DATE_PATTERN.matcher(name);
        // Returns only the first match, or null when the name holds no such date.
        return m.find() ? m.group(1) : null;
    }

    /**
     * Calculate delay in seconds until next occurrence of specified time
     *
     * @param targetHour   Hour in 24-hour format (0-23)
     * @param targetMinute Minute (0-59)
     * @return Delay in seconds
     */
    private long calculateDelayUntil(int targetHour, int targetMinute) {
        // Example: at 23:00 the candidate 00:05 today has passed, so it moves to 00:05 tomorrow
        // and the delay is 3900 seconds. At exactly 00:05:00 the same step gives 86400.
        LocalDateTime now = LocalDateTime.now(SYSTEM_ZONE);
        LocalDateTime nextRun = now
                .withHour(targetHour)
                .withMinute(targetMinute)
                .withSecond(0)
                .withNano(0);

        // If target time has already passed today, schedule for tomorrow
        if (!now.isBefore(nextRun)) {
            nextRun = nextRun.plusDays(1);
        }

        // getSeconds truncates any fraction of a second.
        return Duration.between(now, nextRun).getSeconds();
    }

    private void log(String message) {
        log(message, null);
    }

    private void log(String message, Throwable throwable) {
        // Each message is prefixed with "[ LogManager ] : " and sent through
        // MidServerInterface.logTask, with or without the throwable.
        if(throwable == null)
        {
            MidServerInterface.logTask("[ "+ LOG_PREFIX+" ] : " + message);
        }else {
            MidServerInterface.logTask("[ "+ LOG_PREFIX+" ] : " + message, throwable);
        }
    }
}
