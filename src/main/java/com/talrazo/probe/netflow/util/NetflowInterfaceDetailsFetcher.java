/*
 * Works out interface names and speeds for one network device by trying each supplied SNMP
 * credential in turn until one returns ifIndex data. A credential is probed first with an SNMP get
 * request sent through NetflowAPIClient, then with WMSNetworkMessageProcessor's OID test.
 * Whichever probe answers sets idealMethod, and every later column query (ifDescr, ifAlias,
 * ifName, ifHighSpeed or ifSpeed) goes the same way. Raw results are turned into JSON keyed by
 * numeric OID, then into maps keyed by ifIndex, and the name columns are merged per interface. The
 * working credential is recorded and, when a monitor id is known, reported by a scheduled POST.
 */
package com.talrazo.probe.netflow.util;

import com.talrazo.probe.netflow.http.HttpMethod;
import com.talrazo.probe.network.datacollection.NetUtils;
import com.talrazo.probe.network.datacollection.NetworkConstants;
import com.talrazo.probe.network.datacollection.WMSNetworkMessageProcessor;
import com.talrazo.probe.network.startup.NetworkObjectHolder;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class NetflowInterfaceDetailsFetcher {

	/**
	 * Prefix put before every log line; it is static, so all instances share it.
	 */
	protected static String logText = "[NetflowInterfaceDetailsFetcher] : ";

	private String deviceIP;
	private String monitorId;

	private String successCredName;
	private String successCredId;
	/**
	 * Holds "SNMP_GET" or "TEST_OID" once a credential works;
	 * getIfIndexToOidValueMapViaIdealMethod picks its query path from it, so it must be set before
	 * any column is fetched.
	 */
	private String idealMethod;

	/**
	 * Credential objects are tried in index order, and each is turned into a string map by
	 * NetUtils.jsonToMap.
	 */
	private JSONArray credArr;

	/**
	 * Set once a credential has produced a full result; it ends the credential loop.
	 */
	private boolean isInterfaceDetailsFetched;
	private boolean isLogsEnabled;

	/**
	 * Keyed by the index suffix of each ifIndex OID, holding the reported ifIndex value; its
	 * values are the interfaces that get names.
	 */
	private HashMap<String, String> ifIndexMap;
	/**
	 * This map and the three below are keyed by ifIndex and hold the column value; speed values
	 * are already converted to bytes per second.
	 */
	private HashMap<String, String> ifDescrMap;
	private HashMap<String, String> ifAliasMap;
	private HashMap<String, String> ifNameMap;
	private HashMap<String, String> ifSpeedMap;

	public String getDeviceIP() {
		return deviceIP;
	}

	public String getMonitorId() {
		return monitorId;
	}

	public String getSuccessCredName() {
		return successCredName;
	}

	public void setSuccessCredName(String successCredName) {
		this.successCredName = successCredName;
	}

	public String getSuccessCredId() {
		return successCredId;
	}

	public void setSuccessCredId(String successCredId) {
		this.successCredId = successCredId;
	}

	public String getIdealMethod() {
		return idealMethod;
	}

	public void setIdealMethod(String idealMethod) {
		this.idealMethod = idealMethod;
	}

	public JSONArray getCredArr() {
		return credArr;
	}

	public boolean isInterfaceDetailsFetched() {
		return isInterfaceDetailsFetched;
	}

	public void setInterfaceDetailsFetched(boolean interfaceNamesFetched) {
		isInterfaceDetailsFetched = interfaceNamesFetched;
	}

	public boolean isLogsEnabled() {
		return isLogsEnabled;
	}

	public void setLogsEnabled(boolean logsEnabled) {
		isLogsEnabled = logsEnabled;
	}

	public static String getLogText() {
		return logText;
	}

	public HashMap<String, String> getIfIndexMap() {
		return ifIndexMap;
	}

	public void setIfIndexMap(HashMap<String, String> ifIndexMap) {
		this.ifIndexMap = ifIndexMap;
	}

	public HashMap<String, String> getIfDescrMap() {
		return ifDescrMap;
	}

	public void setIfDescrMap(HashMap<String, String> ifDescrMap) {
		this.ifDescrMap = ifDescrMap;
	}

	public HashMap<String, String> getIfAliasMap() {
		return ifAliasMap;
	}

	public void setIfAliasMap(HashMap<String, String> ifAliasMap) {
		this.ifAliasMap = ifAliasMap;
	}

	public HashMap<String, String> getIfNameMap() {
		return ifNameMap;
	}

	public void setIfNameMap(HashMap<String, String> ifNameMap) {
		this.ifNameMap = ifNameMap;
	}

	public HashMap<String, String> getIfSpeedMap() {
		return ifSpeedMap;
	}

	public void setIfSpeedMap(HashMap<String, String> ifSpeedMap) {
		this.ifSpeedMap = ifSpeedMap;
	}

	/**
	 * Leaves monitorId null, so performCredentialActions records the credential but sends no
	 * message.
	 */
	public NetflowInterfaceDetailsFetcher(String deviceIP, JSONArray credArr) {
		this(deviceIP, null, credArr);
	}

	public NetflowInterfaceDetailsFetcher(String deviceIP, String monitorId, JSONArray credArr) {
		this.deviceIP = deviceIP;
		this.monitorId = monitorId;
		this.credArr = credArr;
		this.setLogsEnabled(NetworkObjectHolder.netflowInterfaceNamesLogsEnabled);
	}

	/**
	 * Returns an object with "name" (ifIndex to display name) and "speed" (ifIndex to bytes per
	 * second); both are absent if no credential works. An empty credential array makes
	 * getJSONObject(0) throw, which is logged and yields an empty object.
	 */
	public JSONObject fetchInterfaceDetails() {
		JSONObject retMap = new JSONObject();
		try {
			NetflowLogger.log(getLogText() + this.getDeviceIP() + " : In fetchInterfaceDetails");
			int i = 0;
			// A do-while loop runs the first credential before any length check. continue jumps
			// straight to the condition, so a failing credential moves on to the next index, and
			// the loop ends after the last one.
			do {
				JSONObject cred = this.getCredArr().getJSONObject(i);

				HashMap<String, String> credConfigMap = (HashMap<String, String>) NetUtils.jsonToMap(cred);
				// Target host and scalar flag are forced for each credential; isScalar "false"
				// makes executeTestOid ignore its own isScalar argument.
				credConfigMap.put("hostName", this.getDeviceIP());
				credConfigMap.put("isScalar", "false");

				NetflowLogger.log(getLogText() + this.getDeviceIP() + " : Credential Name : "
						+ credConfigMap.get("credentialName"));

				// Either probe also fills ifIndexMap as a side effect, and
				// getFinalInterfaceNamesMap later iterates that map.
				if (isSnmpGetWorking(credConfigMap)) {
					this.setIdealMethod("SNMP_GET");
					NetflowLogger
							.log(getLogText() + this.getDeviceIP() + " : IDEAL METHOD : " + this.getIdealMethod());
				} else if (isTestOidWorking(credConfigMap)) {
					this.setIdealMethod("TEST_OID");
					NetflowLogger
							.log(getLogText() + this.getDeviceIP() + " : IDEAL METHOD : " + this.getIdealMethod());
				} else {
					NetflowLogger.log(getLogText() + this.getDeviceIP() + " : "
							+ credConfigMap.get("credentialName") + " : NOT WORKING");
					i++;
					continue;
				}

				// All three name columns must be loaded before getFinalInterfaceNamesMap merges
				// them.
				this.setIfDescrMap(getIfIndexToOidValueMapViaIdealMethod(credConfigMap, ".1.3.6.1.2.1.2.2.1.2",
						"RFC1213-MIB"));
				NetflowLogger.log(getLogText() + this.getDeviceIP() + " : IF DESCR MAP : " + this.getIfDescrMap());
				this.setIfAliasMap(
						getIfIndexToOidValueMapViaIdealMethod(credConfigMap, ".1.3.6.1.2.1.31.1.1.1.18", "IF-MIB"));
				NetflowLogger.log(getLogText() + this.getDeviceIP() + " : IF ALIAS MAP : " + this.getIfAliasMap());
				this.setIfNameMap(
						getIfIndexToOidValueMapViaIdealMethod(credConfigMap, ".1.3.6.1.2.1.31.1.1.1.1", "IF-MIB"));
				NetflowLogger.log(getLogText() + this.getDeviceIP() + " : IF NAME MAP : " + this.getIfNameMap());
				this.loadIfSpeed(credConfigMap);

				retMap.put("name", getFinalInterfaceNamesMap());
				retMap.put("speed", this.getIfSpeedMap());

				NetflowLogger.log(getLogText() + this.getDeviceIP() + " : FINAL INTERFACE DETAILS : " + retMap);

				// Runs only after a credential worked, so successCredName and successCredId name
				// the credential that produced retMap.
				this.performCredentialActions(credConfigMap);

				this.setInterfaceDetailsFetched(true);
			} while (!this.isInterfaceDetailsFetched() && i < this.getCredArr().length());

		} catch (Exception e) {
			NetflowLogger.log(getLogText() + this.getDeviceIP() + "Exception in fetchInterfaceDetails", e);
		}
		return retMap;
	}

	/**
	 * Queries the ifIndex column over SNMP get. Any failure gives false, and a success replaces
	 * ifIndexMap.
	 */
	public boolean isSnmpGetWorking(HashMap<String, String> credMap) {
		boolean retBol = false;
		try {
			String s = processSnmpGetOutput(executeSnmpGet(credMap, ".1.3.6.1.2.1.2.2.1.1", "RFC1213-MIB"));
			if (isDataValid(s)) {
				retBol = true;
				this.setIfIndexMap(generateIfIndexToOidOutputMap(s, ".1.3.6.1.2.1.2.2.1.1"));
				NetflowLogger.log(getLogText() + this.getDeviceIP() + " : IF INDEX MAP : " + this.getIfIndexMap());
			}
		} catch (Exception e) {
			NetflowLogger.log(getLogText() + this.getDeviceIP() + "Exception in isSnmpGetWorking", e);
		}
		if (isLogsEnabled()) {
			NetflowLogger.log(getLogText() + this.getDeviceIP() + " : isSnmpGetWorking : " + retBol);
		}
		return retBol;
	}

	/**
	 * Same probe through the OID test. executeTestOid also writes oid and isV3 into credMap, and
	 * later calls with that map see these entries.
	 */
	public boolean isTestOidWorking(HashMap<String, String> credMap) {
		boolean retBol = false;
		try {
			String s = executeTestOid(credMap, ".1.3.6.1.2.1.2.2.1.1", false);
			if (isDataValid(s)) {
				retBol = true;
				this.setIfIndexMap(generateIfIndexToOidOutputMap(s, ".1.3.6.1.2.1.2.2.1.1"));
				NetflowLogger.log(getLogText() + this.getDeviceIP() + " : IF INDEX MAP : " + this.getIfIndexMap());
			}
		} catch (Exception e) {
			NetflowLogger.log(getLogText() + this.getDeviceIP() + "Exception in isTestOidWorking", e);
		}
		if (isLogsEnabled()) {
			NetflowLogger.log(getLogText() + this.getDeviceIP() + " : isTestOidWorking : " + retBol);
		}
		return retBol;
	}

	/**
	 * Uses whichever method the probe chose. An unknown idealMethod gives an empty string and so
	 * an empty map; a null one throws, which is caught and also gives an empty map.
	 */
	public HashMap<String, String> getIfIndexToOidValueMapViaIdealMethod(HashMap<String, String> credMap, String oid,
			String mib) {
		HashMap<String, String> retMap;
		try {
			String output = this.getIdealMethod().equals("SNMP_GET")
					? processSnmpGetOutput(executeSnmpGet(credMap, oid, mib))
					: this.getIdealMethod().equals("TEST_OID") ? executeTestOid(credMap, oid, false) : "";

			retMap = generateIfIndexToOidOutputMap(output, oid);
		} catch (Exception e) {
			NetflowLogger.log(
					getLogText() + this.getDeviceIP() + "Exception in getIfIndexToOidValueMapViaIdealMethod", e);
			retMap = new HashMap<>();
		}
		return retMap;
	}

	/**
	 * Keys are the ifIndex values from ifIndexMap. A column missing for an interface counts as
	 * empty text, so an interface with no descr, alias or name maps to "-".
	 */
	public HashMap<String, String> getFinalInterfaceNamesMap() {
		HashMap<String, String> retMap = new HashMap<>();
		try {
			HashMap<String, String> tempRetMap = retMap;
			this.getIfIndexMap()
					.forEach((key, ifIndex) -> tempRetMap.put(ifIndex,
                            applyInterfaceNameLogic(this.getIfDescrMap().getOrDefault(ifIndex, ""),
                                    this.getIfAliasMap().getOrDefault(ifIndex, ""),
                                    this.getIfNameMap().getOrDefault(ifIndex, ""))));
			if (this.isLogsEnabled()) {
				NetflowLogger.log(getLogText() + this.getDeviceIP() + " : Final Interface Names : retMap" + retMap);
			}
		} catch (Exception e) {
			NetflowLogger.log(getLogText() + this.getDeviceIP() + "Exception in getFinalInterfaceNamesMap", e);
			retMap = new HashMap<>();
		}
		return retMap;
	}

	/**
	 * ifHighSpeed is tried first, and ifSpeed is used only if it yields no entries.
	 * generateIfIndexToOidOutputMap returns both in bytes per second.
	 */
	public void loadIfSpeed(HashMap<String, String> credConfigMap) {
		/* ifHighSpeed OID */
		this.setIfSpeedMap(
				getIfIndexToOidValueMapViaIdealMethod(credConfigMap, ".1.3.6.1.2.1.31.1.1.1.15", "IF-MIB"));
		if (this.getIfSpeedMap().isEmpty()) {
			/* ifSpeed OID */
			this.setIfSpeedMap(
					getIfIndexToOidValueMapViaIdealMethod(credConfigMap, ".1.3.6.1.2.1.2.2.1.5", "IF-MIB"));
		}
		NetflowLogger.log(getLogText() + this.getDeviceIP() + " : IF SPEED MAP : " + this.getIfSpeedMap());
	}

	/**
	 * When ifDescr is present it leads and takes the alias, else the name, as suffix. Without
	 * ifDescr, ifName leads with the alias as suffix, and an alias alone stands by itself. E.g.
	 * descr "Gi0/1", alias "Uplink", name "Gi1" gives "Gi0/1-Uplink"; an empty descr gives
	 * "Gi1-Uplink". Null arguments throw, are caught and give "-".
	 */
	public String applyInterfaceNameLogic(String ifDescr, String ifAlias, String ifName) {
		String retStr = "-";
		try {
			/* Interface Name Logic */
			if (!ifDescr.isEmpty()) {
				if (!ifAlias.isEmpty()) {
					retStr = ifDescr + "-" + ifAlias;
				} else {
					if (!ifName.isEmpty()) {
						retStr = ifDescr + "-" + ifName;
					} else {
						retStr = ifDescr;
					}
				}
			} else {
				if (!ifName.isEmpty()) {
					if (!ifAlias.isEmpty()) {
						retStr = ifName + "-" + ifAlias;
					} else {
						retStr = ifName;
					}
				} else if (!ifAlias.isEmpty()) {
					retStr = ifAlias;
				} else {
					retStr = "-";
				}
			}
		} catch (Exception e) {
			NetflowLogger.log(getLogText() + this.getDeviceIP() + "Exception in applyInterfaceNameLogic", e);
		}
		return retStr;
	}

	public void performCredentialActions(HashMap<String, String> credMap) {
		try {
			if (this.isLogsEnabled()) {
				NetflowLogger.log(getLogText() + this.getDeviceIP() + " : Setting success credential data");
			}
			this.setSuccessCredName(credMap.get("credentialName"));
			this.setSuccessCredId(credMap.get("credentialId"));
			// Only a non-empty monitor id triggers the report; the message carries monitorID and
			// credentialId.
			if (this.getMonitorId() != null && !this.getMonitorId().isEmpty()) {
				JSONObject message = new JSONObject();
				message.put("monitorID", this.getMonitorId());
				message.put("credentialId", this.getSuccessCredId());
				NetflowLogger
						.log(getLogText() + "Sending credentialId for router_ip : " + this.getDeviceIP()
								+ " , monitorID : " + this.getMonitorId() + " to PlusServer, message : " + message);
				NetworkObjectHolder.getScheduler().scheduleTask(
                        new NetflowMessageSender(HttpMethod.POST, "NETFLOWCREDENTIALTEST", message.toString()), 0L, 0L);
			}
		} catch (Exception e) {
			NetflowLogger.log(getLogText() + this.getDeviceIP() + "Exception in performCredentialActions", e);
		}
	}

	/**
	 * Data is valid when it is non-empty, parses as a JSON object with at least one key, and has
	 * no "error" substring anywhere in keys or values. Text that isn't a JSON object makes the
	 * constructor throw and counts as invalid, as does null input.
	 */
	public boolean isDataValid(String s) {
		boolean isDataValid = false;
		try {
			if (s.isEmpty()) {
				NetflowLogger.log(getLogText() + this.getDeviceIP() + " : STRING : EMPTY : " + s);
			} else if (new JSONObject(s).isEmpty()) {
				NetflowLogger.log(getLogText() + this.getDeviceIP() + " : STRING : EMPTY JSONOBJECT : " + s);
			} else if (s.contains("error")) {
				NetflowLogger.log(getLogText() + this.getDeviceIP() + " : STRING : CONTAINS ERROR : " + s);
			} else {
				isDataValid = true;
			}
		} catch (Exception e) {
			NetflowLogger.log(getLogText() + this.getDeviceIP() + "Exception in isDataValid", e);
			isDataValid = false;
		}
		return isDataValid;
	}

	/**
	 * Builds the request for the mibbrowser snmpGet endpoint. snmpversion is "snmp3" only when
	 * credMap's isV3 parses as true, otherwise "snmp1". Invalid or failed responses come back as
	 * "".
	 */
	public String executeSnmpGet(HashMap<String, String> credMap, String oid, String mibName) {
		String retStr = "";
		try {

			Map<String, String> tempConfigMap = new HashMap<>();
			tempConfigMap.put("host", credMap.get("hostName"));
			tempConfigMap.put("port", credMap.get("port"));
			tempConfigMap.put("oid", oid);
			tempConfigMap.put("snmpversion", (Boolean.parseBoolean(credMap.get("isV3"))) ? "snmp3" : "snmp1");
			tempConfigMap.put("mibname", mibName);
			tempConfigMap.put("credentialNames", credMap.get("credentialName"));

			NetflowAPIClient apiClient = new NetflowAPIClient();

			retStr = apiClient.directQueryToOPM("/api/json/mibbrowser/snmpGet", tempConfigMap, "POST");

			if (this.isLogsEnabled()) {
				NetflowLogger
						.log(getLogText() + this.getDeviceIP() + " : executeSnmpGet : configMap : "
								+ NetworkConstants.sanitizeDO(tempConfigMap) + " : result : "
								+ retStr);
			}

			if (!isDataValid(retStr)) {
				retStr = "";
			}
		} catch (Exception e) {
			NetflowLogger.log(getLogText() + this.getDeviceIP() + "Exception in executeSnmpGet", e);
			retStr = "";
		}
		return retStr;
	}

	public String executeTestOid(HashMap<String, String> credMap, String oid, Boolean isScalar) {
		String retStr = "";
		try {
			credMap.put("oid", oid);
			// A credentialType of "2" sets isV3 to "true"; the flag is stored in the shared map.
			credMap.put("isV3", String.valueOf(String.valueOf(2).equals(credMap.get("credentialType"))));

			// An existing isScalar entry wins. Otherwise a null argument is derived from the OID:
			// one ending in ".0" gives true, and the ifIndex column OID gives false.
			if (!credMap.containsKey("isScalar")) {
				if (isScalar == null) {
					/* If oid ends with ".0", pass isScalar as true */
					isScalar = oid.endsWith(".0");
				}
				credMap.put("isScalar", String.valueOf(isScalar));
			}

			// The "result" entry must be JSON object text keyed by OID to pass isDataValid and
			// generateIfIndexToOidOutputMap.
			retStr = WMSNetworkMessageProcessor.testPerformanceCounterOID(credMap, false).get("result").toString();
			if (this.isLogsEnabled()) {
				NetflowLogger
						.log(getLogText() + this.getDeviceIP() + " : executeTestOid : configMap : "
								+ NetworkConstants.sanitizeDO(credMap) + " : result : "
								+ retStr);
			}

			if (!isDataValid(retStr)) {
				retStr = "";
			}
		} catch (Exception e) {
			NetflowLogger.log(getLogText() + this.getDeviceIP() + "Exception in executeTestOid", e);
			retStr = "";
		}
		return retStr;
	}

	/**
	 * Turns the snmpGet response {"result": ["name:-->value", ...]} into one JSON object of OID to
	 * value. E.g. "ifDescr.3:-->eth0" becomes ".1.3.6.1.2.1.2.2.1.2.3":"eth0". An entry without
	 * ":-->" throws, and the whole result becomes "".
	 */
	public String processSnmpGetOutput(String input) {
		String retStr = "";
		try {
			if (!isDataValid(input)) {
				return retStr;
			}

			String checkStr = ":-->";
			JSONObject retObj = new JSONObject();

			JSONObject temp = new JSONObject(input);
			JSONArray arr = temp.getJSONArray("result");

			for (int i = 0; i < arr.length(); i++) {
				String s = arr.getString(i);
				if (s.isEmpty()) {
					continue;
				}
				String o = s.substring(0, s.indexOf(checkStr));
				String v = s.substring(s.indexOf(checkStr) + checkStr.length());

				// Symbolic column names are swapped for numeric OIDs so
				// generateIfIndexToOidOutputMap can match the numeric prefix. ifHighSpeed is
				// replaced before ifSpeed, and neither name contains the other.
				o = o.contains("ifIndex") ? o.replace("ifIndex", ".1.3.6.1.2.1.2.2.1.1") : o;
				o = o.contains("ifDescr") ? o.replace("ifDescr", ".1.3.6.1.2.1.2.2.1.2") : o;
				o = o.contains("ifAlias") ? o.replace("ifAlias", ".1.3.6.1.2.1.31.1.1.1.18") : o;
				o = o.contains("ifName") ? o.replace("ifName", ".1.3.6.1.2.1.31.1.1.1.1") : o;
				o = o.contains("ifHighSpeed") ? o.replace("ifHighSpeed", ".1.3.6.1.2.1.31.1.1.1.15") : o;
				o = o.contains("ifSpeed") ? o.replace("ifSpeed", ".1.3.6.1.2.1.2.2.1.5") : o;

				// A repeated key keeps the last value seen.
				retObj.put(o, v);
			}

			retStr = retObj.toString();

			if (this.isLogsEnabled()) {
				NetflowLogger.log(getLogText() + this.getDeviceIP() + " : processSnmpGetOutput : retStr : " + retStr);
			}
		} catch (Exception e) {
			NetflowLogger.log(getLogText() + this.getDeviceIP() + "Exception in processSnmpGetOutput", e);
			retStr = "";
		}
		return retStr;
	}

	/**
	 * Keys the result by the digits after the OID, e.g. oid ".1.3.6.1.2.1.2.2.1.2" and key
	 * ".1.3.6.1.2.1.2.2.1.2.7" give "7". find() needs only a match somewhere in the key; keys that
	 * don't match are skipped.
	 */
	public HashMap<String, String> generateIfIndexToOidOutputMap(String input, String oid) {
		HashMap<String, String> retMap = new HashMap<>();
		try {
			if (!isDataValid(input)) {
				return retMap;
			}

			JSONObject inputObj = new JSONObject(input);

			/* Precompile a pattern which fits oid and ifIndex regex */
			Pattern r = Pattern.compile("(" + (oid + ".").replace(".", "\\.") + ")(\\d+)");

			HashMap<String, String> finalRetMap = retMap;
			inputObj.keys().forEachRemaining(key -> {
				Matcher m = r.matcher(key);
				if (m.find()) {
					String valueStr = inputObj.optString(key, "");
					// ifHighSpeed is in megabits per second; multiplying by 1,000,000 puts it in
					// bits per second, like ifSpeed.
					if (oid.equals(".1.3.6.1.2.1.31.1.1.1.15") && !valueStr.isEmpty()) {
						valueStr = String.valueOf(Long.parseLong(valueStr) * 1000000L);
					}
					/* For ifSpeed and ifHighSpeed the value is divided by 8 */
					if (oid.matches(".1.3.6.1.2.1.2.2.1.5|.1.3.6.1.2.1.31.1.1.1.15") && !valueStr.isEmpty()) {
						valueStr = String.valueOf(Long.parseLong(valueStr) / 8);
					}
					// putIfAbsent keeps the first value seen for an ifIndex.
					finalRetMap.putIfAbsent(m.group(2), valueStr);
				}
			});
			if (this.isLogsEnabled()) {
				NetflowLogger
						.log(getLogText() + this.getDeviceIP() + " : generateIfIndexToOidOutputMap : retMap : " + retMap);
			}
		} catch (Exception e) {
			NetflowLogger.log(getLogText() + this.getDeviceIP() + "Exception in generateIfIndexToOidOutputMap", e);
			retMap = new HashMap<>();
		}
		return retMap;
	}

}
