/*
 * Holds per-parent lists of discovered child monitor keys and hands them out a slice at a time,
 * mirroring each list to a JSON file so pending work survives a restart. setDiscoveryMonitors
 * records a new list in the shared map and writes its file. getDiscoveryMonitors takes up to
 * interval × limit keys per call, then rewrites the file with the remainder or deletes it once
 * drained. The singleton's constructor reloads those files into the map on the first getInstance,
 * while isScheduleDiscovery separately lets one caller per monitor start discovery in the hour
 * matching its start time.
 */
package com.talrazo.poller.vmware.discovery;

import com.manageengine.eum.agent.util.ObjectHolder;
import com.manageengine.eum.util.EUMLog;
import com.manageengine.eum.util.Util;
import com.manageengine.eum.vservers.util.VMWareConfigUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class VMwareBatchDiscovery {

    /**
     * A parent's entry is removed while a batch is cut and is put back only if keys remain, so an
     * absent entry means nothing is pending for that type and key.
     */
    private static final ConcurrentHashMap<DiscoveryMonitorKey,JSONObject> CACHED_DISCOVERY_MONITORS = new ConcurrentHashMap<>();

    /**
     * Keyed by the monitor key string alone, without its type; holds the agent clock time at which
     * discovery was last granted.
     */
    private static final ConcurrentHashMap<String, Long> LAST_DISCOVERY_TIME = new ConcurrentHashMap<>();

    /**
     * Each file is named by DiscoveryMonitorKey.toString plus the suffix, e.g. VCENTER-abc.json,
     * and holds a JSON object whose keys are the pending child values.
     */
    private static final String BATCH_DISCOVERY_FOLDER_PATH = System.getProperty("eum.home") + File.separator + "temp" + File.separator + "vmware" + File.separator + "batchDiscovery";
    private static final String BATCH_DISCOVERY_FILE_SUFFIX = ".json";

    public enum MONITOR_TYPES{
        VCENTER,VMWAREESX
    }

    /**
     * Read once from configuration when the singleton is built; the batch size per call is this
     * value times the poll interval.
     */
    private static int batchLimitPerMinute;

    private VMwareBatchDiscovery()
    {
        batchLimitPerMinute = VMWareConfigUtil.getDiscoveryBatchLimit();
        Path directory = Paths.get(BATCH_DISCOVERY_FOLDER_PATH);
        // A freshly created directory has nothing to reload, so files are read only when it
        // already existed; a failed create is just logged.
        if (Files.notExists(directory)) {
            try {
                Files.createDirectories(directory);
                log("Creating batch discovery directory");
            } catch (Exception exception) {
                log("Exception while creating batch discovery directory",exception);
            }
        } else {
            File discoveryFileDirectory = new File(BATCH_DISCOVERY_FOLDER_PATH);
            File[] files = discoveryFileDirectory.listFiles();
            log("Initiated reading of discovery files");
            if (files != null) {
                for (File file : files ) {
                    // Lines are concatenated without newlines, which suits the single-line JSON
                    // written here; a file that fails to parse or whose name maps to no key is
                    // logged and skipped, leaving the others loaded.
                    if (file.isFile() && file.getName().endsWith(BATCH_DISCOVERY_FILE_SUFFIX)) {
                        StringBuilder content = new StringBuilder();
                        try(BufferedReader reader = new BufferedReader(new FileReader(file.getPath()))) {
                            String line;
                            while ((line = reader.readLine()) != null) {
                                content.append(line);
                            }
                            JSONObject childMonitorsPrimaryValues =  new JSONObject(content.toString());
                            CACHED_DISCOVERY_MONITORS.put(getDiscoveryMonitorKey(file),childMonitorsPrimaryValues);
                        } catch (Exception exception) {
                            log("Error while reading discovery file - " + file.getName(),exception);
                        }
                    }
                }
            }
            else {
                log("No discovery files to read");
            }
            log("Completed the reading of discovery files");
        }
    }


    private static final class InstanceHolder{
        /**
         * Holder idiom: the JVM builds INSTANCE once, on the first getInstance call, and class
         * initialisation publishes it to all threads.
         */
        private static final VMwareBatchDiscovery INSTANCE = new VMwareBatchDiscovery();
    }

    public static VMwareBatchDiscovery getInstance(){
        return InstanceHolder.INSTANCE;
    }

    /**
     * Dispatch discovered monitors from local cache in batches for each collection cycle
     */
    public JSONObject getDiscoveryMonitors(MONITOR_TYPES monitorType, String parentMonitorKey, int resourcePollInterval) {
        log("Preparing to dispatch batch discovery monitors for " + monitorType + "  monitor key : " +  parentMonitorKey);
        // Example: an interval of 5 and a limit of 100 give 500 keys per call; a zero or negative
        // product takes no keys.
        int batch = (resourcePollInterval * batchLimitPerMinute);
        DiscoveryMonitorKey discoveryMonitorKey = new DiscoveryMonitorKey(monitorType,parentMonitorKey);
        // Because the entry is removed first, a second caller for the same key sees no entry until
        // the remainder is put back.
        JSONObject childMonitorsPrimaryValues = CACHED_DISCOVERY_MONITORS.remove(discoveryMonitorKey);
        JSONObject result = new JSONObject();
        if(childMonitorsPrimaryValues != null) {
            // Keys are copied to a list so that removing them from the JSON object leaves the
            // collection being iterated untouched; values are empty strings and only keys carry
            // data.
            Iterator<String> keys = new ArrayList<>(childMonitorsPrimaryValues.keySet()).iterator();
            // Counts from 1 to batch inclusive, so at most batch keys move into result, fewer if
            // the list runs out.
            for (int iterator = 1; iterator <= batch && keys.hasNext(); iterator++) {
                String key = keys.next();
                result.put(key, "");
                childMonitorsPrimaryValues.remove(key);
            }
            // Drained entries are not put back in the map, and a failed delete is not logged.
            if(childMonitorsPrimaryValues.isEmpty()) {
                String discoveryFileName = getDiscoveryFileName(discoveryMonitorKey);
                File discoveryFile = new File(BATCH_DISCOVERY_FOLDER_PATH + File.separator + discoveryFileName);
                log("Dispatched all discovery monitors for " + monitorType + "  monitor key : " + parentMonitorKey + " deleting discovery file : " + discoveryFileName);
                if(discoveryFile.delete()) {
                    log("Deleted discovery file : " + discoveryFileName);
                }
            } else {
                // The remainder returns to the map before the file is rewritten, so a write
                // failure affects only the file copy, not the in-memory list.
                CACHED_DISCOVERY_MONITORS.put(discoveryMonitorKey,childMonitorsPrimaryValues);
                String discoveryFileName = getDiscoveryFileName(discoveryMonitorKey);
                log("Storing batch discovery file after batch retrieval for monitor key : " + parentMonitorKey + " type : " + monitorType);
                try(FileWriter fileWriter = new FileWriter(BATCH_DISCOVERY_FOLDER_PATH + File.separator + discoveryFileName)) {
                    fileWriter.write(childMonitorsPrimaryValues.toString());
                    log("Stored batch discovery file after batch retrieval for monitor key : " + parentMonitorKey + " type : " + monitorType);
                } catch (Exception exception) {
                    log("Error encountered while writing the discovery file after retrieving the batch - " + monitorType + "  monitor key : " + parentMonitorKey + " file : " + discoveryFileName,exception);
                }
            }
        }
        // When no entry is cached, the returned object is empty.
        log("Dispatched batch discovery monitors for " + monitorType + "  monitor key : " +  parentMonitorKey);
        return result;
    }

    public void setDiscoveryMonitors(MONITOR_TYPES monitorType, String parentMonitorKey, LinkedList<String> childMonitorsPrimaryValueList) {
        JSONObject childMonitorsPrimaryValues = new JSONObject();
        // Duplicate values in the list collapse to one key.
        for (String childValue : childMonitorsPrimaryValueList) {
            childMonitorsPrimaryValues.put(childValue, "");
        }
        DiscoveryMonitorKey discoveryMonitorKey = new DiscoveryMonitorKey(monitorType,parentMonitorKey);
        // If a list is already cached for this type and key, the new list is dropped and no file
        // is written. An empty list is still stored and written, and the next get drains it.
        JSONObject previousValue = CACHED_DISCOVERY_MONITORS.putIfAbsent(discoveryMonitorKey, childMonitorsPrimaryValues);
        if (previousValue == null) {
            log("Storing batch discovery for monitor key : " + parentMonitorKey + " type : " + monitorType + " JSON : " + childMonitorsPrimaryValues);
            String discoveryFileName = getDiscoveryFileName(discoveryMonitorKey);
            try (FileWriter fileWriter = new FileWriter(BATCH_DISCOVERY_FOLDER_PATH + File.separator + discoveryFileName)) {
                fileWriter.write(childMonitorsPrimaryValues.toString());
                log( "Stored batch discovery file for monitor key : " + parentMonitorKey + " type : " + monitorType + " file : " + discoveryFileName);
            } catch (Exception exception) {
                log("An error occurred while writing the discovered monitors to a file - " + monitorType+ " monitor key : " + parentMonitorKey + " file : " +  discoveryFileName, exception);
            }
        }
    }

    private DiscoveryMonitorKey getDiscoveryMonitorKey(File discoveryFile) {
        String fileName = discoveryFile.getName();
        // Reverses getDiscoveryFileName: strip the extension, then split at the first dash only,
        // so keys may contain dashes. Example: VMWAREESX-host-12.json gives VMWAREESX and host-12.
        // An unknown type prefix or a missing dash throws, which the constructor catches.
        String discoveryFileName = fileName.substring(0, fileName.lastIndexOf('.'));
        String[] discoveryFileNameArray = discoveryFileName.split(String.valueOf('-'), 2);
        MONITOR_TYPES monitorType = MONITOR_TYPES.valueOf(discoveryFileNameArray[0]);
        String monitorKey = discoveryFileNameArray[1];
        return new DiscoveryMonitorKey(monitorType,monitorKey);
    }

    private String getDiscoveryFileName(DiscoveryMonitorKey discoveryMonitorKey) {
        return discoveryMonitorKey + BATCH_DISCOVERY_FILE_SUFFIX;
    }

    public void log(String message){
        String logmsg = "VMware Batch Discovery : " + message;
        EUMLog.log("debug", logmsg);
    }

    /**
     * Like the public overload it logs at debug level with the same prefix, but it also appends
     * the exception's stack trace.
     */
    private void log(String message, Exception exception){
        String logmsg = "VMware Batch Discovery : [" + message +"] Exception :" + Util.getStackTrace(exception);
        EUMLog.log("debug", logmsg);
    }

    public boolean isScheduleDiscovery(String monitorKey, long monitorDCStartTimeInMillis) {
        // Server time is the agent clock shifted by the stored server-agent difference; only its
        // hour of day, in the default time zone, is compared with the monitor's start hour.
        long serverTimeInMillis =  ObjectHolder.getInstance().getServerAgentTimeDiff() + System.currentTimeMillis();
        Calendar serverTime = Calendar.getInstance();
        serverTime.setTimeInMillis(serverTimeInMillis);
        Calendar monitorDCStartTime = Calendar.getInstance();
        monitorDCStartTime.setTimeInMillis(monitorDCStartTimeInMillis);
        Long lastDiscoveryStartTime = LAST_DISCOVERY_TIME.get(monitorKey);
        if(serverTime.get(Calendar.HOUR_OF_DAY) == monitorDCStartTime.get(Calendar.HOUR_OF_DAY)) {
            if (lastDiscoveryStartTime == null) {
                // First grant for this key; with putIfAbsent, only one of several concurrent
                // callers gets true.
                return LAST_DISCOVERY_TIME.putIfAbsent(monitorKey, System.currentTimeMillis()) == null;
            } else {
                Long previousDiscoveryStartTime = lastDiscoveryStartTime;
                // A 23-hour gap rather than 24 lets the next day's call in the same hour pass even
                // if it lands earlier in that hour. Example: last grant at 10:40 means the next is
                // allowed after 09:40 the following day, so a call at 10:05 that day qualifies.
                lastDiscoveryStartTime += TimeUnit.HOURS.toMillis(23);
                if(lastDiscoveryStartTime < serverTimeInMillis) {
                    // Only the caller that swaps out the previous start time schedules the discovery
                    return LAST_DISCOVERY_TIME.replace(monitorKey, previousDiscoveryStartTime, System.currentTimeMillis());
                }
            }
        }
        // Outside the matching hour, or too soon after the last grant, discovery is not scheduled.
        return false;
    }

}
