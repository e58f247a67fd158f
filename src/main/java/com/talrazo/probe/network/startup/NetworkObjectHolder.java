package com.talrazo.probe.network.startup;

import com.manageengine.eum.agent.schedulingframework.ScheduleManager;
import com.manageengine.eum.agent.util.ObjectHolder;
import com.manageengine.eum.url.httpclient.Response;
import com.manageengine.eum.util.EUMLog;
import com.talrazo.probe.network.datacollection.DiscoveryIds;
import com.talrazo.probe.network.datacollection.NetworkConstants;
import com.talrazo.probe.network.datacollection.data.SystemUpTimePoller;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Queue;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.hc.client5.http.cookie.CookieStore;
import org.apache.hc.client5.http.utils.DateUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Settings, schedulers and run-time state of the network module. The settings are loaded by
 * loadNetworkProps() from the plugin-modules conf, the global config sent by the server and
 * OpmConfig.properties (later files win); a setting's key is its field name written in dotted
 * lower case (statusPollInterval -> status.poll.interval) unless named in PROPERTY_KEYS.
 */
public class NetworkObjectHolder {

	// Schedulers, created by MEOpmanagerController.initializeSchedulers
	public static ScheduleManager scheduler = null;
	public static ScheduleManager uploadScheduler = null;
	public static ScheduleManager heartBeatScheduler = null;
	public static ScheduleManager dcControlScheduler = null;
	public static ScheduleManager dcScheduler = null;
	public static ScheduleManager continuousPollingScheduler = null;
	public static ScheduleManager deviceStatusCheckScheduler = null;
	public static ScheduleManager deviceStatusCheckUploadScheduler = null;
	public static ScheduleManager downDeviceStatusCheckScheduler = null;
	public static ScheduleManager failedInterfaceStatusCheckScheduler = null;
	public static ScheduledThreadPoolExecutor continuousPollingDeviceScheduler = null;

	// ---- settings (defaults; loadNetworkProps overrides them) ----
	public static int dcThreads = 10;
	public static boolean heartBeatEnabled = true;
	public static int heartBeatInititalDelay = 10;
	public static int heartBeatInterval = 5;
	public static boolean networkStatusUpdaterEnabled = true;
	public static boolean statusPollEnabled = true;
	public static int statusPollInititalDelay = 5;
	public static int statusPollInterval = 1;
	public static boolean autoSync = true;
	public static int autoSyncInititalDelay = 30;
	public static int autoSyncInterval = 360;
	public static boolean moduleUpgradeEnabled = false;
	public static long moduleUpgradeInititalDelay = 60;
	public static long moduleUpgradeInterval = 1;
	public static boolean dynamicPostStartupEnabled = true;
	public static long dynamicPostStartupInitialDelay = 60;
	public static long dynamicPostStartupInterval = 720;
	public static boolean pollValidationEnabled = true;
	public static long pollValidationInititalDelay = 30;
	public static long pollValidationInterval = 60;
	public static long pollValidationInterfaceTimePeriod = 60;
	public static int pollValidationSyncTaskIntervalInHours = 24;
	public static boolean pollValidationLogsEnabled = false;
	public static boolean dataTblsCleanUp_enabled = true;
	public static int dataTblsCleanUp_initialDelay = 60;
	public static int dataTblsCleanUp_interval = 24;
	public static boolean folderSizeCheckup_enabled = true;
	public static int folderSizeCheckup_initialDelay = 60;
	public static int folderSizeCheckup_interval = 24;
	public static boolean featureTemplateEnabled = true;
	public static long featureDefaultInitialDelay = 10 * 60 * 1000L;
	public static long featureDefaultSchedulerDelay = 2 * 60 * 1000L;
	public static long featureDefaultSchedulerInterval = 24 * 60 * 60 * 1000L;
	public static boolean fetchSysUpTimeDuringStatusChange = true;
	public static int fileUploaderInterval = 60;
	public static int fileUploaderMaxCount = 10;
	public static int fileUploaderSocketTimeout = 60;
	public static int failedFileInterval = 300;
	public static long failedFileUploaderCoolDown = 60;
	public static int failedFileUploaderMaxCount = 10;
	public static int failedFileUploaderSocketTimeout = 60;
	public static long finalizeDiscoveryInitialDelay = 60;
	public static int globalMaxDevicesPerThread = 50;
	public static boolean ifhcRawDataDedupEnabled = true;
	public static int interfaceQueryBufferTime = 5;
	public static int perfDataQueryBufferTime = 5;
	public static int queryBufferTime = 5;
	public static boolean perfMonDataDedupEnabled = true;
	public static boolean isAutoNetflowDiscoveryDisabled = false;
	public static boolean isDisableOpmValidation = false;
	public static boolean isOPMLocalHostFilterEnabled = true;
	public static boolean isPingOnlyDCEnabled = false;
	public static boolean isSysoidUpdationDisabled = false;
	public static boolean autoRediscoverInterfacesDisabled = false;
	public static boolean disableASMScheduledDiskRediscovery = false;
	public static int layer2DiscoveryRetryCount = 3;
	public static long layer2DiscoveryRetryInterval = 60000;
	public static String manageServicesOpmConfig = "{}";
	public static int maxIpPerDiscovery = 1024;
	public static int minMaskBitPerDiscovery = 22;
	public static long maxNetflowServerConfigLoadingInterval = 30 * 60 * 1000L;
	public static long netflowServerConfigLoadingDelay = 60 * 1000L;
	public static int maxOidPerFetch = 20;
	public static int maxRepetitionCount = 25;
	public static int maxThreadsForAddDevicesSync = 5;
	public static int maxThreadsForAddDevicesSyncforHA = 10;
	public static boolean monitorHardwareSensorMetricsEnabled = true;
	public static boolean monitorRouterMetricsEnabled = true;
	public static boolean monitorStackSwitchMetricsEnabled = true;
	public static boolean monitorTunnelMetricsEnabled = true;
	public static boolean monitorWLCAsNetwork = false;
	public static int ncmDCBatchSize = 20;
	public static String ncmPropFileDetails = "[]";
	public static boolean netAppTestData = false;
	public static int netflowDevicesPerDCThread = 10;
	public static long netflowDiscoveryDataCacheTime = 60;
	public static boolean netflowInterfaceNamesLogsEnabled = false;
	public static int networkDevicePingPerThread = 20;
	public static boolean newDCEnabled = true;
	public static boolean newDCLogsEnabled = false;
	public static int newFullSyncConfigFetchRetryInterval = 5;
	public static long opmAvgFlowsPerNetflowInterface = 100;
	public static int opmWrapperMaxMemoryMB = 2048;
	public static boolean printDataBeforeUploading = false;
	public static String printDataForSpecificIPs = "";
	public static boolean rediscoverNetAppDevicesEnabled = true;
	public static boolean resyncUsingIpAddress = false;
	public static String s247PingTimeout = "2";
	public static boolean sendOnlyChangedInterfaceStatusPollData = true;
	public static boolean snmpDebugLoggingEnabled = false;
	public static int statusChangeDevicesPerFile = 100;
	public static boolean storageAppNewDcEnabled = true;
	public static boolean storageDebugLogsEnabled = false;
	public static int storageDevicesPerThread = 10;
	public static boolean storageEmitLatencyMs = false;
	public static String storageNetappEnabledModulesOverride = "";
	public static boolean syncPollFrequencyOnChildAddition = true;
	public static boolean syncRetry = true;
	public static int syncRetryInterval = 5;
	public static int syncRetryMaxCount = 3;
	public static int tabularChildLimit = 500;
	public static int asmDisksLimit = 100;
	public static int asmInterfaceLimit = 500;
	public static int apDCFileSize = 500;
	public static boolean ucsDebugLogsEnabled = false;
	public static long wlcAPRediscoveryCooldownMinutes = 60;
	public static int wlcConfigFetcherSocketTimeout = 60;
	public static long clientSessionSocketTimeout = 60;
	public static int continuousPollingMaxDevices = 100;
	public static boolean opmIsSnmpFalseReverficiationNeeded = true;
	public static boolean isHttpsEnabled = false;
	public static boolean isHttpsEnabledNew = false;
	public static boolean syslogMonitoringEnabled = false;
	public static boolean trapMonitoringEnabled = true;
	public static boolean trapDCLoggingEnabled = false;
	public static int trapDCInitialDelay = 60;
	public static int trapDCInterval = 60;
	public static int trapUploadInitialDelay = 90;
	public static int trapUploadInterval = 60;
	public static int trapEventMaxAttempts = 3;
	public static int trapEventTableLimit = 1000;
	public static int trapOPMEventPerHour = 5000;
	public static long networkPollInterval = 5;
	public static long storagePollInterval = 5;
	public static long storageInitialDelay = 2;
	public static long ciscoUCSPollInterval = 5;
	public static long ciscoUCSInitialDelay = 2;
	public static boolean weightedDC = false;
	public static int maxAllowedWeightage = 2000;
	public static int devicesWeightage = 10;
	public static int interfacesWeightage = 1;
	public static int perfCountersWeightage = 1;
	public static int maxAllowedDiscoveryWeightage = 2000;
	public static int devicesDiscoveryWeightage = 10;
	public static int interfacesDiscoveryWeightage = 1;
	public static int perfCountersDiscoveryWeightage = 1;
	public static int fileUploadMaxSize = 5 * 1024 * 1024;
	public static boolean fwaDebugLogsEnabled = false;
	public static boolean fwaOrphanDeleteEnabled = false;
	public static boolean fwaConfigSyncEnabled = true;
	public static boolean fwaConfigSyncScheduleEnabled = true;
	public static long fwaConfigSyncIntervalMinutes = 60;
	public static long http5ConnectTimeout = 30;
	public static long http5SocketTimeout = 60;
	public static boolean http5TrustAll = false;
	public static long updateNetworkAsmConfigCacheDelay = 30;
	public static int maxReinitCount = 3;
	public static int configFetchMaxRetry = 3;

	// ---- run-time state ----
	public static String moduleVersion = "-";
	public static boolean is_OPM_Version_126 = false;
	public static boolean isOPMVersion128 = false;
	public static boolean isOPMVersion1285 = false;
	public static Boolean is_API_Response_Changed_OPM = Boolean.FALSE;
	public static boolean isColdStart = false;
	public static boolean isPostgresFetched = false;
	public static String postgresUsername = "postgres";
	public static String postgresPassword = "postgres";
	public static boolean nfaLocaleChanged = false;
	public static JSONObject devicesStatus = null;
	public static JSONObject interfacesStatus = null;
	public static Map<String, DiscoveryIds> discoveryIds = new ConcurrentHashMap<String, DiscoveryIds>();
	public static Queue<JSONObject> pendingAPIRequests = new ConcurrentLinkedQueue<JSONObject>();
	public static Properties folderSizeMailAlert = null;
	public static SystemUpTimePoller systemUpTimePoller = null;
	public static JSONArray dynamicQueriesAndApis = null;
	public static String opmUsageInfo = null;
	public static String dataTblsList = null;
	public static String folderSizeCheckupList = null;
	public static boolean isFileUploaderStarted = false;
	public static boolean isFullSyncReScheduled = false;
	public static boolean isPendingAPIExecutorScheduled = false;
	public static boolean pollValidationUpdateAllOnce = false;
	public static int heartBeatCounter = 0;

	private static boolean moduleStatus = false;
	private static String moduleDownReason = null;
	private static long moduleLastUpTime = 0L;
	private static String webServerPort = null;
	private static long networkModuleLockedTill = 0L;
	private static long opmStarterStartedAt = 0L;
	private static long fullSyncStartedAt = 0L;
	private static boolean dataCollectionRunning = false;
	private static boolean patchExtractRunning = false;
	private static int reinitCount = 0;
	private static int configFetchCounter = 0;
	private static long serverPollerOffset = 0L;
	private static final AtomicLong lastServerOffsetCTime = new AtomicLong();
	private static CookieStore cookieStore = null;
	private static String csrfToken = null;
	private static String migrationRestApiKey = null;

	// Settings whose key differs from the dotted field name
	private static final Map<String, String> PROPERTY_KEYS = new HashMap<String, String>();
	private static final Map<String, Object> DEFAULTS = new HashMap<String, Object>();

	static {
		PROPERTY_KEYS.put("monitorRouterMetricsEnabled", "monitor_router_metrics");
		PROPERTY_KEYS.put("monitorTunnelMetricsEnabled", "monitor_tunnel_metrics");
		PROPERTY_KEYS.put("manageServicesOpmConfig", "manage.services.opm");
		for (Field field : settingFields()) {
			try {
				DEFAULTS.put(field.getName(), field.get(null));
			} catch (Exception e) {
				// not reachable for public static fields
			}
		}
		loadNetworkProps();
		if (new File(getUpdateConfPath()).exists()) {
			loadModuleVersion(getUpdateConfPath());
		}
	}

	private static java.util.List<Field> settingFields() {
		java.util.List<Field> fields = new java.util.ArrayList<Field>();
		for (Field field : NetworkObjectHolder.class.getDeclaredFields()) {
			int mod = field.getModifiers();
			Class<?> type = field.getType();
			if (Modifier.isPublic(mod) && Modifier.isStatic(mod) && !Modifier.isFinal(mod)
					&& (type == int.class || type == long.class || type == boolean.class || type == String.class)
					&& !field.getName().equals("moduleVersion") && !field.getName().startsWith("is_OPM")
					&& !field.getName().startsWith("isOPMVersion") && !field.getName().startsWith("postgres")
					&& !field.getName().equals("opmUsageInfo") && !field.getName().equals("dataTblsList")
					&& !field.getName().equals("folderSizeCheckupList")
					&& !java.util.Arrays.asList("isColdStart", "isPostgresFetched", "nfaLocaleChanged", "isFileUploaderStarted",
							"isFullSyncReScheduled", "isPendingAPIExecutorScheduled", "pollValidationUpdateAllOnce",
							"heartBeatCounter").contains(field.getName())) {
				fields.add(field);
			}
		}
		return fields;
	}

	static String propertyKey(String fieldName) {
		if (PROPERTY_KEYS.containsKey(fieldName)) {
			return PROPERTY_KEYS.get(fieldName);
		}
		return fieldName.replaceAll("([a-z0-9])([A-Z])", "$1.$2").replace('_', '.').toLowerCase();
	}

	/**
	 * Reloads every setting: defaults first, then the plugin-modules conf, the global config and
	 * OpmConfig.properties.
	 */
	public static synchronized void loadNetworkProps() {
		Properties props = new Properties();
		props.putAll(readProps(NetworkConstants.PLUGIN_MODULE_CONF_FILE_PATH));
		props.putAll(readProps(NetworkConstants.GLOBAL_CONFIG_CONF_FILE_PATH));
		props.putAll(readProps(NetworkConstants.OPM_CONFIG_PROPERTIES_FILE_PATH));
		for (Field field : settingFields()) {
			String value = props.getProperty(propertyKey(field.getName()));
			try {
				Object def = DEFAULTS.get(field.getName());
				if (value == null || value.trim().isEmpty()) {
					field.set(null, def);
				} else if (field.getType() == int.class) {
					field.setInt(null, Integer.parseInt(value.trim()));
				} else if (field.getType() == long.class) {
					field.setLong(null, Long.parseLong(value.trim()));
				} else if (field.getType() == boolean.class) {
					field.setBoolean(null, Boolean.parseBoolean(value.trim()));
				} else {
					field.set(null, value);
				}
			} catch (Exception e) {
				EUMLog.log("NETWORK", "[NetworkObjectHolder] : Invalid value for " + propertyKey(field.getName()) + " : " + value);
			}
		}
		EUMLog.log("NETWORK", "[NetworkObjectHolder] : Network properties loaded");
	}

	private static Properties readProps(String path) {
		Properties props = new Properties();
		File file = new File(path);
		if (file.exists()) {
			try (InputStream in = new FileInputStream(file)) {
				props.load(in);
			} catch (Exception e) {
				EUMLog.log("NETWORK", "[NetworkObjectHolder] : Exception in reading " + path + " : " + e.getMessage());
			}
		}
		return props;
	}

	/**
	 * Brings the settings and the run-time state back to their loaded defaults. The schedulers
	 * are only dropped, they are shut down by the caller beforehand.
	 */
	public static synchronized void reset() {
		scheduler = null;
		uploadScheduler = null;
		heartBeatScheduler = null;
		dcControlScheduler = null;
		dcScheduler = null;
		continuousPollingScheduler = null;
		deviceStatusCheckScheduler = null;
		deviceStatusCheckUploadScheduler = null;
		downDeviceStatusCheckScheduler = null;
		failedInterfaceStatusCheckScheduler = null;
		continuousPollingDeviceScheduler = null;
		devicesStatus = null;
		interfacesStatus = null;
		discoveryIds.clear();
		folderSizeMailAlert = null;
		systemUpTimePoller = null;
		dynamicQueriesAndApis = null;
		dataTblsList = null;
		folderSizeCheckupList = null;
		isFileUploaderStarted = false;
		isFullSyncReScheduled = false;
		isPendingAPIExecutorScheduled = false;
		heartBeatCounter = 0;
		isColdStart = false;
		nfaLocaleChanged = false;
		pollValidationUpdateAllOnce = false;
		moduleStatus = false;
		webServerPort = null;
		networkModuleLockedTill = 0L;
		opmStarterStartedAt = 0L;
		fullSyncStartedAt = 0L;
		dataCollectionRunning = false;
		patchExtractRunning = false;
		reinitCount = 0;
		configFetchCounter = 0;
		cookieStore = null;
		csrfToken = null;
		isPostgresFetched = false;
		loadNetworkProps();
	}

	// ---- schedulers ----
	public static ScheduleManager getScheduler() {
		return scheduler;
	}

	public static ScheduleManager getUploadScheduler() {
		return uploadScheduler;
	}

	public static ScheduleManager getHeartBeatScheduler() {
		return heartBeatScheduler;
	}

	public static ScheduleManager getDcControlScheduler() {
		return dcControlScheduler;
	}

	public static ScheduleManager getDcScheduler() {
		return dcScheduler;
	}

	// ---- OPM version ----
	/**
	 * Reads the OPM version from update_conf.xml (&lt;version&gt;12.8524&lt;/version&gt;), sets the version flags when it is the running OPM's file and
	 * returns the version, "-" when it cannot be read.
	 */
	public static String loadModuleVersion(String updateConfXmlPath) {
		String version = readVersion(updateConfXmlPath, "version");
		try {
			if (!"-".equals(version) && new File(updateConfXmlPath).getCanonicalPath().equals(new File(getUpdateConfPath()).getCanonicalPath())) {
				setModuleVersion(version);
			}
		} catch (Throwable e) {
			EUMLog.log("NETWORK", "[NetworkObjectHolder] : Exception in loading module version : " + e.getMessage());
		}
		return version;
	}

	/** update_conf.xml of the running OPM: eum.home/&lt;OPM.homeDir&gt;/conf/update_conf.xml */
	private static String getUpdateConfPath() {
		return System.getProperty("eum.home") + File.separator + ObjectHolder.getpluginModules().getProperty("OPM.homeDir")
				+ File.separator + "conf" + File.separator + "update_conf.xml";
	}

	static void setModuleVersion(String version) {
		moduleVersion = version;
		double ver = Double.parseDouble(version);
		is_OPM_Version_126 = ver >= 12.6;
		isOPMVersion128 = ver >= 12.8;
		isOPMVersion1285 = ver >= 12.8524;
		is_API_Response_Changed_OPM = ver > 12.4086;
	}

	public static String loadLatestPpmVersion(String changelogXmlPath) {
		return readVersion(changelogXmlPath, "ppm_version");
	}

	private static String readVersion(String path, String name) {
		try {
			String xml = new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
			Matcher m = Pattern.compile("<" + name + ">\\s*([0-9.]+)\\s*</" + name + ">").matcher(xml);
			if (m.find()) {
				return m.group(1);
			}
		} catch (Exception e) {
			EUMLog.log("NETWORK", "[NetworkObjectHolder] : Unable to read " + name + " from " + path + " : " + e.getMessage());
		}
		return "-";
	}

	public static String getModuleVersion() {
		return moduleVersion;
	}

	public static boolean isOPMVersion10() {
		return moduleVersion != null && moduleVersion.startsWith("10");
	}

	public static boolean isOPMVersionAbove10() {
		try {
			return Double.parseDouble(moduleVersion) > 10.99;
		} catch (Exception e) {
			return false;
		}
	}

	// ---- OPM status ----
	public static boolean getModuleStatus() {
		return moduleStatus;
	}

	/** Live check: OPM's web server accepts a connection on its port. */
	public static boolean getModuleCurrentStatus() {
		return loadModuleStatus(true);
	}

	public static void loadModuleStatus() {
		loadModuleStatus(true);
	}

	public static boolean loadModuleStatus(boolean updateStatus) {
		boolean status = false;
		String port = com.talrazo.probe.network.datacollection.NetUtils.getWebServerPort();
		try (Socket socket = new Socket()) {
			socket.connect(new InetSocketAddress("127.0.0.1", Integer.parseInt(port.trim())), 5000);
			status = true;
		} catch (Exception e) {
			status = false;
		}
		if (updateStatus || status) {
			setModuleStatus(status, status ? null : "OPM web server not reachable on port " + port);
		}
		return status;
	}

	public static void setModuleStatus(boolean status, String downReason) {
		moduleStatus = status;
		moduleDownReason = downReason;
		if (status) {
			moduleLastUpTime = System.currentTimeMillis();
		}
	}

	public static long getModuleLastUpTime() {
		return moduleLastUpTime;
	}

	public static String getWebServerPort() {
		return webServerPort;
	}

	public static void setWebServerPort(String port) {
		webServerPort = port;
	}

	public static void setPostgresCred(String username, String password) {
		postgresUsername = username;
		postgresPassword = password;
		isPostgresFetched = true;
	}

	// ---- locks and gates ----
	public static synchronized void lockNetworkModule(int seconds) {
		networkModuleLockedTill = System.currentTimeMillis() + seconds * 1000L;
	}

	public static synchronized void releaseNetworkModuleLock() {
		networkModuleLockedTill = 0L;
	}

	private static boolean isNetworkModuleLocked() {
		return System.currentTimeMillis() < networkModuleLockedTill;
	}

	/**
	 * The starter flag expires after 20 minutes, so a start that returned without clearing it
	 * does not block the watchdog, the status poll or the module status update for ever.
	 */
	public static synchronized boolean isClearToStartOPM() {
		return !isNetworkModuleLocked() && (opmStarterStartedAt == 0L || System.currentTimeMillis() - opmStarterStartedAt > 20 * 60 * 1000L);
	}

	public static synchronized void setOpmStarterStatus(boolean running) {
		opmStarterStartedAt = running ? System.currentTimeMillis() : 0L;
	}

	public static boolean isClearToRunStatusPoll() {
		return isClearToStartOPM() && !patchExtractRunning;
	}

	public static boolean isClearToRunModuleStatusUpdate() {
		return isClearToStartOPM();
	}

	public static synchronized boolean isClearToRunFullSync() {
		return !isNetworkModuleLocked() && !getIsFullSyncRunning();
	}

	public static synchronized void setFullSyncStatus(boolean running) {
		fullSyncStartedAt = running ? System.currentTimeMillis() : 0L;
	}

	/** A full sync counts as running for at most 2 hours. */
	public static boolean getIsFullSyncRunning() {
		return fullSyncStartedAt != 0L && System.currentTimeMillis() - fullSyncStartedAt < 2 * 60 * 60 * 1000L;
	}

	public static void setDataCollectionStatus(boolean running) {
		dataCollectionRunning = running;
	}

	public static void setPatchExtractStatus(boolean running) {
		patchExtractRunning = running;
	}

	public static synchronized boolean canReinit() {
		return reinitCount++ < maxReinitCount;
	}

	public static synchronized void resetReinitCount() {
		reinitCount = 0;
	}

	public static synchronized boolean isConfigFetchRetryAllowed() {
		return configFetchCounter < configFetchMaxRetry;
	}

	public static synchronized void incrementConfigFetchCounter() {
		configFetchCounter++;
	}

	public static synchronized void resetConfigFetchCounter() {
		configFetchCounter = 0;
	}

	// ---- time ----
	public static TimeZone getSystemTimeZone() {
		return TimeZone.getDefault();
	}

	/** Offset of the system time zone in milliseconds, signed, e.g. "+19800000". */
	public static String getTZOffset() {
		int offset = getSystemTimeZone().getOffset(System.currentTimeMillis());
		return (offset >= 0 ? "+" : "") + offset;
	}

	/** Offset of the server clock (the reply's Date header) from this poller's clock. */
	public static void setServerPollerOffset(Response response, long pollerTime) {
		try {
			if (response != null && response.getHeader("Date") != null) {
				java.time.Instant serverDate = DateUtils.parseStandardDate(response.getHeader("Date"));
				if (serverDate != null) {
					serverPollerOffset = serverDate.toEpochMilli() - pollerTime;
				}
			}
		} catch (Exception e) {
			EUMLog.log("NETWORK", "[NetworkObjectHolder] : Exception in setting server offset : " + e.getMessage());
		}
	}

	public static long getServerPollerOffset() {
		return serverPollerOffset;
	}

	/** Server time; each call gets its own millisecond, as report files are named and matched by it. */
	public static long getServerOffsetCTime() {
		long now = System.currentTimeMillis() + serverPollerOffset;
		return lastServerOffsetCTime.updateAndGet(last -> Math.max(now, last + 1));
	}

	public static Long getCurrentTime() {
		return System.currentTimeMillis();
	}

	public static long getTimeDifference(Long time) {
		return System.currentTimeMillis() - (time == null ? 0L : time);
	}

	/** True while no more than the given seconds have passed since the given time. */
	public static boolean isTimeDifferenceValid(Long time, int seconds) {
		return time != null && getTimeDifference(time) <= seconds * 1000L;
	}

	// ---- values in the units the callers use ----
	public static long getNetworkPollInterval() {
		return networkPollInterval * 60 * 1000L;
	}

	public static long getStoragePollInterval() {
		return storagePollInterval * 60 * 1000L;
	}

	public static long getStorageInitialDelayMs() {
		return storageInitialDelay * 60 * 1000L;
	}

	public static long getCiscoUCSPollInterval() {
		return ciscoUCSPollInterval * 60 * 1000L;
	}

	public static long getCiscoUCSInitialDelayMs() {
		return ciscoUCSInitialDelay * 60 * 1000L;
	}

	public static int getTrapDCInitialDelay() {
		return trapDCInitialDelay;
	}

	public static int getTrapDCInterval() {
		return trapDCInterval;
	}

	public static int getTrapUploadInitialDelay() {
		return trapUploadInitialDelay;
	}

	public static int getTrapUploadInterval() {
		return trapUploadInterval;
	}

	public static int getTrapEventMaxAttempts() {
		return trapEventMaxAttempts;
	}

	public static int getTrapEventTableLimit() {
		return trapEventTableLimit;
	}

	public static int getTrapOPMEventPerHour() {
		return trapOPMEventPerHour;
	}

	public static boolean isTrapMonitoringEnabled() {
		return trapMonitoringEnabled;
	}

	public static boolean isTrapDCLoggingEnabled() {
		return trapDCLoggingEnabled;
	}

	public static boolean isSyslogMonitoringEnabled() {
		return syslogMonitoringEnabled;
	}

	public static boolean isPollValidationEnabled() {
		return pollValidationEnabled;
	}

	public static boolean isWeightedDC() {
		return weightedDC;
	}

	public static int getMaxAllowedWeightage() {
		return maxAllowedWeightage;
	}

	public static int getDevicesWeightage() {
		return devicesWeightage;
	}

	public static int getInterfacesWeightage() {
		return interfacesWeightage;
	}

	public static int getPerfCountersWeightage() {
		return perfCountersWeightage;
	}

	public static int getMaxAllowedDiscoveryWeightage() {
		return maxAllowedDiscoveryWeightage;
	}

	public static int getDevicesDiscoveryWeightage() {
		return devicesDiscoveryWeightage;
	}

	public static int getInterfacesDiscoveryWeightage() {
		return interfacesDiscoveryWeightage;
	}

	public static int getPerfCountersDiscoveryWeightage() {
		return perfCountersDiscoveryWeightage;
	}

	public static int getFileUploadMaxSize() {
		return fileUploadMaxSize;
	}

	public static boolean isFwaDebugLogsEnabled() {
		return fwaDebugLogsEnabled;
	}

	public static boolean isFwaOrphanDeleteEnabled() {
		return fwaOrphanDeleteEnabled;
	}

	public static boolean isFwaConfigSyncEnabled() {
		return fwaConfigSyncEnabled;
	}

	public static boolean isFwaConfigSyncScheduleEnabled() {
		return fwaConfigSyncScheduleEnabled;
	}

	public static long getFwaConfigSyncIntervalMinutes() {
		return fwaConfigSyncIntervalMinutes;
	}

	public static long getHttp5ConnectTimeout() {
		return http5ConnectTimeout;
	}

	public static long getHttp5SocketTimeout() {
		return http5SocketTimeout;
	}

	public static boolean isHttp5TrustAll() {
		return http5TrustAll;
	}

	public static long getUpdateNetworkAsmConfigCacheDelay() {
		return updateNetworkAsmConfigCacheDelay;
	}

	// ---- OPM client session ----
	public static CookieStore getCookieStore() {
		return cookieStore;
	}

	public static void setCookieStore(CookieStore store) {
		cookieStore = store;
	}

	public static String getCSRFToken() {
		return csrfToken;
	}

	public static void setCSRFToken(String token) {
		csrfToken = token;
	}

	public static String getMigrationRestApiKey() {
		return migrationRestApiKey;
	}

	public static void setMigrationRestApiKey(String apiKey) {
		migrationRestApiKey = apiKey;
	}
}
