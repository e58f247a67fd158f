/*
 * Collects one netflow device's metrics for a single collection time and writes them to a report
 * file. For each table config, getDCQuery fills the query placeholders, processDCData filters and
 * re-keys the returned rows, and addToDCJson files the rows under module and data type in
 * finalDCJson. writeToFile wraps that JSON with the device id, the interface ids seen and the
 * offset collection time. run then zips the file unless the collector is part of a combined
 * collection. collectionTime and serverOffsetCTime are fixed once in the constructor, so every
 * data type of one run uses the same time.
 */
package com.talrazo.probe.netflow.metrics.dc;

import com.talrazo.probe.netflow.config.NetflowDeviceConfig;
import com.talrazo.probe.netflow.config.NetflowOpmRouterData;
import com.talrazo.probe.netflow.config.dc.NetflowDCConfig;
import com.talrazo.probe.netflow.config.dc.NetflowDCTableConfig;
import com.talrazo.probe.netflow.util.NetflowAPIClient;
import com.talrazo.probe.netflow.util.NetflowConstants;
import com.talrazo.probe.netflow.util.NetflowLogger;
import com.talrazo.probe.netflow.util.NetflowUtil;
import com.talrazo.probe.network.datacollection.NetUtils;
import com.talrazo.probe.network.datacollection.RestAPIClient;
import com.talrazo.probe.network.file.uploader.config.FileUploaderConfig;
import com.talrazo.probe.network.startup.NetworkObjectHolder;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Data collection for Single Netflow Device
 **/
public class NetflowDeviceMetricsCollector implements Runnable {
	private static final String THREAD_HEADER = "[NetflowDeviceMetricsCollector] : ";
	private long uniqueDcId;
	private Long startTime = null;
	private long serverOffsetCTime;
	private String collectionTime = null;
	/**
	 * When true, run writes the file but skips zipping, leaving the file names to callers of
	 * getFileNames.
	 */
	boolean isCombinedDC = false;
	private NetflowDeviceConfig deviceConfig = null;
	private NetflowAPIClient client = null;
	/**
	 * Shape is {moduleName: {dataType: rows}}, filled by addToDCJson.
	 */
	private JSONObject finalDCJson = new JSONObject();
	private ArrayList<String> fileNames  = new ArrayList<>();
	
	/**
	 * S247 ids of every interface matched in any row of any data type; the set drops duplicates.
	 */
	HashSet<String> presentInterfaceS247Ids = new HashSet<>();

	/**
	 * Standalone use: not combined, so run zips the file under this uniqueDcId.
	 */
	public NetflowDeviceMetricsCollector(NetflowDeviceConfig deviceConfig, long uniqueDcId) {
		this(deviceConfig, false);
		this.uniqueDcId = uniqueDcId;
		
	}

	public NetflowDeviceMetricsCollector(NetflowDeviceConfig deviceConfig, boolean isCombinedDC) {
		startTime = System.currentTimeMillis();
		this.isCombinedDC = isCombinedDC;
		this.deviceConfig = deviceConfig;
		this.client = new NetflowAPIClient();
		// Fixing the time here, before any query, makes all data types and the file name agree on
		// one collection time.
		loadCollectionTime();
	}

	@Override
	public void run() {
		NetflowLogger.MetricsDCLog(THREAD_HEADER + "Metrics DC started for Device : " + deviceConfig.getDeviceIP() + " with CT=" + collectionTime );
		collectData();
		if (finalDCJson.length() >= 0) {
			writeToFile();
			if (fileNames.isEmpty()) {
				return;
			}
			if (!isCombinedDC ) {
				FileUploaderConfig.NETFLOW_METRICS.makeZipFile(fileNames, serverOffsetCTime, uniqueDcId, "NETFLOW_METRICS_DC" , "[NetflowDeviceMetricsCollector]");
				
			} else {
				// Combined mode ends here without the completion log; the written file names stay
				// available through getFileNames.
				return;
			}
		}
		NetflowLogger.MetricsDCLog(THREAD_HEADER + "Metrics DC completed for : " + deviceConfig.getDeviceIP() + " in " + (System.currentTimeMillis() - startTime) + "ms.");
	}

	public void collectData() {
		// getDCQuery reads the primary router's data space and interfaces, so no query could be
		// built without it.
		if (deviceConfig.getPrimaryOpmRouter() == null) {
			NetflowLogger.MetricsDCLog(THREAD_HEADER + "Metrics DC skipped as the device is not present in OPM : " + deviceConfig.getDeviceIP());
			return;
		}
		ArrayList<NetflowDCTableConfig> dcConfigList = NetflowDCConfig.getDcTableConfigs();
		// Each config is handled inside its own try block, so a failing data type does not stop
		// the rest.
		dcConfigList.forEach(dcConfig -> this.collectData(dcConfig));
	}
	
	public void writeToFile() {
		try {
			// finalDCJson may be empty if no data type returned rows; the file is still written,
			// with an empty dcData object.
			JSONObject finalDCData = new JSONObject();
			JSONArray interfaceS247Ids = new JSONArray(); 
			presentInterfaceS247Ids.forEach( id -> interfaceS247Ids.put(id));
			finalDCData.put("dcData", finalDCJson);
			finalDCData.put("deviceS247Id", deviceConfig.getS247id());
			finalDCData.put("interfaceS247Ids", interfaceS247Ids);
			finalDCData.put("collectionTime", serverOffsetCTime);
			// The name joins the device S247 id and the offset collection time: id 42 and time
			// 1500 give 42_1500 inside the metrics report folder.
			String fileName = NetflowConstants.METRICS_REPORT_FOLDER_PATH + File.separator + deviceConfig.getS247id() + "_" + serverOffsetCTime ;
			fileNames.add(fileName);
			NetUtils.writeCollectedData(fileName, finalDCData.toString());
			NetflowLogger.MetricsDCLog(THREAD_HEADER + "Metrics DC Data for Device : " + deviceConfig.getDeviceIP() + " written in file : " + fileName);
		} catch (Exception e) {
			NetflowLogger.MetricsDCLog(THREAD_HEADER + "Exception in NetflowDeviceDataCollector::writeToFile ", e);
		}
	}
	
	public void collectData(NetflowDCTableConfig dcConfig) {
		try {
			NetflowLogger.MetricsDCLog(THREAD_HEADER + "Metrics DC for Data Type : " + dcConfig.getDataType());
			String query = getDCQuery(dcConfig);
			NetflowLogger.MetricsDCLog(THREAD_HEADER + "Metrics DC Data Query : " + query);
			JSONArray result = RestAPIClient.parseQueryResult(client.submitQuery(query));
			NetflowLogger.MetricsDCLog(THREAD_HEADER + "Result rows : " + result.length());
			// Data types with no rows add nothing to finalDCJson.
			if (result.length() <= 0) {
				return;
			}
			
			JSONArray updatedDcData = processDCData(dcConfig, result);
			NetflowLogger.MetricsDCLog(THREAD_HEADER + "Post processing rows : " + updatedDcData.length());
			addToDCJson(dcConfig, updatedDcData);
		} catch (Exception e) {
			NetflowLogger.MetricsDCLog(THREAD_HEADER + "Exception in NetflowDeviceDataCollector::collectData ", e);
		}
	}
	
	/**
	 * Keeps only rows in which at least one interface-id column holds a positive id found in the
	 * device's interface map, and replaces each such id with its S247 id in place. For columns
	 * inIf and outIf, a row with inIf=3 (mapped to "A") and outIf=0 becomes inIf="A", outIf=0 and
	 * is kept; a row with neither column mapped is dropped. Missing or non-numeric columns read as
	 * -1 and are skipped. On an exception, the rows gathered so far are returned.
	 */
	private JSONArray processDCData(NetflowDCTableConfig dcConfig , JSONArray dcDataList) {
		JSONArray newDataList = new JSONArray();
		try {
			HashMap<Integer, String> ifS247IdMap = deviceConfig.getInterfaceS247IdMap();
			for ( int i =0; i< dcDataList.length(); i++) {
				JSONObject dcData = dcDataList.getJSONObject(i);
				boolean isValidInterface = false;
				for (String ifIdColum: dcConfig.getInterfaceIdColumns()) {
					int interfaceId = dcData.optInt(ifIdColum, -1);
					if ( interfaceId > 0 && ifS247IdMap.containsKey(interfaceId)) {
						String s247id = ifS247IdMap.get(interfaceId);
						dcData.put(ifIdColum, s247id);
						presentInterfaceS247Ids.add(s247id);
						isValidInterface = true;
					}
				}
				if (isValidInterface) {
					newDataList.put(dcData);
				}
			}
		} catch(Exception e) {
			NetflowLogger.MetricsDCLog(THREAD_HEADER + "Exception in NetflowDeviceDataCollector::processDCData ", e);
		}
		return newDataList;
	} 

	private void addToDCJson(NetflowDCTableConfig dcConfig, JSONArray result) {
		try {
			
			// Creates the module object on first use; a later config with the same module and data
			// type replaces the earlier rows.
			if( ! finalDCJson.has(dcConfig.getModuleName())) {
				finalDCJson.put(dcConfig.getModuleName(), new JSONObject());
			}
			
			JSONObject dcDataModuleObj = finalDCJson.getJSONObject(dcConfig.getModuleName() );
			dcDataModuleObj.put(dcConfig.getDataType(), result);
			
		} catch(Exception e) {
			NetflowLogger.MetricsDCLog(THREAD_HEADER + "Exception in NetflowDeviceDataCollector::addToDCJson ", e);
		}
	}

	private String getDCQuery(NetflowDCTableConfig dcConfig) {
		HashSet<String> queryKeys = dcConfig.getQueryKeys();
		NetflowOpmRouterData primaryRouter =  deviceConfig.getPrimaryOpmRouter();
		HashMap<String, String> queryParams = new HashMap<>();
		queryParams.put("$COLLECTION_TIME$", collectionTime);
		// The table name depends on the primary router's data space.
		queryParams.put("$TABLE_NAME$", dcConfig.getTableName(primaryRouter.getDataSpace()));
		// $IF_ID$ is filled only when the template uses it. The value is the comma-joined OPM
		// interface ids of the active interfaces the primary router knows, e.g. "7,12". Interfaces
		// with no OPM match are left out, and if none match the value is an empty string.
		if (queryKeys.contains("$IF_ID$")) {
			String ifIds = deviceConfig.getActiveInterfacesConfig().stream()
					.map( ifConfig -> primaryRouter.getOpmInterface(ifConfig.getIfIndex()))
					.filter( opmInterface -> opmInterface != null)
					.map( opmInterface -> String.valueOf(opmInterface.getInterfaceId()))
					.collect(Collectors.joining(","));
			queryParams.put("$IF_ID$", ifIds);
		}
		return dcConfig.getQueryString(queryParams);
	}
	
	private void loadCollectionTime() {
		// collectionTime is the DC calendar time, formatted in the system time zone for the query.
		// serverOffsetCTime adds the server poller offset to the same instant's millis and is used
		// in the file name and the payload.
		SimpleDateFormat pgsqlFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		pgsqlFormatter.setTimeZone(NetworkObjectHolder.getSystemTimeZone());
		Calendar cal = NetflowUtil.getDCCalendar(); 
		serverOffsetCTime = cal.getTimeInMillis() + NetworkObjectHolder.getServerPollerOffset();
		collectionTime = pgsqlFormatter.format(cal.getTime());
	}
	
	public ArrayList<String> getFileNames() {
		return fileNames ;
	}
}
