/*
 * Carries NCM settings between a JSON settings document and the NCM service reached through
 * NCMAPIClient. It reads the tftp, scp and syslog server settings and the SSH algorithm lists into
 * a normalised JSON shape, and writes them back by flattening that shape into the client's key
 * names. The change detectors fetch current settings through the same getters, so old and new
 * values are compared in one shape. It also imports device template XML files that the service
 * does not yet hold, and it edits property files on disk from a JSON list kept in
 * NetworkObjectHolder. Most methods catch and log their own exceptions through NCMLogger, so
 * callers get empty or partial results instead of exceptions.
 */
package com.talrazo.probe.ncm.util;

import com.talrazo.probe.netflow.util.NetflowUtil;
import com.talrazo.probe.network.datacollection.NetUtils;
import com.talrazo.probe.network.datacollection.NetworkConstants;
import com.talrazo.probe.network.startup.NetworkObjectHolder;
import com.talrazo.probe.network.startup.NetworkStatusUpdater;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class NCMUtil {
	/**
	 * Returns true as soon as one entry of NCM_SERVICES has a true flag in the
	 * manageServicesOpmConfig JSON. A missing or non-boolean key makes getBoolean throw, and the
	 * catch then returns false even if a later service is enabled.
	 */
	public static boolean isNCMServiceEnabled() {

		boolean retbol = false;
		try {
			JSONObject defaultServicesObj = new JSONObject(NetworkObjectHolder.manageServicesOpmConfig);
			for (int i = 0; i < NCMConstants.NCM_SERVICES.length; i++) {
				String service = NCMConstants.NCM_SERVICES[i];
				// While is_API_Response_Changed_OPM is set, the syslog monitoring flag is not
				// consulted at all, so it cannot turn the result true.
				if (NetworkObjectHolder.is_API_Response_Changed_OPM && service.equals("SysLogMonitoringService")) {
					// Do nothing
				} else {
					boolean status = defaultServicesObj.getBoolean(service);
					if (status) {
						retbol = true;
						break;
					}
				}
			}
		} catch (Exception e) {
			NCMLogger.log("[NCMUtil] : Exception in isNCMServiceEnabled", e);
		}
		return retbol;
	}

	/**
	 * Sends one JSON object holding ncm_server_settings, ncm_ssh_settings and the updatedb flag
	 * under mgsKey. Each getter swallows its own errors, so a failed fetch sends an empty or
	 * missing section rather than stopping the send.
	 */
	public static void sendNCMSettingsDataToPlus(String mgsKey, boolean updatedb) {
		try {
			JSONObject jObj = new JSONObject();
			getNCMServerSettings(jObj);
			getNCMSSHSettings(jObj);
			jObj.put("updatedb", updatedb);
			NetUtils.setResultInServer(mgsKey, jObj.toString(), null);
		} catch (Exception e) {
			NCMLogger.log("[NCMUtil] : Exception in sendNCMServerDataToPlus", e);
		}
	}

	/**
	 * Fetches the raw server settings and stores a per-service object for tftp, scp and syslog
	 * under ncm_server_settings in jObj. An empty or null response still stores an empty object,
	 * which the change detector later fails to read as a service entry.
	 */
	public static void getNCMServerSettings(JSONObject jObj) {
		try {
			JSONObject finalObj = new JSONObject();

			NCMAPIClient client = new NCMAPIClient();

			String resultString = client.getNCMServerSettings();

			if (resultString != null && !resultString.isEmpty()) {

				JSONObject j = new JSONObject(resultString);

				// The bind choices always begin with allip and localhost, followed by every
				// address in SERVER_ADDR. The same array instance is shared by all three service
				// objects.
				JSONArray bind_to_arr = new JSONArray();
				bind_to_arr.put("allip");
				bind_to_arr.put("localhost");

				JSONArray serverAddrArr = j.getJSONArray("SERVER_ADDR");
				for (int i = 0; i < serverAddrArr.length(); i++) {
					String item = serverAddrArr.getString(i);
					bind_to_arr.put(item);
				}

				String[] services = { "tftp", "scp", "syslog" };
				for (int i = 0; i < services.length; i++) {
					String service = services[i];
					JSONObject serviceObj = new JSONObject();
					// A missing key makes processSubServiceObj log and return early, leaving this
					// service object only partly filled before bind_to_arr is added.
					processSubServiceObj(j, service, serviceObj);
					serviceObj.put("bind_to_arr", bind_to_arr);
					finalObj.put(service, serviceObj);
				}

			}

			jObj.put("ncm_server_settings", finalObj);

		} catch (Exception e) {
			NCMLogger.log("[NCMUtil] : Exception in getNCMServerSettings", e);
		}
	}

	/**
	 * Maps raw keys named from the upper-cased service to the normalised fields, for example tftp
	 * reads TFTP_ADDRESS, TFTP_RUNNING and TFTP_SERVER_STATUS.
	 */
	public static void processSubServiceObj(JSONObject j, String service, JSONObject serviceObj) {
		try {

			serviceObj.put("server", j.getString(service.toUpperCase() + "_ADDRESS"));
			serviceObj.put("localhost", j.getString("LOCALHOST")); // NO I18N
			serviceObj.put("status", j.getBoolean(service.toUpperCase() + "_RUNNING"));
			// operation is true only when the status string is exactly "start" plus the lower-case
			// service name, for example "starttftp".
			serviceObj.put("operation", j.getString(service.toUpperCase() + "_SERVER_STATUS").equals("start" + service));

			if (service.equals("tftp")) {
				serviceObj.put("port", "69");
			} else if (service.equals("scp")) {
				serviceObj.put("port", "22");
			} else {
				// Syslog ports arrive as an array and are joined with commas, so ["514","1514"]
				// becomes "514,1514" and an empty array becomes "".
				StringBuilder sb = new StringBuilder();
				JSONArray syslogPortArr = j.getJSONArray("SYSLOG_PORT");
				for (int i = 0; i < syslogPortArr.length(); i++) {
					String item = syslogPortArr.getString(i);
					if (i == (syslogPortArr.length() - 1)) {// separator check
						sb.append(item);
					} else {
						sb.append(item + ",");
					}
				}

				serviceObj.put("port", sb.toString());
			}

			// The detail key keeps the service in lower case, for example tftpServerDetail. Values
			// other than the three handled here leave bind_to unset.
			String bind_to = j.getString(service + "ServerDetail");

			if (bind_to.equals("allip")) {
				serviceObj.put("bind_to", "allip");
			} else if (bind_to.equals("localhostoneip")) {
				serviceObj.put("bind_to", "localhost");
			} else if (bind_to.equals("generaloneip")) {
				serviceObj.put("bind_to", serviceObj.getString("server"));
			}

		} catch (Exception e) {
			NCMLogger.log("[NCMUtil] : Exception in processSubServiceObj", e);
		}
	}

	/**
	 * Same as the two-argument form with isMigration false.
	 */
	public static Properties setNCMServerSettings(Map<String, String> configMap) {
		return setNCMServerSettings(configMap, false);
	}

	/**
	 * configMap must hold the tftp, scp and syslog JSON strings in the shape built by
	 * getNCMServerSettings. The returned Properties holds resultString from the settings call and,
	 * when the SCP step runs, scp_resultString. Any failure leaves whatever was put so far.
	 */
	public static Properties setNCMServerSettings(Map<String, String> configMap, boolean isMigration) {

		Properties prop = new Properties();
		try {
			HashMap<String, String> newConfigMap = new HashMap<>();

			String[] services = { "tftp", "scp", "syslog" };

			boolean isScpServerStarted = false;

			for (int i = 0; i < services.length; i++) {
				String service = services[i];
				String serviceStr = configMap.get(service);
				// A missing service key gives a null string, the JSONObject constructor throws,
				// and nothing is sent to the client.
				JSONObject serviceObj = new JSONObject(serviceStr);

				// Each normalised field becomes a prefixed key, for example scp with bind_to
				// localhost yields SCP_COMBO_IP=localhost, and server fills both BOX_VISIBLE and
				// BOX_HIDDEN.
				newConfigMap.put(service.toUpperCase() + "_COMBO_IP", serviceObj.getString("bind_to"));

				newConfigMap.put(service.toUpperCase() + "_BOX_VISIBLE", serviceObj.getString("server"));
				newConfigMap.put(service.toUpperCase() + "_BOX_HIDDEN", serviceObj.getString("server"));

				// Inverse of the check in processSubServiceObj, so operation true for syslog is
				// sent as "startsyslog" and false as "stopsyslog".
				String opStr = serviceObj.getBoolean("operation") ? "start" + service : "stop" + service;

				newConfigMap.put(service.toUpperCase() + "_OPERATIONS", opStr);

				if (service.equals("syslog")) {
					newConfigMap.put(service.toUpperCase() + "_PORT", serviceObj.getString("port"));
				} else {
					if (service.equals("scp") && serviceObj.getBoolean("operation")) {
						isScpServerStarted = true;
					}
				}
			}

			// The thread count is a fixed value sent with every settings update.
			newConfigMap.put("THREAD_COUNT", "20");

			NCMAPIClient client = new NCMAPIClient(isMigration);

			String resultString = client.setNCMServerSettings(newConfigMap);

			prop.put("resultString", resultString);
			NCMLogger.log("[NCMUtil] : setNCMServerSettings : resultString : " + resultString);

			// The SCP user step runs only when the scp operation is being started and the client's
			// isOPMVersion126 flag is set. It is a second call made after the main settings call.
			if (isScpServerStarted) {
				if(client.isOPMVersion126) {
					// A fresh map is used so the SCP call carries only the credential keys and not
					// the service settings.
					newConfigMap = new HashMap<>();
					newConfigMap.put("SCP_START_SERVICE", "true");
					if (configMap.containsKey("ncm_scp_credential")) {
						// The stored credential is decrypted to a JSON object that must carry
						// user_name and password. A missing field throws and skips the SCP call.
						String scpCredentialStr = NetflowUtil.decrypt(configMap.get("ncm_scp_credential").toString());
						JSONObject scpCredentialObj = new JSONObject(scpCredentialStr);
						String username = scpCredentialObj.getString("user_name");
						String password = scpCredentialObj.getString("password");
						newConfigMap.put("scp_password", password);
						newConfigMap.put("scp_username", username);
						NCMLogger.log("[NCMUtil] : setNCMServerSettings : " + "SCP credential found in configMap. Updating the SCP username and password.");
					} else {
						// Without a stored credential, a fixed user name is paired with the
						// password the client supplies.
						newConfigMap.put("scp_username", "deviceExpert");
						newConfigMap.put("scp_password", client.getEncryptedPassword());
					}
					resultString = client.setSCPServerPassword(newConfigMap);
					prop.put("scp_resultString", resultString);
					NCMLogger.log("[NCMUtil] : setNCMServerSettings : " + "SCP password update resultString : " + resultString);
				}
			}

		} catch (Exception e) {
			NCMLogger.log("[NCMUtil] : Exception in setNCMServerSettings", e);
		}
		return prop;
	}

	/**
	 * Fetches the SSH algorithm lists and stores six sorted arrays under ncm_ssh_settings in jObj,
	 * renamed to the keys the settings document uses. An empty response still stores an empty
	 * object.
	 */
	public static void getNCMSSHSettings(JSONObject jObj) {
		try {
			JSONObject finalObj = new JSONObject();

			NCMAPIClient client = new NCMAPIClient();
			String resultString = client.getNCMSSHSettings();

			if (resultString != null && !resultString.isEmpty()) {

				JSONObject jo = new JSONObject(resultString);
				NCMLogger.log("[NCMUtil] : getNCMSSHSettings resultString" + resultString);
				String[] keys = { "ncm.ssh.blockCipherSuites", "supportedCipherSuits", "supportedKeyExchanges",
						"supportedHMacs", "ncm.ssh.allowKeyExchanges", "ncm.ssh.blockHmacs" };
				for (int i = 0; i < keys.length; i++) {
					String key = keys[i];
					JSONArray arr = jo.getJSONArray(key);
					// The service reports an empty list as a single empty string, so [""] is
					// turned into [] before sorting.
					if (arr.length() == 1) {
						if (arr.get(0).equals("")) {
							arr = new JSONArray();
						}
					}

					if (key.equals("ncm.ssh.blockCipherSuites")) {
						finalObj.put("blockedCiphers", getSortedArray(arr));
					} else if (key.equals("ncm.ssh.allowKeyExchanges")) {
						finalObj.put("allowedKeyExchanges", getSortedArray(arr));
					} else if (key.equals("ncm.ssh.blockHmacs")) {
						finalObj.put("blockedHMACs", getSortedArray(arr));
					} else if (key.equals("supportedCipherSuits")) {
						finalObj.put("supportedCiphers", getSortedArray(arr));
					} else if (key.equals("supportedKeyExchanges")) {
						finalObj.put("supportedKeyExchanges", getSortedArray(arr));
					} else if (key.equals("supportedHMacs")) {
						finalObj.put("supportedHMACs", getSortedArray(arr));
					}
				}

			}

			jObj.put("ncm_ssh_settings", finalObj);

		} catch (Exception e) {
			NCMLogger.log("[NCMUtil] : Exception in getNCMSSHSettings", e);
		}
	}

	/**
	 * Returns a new array of the elements sorted by String.compareTo, so ["b","A","a"] becomes
	 * ["A","a","b"] because upper case sorts first. A non-string element throws before anything is
	 * added, so the result is then empty.
	 */
	public static JSONArray getSortedArray(JSONArray jsonArr) {
		JSONArray sortedJsonArray = new JSONArray();
		try {

			if (jsonArr.length() == 0) {
				return sortedJsonArray;
			}

			List<String> list = new ArrayList<String>();
			for (int i = 0; i < jsonArr.length(); i++) {
				list.add(jsonArr.getString(i));
			}
			Collections.sort(list, new Comparator<String>() {
					@Override
					public int compare(String first, String second) {
						return first.compareTo(second);
					}
			});

			for (int i = 0; i < list.size(); i++) {
				sortedJsonArray.put(list.get(i));
			}

		} catch (Exception e) {
			NCMLogger.log("[NCMUtil] : Exception in getSortedArray", e);
		}
		return sortedJsonArray;
	}

	/**
	 * Same as the two-argument form with isMigration false.
	 */
	public static Properties setNCMSSHSettings(Map<String, String> configMap) {
		return setNCMSSHSettings(configMap, false);
	}

	/**
	 * Reads the ssh JSON from configMap and sends only the three editable lists, blockedCiphers,
	 * allowedKeyExchanges and blockedHMACs, each joined with commas. The supported lists are not
	 * sent. Returns Properties holding resultString, or empty Properties if anything fails first.
	 */
	public static Properties setNCMSSHSettings(Map<String, String> configMap, boolean isMigration) {

		Properties prop = new Properties();
		try {
			HashMap<String, String> newConfigMap = new HashMap<>();

			String sshStr = configMap.get("ssh");
			JSONObject sshJsObj = new JSONObject(sshStr);

			String[] keys = { "blockedCiphers", "allowedKeyExchanges", "blockedHMACs" };

			JSONObject configurations = new JSONObject();

			for (int i = 0; i < keys.length; i++) {
				String key = keys[i];
				JSONArray jarr = sshJsObj.getJSONArray(key);

				StringBuilder sb = new StringBuilder();

				// For example ["aes128-cbc","3des-cbc"] becomes "aes128-cbc,3des-cbc", and an
				// empty array becomes an empty string.
				for (int j = 0; j < jarr.length(); j++) {
					String item = jarr.getString(j);
					if (j == (jarr.length() - 1)) {// separator check
						sb.append(item);
					} else {
						sb.append(item + ",");
					}
				}

				if (key.equals("blockedCiphers")) {
					configurations.put("ncm.ssh.blockCipherSuites", sb.toString());
				} else if (key.equals("allowedKeyExchanges")) {
					configurations.put("ncm.ssh.allowKeyExchanges", sb.toString());
				} else if (key.equals("blockedHMACs")) {
					configurations.put("ncm.ssh.blockHmacs", sb.toString());
				}
			}

			// The three joined values travel as one JSON string under the configurations key.
			newConfigMap.put("configurations", configurations.toString());

			NCMAPIClient client = new NCMAPIClient(isMigration);

			String resultString = client.setNCMSSHSettings(newConfigMap);

			prop.put("resultString", resultString);
			NCMLogger.log("[NCMUtil] : setNCMSSHSettings : resultString : " + resultString);
		} catch (Exception e) {
			NCMLogger.log("[NCMUtil] : Exception in setNCMSSHSettings", e);
		}
		return prop;
	}

	/**
	 * Same as the full form with isMigration false and allowRestart true.
	 */
	public static void updateNCMsettings(JSONObject settingsConfigJson) {
		updateNCMsettings(settingsConfigJson, false);
	}

	public static void updateNCMsettings(JSONObject settingsConfigJson, boolean isMigration) {
		updateNCMsettings(settingsConfigJson, isMigration, true);
	}

	/**
	 * Converts the dotted keys of a settings document into the configMap shape that
	 * updateNCMSettings and the set methods read. The three server sections and the ssh section
	 * are required, and a missing one throws before anything is applied.
	 */
	public static void updateNCMsettings(JSONObject settingsConfigJson, boolean isMigration, boolean allowRestart) {

		try {

			NCMLogger.log("[NCMUtil] : updateNCMsettings : generating configMap.");

			JSONObject ncmServerSettings = settingsConfigJson.getJSONObject("ncm.server.settings");
			JSONObject ncmSshSettings = settingsConfigJson.getJSONObject("ncm.ssh.settings");

			Map<String, String> configMap = new HashMap<>();
			configMap.put("tftp", ncmServerSettings.getJSONObject("tftp").toString());
			configMap.put("scp", ncmServerSettings.getJSONObject("scp").toString());
			configMap.put("syslog", ncmServerSettings.getJSONObject("syslog").toString());
			configMap.put("ssh", ncmSshSettings.toString());

			// The credential is copied as stored. setNCMServerSettings decrypts it later.
			if (settingsConfigJson.has("ncm.scp.credential")) {
				configMap.put("ncm_scp_credential", settingsConfigJson.get("ncm.scp.credential").toString());
			}

			NCMLogger.log("[NCMUtil] : updateNCMsettings : configMap : "+ NetworkConstants.sanitizeDO(configMap));
			
			updateNCMSettings(configMap, isMigration, allowRestart);

		} catch (Exception e) {
			NCMLogger.log("[NCMUtil] : Exception in updateNCMsettings", e);
		}
	}

	public static void updateNCMSettings(Map<String, String> configMap) {
		updateNCMSettings(configMap, false);
	}

	public static void updateNCMSettings(Map<String, String> configMap, boolean isMigration) {
		updateNCMSettings(configMap, isMigration, true);
	}

	/**
	 * Applies server settings first and SSH settings second. Both set methods catch their own
	 * failures, so a failed update does not stop the later steps.
	 */
	public static void updateNCMSettings(Map<String, String> configMap, boolean isMigration, boolean allowRestart) {
		try {

			NCMLogger.log("[NCMUtil] : updateNCMsettings : setting NCM SERVER & SSH SETTINGS");
			setNCMServerSettings(configMap, isMigration);
			setNCMSSHSettings(configMap, isMigration);

			// A restart and a plugin status report follow only outside migration and only when
			// allowRestart is set. The status is reported after the restart call returns.
			if(!isMigration && allowRestart) {
				NCMLogger.log("RESTART OPM :: BEGIN :: updateNCMsettings");
				NetUtils.restartOpManager();
				NCMLogger.log("RESTART OPM :: END\t:: updateNCMsettings");
				NetworkStatusUpdater.updatePluginStatusToServer();
			}

		} catch (Exception e) {
			NCMLogger.log("[NCMUtil] : Exception in updateNCMsettings", e);
		}
	}

	/**
	 * Compares the service's current server settings with ncm.server.settings in globalConfigJson.
	 * It checks bind_to and operation for each service and the syslog port set, and stops at the
	 * first difference. The presence of ncm.scp.credential counts as a change on its own.
	 */
	public static boolean isNcmServerSettingsChanged(JSONObject globalConfigJson) {
		boolean changed = false;
		try {
			JSONObject obj = new JSONObject();
			// The current settings are fetched before the key check, so every call reaches the
			// service. If that fetch comes back empty, reading a service object throws and the
			// method returns false without reaching the credential check.
			getNCMServerSettings(obj);

			JSONObject oldObj = obj.getJSONObject("ncm_server_settings");

			if (!globalConfigJson.has("ncm.server.settings")) {
				NCMLogger.log("[NCMUtil] : the key 'ncm.server.settings' is not present in config json, hence returning false.");
				return false;
			}

			JSONObject newObj = globalConfigJson.getJSONObject("ncm.server.settings");

			String[] services = { "tftp", "scp", "syslog" };

			for (int i = 0; i < services.length; i++) {
				String service = services[i];
				JSONObject oldServiceObj = oldObj.getJSONObject(service);
				JSONObject newServiceObj = newObj.getJSONObject(service);
				NCMLogger.log("[NCMUtil] : service : " + service + " | oldServiceObj : " + oldServiceObj + " | newServiceObj : " + newServiceObj);
				if (!(oldServiceObj.getString("bind_to").equals(newServiceObj.getString("bind_to")))) {
					NCMLogger.log("[NCMUtil] : service : " + service + " oldServiceObj & newServiceObj :: " + "bind_to NOT EQUAL");
					changed = true;
					break;
				}
				if (!(oldServiceObj.getBoolean("operation") == newServiceObj.getBoolean("operation"))) {
					NCMLogger.log("[NCMUtil] : service : " + service + " oldServiceObj & newServiceObj :: " + "operation NOT EQUAL");
					changed = true;
					break;
				}
				if (service.equals("syslog")) {
					// Ports are compared as sorted integer lists, so "514,1514" equals "1514,514"
					// while "514" differs from "514,514". A non-numeric port throws, and the
					// method then returns false.
					if (!Arrays
							.equals(Stream.of(oldServiceObj.getString("port").split(","))
									.mapToInt(Integer::parseInt).sorted().toArray(),
									Stream.of(newServiceObj.getString("port").split(","))
									.mapToInt(Integer::parseInt).sorted().toArray())) {
						NCMLogger.log("[NCMUtil] : service : " + service + " oldServiceObj & newServiceObj :: " + "port NOT EQUAL");
						changed = true;
						break;
					}
				}

				NCMLogger.log("[NCMUtil] : service : " + service + " oldServiceObj & newServiceObj :: EQUAL");
			}

			if (globalConfigJson.has("ncm.scp.credential")) {
				NCMLogger.log("[NCMUtil] : SCP Password changed in server.");
				changed = true;
			}

		} catch (Exception e) {
			NCMLogger.log("[NCMUtil] : Exception in isNcmServerSettingsChanged", e);
		}

		NCMLogger.log("[NCMUtil] : isNcmServerSettingsChanged : " + changed);
		return changed;
	}

	/**
	 * Compares the three editable SSH lists of the current settings with ncm.ssh.settings in
	 * globalConfigJson, first by length and then by sorted contents. The supported lists are not
	 * compared. Returns false when the key is missing or anything throws.
	 */
	public static boolean isNcmSshSettingsChanged(JSONObject globalConfigJson) {
		boolean changed = false;
		try {
			JSONObject obj = new JSONObject();
			getNCMSSHSettings(obj);

			JSONObject oldObj = obj.getJSONObject("ncm_ssh_settings");

			if (!globalConfigJson.has("ncm.ssh.settings")) {
				NCMLogger.log("[NCMUtil] : the key 'ncm.ssh.settings' is not present in config json, hence returning false.");
				return false;
			}

			JSONObject newObj = globalConfigJson.getJSONObject("ncm.ssh.settings");

			String[] keys = { "blockedCiphers", "allowedKeyExchanges", "blockedHMACs" };

			for (int i = 0; i < keys.length; i++) {
				String key = keys[i];
				JSONArray oldArr = oldObj.getJSONArray(key);
				JSONArray newArr = newObj.getJSONArray(key);
				NCMLogger.log("[NCMUtil] : key : " + key + " | oldArr : " + oldArr + " | newArr : " + newArr);
				// A length mismatch settles the result without sorting. Equal lengths go on to an
				// order-independent content check, so ["a","b"] matches ["b","a"] but not
				// ["a","a"].
				if (!(oldArr.length() == newArr.length())) {

					NCMLogger.log("[NCMUtil] : key : " + key + " oldArr & newArr LENGTH NOT EQUAL");
					changed = true;
					break;

				} else {

					NCMLogger.log("[NCMUtil] : key : " + key + " oldArr & newArr LENGTH EQUAL");
					// Compare the contents now :: here the compare needs to be strict, like if old
					// has Blowfish-32bit, AES-256 and new as Blowfish-16bit, AES-256, this should
					// be considered as changed.
					List<Object> oldAl = convertJsArrToList(getSortedArray(oldArr));
					List<Object> newAl = convertJsArrToList(getSortedArray(newArr));

					if (oldAl != null && newAl != null) {
						if (!oldAl.equals(newAl)) {
							NCMLogger.log("[NCMUtil] : key : " + key + " oldArr & newArr CONTENTS DIFFERENT");
							changed = true;
							break;
						}
					}

					NCMLogger.log("[NCMUtil] : key : " + key + " oldArr & newArr CONTENTS SAME");

				}
			}

		} catch (Exception e) {
			NCMLogger.log("[NCMUtil] : Exception in isNcmSshSettingsChanged", e);
		}
		NCMLogger.log("[NCMUtil] : isNcmSshSettingsChanged : " + changed);
		return changed;
	}

	/**
	 * Copies each element into a new list so that List.equals can compare two arrays element by
	 * element.
	 */
	public static List<Object> convertJsArrToList(JSONArray arr) {
		List<Object> retList = null;
		try {
			retList = new ArrayList<>();
			for (int i = 0; i < arr.length(); i++) {
				retList.add(arr.get(i));
			}
		} catch (Exception e) {
			NCMLogger.log("[NCMUtil] : Exception in convertJsArrToList", e);
		}
		return retList;
	}

	/**
	 * Returns the key names in the order the JSONObject iterator yields them.
	 */
	public static ArrayList<String> getKeyListFromJsonObject(JSONObject json) {
		ArrayList<String> retSet = new ArrayList<>();
		try {
			Iterator<String> iterator = json.keys();
			while (iterator.hasNext())
				retSet.add(iterator.next());
		} catch (Exception e) {
			NCMLogger.log("[NCMUtil] : Exception in getKeyListFromJsonObject\n" + e.toString());
		}
		return retSet;
	}

	/**
	 * Imports each template file from the latest template folder whose root displayName attribute
	 * is not already among the service's templates. Files are matched by that attribute and not by
	 * file name.
	 */
	public static void checkAndImportDeviceTemplate() {
		try {
			NCMAPIClient client = new NCMAPIClient();
			Set<String> existingTemplates = client.getAllNCMDeviceTemplates();
			File dir = new File(NCMConstants.NCM_LATEST_TEMPLATE_FOLDER_PATH);
			// If the folder cannot be listed, the stream throws and no file is imported.
			// Subfolders are skipped.
			Set<File> fileList = Stream.of(dir.listFiles())
					.filter(file1 -> (!file1.isDirectory()))
					.collect(Collectors.toSet());
			// A file that fails to parse throws out of the loop, so the remaining files in that
			// run are not imported.
			for (File file : fileList) {
		        DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
		        // keep external entities out of the template parsing
		        docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		        docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		        DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
		        Document doc = docBuilder.parse(file);
		        doc.getDocumentElement().normalize();
		        Element rootNode = doc.getDocumentElement();
		        String templateName = rootNode.getAttribute("displayName");
		        if(!existingTemplates.contains(templateName)) {
		        	Map<String, String> params = new HashMap<>();
					// The client gets the full path built from the folder constant and the file
					// name.
					params.put("fileName", NCMConstants.NCM_LATEST_TEMPLATE_FOLDER_PATH + File.separator + file.getName());
					params.put("fileParam", "file");
					String importResponse = client.importNCMDeviceTemplateXMLFile(params);
					NCMLogger.log("[NCMUtil] : Device Template "+templateName+" - "+importResponse);
		        }
			}
		} catch (Exception e) {
			NCMLogger.log("[NCMUtil] : Exception occured in checkAndUpdateDeviceTemplate", e);
		}
	}
	
	/**
	 * Applies two constant property maps to their files through the two-argument updateProperties.
	 * That method catches only IOException, so a missing path reaches this handler, and a failure
	 * on the first file skips the second.
	 */
	public static void enableDebugLogs() {
		try {
			updateProperties(NCMConstants.FILE_PATHS.get("system_properties.conf"),NCMConstants.SYSTEM_PROPERTIES);
			updateProperties(NCMConstants.FILE_PATHS.get("logging.properties"),NCMConstants.LOGGING_PROPERTIES);
			
			NCMLogger.log("[NCMUtil] : Debug Logs enabled");
		} catch (Exception e) {
			NCMLogger.log("[NCMUtil] : Exception occurred in enableDebugLogs" ,e);
		}
	}
	
	/**
	 * Reads a JSON array of entries holding fileName, an optional filePath and a key/value
	 * properties array, and applies each entry to its file. Returns one report per file with its
	 * changes, each followed by a newline and a space. Entries whose path cannot be resolved are
	 * skipped without a report.
	 */
	public static String updateProperties() {
    StringBuilder result = new StringBuilder();
    try {
        String propFileDetails = NetworkObjectHolder.ncmPropFileDetails;
        if (propFileDetails == null || propFileDetails.isEmpty()) {
            NCMLogger.log("[NCMUtil] : No property file details found to update.");
            return "No property file details found to update.";
        }
        
        JSONArray propFileDetailsJson = new JSONArray(propFileDetails);
        
        for (Object obj : propFileDetailsJson) {
            JSONObject propFileDetail = (JSONObject) obj;
            String fileName = propFileDetail.getString("fileName");
            StringBuilder currentResult = new StringBuilder(fileName).append("\n");

			// An empty filePath selects the known path for fileName. Otherwise the given path is
			// placed under the eum.home folder, and it becomes null when it leads outside that
			// folder.
			String filePath = propFileDetail.optString("filePath");
			filePath = filePath.isEmpty() ? NCMConstants.FILE_PATHS.getOrDefault(fileName, null) : resolveUnderHome(propFileDetail.getString("filePath"));
            
            if (filePath == null) {
                NCMLogger.log("[NCMUtil] : No file path found for fileName : " + fileName + ", skipping the update for this file.");
                continue;
            }
            
            JSONArray properties = propFileDetail.getJSONArray("properties");
            Map<String, String> propertiesMap = new HashMap<>();
            for (Object propObj : properties) {
                JSONObject property = (JSONObject) propObj;
                propertiesMap.put(property.getString("key"), property.getString("value"));
            }
            // customer-config.xml is edited as text and not as a properties file, and only the
            // TransactionTimeOut key of the entry is applied.
            if("customer-config.xml".equals(fileName) && propertiesMap.containsKey("TransactionTimeOut")) {
                String transactionTimeoutValue = propertiesMap.get("TransactionTimeOut");
                String startDbServerConfig = "<configuration name=\"StartDBServer\" value=\"true\"/>";
                String transactionTimeoutPrefix = "<configuration name=\"TransactionTimeOut\" value=\"";
                // For a value of 300 this is <configuration name="TransactionTimeOut"
                // value="300"/>, which is matched as a substring of each line.
                String transactionTimeoutConfig = transactionTimeoutPrefix+transactionTimeoutValue+"\"/>";
                Path path = Paths.get(filePath);
                List<String> lines = Files.readAllLines(path);
                List<String> updatedLines = new ArrayList<>();
                boolean isUpdated = false;
                boolean isAlreadyPresent = false;
                
                // The first match decides the edit. An exact element stops the scan without a
                // write, a TransactionTimeOut element with another value is replaced, and a
                // StartDBServer line gets the new element inserted above it. Lines after the edit
                // are copied unchanged.
                for (String line : lines) {
                    if (isUpdated) {
                        // If already updated, just add the remaining lines
                        updatedLines.add(line);
                    } else if (line.contains(transactionTimeoutConfig)) {
                        NCMLogger.log("[NCMUtil] : TransactionTimeOut property already present in file : " + filePath + ", hence not updating.");
                        currentResult.append("TransactionTimeOut property already present in file : ").append(filePath).append(", hence not updating.");
                        isAlreadyPresent = true;
                        break;
                    } else if (line.contains(transactionTimeoutPrefix)) {
                        updatedLines.add(transactionTimeoutConfig);
                        NCMLogger.log("[NCMUtil] : Updating TransactionTimeOut in file : " + filePath + " with value : " + transactionTimeoutValue);
                        currentResult.append("Updating TransactionTimeOut in file : ").append(filePath).append(" with value : ").append(transactionTimeoutValue);
                        isUpdated = true;
                    } else if (line.contains(startDbServerConfig)) {
                        updatedLines.add(transactionTimeoutConfig);
                        NCMLogger.log("[NCMUtil] : Updating TransactionTimeOut in file : " + filePath + " with value : " + transactionTimeoutValue);
                        currentResult.append("Updating TransactionTimeOut in file : ").append(filePath).append(" with value : ").append(transactionTimeoutValue);
                        isUpdated = true;
                        updatedLines.add(line);
                    } else {
                        updatedLines.add(line);
                    }
                }
                
                // Breaking on an existing element leaves updatedLines incomplete, but isUpdated
                // stays false, so the file is not written.
                if (isUpdated) {
                    Files.write(path, updatedLines);
                } else if (!isAlreadyPresent) {
                    NCMLogger.log("[NCMUtil] : StartDBServer property not found in file : " + filePath + ", hence not updating.");
                }
            }else {
            	// Other files go through the key=value editor below, and its report becomes this
            	// file's result.
            	NCMLogger.log("[NCMUtil] : Updating properties in file : " + filePath + " with properties : " + propertiesMap);
				currentResult.append(updateProperties(filePath, propertiesMap));
            }
            result.append(currentResult).append("\n ");
        }
    } catch (Exception e) {
        NCMLogger.log("[NCMUtil] : Exception occurred in updateProperties", e);
    }
    return result.toString();
}
	
		/**
		 * Edits a key=value file in place. For each line, the first property whose key plus "="
		 * starts the line is set to the new value, and properties that match no line are appended
		 * at the end. The file is written only when something changed, and the returned text lists
		 * each action.
		 */
		public static StringBuilder updateProperties(String filePath, Map<String, String> prop) {
			StringBuilder result = new StringBuilder();
			try {
				Path path = Paths.get(filePath);
				List<String> lines = Files.readAllLines(path);
				Map<String, String> updatedProps = new HashMap<>(prop);
				boolean isChanged = false;
	
				for (int i = 0; i < lines.size(); i++) {
					String line = lines.get(i);
					for (Iterator<Map.Entry<String, String>> it = updatedProps.entrySet().iterator(); it.hasNext();) {
						Map.Entry<String, String> entry = it.next();
						String key = entry.getKey();
						String value = entry.getValue();
						// The match is literal, so "log.level=INFO" matches key log.level, while
						// "log.level = INFO" does not and gets a second entry appended.
						if (line.startsWith(key + "=")) {
							String currentValue = line.substring(key.length() + 1);
							if (!currentValue.equals(value)) {
								lines.set(i, key + "=" + value);
								NCMLogger.log("[NCMUtil] : Updated property " + key + " from " + currentValue + " to " + value);
								result.append("Updated property ").append(key).append(" from ").append(currentValue).append(" to ").append(value).append("\n");
								isChanged = true;
							} else {
								NCMLogger.log("[NCMUtil] : Property " + key + " already has the value " + value + ", no update needed.");
								result.append("Property ").append(key).append(" already has the value ").append(value).append(", no update needed.\n");
							}
							// Removing the matched key means only its first line is handled, and
							// any later duplicate line is left as it is.
							it.remove();
						}
					}
				}
	
				// Keys still in the map matched no line, so they are added in the map's iteration
				// order.
				for (Map.Entry<String, String> entry : updatedProps.entrySet()) {
					lines.add(entry.getKey() + "=" + entry.getValue());
					NCMLogger.log("[NCMUtil] : Added new property " + entry.getKey() + " with value " + entry.getValue());
					result.append("Added new property ").append(entry.getKey()).append(" with value ").append(entry.getValue()).append("\n");
					isChanged = true;
				}
	
				if (isChanged) {
					Files.write(path, lines);
				}
	
		} catch (IOException e) {
			NCMLogger.log("[NCMUtil] : Exception occurred in updateProperties" ,e);
		}
		return result;
	}
		
	/**
	 * Replaces one fixed vendor string with another, and returns any other input, including null,
	 * unchanged.
	 */
	public static String getVendor(String vendor) {
		return"SonicWall".equals(vendor) ? "Dell":vendor;
	}

	/**
	 * Joins the eum.home property and relativePath without a separator, so relativePath must start
	 * with one. It returns the joined string only when its normalised form stays under the
	 * normalised home.
	 */
	private static String resolveUnderHome(String relativePath) {
		String home = String.valueOf(System.getProperty("eum.home"));
		String joined = home + relativePath;
		Path base = Paths.get(home).toAbsolutePath().normalize();
		Path target = Paths.get(joined).toAbsolutePath().normalize();
		// For example, with home /opt/app, "/conf/a.properties" is accepted, while
		// "/../etc/a.properties" normalises to /opt/etc and gives null. Path.startsWith compares
		// whole name elements, so /opt/application is not under /opt/app.
		return target.startsWith(base) ? joined : null;
	}
	
	/**
	 * Returns each key with its value as text, so the number 5 becomes "5". JSON nulls map to
	 * null, and a null input gives an empty map.
	 */
	public static Map<String, String> toStringMap(JSONObject jsonObject) {
        Map<String, String> map = new HashMap<>();
        try {
            if (jsonObject != null) {
                Iterator<String> keys = jsonObject.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    map.put(key, jsonObject.isNull(key) ? null : jsonObject.optString(key, null));
                }
            }
        } catch (Exception e) {
            NCMLogger.log("[NCMUtil] : Exception in toStringMap" ,e);
        }
        return map;
	}
}
