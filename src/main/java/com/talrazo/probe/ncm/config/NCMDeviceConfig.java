/*
 * Holds one device's settings, read from a JSON object, and resolves its numeric device id lazily.
 * The constructor copies each field from the JSON with defaults and keeps the poll interval at 60
 * or more. setDeviceData or setDeviceId may then set the id, and getDeviceId asks OPMConfigData
 * for one while it is still -1 or null. Errors in parsing and in the id lookup are logged, not
 * thrown, so a failure leaves later fields at their defaults.
 */
package com.talrazo.probe.ncm.config;

import com.talrazo.probe.ncm.util.NCMLogger;
import com.talrazo.probe.ncm.util.NCMUtil;
import com.talrazo.probe.netflow.util.NetflowLogger;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class NCMDeviceConfig {
	
	private String deviceName = null;
	private String deviceIP = null;
	private String s247id = null;
	private String primaryCredential = null;
	private String snmpCredential = null;
	private String vendor = null;
	private String deviceTemplate = null;
	private String protocol = null;
	private boolean managed = false;
	private boolean syslogChangeDetection = false;
	private int pollInterval = 60;
	private long lastBackupTime = -1L;
	/**
	 * The value -1 marks the id as not known yet, which makes getDeviceId look it up.
	 */
	private Integer deviceId = -1;
	private String credentialType = null;
    private Map<String, String> configParams = null;

	public NCMDeviceConfig(String deviceName, JSONObject deviceConfig) {

		try {
		 // A null deviceConfig leaves every field, deviceName included, at its default.
		 if(deviceConfig != null) {
			this.deviceName = deviceName;
			this.deviceIP = deviceConfig.optString("deviceIP");
			this.s247id = deviceConfig.optString("s247id");
			this.managed = deviceConfig.optBoolean("managed",managed);
			// This flag is read from the "additional_threshold" key and defaults to false.
			this.syslogChangeDetection = deviceConfig.optBoolean("additional_threshold", syslogChangeDetection);
			this.primaryCredential = deviceConfig.optString("primaryCredential");
			this.snmpCredential = deviceConfig.optString("snmpCredential");
			this.vendor = deviceConfig.optString("vendor");
			this.deviceTemplate = deviceConfig.optString("deviceTemplate");
			this.credentialType = deviceConfig.optString("credentialType");
			this.protocol = deviceConfig.optString("protocol");
			this.pollInterval = deviceConfig.optInt("pollInterval", pollInterval);
			// For example, a pollInterval of 30 becomes 60, and a missing key keeps the default of
			// 60.
			if(pollInterval < 60) {
				pollInterval = 60;
			}
			// The value is read as a string and then parsed, so a missing key gives -1. A
			// non-numeric string throws here, and the catch leaves lastBackupTime at -1 and
			// configParams unset.
			this.lastBackupTime = Long.valueOf(deviceConfig.optString("lastBackupTime","-1"));
			if(deviceConfig.has("configParams")) {
			this.configParams = NCMUtil.toStringMap(deviceConfig.optJSONObject("configParams"));
		              }
		    }
		} catch (Exception e) {
			NCMLogger.log("[NCMDeviceConfig] : Exception occurred in NCMDeviceConfig", e);
		}
	}

	public void setDeviceData(JSONObject deviceData) {
		try {
			// optInt gives 0 when the key is absent or not numeric, and 0 does not trigger the
			// lookup in getDeviceId.
			this.deviceId = deviceData.optInt("deviceId");
		} catch (Exception e) {
			NetflowLogger.log("[NCMDeviceConfig] : Exception occurred in setDeviceData : " + deviceData, e);
		}
	}

	public void setDeviceId(int deviceId) {
		this.deviceId = deviceId;
	}

	public static NCMDeviceConfig getNewDeviceConfig(String deviceName, String deviceIP, Integer deviceId) throws JSONException {
        JSONObject config = new JSONObject();
        config.put("s247id", "S247NEW"); //NO I18N
        // With org.json, putting a null deviceId leaves the key out, so setDeviceData then sets
        // the id to 0.
        config.put("deviceId",deviceId);
        config.put("deviceIP",deviceIP);
        NCMDeviceConfig newDeviceConfig = new NCMDeviceConfig(deviceName, config);
        // The constructor ignores "deviceId", so this call is what copies it into the new object.
        newDeviceConfig.setDeviceData(config);
        return newDeviceConfig;
	}

	public int getDeviceId() {

		try {
			if (deviceId == null || deviceId == -1) {
			    this.deviceId = new OPMConfigData().getDeviceId(deviceName, deviceIP);
		        NetflowLogger.log("[NCMDeviceConfig] : Device ID is -1, New ID loaded from OPMConfigData is : "+ deviceId);
			}
		} catch (Exception e) {
			NetflowLogger.log("[NCMDeviceConfig] : Exception occurred in getDeviceId : ", e);
		}

		return deviceId;
	}
	
	/**
	 * Setting the id to -1 first forces getDeviceId to look it up again.
	 */
	public int reloadId() {
	    this.deviceId = -1;
	    return getDeviceId();
	}

    public Map<String, String> getConfigParams() {
		return configParams;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public String getDeviceIP() {
		return deviceIP;
	}

	public String getS247id() {
		return s247id;
	}

	public String getPrimaryCredential() {
		return primaryCredential;
	}

	public String getSnmpCredential() {
		return snmpCredential;
	}

	public String getVendor() {
		return vendor;
	}

	public String getDeviceTemplate() {
		return deviceTemplate;
	}

	public String getProtocol() {
		return protocol;
	}

	public boolean isManaged() {
		return managed;
	}

	public boolean isSyslogChangeDetection() {
		return syslogChangeDetection;
	}

	public int getPollInterval() {
		return pollInterval;
	}

	public Long getLastBackupTime() {
		return lastBackupTime;
	}
	
	public void setLastBackupTime(long lastBackupTime) {
		this.lastBackupTime = lastBackupTime;
	}

	public String getCredentialType() {
		return credentialType;
	}

	/**
	 * The cached deviceId is kept here; reloadId looks the id up again using the new IP.
	 */
	public void updateDeviceIp(String deviceIp) {
		this.deviceIP = deviceIp;
	}
	
	public void updateDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}
	
	@Override
	public String toString() {

		// This prints the deviceId field as it stands and does not trigger a lookup.
		return new StringBuilder("[").append("deviceName : ").append(deviceName).append(" | ").append("deviceIp : ")
				.append(deviceIP).append(" | ").append("deviceId : ").append(deviceId).append("]").toString();
	}
}
