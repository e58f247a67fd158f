/*
 * Gathers OpManager usage figures (CPU, memory, disk and DB connection count, plus optional
 * polling counts and flow statistics) into one string of space-separated key="value" attributes,
 * which it publishes to NetworkObjectHolder.opmUsageInfo. run() creates a fresh shared builder and
 * RestAPIClient. It then takes the widget list either from a JSON file, when the conf/Site24x7
 * directory exists, or from the built-in enum. Each widget is queried through the client, and the
 * response goes to extractData, which appends its values to the same static builder. Because
 * builder, client and widgets_json are static, overlapping run() calls would share and overwrite
 * them.
 */
package com.talrazo.probe.network.datacollection;

import com.manageengine.eum.util.EUMLog;
import com.manageengine.eum.util.Util;
import com.talrazo.probe.netflow.util.NetflowDcConstants;
import com.talrazo.probe.network.startup.NetworkObjectHolder;

import java.io.File;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class OPMUsageCollector implements Runnable {

	/**
	 * Written by run() and by extractData(). It is replaced with an empty builder at the start of
	 * every run, so each published string holds only the current cycle's values.
	 */
	static StringBuilder builder = null;
	static RestAPIClient client = null;
	/**
	 * Cached widget definitions. The file is read only while this is null or empty, so after the
	 * first successful read, later edits to the file are not picked up.
	 */
	static String widgets_json = null;

	public void run() {

		if (!NetworkObjectHolder.getModuleStatus()) {
			EUMLog.log("NETWORK", "Not collecting opm info as opm is down");
			NetworkObjectHolder.opmUsageInfo = "";
		}
		builder = new StringBuilder();
		client = new RestAPIClient();

		try {
			if (NetworkObjectHolder.isPollValidationEnabled()) {
				// Each attribute is appended with a leading space, giving text like '
				// nwDevicesPolling="<value>"', so the finished string can be dropped into a larger
				// attribute list.
				builder.append(" ").append("nwDevicesPolling").append("=\"")
						.append(PollingValidator.devicesPolling()).append("\"");
				builder.append(" ").append("nwInterfacesPolling").append("=\"")
						.append(PollingValidator.interfacesPolling()).append("\"");
			}
			String directoryPath = NetUtils.getOpManagerHome() + File.separator + "conf" + File.separator
					+ "Site24x7";
			File f = new File(directoryPath);
			// If the directory exists, the widget list is taken from the file. Otherwise the four
			// widgets in OpmPerformanceWidgets are used.
			if (f.isDirectory()) {
				collect_WIDGET_DATA_FROM_FILE(directoryPath + File.separator + "OPM_USAGE_WIDGETS.json");
			} else {
				for (OpmPerformanceWidgets widget : OpmPerformanceWidgets.values()) {

					String widgetId = widget.getId();
					Map<String, String> params = new HashMap<String, String>();
					params.put("widgetID", widgetId);

					String cpuUtil = client.directQueryToOPM("/api/json/v2/dashboard/getWidgetData", params, "GET");
					extractData(cpuUtil, widgetId, widget.getName(), widget.getKeys());

				}
			}

		} catch (Exception e) {
			EUMLog.log("NETWORK", "Exception while getting opm info" + e.getStackTrace());
			NetworkObjectHolder.opmUsageInfo = "";
		}
		
		try {
			// Flow count and rate are appended only when the client's isOPMVersion126 flag is set
			// and the total flow count is non-zero. Failures here are logged without touching the
			// attributes already built.
			if(client.isOPMVersion126 && !NetflowDcConstants.getTotalFlowCount().equals(BigInteger.ZERO)){
			BigInteger flowCount = NetflowDcConstants.getTotalFlowCountOfPoller();
			BigInteger flowRate = NetflowDcConstants.getTotalFlowRateOfPoller();
			builder.append(" ").append("flowCount").append("=\"")
			.append(flowCount).append("\"");
			builder.append(" ").append("flowRate").append("=\"")
			.append(flowRate).append("\"");
			} 
		} catch (Exception e) {
			EUMLog.log("NETWORK", "Exception while getting flow count info from network module" + e.getStackTrace());
		}
		
		// Publishes everything appended so far, including the values gathered before any exception
		// above.
		NetworkObjectHolder.opmUsageInfo = builder.toString();
	}

	private static void collect_WIDGET_DATA_FROM_FILE(String filePath) {
		try {
			if (widgets_json == null || widgets_json.isEmpty()) {
				EUMLog.log("NETWORK", "reading OPM widgets data from file.");
				widgets_json = NetUtils.readCollectedData(filePath);
			}
			JSONObject widgets_obj = new JSONObject(widgets_json);
			JSONArray widgets = widgets_obj.getJSONArray("widgets");
			for (int i = 0; i < widgets.length(); i++) {
				JSONObject widget = (JSONObject) widgets.get(i);
				Map<String, String> params = new HashMap<String, String>();
				params.put("widgetID", widget.get("widgetId").toString());
				String data = client.directQueryToOPM("/api/json/v2/dashboard/getWidgetData", params, "GET");
				// The keys field is split on bare commas, so "Java,System" gives ["Java",
				// "System"]. A space after a comma stays in the key, and that key then never
				// equals a seriesname.
				extractData(data, widget.get("widgetId").toString(), widget.get("widgetName").toString(),
						Arrays.asList(widget.get("keys").toString().split(",")));
			}
		} catch (Exception e) {
			EUMLog.log("NETWORK", "Exception while collecting opm info" + e.getStackTrace());
			NetworkObjectHolder.opmUsageInfo = "";
		}
	}

	private static void extractData(String widgetsData_String, String widgetId, String widgetName, List<String> keys) {
		try {
			JSONObject widgetsData_obj = new JSONObject(widgetsData_String);
			JSONArray widgetsData_arr = null;
			// Walks response → <widgetId> → WidgetData → chartData. If widgetId or WidgetData is
			// missing, the chain throws and the catch below clears the usage info.
			widgetsData_arr = widgetsData_obj.optJSONObject(widgetId).optJSONObject("WidgetData")
					.optJSONArray("chartData");
			
			// For the memory widget (639), when the chart has exactly two series and the host is
			// not Windows, a "Java" series is synthesized from the local module's Java memory. It
			// has three identical [timestamp, memory] points, and only the last point is read
			// below.
			if(widgetsData_arr.length() == 2 && widgetId.equals("639") && !Util.isWindows()) {
				double javaMem = 0;
				JSONObject json = new JSONObject();
				json.put("seriesname","Java");
				javaMem = LinuxCommandExecutor.getNetworkModuleJavaMemory();
				ArrayList<Object> timeMemPair = new ArrayList<>();
				timeMemPair.add(System.currentTimeMillis());
				timeMemPair.add(javaMem);
				ArrayList<ArrayList<Object>> arrList = new ArrayList<>();
				arrList.add(timeMemPair);
				arrList.add(timeMemPair);
				arrList.add(timeMemPair);
				json.put("data",arrList);
				widgetsData_arr.put(json);
			}
			if (widgetsData_arr != null) {
				for (int i = 0; i < widgetsData_arr.length(); i++) {
					JSONObject widgetData = widgetsData_arr.getJSONObject(i);
					if (keys.contains(widgetData.getString("seriesname"))) {

						// The attribute key is the first word of the series name plus the widget
						// name, lowercased on output. For example, "Free Disk Space" with "disk"
						// gives freedisk, "Java" with "cpu" gives javacpu, and "DB Connection
						// Count" with "count" gives dbcount.
						String key = widgetData.getString("seriesname").split(" ")[0] + widgetName;
						if (key.equalsIgnoreCase("Productdisk")) {
							key = "opmanagerdisk";
						}
						JSONArray chartData = widgetData.getJSONArray("data");
						// Reports element 1 of the last point in the series. In the synthesized
						// pair, element 0 is the timestamp and element 1 is the value.
						OPMUsageCollector.builder.append(" ").append(key.toLowerCase()).append("=\"").append(chartData.getJSONArray(chartData.length() - 1).get(1))
								.append("\"");
					}
				}
			}
		} catch (Exception e) {
			EUMLog.log("NETWORK", "Exception while extracting opm info");
			e.printStackTrace();
			NetworkObjectHolder.opmUsageInfo = "";
		}

	}

	/**
	 * Built-in widget definitions: the OpManager widget id, the suffix used in attribute keys, and
	 * the exact series names to report.
	 */
	private enum OpmPerformanceWidgets {
		CPU("638", "cpu", Arrays.asList("Java", "System", "PgSQL")),
		MEMORY("639", "mem", Arrays.asList("Java", "System", "PgSQL")),
		DISK("640", "disk", Arrays.asList("Total Disk Space", "Free Disk Space", "OpManager Folder Size")),
		DB("645", "count", Arrays.asList("DB Connection Count"));

		private String id;
		private List<String> chartKeys;
		private String name;

		public String getId() {
			return id;
		}

		public List<String> getKeys() {
			return chartKeys;
		}

		public String getName() {
			return name;
		}

		private OpmPerformanceWidgets(String id, String name, List<String> chartKeys) {
			this.id = id;
			this.chartKeys = chartKeys;
			this.name = name;
		}

	}

	/**
	 * Fills the widgets_json cache from the configured path ahead of time, so the file branch of
	 * run() skips its own read.
	 */
	public static void loadWidgetsJson() {
		EUMLog.log("NETWORK", "reading OPM widgets data from file.");
		widgets_json = NetUtils.readCollectedData(FilePathConstants.getOpmUsageWidgetsJsonPath());
	}
}
