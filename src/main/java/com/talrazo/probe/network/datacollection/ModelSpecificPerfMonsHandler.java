/*
 * Adds model-specific performance monitors to monitored devices.
 * addModelSpecificPerfMonsToAllDevices fetches the device list, checks each device as stack
 * switch, WLC or router in that order, and passes it to the lazily created instance for the first
 * kind that matches. Each instance takes its wanted monitor names from a constants class in the
 * constructor. addPerfMonsToDevice reads the device's current monitors, keeps those already
 * selected, appends wanted ones not yet selected, and posts the combined list back only when
 * something new was found.
 */
package com.talrazo.probe.network.datacollection;

import com.manageengine.eum.util.EUMLog;
import com.talrazo.probe.network.router.RouterPerformanceConstants;
import com.talrazo.probe.network.router.RouterPerformanceUtil;
import com.talrazo.probe.network.stack.SwitchStackConstants;
import com.talrazo.probe.network.stack.SwitchStackUtil;
import com.talrazo.probe.network.wlc.WLCConstants;
import com.talrazo.probe.network.wlc.WLCUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class ModelSpecificPerfMonsHandler {
	/**
	 * Wanted monitor names, matched against each monitor's "name" field; the constructor assigns
	 * the constants class's set itself, so the instance and the constants share one set.
	 */
	public HashSet<String> pdNames = null;
	public HashMap<String, String> perfMonXMLNames = null;
	/**
	 * Assigned only for type 25; it stays null for the other two instances and is not read in this
	 * class.
	 */
	public HashSet<String> validSensorNames = null;
	public HashSet<String> integerFormatPdNames = null;
	
	/**
	 * One instance per device kind, each created on the first call to its getter and reused
	 * afterwards.
	 */
	private static ModelSpecificPerfMonsHandler wlcInstance = null;
	private static ModelSpecificPerfMonsHandler stackInstance = null;
	private static ModelSpecificPerfMonsHandler routerInstance = null;
	
	private String logString = "";
	private int logType = 0;
	
	public static ModelSpecificPerfMonsHandler getRouterInstance() {
		if(routerInstance == null) {
			routerInstance = new ModelSpecificPerfMonsHandler(36);
		}
		return routerInstance;
	}
	public static ModelSpecificPerfMonsHandler getWlcInstance() {
		if(wlcInstance == null) {
			wlcInstance = new ModelSpecificPerfMonsHandler(32);
		}
		return wlcInstance;
	}
	public static ModelSpecificPerfMonsHandler getStackInstance() {
		if(stackInstance == null) {
			stackInstance = new ModelSpecificPerfMonsHandler(25);
		}
		return stackInstance;
	}
	
	/**
	 * The type picks both the log prefix and the constant sets: 25 uses the stack sets, 32 the WLC
	 * sets, 36 the router sets. Any other value leaves all four sets null.
	 */
	private ModelSpecificPerfMonsHandler(int type) {
		this.logType = type; 
		this.logString = NetworkConstants.getLogString(type);
		
		if(type == 25) {
			this.pdNames = SwitchStackConstants.stackPdNames;
			this.perfMonXMLNames = SwitchStackConstants.stackPerfmonXmlNames;
			this.validSensorNames = SwitchStackConstants.validStackSensorNames;
			this.integerFormatPdNames = SwitchStackConstants.stackIntegerFormatPdNames;
		}
		else if(type == 32) {
			this.pdNames = WLCConstants.wlcPdNames;
			this.perfMonXMLNames = WLCConstants.wlcPerfmonXmlNames;
			this.integerFormatPdNames = WLCConstants.wlcIntegerFormatPdNames;
		}
		else if(type == 36) {
			this.pdNames = RouterPerformanceConstants.routerPdNames;
			this.perfMonXMLNames = RouterPerformanceConstants.routerPerfmonXmlNames;
			this.integerFormatPdNames = RouterPerformanceConstants.routerIntegerFormatPdNames;
		}
	}
	
	/**
	 * Each per-device call catches its own exceptions, so only a failure in listing or classifying
	 * devices reaches the outer catch and skips the remaining devices.
	 */
	public static void addModelSpecificPerfMonsToAllDevices() {
		try 
		{
			RestAPIClient client = new RestAPIClient(28);

			JSONArray devicesArray = client.getDevicesList();
			
			for(int i = 0; i < devicesArray.length() ; i++) {

				JSONObject device = devicesArray.getJSONObject(i);
				// Devices whose numericStatus is "7" are skipped; a missing status reads as "" and
				// is processed.
				if(device.optString("numericStatus").equals("7")) continue;
				
				String deviceName = device.optString("deviceName");
				String category = device.optString("category");
				String deviceType = device.optString("type");
				
				// A device that would pass more than one check is handled only by the first check
				// that matches.
				if(SwitchStackUtil.isCiscoStackSwitch(device)) {
					EUMLog.log("NETWORK", "[Stack Util] : Going to add Stack Perfmons to device : "+deviceName);
					getStackInstance().addPerfMonsToDevice(deviceName, deviceType , category, getStackInstance().pdNames);
				} else if(WLCUtil.isCiscoWLC(device) ) {
					EUMLog.log("NETWORK", "[WLC Util] : Going to add WLC Perfmons to device : "+deviceName);
					getWlcInstance().addPerfMonsToDevice(deviceName, deviceType, category, getWlcInstance().pdNames);
				} else if(RouterPerformanceUtil.isRouter(device)) {
					EUMLog.log("NETWORK", "[Router Util] : Going to add Router Perfmons to device :"+deviceName);
					getRouterInstance().addPerfMonsToDevice(deviceName, deviceType, category, getRouterInstance().pdNames);
				}
				
			}
		}catch(Exception e) {
			EUMLog.log("NETWORK", "[Stack Util] : Exception in addStackPerfmonsToCiscoDevices");
			e.printStackTrace();
		}
	}
	
	/**
	 * The name set is a parameter, so a caller can request a set other than pdNames.
	 */
	public void addPerfMonsToDevice(String deviceName, String type, String category, HashSet<String> perfmonNames) {
		
		try {
			ArrayList<String> oldGraphIds = new ArrayList<>();
			ArrayList<String> newGraphIds = new ArrayList<>();
			
			RestAPIClient client = new RestAPIClient(this.logType); 
			
			Map<String, String> perfMonConfig = new HashMap<String, String>();

			perfMonConfig.put("type", type);
			perfMonConfig.put("category", category);
			perfMonConfig.put("deviceName", deviceName);
			
			String perfCounters_str = client.getPerformanceMonitors(perfMonConfig);
			JSONObject perfMons = new JSONObject(perfCounters_str);
			
			// Collect the already selected perfmons and the wanted ones that are not yet selected
			
			Iterator<String> iter = perfMons.keys();
			  while (iter.hasNext()) { 
				  String mibName = iter.next(); 	 
				  
				  // Checking if perfmon already exists in Device
				  
				  JSONArray monitors = perfMons.getJSONArray(mibName);
				  for(int i = 0; i < monitors.length(); i++) {
					  JSONObject perf = monitors.getJSONObject(i);
					  
					  // Selected monitors are kept whatever their name, so the post carries them
					  // forward. A wanted monitor that is already selected goes only to
					  // oldGraphIds and is never counted as new. Example: selected A, unselected
					  // wanted B, unselected unwanted C gives "A,B".
					  if(perf.optString("isSelected").equals("true")) {
						  oldGraphIds.add(perf.optString("GRAPHID"));
					  }
					  else if(perfmonNames.contains(perf.optString("name"))) {
						  newGraphIds.add(perf.optString("GRAPHID"));
					  }   
				  }
			 }
			
			 // When every wanted monitor is already selected or not offered for the device, no
			 // request is sent.
			 if(newGraphIds.size() > 0) {
				 // Add new Perfmon Ids to Old Perfmon Ids and add those selected graph ids to device
				 
				 oldGraphIds.addAll(newGraphIds);
				 
				 perfMonConfig = new HashMap<String, String>();
				 perfMonConfig.put("name", deviceName);
				 perfMonConfig.put("selectedMonitors", StringUtils.join(oldGraphIds.toArray(),","));
				 
				 String result = client.addPerformanceMonitors(perfMonConfig);
				 EUMLog.log("NETWORK", "[" + logString + "] : Going to Add the following perfmons : Device : " + deviceName + " | Monitors : " + StringUtils.join(oldGraphIds.toArray(),","));
				 EUMLog.log("NETWORK", "[" + logString + "] : Result : " + result.trim());
				 
			}
			
		}catch(Exception e) {
			// The exception is logged and not rethrown, so a failure on one device does not stop
			// the caller's device loop.
			EUMLog.log("NETWORK", "[" + logString +"] : Exception in addPerfMonsToDevice for device : " + deviceName + " | type : " + type + " | category : " + category);
		}
		
	}
	
	/**
	 * This overload takes category before type and swaps them into the four-argument form's order,
	 * using this instance's pdNames.
	 */
	public void addPerfMonsToDevice(String deviceName, String category, String type) {
		try {
			addPerfMonsToDevice(deviceName, type, category, this.pdNames);
		}catch(Exception e) {
			EUMLog.log("NETWORK", "[Stack Util] : Exception in addStackPerfmonsToCiscoDevices");
			e.printStackTrace();
		}
	}
	
}
