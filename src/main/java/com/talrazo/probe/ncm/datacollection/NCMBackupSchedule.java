/*
 * Keeps one repeating NCMDataCollector task per backup schedule and stores each task's future in a
 * shared static map. Each schedule is keyed by a string of the form start-interval, both in
 * minutes. Schedules come from NCMModuleConfig's schedule config. initializeBackupSchedules starts
 * all of them, syncBackupSchedules reconciles the running set against a new config, and
 * manageBackupSchedules applies single schedule, device or run-now edits and writes the config
 * back. Every change that adds or drops a future also updates the module's minimum interval, which
 * is computed from the keys of the live futures.
 */
package com.talrazo.probe.ncm.datacollection;

import com.talrazo.probe.ncm.config.NCMModuleConfig;
import com.talrazo.probe.ncm.startup.NCMController;
import com.talrazo.probe.ncm.util.NCMLogger;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class NCMBackupSchedule {

    /**
     * Only keys whose scheduling returned a future are present, so this map, not the config,
     * drives getMinInterval and isBackupScheduled.
     */
    private static final Map<String, ScheduledFuture<?>> SCHEDULED_FUTURE_MAP = new ConcurrentHashMap<>();

    public static boolean isBackupScheduled() {
        return !SCHEDULED_FUTURE_MAP.isEmpty();
    }

    public static void initializeBackupSchedules() {
        // Existing futures are cancelled first, so every key is rescheduled with a delay from the
        // current time instead of being skipped as already scheduled.
        if (isBackupScheduled()) {
            NCMLogger.DCLog("[NCMBackupSchedule] : Backup schedules already initialized. Cancelling all existing schedules before re-initializing.");
            cancelAllScheduledTasks();
        }
        JSONObject scheduleList = NCMModuleConfig.getScheduleConfig();
        if (scheduleList.isEmpty()) {
            NCMLogger.DCLog("[NCMBackupSchedule] : No custom backup schedules found to initialize.");
            return;
        }
        // Each key is scheduled in its own try, so a bad key or device array is logged and the
        // other keys still start.
        scheduleList.keySet().forEach(schedule -> {
            try {
                scheduleCustomSchedule(schedule, scheduleList.getJSONArray(schedule));
            } catch (Exception e) {
                NCMLogger.DCLog("[NCMBackupSchedule] : Exception occurred in scheduleCustomSchedules : ", e);
            }
        });
    }

    /**
     * Only key sets are compared. Removed keys are cancelled and new keys are scheduled. Kept keys
     * reuse their future even when the device list changed, since the collector is built from the
     * key alone.
     */
    public static void syncBackupSchedules(JSONObject oldScheduleConfig, JSONObject newScheduleConfig) {
        synchronized (SCHEDULE_LOCK) {

            // A null config counts as empty, so a null new config cancels everything and a null
            // old one schedules every new key.
            JSONObject oldConfig = oldScheduleConfig == null ? new JSONObject() : oldScheduleConfig;
            JSONObject newConfig = newScheduleConfig == null ? new JSONObject() : newScheduleConfig;

            Set<String> oldKeys = new HashSet<>(oldConfig.keySet());
            Set<String> newKeys = new HashSet<>(newConfig.keySet());

            // ---- Removed keys ----
            Set<String> removedKeys = new HashSet<>(oldKeys);
            removedKeys.removeAll(newKeys);

            for (String removedKey : removedKeys) {
                // isReset true skips the per-key minimum recomputation, and the minimum is set
                // once at the end from what remains.
                cancelCustomSchedule(removedKey, true);
                NCMLogger.DCLog("[NCMBackupSchedule] : Removed schedule key from runtime - " + removedKey);
            }

            // ---- Added keys ----
            Set<String> addedKeys = new HashSet<>(newKeys);
            addedKeys.removeAll(oldKeys);

            for (String addedKey : addedKeys) {
                scheduleCustomSchedule(addedKey, newConfig.optJSONArray(addedKey, new JSONArray()));
                NCMLogger.DCLog("[NCMBackupSchedule] : Added schedule key to runtime - " + addedKey);
            }

            // ---- Retained keys ----
            Set<String> retainedKeys = new HashSet<>(newKeys);
            retainedKeys.retainAll(oldKeys);

            for (String retainedKey : retainedKeys) {

                JSONArray oldDevices = oldConfig.optJSONArray(retainedKey, new JSONArray());
                JSONArray newDevices = newConfig.optJSONArray(retainedKey, new JSONArray());

                if (!Objects.equals(oldDevices, newDevices) && !oldDevices.similar(newDevices)) {
                    NCMLogger.DCLog("[NCMBackupSchedule] : Device list updated for existing schedule key - " + retainedKey
                            + ". Reusing existing scheduled future.");
                }

                // A kept key with no future, such as one whose earlier scheduling failed, is
                // scheduled again.
                if (!SCHEDULED_FUTURE_MAP.containsKey(retainedKey)) {
                    scheduleCustomSchedule(retainedKey, newDevices);
                    NCMLogger.DCLog("[NCMBackupSchedule] : Restored missing scheduled future for key - " + retainedKey);
                }
            }
            // getMinInterval gives null when no futures remain.
            NCMModuleConfig.setMinInterval(getMinInterval(), false);
        }
    }

    /**
     * For example, key 540-60 gives start 540 and interval 60 minutes. A key must have exactly one
     * dash and digit-only parts, so negative values are rejected. A number too large for long or
     * int throws, and the outer catch logs it.
     */
    public static void scheduleCustomSchedule(String scheduleKey, JSONArray devices) {
        try {
            String[] key = scheduleKey.split("-");
            if (key.length != 2 || !key[0].trim().matches("\\d+") || !key[1].trim().matches("\\d+")) {
                NCMLogger.DCLog("[NCMBackupSchedule] : Invalid schedule key - " + scheduleKey);
                return;
            }
            long startTime = Long.parseLong(key[0].trim());
            int interval = Integer.parseInt(key[1].trim());
            // An existing future for the key is kept, not replaced, so repeated calls never start
            // two tasks for one key.
            if (!SCHEDULED_FUTURE_MAP.containsKey(scheduleKey)) {
                try {
                    // An interval of 0 makes getDelay divide by zero. That exception is logged
                    // here and no future is stored.
                    long delay = getDelay(startTime, interval);
                    NCMLogger.DCLog("[NCMBackupSchedule] : NCMDataCollector scheduled with initial delay - " + delay + " and interval - " + interval + " minutes for the devices - " + devices + " with key - " + scheduleKey);
                    // Delay and interval are in minutes and are converted to milliseconds here.
                    ScheduledFuture<?> future = NCMController.getScheduler().scheduleTask(new NCMDataCollector(scheduleKey), (delay * 60L * 1000L), (interval * 60L * 1000L), 2);
                    if (future != null) {
                        SCHEDULED_FUTURE_MAP.put(scheduleKey, future);
                    }
                    else {
                        NCMLogger.DCLog("[NCMBackupSchedule] : Failed to schedule task - scheduler returned null for key - " + scheduleKey);
                    }
                } catch (Exception e) {
                    NCMLogger.DCLog("[NCMBackupSchedule] : Exception occurred in scheduleCustomSchedule : ", e);
                }
            }
            else {
                NCMLogger.DCLog("[NCMBackupSchedule] : Schedule already exists for key - " + scheduleKey);
            }
            // This runs whether or not a new future was created, and passes this key's interval to
            // the config.
            NCMModuleConfig.setMinInterval(interval, false);
        } catch (Exception e) {
            NCMLogger.DCLog("[NCMBackupSchedule] : Exception occurred in scheduleCustomSchedule : ", e);
        }
    }

    public static void cancelCustomSchedule(String scheduleKey, boolean isReset) {
        try {
            // The key is removed before cancelling, so it leaves the map even when cancel returns
            // false. A later scheduleCustomSchedule for the key will then start a new task.
            ScheduledFuture<?> future = SCHEDULED_FUTURE_MAP.remove(scheduleKey);
            NCMLogger.DCLog("[NCMBackupSchedule] : Attempting to cancel schedule for the key - " + scheduleKey);
            if (future != null) {
                // Passing true allows a collector that is currently running to be interrupted.
                boolean isCancelled = future.cancel(true);
                if (isCancelled) {
                    NCMLogger.DCLog("[NCMBackupSchedule] : NCMDataCollector stopped for the key - " + scheduleKey);
                }
                else {
                    NCMLogger.DCLog("[NCMBackupSchedule] : Failed to stop NCMDataCollector for the key - " + scheduleKey);
                }
                // The minimum is recomputed only when this key held it. For example, with 0-30 and
                // 540-60 running, cancelling 0-30 moves the minimum from 30 to 60. Cancelling the
                // last key sets it to null.
                if (!isReset) {
                    Integer interval = getIntervalForKey(scheduleKey);
                    if (interval != null && interval.equals(NCMModuleConfig.getMinInterval())) {
                        Integer minInterval = getMinInterval();
                        if (minInterval == null || !minInterval.equals(NCMModuleConfig.getMinInterval())) {
                            NCMModuleConfig.setMinInterval(minInterval, true);
                        }
                    }
                }
            }
            else {
                NCMLogger.DCLog("[NCMBackupSchedule] : No active schedule found to cancel for the key - " + scheduleKey);
            }
        } catch (Exception e) {
            NCMLogger.DCLog("[NCMBackupSchedule] : Exception occurred in cancelCustomSchedule : ", e);
        }
    }

    private static final Object SCHEDULE_LOCK = new Object();

    public static void cancelAllScheduledTasks() {
        synchronized (SCHEDULE_LOCK) {
            // Iterates over a copy of the keys, because cancelCustomSchedule removes entries from
            // the map.
            for (String scheduleId : new HashSet<>(SCHEDULED_FUTURE_MAP.keySet())) {
                cancelCustomSchedule(scheduleId, true);
            }
            // clearAll only drops references, so it runs after every future has been cancelled.
            clearAll();
            NCMModuleConfig.setMinInterval(null, true);
        }
    }

    /**
     * Returns the minutes until the next point on the grid start, start+interval, and so on,
     * measured in the account's time zone. The result always lies between 1 and interval.
     */
    public static long getDelay(long startTime, long interval) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeZone(NCMModuleConfig.getAccountTimeZone());
        // Time of day in minutes after midnight, the same unit as startTime.
        long currentTime = (cal.get(Calendar.HOUR_OF_DAY) * 60L) + (cal.get(Calendar.MINUTE));
        // Before the start time the clock is moved a day ahead. For example, with start 540 and
        // interval 60 at 08:00 (480), this gives 1920, elapsed 1380, next 1980, and a delay of 60.
        while (currentTime < startTime) {
            currentTime += 24 * 60;
        }
        long elapsedTime = currentTime - startTime;
        // For example, with start 540 and interval 60 at 10:25 (625), elapsed is 85, next is 540 +
        // 2*60 = 660, and the delay is 35. Exactly on a run time the delay is a full interval,
        // never 0.
        long nextSchedule = startTime + ((elapsedTime / interval) + 1) * interval;
        return nextSchedule - currentTime;
    }

    public static void manageBackupSchedules(JSONObject config) {
        try {
            // A missing BASED field gives an empty string and falls through to the default branch.
            String action = config.optString("BASED").toUpperCase();
            switch (action) {
                case "SCHEDULE":
                    handleScheduleBased(config);
                    break;
                case "MONITOR":
                    handleMonitorBased(config);
                    break;
                case "BACKUPNOW":
                    triggerBackupNow(config);
                    break;
                default:
                    NCMLogger.log("[NCMBackupSchedule] : Invalid action received : " + action);
                    break;
            }
        }
        catch (Exception e) {
            NCMLogger.log("[NCMBackupSchedule] : Exception occurred in manageCustomSchedules : ", e);
        }
    }

    private static void triggerBackupNow(JSONObject config) {
        try {
            String key = config.optString("KEY");
            NCMLogger.DCLog("[NCMBackupSchedule] : Triggering backup now for the key - " + key);
            NCMDataCollector ncmDataCollector = new NCMDataCollector(key);
            // The returned future is discarded and never enters SCHEDULED_FUTURE_MAP. This run is
            // therefore never cancelled here and does not affect the minimum interval.
            NCMController.getScheduler().scheduleTask(ncmDataCollector, 0L, -1L);
        }
        catch (Exception e) {
            NCMLogger.log("[NCMBackupSchedule] : Exception occurred in triggerBackupNow : ", e);
        }
    }

    /**
     * Edits one schedule: drops DISASSOCIATED devices from OLD_KEY, switches to NEW_KEY when it
     * differs, appends ASSOCIATED devices there, and saves the whole schedule config.
     */
    private static void handleScheduleBased(JSONObject config) {
        try {
            String oldKey = config.optString("OLD_KEY");
            String newKey = config.optString("NEW_KEY");
            JSONArray removedDevices = config.optJSONArray("DISASSOCIATED");
            JSONArray addedDevices = config.optJSONArray("ASSOCIATED");
            JSONObject scheduleList = NCMModuleConfig.getScheduleConfig();
            // The array stored in the config is edited in place, so removals appear in
            // scheduleList without a put.
            JSONArray devices = scheduleList.optJSONArray(oldKey, new JSONArray());

            if (removedDevices != null && !removedDevices.isEmpty()) {
                List<Object> removedList = new ArrayList<>(removedDevices.toList());
                for (int i = 0; i < devices.length(); i++) {
                    String deviceName = devices.getString(i);
                    if (removedList.contains(deviceName)) {
                        devices.remove(i);
                        // Steps back because remove shifts later items left. For example, [a, b,
                        // c] minus [a, b] removes index 0 twice and leaves [c].
                        i--;
                    }
                }
                NCMLogger.DCLog("[NCMBackupSchedule] : Devices - " + removedDevices + " removed from the schedule - " + oldKey);
            }
            // An emptied old key is cancelled and dropped, except when the key is unchanged and
            // devices are about to be added. When the key is unchanged there is nothing left to
            // do.
            if (devices.isEmpty() && (!oldKey.equals(newKey) || addedDevices == null || addedDevices.isEmpty())) {
                cancelCustomSchedule(oldKey, false);
                scheduleList.remove(oldKey);
                if (oldKey.equals(newKey)) {
                    NCMModuleConfig.setScheduleConfig(scheduleList);
                    return;
                }
            }
            // With a new key, the added devices go into that key's existing list or a fresh one.
            // Devices left under the old key stay there with its running task.
            if (!oldKey.equals(newKey)) {
                devices = scheduleList.optJSONArray(newKey, new JSONArray());
            }
            if (addedDevices != null && !addedDevices.isEmpty()) {
                // Devices are appended without a duplicate check.
                addedDevices.forEach(devices::put);
                NCMLogger.DCLog("[NCMBackupSchedule] : Devices - " + addedDevices + " added to the schedule - " + newKey);
            }
            scheduleList.put(newKey, devices);
            // A key that is already running keeps its current future.
            if (!SCHEDULED_FUTURE_MAP.containsKey(newKey)) {
                scheduleCustomSchedule(newKey, devices);
            }
            NCMModuleConfig.setScheduleConfig(scheduleList);
        }
        catch (Exception e) {
            NCMLogger.log("[NCMBackupSchedule] : Exception occurred in handleScheduleBased : ", e);
        }
    }

    /**
     * Edits every schedule for one device: removes it from each DISASSOCIATED key and adds it to
     * each ASSOCIATED key.
     */
    private static void handleMonitorBased(JSONObject config) {
        try {
            String deviceName = config.optString("DEVICE");
            JSONArray removedKeys = config.optJSONArray("DISASSOCIATED");
            JSONArray addedKeys = config.optJSONArray("ASSOCIATED");
            JSONObject scheduleList = NCMModuleConfig.getScheduleConfig();

            if (removedKeys != null && !removedKeys.isEmpty()) {
                for (int i = 0; i < removedKeys.length(); i++) {
                    String key = removedKeys.getString(i);
                    if (scheduleList.has(key)) {
                        List<Object> devices = new ArrayList<>(scheduleList.getJSONArray(key).toList());
                        // List.remove(Object) drops only the first match. Keys missing from the
                        // config are skipped.
                        devices.remove(deviceName);
                        // A key left with no devices is cancelled and removed from the config.
                        if (devices.isEmpty()) {
                            cancelCustomSchedule(key, false);
                            scheduleList.remove(key);
                        } else {
                            scheduleList.put(key, new JSONArray(devices));
                        }
                    }
                }
                NCMLogger.DCLog("[NCMBackupSchedule] : Device - " + deviceName + " removed from the schedules - " + removedKeys);
            }
            if (addedKeys != null && !addedKeys.isEmpty()) {
                for (int i = 0; i < addedKeys.length(); i++) {
                    String key = addedKeys.getString(i);
                    JSONArray devices = scheduleList.optJSONArray(key);
                    // A key not yet in the config is created and scheduled at once, and the device
                    // is put into the same array afterwards.
                    if (devices == null) {
                        devices = new JSONArray();
                        scheduleList.put(key, devices);
                        if (!SCHEDULED_FUTURE_MAP.containsKey(key)) {
                            scheduleCustomSchedule(key, devices);
                        }
                    }
                    devices.put(deviceName);
                    scheduleList.put(key, devices);
                }
                NCMLogger.DCLog("[NCMBackupSchedule] : Device - " + deviceName + " added to the schedules - " + addedKeys);
            }
            NCMModuleConfig.setScheduleConfig(scheduleList);
        }
        catch (Exception e) {
            NCMLogger.log("[NCMBackupSchedule] : Exception occurred in handleMonitorBased : ", e);
        }
    }

    /**
     * Takes the smallest interval over the live futures. For example, 0-30 and 540-60 give 30, and
     * an empty map gives null.
     */
    private static Integer getMinInterval() {
        Integer minInterval = null;
        Set<String> scheduleList = SCHEDULED_FUTURE_MAP.keySet();
        for (String key : scheduleList) {
            Integer interval = getIntervalForKey(key);
            if (interval != null && (minInterval == null || interval < minInterval)) {
                minInterval = interval;
            }
        }
        return minInterval;
    }

    /**
     * The futures it forgets are not cancelled.
     */
    public static void clearAll() {
        SCHEDULED_FUTURE_MAP.clear();
        NCMLogger.DCLog("[NCMBackupSchedule] : All schedule futures cleared from runtime map.");
    }

    /**
     * Reads only the part after the dash. Keys in SCHEDULED_FUTURE_MAP already passed the same
     * parse in scheduleCustomSchedule.
     */
    private static Integer getIntervalForKey(String key) {
        String[] keyArr = key.split("-");
        if (keyArr.length == 2 && keyArr[1].trim().matches("\\d+")) {
            return Integer.parseInt(keyArr[1].trim());
        }
        return null;
    }

    /**
     * Dumps the config, the futures and the minimum interval as indented JSON. A getDelay failure
     * is recorded as text instead of aborting the dump.
     */
    public static String getScheduleDebugInfo() {
        JSONObject debugInfo = new JSONObject();
        debugInfo.put("scheduleConfig", NCMModuleConfig.getScheduleConfig());

        JSONObject futureKeysInfo = new JSONObject();
        SCHEDULED_FUTURE_MAP.forEach((k, v) -> {
            JSONObject futureState = new JSONObject();
            futureState.put("isNotNull", v != null);
            if (v != null) {
                futureState.put("isDone", v.isDone());
                futureState.put("isCancelled", v.isCancelled());
                try {
                    futureState.put("nextScheduleDelayMs", v.getDelay(TimeUnit.MILLISECONDS));
                } catch (Exception e) {
                    futureState.put("nextScheduleDelayMs", "error: " + e.getMessage());
                }
            }
            futureKeysInfo.put(k, futureState);
        });
        debugInfo.put("scheduledFutureKeys", futureKeysInfo);

        debugInfo.put("minInterval", NCMModuleConfig.getMinInterval());

        return debugInfo.toString(2);
    }

}
