/*
 * Turns one device's raw performance-monitor JSON into upload-ready arrays and grouped objects,
 * and drops any entry whose id the FilterData lookups reject. getPerfMonList must run first for a
 * device: it resets the per-feature bucket fields and fills them with stack, WLC, router, tunnel
 * and hardware rows. getCiscoWLCDCData, getRouterPerformanceDCData, getTunnelPerformanceDCData and
 * getHardwareSensorData later read those buckets. Values come from the shared DCData cache or from
 * graph data that RestAPIClient fetches on demand. The server methods take process, service, disk
 * and utilisation monitors out of the same input JSON.
 */
package com.talrazo.probe.network.datacollection;

import com.manageengine.eum.util.EUMLog;
import com.talrazo.probe.network.config.NetworkAsmDeviceConfig;
import com.talrazo.probe.network.config.NetworkAsmModuleConfig;
import com.talrazo.probe.network.config.NetworkFeatureConfig;
import com.talrazo.probe.network.datacollection.data.DCData;
import com.talrazo.probe.network.hardware.HardwarePerformanceConstants;
import com.talrazo.probe.network.router.RouterPerformanceConstants;
import com.talrazo.probe.network.router.RouterPerformanceUtil;
import com.talrazo.probe.network.stack.SwitchStackConstants;
import com.talrazo.probe.network.startup.NetworkObjectHolder;
import com.talrazo.probe.network.tunnel.TunnelPerformanceConstants;
import com.talrazo.probe.network.wlc.WLCConstants;
import com.talrazo.probe.server.util.ServerConstants;
import com.talrazo.probe.server.util.ServerUtil;

import inet.ipaddr.IPAddress;
import inet.ipaddr.IPAddressString;

import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each getPerfMonList call overwrites the instance fields, so an instance only holds the buckets
 * of the device it processed most recently; the grouping methods must be called after it and for
 * the same device.
 */
public class PerfMonDataCollector {

    private boolean isServerDC = false;
    /**
     * Tag passed to most EUMLog calls; set to "SERVERDC" when the server flag is on. The hardware,
     * tunnel and router paths log under "NETWORK" directly instead.
     */
    private String logModule = "NETWORKDC";
    /**
     * Shared collection cache; the code reads cached string values, tabular values, router status
     * history and device protocol from it.
     */
    DCData dcData = null;
    /**
     * The two-argument constructor leaves this null. getPerfMonList, the process, service, disk,
     * hardware, tunnel, router and WLC builders all dereference it, so callers of those need the
     * three-argument constructor.
     */
    FilterData filter = null;
	/**
	 * Sets the log tag from the server flag and keeps the cache; no filter is set here.
	 */
	public PerfMonDataCollector(boolean isServerDC, DCData dcData){
        this.isServerDC = isServerDC;
        if(this.isServerDC){
            logModule = "SERVERDC";
        }
        this.dcData = dcData;
    }

    /**
     * Same as the two-argument form, but also stores the filter that the id checks need.
     */
    public PerfMonDataCollector(boolean isServerDC, DCData dcData, FilterData filter){
        this.isServerDC = isServerDC;
        this.filter = filter;
        if(this.isServerDC){
            logModule = "SERVERDC";
        }
        this.dcData = dcData;
    }

    /**
     * Used only when a value is not in the cache: the old tabular path in
     * getTabularPerformanceCounterData and the fallback in getAttributeValue.
     */
    private RestAPIClient client = new RestAPIClient(6);

    /**
     * Written only by filterServerMetricsFromPerfMons, and only when the input has a
     * performanceMonitors key; otherwise it keeps its last value, true at first.
     */
    public boolean isAllServerPerfMonsPresent = true;
    public ArrayList<JSONObject> stackPerfmonsList = null;
    /**
     * Stack member numbers, filled only by the numeric tabular path, and only for the perfmon
     * named by SwitchStackConstants.stackPerfmonIdentifier.
     */
    public HashSet<Integer> stackValidInstances = null;
    /**
     * Tabular children of the stack port perfmons, kept apart from the other stack rows so
     * filterStackNeighborPortData can pair them per switch.
     */
    public ArrayList<JSONObject> stackPortPerfmons = null;
    /**
     * Keyed "switchNumber-portNumber", for example "2-1". filterStackNeighborPortData rebuilds
     * this map and stackNeighborStatusMap on each call.
     */
    HashMap<String, String> stackNeighborPortMap = null;
    HashMap<String, String> stackNeighborStatusMap = null;
    /**
     * Holds the raw "value" text of the S247CiscoStack-cswRingRedundant perfmon row; it is reset
     * to null at the start of every getPerfMonList call.
     */
    String stackRingRedundancy = null;
    /**
     * Names of the stack perfmons seen in the last getPerfMonList run; the WLC, router and tunnel
     * sets below are filled the same way, while hardware perfmons get no such set.
     */
    HashSet<String> stackPerfmonsPresent = null;
    public boolean isAllStackPerfMonsPresent = true;

    /**
     * Tabular rows of WLC perfmons, each with "instance", "perfmonName" and an optional "value";
     * getCiscoWLCDCData pivots them.
     */
    public ArrayList<JSONObject> wlcPerfmonsList = null;
    public HashSet<Integer> wlcValidInstances = null;
    public ArrayList<JSONObject> wlcPortPerfmons = null;
    HashSet<String> wlcPerfMonsPresent = null;

    /**
     * Tabular rows of router perfmons. Each also carries "templatePdName", which
     * getRouterPerformanceDCData uses to find the monitoring template.
     */
    public ArrayList<JSONObject> routerPerfmonsList = null;

    public ArrayList<JSONObject> tunnelPerfmonsList = null;

    /**
     * Tabular rows of hardware perfmons, each carrying "hwPdName". getHardwareSensorData reads
     * them in two passes.
     */
    public ArrayList<JSONObject> hardwarePerfmonsList = null;

    HashSet<String> routerPerfMonsPresent = null;
    HashSet<String> tunnelPerfMonsPresent = null;

    /**
     * Copies a JSONArray into a list sized to its length. Each element is cast to JSONObject, so a
     * non-object element throws ClassCastException to the caller.
     */
    private ArrayList<JSONObject> getListFromJSONArray(JSONArray jArray) throws Exception {

        ArrayList<JSONObject> list = new ArrayList<JSONObject>(jArray.length());

        for(int i = 0 ; i<jArray.length();i++){
            list.add((JSONObject)jArray.opt(i));
        }
        return list;

    }

	/**
	 * Main entry point for a device. It resets every bucket, then walks the extracted monitors. A
	 * monitor without a "Protocol" key is passed over. Tabular children go either to a feature
	 * bucket or to the returned array, and the parent row itself is added only for generic
	 * perfmons. The returned array holds generic single, tabular-child, tabular-head and node
	 * rows. Any exception ends the loop, and the rows built so far are returned.
	 */
	public JSONArray getPerfMonList(JSONObject perfMonjobj, String deviceName) {
		JSONArray perfMonListMap = new JSONArray();
        // Fresh collections on every call, so rows from an earlier device never leak into this
        // one. The stack neighbour maps are not reset here.
        stackPerfmonsList = new ArrayList<JSONObject>();
        stackValidInstances = new HashSet<Integer>();
        stackPortPerfmons = new ArrayList<JSONObject>();
        stackRingRedundancy = null;
        stackPerfmonsPresent = new HashSet<String>();

        wlcPerfMonsPresent = new HashSet<String>();
        wlcPerfmonsList = new ArrayList<JSONObject>();
        wlcValidInstances = new HashSet<Integer>();

        routerPerfmonsList = new ArrayList<JSONObject>();
        routerPerfMonsPresent = new HashSet<String>();

        tunnelPerfmonsList = new ArrayList<JSONObject>();
        tunnelPerfMonsPresent = new HashSet<String>();

        hardwarePerfmonsList = new ArrayList<JSONObject>();

		try {
            JSONArray perfMonListjarray = NetUtils.extractPerformanceMonitors(perfMonjobj);
            // Marks each "multiplenode" perfmon name whose single TabularHead row has been
            // emitted, so the later monitors with that name only add their own node rows.
            HashMap<String, String> tabularNodeCounters = new HashMap<String, String>();
            // When the module version is exactly "10.0", "multiple" monitors are not expanded into
            // children. They fall through to the plain row built below, with dialType "PerfMon" or
            // "PerfMonString".
            boolean isTabularPerfMonSupported = !NetworkObjectHolder.moduleVersion.equals("10.0");
		    for (int i = 0; i < perfMonListjarray.length(); i++) {
				JSONObject perfMonObjectMap = new JSONObject();
				JSONObject perfMonTemp = perfMonListjarray.getJSONObject(i);
				String perfMonName = perfMonTemp.optString("policyName");
                boolean isStackPerfmon = SwitchStackConstants.stackPdNames.contains(perfMonName);
                // Firewall-mapped names and names the feature config marks as ignored share this
                // flag. It bypasses the parent filter and the tabular expansion, and it keeps the
                // row out of the returned array.
                boolean isIgnoreTunnel = NetworkConstants.FIREWALL_PERFMON_MAP.containsKey(perfMonName) || NetworkFeatureConfig.isIgnoreDcPdName(perfMonName);
                boolean isWLCPerfMon = WLCConstants.wlcPdNames.contains(perfMonName);
                boolean isRouterPerfMon = RouterPerformanceConstants.routerPdNames.contains(perfMonName);
                boolean isTunnelPerfMon = TunnelPerformanceConstants.tunnelPdNames.contains(perfMonName);
                boolean isHardwarePerfMon = HardwarePerformanceConstants.isHardwarePdName(perfMonName);
				String graphType = perfMonTemp.optString("graphType");
				boolean isNumeric = perfMonTemp.optBoolean("checkNumeric");
                // Only generic perfmons that are not "multiplenode" get the parent-level id check
                // here. Feature perfmons skip it, and "multiplenode" ones are checked per head and
                // per node further down.
                if(!isStackPerfmon && !isWLCPerfMon && !isRouterPerfMon && !isIgnoreTunnel && !isTunnelPerfMon &&!isHardwarePerfMon && !graphType.equals("multiplenode") && !filter.isSite24x7IdPresentForParentPerfCounters(deviceName, perfMonTemp, false)){
                    if(NetworkObjectHolder.newDCLogsEnabled){
                       EUMLog.log(logModule, "[PerfMonDC] : PerformanceDataCollector Skipping device : "+deviceName+ " as its not present in asmconfig :"+perfMonTemp);
                    }
                    continue;
                }

				// typeText is appended to the tabular dialType strings, giving for example
				// "TabularParentNumeric" or "TabularHeadString".
				String typeText = isNumeric ? "Numeric" : "String";
				// The unit comes from the synced module config by device and policy name, not from
				// the monitor JSON.
				String unit = NetworkAsmModuleConfig.getPerfmonUnitFromSyncConfig(deviceName, perfMonName);
                String dialType = "";
                if(isNumeric){
                    dialType = "PerfMon";
                }else{
                    dialType = "PerfMonString";
                }
				// Monitors without a "Protocol" key produce no row and no presence entry at all.
				if(perfMonTemp.has("Protocol")){

					// A "multiple" graph is a table: each instance becomes a child row, and this
					// monitor's own row becomes the TabularParent.
					if(graphType.equals("multiple") && isTabularPerfMonSupported && !isIgnoreTunnel){

                        dialType  = "TabularParent"+typeText;
						JSONArray tabularChilds = isNumeric ? getTabularPerformanceCounterData(deviceName, perfMonTemp, isStackPerfmon, isWLCPerfMon, isRouterPerfMon, isTunnelPerfMon, isHardwarePerfMon) : getStringTabularPerformanceCounterData(deviceName, perfMonTemp, isStackPerfmon, isWLCPerfMon, isRouterPerfMon, isTunnelPerfMon, isHardwarePerfMon);
                        for(int j=0; j<tabularChilds.length(); j++){
                            // Port perfmons of the stack are held apart from the other stack rows.
                            // Children of generic perfmons go straight into the returned array.
                            if(isStackPerfmon){
                                if(SwitchStackConstants.stackPortPerfmonNames.contains(perfMonName)){
                                    stackPortPerfmons.add(tabularChilds.getJSONObject(j));
                                }else{
                                    stackPerfmonsList.add(tabularChilds.getJSONObject(j));
                                }
                            }else if(isWLCPerfMon){
                                wlcPerfmonsList.add(tabularChilds.getJSONObject(j));
                            }else if(isRouterPerfMon){
                                routerPerfmonsList.add(tabularChilds.getJSONObject(j));
                            }else if(isTunnelPerfMon){
                                tunnelPerfmonsList.add(tabularChilds.getJSONObject(j));
                            }else if(isHardwarePerfMon){
                                hardwarePerfmonsList.add(tabularChilds.getJSONObject(j));
                            }else{
                                perfMonListMap.put(tabularChilds.getJSONObject(j));
                            }
                        }
					}
					else if(graphType.equals("multiplenode") && isNumeric){
                        dialType  = "TabularNode"+typeText+"-"+perfMonName;
                        // The first monitor with a given name emits the TabularHead; the others
                        // with that name only add their node rows.
                        if(!tabularNodeCounters.containsKey(perfMonName)){
							tabularNodeCounters.put(perfMonName, typeText);
							String displayName = perfMonTemp.get("DISPLAYNAME").toString();
							// The head's display name is cut at the last hyphen, so "Disk Usage-C"
							// becomes "Disk Usage". A hyphen at index 0 is kept, because the check
							// needs an index above zero.
							if (displayName.lastIndexOf("-") > 0) {
								displayName = displayName.substring(0, displayName.lastIndexOf("-"));
							}
                            JSONObject perfMonObjectMapTemp = new JSONObject();
                            perfMonObjectMapTemp.put("protocol",perfMonTemp.get("Protocol"));
                            perfMonObjectMapTemp.put("pdName", perfMonTemp.get("policyName"));
                            perfMonObjectMapTemp.put("unit", unit);
                            perfMonObjectMapTemp.put("displayName", displayName);
                            perfMonObjectMapTemp.put("dialType", "TabularHead"+typeText);
                            perfMonObjectMapTemp.put("GRAPHID", perfMonTemp.get("GRAPHID"));
                            // If the head fails the id check, the continue also drops this
                            // monitor's own node row. The name is still marked, so later monitors
                            // with the same name skip the head step and are checked only as nodes.
                            if(filter.isSite24x7IdPresentForParentPerfCounters(deviceName, perfMonObjectMapTemp, true)){
                                perfMonListMap.put(perfMonObjectMapTemp);    
                            }else{
                                if(NetworkObjectHolder.newDCLogsEnabled){
                                   EUMLog.log(logModule, "[PerfMonDC] : PerformanceDataCollector Skipping device : "+deviceName+ " as its not present in asmconfig :"+perfMonTemp);
                                }
                                continue;
                            }
							
						}
                    }
                    // An existing "s247Id" on the monitor is copied onto the row unchanged.
                    if(perfMonTemp.has("s247Id")){
                       perfMonObjectMap.put("s247Id", perfMonTemp.getString("s247Id")); 
                    }
                    perfMonObjectMap.put("protocol",perfMonTemp.get("Protocol"));
                    perfMonObjectMap.put("unit", unit);
                    perfMonObjectMap.put("displayName", perfMonTemp.get("DISPLAYNAME"));
                    perfMonObjectMap.put("dialType", dialType);
					// Node rows use DISPLAYNAME as pdName, because several monitors share one
					// policy name. Other rows use the monitor's "name".
					if(graphType.equals("multiplenode")){
						perfMonObjectMap.put("pdName", perfMonTemp.get("DISPLAYNAME"));
						perfMonObjectMap.put("displayName", perfMonTemp.get("DISPLAYNAME"));
					}else{
						perfMonObjectMap.put("pdName", perfMonTemp.get("name"));
						perfMonObjectMap.put("displayName", perfMonTemp.get("DISPLAYNAME"));
                    }
                    if(isNumeric){
                        // Reads only the first "data" element. For a tabular parent that is the
                        // mean written by getTabularPerformanceCounterData; it is absent when no
                        // instance had a numeric value.
                        if(perfMonTemp.optJSONArray("data") != null && !perfMonTemp.getJSONArray("data").isEmpty()){
                            perfMonObjectMap.put("value", perfMonTemp.getJSONArray("data").getJSONObject(0).get("value"));
                        }
                    }else{
                        // String values are looked up in the cache by poll id. When no poll id is
                        // found the key is -1, so normally no textvalue is set.
                        int pollid = getPollId(perfMonTemp);
                        if(dcData.stringPerfMonData.containsKey(pollid)){
                            perfMonObjectMap.put("textvalue", dcData.stringPerfMonData.get(pollid));
                        }
                    }
                    // The row itself is added only for generic perfmons, and node rows must also
                    // pass the child id check. For feature perfmons only the ring-redundancy value
                    // is kept; their rows already live in the buckets.
                    if(!isStackPerfmon && !isWLCPerfMon && !isRouterPerfMon && !isIgnoreTunnel && !isTunnelPerfMon && !isHardwarePerfMon){
                        if(graphType.equals("multiplenode") && !filter.isSite24x7IdPresentForChildPerfCounters(deviceName, perfMonName, perfMonObjectMap)){
                          if(NetworkObjectHolder.newDCLogsEnabled){
                              EUMLog.log(logModule, "[PerfMonDC] : PerformanceDataCollector Skipping device : "+deviceName+ " as its not present in asmconfig :"+perfMonObjectMap);
                          }  
                          continue;
                        }
                        perfMonListMap.put(perfMonObjectMap);
                    }else if(perfMonName.equals("S247CiscoStack-cswRingRedundant")){
                        stackRingRedundancy = perfMonObjectMap.optString("value");
                    }
                    // Presence is recorded even when the perfmon produced no children; hardware
                    // perfmons have no presence set.
                    if(isStackPerfmon){
                        stackPerfmonsPresent.add(perfMonName);
                    }else if(isWLCPerfMon){
                        wlcPerfMonsPresent.add(perfMonName);
                    }else if(isRouterPerfMon){
                        routerPerfMonsPresent.add(perfMonName);
                    }else if(isTunnelPerfMon){
                        tunnelPerfMonsPresent.add(perfMonName);
                    }
				}
			}
        } catch (Exception e) {
            // A single bad monitor aborts the whole loop; the rows built before it are still
            // returned.
            EUMLog.log(logModule, "[PerfMonDC] : Exception in Performance Monitor List");
			e.printStackTrace();
		}
		return perfMonListMap;
    }
    
    /**
     * Builds child rows for a string-valued table from the cache keyed by poll id, one row per
     * instance. Feature perfmons get bucket-style rows with "value"; generic ones get full child
     * rows with "textvalue" after the child id check. If the cache has no entry for the poll id,
     * it returns an empty array.
     */
    private JSONArray getStringTabularPerformanceCounterData(String deviceName, JSONObject perfMonObj, boolean isStackPerfmon, boolean isWLCPerfMon, boolean isRouterPerfMon, boolean isTunnelPerfMon, boolean isHardwarePerfMon) {
        JSONArray tabularPerfMonArray = new JSONArray();
        try{
            String perfMonName = perfMonObj.optString("policyName");
            String graphType = perfMonObj.optString("graphType");
            int pollId = getPollId(perfMonObj);
            String unit = NetworkAsmModuleConfig.getPerfmonUnitFromSyncConfig(deviceName, perfMonName);
            if(dcData.stringTabularPerfMonData.containsKey(pollId)){
                HashMap<String,String> tabularStringMap = dcData.stringTabularPerfMonData.get(pollId);
                JSONObject tabularPerfMonObj = null;
                for (String instance : tabularStringMap.keySet()) {
                    tabularPerfMonObj = new JSONObject();
                    String textValue = tabularStringMap.get(instance);
                    if(isStackPerfmon){
                        // Stack instances are stored as numbers taken by getStackInstanceNo, so
                        // ".3" becomes 3 and an unparsable instance becomes 0.
                        tabularPerfMonObj.put("instance", getStackInstanceNo(instance));
                        tabularPerfMonObj.put("perfmonName", SwitchStackConstants.getXmlName(perfMonObj.getString("name")));
                    }else if(isWLCPerfMon){
                        tabularPerfMonObj.put("instance", instance);
                        tabularPerfMonObj.put("perfmonName", WLCConstants.getXmlName(perfMonObj.getString("name")));
                    }else if(isRouterPerfMon){
                        tabularPerfMonObj.put("instance", instance);
                        tabularPerfMonObj.put("perfmonName", RouterPerformanceConstants.getXmlName(perfMonObj.getString("name")));
                        tabularPerfMonObj.put("templatePdName", perfMonObj.getString("name"));
                    }else if(isTunnelPerfMon){
                        tabularPerfMonObj.put("instance", instance);
                        tabularPerfMonObj.put("perfmonName", TunnelPerformanceConstants.getXmlName(perfMonObj.getString("name")));
                        tabularPerfMonObj.put("templatePdName", perfMonObj.getString("name"));
                        // For the listed tunnel names the text is read as hex bytes: spaces are
                        // removed, "0x" is prefixed and the result is parsed as an IP address. If
                        // parsing yields null or throws, the original text stays.
                        if(TunnelPerformanceConstants.tunnelHexToIPFormatPdNames.contains(perfMonName)){
                            try{
                                String hex = "0x" + textValue.replaceAll(" ", "");
                                IPAddress address = new IPAddressString(hex).getAddress();
                                if(address != null){
                                    textValue = address.toString();
                                }
                            }catch(Exception e){
                                EUMLog.log("NETWORK", "[Tunnel Parser] : Exception in hex to ip");
                            }
                        }
                    }else if(isHardwarePerfMon){
                        tabularPerfMonObj.put("instance", instance);
                        tabularPerfMonObj.put("perfmonName", HardwarePerformanceConstants.getXmlName(perfMonObj.getString("name")));
                        tabularPerfMonObj.put("hwPdName", perfMonObj.getString("name"));
                        // Hardware string values pass through the same unit stripping as the
                        // numeric path before they are stored.
                        textValue = HardwarePerformanceConstants.stripSensorValueUnit(textValue);
                    }else{
                        // The child pdName is name plus instance. Hyphens in the instance become
                        // spaces in the display name, so instance "Gi-1" under "Status" shows as
                        // "Status-Gi 1".
                        tabularPerfMonObj.put("pdName", perfMonObj.get("name")+instance);
                        tabularPerfMonObj.put("protocol",perfMonObj.get("Protocol"));
                        tabularPerfMonObj.put("unit", unit);
                        tabularPerfMonObj.put("displayName", perfMonObj.get("DISPLAYNAME")+"-"+instance.replaceAll("-", " "));
                        tabularPerfMonObj.put("dialType", "TabularChildString-"+perfMonName);
                        tabularPerfMonObj.put("GRAPHID", perfMonObj.get("GRAPHID"));
                        // A failed child check drops only this instance; the other instances still
                        // go through.
                        if(!filter.isSite24x7IdPresentForChildPerfCounters(deviceName, perfMonName, tabularPerfMonObj)){
                          if(NetworkObjectHolder.newDCLogsEnabled){
                              EUMLog.log(logModule, "[PerfMonDC] : PerformanceDataCollector.getStringTabularPerformanceCounterData Skipping device : "+deviceName+ " as its not present in asmconfig :"+tabularPerfMonObj);
                          }  
                          continue;
                        } 
                    }
                    // Empty text leaves the value key out, but the row is still added. Generic
                    // rows use "textvalue" and feature rows use "value".
                    if(!textValue.isEmpty()){
                       tabularPerfMonObj.put((!isStackPerfmon && !isWLCPerfMon && !isRouterPerfMon && !isTunnelPerfMon && !isHardwarePerfMon) ? "textvalue" : "value", textValue);
                    }
                    tabularPerfMonArray.put(tabularPerfMonObj);
                }
            }
        }catch(JSONException e){
            EUMLog.log(logModule, "[PerfMonDC] : Exception in getTabularPerformanceCounterData method : "+deviceName+" | "+perfMonObj);
            e.printStackTrace();
        }
        return tabularPerfMonArray;
    }

	/**
	 * Builds numeric child rows for one tabular perfmon and, for stack, WLC and generic perfmons,
	 * the mean of their numeric values. Data comes from the graph API, from the DCData cache, or
	 * from both when comparison logging is on; the cache wins when the new collection is enabled.
	 * Non-numeric values are blanked. Integer-format perfmons are cut at the decimal point, and
	 * tunnel perfmons may map their values to text.
	 */
	private JSONArray getTabularPerformanceCounterData(String deviceName, JSONObject perfMonObj, boolean isStackPerfmon, boolean isWLCPerfMon, boolean isRouterPerfMon, boolean isTunnelPerfMon, boolean isHardwarePerfMon) {
		JSONArray tabularPerfMonArray = new JSONArray();        
        String perfMonName = perfMonObj.optString("policyName");
        boolean isNewPerfmonDC = true;
		try {
			JSONObject server_response = null;
			JSONObject instancesData = null;
			Double value = 0d;
			Double averageValue = null;
			int valueCount = 0;
            // The graph API is called when the new collection is off, or when its logs are on so
            // old and new data can be logged side by side. With the version-126 flag set, the
            // response is only logged and never parsed.
            if (!NetworkObjectHolder.newDCEnabled || NetworkObjectHolder.newDCLogsEnabled) {
                String resultString = client.getPerfMonGraphData(deviceName, perfMonName);
                if(!NetworkObjectHolder.is_OPM_Version_126){
                    server_response = new JSONObject(resultString);
                    instancesData = server_response.getJSONObject("consolidatedValues");
                    if(NetworkObjectHolder.newDCLogsEnabled){
                        EUMLog.log(logModule, "[PerfMonDC] : Old_Perfmon_Data : "+deviceName+"-"+perfMonName+" is  : "+instancesData.toString());
                    }
                }else if(NetworkObjectHolder.newDCLogsEnabled){
                    EUMLog.log(logModule, "[PerfMonDC] : Old_Perfmon_Data : "+deviceName+"-"+perfMonName+" is  : "+resultString);
                }
            }
            // When enabled, cached data replaces whatever the graph API gave, so the graph call
            // above then serves only for logging.
            if(NetworkObjectHolder.newDCEnabled){
                instancesData = dcData.getTabularPerfmonData(deviceName, perfMonName);
                if(NetworkObjectHolder.newDCLogsEnabled){
                    EUMLog.log(logModule, "[PerfMonDC] : New_Perfmon_Data : "+deviceName+"-"+perfMonName+" is  : "+instancesData.toString());
                }
            }
            // No data from either source gives an empty child list, and no mean is written back.
            if(instancesData == null){
                return tabularPerfMonArray;
            }
			Iterator<String> it = instancesData.keys();
			JSONObject tabularPerfMonObj = null;
			while (it.hasNext()) {
				tabularPerfMonObj = new JSONObject();
				String seriesName = it.next();                
					String currValue = "";
					// Cached data maps series to a plain value, while graph data maps series to an
					// object holding "currVal".
					if(NetworkObjectHolder.newDCEnabled){
                        currValue = instancesData.optString(seriesName);    
                    }else{
                        currValue = instancesData.getJSONObject(seriesName).optString("currVal");    
                    }
                if(isHardwarePerfMon){
                    currValue = HardwarePerformanceConstants.stripSensorValueUnit(currValue);
                }
                // Anything that does not parse as a double becomes "", so the row later omits
                // "value".
                try{
                    Double.parseDouble(currValue);
                }catch(Exception e){
                    currValue = "";
                }
                if(isStackPerfmon){
                    // Only the identifier perfmon defines which stack members exist; every stack
                    // perfmon row still gets its instance number.
                    if(perfMonName.equals(SwitchStackConstants.stackPerfmonIdentifier)){
                        stackValidInstances.add(getStackInstanceNo(seriesName));
                    }
                    tabularPerfMonObj.put("instance", getStackInstanceNo(seriesName));
                    tabularPerfMonObj.put("perfmonName", SwitchStackConstants.getXmlName(perfMonObj.getString("name")));
                    // Integer-format values are cut at the first dot, so "12.0" becomes "12". A
                    // value without a dot, or an empty one, throws inside substring, and the value
                    // is left unchanged.
                    if(SwitchStackConstants.stackIntegerFormatPdNames.contains(perfMonName)){
                        try{
                            currValue = currValue.substring(0, currValue.indexOf("."));
                        }catch(Exception e){}
                    }
                }else if(isWLCPerfMon){
                    tabularPerfMonObj.put("instance", seriesName);
                    tabularPerfMonObj.put("perfmonName", WLCConstants.getXmlName(perfMonObj.getString("name")));
                    if(WLCConstants.wlcIntegerFormatPdNames.contains(perfMonName)){
                        try{
                            currValue = currValue.substring(0, currValue.indexOf("."));
                        }catch(Exception e){}
                    }
                }else if(isRouterPerfMon){
                    tabularPerfMonObj.put("instance", seriesName);
                    tabularPerfMonObj.put("perfmonName", RouterPerformanceConstants.getXmlName(perfMonObj.getString("name")));
                    tabularPerfMonObj.put("templatePdName", perfMonObj.getString("name"));
                    if(RouterPerformanceConstants.routerIntegerFormatPdNames.contains(perfMonName)){
                        try{
                            currValue = currValue.substring(0, currValue.indexOf("."));
                        }catch(Exception e){}
                    }
                }else if(isTunnelPerfMon){
                    tabularPerfMonObj.put("instance", seriesName);
                    tabularPerfMonObj.put("perfmonName", TunnelPerformanceConstants.getXmlName(perfMonObj.getString("name")));
                    tabularPerfMonObj.put("templatePdName", perfMonObj.getString("name"));
                    if(TunnelPerformanceConstants.tunnelIntegerFormatPdNames.contains(perfMonName)){
                        try{
                            currValue = currValue.substring(0, currValue.indexOf("."));
                        }catch(Exception e){}
                    }
                    // Encryption and hash names are mapped after the integer cut, so the mapping
                    // sees the whole-number text.
                    if(TunnelPerformanceConstants.tunnelEncryptPdNames.contains(perfMonName)){
                        currValue = TunnelPerformanceConstants.getEncryptionValue(perfMonName, currValue);
                    }else if(TunnelPerformanceConstants.tunnelHashPdNames.contains(perfMonName)){
                        currValue = TunnelPerformanceConstants.getHashValue(perfMonName, currValue);
                    }
                }else if(isHardwarePerfMon){
                    tabularPerfMonObj.put("instance", seriesName);
                    tabularPerfMonObj.put("perfmonName", HardwarePerformanceConstants.getXmlName(perfMonObj.getString("name")));
                    tabularPerfMonObj.put("hwPdName", perfMonObj.getString("name"));
                    if(HardwarePerformanceConstants.isIntegerFormat(perfMonName)){
                        try{
                            currValue = currValue.substring(0, currValue.indexOf("."));
                        }catch(Exception e){}
                    }
                }else{
                   // Generic children are named and filtered like the string-table children, but
                   // with dialType "TabularChildNumeric-" plus the perfmon name.
                   tabularPerfMonObj.put("pdName", perfMonObj.get("name")+seriesName);
                   tabularPerfMonObj.put("protocol",perfMonObj.get("Protocol"));
                   String unit = NetworkAsmModuleConfig.getPerfmonUnitFromSyncConfig(deviceName, perfMonName);
                   tabularPerfMonObj.put("unit", unit );
                   tabularPerfMonObj.put("displayName", perfMonObj.get("DISPLAYNAME")+"-"+seriesName.replaceAll("-", " "));
                   tabularPerfMonObj.put("dialType", "TabularChildNumeric-"+perfMonName);
                   tabularPerfMonObj.put("GRAPHID", perfMonObj.get("GRAPHID"));
                   if(!filter.isSite24x7IdPresentForChildPerfCounters(deviceName, perfMonName, tabularPerfMonObj)){
                     if(NetworkObjectHolder.newDCLogsEnabled){
                       EUMLog.log(logModule, "[PerfMonDC] : PerformanceDataCollector.getTabularPerformanceCounterData Skipping device : "+deviceName+ " as its not present in asmconfig :"+tabularPerfMonObj);
                     } 
                     continue;
                   }   
                }
				    // Rows are kept even when blank. Blank rows simply have no "value" key.
				    if(!currValue.isEmpty()){
					   tabularPerfMonObj.put("value", currValue);
                    }
                tabularPerfMonArray.put(tabularPerfMonObj);
                try{
                    // Router, tunnel and hardware rows stop here, so their parent never gets a
                    // "data" mean.
                    if(isTunnelPerfMon || isRouterPerfMon || isHardwarePerfMon){   // no average value for router, tunnel and hardware perfmons
                        continue;
                    }
                   // A blank value throws here and is logged as "mean calc 1". The count is not
                   // raised, so the mean covers only numeric values.
                   value = Double.parseDouble(currValue);
                   valueCount++;
                   if(averageValue == null){
                       averageValue = value;
                   }else{
                       // Running mean of all values so far: 10, 20 and 30 give 15 and then 20.
                       averageValue = averageValue + (value - averageValue)/valueCount;
                   }
                }catch(Exception ex){
                   EUMLog.log(logModule, "[PerfMonDC] : Exception in TabularParent mean calc 1");
                   ex.printStackTrace();
                }
			}
			try{
                if(averageValue != null){
                    String finalValue = String.valueOf(averageValue);
                    JSONArray dataArray = new JSONArray();
                    JSONObject json = new JSONObject();
                    json.put("instance", "-1");
                    json.put("value", finalValue);
                    dataArray.put(json);
                    perfMonObj.put("data", dataArray);
                }
			}catch(Exception ex){
               EUMLog.log(logModule, "[PerfMonDC] : Exception in TabularParent mean calc 2");   
               ex.printStackTrace();
			}
		} catch (JSONException e) {
            EUMLog.log(logModule, "[PerfMonDC] : Exception in getTabularPerformanceCounterData method : "+deviceName+" | "+perfMonObj);
			e.printStackTrace();
		}
		return tabularPerfMonArray;
    }
    
    /**
     * Returns one reduced object per process monitor that has a non-empty id from the filter.
     * filterJSONObject renames the fields, and "s247Id" is added. Monitors without an id are left
     * out, and an exception ends the loop with the partial list.
     */
    public JSONArray getProcessList(String deviceName, JSONObject perfMonObj){
		JSONArray processList = new JSONArray();
		try {
			JSONArray processMonitors = null;
			if(perfMonObj.has("processMonitors")){
				processMonitors = perfMonObj.getJSONObject("processMonitors").getJSONArray("monitors");
				for(int i=0; i<processMonitors.length(); i++){
                    JSONObject processObj =  processMonitors.getJSONObject(i);
                    String site24x7Id = filter.getSite24x7IdForProcess(deviceName, processObj);
                    if(site24x7Id != null && !site24x7Id.isEmpty()){
                        // Only the fields listed in processRequiredFields survive, renamed to
                        // their mapped keys. processFieldOperations then converts them.
                        JSONObject filteredObj = filterJSONObject(processObj, ServerConstants.processRequiredFields, ServerConstants.processFieldOperations);
					    filteredObj.put("s247Id", site24x7Id);
					    processList.put(filteredObj);
                    }
					
				}
			}
		} catch (Exception e) {
            EUMLog.log(logModule, "[PerfMonDC] : Exception in getProcessList for Device : "+ deviceName);
			e.printStackTrace();
		}
		return processList;
	}
    
    /**
     * Same shape as getProcessList, but over "serverMonitors" using the service field maps and the
     * service id lookup.
     */
    public JSONArray getServicesList(String deviceName, JSONObject perfMonObj){
		JSONArray servicesList = new JSONArray();

		try {
			JSONArray serviceMonitors = null;
			if(perfMonObj.has("serverMonitors")){
				serviceMonitors = perfMonObj.getJSONObject("serverMonitors").getJSONArray("monitors");
				for(int i=0; i<serviceMonitors.length(); i++){
					JSONObject serviceObj = serviceMonitors.getJSONObject(i);
					String site24x7Id = filter.getSite24x7IdForServices(deviceName, serviceObj);
					if(site24x7Id != null && !site24x7Id.isEmpty()){
						JSONObject filteredObject = filterJSONObject(serviceObj, ServerConstants.serviceRequiredFields, ServerConstants.serviceFieldOperations);
						filteredObject.put("s247Id", site24x7Id);
						servicesList.put(filteredObject);
					}
				}
			}
		} catch (Exception e) {
            EUMLog.log(logModule, "[PerfMonDC] : Exception in getServicesList for Device : "+ deviceName);
			e.printStackTrace();
		}
		return servicesList;
    }
    
	/**
	 * Splits a server's monitors into a "disk" object keyed by disk name and a "util" object keyed
	 * by mapped metric name. The input's monitor array is then replaced with whatever matched
	 * neither group. SNMP servers use one set of policy-name tables and other protocols use the
	 * other. Both groups are always present in the result, even after an exception.
	 */
	public JSONObject filterServerMetricsFromPerfMons(String deviceName, JSONObject perfMonObj){

        JSONObject serverMetrics = new JSONObject();
		JSONObject disksList = new JSONObject();
		JSONObject utilList = new JSONObject();	
		
		HashSet<String> serverPerfMonsPresent = new HashSet<String>();
		try {
			JSONArray perfMonitors = null;
            if(perfMonObj.has("performanceMonitors")){
                JSONArray remainingPerfMons = new JSONArray();
                perfMonitors = NetUtils.extractPerformanceMonitors(perfMonObj);
                // The protocol recorded in the cache picks the table set; an unknown protocol uses
                // the non-SNMP tables.
                boolean isSNMPServer = "SNMP".equalsIgnoreCase(dcData.getProtocolForDeviceName(deviceName));
                
                Set<String> diskPerMons = isSNMPServer ? ServerConstants.diskPolicyNameKeys : ServerConstants.wmiDiskPolicyNameKeySet;
                Set<String> utilPerfMons = isSNMPServer ? ServerConstants.utilPolicyNameKeys : ServerConstants.wmiUtilPolicyNameKeySet;
                Map<String, String> diskPolicyNames = isSNMPServer ? ServerConstants.diskPolicyNames : ServerConstants.wmiDiskPolicyNames;
                Map<String, String> utilPolicyNames = isSNMPServer ? ServerConstants.utilPolicyNames : ServerConstants.wmiUtilPolicyNames;
                for(int i =0 ; i<perfMonitors.length(); i++){
                    JSONObject perfObj = perfMonitors.getJSONObject(i);
                    String policyName = perfObj.optString("policyName");
                    // Several policies for the same disk name merge into one object, each under
                    // its mapped key, with the same s247Id written again each time.
                    if(diskPerMons.contains(policyName)){
                        String diskName = perfObj.optString("name");
                        String site24x7Id = filter.getSite24x7IdForDisks(deviceName, perfObj);
                        // A disk monitor whose id is missing is dropped entirely; it is neither
                        // reported nor kept among the remaining monitors.
                        if(site24x7Id != null && !site24x7Id.isEmpty()){
                            if(disksList.has(diskName)){
                                disksList.getJSONObject(diskName).put(diskPolicyNames.get(policyName), getAttributeValue(deviceName, perfObj)) ;
                            }else{
                                disksList.put(diskName, new JSONObject().put(diskPolicyNames.get(policyName), getAttributeValue(deviceName, perfObj)));
                            }
                            disksList.getJSONObject(diskName).put("s247Id", site24x7Id);
                            serverPerfMonsPresent.add(policyName);
                        }
					}else if(utilPerfMons.contains(policyName)){
						String name = perfObj.optString("name");
                        // A utilisation monitor counts only when its name equals its policy name.
                        // Others with a utilisation policy are discarded and not kept among the
                        // remaining monitors either.
                        if(name.equals(policyName)){
                            utilList.put(utilPolicyNames.get(policyName), getAttributeValue(deviceName, perfObj));
                            serverPerfMonsPresent.add(policyName);
                        }
					}
					else{
						remainingPerfMons.put(perfObj);
					}
				}
                // This write happens only if the loop finished. After an exception the input keeps
                // its original monitors, and the presence flag is not updated.
                perfMonObj.getJSONObject("performanceMonitors").put("monitors", remainingPerfMons);
                // Presence is judged from the policies actually reported, so skipped disks count
                // as absent.
                isAllServerPerfMonsPresent = ServerUtil.validateServerPerfMons(deviceName, serverPerfMonsPresent, isSNMPServer);
            }
		} catch (Exception e) {
            EUMLog.log(logModule, "[PerfMonDC] : Exception in filterServerMetricsFromPerfMons for Device : "+ deviceName);
			e.printStackTrace();
		} finally{
			try {
				serverMetrics.put("disk", disksList);
				serverMetrics.put("util", utilList);
			} catch (JSONException e) {
                EUMLog.log(logModule, "[PerfMonDC] : Exception in filterServerMetricsFromPerfMons : "+ disksList +" | "+ utilList);
				e.printStackTrace();
			}
        }
        return serverMetrics;
	}
    
    /**
     * Drops the first character and parses the rest, so ".3" gives 3. Any failure, including an
     * empty string, gives 0.
     */
    private int getStackInstanceNo(String instanceStr){
        try{
            return Integer.valueOf(instanceStr.substring(1));
        }catch(Exception e){
            return 0;
        }
    }

    /**
     * Pairs stack neighbour rows with stack members, two ports per switch in ascending order. For
     * members [1, 2], the sorted ports i=0..3 map to keys "1-1", "1-2", "2-1" and "2-2". The
     * status list is read at the same index, so both lists must have the same length and order.
     * Extra ports run past the member list; the exception is logged, and the keys filled so far
     * remain.
     */
    private void filterStackNeighborPortData(){

        stackNeighborPortMap = new HashMap<String, String>();
        stackNeighborStatusMap = new HashMap<String, String>();
        
        try{

            if(stackPortPerfmons != null && stackPortPerfmons.size() > 0){
                // Member numbers are sorted so that the port order by instance lines up with the
                // switch order.
                List<Integer> stackSwitchesList = stackValidInstances.stream().sorted().collect(Collectors.toList());
                List<JSONObject> stackNeighborPorts = stackPortPerfmons.stream().filter(obj -> obj.optString("perfmonName").equals("neighbor_switch")).sorted(stackInstanceComparator).collect(Collectors.toList());
                List<JSONObject> stackNeighborStatus = stackPortPerfmons.stream().filter(obj -> obj.optString("perfmonName").equals("neighbor_status")).sorted(stackInstanceComparator).collect(Collectors.toList());
    
                int portNo = 1; int switchNo = 0;
                for(int i=0; i<stackNeighborPorts.size(); i++){
                    String switckKey = stackSwitchesList.get(switchNo)+"-"+portNo;                   
                    stackNeighborPortMap.put(switckKey, stackNeighborPorts.get(i).getString("value"));
                    stackNeighborStatusMap.put(switckKey, stackNeighborStatus.get(i).getString("value"));
                    // After port 2 the counter goes back to 1 and the switch index moves on; the
                    // reset to 0 followed by the increment gives 1.
                    if(portNo == 2){
                        portNo = 0;
                        switchNo++;
                    }
                    portNo++;
                }
            }
        }catch(Exception e){
            EUMLog.log("NETWORK", "[PerfMonDC] : Exception in filterStackNeighborPortData.");
            e.printStackTrace();
        }        
	}

    /**
     * Builds hardware sensor objects from the hardware bucket. A first pass indexes entity class,
     * parent and measured-entity attributes by instance without its leading dot. A second pass
     * groups the other rows by family, type and instance, each group holding one value per XML
     * role. One preferred family per type is then chosen. For each remaining group the type and
     * name are resolved, the value is scaled, and the group is reported if the filter finds an id.
     * An exception returns the sensors gathered so far.
     */
    public JSONArray getHardwareSensorData(String deviceName) {
        JSONArray sensors = new JSONArray();
        try {
            Map<String, Map<String, String>> sensorGroupMap = new HashMap<>();
            Map<String, String> sensorGroupDynamicPd = new HashMap<>();
            Map<String, String> sensorGroupTemplateName = new HashMap<>();
            Map<String, String> sharedNameByFamilyInstance = new HashMap<>();
            Map<String, String> sharedDescrByFamilyInstance = new HashMap<>();
            Map<String, String> entityClassByIndex = new HashMap<>();
            Map<String, String> entityParentByIndex = new HashMap<>();
            Map<String, String> entityMeasuredByIndex = new HashMap<>();
            for (JSONObject hwPerfMon : hardwarePerfmonsList) {
                String attrInstance = hwPerfMon.optString("instance");
                // Rows without an instance cannot be linked to an entity index, so they are
                // skipped.
                if (attrInstance.isEmpty()) {
                    continue;
                }
                String attrPdName = hwPerfMon.optString("hwPdName");
                if ("S247HW-entPhysicalEntityClass".equals(attrPdName)) {
                    entityClassByIndex.put(lookupInstance(attrInstance), hwPerfMon.optString("value"));
                } else if ("S247HW-entPhysicalContainedIn".equals(attrPdName)) {
                    entityParentByIndex.put(lookupInstance(attrInstance), hwPerfMon.optString("value"));
                } else if ("S247HW-entSensorMeasuredEntity".equals(attrPdName)) {
                    entityMeasuredByIndex.put(lookupInstance(attrInstance), hwPerfMon.optString("value"));
                }
            }
            for (JSONObject hwPerfMon : hardwarePerfmonsList) {
                String xmlRole = hwPerfMon.optString("perfmonName");
                String instance = hwPerfMon.optString("instance");
                String value = hwPerfMon.optString("value");
                String hwPdName = hwPerfMon.optString("hwPdName");
                // Rows with a missing role, instance or pd name, and the entity attribute rows
                // indexed above, are not sensor readings themselves.
                if (xmlRole.isEmpty() || instance.isEmpty() || hwPdName.isEmpty() || HardwarePerformanceConstants.isEntityAttributePdName(hwPdName)) {
                    continue;
                }
                HardwarePerformanceConstants.HwPerfmonConfig familyConfig = HardwarePerformanceConstants.getConfig(hwPdName);
                // When entity class data exists, sensors of legacy environment families are
                // dropped, since the entity-based families are used instead.
                if (!entityClassByIndex.isEmpty() && familyConfig != null
                        && HardwarePerformanceConstants.isLegacyEnvironmentFamily(familyConfig.sourceFamily)) {
                    continue;
                }
                String ownerClass = resolveOwnerClass(instance, entityClassByIndex, entityParentByIndex, entityMeasuredByIndex);
                // A sensor whose resolved owner class is "10" is logged and dropped before any
                // grouping.
                if ("10".equals(ownerClass)) {
                    EUMLog.log("NETWORK", "[PerfMonDC]: Skipping transceiver probe " + hwPdName
                            + " at instance " + instance + " on device " + deviceName + " - measures a port, not chassis hardware");
                    continue;
                }
                // Name and descr values of these pd names are shared with each listed family under
                // a "family|instance" key. With putIfAbsent the first value wins, so later rows
                // cannot overwrite it.
                Set<String> sharedFamilies = HardwarePerformanceConstants.getSharedNameFamilies(hwPdName);
                if (sharedFamilies != null) {
                    boolean isDescr = "descr".equals(xmlRole);
                    Map<String, String> targetMap = isDescr ? sharedDescrByFamilyInstance : sharedNameByFamilyInstance;
                    for (String sharedFamily : sharedFamilies) {
                        targetMap.putIfAbsent(sharedFamily + "|" + instance, value);
                    }
                }
                HardwarePerformanceConstants.HwPerfmonConfig config = HardwarePerformanceConstants.getConfig(hwPdName);
                if (config == null) {
                    continue;
                }
                // The key is "family|type|instance". The later splits use a limit of 3, so an
                // instance that contains a pipe stays whole.
                String groupKey = config.sourceFamily + "|" + config.sensorType + "|" + instance;
                Map<String, String> sensorData = sensorGroupMap.computeIfAbsent(groupKey, k -> new HashMap<>());
                // Each row fills one role of its group, such as "name", "value", "scale" or
                // "state"; a repeated role overwrites the earlier one.
                sensorData.put(xmlRole, value);
                // The template of the first pd name that has one is kept for the whole group.
                if (!sensorGroupTemplateName.containsKey(groupKey)) {
                    String tmplName = NetworkFeatureConfig.getTemplateNameForPdName(hwPdName);
                    if (tmplName != null) {
                        sensorGroupTemplateName.put(groupKey, tmplName);
                    }
                }
                // For dynamic-type groups the pd name is remembered so resolveDynamicSensorType
                // can work out the real type later.
                if (config.dynamicType) {
                    sensorGroupDynamicPd.put(groupKey, hwPdName);
                }
            }
            // The chosen set holds "type|family" strings; groups of other families with the same
            // type are dropped as duplicates.
            Set<String> retainedFamilyPerType = selectPreferredFamilies(
                    sensorGroupMap, sensorGroupDynamicPd, sharedNameByFamilyInstance, sharedDescrByFamilyInstance,
                    entityClassByIndex, entityParentByIndex, entityMeasuredByIndex);
            for (Map.Entry<String, Map<String, String>> entry : sensorGroupMap.entrySet()) {
                String groupKey = entry.getKey();
                Map<String, String> sensorData = entry.getValue();
                String[] keyParts = groupKey.split("\\|", 3);
                String sourceFamily = keyParts[0];
                String sensorType = keyParts[1];
                String instance = keyParts[2];
                // The type is resolved again here in the same way selectPreferredFamilies resolved
                // it, so both steps agree on each group's type.
                sensorType = resolveSensorType(sensorType, sensorData, sensorGroupDynamicPd.get(groupKey),
                        instance, entityClassByIndex, entityParentByIndex, entityMeasuredByIndex);
                if ("unknown".equals(sensorType)) {
                    continue;
                }
                if (!retainedFamilyPerType.contains(sensorType + "|" + sourceFamily)) {
                    EUMLog.log("NETWORK", "[PerfMonDC]: Dropping duplicate " + sensorType + " sensor "
                            + groupKey + " on device " + deviceName + " - already reported by a preferred source family");
                    continue;
                }
                // A resolved type without a numeric code is not reported.
                int sensorTypeCode = HardwarePerformanceConstants.getSensorTypeCode(sensorType);
                if (sensorTypeCode == 0) {
                    continue;
                }
                // Name fallback order: the group's own name, then the family's shared name, then
                // its own descr, then the shared descr. Last comes the type plus the bare
                // instance, for example type "fan" and instance ".7" give "fan-7".
                String name = sensorData.get("name");
                if (name == null || name.isEmpty()) {
                    name = sharedNameByFamilyInstance.get(sourceFamily + "|" + instance);
                }
                if (name == null || name.isEmpty()) {
                    String descr = sensorData.get("descr");
                    if (descr == null || descr.isEmpty()) {
                        descr = sharedDescrByFamilyInstance.get(sourceFamily + "|" + instance);
                    }
                    if (descr != null && !descr.isEmpty()) {
                        name = descr;
                    } else {
                        name = sensorType + "-" + lookupInstance(instance);
                        EUMLog.log("NETWORK", "[PerfMonDC]: No name for hardware sensor "
                                + groupKey + " on device " + deviceName + " - falling back to " + name);
                    }
                }
                // "valueFallback" is used only when "value" is missing or empty. The result is
                // then scaled using the group's scale, precision and sensor-type OID roles.
                String value = sensorData.get("value");
                if (value == null || value.isEmpty()) {
                    value = sensorData.get("valueFallback");
                }
                value = HardwarePerformanceConstants.scaleSensorValue(
                        value, sensorData.get("scale"), sensorData.get("precision"), sensorData.get("sensorTypeOid"));
                String state = sensorData.get("state");
                JSONObject json = new JSONObject();
                json.put("name", name);
                json.put("instance", instance);
                json.put("type", sensorTypeCode);
                json.put("sourceFamily", sourceFamily);
                if (state != null) {
                    json.put("state", state);
                }
                if (value != null) {
                    json.put("value", value);
                }
                String hwTemplateName = sensorGroupTemplateName.get(groupKey);
                if (hwTemplateName != null) {
                    json.put("_monitoringTemplate", hwTemplateName);
                }
                String lookupInstance = lookupInstance(instance);
                // The filter key is the type code and the bare instance, so code 3 at ".12"
                // becomes "3-12". The filter sees "_monitoringTemplate", which is removed before
                // the object is reported.
                boolean s247IdPresent = filter.isSite24x7IdPresentForHardwareSensorDiscovery(deviceName, sensorTypeCode + "-" + lookupInstance, json);
                if (s247IdPresent) {
                    json.remove("_monitoringTemplate");
                    sensors.put(json);
                }
            }
        } catch (Exception e) {
            EUMLog.log("NETWORK", "[PerfMonDC]: Exception in getting hardware sensors data for device => " + deviceName);
            e.printStackTrace();
        }
        return sensors;
    }

    /**
     * Picks, per resolved sensor type, which source families are reported. It counts each family's
     * groups as [total, named, valued]. The best family has the most named groups, then the most
     * groups, then the smallest family name. If no family has a named group, every family is kept.
     * If the best family has no values, every family that has values is added too. Example: A
     * [4,4,0] and B [2,0,2] keep A, then add B for its values.
     */
    private Set<String> selectPreferredFamilies(Map<String, Map<String, String>> sensorGroupMap,
            Map<String, String> sensorGroupDynamicPd, Map<String, String> sharedNames,
            Map<String, String> sharedDescrs, Map<String, String> entityClasses,
            Map<String, String> entityParents, Map<String, String> entityMeasured) {
        Map<String, Map<String, int[]>> tally = new HashMap<>();
        for (Map.Entry<String, Map<String, String>> entry : sensorGroupMap.entrySet()) {
            String groupKey = entry.getKey();
            String[] parts = groupKey.split("\\|", 3);
            // Malformed keys are skipped; keys built in getHardwareSensorData always have three
            // parts.
            if (parts.length < 3) {
                continue;
            }
            String family = parts[0];
            String type = parts[1];
            String instance = parts[2];
            Map<String, String> data = entry.getValue();
            type = resolveSensorType(type, data, sensorGroupDynamicPd.get(groupKey),
                    instance, entityClasses, entityParents, entityMeasured);
            // Groups that are later dropped as unknown or as code 0 are not counted, so they
            // cannot decide the vote.
            if ("unknown".equals(type) || HardwarePerformanceConstants.getSensorTypeCode(type) == 0) {
                continue;
            }
            // The naming chain matches getHardwareSensorData except for the synthetic
            // type-instance name, which does not count as named.
            String name = data.get("name");
            if (name == null || name.isEmpty()) {
                name = sharedNames.get(family + "|" + instance);
            }
            if (name == null || name.isEmpty()) {
                name = data.get("descr");
            }
            if (name == null || name.isEmpty()) {
                name = sharedDescrs.get(family + "|" + instance);
            }
            // counts[0] is the group total, counts[1] the named groups and counts[2] the groups
            // with a value.
            int[] counts = tally.computeIfAbsent(type, k -> new HashMap<>()).computeIfAbsent(family, k -> new int[3]);
            counts[0]++;
            if (name != null && !name.isEmpty()) {
                counts[1]++;
            }
            String value = data.get("value");
            if (value == null || value.isEmpty()) {
                value = data.get("valueFallback");
            }
            if (value != null && !value.isEmpty()) {
                counts[2]++;
            }
        }
        Set<String> retained = new HashSet<>();
        for (Map.Entry<String, Map<String, int[]>> e : tally.entrySet()) {
            String type = e.getKey();
            Map<String, int[]> families = e.getValue();
            String best = null;
            int bestNamed = -1;
            int bestTotal = -1;
            for (Map.Entry<String, int[]> f : families.entrySet()) {
                int named = f.getValue()[1];
                int total = f.getValue()[0];
                // Ties on named and total go to the family name that sorts first, so the pick does
                // not depend on HashMap order.
                boolean better = named > bestNamed
                        || (named == bestNamed && total > bestTotal)
                        || (named == bestNamed && total == bestTotal && (best == null || f.getKey().compareTo(best) < 0));
                if (better) {
                    best = f.getKey();
                    bestNamed = named;
                    bestTotal = total;
                }
            }
            if (bestNamed <= 0) {
                for (String family : families.keySet()) {
                    retained.add(type + "|" + family);
                }
                continue;
            }
            retained.add(type + "|" + best);
            // Keeping the valued families stops a well-named family that lacks readings from
            // hiding the readings another family has.
            if (families.get(best)[2] == 0) {
                for (Map.Entry<String, int[]> f : families.entrySet()) {
                    if (f.getValue()[2] > 0) {
                        retained.add(type + "|" + f.getKey());
                    }
                }
            }
        }
        return retained;
    }

    /**
     * Finds the entity class that owns a sensor. A non-zero measured-entity index wins, and its
     * class is returned even when null. Otherwise it climbs the parent chain for up to 16 hops and
     * returns the first parent class that HardwarePerformanceConstants accepts. For example, index
     * 5 with parent 3 (class not accepted) and 3 with parent 1 (accepted) returns the class of 1.
     * The sensor's own class is never checked.
     */
    private static String resolveOwnerClass(String instance, Map<String, String> classByIndex,
            Map<String, String> parentByIndex, Map<String, String> measuredByIndex) {
        String index = lookupInstance(instance);
        String measured = measuredByIndex.get(index);
        if (measured != null && !measured.isEmpty() && !"0".equals(measured.trim())) {
            return classByIndex.get(measured.trim());
        }
        String current = index;
        // The hop limit ends the walk on cycles or very deep chains, and null is returned.
        for (int hop = 0; hop < 16; hop++) {
            String parent = parentByIndex.get(current);
            // A missing, empty or "0" parent ends the chain with no owner.
            if (parent == null || parent.isEmpty() || "0".equals(parent.trim())) {
                return null;
            }
            parent = parent.trim();
            String parentClass = classByIndex.get(parent);
            if (HardwarePerformanceConstants.isResolvableOwnerClass(parentClass)) {
                return parentClass;
            }
            current = parent;
        }
        return null;
    }

    /**
     * A "dynamic" type is first resolved from the group's data and pd name. Without entity class
     * data that type is final. Otherwise a type implied by the owner class takes precedence, and
     * the declared or dynamic type is used only when the owner class gives none.
     */
    private static String resolveSensorType(String declaredType, Map<String, String> sensorData,
            String dynamicPdName, String instance, Map<String, String> classByIndex,
            Map<String, String> parentByIndex, Map<String, String> measuredByIndex) {
        String sensorType = declaredType;
        if ("dynamic".equals(sensorType)) {
            sensorType = HardwarePerformanceConstants.resolveDynamicSensorType(sensorData, dynamicPdName);
        }
        if (classByIndex.isEmpty()) {
            return sensorType;
        }
        String ownerClass = resolveOwnerClass(instance, classByIndex, parentByIndex, measuredByIndex);
        String byOwner = HardwarePerformanceConstants.getSensorTypeForOwnerClass(ownerClass);
        return byOwner != null ? byOwner : sensorType;
    }

    /**
     * Strips one leading dot, so ".12" becomes "12". Null and other strings pass through
     * unchanged.
     */
    private static String lookupInstance(String instance) {
        return instance != null && instance.startsWith(".") ? instance.substring(1) : instance;
    }

	/**
	 * Counts flaps of one router peer instance from the status history in the cache. EIGRP uptime
	 * is read as "HH:mm:ss" samples. Other perfmons compare each sample's integer part with the
	 * status value configured for that perfmon, and samples of peers marked down are skipped. Any
	 * exception, such as a value without a dot, returns the count reached so far.
	 */
	public int getRouterFlapCount(String deviceName, String instance, String perfmonName) {
        int flap = 0;
        try {
            JSONObject deviceRouterStatus = dcData.getRouterStatusData(deviceName, perfmonName);
            if(deviceRouterStatus.has(instance)){
                JSONArray instanceArray = deviceRouterStatus.getJSONArray(instance);
                if("S247Router-cEigrpUpTime".equals(perfmonName)){
                    // The comparison starts from one minute. A first sample at or below "00:02:00"
                    // is therefore counted as a flap.
                    String previousTime = "00:01:00";
                    boolean isLongUptime = false;
                    for(int i=0; i<instanceArray.length(); i++){
                        String currentTime = instanceArray.getJSONObject(i).getString("value");
                        String regex = "^([01]\\d|2[0-3]):[0-5]\\d:[0-5]\\d$";
                        // Values outside the 24-hour pattern mark a long uptime; the next valid
                        // sample after such a run is counted as a flap without comparing times.
                        if(Pattern.matches(regex, currentTime)){
                            if(isLongUptime){
                                flap++;
                                isLongUptime = false;
                            }else{
                                DateTimeFormatter formatter = DateTimeFormatter.ofPattern("HH:mm:ss");
                                LocalTime time = LocalTime.parse(currentTime, formatter);
                                long currentmillis = time.toSecondOfDay();
                                time = LocalTime.parse(previousTime, formatter);
                                long previousmills = time.toSecondOfDay();
                                // A sample at most 60 seconds past the previous one counts as a
                                // flap, and a drop also counts because the difference is negative.
                                // For example, "00:10:00" then "00:00:30" gives -570, a flap,
                                // while "00:10:00" then "00:15:00" gives 300 and no flap.
                                if(currentmillis - previousmills <= 60){
                                    flap++;
                                }
                            }
                            previousTime = currentTime;
                        }else{
                            isLongUptime = true;
                        }
                    }
                }else{
                    // The down-peer registry is keyed as "device#$perfmon#$instance".
                    String deviceInstanceString = deviceName + "#$" + perfmonName + "#$" + instance;
                    for(int i=0; i<instanceArray.length(); i++){
                        JSONObject instanceObj = instanceArray.getJSONObject(i);
                        // Only the part before the first dot is parsed, so "2.0" gives 2. A value
                        // without a dot throws and ends the count.
                        int value = Integer.parseInt(instanceObj.getString("value").substring(0, instanceObj.getString("value").indexOf(".")));
                        if(value != RouterPerformanceConstants.routerFlapStatusValue.get(perfmonName)
                            && (!RouterPerformanceUtil.isDownPeer(deviceInstanceString))){
                            // A sample that matches the expected status clears the peer from the
                            // down registry; a mismatch counts only if the peer is not registered
                            // as down.
                            flap++;
                        }else{
                            RouterPerformanceUtil.removeDownPeers(deviceInstanceString);
                        }
                    }        
                }
            }
        } catch (Exception e) {
            EUMLog.log("NETWORK", "[PerfMonDC] : Exception in getRouterFlapCount : ");
            e.printStackTrace();
        }
        return flap;
    }
    
    /**
     * Pivots the tunnel bucket into perfmon, then instance, then value. For each primary perfmon,
     * every one of its instances becomes a row holding the fields listed for that template. Rows
     * that pass the tunnel id check are reported under the template name; a template with no
     * passing rows still gets an empty array. An exception returns the templates finished so far.
     */
    public JSONObject getTunnelPerformanceDCData(String deviceName){
        JSONObject tunnelDCData = new JSONObject();
        try{
            //get clubbed data of all perfmons
            Map<String, Map<String, String>> tunnelPerfMonMap = new HashMap<String, Map<String, String>>();
            Map<String, Map<String, String>> tunnelTemplateNameMap = new HashMap<>();
            for(JSONObject tunnelPerfMon : tunnelPerfmonsList){
                String perfMonName = tunnelPerfMon.optString("perfmonName");
                String instance = tunnelPerfMon.optString("instance");
                String value = tunnelPerfMon.optString("value"); 
                // getOrDefault together with putIfAbsent stores the new map only the first time; a
                // repeated instance overwrites the earlier value.
                Map<String, String> dataMap = tunnelPerfMonMap.getOrDefault(perfMonName, new HashMap<String,String>());
                dataMap.put(instance, value);
                tunnelPerfMonMap.putIfAbsent(perfMonName, dataMap);
                // A row without "templatePdName" gets no template entry; the filter then sees the
                // row without "_monitoringTemplate".
                String pdName = tunnelPerfMon.optString("templatePdName", null);
                String templateName = pdName != null ? NetworkFeatureConfig.getTemplateNameForPdName(pdName) : null;
                if(templateName != null){
                    tunnelTemplateNameMap.computeIfAbsent(perfMonName, key -> new HashMap<>()).put(instance, templateName);
                }
            }

            // Rows come only from instances of the primary perfmon; an instance seen only in other
            // perfmons produces no row.
            for(String tunnelPrimaryKey : TunnelPerformanceConstants.tunnelPrimaryNames.keySet()){
                String tunneldcTemplateName = TunnelPerformanceConstants.tunnelPrimaryNames.get(tunnelPrimaryKey);
                Map<String, String> instanceToChilds =  tunnelPerfMonMap.getOrDefault(tunnelPrimaryKey, new HashMap<String, String>());
                Map<String, String> instanceToTemplate = tunnelTemplateNameMap.getOrDefault(tunnelPrimaryKey, new HashMap<String,String>());
                JSONArray tunnelChildArray = new JSONArray();
                for(Map.Entry<String, String> entrySet : instanceToChilds.entrySet()){
                    String instance = entrySet.getKey();
                    JSONObject childJson = new JSONObject();
                    childJson.put("instance", instance);
                    String monitoringTemplateName = instanceToTemplate.get(instance);
                    if (monitoringTemplateName != null) {
                        childJson.put("_monitoringTemplate", monitoringTemplateName);
                    }
                    // A template with no format list throws here, and that ends the whole build.
                    for(String perfMonName : TunnelPerformanceConstants.tunnelDCDataFormat.get(tunneldcTemplateName)){
                        if(tunnelPerfMonMap.containsKey(perfMonName)){
                            Map<String, String> data = tunnelPerfMonMap.get(perfMonName);
                            if(data.containsKey(instance)){
                                childJson.put(perfMonName, data.get(instance));
                            }
                        }
                    }
                    // The filter sees the template name; it is removed before the row is reported.
                    if (filter.isSite24x7IdPresentForTunnel(deviceName, instance, tunneldcTemplateName, childJson)) {
                        childJson.remove("_monitoringTemplate");
                        tunnelChildArray.put(childJson);
                    }
                }
                tunnelDCData.put(tunneldcTemplateName, tunnelChildArray);
            }
        }catch(Exception e){
            EUMLog.log("NETWORK", "[PerfMonDC] : Exception in getTunnelPerformanceDCData : "+deviceName);
            e.printStackTrace();
        }
        return tunnelDCData;
    }

    /**
     * Router counterpart of the tunnel pivot, with extra handling of BGP, OSPF and EIGRP fields:
     * state codes are mapped to text and flap counts are added from getRouterFlapCount. EIGRP
     * peers listed in the device config but not collected this cycle are then added with route
     * status "0", without the id check. An outer exception only prints a stack trace and returns
     * what was built.
     */
    public JSONObject getRouterPerformanceDCData(String deviceName){
        JSONObject routerDCData = new JSONObject();
        try{
            //get clubbed data of all perfmons
            Map<String, Map<String, String>> routerPerfMonMap = new HashMap<String, Map<String, String>>();
            Map<String, Map<String, String>> routerTemplateNameMap = new HashMap<>();
            ArrayList<String> eigrpInstances = new ArrayList<>();
            for(JSONObject routerPerfMon : routerPerfmonsList){
                String perfMonName = routerPerfMon.optString("perfmonName");
                String instance = routerPerfMon.optString("instance");
                String value = routerPerfMon.optString("value"); 
                Map<String, String> dataMap = routerPerfMonMap.getOrDefault(perfMonName, new HashMap<String,String>());
                dataMap.put(instance, value);
                routerPerfMonMap.putIfAbsent(perfMonName, dataMap);
                String pdName = routerPerfMon.optString("templatePdName", null);
                String templateName = pdName != null ? NetworkFeatureConfig.getTemplateNameForPdName(pdName) : null;
                if(templateName != null){
                    routerTemplateNameMap.computeIfAbsent(perfMonName, key -> new HashMap<>()).put(instance, templateName);
                }
            }

            for(String routerPrimaryKey : RouterPerformanceConstants.routerPrimaryNames.keySet()){
                String routerdcTemplateName = RouterPerformanceConstants.routerPrimaryNames.get(routerPrimaryKey);
                // The key passed to getRouterFlapCount for every row of this primary perfmon.
                String statusStringKey = RouterPerformanceConstants.routerFlapCountString.get(routerPrimaryKey);
                Map<String, String> instanceToChilds = routerPerfMonMap.getOrDefault(routerPrimaryKey, new HashMap<String, String>());
                Map<String, String> instanceToTemplate = routerTemplateNameMap.getOrDefault(routerPrimaryKey, new HashMap<String,String>());
                JSONArray routerChildArray = new JSONArray();
                for(Map.Entry<String, String> entrySet : instanceToChilds.entrySet()){
                    String instance = entrySet.getKey();
                    JSONObject childJson = new JSONObject();
                    childJson.put("instance", instance);
                    String monitoringTemplateName = instanceToTemplate.get(instance);
                    if (monitoringTemplateName != null) {
                        childJson.put("_monitoringTemplate", monitoringTemplateName);
                    }
                    for(String perfMonName : RouterPerformanceConstants.routerDCDataFormat.get(routerdcTemplateName)){
                        if(routerPerfMonMap.containsKey(perfMonName)){
                            Map<String, String> data = routerPerfMonMap.get(perfMonName);
                            if(data.containsKey(instance)){
                                childJson.put(perfMonName, data.get(instance));
                                if("bgp_peer_state".equalsIgnoreCase(perfMonName)){
                                    // The BGP state code is read as an integer and replaced by its
                                    // text; a code missing from the map gives a null text.
                                    int currentStatus = Integer.parseInt(data.get(instance));
                                    int flapCount = getRouterFlapCount(deviceName, instance, statusStringKey);
                                    childJson.put("peer_flap", flapCount);
                                    childJson.put("bgp_peer_state", RouterPerformanceConstants.bgpPeerStatusString.get(currentStatus));
                                }
                                if("bgp_peer_admin_state".equalsIgnoreCase(perfMonName)){
                                    int currentStatus = Integer.parseInt(data.get(instance));
                                    // Admin state 1 becomes "stop" and 2 becomes "start"; any
                                    // other code keeps its raw text.
                                    if(currentStatus == 1){
                                        childJson.put("bgp_peer_admin_state", "stop");
                                    }else if(currentStatus == 2){
                                        childJson.put("bgp_peer_admin_state", "start");
                                    }
                                }
                                if("ospf_nbr_state".equalsIgnoreCase(perfMonName)){
                                    int flapCount = getRouterFlapCount(deviceName, instance, statusStringKey);
                                    childJson.put("ospf_flap", flapCount);
                                    childJson.put("ospf_nbr_state", RouterPerformanceConstants.ospfNbrStateString.get(Integer.parseInt(data.get(instance))));
                                }
                                // Each collected EIGRP peer is marked up ("1") and recorded, so
                                // the config pass below does not add it a second time.
                                if("eigrp_peer_address".equals(perfMonName)){
                                    childJson.put("eigrp_route_status", "1");
                                    eigrpInstances.add(instance);
                                    int flapCount = getRouterFlapCount(deviceName, instance, statusStringKey);
                                    childJson.put("eigrp_flap", flapCount);
                                }
                            }
                        }
                    }
                    if (filter.isSite24x7IdPresentForRouter(deviceName, instance, routerdcTemplateName, childJson)) {
                        childJson.remove("_monitoringTemplate");
                        routerChildArray.put(childJson);
                    }
                }
            routerDCData.put(routerdcTemplateName, routerChildArray);
            }
            try{
                NetworkAsmDeviceConfig asmDeviceConfig = NetworkAsmModuleConfig.getDeviceConfigByDeviceName(deviceName);
                // Only configs with a non-empty EIGRP peer object get missing-peer rows.
                if(asmDeviceConfig.getRouterConfig() != null && asmDeviceConfig.getRouterConfig().getEigrpPeers() != null && !asmDeviceConfig.getRouterConfig().getEigrpPeers().isEmpty()){
                    JSONObject eigrpPeers = asmDeviceConfig.getRouterConfig().getEigrpPeers();
                    // Needs an "EIGRP_PEER" array among the templates built above; if it is
                    // missing, the error is logged and no missing-peer rows are added.
                    JSONArray datacollectedPeers = routerDCData.getJSONArray("EIGRP_PEER");
                    Iterator<String> itr = eigrpPeers.keys();
                    while(itr.hasNext()){
                        String instance = itr.next();
                        if(!eigrpInstances.contains(instance)){
                            JSONObject childJson = new JSONObject();
                            childJson.put("eigrp_route_status", "0");
                            childJson.put("instance", instance);
                            // The id comes straight from the config entry for that peer, so these
                            // rows skip the filter and carry no other fields.
                            childJson.put("s247Id", eigrpPeers.get(instance));
                            datacollectedPeers.put(childJson);
                        }
                    }
                }
            }catch(Exception e){
                EUMLog.log("NETWORK", "[PerfMonDC] : Exception in getRouterData : ");      
                e.printStackTrace();
            }  
        }catch(Exception e){
            e.printStackTrace();
        }
        return routerDCData;
    }

    /**
     * Groups the WLC bucket into access point, radio, rogue AP and SSID arrays. The first three
     * get one row per instance of their key perfmon, with the listed fields and an id when the
     * filter finds one. Rows are kept even without an id. SSID rows sum clients and traffic per
     * SSID index across APs. There is no try/catch, so parse errors and missing format lists go to
     * the caller.
     */
    public JSONObject getCiscoWLCDCData(String deviceName){
        
        JSONObject wlcRetData = new JSONObject();
        
        //get clubbed data of all perfmons
        Map<String, Map<String, String>> wlcPerfMonMap = new HashMap<String, Map<String, String>>();
        for(JSONObject wlcPerfMon : wlcPerfmonsList){
            String perfMonName = wlcPerfMon.optString("perfmonName");
            String instance = wlcPerfMon.optString("instance");
            String value = wlcPerfMon.optString("value"); 
            
            Map<String, String> dataMap = wlcPerfMonMap.getOrDefault(perfMonName, new HashMap<String,String>());
            dataMap.put(instance, value);
            wlcPerfMonMap.putIfAbsent(perfMonName, dataMap);
        }
        
        //access points
        Map<String, String> instanceToAPNameMap = wlcPerfMonMap.getOrDefault("ap_name", new HashMap<String,String>());
        JSONArray wlcAPData = new JSONArray();
        instanceToAPNameMap.forEach((instance, value) -> {
            JSONObject json = new JSONObject();
            json.put("instance", instance);
            String site24x7Id = filter.getSite24x7IdForWlc(deviceName, instance, "accesspoints");
            if(site24x7Id != null && !site24x7Id.isEmpty()){
                json.put("s247Id", site24x7Id);
            }
            for(String perfMonName : WLCConstants.wlcDCDataFormat.get("access_points")){
                if(wlcPerfMonMap.containsKey(perfMonName)){
                    Map<String, String> data = wlcPerfMonMap.get(perfMonName);
                    if(data.containsKey(instance)){
                        json.put(perfMonName, data.get(instance));
                    }
                }
            }
            wlcAPData.put(json);
        });
        
        //radio
        Map<String, String> instanceToAPRadioMap = wlcPerfMonMap.getOrDefault("radio_if_type", new HashMap<String,String>());
        JSONArray wlcAPRadioData = new JSONArray();
        instanceToAPRadioMap.forEach((instance, value) -> {
            JSONObject json = new JSONObject();
            // A radio instance is the AP instance plus one final component. For example
            // ".0.1.2.3.4.5.1" gives AP key ".0.1.2.3.4.5", which finds the AP name, or "" if
            // none.
            String macInDecimal = instance.substring(0, instance.lastIndexOf("."));
            json.put("instance", instance);
            String site24x7Id = filter.getSite24x7IdForWlc(deviceName, instance, "radios");
            if(site24x7Id != null && !site24x7Id.isEmpty()){
                json.put("s247Id", site24x7Id);
            }
            json.put("radio_ap_name", instanceToAPNameMap.getOrDefault(macInDecimal, ""));
            for(String perfMonName : WLCConstants.wlcDCDataFormat.get("radio")){
                if(wlcPerfMonMap.containsKey(perfMonName)){
                    Map<String, String> data = wlcPerfMonMap.get(perfMonName);
                    if(data.containsKey(instance)){
                        json.put(perfMonName, data.get(instance));
                    }
                }
            }
            wlcAPRadioData.put(json);
        });
        
        //rogue
        Map<String, String> instanceToRogueAPMap = wlcPerfMonMap.getOrDefault("rogue_ap_mac", new HashMap<String,String>());
        JSONArray wlcApRogueData = new JSONArray();
        instanceToRogueAPMap.forEach((instance, value) -> {
            JSONObject json = new JSONObject();
            json.put("instance", instance);
            String site24x7Id = filter.getSite24x7IdForWlc(deviceName, instance, "rogue");
            if(site24x7Id != null && !site24x7Id.isEmpty()){
                json.put("s247Id", site24x7Id);
            }
            for(String perfMonName : WLCConstants.wlcDCDataFormat.get("rogue_aps")){
                if(wlcPerfMonMap.containsKey(perfMonName)){
                    Map<String, String> data = wlcPerfMonMap.get(perfMonName);
                    if(data.containsKey(instance)){
                        json.put(perfMonName, data.get(instance));
                    }
                }
            }
            wlcApRogueData.put(json);
        });
        
        //ssid
        Map<String, String> instanceToSSIDNameMap = wlcPerfMonMap.getOrDefault("wlan_ssid", new HashMap<String,String>());
        Map<String, String> instanceToSSIDClientsAssocCount = wlcPerfMonMap.getOrDefault("wlan_assoc_clients", new HashMap<String,String>());
        JSONArray wlcClientsCountData = new JSONArray();
        Map<String,Integer> clientsCount = new HashMap<String,Integer>();
        Map<String,HashSet<String>> ssidApMacMap = new HashMap<String,HashSet<String>>();
        Map<String,Integer> ssidIndexApCountMap = new HashMap<String,Integer>();
        Map<String, Long> rxTrafficMap = new HashMap<String,Long>();
        Map<String, Long> txTrafficMap = new HashMap<String,Long>();
        instanceToSSIDClientsAssocCount.forEach((instance, value) -> {
            String macInDecimal = "";
            String apIfType = "";
            // An instance holds eight components, six MAC bytes, an interface component and the
            // SSID index. For ".0.1.2.3.4.5.1.7" the index is ".7" and the MAC is ".0.1.2.3.4.5".
            String wlanSSSIIndex = instance.substring(instance.lastIndexOf("."));
            String[] octets = instance.substring(1).split("\\.");
            // With any other component count the MAC stays "", so all such instances count as one
            // AP for their SSID.
            if (octets.length == 8){
                macInDecimal = "." + String.join(".", Arrays.copyOf(octets, 6));
                apIfType = instance.substring(macInDecimal.length(), instance.length() - wlanSSSIIndex.length());
            }
            // The client count must be an integer string; a decimal like "3.0" throws and ends the
            // whole method.
            int clientInThisNode = Integer.parseInt(value);
            int clients = clientsCount.getOrDefault(wlanSSSIIndex, 0) + clientInThisNode;
            clientsCount.put(wlanSSSIIndex, clients);
            if(wlcPerfMonMap.containsKey("wlan_tx_traffic") && !wlcPerfMonMap.get("wlan_tx_traffic").isEmpty()){
                Map<String,String> trafficMap = wlcPerfMonMap.get("wlan_tx_traffic");
                // Traffic is parsed as a double and cut to a long before it is summed; an instance
                // with no traffic entry adds 0.
                Long currentValue = (long) Double.parseDouble(trafficMap.getOrDefault(instance, "0"));
                Long valueToBeUpdated = txTrafficMap.getOrDefault(wlanSSSIIndex, 0L) + currentValue;
                txTrafficMap.put(wlanSSSIIndex, valueToBeUpdated);
            }
            if(wlcPerfMonMap.containsKey("wlan_rx_traffic") && !wlcPerfMonMap.get("wlan_rx_traffic").isEmpty()){
                Map<String,String> trafficMap = wlcPerfMonMap.get("wlan_rx_traffic");
                Long currentValue = (long) Double.parseDouble(trafficMap.getOrDefault(instance, "0"));
                Long valueToBeUpdated = rxTrafficMap.getOrDefault(wlanSSSIIndex, 0L) + currentValue;
                rxTrafficMap.put(wlanSSSIIndex, valueToBeUpdated);
            }
            HashSet<String> set = ssidApMacMap.getOrDefault(wlanSSSIIndex, new HashSet<>());
            set.add(macInDecimal);
            ssidApMacMap.putIfAbsent(wlanSSSIIndex, set);
        });
        // The AP count per SSID is the number of distinct MAC strings seen with that index.
        ssidApMacMap.forEach((ssidIndex, apMacList) -> {
            ssidIndexApCountMap.put(ssidIndex, apMacList.size());
        });
        // SSID rows exist only for indexes that have client counts. The SSID name is looked up by
        // the same dotted index, and is "" when missing.
        ssidApMacMap.forEach((ssidIndex, apMac) -> {
            JSONObject json = new JSONObject();
            json.put("instance", ssidIndex);
            String site24x7Id = filter.getSite24x7IdForWlc(deviceName, ssidIndex, "ssid");
            if(site24x7Id != null && !site24x7Id.isEmpty()){
                json.put("s247Id", site24x7Id);
            }
            json.put("ssid_name", instanceToSSIDNameMap.getOrDefault(ssidIndex, ""));
            json.put("ssid_clients_count", clientsCount.getOrDefault(ssidIndex, 0));
            json.put("ssid_ap_count", ssidIndexApCountMap.getOrDefault(ssidIndex, 0));
            json.put("ssid_tx_traffic", txTrafficMap.getOrDefault(ssidIndex, 0L));
            json.put("ssid_rx_traffic", rxTrafficMap.getOrDefault(ssidIndex, 0L));
            wlcClientsCountData.put(json);
        });
       
        //arrange data according to configuration format
        wlcRetData.put("access_points", wlcAPData);
        wlcRetData.put("radio", wlcAPRadioData);
        wlcRetData.put("rogue_aps", wlcApRogueData);
        wlcRetData.put("ssids", wlcClientsCountData);
        return wlcRetData;
    }

    /**
     * Orders rows by integer "instance", ascending. If either row lacks an integer instance it
     * returns 0.
     */
    private Comparator<JSONObject> stackInstanceComparator = new Comparator<JSONObject>() {
        @Override
        public int compare(JSONObject o1, JSONObject o2) {
            try {
                if(o1.getInt("instance") <= o2.getInt("instance")){
                    return -1;
                }
                return 1;
            } catch (JSONException e) {
                return 0;
            }
        }
    };
    
    /**
     * Returns the value for a disk or utilisation monitor. With "data", the first element's value
     * is returned as is. Otherwise the monitor's own "value" is used, and if that is empty the
     * graph API is called. Under the version-126 flag each array element overwrites the result, so
     * the last one wins. Otherwise only the first series is read. Non-numeric results become "",
     * and so do errors.
     */
    private Object getAttributeValue(String deviceName, JSONObject perfmonObj){
        String retVal = "";
        try {
            if(perfmonObj == null){
                return retVal;
            }
            if(!perfmonObj.has("data")){
                retVal = perfmonObj.optString("value");
                if(retVal.isEmpty()){
                   String resp =  client.getPerfMonGraphData(deviceName, perfmonObj.optString("policyName"), perfmonObj.optString("name"));
                    if(NetworkObjectHolder.is_OPM_Version_126){
                        JSONArray consolidateValuesArray = new JSONObject(resp).getJSONArray("consolidatedValues");
                        for(int i=0; i<consolidateValuesArray.length(); i++){
                            retVal = consolidateValuesArray.getJSONObject(i).optString("currVal");
                            try{
                                Double.parseDouble(retVal);
                            }catch(Exception e){
                                retVal="";
                            }
                        }
                    }else{
                        JSONObject consolidatedValuesObj = new JSONObject(resp).getJSONObject("consolidatedValues");
                        Iterator<String> it = consolidatedValuesObj.keys();
        
                        if(it.hasNext()){
                           String seriesName = it.next();
                           retVal = consolidatedValuesObj.getJSONObject(seriesName).optString("currVal");
                           try{
                              Double.parseDouble(retVal);
                           }catch(Exception e){
                              retVal="";
                           }
                        }
                    }
                }
            }else{
                return perfmonObj.getJSONArray("data").getJSONObject(0).get("value");
            }
        } catch (Exception e) {
            EUMLog.log(logModule, "[PerfMonDC] : Exception in getAttributeValue : "+perfmonObj);
			e.printStackTrace();
        }
        
        return retVal;
    }
    
    /**
     * Copies only the fields named in requiredFields, renaming each from its old key to its new
     * key. fieldOperations then run on the new keys: "status" turns "5" into 1 and any other value
     * into 0, and "bytesFormat" goes through FilterData.getUpdateValue. A field that fails is
     * printed and skipped; the others still go through.
     */
    public JSONObject filterJSONObject(JSONObject obj, HashMap<String, String> requiredFields, HashMap<String, String> fieldOperations){
        JSONObject retObj = new JSONObject();
		try {
            if(requiredFields != null && requiredFields.size() > 0){
                requiredFields.forEach((oldkey, newkey) -> {
                    try {
                        if(obj.has(oldkey)){
                            retObj.put(newkey, obj.get(oldkey));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });
            }
			if(fieldOperations != null && fieldOperations.size() > 0){
                fieldOperations.forEach((key, operation) -> {
                    try {
                        if(retObj.has(key)){
                            if(operation.equals("status")){
                                if(retObj.get(key).toString().equals("5")){
                                    retObj.put(key, 1);
                                }else{
                                    retObj.put(key, 0);
                                }
                            }else if(operation.equals("bytesFormat")){
                                Object newVal = getUpdateValue(retObj.get(key).toString());
                                retObj.put(key, newVal);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
				});
            }
		} catch (Exception e) {
            EUMLog.log(logModule , "[PerfMonDC] : Exception in filterJSONObject for : "+obj);
			e.printStackTrace();
		}
		return retObj;
	}
    
	/**
	 * Delegates to FilterData, passing this collector's log tag.
	 */
	private Object getUpdateValue(String mapField) {
		return FilterData.getUpdateValue(mapField, logModule);
    }
    
    /**
     * Reads the poll id from "pollId", then "id", then "Id", whichever comes first. It returns -1
     * when none is present or the value is not an integer; the cache lookups then use -1 as the
     * key.
     */
    private Integer getPollId(JSONObject perfMon) throws JSONException{
        int pollId=-1;
        try{
            if(perfMon.has("pollId")){
                pollId = perfMon.getInt("pollId");
            }else if(perfMon.has("id")){
                pollId = perfMon.getInt("id");
            }else if(perfMon.has("Id")){
                pollId = perfMon.getInt("Id");
            }
        }catch(Exception e){
            EUMLog.log(logModule, "[PerfMonDC] : Exception in getPollId");
            e.printStackTrace();
        }
        return pollId;
    }

	
}
