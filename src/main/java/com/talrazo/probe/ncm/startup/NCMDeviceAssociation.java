/*
 * Attaches CLI or SNMP credentials to a monitored device, runs a save-and-test, and records
 * whether the test passed. The constructor copies the caller's request map. associate() turns that
 * map into protocol-prefixed parameters and calls associateNcmCredential. It then waits briefly
 * for any running operation on the device and calls saveAndTestNcmCredential. The getters report
 * meaningful results only after associate() returns, and how those results are decided depends on
 * the client's OPM version flags.
 */
package com.talrazo.probe.ncm.startup;

import com.talrazo.probe.ncm.util.NCMAPIClient;
import com.talrazo.probe.ncm.util.NCMConstants;
import com.talrazo.probe.ncm.util.NCMLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class NCMDeviceAssociation {

	private Map<String, String> requestMap = new HashMap<>();
	/**
	 * Stays false unless a version branch in associate() sets it, so any exception leaves the
	 * association invalid.
	 */
	private boolean valid = false;
	private JSONObject associateObj = null;
	public boolean isMigration = false;
	/**
	 * Starts true; only the 12.8 and 12.6 branches of associate() can clear it.
	 */
	private boolean isExecuted = true;
	private boolean isLastOperationInProgress = false;

	public boolean isValid() {
		return valid;
	}

	public boolean isTestCredentialExecuted() {
		return isExecuted;
	}

	public JSONObject getAssociateObj() {
		return associateObj;
	}

	public boolean isLastOperationInProgress() {
		return isLastOperationInProgress;
	}

	public Map<String, String> getRequestMap() {
		return requestMap;
	}

	public NCMDeviceAssociation(Map<String, String> requestMap, boolean isMigration) {
		// The add-device keys are removed from the caller's own map before copying, so the caller
		// also sees those entries gone.
		requestMap.keySet().removeAll(NCMConstants.NCM_ADD_DEVICE_KEYSET);
		this.requestMap.putAll(requestMap);
		this.isMigration = isMigration;
	}
	
	public void associate() {
		final String protocol = requestMap.get("protocolCombinationList");
		try {
			NCMAPIClient ncmClient = this.isMigration ? new NCMAPIClient(this.isMigration) : new NCMAPIClient();

			Map<String, String> paramMap = new HashMap<>();
			List<String> credParams = new ArrayList<String>() {{
					add("PROFILELIST");add("LOGINNAME");add("PASSWORD");add("PROMPT");add("ENABLEUSERNAME");add("ENABLEPASSWORD");add("ENABLEPROMPT");
					add("NATIP");add("PORT");add("LOGINPROMPT");add("PASSWORDPROMPT");add("ENABLEUSERNAMEPROMPT");
					add("ENABLEPASSWORDPROMPT");
				}};
				
			String monitorId = requestMap.get("RESOURCEID_LIST");
			String sshPrepend = "SSH_";
			String telnetPrepend = "TELNET_";

			// For CLI protocols, each credential goes under the prefix of the protocol named in
			// the list, taken from the request. The other protocol's prefix gets a common default
			// or an empty string. SSH is checked first, so a list naming both fills SSH from the
			// request, and one naming neither adds no credential keys. Example: "SSH" with
			// LOGINNAME "admin" gives SSH_LOGINNAME=admin and TELNET_LOGINNAME set to the common
			// value or "".
			if (!protocol.contains("SNMP")) {
				for (String param : credParams) {
					if (protocol.contains("SSH")) {
						if (NCMConstants.OPM_12_6_COMMON_VALUES.containsKey(param)) {
							paramMap.put(telnetPrepend + param, NCMConstants.OPM_12_6_COMMON_VALUES.get(param));
						} else {
							paramMap.put(telnetPrepend + param, "");
						}
						paramMap.put(sshPrepend + param, requestMap.getOrDefault(param, ""));
					} else if (protocol.contains("TELNET")) {
						if (NCMConstants.OPM_12_6_COMMON_VALUES.containsKey(param)) {
							paramMap.put(sshPrepend + param, NCMConstants.OPM_12_6_COMMON_VALUES.get(param));
						} else {
							paramMap.put(sshPrepend + param, "");
						}
						paramMap.put(telnetPrepend + param, requestMap.getOrDefault(param, ""));
					}
				}
				paramMap.put("SNMP_PROFILELIST", "");
			} else {
				// When SNMP is named, only the profile list is passed and no SSH_ or TELNET_ keys
				// are added.
				paramMap.put("SNMP_PROFILELIST", requestMap.get("PROFILELIST"));
			}

			// If OPM Version is 12.6 and above put values for ENABLE Password
			if (ncmClient.isOPMVersion126) {
				paramMap.put("SSH_ENABLEPASSWORDTYPE", protocol.contains("SSH") ? requestMap.getOrDefault("ENABLEPASSWORDTYPE", "enablePassword").toString() : "enablePassword");
				paramMap.put("TELNET_ENABLEPASSWORDTYPE", protocol.contains("TELNET") ? requestMap.getOrDefault("ENABLEPASSWORDTYPE", "enablePassword").toString() : "enablePassword");
			} else {
				paramMap.put("clearrowselect", "true");
			}

			// Raw credential names are dropped so the copy below sends only prefixed forms; this
			// also changes the map returned by getRequestMap.
			requestMap.keySet().removeAll(credParams);
			requestMap.remove("ENABLEPASSWORDTYPE");
			requestMap.remove("RESPONSEREQUIRED");
			paramMap.putAll(requestMap);
			paramMap.put("UPDATE_TYPE", "UPDATE");
			paramMap.put("BACKUP_STATUS", "true");
			paramMap.put("TEST_CRED", "true");
			// Default ports when none are given
			if (paramMap.getOrDefault("TELNET_PORT", "").toString().isEmpty()) {
				paramMap.put("TELNET_PORT", "23");
			}
			if (paramMap.getOrDefault("SSH_PORT", "").toString().isEmpty()) {
				paramMap.put("SSH_PORT", "22");
			}
			
			Long startTime = System.currentTimeMillis();
			ncmClient.associateNcmCredential(paramMap);
			if (ncmClient.isOPMVersion126) {
				// On 12.6 the save-and-test call gets only BACKUP_STATUS and RESOURCEID; older
				// versions resend the whole parameter map.
				paramMap.clear();
				paramMap.put("BACKUP_STATUS", "true");
			}
			
			paramMap.put("RESOURCEID", monitorId);
			// Polls at most three times and sleeps 15 s after each INPROGRESS reply, so it waits
			// up to 45 s and then proceeds regardless. A non-numeric RESOURCEID_LIST throws here,
			// which ends the method through the catch.
			for (int attempt = 0; attempt < 3; ++attempt) {
			JSONObject response = ncmClient.getLastOperationDetails(Integer.valueOf(monitorId));
				if(response != null && "INPROGRESS".equals(response.optString("lastopstat"))) {
					NCMLogger.log(response.optString("lastoptype") + " operation is in progress. Waiting for 15 seconds for its completion");
					Thread.sleep(15000L);
				}
				else
					break;
			}
			
			String associateString = ncmClient.saveAndTestNcmCredential(paramMap);
			NCMLogger.log("NCM Save and Test result : " + associateString);
			
			this.associateObj = new JSONObject(associateString);
			// optBoolean gives false when OPERATION_STATUS is absent, so a missing status counts
			// as in progress.
			this.isLastOperationInProgress=!this.associateObj.optBoolean("OPERATION_STATUS");
			
			// The 12.8 flag is checked before 12.6, so a client with both set uses these rules:
			// valid needs EXECUTION_STATUS, while executed also accepts EXECUTION_RESULT.
			if (ncmClient.isOPMVersion128) {
				boolean executionStatus = this.associateObj.optBoolean("EXECUTION_STATUS");
				this.isExecuted = executionStatus || this.associateObj.optBoolean("EXECUTION_RESULT");
				this.valid = executionStatus;
			} else if (ncmClient.isOPMVersion126) {
				if (this.associateObj.has("EXECUTION_STATUS") && this.associateObj.getBoolean("EXECUTION_STATUS") && !(this.associateObj.has("ERROR_DETAILS") || this.associateObj.has("error"))) {
					valid = true;
				} else {
					this.valid = false;
					this.isExecuted = false;
				}
			} else {
				if(!this.associateObj.has("ERROR_DETAILS") && !this.associateObj.has("error")) 
					valid = true;
			}
			Long endTime = System.currentTimeMillis();
			// Splits elapsed milliseconds into whole minutes and leftover seconds, e.g. 95000 ms
			// logs as 1min 35sec.
			NCMLogger.log("[NCMDeviceAssociation] : time taken for Test Credential -> " + (endTime - startTime) / 60000L +  "min " + (endTime - startTime) / 1000 % 60 + "sec");
		} catch (Exception e) {
			NCMLogger.log("[NCMDeviceAssociation] : Exception occured in associating", e);
		}
	}
}
