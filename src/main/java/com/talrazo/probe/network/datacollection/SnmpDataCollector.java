/*
 * Reads single SNMP values and the interface table from a device. Each public method turns the
 * credential JSON into a string map with NetUtils.jsonToMap, adds hostName, isScalar and oid keys,
 * and passes the map to fetchSnmpData. fetchSnmpData chooses the v1/v2 or v3 walk in DebugInfo,
 * builds the Properties that walk reads, and returns the walk's JSON under the key "result".
 * Callers look up the value stored under the requested OID. Exceptions inside the methods are
 * logged and turned into a null result rather than thrown.
 */
package com.talrazo.probe.network.datacollection;

import com.manageengine.eum.util.EUMLog;
import com.talrazo.probe.network.diagnostics.DebugInfo;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.json.JSONObject;

/**
 * Fetches SNMP information from a device using the given credentials.
 */
public class SnmpDataCollector {
	private Boolean isCredentialSyncInProgress = false;

	/**
	 * Get device SYSOID with given settings
	 * 
	 * @param cred     : credential JSON object
	 * @param hostname : hostname with snmp enabled
	 * @return sysOID of device or null
	 */

	public String fetchDeviceSysoid(JSONObject cred, String hostname) {

		String sysOid = null;
		try {
			// The cast expects jsonToMap to hand back a HashMap; any other map type raises
			// ClassCastException, which the catch below logs, so the method returns null.
			HashMap<String, String> credConfigMap = (HashMap<String, String>) NetUtils.jsonToMap(cred);
			credConfigMap.put("hostName", hostname);
			// isScalar is read back as a Boolean in fetchSnmpData and forwarded to the walk. The
			// same oid variable is reused for the lookup below, so the result JSON must be keyed
			// by this exact string.
			credConfigMap.put("isScalar", "true");
			String oid = ".1.3.6.1.2.1.1.2.0";
			credConfigMap.put("oid", oid);
			// fetchSnmpData returns an empty Properties when the walk fails, so get("result")
			// yields null and sysOid stays null.
			JSONObject resultJson = (JSONObject) fetchSnmpData(credConfigMap).get("result");
			// org.json's get throws for an absent key, so has() guards it before the value is
			// read.
			if (resultJson != null && resultJson.has(oid) && resultJson.get(oid) != null) {
				sysOid = resultJson.get(oid).toString();
			}
		} catch (Exception e) {
			EUMLog.log("ASMLOG", "[SnmpDataCollectorUtil] : " + e);
		}
		return sysOid;
	}

	/**
	 * 
	 * Interface list
	 * 
	 * @param cred     : credential JSON object
	 * @param hostname : hostname with snmp enabled
	 * @return JSON with interface indexes and names, or null
	 */

	public JSONObject fetchInterfaceList(JSONObject cred, String hostname) {
		try {
			HashMap<String, String> credConfigMap = (HashMap<String, String>) NetUtils.jsonToMap(cred);
			credConfigMap.put("hostName", hostname);
			// isScalar false reads a column, so the result JSON holds one entry per table row
			// rather than a single value.
			credConfigMap.put("isScalar", "false");
			credConfigMap.put("oid", ".1.3.6.1.2.1.2.2.1.1");
			JSONObject interfaceDetails = new JSONObject();
			JSONObject resultJson = (JSONObject) fetchSnmpData(credConfigMap).get("result");
			// Without the first column the whole method returns null. The names column is
			// optional: if that walk fails, the returned JSON carries only "index".
			if (resultJson != null) {
				interfaceDetails.put("index", resultJson);
			} else {
				return null;
			}
			// Only the oid key changes; host and credentials in the same map carry over to the
			// second request.
			credConfigMap.put("oid", ".1.3.6.1.2.1.2.2.1.2");
			resultJson = (JSONObject) fetchSnmpData(credConfigMap).get("result");
			if (resultJson != null) {
				interfaceDetails.put("names", resultJson);
			}
			return interfaceDetails;
		} catch (Exception e) {
			EUMLog.log("ASMLOG", "[SnmpDataCollectorUtil] : " + e);
		}
		return null;
	}

	/**
	 * 
	 * Device system up time
	 * 
	 * @param cred     : credential JSON object
	 * @param hostname : hostname with snmp enabled
	 * @return sysUpTime of device or null
	 */

	public String fetchSysUpTime(JSONObject cred, String hostname) {
		try {
			String sysUpTime = null;

			HashMap<String, String> credConfigMap = (HashMap<String, String>) NetUtils.jsonToMap(cred);

			credConfigMap.put("hostName", hostname);
			credConfigMap.put("isScalar", "true");
			String oid = ".1.3.6.1.2.1.1.3.0";
			credConfigMap.put("oid", oid);
			JSONObject resultJson = (JSONObject) fetchSnmpData(credConfigMap).get("result");
			// A missing or null entry for the OID returns null, the same as a failed walk.
			if (resultJson != null && resultJson.has(oid) && resultJson.get(oid) != null) {
				sysUpTime = resultJson.get(oid).toString();
			} else {
				return null;
			}

			return sysUpTime;
		} catch (Exception e) {
			EUMLog.log("ASMLOG", "[SnmpDataCollectorUtil] : " + e);
		}
		return null;
	}

	/**
	 * Runs snmpwalk utility
	 * 
	 * @param configMap: hostname, credential details and snmp oid details
	 * @return properties holding the walk response under the result key
	 */
	private Properties fetchSnmpData(Map<String, String> configMap) {
		// This Properties is returned even on failure; a missing "result" key is how callers see
		// the failure.
		Properties retProp = new Properties();
		try {
			String hostName = configMap.get("hostName");

			String sysOID = configMap.get("oid");

			Boolean isScalar = Boolean.parseBoolean(configMap.get("isScalar"));
			Boolean isV3 = Boolean.parseBoolean(configMap.get("isV3"));
			// A credentialType of 2 forces the v3 walk even when isV3 is absent or false. A
			// non-numeric credentialType throws NumberFormatException, which is caught, so the
			// result is empty.
			if (Integer.parseInt(configMap.getOrDefault("credentialType", "-1")) == 2) {
				isV3 = true;
			}
			Properties prop = new Properties();
			String credentialName = configMap.get("credentialName");
			String port = configMap.get("port");
			Boolean isLoadJar = true;
			new RestAPIClient(7);
			HashMap<String, String> requestMap = new HashMap<String, String>();
			requestMap.put("credentialName", credentialName);
			requestMap.put("type", isV3 ? "SNMP v3" : "SNMP v1/v2");
			// The v1/v2 branch sends only the read community and port. The v3 branch sends user,
			// context, protocols and passwords instead.
			if (!isV3) {
				String community = configMap.get("readCommunity");
				prop.put("community", community);
				prop.put("port", port);
				prop.put("isLoadJAR", isLoadJar);
			} else {
				prop.put("port", port);
				prop.put("isLoadJAR", isLoadJar);
				// Each v3 field accepts two key spellings, camel-case first, then the alternate,
				// then an empty string.
				prop.put("userName", configMap.getOrDefault("userName", configMap.getOrDefault("username", "")));
				prop.put("contextName",
						configMap.getOrDefault("contextName", configMap.getOrDefault("contextname", "")));
				prop.put("authProtocol", configMap.getOrDefault("authProtocol", ""));
				prop.put("privProtocol", configMap.getOrDefault("privProtocol", ""));
				prop.put("authPassword", configMap.getOrDefault("authPassword", configMap.getOrDefault("authPwd", "")));
				prop.put("privPassword", configMap.getOrDefault("privPassword", configMap.getOrDefault("privPwd", "")));
			}
			prop.put("sysOID", sysOID);
			prop.put("isScalar", isScalar);
			JSONObject resultJson;

			// The host is stored under "hostName" for the v1/v2 walk and under "host" for the v3
			// walk, so these keys must match what each DebugInfo method reads.
			if (!isV3) {
				prop.put("hostName", hostName);
			} else {
				prop.put("host", hostName);
			}
			if (isV3) {
				resultJson = DebugInfo.snmpV3WalkUtil(prop);
			} else {
				resultJson = DebugInfo.snmpWalkUtil(prop);
			}
			// Properties rejects null values, so a null walk result throws here. The catch leaves
			// retProp without "result", which callers treat as no data.
			retProp.put("result", resultJson);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return retProp;
	}

}
