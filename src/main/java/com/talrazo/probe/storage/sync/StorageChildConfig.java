/*
 * Holds one child entry of a storage device: its type and unique id, plus the active flag and
 * s24x7id read from its JSON.
 */
package com.talrazo.probe.storage.sync;

import org.json.JSONObject;

public class StorageChildConfig {

	private String childType;
	private String uniqueId;
	/**
	 * Stays "-1" only when the JSON is null; with org.json, a JSON without the s24x7id key gives
	 * "" and one without is_active gives false.
	 */
	private String s24x7Id = "-1";
	private boolean isActive;
	private JSONObject json;

	public String getChildType() {
		return childType;
	}

	public String getUniqueId() {
		return uniqueId;
	}

	public String getS24x7Id() {
		return s24x7Id;
	}

	public boolean isActive() {
		return isActive;
	}

	public StorageChildConfig(String childType, String uniqueId, JSONObject json) {
		this.childType = childType;
		this.uniqueId = uniqueId;
		this.json = json;
		populateChildData();
	}

	private void populateChildData() {
		if (json != null) {
			isActive = json.optBoolean("is_active");
			s24x7Id = json.optString("s24x7id");
		}
	}

}
