/*
 * Buffers incoming syslog messages per source IP and appends them as formatted text lines to files
 * under syslogs/<host>/, with one numbered file series per wall-clock hour and a new number
 * started when the current file reaches the size limit. handleMessage queues each message in a
 * per-host queue, and batchWrite drains that queue. A drain happens when the queue reaches the
 * batch threshold, or when the write timer finds that the host's interval has passed. Open writers
 * live in writerCache under "host|yyyy-MM-dd-HH" keys, and writerToFileMap holds each key's path.
 * Per-host ReentrantLocks keep drains and writer eviction for one host apart. Shutdown, also run
 * from a JVM shutdown hook, stops the timers, drains the queues and closes every writer.
 */
package com.talrazo.probe.network.syslog;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Constructing an instance creates the base directory, registers a shutdown hook and starts three
 * timers at once, so no separate start call is needed.
 */
public class HierarchicalFileLogHandler implements SysLogHandler {
    private static final Logger LOGGER = Logger.getLogger("SYSLOG");
    private static final DateTimeFormatter TIMESTAMP_FORMATTER = DateTimeFormatter.ISO_INSTANT;
    /**
     * Hour bucket used in writer keys and file names; closeStaleWriters detects old hours by
     * string equality, so its output must match the pattern getOrCreateWriter formats with.
     */
    private static final DateTimeFormatter HOUR_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd-HH");

    /**
     * One open appending writer per "host|hour" key; on rotation the entry is replaced by a writer
     * for the next numbered file.
     */
    private final ConcurrentHashMap<String, BufferedWriter> writerCache = new ConcurrentHashMap<>();

    /**
     * Incremented once per line written and reported in the shutdown log message.
     */
    private long totalMessagesWritten = 0;

    /**
     * Cumulative counts keyed by host IP, severity and facility, merged once per written line and
     * never reset; logStatistics prints them.
     */
    private final Map<String, Long> messagesByIP = new ConcurrentHashMap<>();
    private final Map<String, Long> messagesBySeverity = new ConcurrentHashMap<>();
    private final Map<String, Long> messagesByFacility = new ConcurrentHashMap<>();

    /**
     * Same keys as writerCache, mapping to the path of the file currently open; the two maps are
     * always updated together so size checks, staleness checks and path lookups see the writer
     * that is in use.
     */
    private final ConcurrentHashMap<String, String> writerToFileMap = new ConcurrentHashMap<>();

    /**
     * Pending messages per host IP in arrival order, filled by handleMessage and emptied by
     * batchWrite.
     */
    private final ConcurrentHashMap<String, ConcurrentLinkedQueue<SysLogMessage>> hostBuffers;

    /**
     * Running count of queued messages per host, compared against the batch and overflow limits;
     * batchWrite sets it back to 0 after each drain.
     */
    private final ConcurrentHashMap<String, AtomicInteger> hostBufferCounts;

    /**
     * Time of the last drain per host; a host missing here defaults to 0, so the write timer
     * treats it as due at its next tick.
     */
    private final ConcurrentHashMap<String, Long> hostLastWriteTimes;

    /**
     * Time of the last received message per host; the cleanup timer evicts hosts whose value is
     * older than the inactivity threshold.
     */
    private final ConcurrentHashMap<String, Long> hostLastActivityTimes;

    /**
     * Per-host lock, created lazily with computeIfAbsent wherever a host's writer or queue is
     * touched.
     */
    private final ConcurrentHashMap<String, ReentrantLock> hostLocks;

    /**
     * Daemon timers, so they do not keep the JVM alive; shutdown cancels all three.
     */
    private java.util.Timer writeTimer;

    private java.util.Timer cleanupTimer;

    private java.util.Timer closeStaleWritersTimer;

    public HierarchicalFileLogHandler() {
        LOGGER.info("Initializing HierarchicalFileLogHandler...");
        // Runs before any writer is opened; a failure is only logged, and createNewWriter still
        // creates each host directory with mkdirs.
        initializeBaseDirectory();

        this.hostBuffers = new ConcurrentHashMap<>();
        this.hostBufferCounts = new ConcurrentHashMap<>();
        this.hostLastWriteTimes = new ConcurrentHashMap<>();
        this.hostLastActivityTimes = new ConcurrentHashMap<>();
        this.hostLocks = new ConcurrentHashMap<>();

        // Ensures queued messages are written and writers closed when the JVM exits normally.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            LOGGER.info("Shutdown hook triggered, closing all writers...");
            shutdown();
        }));

        // Timers start only after every final map field is assigned, because their tasks read
        // those maps from the timer threads.
        startWriteTimer();

        startCleanupTimer();

        startCloseStaleWritersTimer();

        LOGGER.info("HierarchicalFileLogHandler initialized. Base directory: syslogs");
    }

    private void initializeBaseDirectory() {
        try {
            Path baseDir = Paths.get("syslogs");
            if (!Files.exists(baseDir)) {
                Files.createDirectories(baseDir);
                LOGGER.info("Created base directory: " + baseDir.toAbsolutePath());
            } else {
                LOGGER.info("Using existing base directory: " + baseDir.toAbsolutePath());
            }
        } catch (IOException e) {
            LOGGER.log(Level.SEVERE, "Failed to create base directory", e);
            e.printStackTrace();
        }
    }

    private BufferedWriter getOrCreateWriter(String host, String facility, String severity) {
        LocalDateTime now = LocalDateTime.now();
        String hourString = now.format(DateTimeFormatter.ofPattern("yyyy-MM-dd-HH"));
        String key = host + "|" + hourString;

        BufferedWriter writer = writerCache.get(key);
        if (writer == null) {
            writer = createNewWriter(host, hourString, key);
        } else {
            // Without a recorded path no size check is possible, so the cached writer is returned
            // as is.
            String currentFileName = writerToFileMap.get(key);
            if (currentFileName != null) {
                File currentFile = new File(currentFileName);
                // Rotate once the current file reaches 10 MB
                if (currentFile.exists() && currentFile.length() >= 10485760L) {
                    // Both map entries are removed before createNewWriter runs, so it can register
                    // the next file's writer under the same key.
                    try {
                        writer.close();
                        writerCache.remove(key);
                        writerToFileMap.remove(key);
                        LOGGER.info("File " + currentFileName + " reached size limit (" + currentFile.length() + " bytes), creating new file");
                        writer = createNewWriter(host, hourString, key);
                    } catch (IOException e) {
                        LOGGER.log(Level.SEVERE, "Error closing writer for rotation: " + key, e);
                        e.printStackTrace();
                    }
                }
            }
        }
        return writer;
    }

    private BufferedWriter createNewWriter(String host, String hourString, String key) {
        try {
            String dirPath = String.format("%s/%s", "syslogs", host);
            File dir = new File(dirPath);
            if (!dir.exists()) {
                dir.mkdirs();
                LOGGER.info("Created directory: " + dirPath);
            }

            // Find the next available file number
            int fileNumber = 1;
            String fileName;
            File logFile;
            do {
                // Names look like syslogs/<host>/<hour>-01.log; %02d pads numbers below 10 to two
                // digits.
                fileName = String.format("%s/%s-%02d.log", dirPath, hourString, fileNumber);
                logFile = new File(fileName);

                // If file exists, check if it's under the size limit
                if (logFile.exists()) {
                    LOGGER.info("Checking existing file: " + fileName + " (size: " + logFile.length() + " bytes)");
                }
                // Incremented before the loop test, so after the loop fileNumber is one past the
                // file chosen. If -01 and -02 are full and -03 is absent, the loop stops at 4 and
                // opens -03, and the log line reports 4 - 1 = 3.
                fileNumber++;
            } while (logFile.exists() && logFile.length() >= 10485760L);

            // If we get here, either the file doesn't exist or it's under the size limit
            String logMessage;
            // An existing file found here is under the limit and will be appended to, not
            // truncated.
            if (logFile.exists()) {
                logMessage = "Opened log file: ";
            } else {
                logMessage = "Created new log file: ";
            }

            // Append mode lets a partly filled file from an earlier run or rotation continue to
            // grow.
            BufferedWriter writer = new BufferedWriter(new FileWriter(fileName, true));
            writerCache.put(key, writer);
            writerToFileMap.put(key, fileName);
            logMessage += fileName + " (file number: " + (fileNumber - 1) + ")";
            LOGGER.info(logMessage);
            return writer;
        } catch (IOException e) {
            LOGGER.log(Level.SEVERE, "Error creating log file for " + key, e);
            e.printStackTrace();
            // A null return makes writeMessageToFile throw an IOException, which batchWrite counts
            // as a failed attempt.
            return null;
        }
    }

    private String formatMessage(SysLogMessage message) {
        StringBuilder sb = new StringBuilder();
        // The line layout is "<ISO instant> <ip> <severity> (<facility>): " followed by the
        // optional process part and the message text.
        sb.append(TIMESTAMP_FORMATTER.format(message.getTimestamp())).append(" ");
        sb.append(message.getHostIp()).append(" ");
        sb.append(message.getSeverity()).append(" ")
          .append("(").append(message.getFacility()).append("): ");

        // With process "sshd" and pid 42 the prefix becomes "sshd[42]: ". A pid of 0 or less gives
        // "sshd: ", and a null or empty process name adds nothing before the message.
        if (message.getProcessName() != null && !message.getProcessName().isEmpty()) {
            sb.append(message.getProcessName());
            if (message.getProcessId() > 0) {
                sb.append("[").append(message.getProcessId()).append("]: ");
            } else {
                sb.append(": ");
            }
        }

        sb.append(message.getMessage());
        return sb.toString();
    }

    private void startWriteTimer() {
        writeTimer = new java.util.Timer("HierarchicalFileLogHandlerWriteTimer", true);
        // The first run comes one interval after start, then the task repeats at that fixed rate.
        writeTimer.scheduleAtFixedRate(new java.util.TimerTask() {
            @Override
            public void run() {
                long currentTime = System.currentTimeMillis();

                // Iterating a ConcurrentHashMap key set tolerates hosts being added or removed
                // during the loop. A host drained recently by the threshold path is skipped; with
                // a 1000 ms interval and a drain 400 ms ago, it waits for a later tick.
                for (String host : hostBuffers.keySet()) {
                    Long lastWriteTime = hostLastWriteTimes.getOrDefault(host, 0L);
                    if (currentTime - lastWriteTime >= SysLogConfiguration.getBatchWriteIntervalMs()) {
                        batchWrite(host);
                    }
                }
            }
        }, SysLogConfiguration.getBatchWriteIntervalMs(), SysLogConfiguration.getBatchWriteIntervalMs());
    }

    private void startCleanupTimer() {
        cleanupTimer = new java.util.Timer("HierarchicalFileLogHandlerCleanupTimer", true);
        cleanupTimer.scheduleAtFixedRate(new java.util.TimerTask() {
            @Override
            public void run() {
                long currentTime = System.currentTimeMillis();

                // A host with no activity entry defaults to 0 and is therefore evicted on the next
                // tick.
                for (String host : hostBuffers.keySet()) {
                    Long lastActivityTime = hostLastActivityTimes.getOrDefault(host, 0L);
                    if (currentTime - lastActivityTime >= SysLogConfiguration.getBufferInactiveThresholdMs()) {
                        // Eviction first drains any pending messages, so inactivity alone does not
                        // discard queued data.
                        cleanupHostBuffer(host);
                    }
                }
            }
        }, SysLogConfiguration.getBufferCleanupIntervalMs(), SysLogConfiguration.getBufferCleanupIntervalMs());
    }

    private void startCloseStaleWritersTimer() {
        this.closeStaleWritersTimer = new Timer("SyslogCloseStaleWritersTimer", true);
        // The same value is used as the initial delay and as the period.
        long intervalMs = SysLogConfiguration.getCloseStaleWritersIntervalMs();

        this.closeStaleWritersTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                closeStaleWriters();
            }
        }, intervalMs, intervalMs);

        LOGGER.info("Close stale writers timer started with interval: " + intervalMs + " ms");
    }

    /**
     * Two triggers for closing a stale writer:
     *   Old hour  — key's hour segment ≠ current hour; rotation moved on to new files.
     *   Deleted on disk — the file was removed externally.
     *       We close the writer when the file is gone so the file descriptor is
     *       released.
     */
    private void closeStaleWriters() {
        LOGGER.info("Closed stale writer for old hour rotation: ");
        // Any key whose hour segment differs from this string is treated as an old hour, whether
        // it is earlier or later.
        String currentHourString = LocalDateTime.now().format(HOUR_FORMAT);

        // The copy lets entries be removed during the loop; writers opened after the copy are
        // checked on the next tick.
        Map<String, String> snapshot = new HashMap<>(writerToFileMap);
        for (Map.Entry<String, String> entry : snapshot.entrySet()) {
            String key      = entry.getKey();
            String filePath = entry.getValue();

            // The limit of 2 splits only at the first '|', so the hour segment stays whole.
            String[] parts = key.split("\\|", 2);
            if (parts.length < 2) continue;

            String host       = parts[0];
            String hourInKey  = parts[1];

            boolean isOldHour      = !hourInKey.equals(currentHourString);
            boolean isDeletedOnDisk = !new File(filePath).exists();

            if (!isOldHour && !isDeletedOnDisk) continue;

            LOGGER.info("Stale writer found: " + filePath +
                "| isOldHour : " + isOldHour + "| isDeletedOnDisk : "+ isDeletedOnDisk);
            // Holding the host lock keeps a drain for this host from writing through the writer
            // while it is being closed.
            ReentrantLock hostLock = hostLocks.computeIfAbsent(host, k -> new ReentrantLock());
            hostLock.lock();
            try {
                // Removing from both maps before closing makes the next getOrCreateWriter open a
                // fresh writer, not reuse a closed one.
                BufferedWriter writer = writerCache.remove(key);
                writerToFileMap.remove(key);
                if (writer != null) {
                    try {
                        // Skip flushing a writer whose file no longer exists;
                        // close() alone releases the file descriptor.
                        if (!isDeletedOnDisk) {
                            writer.flush();
                        }
                        writer.close();
                        if (isOldHour) {
                            LOGGER.info("Closed stale writer for old hour rotation: " + key);
                        } else {
                            LOGGER.info("Released stale FD for externally deleted file — disk space now reclaimed: " + filePath);
                        }
                    } catch (IOException e) {
                        LOGGER.log(Level.WARNING, "Error closing stale writer for key: " + key, e);
                    }
                }
            } finally {
                hostLock.unlock();
            }
        }
    }

    /**
     * Closes and evicts the writer for the given file path.
     */
    public boolean releaseWriterForFile(String targetFilePath) {
        try {
            String canonicalTarget = new File(targetFilePath).getCanonicalPath();
            String keyToRelease = null;

            // Linear scan over open writers; only the first matching key is released.
            for (Map.Entry<String, String> entry : writerToFileMap.entrySet()) {
                String canonicalCached = new File(entry.getValue()).getCanonicalPath();
                if (canonicalCached.equals(canonicalTarget)) {
                    keyToRelease = entry.getKey();
                    break;
                }
            }

            // When no writer has this path, nothing is closed and the method still returns true;
            // false comes only from a failure to resolve a path.
            if (keyToRelease != null) {
                // The host is the part of the key before the first '|', needed to take the same
                // lock that batchWrite uses.
                String host = keyToRelease.split("\\|")[0];
                ReentrantLock hostLock = hostLocks.computeIfAbsent(host, k -> new ReentrantLock());
                hostLock.lock();
                try {
                    BufferedWriter writer = writerCache.remove(keyToRelease);
                    writerToFileMap.remove(keyToRelease);

                    if (writer != null) {
                        try {
                            writer.flush();
                            writer.close();
                            LOGGER.info("Released file descriptor before deletion: " + targetFilePath);
                        } catch (IOException e) {
                            LOGGER.log(Level.WARNING, "Error closing writer before file deletion: " + targetFilePath, e);
                        }
                    }
                } finally {
                    hostLock.unlock();
                }
            }
            return true;
        } catch (IOException e) {
            LOGGER.log(Level.WARNING, "Error resolving canonical path for writer release: " + targetFilePath, e);
            return false;
        }
    }

    private void cleanupHostBuffer(String host) {
        // Uses get rather than computeIfAbsent, so a host with no lock entry is left untouched.
        ReentrantLock hostLock = hostLocks.get(host);
        if (hostLock != null) {
            hostLock.lock();
            try {
                if (!hostBuffers.get(host).isEmpty()) {
                    // batchWrite takes the same ReentrantLock again; reentrancy lets this thread
                    // proceed without deadlock.
                    batchWrite(host);
                }
                // All per-host state goes, including the lock, and a later message recreates it.
                // Open writers stay in writerCache until closeStaleWriters or shutdown closes
                // them.
                hostBuffers.remove(host);
                hostBufferCounts.remove(host);
                hostLastWriteTimes.remove(host);
                hostLastActivityTimes.remove(host);
                hostLocks.remove(host);
                LOGGER.info("Cleaned up buffer for inactive host: " + host);
            } finally {
                hostLock.unlock();
            }
        }
    }

    @Override
    public void handleMessage(SysLogMessage message) {
        try {
            String sourceIp = message.getHostIp();

            // A null or blank IP is queued under the "unknown" bucket key.
            if (sourceIp == null || sourceIp.trim().isEmpty()) {
                sourceIp = "unknown";
                LOGGER.fine("Using default IP for message: " + sourceIp);
            }

            // Activity is stamped before queueing, so the cleanup timer does not see a host that
            // is receiving messages as idle.
            hostLastActivityTimes.put(sourceIp, System.currentTimeMillis());

            ConcurrentLinkedQueue<SysLogMessage> buffer = hostBuffers.computeIfAbsent(
                sourceIp, k -> new ConcurrentLinkedQueue<>());
            AtomicInteger count = hostBufferCounts.computeIfAbsent(
                sourceIp, k -> new AtomicInteger(0));

            buffer.offer(message);
            int currentCount = count.incrementAndGet();

            // Reaching the threshold drains synchronously on the caller's thread, which blocks
            // while another thread holds this host's lock.
            if (currentCount >= SysLogConfiguration.getBatchWriteThreshold()) {
                batchWrite(sourceIp);
            }

            if (currentCount > SysLogConfiguration.getMaxBufferSizePerHost()) {
                LOGGER.warning("Buffer size limit exceeded for host " + sourceIp + ". Dropping oldest messages.");
                // Drops the oldest queued messages until the count is back at the limit; with a
                // limit of 1000 and a count of 1003, three messages are polled.
                while (count.get() > SysLogConfiguration.getMaxBufferSizePerHost()) {
                    buffer.poll();
                    count.decrementAndGet();
                }
            }
        } catch (Exception e) {
            // Any failure is logged and swallowed, so the caller never sees an exception from
            // buffering.
            LOGGER.log(Level.SEVERE, "Error buffering message", e);
            e.printStackTrace();
        }
    }

    private void batchWrite(String host) {
        // computeIfAbsent also creates a lock for a host that cleanup has just evicted.
        ReentrantLock hostLock = hostLocks.computeIfAbsent(host, k -> new ReentrantLock());
        hostLock.lock();
        try {
            ConcurrentLinkedQueue<SysLogMessage> buffer = hostBuffers.get(host);
            // Returning inside try still runs the finally block, so the lock is released.
            if (buffer == null || buffer.isEmpty()) {
                return;
            }

            AtomicInteger count = hostBufferCounts.get(host);
            if (count == null) {
                return;
            }
            boolean writeSuccess = false;
            int retryCount = 0;

            // At most two attempts. A message whose write threw was already polled and is not
            // requeued, so a retry resumes with the next one; after the second failure the rest of
            // the queue is cleared.
            while (!writeSuccess && retryCount < 2) {
                try {
                    while (!buffer.isEmpty()) {
                        SysLogMessage message = buffer.poll();
                        if (message != null) {
                            writeMessageToFile(message);
                        }
                    }
                    writeSuccess = true;
                } catch (Exception e) {
                    retryCount++;
                    if (retryCount >= 2) {
                        LOGGER.severe("Failed to write messages for host " + host + " after retry. Dropping messages.");
                        buffer.clear();
                    } else {
                        LOGGER.warning("Failed to write messages for host " + host + ". Retrying in " + SysLogConfiguration.getWriteRetryDelayMs() + "ms");
                        try {
                            // Sleeps while holding the host lock, so other drains and evictions
                            // for this host wait out the delay.
                            Thread.sleep(SysLogConfiguration.getWriteRetryDelayMs());
                        } catch (InterruptedException ie) {
                            // Restores the interrupt flag and stops retrying; messages not yet
                            // polled stay queued for a later drain.
                            Thread.currentThread().interrupt();
                            break;
                        }
                    }
                }
            }

            // The counter is reset and the drain time stamped whatever the outcome, so the write
            // timer waits a full interval before draining this host again.
            count.set(0);
            hostLastWriteTimes.put(host, System.currentTimeMillis());

            if (writeSuccess) {
                // Statistics are logged only after a drain that wrote every message.
                logStatistics();
            }
        } finally {
            hostLock.unlock();
        }
    }

    private void writeMessageToFile(SysLogMessage message) throws IOException {
        LocalDateTime messageTime = LocalDateTime.ofInstant(message.getTimestamp(), ZoneId.systemDefault());
        String hourString = HOUR_FORMAT.format(messageTime);

        // The writer is chosen by the message's own host IP and the current wall-clock hour, and
        // may rotate to a new file first.
        BufferedWriter writer = getOrCreateWriter(message.getHostIp(), message.getFacility(), message.getSeverity());

        if (writer != null) {
            String formattedMessage = formatMessage(message);
            writer.write(formattedMessage);
            writer.newLine();
            // Flushing after every line keeps the file length seen by the size check in
            // getOrCreateWriter in step with what has been written.
            writer.flush();

            totalMessagesWritten++;

            messagesByIP.merge(message.getHostIp(), 1L, Long::sum);
            messagesBySeverity.merge(message.getSeverity(), 1L, Long::sum);
            messagesByFacility.merge(message.getFacility(), 1L, Long::sum);
        } else {
            // The exception makes batchWrite retry or drop the batch, not skip this message
            // silently.
            throw new IOException("Failed to get writer for message from " + message.getHostIp());
        }
    }

    private void logStatistics() {
        // Log statistics for IP
        for (String ip : messagesByIP.keySet()) {
            StringBuilder sb = new StringBuilder();
            sb.append("Host=").append(ip);
            sb.append(" | TotalMessagesWritten=").append(messagesByIP.get(ip));

            sb.append(" | BySeverity=");
            messagesBySeverity.forEach((sev, count) -> sb.append(sev).append(":").append(count).append(","));
            // Removes the trailing comma left by the last forEach append; the isEmpty guard keeps
            // the label text intact when no counts exist.
            if (!messagesBySeverity.isEmpty()) sb.setLength(sb.length() - 1);

            sb.append(" | ByFacility=");
            messagesByFacility.forEach((fac, count) -> sb.append(fac).append(":").append(count).append(","));
            if (!messagesByFacility.isEmpty()) sb.setLength(sb.length() - 1);

            LOGGER.info(sb.toString());
        }
    }

    public void shutdown() {
        LOGGER.info("Shutting down HierarchicalFileLogHandler...");

        // Cancelling first stops new timer ticks from starting during the final drain; a tick
        // already running is not awaited.
        if (writeTimer != null) {
            writeTimer.cancel();
        }

        if (cleanupTimer != null) {
            cleanupTimer.cancel();
        }

        if (closeStaleWritersTimer != null) {
            closeStaleWritersTimer.cancel();
        }

        for (String host : hostBuffers.keySet()) {
            ReentrantLock hostLock = hostLocks.computeIfAbsent(host, k -> new ReentrantLock());
            if (hostLock != null) {
                // Takes the host lock, and batchWrite then reenters the same ReentrantLock.
                hostLock.lock();
                try {
                    if (!hostBuffers.get(host).isEmpty()) {
                        LOGGER.info("Writing remaining messages for host: " + host);
                        batchWrite(host);
                    }
                } finally {
                    hostLock.unlock();
                }
            }
        }

        // Per-host state is cleared only after every queue has been drained.
        hostBuffers.clear();
        hostBufferCounts.clear();
        hostLastWriteTimes.clear();
        hostLastActivityTimes.clear();
        hostLocks.clear();

        // BufferedWriter.close flushes pending output before closing; a failure on one writer is
        // logged and the loop goes on to the next.
        for (Map.Entry<String, BufferedWriter> entry : writerCache.entrySet()) {
            try {
                entry.getValue().close();
                LOGGER.fine("Closed writer for: " + entry.getKey());
            } catch (IOException e) {
                LOGGER.log(Level.WARNING, "Error closing writer for: " + entry.getKey(), e);
            }
        }
        writerCache.clear();
        writerToFileMap.clear();

        LOGGER.info("HierarchicalFileLogHandler shutdown complete. Total messages written: " + totalMessagesWritten);
    }

    public long getTotalMessagesWritten() {
        // Counts lines written since construction; updated by drain threads.
        return totalMessagesWritten;
    }

    public String getBaseDirectory() {
        // Relative path, resolved against the process working directory, matching the one used for
        // directory and file creation.
        return "syslogs";
    }
}
