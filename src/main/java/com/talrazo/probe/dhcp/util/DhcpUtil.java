/*
 * Shared helpers for the DHCP probe, covering three jobs. First, they build the request parameters
 * for adding or updating DHCP servers. Second, they write down-device data-collection records to
 * files that are then zipped. Third, they copy credential maps into the module's credential store.
 * addUpdateADCredential joins the remote and local sides: it sends the AD domain to the API and,
 * only when the status is not Failure, copies the same map into the module config. Each credential
 * kind, AD or CLI, stores its values under the names given by a fixed label table, so the incoming
 * map keys must match that table.
 */
package com.talrazo.probe.dhcp.util;

import com.talrazo.probe.dhcp.config.DhcpModuleConfig;
import com.talrazo.probe.dhcp.config.DhcpServerConfig;
import com.talrazo.probe.network.datacollection.NetUtils;
import com.talrazo.probe.network.file.uploader.config.FileUploaderConfig;
import com.talrazo.probe.network.startup.NetworkObjectHolder;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.json.JSONObject;

public class DhcpUtil {

	/**
	 * Maps incoming keys, which are read with an ssh_ or telnet_ prefix, to the property names
	 * stored in the credential config. For example, ssh_loginname is stored as username.
	 */
	private static final Map<String, String> CLI_KEY_LABELER = Map.of(
			"loginname", "username",
			"password", "password",
			"prompt", "prompt",
			"enableUserName", "enUserName",
			"enablepassword", "enPassword",
			"enableprompt", "enPrompt"
			);

	/**
	 * AD keys are read without a prefix, and credentialName is stored under name.
	 */
	private static final Map<String, String> AD_KEY_LABELER = Map.of(
			"credentialName", "name",
			"domain_controller", "domainController",
			"domain", "domain",
			"username", "username",
			"password", "password"
			);

	/**
	 * Messages, matched exactly, that mean the host was reached but login or device addition
	 * failed.
	 */
	private static final Set<String> AUTH_FAILURE_MESSAGES = Set.of(
			"Invalid Username or Password",
			"Unable to connect",
			"Login failed: Password or Prompt are incorrect!",
			"cl.dhcp.device.addition.failed"
			);

	public static String getDhcpDeviceType(int serverType) {
		DhcpConstants.DHCP_SERVER_TYPE type = DhcpConstants.DHCP_SERVER_TYPE.fromTypeId(serverType);
		// A type id with no match yields an empty device type, not null.
		return type != null ? type.getDeviceType() : "";
	}

	
	public static Map<String,String> constructAddUpdateDhcpConfigMap(String serverAddress, int serverType, String deviceType, Properties credentialConfig, String logger, String logText) {
		Map<String, String> params = new HashMap<>();
		try {
			// The AD branch sends the numeric id of the saved domain whose controller matches the
			// credential, with empty login fields. If no domain is saved for that controller, the
			// lookup throws before any put, so the returned map is empty.
			if(serverType == DhcpConstants.DHCP_SERVER_TYPE.MICROSOFT_AD.getTypeId()) {
				Map<String, JSONObject> adDetails = new DhcpApiClient(logText).getSavedADDomains();
				String domainController = credentialConfig.getProperty("domainController");
				JSONObject adDetail = adDetails.get(domainController);
				int adID = adDetail.getInt("ad-domain-id");
				params.put("dhcpServerType", String.valueOf(serverType));
				params.put("dhcpServerAddress", serverAddress);
				params.put("adDomain", String.valueOf(adID));
				params.put("loginName", "");
				params.put("password", "");
			} else{
				params.put("dhcpServerType", String.valueOf(serverType));
				params.put("dhcpServerAddress", serverAddress);
				// CLI defaults are SSH for the protocol, ">" for the prompt, empty for the enable
				// user name and "#" for the enable password. enPrompt has no default and may be
				// null.
				params.put("selectOption", credentialConfig.getProperty("protocol","SSH"));
				params.put("username", credentialConfig.getProperty("username"));
				params.put("password", credentialConfig.getProperty("password"));
				params.put("prompt", credentialConfig.getProperty("prompt",">"));
				params.put("enUserName", credentialConfig.getProperty("enUserName",""));
				params.put("enPassword", credentialConfig.getProperty("enPassword","#"));
				params.put("enPrompt", credentialConfig.getProperty("enPrompt"));
				params.put("deviceType", deviceType);
				params.put("scanBy", "CLI");
			}
		} catch (Exception e) {
			DhcpLogger.dynamicLog(logger, logText+"Exception in constructAddUpdateDhcpConfigMap",e);
		}
		return params;
	}
	

	
	public static Map<String,String> constructAddUpdateDhcpConfigMap(DhcpServerConfig serverConfig, Properties credentialConfig, String logger, String logText) {
		return constructAddUpdateDhcpConfigMap(serverConfig.getServerAddress(), serverConfig.getServerType(), serverConfig.getDeviceType(), credentialConfig, logger, logText);
	}

	public static void sendDownDeviceResponse(String serverAddress, String dnsName, String deviceKey, String message, String logger) {
		DhcpLogger.dynamicLog(logger, String.format("[DhcpUtil] : sendDownDeviceResponse for (%s | %s)", serverAddress, dnsName));
		try {
			long currentTime = System.currentTimeMillis();
			JSONObject dcData = new JSONObject();
			// An unresolvable host is marked not pingable with scan_status -1. An auth failure is
			// marked pingable with status 5 and the reason. Any other message writes only the
			// identity and time fields.
			if(message.contains("Unknown Host") || message.contains("Not able to resolve DHCP Server")) {
				dcData.put("pingable", false);
				dcData.put("scan_status", -1);
			} else if(AUTH_FAILURE_MESSAGES.contains(message)) {
				dcData.put("pingable", true);
				dcData.put("scan_status", 5);
				dcData.put("reason", message);
			}
			dcData.put("device_key", deviceKey);
			dcData.put("server_address", serverAddress);
			dcData.put("dns_name", dnsName);
			// ct carries the current time plus the poller offset. The current time without the
			// offset is passed on as the unique DC id.
			long serverOffSetCTTime = System.currentTimeMillis()+NetworkObjectHolder.getServerPollerOffset();
			dcData.put("ct", serverOffSetCTTime);

			String logSuffix = String.format(": %s (%s)", serverAddress, dnsName);
			writeCollectedData(dcData, serverOffSetCTTime, currentTime, "[DhcpUtil] : ", logSuffix);
		} catch (Exception e) {
			DhcpLogger.dynamicLog(logger, "[DhcpUtil] : Exception in sendDownDeviceResponse", e);
		}
	}

	public static void writeCollectedData(JSONObject dcData, long serverOffsetCTime, long uniqueDcId, String logPrefix, String logSuffix) {
		try {
			// The name joins the DC folder, the writing thread's id and the offset time. For
			// example, thread 42 at time 1000 gives dhcp-dc-42_1000 inside that folder.
			String  fileName = String.format("%s%sdhcp-dc-%d_%d", DhcpConstants.DHCP_DC_FILE_FOLDER, File.separator, Thread.currentThread().getId(), serverOffsetCTime);
			DhcpLogger.dcLog(String.format("%sWriting DC data to file : %s for - %s", logPrefix, fileName, logSuffix));
			NetUtils.writeCollectedData(fileName, dcData.toString());
			FileUploaderConfig.DHCP.makeZipFile(fileName, String.valueOf(Thread.currentThread().getId()), serverOffsetCTime, uniqueDcId, DhcpLogger.DC_LOG, logPrefix);
		} catch (Exception e) {
			DhcpLogger.dcLog(String.format("%sException in writeCollectedData for - %s", logPrefix, logSuffix), e);
		}
	}

	public static void addUpdateCredentialConfigToModule(Map<String, String> configMap) {
		try {
			// A domain_controller key marks an AD credential map. Any other map is handled as CLI.
			if (configMap.containsKey("domain_controller")) {
				addUpdateADCredentialConfigToModule(configMap);
			} else {
				addUpdateCliCredentialConfigToModule(configMap);
			}
		} catch (Exception e) {
			DhcpLogger.log("DhcpUtil: Exception in addUpdateCredentialConfigToModule", e);
		}
	}

	public static void addUpdateADCredentialConfigToModule(Map<String, String> configMap) {
		String credName = configMap.get("credentialName");
		Properties credentialConfig = getOrCreateCredentialConfig(credName);

		populateCredentialConfig(credentialConfig, configMap, AD_KEY_LABELER, "");
		// Type 9 is the AD credential type that DhcpSyncProcessor checks for when syncing
		// credentials.
		saveCredentialConfig(credentialConfig, 9, "AD", credName);
	}

	public static void addUpdateCliCredentialConfigToModule(Map<String, String> configMap) {
		String credName = configMap.get("credentialName");
		Properties credentialConfig = getOrCreateCredentialConfig(credName);
		// Only the CLI path sets name directly. The AD path gets it through its label table from
		// credentialName.
		credentialConfig.put("name", credName);

		String sshLoginName = configMap.get("ssh_loginname");
		// A non-empty ssh_loginname selects SSH, type 3 and ssh_ keys. Otherwise TELNET, type 4
		// and telnet_ keys are used.
		boolean isSSH = sshLoginName != null && !sshLoginName.isEmpty();
		String keyPrefix = isSSH ? "ssh_" : "telnet_";

		populateCredentialConfig(credentialConfig, configMap, CLI_KEY_LABELER, keyPrefix);
		saveCredentialConfig(credentialConfig, isSSH ? 3 : 4, isSSH ? "SSH" : "TELNET", credName);
	}

	private static Properties getOrCreateCredentialConfig(String credName) {
		Properties config = DhcpModuleConfig.getCredentialConfig(credName);
		// A config already stored under the name is updated. A new Properties is created only when
		// none is found.
		return config != null ? config : new Properties();
	}

	private static void populateCredentialConfig(Properties credentialConfig, Map<String, String> configMap,
			Map<String, String> keyLabeler, String keyPrefix) {
		for (Map.Entry<String, String> entry : keyLabeler.entrySet()) {
			// Properties rejects null values, so a source key missing from configMap throws
			// NullPointerException here. addUpdateCredentialConfigToModule catches and logs it.
			credentialConfig.put(entry.getValue(), configMap.get(keyPrefix + entry.getKey()));
		}
	}

	private static void saveCredentialConfig(Properties credentialConfig, Object credentialType, String protocol, String credName) {
		credentialConfig.put("credential_type", credentialType);
		credentialConfig.put("protocol", protocol);

		DhcpLogger.log("[DhcpUtil] : Adding " + protocol + " Credential config to module for profile - " + credName);
		DhcpModuleConfig.addUpdateCredentialConfig(credentialConfig);
	}

	public static String addUpdateADCredential(Map<String, String> configMap, boolean isUpdate, String logText) {
		try {
			DhcpApiClient client = new DhcpApiClient();
			Map<String,String> params = new HashMap<>();
			params.put("userName",configMap.get("username"));
			params.put("password",configMap.get("password"));
			params.put("domainName",configMap.get("domain"));
			params.put("domainController",configMap.get("domain_controller"));
			String response = client.addUpdateADDomain(params, isUpdate);
			JSONObject responseJSON = new JSONObject(response);
			// Any status other than Failure counts as success. A response with no status field
			// counts as failure.
			if(responseJSON.has("status") && !responseJSON.getString("status").equals("Failure")) {
				DhcpLogger.log(logText+"Refreshing AD Credential to Module Config");
				addUpdateCredentialConfigToModule(configMap);
				return response;
			}
			DhcpLogger.log(logText+"Failed to add/update AD Credential : " + response);
		} catch (Exception e) {
			DhcpLogger.log(logText+"Exception in addADCredential.",e);
		}
		// Both a failure and an exception return this fixed text instead of the API response.
		return "Error in managing AD Credential";
	}
}
