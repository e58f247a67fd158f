/*
 * Holds one access point's settings parsed from a JSON object, plus the owning WLC name and vendor
 * that the second constructor supplies. Optional keys fall back to defaults, while mac_addr is
 * required. The ssid_list array is indexed by SSID name at construction so getSSIDConfig can look
 * entries up. getOpmDevName derives a name from the WLC name and MAC when none is configured.
 */
package com.talrazo.probe.ap.config;

import com.talrazo.probe.wlc.util.WLCUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class APDeviceConfig {
	
	String deviceName;
	String ipAddress;
	String s247Id;
	String opmDevName;
	String wlcDevName;
	String macAddress;
 	String vendor;

 	int pollInterval;
	
	boolean isManaged;
	JSONArray ssidList;
	Map<String,JSONObject> ssidNameConfigMap; 
	
	public APDeviceConfig(JSONObject apConfig) {
		this.deviceName = apConfig.optString("name");
		this.ipAddress = apConfig.optString("ip_addr");
		// Missing keys take defaults: s247Id becomes "S247NEW", opmDevName an empty string,
		// pollInterval 60 and isManaged false.
		this.s247Id = apConfig.optString("s247id", "S247NEW");
		this.isManaged = apConfig.optBoolean("isManaged");
		this.ssidList = apConfig.optJSONArray("ssid_list");
		this.opmDevName = apConfig.optString("opm_dev_name", "");
		this.pollInterval = apConfig.optInt("poll_interval", 60);
		// Unlike the opt calls, getString throws a JSONException when mac_addr is missing, so
		// construction fails.
		this.macAddress = apConfig.getString("mac_addr");
		loadSSIDData();
	}

	public APDeviceConfig(JSONObject apConfig, String wlcDeviceName, String vendor) {
		// With only the one-argument constructor, wlcDevName and vendor stay null until set here
		// or through the setters.
		this(apConfig);
		this.wlcDevName = wlcDeviceName;
		this.vendor = vendor;
	}
	
	public String getDeviceName() {
		return deviceName;
	}
	
	public String getIpAddress() {
		return ipAddress;
	}
	
	public String getMacAddress() {
		return macAddress;
	}
	
	public String getS247Id() {
		return s247Id;
	}
	
	public String getOpmDevName() {
		// A non-empty configured name wins; otherwise, for WLC name "wlc1", the result is
		// "ap-wlc1-" followed by WLCUtil's decimal form of the MAC.
		return this.opmDevName!=null && !this.opmDevName.isEmpty() ? this.opmDevName : "ap-"+this.wlcDevName+"-"+WLCUtil.getMacInDecimal(macAddress);
	}
	
	public boolean isManaged() {
		return isManaged;
	}
	
	public String getWLCDevName() {
		return wlcDevName;
	}
	
	public String getVendor() {
		return vendor;
	}

	public void setVendor(String vendor) {
		this.vendor = vendor;
	}
	
	public int getPollInterval() {
		return pollInterval;
	}
	
	public JSONArray getSsidList() {
		return ssidList;
	}
	
	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}
	
	public void setS247Id(String s247Id) {
		this.s247Id = s247Id;
	}
	
	public void setOpmDevName(String opmDevName) {
		this.opmDevName = opmDevName;
	}
	
	public void setManaged(boolean isManaged) {
		this.isManaged = isManaged;
	}
	
	public void setWLCDevName(String wlcDevName) {
		this.wlcDevName = wlcDevName;
	}

	private void loadSSIDData() {
		if(ssidList != null) {
			// The map is created only when ssid_list is present; an SSID name that appears twice
			// keeps the later entry.
			ssidNameConfigMap = new HashMap<>();
			for(int index = 0; index < ssidList.length(); index++) {
				JSONObject ssidConfig = ssidList.getJSONObject(index);
				String ssidName = ssidConfig.getString("name");
				ssidNameConfigMap.put(ssidName, ssidConfig);
			}
		}
	}
	
	public JSONObject getSSIDConfig(String ssidName) {
		return ssidNameConfigMap.get(ssidName);
	}
	
	@Override
	public String toString() {
		return "[Name : "+deviceName+" | IP : "+ipAddress+" | OPMDevName : "+getOpmDevName()+"]";
	}
}
