/*
 * Collects one NetFlow report for a list of devices over a recent time window, writes it to a
 * report file, gathers extra per-device metric files and zips them all for upload.
 * doDataCollection drives the sequence: it fixes the window, builds a device summary and then an
 * interface summary from the API client, writes both as one JSON file, then runs the metric
 * collectors and zips. The interface pass also records which device configs use combined
 * collection, so doMetricsDC must run after it. fileNames and devicesConfig are instance state
 * shared by these steps and are never cleared.
 */
package com.talrazo.probe.netflow.datacollection;

import com.talrazo.probe.netflow.config.NetflowDeviceConfig;
import com.talrazo.probe.netflow.config.NetflowInterfaceConfig;
import com.talrazo.probe.netflow.config.NetflowModuleConfig;
import com.talrazo.probe.netflow.config.NetflowOpmInterfaceData;
import com.talrazo.probe.netflow.config.NetflowOpmRouterData;
import com.talrazo.probe.netflow.metrics.dc.NetflowDeviceMetricsCollector;
import com.talrazo.probe.netflow.util.NetflowAPIClient;
import com.talrazo.probe.netflow.util.NetflowConstants;
import com.talrazo.probe.netflow.util.NetflowDcConstants;
import com.talrazo.probe.netflow.util.NetflowLogger;
import com.talrazo.probe.netflow.util.NetflowUtil;
import com.talrazo.probe.network.datacollection.NetUtils;
import com.talrazo.probe.network.file.uploader.config.FileUploaderConfig;
import com.talrazo.probe.network.startup.NetworkObjectHolder;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class NetflowDeviceDataCollector implements Runnable {
    private long uniqueDcId;
    private String reportFolderPath;
	
    private JSONObject dataToSend;
	
    /**
     * Stays -1 until doDataCollection runs; it then becomes the server-adjusted collection time
     * that names the report file and the zip.
     */
    long serverOffsetCTime = -1;
    NetflowAPIClient apiClient = null;
	
    private String dcStartTime = "";
    private String dcEndTime = "";

    private JSONArray devicesList = null;

    /**
     * Accumulates the report file and every metric file; all of it is passed to the zip step.
     */
    ArrayList<String> fileNames = new ArrayList<String>();
    
    /**
     * Filled by getAllNFAInterfacesSummary with combined-collection device configs and read by
     * doMetricsDC; a second run on the same instance would repeat earlier entries.
     */
    List<NetflowDeviceConfig> devicesConfig = new ArrayList<NetflowDeviceConfig>();
    
    private NetflowDeviceDataCollector()
	{
        reportFolderPath = NetflowConstants.NETFLOW_REPORT_FOLDER;
        // Creates the parent of the report path, not the report path itself.
        new File(reportFolderPath).getParentFile().mkdirs();
        
        dataToSend = new JSONObject();
        apiClient = new NetflowAPIClient();
        
		NetflowLogger.DCLog("[NetflowDeviceDataCollector] : Netflow DC Initialized...");
	}

    /**
     * Each entry of devicesList is expected to carry IP, PktCount, s247id and ID keys, as read by
     * the summary methods.
     */
    public NetflowDeviceDataCollector(JSONArray devicesList, long uniqueDcId) {
    	this();
	
        this.uniqueDcId = uniqueDcId;
        this.devicesList = devicesList;
    }
	
	public void doDataCollection()
	{
        try
        {
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            df.setTimeZone(NetworkObjectHolder.getSystemTimeZone());
            Calendar cal = NetflowUtil.getDCCalendar();
            // The server poller offset is added only to this timestamp; the window below is built
            // from the unadjusted calendar.
            serverOffsetCTime = cal.getTimeInMillis() + NetworkObjectHolder.getServerPollerOffset();
            // Window is ten minutes back to one minute back, to minute precision: for a calendar
            // at 10:30, start is 10:20 and end is 10:29.
            cal.add(Calendar.MINUTE, (-1 * 10));
            dcStartTime = df.format(cal.getTime());
            cal.add(Calendar.MINUTE, 9);
            dcEndTime = df.format(cal.getTime());
			
            NetflowLogger.DCLog("[NetflowDeviceDataCollector] : Netflow DataCollection API StartTime is " + dcStartTime);
            NetflowLogger.DCLog("[NetflowDeviceDataCollector] : Netflow DataCollection API EndTime is " + dcEndTime);
			
            JSONArray nfaDevicesSummary = getAllNFADevicesSummary(dcStartTime, dcEndTime);
            NetflowLogger.DCLog("[NetflowDeviceDataCollector] : All netflow device summary is" + nfaDevicesSummary);
			
            JSONArray nfaInterfacesSummary = getAllNFAInterfacesSummary(dcStartTime, dcEndTime);
            NetflowLogger.DCLog("[NetflowDeviceDataCollector] : All netflow interface summary is" + nfaInterfacesSummary);
			
            dataToSend.put("devices", nfaDevicesSummary);
            dataToSend.put("interfaces", nfaInterfacesSummary);
						
            // With thread id 42 and time 5000, the name ends in device_details42_5000, so parallel
            // collector threads write separate files.
            String fileName = reportFolderPath + File.separator + "device_details" + Thread.currentThread().getId() + "_" + serverOffsetCTime;
            NetUtils.writeCollectedData(fileName, dataToSend.toString());
            fileNames.add(fileName);
            
            // Must follow getAllNFAInterfacesSummary, which fills devicesConfig.
            doMetricsDC();
            
            FileUploaderConfig.NETFLOW.makeZipFile(fileNames, String.valueOf(Thread.currentThread().getId()), serverOffsetCTime, uniqueDcId, "NETFLOW_DC", "[NetflowDeviceDataCollector]");
		}
        catch (Exception e)
		{
			NetflowLogger.DCLog("[NetflowDeviceDataCollector] : Exception in Data Collection : ", e);
		}
	}
	
	/**
	 * Runs each combined-collection device's metric collector synchronously on this thread and
	 * adds its output files to fileNames; an exception stops the remaining devices.
	 */
	private void doMetricsDC() {
		try {
            for (int i = 0; i < devicesConfig.size(); i++) {
                NetflowDeviceConfig deviceConfig = devicesConfig.get(i);
                NetflowDeviceMetricsCollector deviceDC = new NetflowDeviceMetricsCollector(deviceConfig, true);
                deviceDC.run();
                fileNames.addAll(deviceDC.getFileNames());
            }
		}
        catch (Exception e) {
            NetflowLogger.DCLog("[NetflowDeviceDataCollector] : Exception in doMetricsDC : ", e);
		}
	}
	
	/**
	 * Returns false only when the device's primary router id is present in the shared no-template
	 * events map; it returns true when absent and also when the lookup throws.
	 */
	public boolean getTemplateEvent(String routerIP){
		try
		{
			int routerId = NetflowModuleConfig.getDeviceConfig(routerIP).getPrimaryOpmRouter().getRouterId();
			if (!NetflowDataCollector.noTemplateReceivedEvents.containsKey(routerId)) {
				return true;
			}
			return false;
		}
		catch (Exception e)
		{
			NetflowLogger.DCLog("[NetflowDeviceDataCollector] : Exception in getTemplateEvent   "+e);
		}
		return true;
	}
	
    public JSONArray getAllNFADevicesSummary(String dcStartTime, String dcEndTime) {
    	JSONArray returnArray = new JSONArray();
    	try {
			
    		// A device missing IP, PktCount or s247id throws here and is left out of the result;
    		// later report failures are caught in the inner block, so the basic fields are still
    		// added.
    		for (int i = 0; i < devicesList.length(); i++) {
                JSONObject nfaDeviceObject = devicesList.getJSONObject(i);

                try {
                    String routerIP = nfaDeviceObject.getString("IP");
                    JSONObject nfaDeviceSummary = new JSONObject();
					
					nfaDeviceSummary.put("router_ip", routerIP);
                    nfaDeviceSummary.put("flowCount", nfaDeviceObject.getInt("PktCount"));
                    nfaDeviceSummary.put("s247id", nfaDeviceObject.get("s247id"));
					nfaDeviceSummary.put("templateReceived", getTemplateEvent(routerIP));
					
                    try {
                        Integer routerID = nfaDeviceObject.getInt("ID");
						
						JSONObject deviceReportObject = apiClient.getNFADeviceSummary(routerID, dcStartTime, dcEndTime, "devTraffic");
						if(deviceReportObject.has("devTraffic"))
						{
							JSONObject dataObj=deviceReportObject.getJSONArray("devTraffic").optJSONObject(0);
							if(dataObj!=null)
							{
								JSONArray dataArry = dataObj.getJSONArray("data");
								if(dataArry != null && dataArry.length() >= 1)
								{
									// Takes the value at index 1 of the first data point by
									// default.
									String traffic = dataArry.getJSONArray(0).get(1).toString();
                                    // On this server version the largest value across all points
                                    // is used instead; the comparison starts from 0 and uses >=,
                                    // so ties keep the later point and negative values never
                                    // replace the first one.
                                    if(NetworkObjectHolder.isOPMVersion128) {
                                        double tempTraffic = 0;
                                        for (int dataInd=0; dataInd < dataArry.length(); dataInd++) {
                                            JSONArray childDataArr = dataArry.getJSONArray(dataInd);
                                            double childValue = childDataArr.getDouble(1);
                                            if(childValue >= tempTraffic) {
                                                tempTraffic = childValue;
                                                traffic = Double.toString(childValue);
                                            }
                                        }
                                    }
									// Attaches the unit from YAxis: "in KB" loses its first two
									// characters and leaves " KB", so 12.5 becomes "12.5 KB"; any
									// other label is appended after a space.
									if(deviceReportObject.optString("YAxis").startsWith("in "))
									{
										traffic=traffic+deviceReportObject.optString("YAxis").substring(2); 
									}
									else
									{
										traffic=traffic+" "+deviceReportObject.optString("YAxis"); 
									}
                                    nfaDeviceSummary.put("traffic", NetflowUtil.convertMetricToBytes(traffic));
                                } else {
                                    NetflowLogger.DCLog("[NetflowDeviceDataCollector] : NF_DEBUG_LOG Error in Device DC : " + nfaDeviceObject.getString("IP") + " | Data : " + deviceReportObject);
                                }
							}
						}
						if(deviceReportObject.has("volume"))
						{
							nfaDeviceSummary.put("volume", NetflowUtil.convertMetricToBytes(deviceReportObject.getString("volume")));
						}
                        // Flow counts and template details are added only when the client reports
                        // this server version.
                        if (apiClient.isOPMVersion126)
                        {
                            String flowResponse = "";
                            Double receivedFlows = 0.0;
                            Double droppedFlows = 0.0;
                            try {
                                flowResponse = apiClient.submitQuery(NetflowUtil.getFlowQuery(routerID, dcStartTime, dcEndTime));
                                JSONObject flowJson = apiClient.parseQueryResult(flowResponse).optJSONObject(0);
                                receivedFlows = Double.valueOf(flowJson.optString("flow_count", "0"));
                                droppedFlows = Double.valueOf(flowJson.optString("dropped_count", "0"));
                            } catch (Exception e) {
                                NetflowLogger.DCLog("[NetflowDeviceDataCollector] : NF_DEBUG_LOG Error in getting flowDetails from database : flowResponse"+flowResponse);
                                DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                                df.setTimeZone(NetworkObjectHolder.getSystemTimeZone());
                                Long dcStartLong = df.parse(dcStartTime).getTime();
                                Long dcEndLong = df.parse(dcEndTime).getTime();

                                JSONObject receivedFlowResponse = apiClient.getNFAFlowSummary(routerID, dcStartTime, dcEndTime, 0);
                                receivedFlows = NetflowUtil.getFlowCount(receivedFlowResponse, dcStartLong, dcEndLong);
    
                                JSONObject droppedFlowResponse = apiClient.getNFAFlowSummary(routerID, dcStartTime, dcEndTime, 1);
                                droppedFlows = NetflowUtil.getFlowCount(droppedFlowResponse, dcStartLong, dcEndLong);
                            }
                            nfaDeviceSummary.put("receivedFlows", receivedFlows.toString());
                            // Only received flows are added to the global flow total; dropped
                            // flows are reported but not summed.
                            NetflowDcConstants.addToTotalFlowCount(receivedFlows);
							nfaDeviceSummary.put("droppedFlows", droppedFlows.toString());
							JSONArray template = apiClient.getNFATemplateDetails(routerID);
							if(template != null){
								nfaDeviceSummary.put("templateDetails", template.toString());
							}
						}
                    } catch (Exception e) {
                        NetflowLogger.DCLog("[NetflowDeviceDataCollector] : Exception in while getting device report for device=" + nfaDeviceObject, e);
                    }
                    // Added even when the report block failed, so the entry may hold only
                    // router_ip, flowCount, s247id and templateReceived.
                    returnArray.put(nfaDeviceSummary);
					
					
				} catch (Exception e) {
					NetflowLogger.DCLog("[NetflowDeviceDataCollector] : Exception in while getting device summary for device=" + nfaDeviceObject, e);
				}
			}
			
		} catch (Exception e) {
			NetflowLogger.DCLog("[NetflowDeviceDataCollector] : Exception in while getting devices summary. ", e);
		}		
		return returnArray;
	}

    public JSONArray getAllNFAInterfacesSummary(String dcStartTime, String dcEndTime) {
        JSONArray nfaInterfaceSummaries = new JSONArray();

        try {

            // First pass builds one entry per active interface known to the primary router; an
            // exception anywhere here ends both passes and returns what was built so far.
            for (int i = 0; i < devicesList.length(); i++) {
                JSONObject deviceObj = devicesList.getJSONObject(i);

                String deviceIP = deviceObj.getString("IP");

                NetflowDeviceConfig deviceConfig = NetflowModuleConfig.getDeviceConfig(deviceIP);
                
                if (deviceConfig.isCombinedDC()) {
                    devicesConfig.add(deviceConfig);
                }

                List<NetflowInterfaceConfig> interfacesConfig = deviceConfig.getActiveInterfacesConfig();
                NetflowOpmRouterData primaryRouter = deviceConfig.getPrimaryOpmRouter();

                if (interfacesConfig.size() > 0) {
                    for (NetflowInterfaceConfig ifConfig : interfacesConfig) {
                        NetflowOpmInterfaceData opmInterface = (primaryRouter != null ? primaryRouter.getOpmInterface(ifConfig.getIfIndex()) : null);

                        // Interfaces without a primary router, an OPM entry or an OPM interface id
                        // are skipped, since the second pass needs that id.
                        if (opmInterface == null || opmInterface.getInterfaceId() == null) {
                            NetflowLogger.DCLog("[NetflowDeviceDataCollector] : DC ignored for interface : " + ifConfig.getIfIndex() + " as it is not present in OPM");
                            continue;
                        }

                        JSONObject nfaInterfaceSummary = new JSONObject();

                        nfaInterfaceSummary.put("rIP", deviceIP);
                        nfaInterfaceSummary.put("ID", opmInterface.getInterfaceId());
                        nfaInterfaceSummary.put("ifindex", ifConfig.getIfIndex());
                        nfaInterfaceSummary.put("s247id", ifConfig.getS247id());
                        nfaInterfaceSummaries.put(nfaInterfaceSummary);
                    }
                } else {
                    NetflowLogger.DCLog("[NetflowDeviceDataCollector] : No active interfaces found for device : " + deviceIP);
                }

            }

            // Second pass enriches each entry in place through the API; a failure for one
            // interface leaves its entry without traffic fields and moves on.
            for (int i = 0; i < nfaInterfaceSummaries.length(); i++) {
                JSONObject interfaceSummartObject = nfaInterfaceSummaries.getJSONObject(i);
                Integer interfaceID = interfaceSummartObject.getInt("ID");

                try {

                    JSONArray interfaceSpeedSummaryData = apiClient.getNFAInterfaceSummary(interfaceID, dcStartTime, dcEndTime, "speed");
                    if (interfaceSpeedSummaryData.length() > 0) {
                        // Index 0 is read as inbound and index 1 as outbound, so a non-empty
                        // response is expected to hold both.
                        JSONObject interfaceInSpeedData = interfaceSpeedSummaryData.getJSONObject(0);
                        JSONObject interfaceOutSpeedData = interfaceSpeedSummaryData.getJSONObject(1);

                        //Run time average speed of the interface.
                        interfaceSummartObject.put("inTraffic", NetflowUtil.convertMetricToBytes(interfaceInSpeedData.getString("avg")));
                        interfaceSummartObject.put("outTraffic", NetflowUtil.convertMetricToBytes(interfaceOutSpeedData.getString("avg")));
                        //Volume of data traffic passed over interface from start of DC.
                        interfaceSummartObject.put("rxVolume", NetflowUtil.convertMetricToBytes(interfaceInSpeedData.getString("total")));
                        interfaceSummartObject.put("txVolume", NetflowUtil.convertMetricToBytes(interfaceOutSpeedData.getString("total")));
                    }

                    JSONArray interfacePacketSummaryData = apiClient.getNFAInterfaceSummary(interfaceID, dcStartTime, dcEndTime, "packets");
                    if (interfacePacketSummaryData.length() > 0) {
                        JSONObject interfaceInPacketData = interfacePacketSummaryData.getJSONObject(0);
                        JSONObject interfaceOutPacketData = interfacePacketSummaryData.getJSONObject(1);
                        interfaceSummartObject.put("inPackets", interfaceInPacketData.getString("avg"));
                        interfaceSummartObject.put("outPackets", interfaceOutPacketData.getString("avg"));
                    }
                } catch (Exception e) {
                    NetflowLogger.DCLog("[NetflowDeviceDataCollector] : Exception in while getting interface volume summary for interface iD=" + interfaceID, e);
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            NetflowLogger.DCLog("[NetflowDeviceDataCollector] : Exception in while getting devices summary", e);
            e.printStackTrace();
        }

        return nfaInterfaceSummaries;
    }

	/**
	 * Runs one collection and logs the elapsed wall-clock time in milliseconds.
	 */
	public void run()
	{
		Long startTime = (new java.util.Date()).getTime();
		doDataCollection();
		NetflowLogger.DCLog("[NetflowDeviceDataCollector] : DC Thread completed. Time Taken is=" + ((new java.util.Date()).getTime() - startTime) + "ms.");
	}
}
