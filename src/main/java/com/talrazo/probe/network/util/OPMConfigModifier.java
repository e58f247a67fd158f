/*
 * Sizes worker thread pools and the JVM heap limit for a set of external configuration files from
 * the expected polling load, NetFlow interface count and NCM device count, and writes the results
 * into those files. generateScaledConfig builds a JSON of file key to {key: value}.
 * isScalingConfigRequired compares that JSON against the current file values. autoScaleOPMConfig
 * drops files that admin console changes override and hands the rest to a new instance, whose
 * run() backs up every mapped file, restores empty ones, rewrites changed keys and calls
 * NetUtils.restartOpManager when something changed. Static maps shared by all methods tie each
 * file key to its path and key/value separator.
 */
package com.talrazo.probe.network.util;

import com.manageengine.eum.util.EUMLog;
import com.manageengine.eum.util.Util;
import com.talrazo.probe.ncm.config.NCMModuleConfig;
import com.talrazo.probe.netflow.config.NetflowModuleConfig;
import com.talrazo.probe.network.config.NetworkAsmModuleConfig;
import com.talrazo.probe.network.datacollection.FilePathConstants;
import com.talrazo.probe.network.datacollection.NetUtils;
import com.talrazo.probe.network.datacollection.NetworkConstants;
import com.talrazo.probe.network.startup.NetworkObjectHolder;
import com.sun.management.OperatingSystemMXBean;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runnable so that a prepared config JSON can be applied by run(); autoScaleOPMConfig calls run()
 * directly on the calling thread rather than starting a new thread.
 */
public class OPMConfigModifier implements Runnable {

	/**
	 * Maps each file key from KEY_AND_FILE_PATH_MAP to a JSON object of key to value; run() reads
	 * every value with getString, so values must be strings.
	 */
	JSONObject configJson;
	/**
	 * The file key also names the backup (key + ".bak") and is the top-level key in configJson;
	 * "wrapper.conf" resolves to a different file on Linux than on Windows.
	 */
	static final HashMap<String, String> KEY_AND_FILE_PATH_MAP = new HashMap<>();
	/**
	 * Text between key and value, used both to find a line and to rebuild it. postgresql.conf uses
	 * spaces around '=', so 'k = v' matches but 'k=v' does not. NmsProcessesBE.conf has no entry
	 * because it goes through the inline-argument path instead.
	 */
	static final HashMap<String, String> KEY_AND_SEPARATOR_MAP = new HashMap<>();
	/**
	 * Files whose keys are whitespace-separated tokens inside a line rather than one key per line;
	 * modifyConfigValue routes them to modifyInlineArgValue.
	 */
	static final Set<String> INLINE_ARG_FILES = new HashSet<>();
	static final String BACKUP_FOLDER_PATH = FilePathConstants.getOpmConfPath() + File.separator + "backup";

	/**
	 * A scaled value must exceed the current file value by more than this factor before
	 * isScalingConfigRequired reports true; for example 14 to 43 gives a ratio of 3.07.
	 */
	private static final double SCALE_INCREMENT_THRESHOLD_RATIO = 3.0;

	/**
	 * These three poll baselines serve both as ratio denominators and as defaults when the poll
	 * statistics lack a key, in which case the ratio is 1.
	 */
	private static final double BASE_STATUS_POLLS_PER_MIN = 50.0;
	private static final double INTERFACE_BASE_SNMP_POLLS_PER_MIN = 400.0;
	private static final double PERF_COUNTERS_BASE_SNMP_POLLS_PER_MIN = 5000.0;

	/**
	 * Each whole multiple of this estimated flow count adds one baseline unit of heap in
	 * generateWrapperConfig.
	 */
	private static final long BASE_NETFLOWS_PER_SEC = 10_000L;

	static {
		KEY_AND_FILE_PATH_MAP.put("discovery.properties", FilePathConstants.getOpmConfPath() + File.separator + "OpManager" + File.separator + "discovery.properties");
		KEY_AND_FILE_PATH_MAP.put("threads.conf", FilePathConstants.getOpmConfPath() + File.separator + "OpManager" + File.separator + "threads.conf");
		KEY_AND_FILE_PATH_MAP.put("wrapper.conf", FilePathConstants.getOpmConfPath() + File.separator + (Util.isWindows() ? "wrapper.conf" : "wrapper_linux.conf"));
		KEY_AND_FILE_PATH_MAP.put("Ping.properties", FilePathConstants.pingPropertiesFilePath);
		KEY_AND_FILE_PATH_MAP.put("serverparameters.conf", FilePathConstants.getOpmConfPath() + File.separator + "OpManager" + File.separator + "serverparameters.conf");
		KEY_AND_FILE_PATH_MAP.put("postgresql.conf", FilePathConstants.postgresqlConfFilePath);
		KEY_AND_FILE_PATH_MAP.put("NmsProcessesBE.conf", FilePathConstants.getOpmConfPath() + File.separator + "OpManager" + File.separator + "NmsProcessesBE.conf");
		KEY_AND_FILE_PATH_MAP.put("system_properties.conf", FilePathConstants.getOpmConfPath() + File.separator + "system_properties.conf");

		INLINE_ARG_FILES.add("NmsProcessesBE.conf");

		KEY_AND_SEPARATOR_MAP.put("discovery.properties", "=");
		KEY_AND_SEPARATOR_MAP.put("threads.conf", " ");
		KEY_AND_SEPARATOR_MAP.put("wrapper.conf", "=");
		KEY_AND_SEPARATOR_MAP.put("Ping.properties", "=");
		KEY_AND_SEPARATOR_MAP.put("serverparameters.conf", " ");
		KEY_AND_SEPARATOR_MAP.put("postgresql.conf", " = ");
		KEY_AND_SEPARATOR_MAP.put("system_properties.conf", "=");
	}

	public OPMConfigModifier(JSONObject configJson) {
		this.configJson = configJson;
	}

	/**
	 * Returns true when at least one numeric scaled key is more than three times its current value
	 * in the file. Keys with unparsable scaled values, or with no positive existing value, are
	 * skipped, and any error yields false. Example: threads.conf statuspoll existing 14, scaled 50
	 * gives ratio 3.57, so true. The loop keeps going after a hit, so every ratio still gets
	 * logged.
	 */
	public static boolean isScalingConfigRequired() {
		try {
			if(!NetworkObjectHolder.isOPMVersion1285) {
				EUMLog.log("NETWORK", "[OPMConfigModifier] isScalingConfigRequired: skipped — OPM version < 12.8524");
				return false;
			}

			JSONObject scaledConfig = generateScaledConfig();
			if (scaledConfig == null || scaledConfig.length() == 0) {
				return false;
			}
			boolean scalingRequired = false;
			for (String fileName : scaledConfig.keySet()) {
				JSONObject scaledFileConf = scaledConfig.optJSONObject(fileName);
				if (scaledFileConf == null || scaledFileConf.length() == 0) {
					continue;
				}
				String existingFileContents = NetUtils.readFileContents(KEY_AND_FILE_PATH_MAP.get(fileName));
				String sep = KEY_AND_SEPARATOR_MAP.get(fileName);
				JSONArray keys = scaledFileConf.names();
				for (int i = 0; i < scaledFileConf.length(); i++) {
					String key = keys.getString(i);
					double scaledValue;
					try {
						scaledValue = Double.parseDouble(scaledFileConf.getString(key));
					} catch (NumberFormatException nfe) {
						continue;
					}
					// The existing value comes from the first matching line, which may be a
					// commented-out one.
					double existingValue = getExistingConfigValue(existingFileContents, sep, key);
					// -1 signals a missing or unparsable value. An actual 0 is skipped as well,
					// since the ratio below would divide by it.
					if (existingValue <= 0) {
						EUMLog.log("NETWORK", "[OPMConfigModifier] isScalingConfigRequired: skipping " + fileName + " key " + key + " — existing value could not be determined");
						continue;
					}
					double incrementRatio = scaledValue / existingValue;
					EUMLog.log("NETWORK", "[OPMConfigModifier] isScalingConfigRequired: " + fileName + " " + key + " existing=" + existingValue + " scaled=" + scaledValue + " incrementRatio=" + Math.round(incrementRatio * 100.0) / 100.0);
					if (incrementRatio > SCALE_INCREMENT_THRESHOLD_RATIO) {
						scalingRequired = true;
					}
				}
			}
			EUMLog.log("NETWORK", "[OPMConfigModifier] isScalingConfigRequired result: " + scalingRequired);
			return scalingRequired;
		} catch (Throwable e) {
			EUMLog.log("NETWORK", "[OPMConfigModifier] isScalingConfigRequired error: " + e.getMessage());
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Finds the first line in multiline mode made of optional spaces, an optional '#', the key and
	 * the separator, and parses the rest of that line as a double. Returns -1 for null contents,
	 * no match or a non-numeric value. Example: with separator ' ', the line '#statuspoll 20'
	 * yields 20.0.
	 */
	private static double getExistingConfigValue(String fileContents, String sep, String key) {
		if (fileContents == null) {
			return -1;
		}
		try {
			// Pattern.quote keeps dots in keys such as wrapper.java.maxmemory, and a separator
			// such as ' = ', literal.
			String keyPattern = "(?m)^\\s*#?\\s*" + Pattern.quote(key) + Pattern.quote(sep) + "(.*)$";
			Matcher matcher = Pattern.compile(keyPattern).matcher(fileContents);
			if (!matcher.find()) {
				return -1;
			}
			return Double.parseDouble(matcher.group(1).trim());
		} catch (Exception e) {
			EUMLog.log("NETWORK", "[OPMConfigModifier] getExistingConfigValue error for key " + key + ": " + e.getMessage());
			return -1;
		}
	}

	/**
	 * Turns expected polls per minute into per-category ratios against the baselines and returns
	 * only threads.conf and wrapper.conf entries. Example: 150 status, 400 interface and 10,000
	 * perf-counter polls give ratios 3, 1 and 2, an overall ratio of 2, and totalObjectsIn1Min of
	 * 150 + 400 + 2500 = 3050.
	 */
	public static JSONObject generateScaledConfig() {
		JSONObject pollStats = NetworkAsmModuleConfig.calculateExpectedPollsPerMinute();
		double statusPollsPerMin = pollStats.optDouble("statusPollsPerMin", BASE_STATUS_POLLS_PER_MIN);
		double snmpPollsPerMinInterfaces = pollStats.optDouble("snmpPollsPerMinInterfaces", INTERFACE_BASE_SNMP_POLLS_PER_MIN);
		double snmpPollsPerMinPerfCounters = pollStats.optDouble("snmpPollsPerMinPerfCounters", PERF_COUNTERS_BASE_SNMP_POLLS_PER_MIN);

		// Perf-counter polls count at a quarter weight in this total, which only decides whether
		// dispatch_threads is added.
		double totalObjectsIn1Min = statusPollsPerMin + snmpPollsPerMinInterfaces + snmpPollsPerMinPerfCounters / 4;

		// Ratios are always >= 1 (baseline is minimum, config is never scaled below default).
		double statusRatio = Math.max(1.0, statusPollsPerMin / BASE_STATUS_POLLS_PER_MIN);
		double intfSnmpRatio = Math.max(1.0, snmpPollsPerMinInterfaces / INTERFACE_BASE_SNMP_POLLS_PER_MIN);
		double perfSnmpRatio = Math.max(1.0, snmpPollsPerMinPerfCounters / PERF_COUNTERS_BASE_SNMP_POLLS_PER_MIN);
		// This average of the three ratios drives only the heap size, not the thread counts.
		double overallRatio = Math.max(1.0, (statusRatio + intfSnmpRatio + perfSnmpRatio) / 3.0);

		EUMLog.log("NETWORK", "[OPMConfigModifier] Scaling — statusPollsPerMin: " + statusPollsPerMin + ", snmpPollsPerMinInterfaces: " + snmpPollsPerMinInterfaces + ", snmpPollsPerMinPerfCounters: " + snmpPollsPerMinPerfCounters +
				", totalObjectsIn1Min: " + totalObjectsIn1Min + ", statusRatio: " + statusRatio + ", intfSnmpRatio: " + intfSnmpRatio + ", perfSnmpRatio: " + perfSnmpRatio);

		JSONObject config = new JSONObject();
		config.put("threads.conf", generateThreadsConfig(statusRatio, intfSnmpRatio, perfSnmpRatio, totalObjectsIn1Min));
		config.put("wrapper.conf", generateWrapperConfig(overallRatio));
		return config;
	}

	/**
	 * Each thread count is its baseline times the ratio of the load that feeds it, rounded up and
	 * capped at 100 by scaleValue. intf_poll uses intfSnmpRatio, snmp_poll uses perfSnmpRatio and
	 * all the others use statusRatio. With statusRatio 3, statuspoll becomes 42 and Lite_datapoll
	 * would be 210, capped to 100.
	 */
	private static JSONObject generateThreadsConfig(double statusRatio, double intfSnmpRatio, double perfSnmpRatio, double totalObjectsIn1Min) {
		JSONObject threadsConf = new JSONObject();

		threadsConf.put("statuspoll", String.valueOf(scaleValue(14, statusRatio)));
		threadsConf.put("datapoll", String.valueOf(scaleValue(12, statusRatio)));
		threadsConf.put("WMI_EXEC", String.valueOf(scaleValue(18, statusRatio)));
		threadsConf.put("ProcessMonitoring_EXEC", String.valueOf(scaleValue(6, statusRatio)));
		threadsConf.put("HardwareMonitoring_EXEC", String.valueOf(scaleValue(4, statusRatio)));
		threadsConf.put("SAVE_POLL", String.valueOf(scaleValue(60, statusRatio)));
		threadsConf.put("SNMP_SPOLL_SAVE", String.valueOf(scaleValue(4, statusRatio)));
		threadsConf.put("BULK_DATA_SAVER", String.valueOf(scaleValue(40, statusRatio)));
		threadsConf.put("wmi_poll", String.valueOf(scaleValue(16, statusRatio)));
		threadsConf.put("customMonitor_poll", String.valueOf(scaleValue(8, statusRatio)));
		threadsConf.put("intf_poll", String.valueOf(scaleValue(12, intfSnmpRatio)));
		threadsConf.put("Lite_datapoll", String.valueOf(scaleValue(70, statusRatio)));
		threadsConf.put("snmp_poll", String.valueOf(scaleValue(10, perfSnmpRatio)));
		threadsConf.put("DataCollection", String.valueOf(scaleValue(10, statusRatio)));

		// dispatch_threads is written as a fixed 3, not scaled, and is left out of the output
		// entirely at 6000 or below.
		if(totalObjectsIn1Min > 6000) {

			threadsConf.put("dispatch_threads", String.valueOf(3));
			EUMLog.log("NETWORK", "[OPMConfigModifier] Total objects in 1 min (" + totalObjectsIn1Min + ") exceeds 6000 — adding dispatch_threads=3");
		}
		return threadsConf;
	}

	/**
	 * Builds wrapper.java.maxmemory in MB as a 1024 MB baseline plus how far each of the polling,
	 * NetFlow and NCM estimates exceeds that baseline. The total is then capped at
	 * opmWrapperMaxMemoryMB and at half of physical RAM.
	 */
	private static JSONObject generateWrapperConfig(double overallRatio) {
		JSONObject wrapperConf = new JSONObject();

		long baselineMemory = 1024;
		// The polling estimate is 1024 times overallRatio, capped at 3072, so its increment lies
		// between 0 and 2048; overallRatio 2 gives 2048, an increment of 1024.
		long pollingBasedMaxMemory = (long) Math.min(Math.ceil(baselineMemory * overallRatio), 3072);

		int netflowInterfaceCount = getTotalNetflowInterfaceCount();
		long netflowCount = (long) netflowInterfaceCount * NetworkObjectHolder.opmAvgFlowsPerNetflowInterface;
		EUMLog.log("NETWORK", "[OPMConfigModifier] Actual NetFlow count unavailable — estimated from " + netflowInterfaceCount + " interfaces at " + NetworkObjectHolder.opmAvgFlowsPerNetflowInterface + " avg flows/interface = " + netflowCount);

		// Integer division: fewer than 10,000 estimated flows gives ratio 0 and netflowMaxMemory
		// 0, so no increment, while 35,000 gives 3, i.e. 3072 MB before the cap.
		long netflowRatio = netflowCount / BASE_NETFLOWS_PER_SEC;
		long netflowMaxMemory = (long) Math.min(NetworkObjectHolder.opmWrapperMaxMemoryMB, Math.ceil(baselineMemory * netflowRatio));

		int ncmDeviceCount = NCMModuleConfig.getBackupServerConfig().optJSONObject("devicesConfig") != null ? NCMModuleConfig.getBackupServerConfig().optJSONObject("devicesConfig").length() : 0;
		// NCM adds one baseline unit per started block of 30 devices: 45 devices gives ceil(1.5) =
		// 2, i.e. 2048 MB and an increment of 1024. Up to 30 devices gives no increment.
		long ncmMaxMemory = ncmDeviceCount > 0 ? (long) Math.ceil(ncmDeviceCount / 30.0) * baselineMemory : 0;

		long pollingIncremental = Math.max(0, pollingBasedMaxMemory - baselineMemory);
		long netflowIncremental = Math.max(0, netflowMaxMemory - baselineMemory);
		long ncmIncremental = Math.max(0, ncmMaxMemory - baselineMemory);
		// Example: increments of 1024 + 2048 + 1024 give 5120 MB before the caps below.
		long finalMaxMemory = baselineMemory + pollingIncremental + netflowIncremental + ncmIncremental;

		int absoluteMaxMemory = NetworkObjectHolder.opmWrapperMaxMemoryMB;
		if (finalMaxMemory > absoluteMaxMemory) {
			EUMLog.log("NETWORK", "[OPMConfigModifier] Capping finalMaxMemory from " + finalMaxMemory + " to absolute max of " + absoluteMaxMemory + " MB");
			finalMaxMemory = absoluteMaxMemory;
		}

		// The cast needs the com.sun OperatingSystemMXBean. If the cast or the read fails, the
		// exception is logged and the value keeps the absolute cap applied above.
		try {
			OperatingSystemMXBean osBean = (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
			long totalPhysicalMemoryMB = osBean.getTotalPhysicalMemorySize() / (1024 * 1024);
			long systemMemoryLimit = totalPhysicalMemoryMB / 2;

			EUMLog.log("NETWORK", "[OPMConfigModifier] System memory — total: " + totalPhysicalMemoryMB + " MB, 50% limit: " + systemMemoryLimit + " MB, requested: " + finalMaxMemory + " MB");

			// The half-RAM limit is applied before the baseline floor, so on a host with less than
			// 2048 MB the result is still 1024, even though that exceeds half of RAM.
			finalMaxMemory = Math.min(finalMaxMemory, systemMemoryLimit);
			finalMaxMemory = Math.max(finalMaxMemory, baselineMemory); // Ensure at least baseline

		} catch (Exception e) {
			EUMLog.log("NETWORK", "[OPMConfigModifier] Could not read system memory info: " + e.getMessage());
		}

		wrapperConf.put("wrapper.java.maxmemory", String.valueOf(finalMaxMemory));

		EUMLog.log("NETWORK", "[OPMConfigModifier] Wrapper memory — baseline: " + baselineMemory + ", pollingBasedMax: " + pollingBasedMaxMemory + " (+" + pollingIncremental + "), netflowCount: " + netflowCount + " netflowMax: " + netflowMaxMemory + " (+" + netflowIncremental + "), ncmDeviceCount: " + ncmDeviceCount + " ncmMax: "
				+ ncmMaxMemory + " (+" + ncmIncremental + "), finalMax: " + finalMaxMemory);

		return wrapperConf;
	}

	/**
	 * Rounds baseline times ratio up and caps the result at 100. There is no lower bound, so a
	 * ratio below 1 shrinks the value. Examples: 14 * 1.5 = 21, and 70 * 3 = 210 becomes 100.
	 */
	private static int scaleValue(int baselineValue, double ratio) {
		return (int) Math.min(100, Math.ceil(baselineValue * ratio));
	}

	/**
	 * Scales the current dcThreads by the device count over 200, without clamping the ratio at 1.
	 * So 100 devices halves it, while 500 devices multiplies it by 2.5 (10 becomes 25). A null
	 * device config makes requireNonNull throw, and any error returns dcThreads unchanged.
	 */
	public static int getScaledDcThreadCount() {
		try {
			double overallRatio = Objects.requireNonNull(NetworkAsmModuleConfig.getAllDevicesConfig()).size() / 200.0;
			int scaledDcThreads = scaleValue(NetworkObjectHolder.dcThreads, overallRatio);
			EUMLog.log("NETWORK", "[OPMConfigModifier] getScaledDcThreadCount — current dcThreads: " + NetworkObjectHolder.dcThreads + ", overallRatio: " + overallRatio + ", scaledDcThreads: " + scaledDcThreads);
			return scaledDcThreads;
		} catch (Throwable e) {
			EUMLog.log("NETWORK", "[OPMConfigModifier] getScaledDcThreadCount error: " + e.getMessage());
			return NetworkObjectHolder.dcThreads;
		}
	}

	/**
	 * Only ever grows the pool: a scaled count at or below the current one returns early. The new
	 * count is stored in NetworkObjectHolder.dcThreads whether or not the scheduler exists yet.
	 * Because getScaledDcThreadCount scales the stored value, each later call with a ratio above 1
	 * grows it again, up to the cap of 100.
	 */
	public static void resizeDcSchedulerIfNeeded() {
		try {
			int scaledDcThreads = getScaledDcThreadCount();
			if (scaledDcThreads <= NetworkObjectHolder.dcThreads) {
				EUMLog.log("NETWORK", "[OPMConfigModifier] resizeDcSchedulerIfNeeded: no resize needed — scaled (" + scaledDcThreads + ") <= current (" + NetworkObjectHolder.dcThreads + ")");
				return;
			}
			if (NetworkObjectHolder.getDcScheduler() != null) {
				NetworkObjectHolder.getDcScheduler().resizePool(scaledDcThreads);
			} else {
				EUMLog.log("NETWORK", "[OPMConfigModifier] resizeDcSchedulerIfNeeded: dcScheduler not yet initialized — will use scaled value on init");
			}
			NetworkObjectHolder.dcThreads = scaledDcThreads;
		} catch (Throwable e) {
			EUMLog.log("NETWORK", "[OPMConfigModifier] resizeDcSchedulerIfNeeded error: " + e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * If the folder cannot be created, the later Files.copy fails with an IOException, which
	 * backupFile logs.
	 */
	private static void createBackupFolder() {
		File backupFolder = new File(BACKUP_FOLDER_PATH);
		if (!backupFolder.exists()) {
			backupFolder.mkdirs();
			EUMLog.log("NETWORK", "Created backup folder at: " + BACKUP_FOLDER_PATH);
		}
	}

	/**
	 * An existing non-empty .bak is never overwritten, so the backup reflects the file as it was
	 * before the first modification run. Returns false when the source is missing or empty, or
	 * when the copy fails. REPLACE_EXISTING matters only when an empty .bak is left over.
	 */
	private static boolean backupFile(String fileName) {
		try {
			createBackupFolder();

			String backupFilePath = BACKUP_FOLDER_PATH + File.separator + fileName + ".bak";
			File backupFile = new File(backupFilePath);

			if (backupFile.exists() && backupFile.length() > 0) {
				EUMLog.log("NETWORK", "Backup already exists for " + fileName + ", skipping backup");
				return true;
			}

			String originalFilePath = KEY_AND_FILE_PATH_MAP.get(fileName);
			File originalFile = new File(originalFilePath);

			if (!originalFile.exists() || originalFile.length() == 0) {
				EUMLog.log("NETWORK", "Cannot backup " + fileName + ": file does not exist or is empty");
				return false;
			}

			Files.copy(originalFile.toPath(), backupFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
			EUMLog.log("NETWORK", "Backed up " + fileName + " to " + backupFilePath);
			return true;
		} catch (IOException e) {
			EUMLog.log("NETWORK", "Error backing up " + fileName + ": " + e.getMessage());
			return false;
		}
	}

	private static boolean restoreFromBackup(String fileName) {
		try {
			String backupFilePath = BACKUP_FOLDER_PATH + File.separator + fileName + ".bak";
			File backupFile = new File(backupFilePath);

			if (!backupFile.exists() || backupFile.length() == 0) {
				EUMLog.log("NETWORK", "Cannot restore " + fileName + ": backup file does not exist or is empty");
				return false;
			}

			String originalFilePath = KEY_AND_FILE_PATH_MAP.get(fileName);
			File originalFile = new File(originalFilePath);

			if (originalFile.getParentFile() != null && !originalFile.getParentFile().exists()) {
				originalFile.getParentFile().mkdirs();
			}

			Files.copy(backupFile.toPath(), originalFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
			EUMLog.log("NETWORK", "Restored " + fileName + " from backup");
			return true;
		} catch (IOException e) {
			EUMLog.log("NETWORK", "Error restoring " + fileName + " from backup: " + e.getMessage());
			return false;
		}
	}

	/**
	 * Backs up every mapped file, not only those in configJson. Each result is ignored, so a
	 * missing file here does not stop run().
	 */
	public static void backupAllConfigFiles() {
		createBackupFolder();
		for (String fileName : KEY_AND_FILE_PATH_MAP.keySet()) {
			backupFile(fileName);
		}
	}

	/**
	 * Returns true when the file exists and has non-whitespace content. Otherwise, or if reading
	 * throws, the result of restoring from backup decides whether run() edits the file.
	 */
	private static boolean ensureFileIsValid(String fileName) {
		String filePath = KEY_AND_FILE_PATH_MAP.get(fileName);
		File file = new File(filePath);
		try {
			if (!file.exists() || file.length() == 0) {
				EUMLog.log("NETWORK", "File " + fileName + " is missing or empty, attempting to restore from backup");
				return restoreFromBackup(fileName);
			}
			String contents = NetUtils.readFileContents(filePath);
			if (contents == null || contents.trim().isEmpty()) {
				EUMLog.log("NETWORK", "File " + fileName + " is empty, attempting to restore from backup");
				return restoreFromBackup(fileName);
			}
			return true;
		} catch (Exception e) {
			EUMLog.log("NETWORK", "Error reading " + fileName + ", attempting to restore from backup: " + e.getMessage());
			return restoreFromBackup(fileName);
		}
	}

	/**
	 * Returns true only when a value was written. Lines match even when commented out with '#',
	 * and replaceAll rewrites every matching line as an active 'key<sep>value' line, dropping the
	 * '#' and leading spaces. Only the first match's value is compared, as text, so '14' and
	 * '14.0' count as different. A key absent from the file is not added, and false is returned.
	 */
	public static boolean modifyConfigValue(String fileName, String key, String newValue) throws IOException {
		if (INLINE_ARG_FILES.contains(fileName)) {
			return modifyInlineArgValue(fileName, key, newValue);
		}

		String fileContents = NetUtils.readFileContents(KEY_AND_FILE_PATH_MAP.get(fileName));
		String sep = KEY_AND_SEPARATOR_MAP.get(fileName);

		String keyPattern = "(?m)^\\s*#?\\s*" + Pattern.quote(key) + Pattern.quote(sep) + "(.*)$";
		Matcher matcher = Pattern.compile(keyPattern).matcher(fileContents);

		if (matcher.find()) {
			String currentValue = matcher.group(1).trim();
			if (currentValue.equals(newValue)) {
				EUMLog.log("NETWORK", "Value for " + key + " in " + fileName + " is already set to " + newValue);
				return false;
			}
			String modifiedContents = fileContents.replaceAll(keyPattern, Matcher.quoteReplacement(key + sep + newValue));
			NetUtils.writeCollectedData(KEY_AND_FILE_PATH_MAP.get(fileName), modifiedContents);
			return true;
		}
		return false;
	}

	/**
	 * Matches the key only after whitespace and before one or more spaces, taking the next
	 * non-whitespace run as its value, so a key at the very start of the file is not found. Only
	 * the first occurrence changes. Group 1 keeps the original spacing, so 'key   10' becomes 'key
	 * 20'. Null contents or no match return false.
	 */
	public static boolean modifyInlineArgValue(String fileName, String key, String newValue) throws IOException {
		String filePath = KEY_AND_FILE_PATH_MAP.get(fileName);
		String fileContents = NetUtils.readFileContents(filePath);
		if (fileContents == null) {
			return false;
		}
		String keyPattern = "(?<=\\s)(" + Pattern.quote(key) + "\\s+)(\\S+)";
		Matcher matcher = Pattern.compile(keyPattern).matcher(fileContents);

		if (matcher.find()) {
			String currentValue = matcher.group(2);
			if (currentValue.equals(newValue)) {
				EUMLog.log("NETWORK", "Value for " + key + " in " + fileName + " is already set to " + newValue);
				return false;
			}
			// quoteReplacement stops '$' or '\' in the kept text or in the new value from being
			// read as group references.
			String modifiedContents = matcher.replaceFirst(Matcher.quoteReplacement(matcher.group(1)) + Matcher.quoteReplacement(newValue));
			NetUtils.writeCollectedData(filePath, modifiedContents);
			return true;
		}
		return false;
	}

	/**
	 * Reads the opm.config.changes property as a JSON object keyed by file. A missing file, a
	 * blank property, bad JSON or any other error yields an empty object, so auto-scaling then
	 * touches every file.
	 */
	private static JSONObject getAdminConsoleConfigChanges() {
		try {
			Properties globalConfigProps = NetUtils.loadPropertiesFromFile(NetworkConstants.GLOBAL_CONFIG_CONF_FILE_PATH);

			EUMLog.log("NETWORK", "[OPMConfigModifier] Admin console config changes found: " + globalConfigProps);

			if (globalConfigProps == null) {
				return new JSONObject();
			}

			String opmConfigChanges = globalConfigProps.getProperty("opm.config.changes");

			if (opmConfigChanges == null || opmConfigChanges.trim().isEmpty()) {
				return new JSONObject();
			}

			JSONObject opmConfigChangesJson = new JSONObject(opmConfigChanges);

			EUMLog.log("NETWORK", "[OPMConfigModifier] Admin console config changes found in opm.config.changes: " + opmConfigChanges);

			return opmConfigChangesJson;
		} catch (Exception e) {
			EUMLog.log("NETWORK", "[OPMConfigModifier] getAdminConsoleConfigChanges error: " + e.getMessage());
			e.printStackTrace();
			return new JSONObject();
		}
	}

	/**
	 * Does nothing unless NetworkObjectHolder.isOPMVersion1285 is set. An admin console entry for
	 * a file removes that whole file from auto-scaling, not key by key. run() completes, including
	 * any restart call, before the scheduler resize below.
	 */
	public static void autoScaleOPMConfig() {
		try {
			if(!NetworkObjectHolder.isOPMVersion1285) {
				EUMLog.log("NETWORK", "[OPMConfigModifier] Auto-scaling not required — polls/min within baseline thresholds. Is opm version >= 12.8524: " + NetworkObjectHolder.isOPMVersion1285 );
				return;
			}

			JSONObject scaledConfig = generateScaledConfig();
			JSONObject adminConfigChanges = getAdminConsoleConfigChanges();

			EUMLog.log("NETWORK", "[OPMConfigModifier] Admin console config changes: " + adminConfigChanges);

			for (String fileName : new String[] { "threads.conf", "wrapper.conf" }) {
				if (adminConfigChanges.has(fileName) && scaledConfig.has(fileName)) {
					EUMLog.log("NETWORK", "[OPMConfigModifier] Skipping auto-scaling for " + fileName + " — admin console config changes take priority for this file");
					scaledConfig.remove(fileName);
				}
			}

			if (scaledConfig.isEmpty()) {
				EUMLog.log("NETWORK", "[OPMConfigModifier] Auto-scaling skipped entirely — admin console config changes present for all files");
				return;
			}

			EUMLog.log("NETWORK", "[OPMConfigModifier] Auto-scaling triggered — generating scaled config");

			OPMConfigModifier configModifier = new OPMConfigModifier(scaledConfig);
			configModifier.run();

			resizeDcSchedulerIfNeeded();
		} catch (Throwable e) {
			EUMLog.log("NETWORK", "[OPMConfigModifier] autoScaleOPMConfig error: " + e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Sums the sizes of each device's interfaces object in the NetFlow backup config. A device
	 * without one counts as zero, and a missing devicesConfig gives 0.
	 */
	public static int getTotalNetflowInterfaceCount() {
		JSONObject devicesConfig = NetflowModuleConfig.getBackupServerConfig().optJSONObject("devicesConfig");
		int totalInterfaceCount = 0;
		if (devicesConfig != null) {
			for (String deviceIp : devicesConfig.keySet()) {
				JSONObject deviceConfig = devicesConfig.optJSONObject(deviceIp);
				JSONObject interfacesData = deviceConfig != null ? deviceConfig.optJSONObject("interfaces") : null;
				if (interfacesData != null) {
					totalInterfaceCount += interfacesData.length();
				}
			}
		}
		return totalInterfaceCount;
	}

	/**
	 * Processes files in configJson key order. All mapped files are backed up first, so each
	 * backup predates any edit. A file that is invalid and cannot be restored is skipped. Each key
	 * is applied on its own, so one IOException does not stop the rest. The restart call happens
	 * at most once, after all files, and only if some value changed and the module status is true.
	 */
	@Override
	public void run() {
		backupAllConfigFiles();
		boolean restartRequired = false;
		JSONArray filenames = configJson.names();
		for (int i = 0; i < configJson.length(); i++) {
			String fileName = filenames.getString(i);

			if (!ensureFileIsValid(fileName)) {
				EUMLog.log("NETWORK", "Skipping " + fileName + ": file is invalid and could not be restored from backup");
				continue;
			}

			JSONObject fileConfig = configJson.getJSONObject(fileName);
			JSONArray properties = fileConfig.names();

			for (int j = 0; j < fileConfig.length(); j++) {
				String key = properties.getString(j);
				String newValue = fileConfig.getString(key);
				try {
					boolean modified = modifyConfigValue(fileName, key, newValue);
					if (modified) {
						EUMLog.log("NETWORK", "Modified " + key + " in " + fileName + " to " + newValue);
						restartRequired = true;
					} else {
						// This branch also covers a value that is already equal, not only a
						// missing key.
						EUMLog.log("NETWORK", "Value for Key \"" + key + "\" is not set in " + fileName);
					}
				} catch (IOException e) {
					EUMLog.log("NETWORK", "Error modifying " + key + " in " + fileName + ": " + e.getMessage());
				}
			}
		}
		if (restartRequired && NetworkObjectHolder.getModuleCurrentStatus()) {
			NetUtils.restartOpManager();
		}
	}
}
