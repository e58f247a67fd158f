// Stand-in for the agent core's data-collection framework: maps a monitor's mt to its collector class
// (<eum.home>/conf/collectors.properties), runs discover once and startDatacollection every pollinterval minutes
// (a new collector per run, the same cached Hashtable), and uploads each xmlResponse to the central server.
package com.manageengine.eum.agent.dcframework;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

import com.manageengine.eum.agent.commframework.ServerCommunicationService;
import com.manageengine.eum.agent.dcframework.dcinterfaces.DiscoveryInterface;
import com.manageengine.eum.agent.schedulingframework.ScheduleManager;
import com.manageengine.eum.agent.util.ObjectHolder;
import com.manageengine.eum.agent.util.ServerAgentConstants;
import com.manageengine.eum.datacollection.logger.ThreadLocalLogger;
import com.manageengine.eum.util.EUMLog;
import com.manageengine.eum.util.Util;
import com.manageengine.eum.vservers.VMCredential;
import com.manageengine.eum.vservers.events.VMwareTaskAndEventsConfigurationBean;
import com.manageengine.eum.vservers.events.VMwareTaskAndEventsKey;
import com.manageengine.eum.vservers.events.VMwareTaskAndEventsKeyManager;
import com.manageengine.eum.vservers.util.VMWareConfigUtil;

public class DataCollectionManager {

	private static final String LOG = "COMMONDC";
	private static final Map<String, ScheduledFuture> TASKS = new ConcurrentHashMap<>();
	private static final Map<String, String> MONITORS = new ConcurrentHashMap<>();
	private static ScheduleManager scheduler;
	private static Properties collectors;
	private static ScheduledFuture taskAndEventsUpload;

	private static synchronized Properties getCollectors() {
		if (collectors == null) {
			collectors = ObjectHolder.readProperties(ServerAgentConstants.getConfDir() + File.separator + "collectors.properties");
		}
		return collectors;
	}

	private static synchronized ScheduleManager getScheduler() {
		if (scheduler == null) {
			scheduler = new ScheduleManager(Util.parseInt(ServerAgentConstants.getAgentConfig().getProperty("DC_THREADS"), 10));
		}
		return scheduler;
	}

	/** A monitor's JSON object as the Hashtable a collector reads: CHILD_IDS stays a JSONObject, every other value becomes its text. */
	public static Hashtable<String, Object> toConfig(JSONObject monitor) {
		Hashtable<String, Object> config = new Hashtable<>();
		for (String key : monitor.keySet()) {
			Object value = monitor.get(key);
			if (value == JSONObject.NULL) {
				continue;
			}
			config.put(key, "CHILD_IDS".equals(key) && value instanceof JSONObject ? value : String.valueOf(value));
		}
		return config;
	}

	/**
	 * Brings the schedule in line with the server's monitor list: new or changed monitors are (re)scheduled
	 * (discover first), monitors no longer listed are stopped. A monitor without mid, mt or a known mt is skipped.
	 */
	public static synchronized void updateMonitors(JSONArray monitors) {
		Set<String> seen = new HashSet<>();
		for (int i = 0; i < monitors.length(); i++) {
			JSONObject monitor = monitors.optJSONObject(i);
			String mid = monitor == null ? "" : monitor.optString("mid");
			String mt = monitor == null ? "" : monitor.optString("mt");
			if (mid.isEmpty() || mt.isEmpty() || getCollectors().getProperty(mt) == null) {
				EUMLog.log(LOG, "Skipping monitor without mid/mt or with an unknown mt : " + monitor);
				continue;
			}
			String key = Util.getMonitorId(mid, mt);
			seen.add(key);
			if (monitor.toString().equals(MONITORS.get(key))) {
				continue;
			}
			stop(key);
			MONITORS.put(key, monitor.toString());
			Hashtable<String, Object> config = toConfig(monitor);
			ObjectHolder.getInstance().getMonitorConfDetails().getCacheConfiguration().put(key, config);
			Hashtable<String, String> props = new Hashtable<>();
			config.forEach((k, v) -> props.put(k, String.valueOf(v)));
			ObjectHolder.getInstance().getMonitorConfDetails().getCacheProperties().put(key, props);
			long interval = Util.parseLong(monitor.optString("pollinterval"), 5) * 60000L;
			AtomicBoolean discovered = new AtomicBoolean();
			TASKS.put(key, getScheduler().scheduleTask(() -> runOnce(config, !discovered.getAndSet(true)), 0L, interval));
			EUMLog.log(LOG, "Scheduled " + key + " every " + interval / 60000 + " min with " + getCollectors().getProperty(mt));
		}
		for (String key : new HashSet<>(MONITORS.keySet())) {
			if (!seen.contains(key)) {
				stop(key);
				MONITORS.remove(key);
				ObjectHolder.getInstance().getMonitorConfDetails().getCacheConfiguration().remove(key);
				ObjectHolder.getInstance().getMonitorConfDetails().getCacheProperties().remove(key);
				EUMLog.log(LOG, "Stopped " + key + " (no longer assigned)");
			}
		}
	}

	private static void stop(String key) {
		ScheduledFuture task = TASKS.remove(key);
		if (task != null) {
			task.cancel(false);
		}
	}

	/** One run of a monitor's collector (discover or data collection) and the upload of its result; returns the result map (null if the collector could not be made). */
	public static HashMap runOnce(Hashtable config, boolean discover) {
		String mid = String.valueOf(config.get("mid"));
		String mt = String.valueOf(config.get("mt"));
		String key = Util.getMonitorId(mid, mt);
		String now = String.valueOf(System.currentTimeMillis());
		config.put("ct", now);
		config.put("dcStartTime", now);
		ThreadLocalLogger.setLogKey(key);
		try {
			DiscoveryInterface collector = (DiscoveryInterface) Class.forName(getCollectors().getProperty(mt).trim()).getDeclaredConstructor().newInstance();
			long start = System.currentTimeMillis();
			HashMap result = discover ? collector.discover(config) : collector.startDatacollection(config);
			EUMLog.log(LOG, key + (discover ? " discover" : " data collection") + " took " + (System.currentTimeMillis() - start) + " ms");
			upload(mid, mt, result);
			if ("VMWAREESX".equals(mt) && result != null && result.get("xmlResponse") != null && VMWareConfigUtil.isVMwareTaskAndEventsEnabled()) {
				registerTaskAndEvents(config, String.valueOf(result.get("xmlResponse")), discover);
			}
			return result;
		} catch (Throwable t) {
			EUMLog.log(LOG, key + " run failed : " + Util.getStackTrace(t));
			return null;
		} finally {
			ThreadLocalLogger.clearLogKey();
		}
	}

	static void upload(String mid, String mt, HashMap result) throws Exception {
		String key = Util.getMonitorId(mid, mt);
		if (result == null) {
			EUMLog.log(LOG, key + " returned no result");
			return;
		}
		if ("1".equals(String.valueOf(result.get("IDC")))) {
			EUMLog.log(LOG, key + " data collection ignored (IDC=1), nothing uploaded");
			return;
		}
		Object xml = result.containsKey("xmlResponse") ? result.get("xmlResponse") : result.get("FormattedXML");
		if ("FAILED".equals(result.get("STATUS")) || xml == null) {
			EUMLog.log(LOG, key + " failed, nothing uploaded : " + (result.containsKey("ErrorMessage") ? result.get("ErrorMessage") : result.get("Error")));
			return;
		}
		Object errorCode = result.get("errorCode");
		int status = ServerCommunicationService.postData(mid, mt, errorCode == null ? null : String.valueOf(errorCode), String.valueOf(xml));
		EUMLog.log(LOG, key + " uploaded " + String.valueOf(xml).length() + " chars : HTTP " + status);
	}

	/**
	 * Hands an ESX host to the VMware task-and-events collection (started by loading the class named by
	 * TASKANDEVENTS_CLASS) and uploads its results (mt VMWARE_TASKANDEVENTS, JSON body) every minute.
	 */
	static synchronized void registerTaskAndEvents(Hashtable config, String xml, boolean discover) {
		VMCredential credential = new VMCredential(Util.getProperty(config, "HostName", ""), Util.getProperty(config, "Port", "443"),
				Util.getProperty(config, "UserName", ""), Util.getProperty(config, "Password", ""));
		credential.setvCenterHostName((String) config.get("vcenterHostName"));
		Matcher availability = Pattern.compile("availability=\"(\\d)\"").matcher(xml);
		String mid = String.valueOf(config.get("mid"));
		VMwareTaskAndEventsKeyManager.TASKANDEVENTS_KEYVSCONFIG.put(new VMwareTaskAndEventsKey(mid, "VMWAREESX"),
				new VMwareTaskAndEventsConfigurationBean("VMWAREESX", availability.find() ? Integer.parseInt(availability.group(1)) : 0, credential, xml,
						Util.parseInt(Util.getProperty(config, "pollinterval", "5"), 5), discover, Util.getProperty(config, "name", credential.getHostName())));
		if (taskAndEventsUpload == null) {
			try {
				Class.forName(ServerAgentConstants.getAgentConfig().getProperty("TASKANDEVENTS_CLASS", "com.talrazo.poller.vmware.metrics.VMwareTaskAndEventsUtil"));
			} catch (Throwable t) {
				EUMLog.log(LOG, "VMware task and events collection could not be started : " + t);
			}
			taskAndEventsUpload = getScheduler().scheduleTask(DataCollectionManager::uploadTaskAndEvents, 60000L, 60000L);
		}
	}

	static void uploadTaskAndEvents() {
		for (VMwareTaskAndEventsKey key : new ArrayList<>(VMwareTaskAndEventsKeyManager.TASKANDEVENTS_KEYVSRESULTS.keySet())) {
			HashMap<String, String> data = VMwareTaskAndEventsKeyManager.TASKANDEVENTS_KEYVSRESULTS.remove(key);
			if (data == null) {
				continue;
			}
			try {
				int status = ServerCommunicationService.postData(key.getMid(), "VMWARE_TASKANDEVENTS", null, new JSONObject(data).toString());
				EUMLog.log(LOG, key + " task and events uploaded : HTTP " + status);
			} catch (Exception e) {
				EUMLog.log(LOG, key + " task and events upload failed : " + e);
			}
		}
	}

	public static synchronized void shutdown() {
		if (taskAndEventsUpload != null) {
			taskAndEventsUpload.cancel(true);
			taskAndEventsUpload = null;
		}
		TASKS.values().forEach(t -> t.cancel(true));
		TASKS.clear();
		MONITORS.clear();
		if (scheduler != null) {
			scheduler.shutDownAllThreads();
			scheduler = null;
		}
	}
}
