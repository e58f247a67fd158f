/*
 * Saves thread dumps, fetched through NCMAPIClient, into a ThreadDump folder under the logs
 * folder, either on demand or on a repeating schedule. manageThreadDump dispatches on a config's
 * ACTION to scheduling, stopping, cleanup or an immediate save, and the scheduled task's run
 * simply calls saveThreadDump. The single static ScheduledFuture is the only shared state, so one
 * repeating task is tracked at a time. printThreadCheckLog is also called by the other collectors
 * to mark when their work starts and ends, with the thread id and time.
 */
package com.talrazo.probe.ncm.datacollection;

import com.manageengine.eum.util.EUMLog;
import com.talrazo.probe.ncm.util.NCMAPIClient;
import com.talrazo.probe.ncm.util.NCMLogger;
import com.talrazo.probe.network.datacollection.NetworkConstants;
import com.talrazo.probe.network.startup.NetworkObjectHolder;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Date;
import java.util.concurrent.ScheduledFuture;

import org.json.JSONObject;

public class OpmThreadDumpCollector implements Runnable {
    /**
     * Null until the first ENABLE. It is not reset to null on cancel, so isCancelled decides
     * whether a new schedule is created.
     */
    private static ScheduledFuture threadDumpSF = null;
    private static final String THREAD_DUMP_FOLDER_PATH  = NetworkConstants.LOGS_FOLDER + File.separator + "ThreadDump";

    @Override
    public void run() {
        saveThreadDump();
    }

    public static String saveThreadDump() {
        String fileName = "";
        try {
            printThreadCheckLog("OpmThreadDumpCollector begins");
            File folder = new File(THREAD_DUMP_FOLDER_PATH);
            // mkdir creates only the last folder level. If the logs folder itself is missing,
            // creation fails and the save is skipped with an empty name returned.
            if (!folder.exists()) {
                boolean isCreated = folder.mkdir();
                if (!isCreated) {
                    NCMLogger.log("[OpmThreadDumpCollector] : ThreadDump directory not created | skipped saving ThreadDump");
                    printThreadCheckLog("OpmThreadDumpCollector ends");
                    return fileName;
                }
                NCMLogger.log("[OpmThreadDumpCollector] : ThreadDump Folder created - " + THREAD_DUMP_FOLDER_PATH);
            }
            Long currentTime = System.currentTimeMillis();
            Date date = new Date(currentTime);
            // The millisecond value sits between the first and second underscores, which is the
            // part getFileTimestamp parses back. The Date text after it is for readability only.
            fileName = "ThreadDump_" + currentTime + "_" + date;
            String filePath = THREAD_DUMP_FOLDER_PATH + File.separator + fileName;
            Path path = Paths.get(filePath);
            NCMAPIClient client = new NCMAPIClient();
            String content = client.getThreadDump();
            // fileName is already set here, so the name is returned even when fetching or writing
            // the dump throws.
            Files.write(path, content.getBytes());
            NCMLogger.log("[OpmThreadDumpCollector] : Saved ThreadDump : " + filePath);
            printThreadCheckLog("OpmThreadDumpCollector ends");
        } catch (Exception e) {
            NCMLogger.log("[OpmThreadDumpCollector] : Exception occurred in saveThreadDump", e);
        }
        return fileName;
    }

    public static String manageThreadDump(JSONObject config) {
        String fileName = "";
        try {
            // A missing ACTION yields an empty string and falls to the default branch.
            // Upper-casing makes the match case-insensitive.
            String action = config.optString("ACTION").toUpperCase();
            switch (action) {
                case "ENABLE":
                    scheduleThreadDump(config);
                    break;
                case "DISABLE":
                    stopThreadDump();
                    break;
                case "CLEAR":
                    cleanupThreadDumpFiles(config);
                    break;
                case "SAVENOW":
                    fileName = saveThreadDump();
                    break;
                default:
                    NCMLogger.log("[OpmThreadDumpCollector] : Invalid action received : " + action);
                    break;
            }
        } catch (Exception e) {
            NCMLogger.log("[OpmThreadDumpCollector] : Exception occurred in manageThreadDump : ", e);
        }
        return fileName;
    }


    private static void cleanupThreadDumpFiles(JSONObject config) {
        try {
            // TIME defaults to 0, which deletes every file. Otherwise a file goes when its parsed
            // timestamp is older; with TIME 5000, ThreadDump_4000_x is deleted and
            // ThreadDump_6000_x is kept.
            Long timestamp = config.optLong("TIME");
            File threadDumpFolder = new File(THREAD_DUMP_FOLDER_PATH);
            if (!threadDumpFolder.exists() || !threadDumpFolder.isDirectory()) {
                NCMLogger.log("[OpmThreadDumpCollector] : ThreadDump directory does not exist");
                return;
            }
            File[] files = threadDumpFolder.listFiles();
            // listFiles returns null on an I/O error. An empty folder gives an empty array, and
            // the loop then does nothing.
            if (files == null) {
                NCMLogger.log("[TaskListHandler] : ThreadDump directory is empty.");
                return;
            }
            for (File file : files) {
                if (file.isFile() && (timestamp == 0L || getFileTimestamp(file.getName()) < timestamp)) {
                    if (file.delete()) {
                        NCMLogger.log("[OpmThreadDumpCollector] : Deleted file : " + file.getName());
                    } else {
                        NCMLogger.log("[OpmThreadDumpCollector] : Failed to delete file : " + file.getName());
                    }
                }
            }
        } catch (Exception e) {
            NCMLogger.log("[OpmThreadDumpCollector] : Exception occurred in clearThreadDumpFiles : ", e);
        }
    }

    private static long getFileTimestamp(String name) {
        try {
            String[] parts = name.split("_");
            // A name without an underscore gives 0, as does an unparsable second part. Such files
            // are deleted by any positive TIME.
            if (parts.length <= 1) {
                return 0L;
            }
            return Long.valueOf(parts[1]);
        } catch (Exception e) {
            NCMLogger.log("[OpmThreadDumpCollector] : Exception occurred in getFileTimestamp : ", e);
            return 0L;
        }
    }

    private static void scheduleThreadDump(JSONObject config) {
        try {
            // The default interval is one hour in milliseconds, and 60000 ms is passed as the
            // initial delay.
            Long interval = config.optLong("INTERVAL", 1 * 60 * 60 * 1000l);
            // A repeated ENABLE while a schedule is active keeps the existing task and ignores the
            // new INTERVAL.
            if (threadDumpSF == null || threadDumpSF.isCancelled()) {
                threadDumpSF = NetworkObjectHolder.getScheduler().scheduleTask(new OpmThreadDumpCollector(), 1 * 60 * 1000l, interval);
                NCMLogger.log("[OpmThreadDumpCollector] : OpmThreadDumpCollector scheduled with initial delay : 60secs and interval : " + interval + "ms");
            } else {
                NCMLogger.log("[OpmThreadDumpCollector] : OpmThreadDumpCollector is running");
            }
        } catch (Exception e) {
            NCMLogger.log("[OpmThreadDumpCollector] : Exception occurred in enableThreadDump : ", e);
        }
    }

    private static void stopThreadDump() {
        try {
            if (threadDumpSF != null && !threadDumpSF.isCancelled()) {
                // Passing false lets a dump already in progress finish.
                threadDumpSF.cancel(false);
                NCMLogger.log("[OpmThreadDumpCollector] : OpmThreadDumpCollector stopped");
            } else {
                NCMLogger.log("[OpmThreadDumpCollector] : OpmThreadDumpCollector is not running");
            }
        } catch (Exception e) {
            NCMLogger.log("[OpmThreadDumpCollector] : Exception occurred in enableThreadDump : ", e);
        }
    }

    /**
     * Logs the operation, the current thread id and the epoch milliseconds to the NETWORK_THREAD
     * log, so begin and end pairs can be matched per thread.
     */
    public static void printThreadCheckLog(String operation){
        EUMLog.log("NETWORK_THREAD", "[OpmThreadDumpCollector] : Thread check - "+operation+" - ThreadId - "+Thread.currentThread().getId() + " - Time - "+System.currentTimeMillis());
    }
}
