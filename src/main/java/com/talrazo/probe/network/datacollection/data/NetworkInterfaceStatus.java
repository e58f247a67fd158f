/*
 * Holds one interface's status read from a JSON record and marks the record invalid when the
 * device or interface name is empty or either status is missing.
 */
package com.talrazo.probe.network.datacollection.data;

import org.json.JSONObject;

public class NetworkInterfaceStatus {
	
	private boolean isValid = true;
	private int adminStatus, operStatus, ifIndex;
	private String interfaceName, deviceName;

	private NetworkInterfaceStatus() {
		
	}
	
	public NetworkInterfaceStatus(JSONObject interfaceStatusJSON ) {
		deviceName = interfaceStatusJSON.optString("agent");
		interfaceName = interfaceStatusJSON.optString("ifname");
		// optInt yields 0 for an absent or non-numeric value, which is why zero counts as missing
		// below. A missing ifindex becomes -1 and does not affect validity.
		adminStatus = interfaceStatusJSON.optInt("ifadminstatus");
		operStatus = interfaceStatusJSON.optInt("ifoperstatus");
		ifIndex = interfaceStatusJSON.optInt("ifindex", -1);
		if (
				deviceName.isEmpty() || interfaceName.isEmpty() || 
				adminStatus == 0 || operStatus == 0
		) {
			isValid = false;
		}
	}
	
	public boolean isValid() {
		return isValid;
	}

	public int getAdminStatus() {
		return adminStatus;
	}

	public int getOperStatus() {
		return operStatus;
	}

	public int getIfIndex() {
		return ifIndex;
	}

	public String getInterfaceName() {
		return interfaceName;
	}

	public String getDeviceName() {
		return deviceName;
	}
	
}
