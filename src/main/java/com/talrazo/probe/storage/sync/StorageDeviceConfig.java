/*
 * Builds the config of one storage device from its JSON entry, which StorageModuleConfig keys by
 * device name. Scalar fields come from the entry, with defaults for the active flag and poll
 * interval. The childs object is parsed into a map from child type to a map from unique id to
 * StorageChildConfig, and each child is also added to one flat deque. getChildS247Id reads the
 * nested map and returns "-1" when the type or id is unknown.
 */
package com.talrazo.probe.storage.sync;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;

import org.json.JSONObject;

public class StorageDeviceConfig {

	private String deviceName;
	private String ipAddress;
	private String s247Id;
	private String type;
	private String credential;
	private String credentialType;
	private String monitorType;
	private JSONObject childsJson;
	private boolean isActive;
	private int pollIntervalInMins;
	/**
	 * The outer key is the child type and the inner key the child's unique id, both taken from the
	 * childs JSON keys.
	 */
	private ConcurrentHashMap<String, ConcurrentHashMap<String, StorageChildConfig>> childsTypeWiseMap = new ConcurrentHashMap<>();
	private ConcurrentLinkedDeque<StorageChildConfig> allChilds = new ConcurrentLinkedDeque<>();

	public ConcurrentHashMap<String, ConcurrentHashMap<String, StorageChildConfig>> getChildsTypeWiseMap() {
		return childsTypeWiseMap;
	}

	public boolean isActive() {
		return isActive;
	}

	public String getCredential() {
		return credential;
	}

	public String getType() {
		return type;
	}

	public String getMonitorType() {
		return monitorType;
	}

	public String getS247Id() {
		return s247Id;
	}

	public String getIpAddress() {
		return ipAddress;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public String getCredentialType() {
		return credentialType;
	}

	public int getPollInterval() {
		return pollIntervalInMins;
	}

	public StorageDeviceConfig(String deviceName, JSONObject deviceConfigJson) {
		this.deviceName = deviceName;
		this.ipAddress = deviceConfigJson.optString("ip_address");
		this.s247Id = deviceConfigJson.optString("s24x7id");
		this.type = deviceConfigJson.optString("type");
		// A missing is_active counts as active here, while a child with no is_active is inactive.
		this.isActive = deviceConfigJson.optBoolean("is_active", true);
		this.credential = deviceConfigJson.optString("credential_name");
		this.credentialType = deviceConfigJson.optString("credential_type");
		// Defaults to 5 minutes when the key is missing.
		this.pollIntervalInMins = deviceConfigJson.optInt("poll_interval_mins", 5);
		this.childsJson = deviceConfigJson.optJSONObject("childs");
		this.monitorType = deviceConfigJson.optString("mon_type");
		updateChildsData();
	}

	/*
	 * This function is responsible populating child config for the given device
	 */
	private void updateChildsData() {

		// A device without a childs object keeps both collections empty.
		if (childsJson != null) {

			childsJson.keys().forEachRemaining(key -> {
				String childType = key.toString();
				JSONObject childsOfThisType = childsJson.optJSONObject(childType);
				// A fresh inner map for each type is stored only after all its children are added,
				// so the outer map never holds a partly filled type.
				ConcurrentHashMap<String, StorageChildConfig> map = new ConcurrentHashMap<>();
				// iterate the child json
				childsOfThisType.keys().forEachRemaining(k -> {
					String uniqueId = k.toString();
					JSONObject json = childsOfThisType.optJSONObject(uniqueId);
					StorageChildConfig childConfig = new StorageChildConfig(childType, uniqueId, json);
					map.put(uniqueId, childConfig);
					allChilds.add(childConfig);
				});
				childsTypeWiseMap.put(childType, map);
			});
		}
	}

	/**
	 * Example: an unknown child type or id gives "-1", while a known child whose JSON lacked
	 * s24x7id gives "".
	 */
	public String getChildS247Id(String childType, String childInstanceId) {
		ConcurrentHashMap<String, StorageChildConfig> childsOfThisType = this.getChildsTypeWiseMap().get(childType);
		if (childsOfThisType != null) {
			StorageChildConfig childConfig = childsOfThisType.get(childInstanceId);
			if (childConfig != null) {
				return childConfig.getS24x7Id();
			}
		}

		return "-1";
	}
}
