/*
 * Batches incoming config change maps and turns them into config-fetch tasks.
 * updateNetworkAsmConfig places each map in the ASM or the Network cache. The first arrival for a
 * cache schedules one task on a single-thread scheduler after BATCH_DELAY_MS, and later arrivals
 * before that task starts only join the cache. When the task runs, processConsolidatedConfig
 * merges each known field's values across all cached maps, schedules a ConfigDataFetcher with
 * those values, and clears the cache. If no known field had a value, it clears the cache and
 * schedules a fetcher with no field values after resetting the stored config JSON.
 */
package com.talrazo.probe.network.datacollection;

import com.manageengine.eum.util.EUMLog;
import com.talrazo.probe.netflow.util.NetflowLogger;
import com.talrazo.probe.network.config.NetworkAsmModuleConfig;
import com.talrazo.probe.network.startup.MEOpmanagerController;
import com.talrazo.probe.network.startup.NetworkObjectHolder;
import com.talrazo.probe.network.sync.NetworkSyncStarter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

public class NetworkASMConfigUpdater {

    /**
     * With a single thread, the ASM and Network batch tasks run one after another and never
     * overlap.
     */
    private static final ScheduledExecutorService SCHEDULER = Executors.newSingleThreadScheduledExecutor();
    /**
     * Single adds and size calls lock the list itself; processConsolidatedConfig holds the same
     * lock while streaming and clearing, so maps arriving during processing wait until it
     * finishes.
     */
    private static final List<Map<String, String>> CACHED_ASM_CONFIG = Collections.synchronizedList(new ArrayList<>());
    private static final List<Map<String, String>> CACHED_NETWORK_CONFIG = Collections.synchronizedList(new ArrayList<>());
    
    private static final String LOG_TEXT = "[NetworkASMConfigUpdater] : ";

    private static final String IS_ASM = "isASM";

    private static final String DEVICES = "devices";
    private static final String INTERFACES = "interfaces";
    private static final String PERF_COUNTERS = "perfcounters";
    private static final String PROCESSES = "processes";
    private static final String SERVICES = "services";
    private static final String STACK = "stack";
    private static final String SENSOR = "sensor";
    private static final String ACCESSPOINTS = "accesspoints";
    private static final String RADIO = "radio";
    private static final String ROGUE = "rogue";
    private static final String SSID = "ssid";
    private static final String DISKS = "disks";
    private static final String BGP_PEER = "bgp_peer";

    /**
     * Only keys that equal one of these names, ignoring case, are merged; any other key in a
     * cached map is ignored.
     */
    private static final String[] CONFIG_FIELDS = {
        DEVICES, INTERFACES, PERF_COUNTERS, PROCESSES, SERVICES, STACK, SENSOR, 
        ACCESSPOINTS, RADIO, ROGUE, SSID, DISKS, BGP_PEER
    };

    private static final long SCHEDULER_DELAY = 1000L;
    private static final long SCHEDULER_INITIAL_DELAY = 0L;
    private static final long SYNC_DELAY = 30_000L;
    /**
     * Read once when the class loads and converted from seconds to milliseconds, e.g. 5 becomes
     * 5000 ms.
     */
    private static final long BATCH_DELAY_MS = NetworkObjectHolder.getUpdateNetworkAsmConfigCacheDelay() * 1000L;
    /**
     * True while a batch task is scheduled and has not yet started, one flag per cache.
     */
    private static volatile boolean asmTaskScheduled = false;
    private static volatile boolean networkTaskScheduled = false;

    /**
     * The caller's map is changed (isASM is removed) and stored as is, so later changes to it by
     * the caller show up in the batch. A missing isASM, or any value other than "true" in any
     * letter case, sends the map to the Network cache.
     */
    public static void updateNetworkAsmConfig(Map<String, String> configMap) {
        boolean isASM = Boolean.parseBoolean(configMap.getOrDefault(IS_ASM, "false"));
        configMap.remove(IS_ASM); // Remove isASM from configMap as it's not a config field to be processed
        if (isASM) {
            CACHED_ASM_CONFIG.add(configMap);
            NetflowLogger.log(LOG_TEXT + "Added to CACHED_ASM_CONFIG. Current ASM cache size: " + CACHED_ASM_CONFIG.size());
            scheduleProcessing(true);
        } else {
            CACHED_NETWORK_CONFIG.add(configMap);
            NetflowLogger.log(LOG_TEXT + "Added to CACHED_NETWORK_CONFIG. Current Network cache size: " + CACHED_NETWORK_CONFIG.size());
            scheduleProcessing(false);
        }
		// Logged after the removal, so the printed map no longer contains isASM.
		NetflowLogger.log(LOG_TEXT + "Received new config data for " + (isASM ? "ASM" : "Network") + " config: " + configMap + ". Added to cache for processing.");
    }

    /**
     * Debounce: the first map of a quiet period schedules the task, and maps arriving within
     * BATCH_DELAY_MS join that same batch.
     */
    private static void scheduleProcessing(boolean isASM) {
        if (isASM) {
            if (!asmTaskScheduled) {
                asmTaskScheduled = true;
                NetflowLogger.log(LOG_TEXT + "Scheduling new ASM batch processing task with delay " + BATCH_DELAY_MS + "ms.");
                SCHEDULER.schedule(() -> {
                    NetflowLogger.log(LOG_TEXT + "ASM batch processing task triggered. Resetting asmTaskScheduled flag.");
                    // The flag is cleared before processing, so a map arriving now schedules a new
                    // task that runs after this one. If that map enters the cache before the lock
                    // is taken, this run consumes it and the next run finds an empty cache.
                    asmTaskScheduled = false;
					try {
                    	processConsolidatedConfig(CACHED_ASM_CONFIG, true);
					} catch (Exception e) {
						NetflowLogger.log(LOG_TEXT + "Error while processing config data for ASM config: " + e.getMessage());
					}
                }, BATCH_DELAY_MS, TimeUnit.MILLISECONDS);
            } else {
                NetflowLogger.log(LOG_TEXT + "ASM batch task already scheduled. Skipping duplicate schedule. Current ASM cache size: " + CACHED_ASM_CONFIG.size());
            }
        } else {
        	if (!networkTaskScheduled) {
        		networkTaskScheduled = true;
                NetflowLogger.log(LOG_TEXT + "Scheduling new Network batch processing task with delay " + BATCH_DELAY_MS + "ms.");
                SCHEDULER.schedule(() -> {
                    NetflowLogger.log(LOG_TEXT + "Network batch processing task triggered. Resetting networkTaskScheduled flag.");
                    networkTaskScheduled = false;
					try {
                    	processConsolidatedConfig(CACHED_NETWORK_CONFIG, false);
					} catch (Exception e) {
						NetflowLogger.log(LOG_TEXT + "Error while processing config data for Network config: " + e.getMessage());
					}
                }, BATCH_DELAY_MS, TimeUnit.MILLISECONDS);
            } else {
                NetflowLogger.log(LOG_TEXT + "Network batch task already scheduled. Skipping duplicate schedule. Current Network cache size: " + CACHED_NETWORK_CONFIG.size());
            }
        }
    }

	private static void processConsolidatedConfig(List<Map<String, String>> cache, boolean isASM) {
		NetflowLogger.log(LOG_TEXT + "processConsolidatedConfig called for " + (isASM ? "ASM" : "Network") + ". Cache size before lock: " + cache.size());
		synchronized (cache) {
			try {
				// An empty cache returns without clearing or starting a full sync; this happens
				// when an earlier run already consumed the maps.
				if (cache.isEmpty()) {
					NetflowLogger.log(LOG_TEXT + "Cache is empty for " + (isASM ? "ASM" : "Network") + ". Nothing to process. Returning.");
					return;
				}
				NetflowLogger.log(LOG_TEXT + "Processing " + cache.size() + " cached entries for " + (isASM ? "ASM" : "Network") + " config. Cache contents: " + cache);
				Map<String, String> allDeviceConfig = new HashMap<>();
				for (String field : CONFIG_FIELDS) {
					// Example: cached maps {devices:"1,2"} and {DEVICES:" 2 ,3", interfaces:""}
					// give devices "1,2,3" stored under the lowercase name. Values are trimmed and
					// blanks dropped, so interfaces is empty and is left out. distinct keeps
					// first-seen order.
					String consolidatedValues = cache.stream()
						.flatMap(config -> config.entrySet().stream())
						.filter(entry -> entry.getKey() != null && entry.getKey().equalsIgnoreCase(field))
						.map(Map.Entry::getValue)
						.filter(Objects::nonNull)
						.flatMap(value -> Arrays.stream(value.split(",")))
						.map(String::trim)
						.filter(v -> !v.isEmpty())
						.distinct()
						.collect(Collectors.joining(","));

					if (!consolidatedValues.isEmpty()) {
						allDeviceConfig.put(field, consolidatedValues);
						NetflowLogger.log(LOG_TEXT + "Consolidated field '" + field + "' = '" + consolidatedValues + "' for " + (isASM ? "ASM" : "Network"));
					}
				}
				NetflowLogger.log(LOG_TEXT + "allDeviceConfig after consolidation for " + (isASM ? "ASM" : "Network") + ": " + allDeviceConfig);
				// Every field appears in the result, with null for fields that had no values.
				Map<String, String> extractedConfigData = extractAllAvalibleConfigData(allDeviceConfig);
				NetflowLogger.log(LOG_TEXT + "Consolidated config data for " + (isASM ? "ASM" : "Network") + " config: " + extractedConfigData);
				boolean hasData = hasRelevantConfigData(extractedConfigData);
				NetflowLogger.log(LOG_TEXT + "hasRelevantConfigData returned " + hasData + " for " + (isASM ? "ASM" : "Network"));
				if (hasData) {
					NetflowLogger.log(LOG_TEXT + "Relevant config data found. Calling processConfigDataWithFetcher for " + (isASM ? "ASM" : "Network"));
					processConfigDataWithFetcher(extractedConfigData, isASM, allDeviceConfig);
					// The cache is cleared only after the fetcher is scheduled. An exception
					// thrown before this point skips the clear, so the entries stay for the next
					// batch.
					cache.clear();
					NetflowLogger.log(LOG_TEXT + "Cache cleared after processing for " + (isASM ? "ASM" : "Network") + ". Cache size: " + cache.size());
					NetflowLogger.log(LOG_TEXT + "syncPollFrequencyOnChildAddition flag: " + NetworkObjectHolder.syncPollFrequencyOnChildAddition);
					// When the flag is set, a NetworkSyncStarter is also scheduled with SYNC_DELAY
					// of 30 seconds.
					if(NetworkObjectHolder.syncPollFrequencyOnChildAddition) {
						NetflowLogger.log(LOG_TEXT + "Scheduling NetworkSyncStarter for " + (isASM ? "ASM" : "Network") + " with delay " + SYNC_DELAY + "ms.");
						NetworkObjectHolder.getScheduler().scheduleTask(new NetworkSyncStarter(4, false), SYNC_DELAY, SCHEDULER_INITIAL_DELAY);
					} else {
						NetflowLogger.log(LOG_TEXT + "Skipping NetworkSyncStarter — syncPollFrequencyOnChildAddition is disabled.");
					}
				} else {
					// Reached when no known field had a non-empty value, for example when maps
					// held only unknown keys or blank values. The cache is dropped and a full
					// fetch follows.
					cache.clear();
					doFullSync(isASM);
				}
			} catch (Exception e) {
				NetflowLogger.log(LOG_TEXT + "Error while processing consolidated config data for " + (isASM ? "ASM" : "Network") + " config: " + e.getMessage());
			}
		}
		NetflowLogger.log(LOG_TEXT + "processConsolidatedConfig completed for " + (isASM ? "ASM" : "Network"));
	}

    /**
     * getOrDefault with null behaves like get here, so the map always holds all thirteen fields,
     * with null for absent ones.
     */
    private static Map<String, String> extractAllAvalibleConfigData(Map<String, String> consolidatedConfig) {
        Map<String, String> fields = new HashMap<>();
        fields.put(DEVICES, consolidatedConfig.getOrDefault(DEVICES, null));
        fields.put(INTERFACES, consolidatedConfig.getOrDefault(INTERFACES, null));
        fields.put(PERF_COUNTERS, consolidatedConfig.getOrDefault(PERF_COUNTERS, null));
        fields.put(PROCESSES, consolidatedConfig.getOrDefault(PROCESSES, null));
        fields.put(SERVICES, consolidatedConfig.getOrDefault(SERVICES, null));
        fields.put(STACK, consolidatedConfig.getOrDefault(STACK, null));
        fields.put(SENSOR, consolidatedConfig.getOrDefault(SENSOR, null));
        fields.put(ACCESSPOINTS, consolidatedConfig.getOrDefault(ACCESSPOINTS, null));
        fields.put(RADIO, consolidatedConfig.getOrDefault(RADIO, null));
        fields.put(ROGUE, consolidatedConfig.getOrDefault(ROGUE, null));
        fields.put(SSID, consolidatedConfig.getOrDefault(SSID, null));
        fields.put(DISKS, consolidatedConfig.getOrDefault(DISKS, null));
        fields.put(BGP_PEER, consolidatedConfig.getOrDefault(BGP_PEER, null));
        return fields;
    }


    /**
     * True as soon as at least one field has a merged value.
     */
    private static boolean hasRelevantConfigData(Map<String, String> extractedFields) {
        return extractedFields.values().stream().anyMatch(Objects::nonNull);
    }

    private static void processConfigDataWithFetcher(Map<String, String> fields, boolean isASM, Map<String, String> consolidatedConfig) {
        try {
			NetflowLogger.log(LOG_TEXT + "Processing consolidated config data for " + (isASM ? "ASM " : "Network ") + consolidatedConfig + " config and scheduling ConfigDataFetcher task.");
			// Fields are passed positionally in the constructor's order, with nulls for absent
			// ones. consolidatedConfig is used only in the log line above.
			MEOpmanagerController.getNetworkScheduler().scheduleTask(new ConfigDataFetcher(
						Arrays.asList("network_asm_config"), fields.get(DEVICES),
						fields.get(INTERFACES), fields.get(PERF_COUNTERS), fields.get(PROCESSES),
						fields.get(SERVICES), fields.get(STACK), fields.get(SENSOR),
						fields.get(ACCESSPOINTS), fields.get(RADIO), fields.get(ROGUE), fields.get(SSID),
						fields.get(DISKS), fields.get(BGP_PEER), isASM, Boolean.TRUE),
					SCHEDULER_DELAY, SCHEDULER_INITIAL_DELAY);
				EUMLog.log("NETWORK", "[NetworkASMConfigUpdater] : finalizeDiscovery - Starting NetworkSyncProcessor...");
        } catch (Exception e) {
            NetflowLogger.log(LOG_TEXT + "Error while processing config data for " + (isASM ? "ASM" : "Network") + " config: " + e.getMessage());
        }
    }

    private static void doFullSync(boolean isASM) {
        
        try {
            NetflowLogger.log(LOG_TEXT + "No relevant config data to process for " + (isASM ? "ASM" : "Network") + " config. So starting full sync.");
            // The stored config JSON is set to null before the fetcher is scheduled with only the
            // config name and no field values.
            NetworkAsmModuleConfig.setNetworkAsmConfigJson(null);
            MEOpmanagerController.getNetworkScheduler().scheduleTask(new ConfigDataFetcher(Arrays.asList("network_asm_config")), SCHEDULER_DELAY, SCHEDULER_INITIAL_DELAY);
        } catch (Exception e) {
            NetflowLogger.log(LOG_TEXT + "Error while scheduling ConfigDataFetcher task for " + (isASM ? "ASM" : "Network") + " config: " + e.getMessage());
        }
    }
}
