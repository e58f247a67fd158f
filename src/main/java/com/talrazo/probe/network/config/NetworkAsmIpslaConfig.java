/*
 * Reads one IP SLA monitor's settings from JSON and turns them into a flat string map. The
 * constructor stores the name and JSON, then fills fields only when the JSON has a "collectorname"
 * key. Its "monitor_type" value decides which further keys are read: "wan" reads path settings
 * such as the VRF and RTT threshold, and "voip" reads ports, codec and vendor data. getConfigMap
 * builds a new HashMap on each call and also keeps it in configMap.
 */
package com.talrazo.probe.network.config;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class NetworkAsmIpslaConfig {
	
	// Mandatory Fields
	private JSONObject ipslaJson = null;
	
	private String ipslaName;
	private boolean managed = Boolean.TRUE;
	private String monitorType;
	private String s24x7Id = "-1";
	private String srcDevice;
	private String srcInterface = "any";
	private String targetDisplayName;
	private String targetDevice;
	private String vrfName;
	private String type;
	private String vendor;
	private String ipslaId;
	private String saaVersion;
	private String packetSize;
	private String codec;
	/**
	 * These defaults last only while no JSON values are read. Once "collectorname" is present, the
	 * optInt calls below replace them and give 0 for a missing key; for example, frequency becomes
	 * 0 if "pollinterval" is absent.
	 */
	private int mos = 4;
	private int errorRTT = 100;
	private int frequency = 60;
	private int payload = 24;
	private int tos = 30;
	private int pdInterval = 300;
	private int timeout = 300;
	private int srcPort;
	private int destPort;

	private Map<String, String> configMap = null;
	
	public NetworkAsmIpslaConfig(String ipslaName, JSONObject ipslaJson) {
		this.ipslaName = ipslaName;
		this.ipslaJson = ipslaJson;
		setDeviceConfigData();
	}
	
	private void setDeviceConfigData() {
		// Without "collectorname" no key is read, so the string fields stay null and monitorType
		// is null. constructConfig then adds only the four common entries.
		if (ipslaJson.has("collectorname")) {
			this.s24x7Id = ipslaJson.optString("s24x7id", "-1");
			// optBoolean without a default returns false for a missing key, unlike the field's
			// initial true.
			this.managed = ipslaJson.optBoolean("managed");
			this.srcDevice = ipslaJson.optString("sourcename");
			this.targetDisplayName = ipslaJson.optString("target_displayname");
			this.frequency = ipslaJson.optInt("pollinterval");
			this.targetDevice = ipslaJson.optString("targetname");
			this.timeout = ipslaJson.optInt("timeout");
			this.monitorType = ipslaJson.optString("monitor_type");
			
			if ("wan".equals(monitorType)) {
				this.srcInterface = ipslaJson.optString("sourceinterface");
				this.tos = ipslaJson.optInt("echo_tos");
				this.payload = ipslaJson.optInt("echopayload");
				this.errorRTT = ipslaJson.optInt("rising_rtt");
				this.vrfName = ipslaJson.optString("vrfname");
			} else if ("voip".equals(monitorType)) {
				// For voip, srcInterface is read from the same "targetname" key as targetDevice.
				// The map built for voip writes the literal "any" instead.
				this.srcInterface = ipslaJson.optString("targetname");
				this.srcPort = ipslaJson.optInt("source_port");
				this.destPort = ipslaJson.optInt("destination_port");
				this.type = ipslaJson.optString("type");
				this.vendor = ipslaJson.optString("vendor");
				this.ipslaId = ipslaJson.optString("ipsla_id");
				this.mos = ipslaJson.optInt("mos_adv_factor");
				this.saaVersion = ipslaJson.optString("saa_version");
				this.packetSize = ipslaJson.optString("request_size");			
				this.codec = ipslaJson.optString("codec_displaytext");
				this.tos = ipslaJson.optInt("type_of_service");	
			}
		}
	}
	
	/**
	 * A new HashMap replaces configMap on each call. Entries may hold null values, for example
	 * srcDevice when "sourcename" was never read.
	 */
	private Map<String, String> constructConfig() {
		configMap = new HashMap<>();
		configMap.put("monitorName", this.ipslaName);
		// This entry carries ipslaName; the value read from "target_displayname" is only reachable
		// through getTargetDisplayName.
		configMap.put("targetDisplayName", this.ipslaName);
		configMap.put("srcDevice", this.srcDevice);
		configMap.put("targetDevice", this.targetDevice);
		
		if ("wan".equals(monitorType)) {
			configMap.put("srcInterface", this.srcInterface);
			// pdInterval is written as the literal "300", which matches the field default; the
			// field itself is not read here.
			configMap.put("pdInterval", "300");
			configMap.put("vrfName", this.vrfName);
			configMap.put("payload", String.valueOf(this.payload));
			configMap.put("tos", String.valueOf(this.tos));
			configMap.put("frequency", String.valueOf(this.frequency));
			configMap.put("timeout", String.valueOf(this.timeout));
			configMap.put("errorRtt", String.valueOf(this.errorRTT));
			configMap.put("monitorType", "wan");
		} else if ("voip".equals(monitorType)) {
			// The voip map carries only the source port, under the key "port". destPort, codec,
			// vendor and similar values are reachable only through their getters.
			configMap.put("port", String.valueOf(this.srcPort));
			configMap.put("srcInterface", "any");
			configMap.put("monitorType", "voip");
		}

		
		return configMap;
	}

	/**
	 * The map size depends on the monitor type: a wan monitor yields 13 entries, voip yields 7,
	 * and any other type or a null type yields 4.
	 */
	public Map<String, String> getConfigMap() {
		return constructConfig();
	}
	
	public JSONObject getIpslaJson() {
		return ipslaJson;
	}

	public String getIpslaName() {
		return ipslaName;
	}

	public boolean isManaged() {
		return managed;
	}
	
	public String getMonitorType() {
		return monitorType;
	}

	public String getS24x7Id() {
		return s24x7Id;
	}

    public String getSrcDevice() {
		return srcDevice;
	}

	public String getSrcInterface() {
		return srcInterface;
	}

	public String getTargetDisplayName() {
		return targetDisplayName;
	}

	public String getTargetDevice() {
		return targetDevice;
	}

	public String getVrfName() {
		return vrfName;
	}

	public String getType() {
		return type;
	}

	public String getVendor() {
		return vendor;
	}

	public String getIpslaId() {
		return ipslaId;
	}

	public String getSaaVersion() {
		return saaVersion;
	}

	public String getPacketSize() {
		return packetSize;
	}

	public String getCodec() {
		return codec;
	}

	public int getMos() {
		return mos;
	}

	public int getErrorRTT() {
		return errorRTT;
	}

	public int getFrequency() {
		return frequency;
	}

	public int getPayload() {
		return payload;
	}

	public int getTos() {
		return tos;
	}

	public int getPdInterval() {
		return pdInterval;
	}

	public int getTimeout() {
		return timeout;
	}

	public int getSrcPort() {
		return srcPort;
	}

	public int getDestPort() {
		return destPort;
	}

}
