/*
 * Keeps the on-disk syslog archive under two size caps: a per-device cap on each subdirectory of
 * the base directory, and a global cap on the whole tree. The constructor prepares the base
 * directory and starts a daemon timer. On each run the timer task re-measures the tree into the
 * shared totalSizeBytes counter and then calls performCleanup. performCleanup trims each device
 * directory oldest-first and measures again. Only if the total still exceeds the global cap does
 * it delete the oldest log files across all directories. Before any deletion the handler, when
 * present, is asked to release the file's writer, and a refusal leaves that file on disk.
 */
package com.talrazo.probe.network.syslog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

public class LogFileCleanupManager {
    private static final Logger LOGGER = Logger.getLogger(SysLogConfiguration.LOGGER_NAME);
    private final String baseDirectory;  // Directory where log files are stored
    private final Timer cleanupTimer;    // Timer for scheduled cleanup
    /**
     * Set by full tree walks through getAndSet and lowered by each successful deletion. It is an
     * AtomicLong because both the constructor thread and the timer thread update it.
     */
    private final AtomicLong totalSizeBytes;  // Current total size of log files
    /**
     * Volatile so that the timer thread sees the flag when another thread calls shutdown.
     */
    private volatile boolean isShutdown = false;  // Flag to indicate shutdown state
    /**
     * May be null, in which case every selected file is treated as deletable without releasing a
     * writer.
     */
    private final com.talrazo.probe.network.syslog.HierarchicalFileLogHandler fileLogHandler;

    /**
     * Any failure here, including a base path that is a file or is not writable, is logged and
     * swallowed, so the object is still constructed. When the directory check throws, the timer is
     * never started and the counter stays at 0.
     */
    public LogFileCleanupManager(com.talrazo.probe.network.syslog.HierarchicalFileLogHandler fileLogHandler) {
        this.baseDirectory = SysLogConfiguration.BASE_DIRECTORY;
        this.fileLogHandler = fileLogHandler;

        // The second argument makes this a daemon thread, so a pending cleanup never keeps the JVM
        // alive.
        this.cleanupTimer = new Timer("LogFileCleanupTimer", true);
        this.totalSizeBytes = new AtomicLong(0);

        try {
            Path basePath = Paths.get(baseDirectory);
            if (!Files.exists(basePath)) {
                Files.createDirectories(basePath);
                LOGGER.info("Created base directory: " + basePath.toAbsolutePath());
            } else {
                if (!Files.isDirectory(basePath)) {
                    throw new IllegalStateException("Base path exists but is not a directory: " + basePath);
                }
                if (!Files.isWritable(basePath)) {
                    throw new IllegalStateException("Base directory is not writable: " + basePath);
                }
            }


            // The first run is scheduled with zero delay, so the timer thread may measure and
            // clean while the constructor's own measurement on the next line is still running.
            startCleanupTimer();
            calculateTotalSize();
            LOGGER.info("LogFileCleanupManager initialized successfully. Base directory: " + baseDirectory);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Failed to initialize LogFileCleanupManager", e);
        }
    }

    /**
     * The period is read once here, so a later reloadConfiguration that changes the interval does
     * not affect a timer that is already running.
     */
    private void startCleanupTimer() {
        // Schedule cleanup task to run at configured interval
        cleanupTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // Catches runs already dispatched when shutdown is called, because cancel stops
                // future runs but does not interrupt one in progress.
                if (isShutdown) {
                    LOGGER.info("Cleanup timer task skipped - manager is shutting down");
                    return;
                }

                try {
                    LOGGER.fine("Starting cleanup cycle");
                    long startTime = System.currentTimeMillis();

                    // Re-measuring first brings files written since the last cycle into the
                    // counter before any limit is compared.
                    calculateTotalSize();
                    performCleanup();

                    long duration = System.currentTimeMillis() - startTime;
                    LOGGER.info("Cleanup cycle completed in " + duration + "ms");
                } catch (Exception e) {
                    LOGGER.log(Level.SEVERE, "Error during cleanup cycle", e);
                }
            }
        }, 0, SysLogConfiguration.getCleanupIntervalMs());

        LOGGER.info("Cleanup timer started with interval: " +
                (SysLogConfiguration.getCleanupIntervalMs() / 1000) + " seconds");
    }

    /**
     * Sums every regular file under the base directory, at any depth and of any extension. The
     * global comparison therefore counts more than the .log files that cleanup may delete.
     */
    private void calculateTotalSize() {
        long startTime = System.currentTimeMillis();
        try {
            Path basePath = Paths.get(baseDirectory);
            if (!Files.exists(basePath)) {
                LOGGER.warning("Base directory does not exist: " + basePath);
                return;
            }

            LOGGER.fine("Starting total size calculation");

            // Files.walk holds directory handles open, so the stream is closed with
            // try-with-resources.
            try (Stream<Path> stream = Files.walk(basePath)) {
                long totalSize = stream
                        .filter(Files::isRegularFile)
                        .mapToLong(path -> {
                            try {
                                return Files.size(path);
                            } catch (IOException e) {
                                LOGGER.log(Level.WARNING, "Error getting file size: " + path, e);
                                return 0L;
                            }
                        })
                        .sum();

                // getAndSet replaces the counter with the fresh total, discarding any decrements
                // made since the last walk. The old value is used only for the change log.
                long oldSize = totalSizeBytes.getAndSet(totalSize);
                if (oldSize != totalSize) {
                    LOGGER.info(String.format("Total size updated: %,d -> %,d bytes (change: %,d bytes)",
                            oldSize, totalSize, totalSize - oldSize));
                }
            }

            long duration = System.currentTimeMillis() - startTime;
            LOGGER.fine("Total size calculation completed in " + duration + "ms");

        } catch (IOException e) {
            LOGGER.log(Level.SEVERE, "IO error calculating total size", e);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Unexpected error calculating total size", e);
        }
    }

    /**
     * Runs on the timer thread after calculateTotalSize. Device limits are applied first, so the
     * global pass only deletes what per-device trimming did not already free.
     */
    private void performCleanup() {
        long startTime = System.currentTimeMillis();
        try {
            Path basePath = Paths.get(baseDirectory);
            if (!Files.exists(basePath)) {
                LOGGER.warning("Base directory does not exist: " + basePath);
                return;
            }

            // Only direct subdirectories are treated as devices. Files lying directly in the base
            // directory are never trimmed by the per-device pass, only by the global one.
            File[] deviceDirs = basePath.toFile().listFiles(File::isDirectory);
            if (deviceDirs == null) {
                LOGGER.warning("Failed to list device directories in: " + basePath);
                return;
            }

            LOGGER.info("Found " + deviceDirs.length + " device directories to check");

            // First, handle per-device directory limits
            for (File deviceDir : deviceDirs) {
                cleanupDeviceDirectory(deviceDir);
            }

            // After all device-specific cleanups, check if we're still above the total limit
            calculateTotalSize(); // Recalculate after deletions
            // This value comes from a fresh walk, so files the per-device pass skipped or failed
            // to delete are still counted.
            long currentSize = totalSizeBytes.get();

            // Only perform global cleanup if we're still above the limit
            if (currentSize > SysLogConfiguration.getMaxTotalSizeBytes()) {
                LOGGER.info(String.format(
                        "Total syslogs directory size (%,d bytes) exceeds limit (%,d bytes) — performing global cleanup",
                        currentSize, SysLogConfiguration.getMaxTotalSizeBytes()
                ));
                cleanupByTotalSize();
            } else {
                LOGGER.fine(String.format(
                        "Total syslogs directory size (%,d bytes) is within the limit (%,d bytes) — no cleanup needed",
                        currentSize, SysLogConfiguration.getMaxTotalSizeBytes()
                ));
            }

            long duration = System.currentTimeMillis() - startTime;
            LOGGER.info(String.format("Cleanup cycle completed in %dms. Current total size: %,d bytes",
                    duration, totalSizeBytes.get()));

        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error during cleanup", e);
        }
    }

    /**
     * Deletes this directory's oldest .log files until their combined size is at or below the
     * per-device cap. Example with a 10 GiB cap and three 4 GiB files: 12 GiB is over the cap, so
     * the oldest file is deleted, leaving 8 GiB, and the loop stops with two files left.
     */
    private void cleanupDeviceDirectory(File deviceDir) {
        try {
            String deviceDirName = deviceDir.getName();
            LOGGER.fine("Checking device directory: " + deviceDirName);

            // Not recursive: only .log files directly inside the device directory are counted and
            // can be deleted.
            File[] logFiles = deviceDir.listFiles((dir, name) -> name.endsWith(SysLogConfiguration.LOG_FILE_EXTENSION));
            if (logFiles == null) {
                LOGGER.warning("Failed to list log files in device directory: " + deviceDirName);
                return;
            }

            // Ascending lastModified puts the oldest file at index 0, which is always the next
            // candidate.
            Arrays.sort(logFiles, Comparator.comparingLong(File::lastModified));

            long deviceDirTotalSize = Arrays.stream(logFiles).mapToLong(File::length).sum();
            LOGGER.fine(String.format("Device %s directory: %d files, total size: %,d bytes",
                    deviceDirName, logFiles.length, deviceDirTotalSize));

            int deletedCount = 0;

            LOGGER.info(String.format("Device directory %s size (%,d bytes)", deviceDirName, deviceDirTotalSize));
            // A skipped file is dropped from the array without lowering the size. The loop then
            // moves on to the next oldest file and ends when either the size fits or no files
            // remain.
            while (deviceDirTotalSize > SysLogConfiguration.getMaxDeviceSizeBytes() && logFiles.length > 0) {

                File oldestFile = logFiles[0];
                // The size is read before deleting because File.length returns 0 once the file is
                // gone.
                long fileSize = oldestFile.length();

                boolean safeToDelete = fileLogHandler == null || fileLogHandler.releaseWriterForFile(oldestFile.getAbsolutePath());

                if (!safeToDelete) {
                    LOGGER.warning("Skipping deletion on: " + oldestFile.getAbsolutePath());
                    // Shrinking the array by one is how the loop advances past a file it will not
                    // delete.
                    logFiles = Arrays.copyOfRange(logFiles, 1, logFiles.length);
                    continue;
                }

                if (oldestFile.delete()) {
                    deviceDirTotalSize -= fileSize;
                    totalSizeBytes.addAndGet(-fileSize);
                    deletedCount++;
                    LOGGER.info(String.format("Deleted old log file: %s (size: %,d bytes)",
                            oldestFile.getAbsolutePath(), fileSize));
                } else {
                    LOGGER.warning("Failed to delete file: " + oldestFile.getAbsolutePath());
                    // A failed delete ends the pass for this directory, unlike a refused release.
                    // The directory stays over the cap until the next cycle.
                    break;   // stop at the first failed delete
                }
                logFiles = Arrays.copyOfRange(logFiles, 1, logFiles.length);

            }
            if (deletedCount > 0) {
                LOGGER.info(String.format("Device directory %s: Deleted %d files, Current total size: %,d bytes",
                        deviceDirName, deletedCount, deviceDirTotalSize));
            }

        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error cleaning up device directory: " + deviceDir, e);
        }
    }

    /**
     * Deletes .log files oldest-first across the whole tree until the shared counter drops to the
     * global cap.
     */
    private void cleanupByTotalSize() {
        try {
            File[] allLogFiles;
            try (Stream<Path> stream = Files.walk(Paths.get(baseDirectory))) {
                allLogFiles = stream
                        .filter(Files::isRegularFile)
                        .filter(p -> p.toString().endsWith(SysLogConfiguration.LOG_FILE_EXTENSION))
                        .map(Path::toFile)
                        .sorted(Comparator.comparingLong(File::lastModified))
                        .toArray(File[]::new);
            } catch (IOException e) {
                LOGGER.log(Level.SEVERE, "IO error walking directory tree for global cleanup", e);
                return;
            }

            LOGGER.info("Found " + allLogFiles.length + " total log files for global cleanup");

            int deletedCount = 0;

            for (File file : allLogFiles) {
                // Compared against the shared counter, which is lowered after each deletion, so
                // the loop stops as soon as the total fits and the newer files are never touched.
                if (totalSizeBytes.get() <= SysLogConfiguration.getMaxTotalSizeBytes()) {
                    break;
                }

                long fileSize = file.length();

                // Skipped and undeletable files are passed over and the loop goes on to the next
                // oldest file, whereas the per-device pass stops at its first failed delete.
                boolean safeToDelete = fileLogHandler == null || fileLogHandler.releaseWriterForFile(file.getAbsolutePath());

                if (!safeToDelete) {
                    LOGGER.warning("Skipping deletion on: " + file.getAbsolutePath());
                    continue;
                }

                if (file.delete()) {
                    totalSizeBytes.addAndGet(-fileSize);
                    deletedCount++;
                    LOGGER.info(String.format("Deleted old log file to maintain total size limit: %s (size: %,d bytes)",
                            file.getAbsolutePath(), fileSize));
                } else {
                    LOGGER.warning("Failed to delete file: " + file.getAbsolutePath());
                }
            }

            if (deletedCount > 0) {
                LOGGER.info(String.format("Global cleanup: Deleted %d files, new total size: %,d bytes",
                        deletedCount, totalSizeBytes.get()));
            }

        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error during global cleanup", e);
        }
    }

    /**
     * The flag is set before cancelling so that any run already dispatched returns early. Repeated
     * calls only repeat the cancel, which Timer ignores after the first.
     */
    public void shutdown() {
        LOGGER.info("Initiating LogFileCleanupManager shutdown");
        isShutdown = true;

        if (cleanupTimer != null) {
            cleanupTimer.cancel();
            LOGGER.info("Cleanup timer cancelled");
        }

        LOGGER.info("LogFileCleanupManager shutdown completed");
    }

    /**
     * Returns the last measured total minus deletions made since then. Files written after the
     * last walk are not included until the next cycle.
     */
    public long getTotalSizeBytes() {
        return totalSizeBytes.get();
    }
}
