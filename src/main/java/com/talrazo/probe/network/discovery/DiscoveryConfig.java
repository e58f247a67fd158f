/*
 * Wraps the JSON of one discovery request and answers what the discovery flow asks of it: the
 * chosen mode and type, whether an address lies in the requested range, which credentials and
 * templates apply to a device, and which parameter maps to send for network discovery and for
 * adding NCM devices. Most lookups are cached lazily in instance fields, loaded on first use from
 * a helper or a REST client, and several device-keyed maps are reloaded whenever a requested key
 * is missing. The NCM credential and template maps start from bulk_update_config, and
 * loadNcmDeviceCredentialOrTemplateIfSelected then adds per-monitor choices, so it must run before
 * getSelectedCredential or getNcmTemplateForDevice if those choices should count.
 */
package com.talrazo.probe.network.discovery;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.manageengine.eum.util.EUMLog;
import com.talrazo.probe.ncm.config.NCMModuleConfig;
import com.talrazo.probe.ncm.util.NCMAPIClient;
import com.talrazo.probe.netflow.config.NetflowModuleConfig;
import com.talrazo.probe.netflow.util.NetflowUtil;
import com.talrazo.probe.network.config.NetworkAsmModuleConfig;
import com.talrazo.probe.network.datacollection.NetUtils;
import com.talrazo.probe.network.datacollection.NetworkConstants;
import com.talrazo.probe.network.datacollection.RestAPIClient;
import com.talrazo.probe.network.startup.NetworkObjectHolder;

import inet.ipaddr.IPAddress;
import inet.ipaddr.IPAddressSeqRange;
import inet.ipaddr.IPAddressString;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class DiscoveryConfig {

	private final String logPrefix = "[DiscoveryConfig]:";
	/**
	 * Raw request JSON; every mode check and range, filter and credential read goes back to it.
	 */
	private JSONObject discoveryConfig = null;
	public RestAPIClient restAPIClient = new RestAPIClient();
	private final NCMAPIClient ncmApiClient = new NCMAPIClient();
	/**
	 * Device-to-IP cache, reloaded by getIpForDevice and isDeviceExistsInOpm each time a requested
	 * name is not already in it.
	 */
	private Map<String, String> hostNameToIp = null;
	private Map<String, String> sysoidToTemplateMap = null;
	private Map<String, String> templateToVendorMap = null;
	private Map<String, String> deviceToTemplateMap = null;
	private Map<String, String> templateToProtocolMap = null;
	private HashMap<String, String> customCategoryMap = null;
	private HashMap<String, String> networkCredentialMap = null;
	private JSONObject ncmDeviceTemplateMap = null;
	private JSONObject ncmDeviceCredentialMap = null;
	private Map<String, Map<String, Object>> primaryCredentials = null;
	private Map<String,JSONObject> ncmIpToDeviceMap = null;
	protected boolean isScpRunning = false;
	protected boolean isTftpRunning = false;
	protected Map<String, Object> existingNetworkDevicesMAp =  null;
	protected Map<String, Integer> credentialSuccessRate = new HashMap<String, Integer>();
	protected HashMap<String,String> successfulTemplateCredentialMap = new HashMap<String,String>();

	protected JSONObject getDiscoveryConfig() {
		return this.discoveryConfig;
	}

	protected DiscoveryConfig(JSONObject discoveryData) {
		this.discoveryConfig = discoveryData;
		EUMLog.log("NETWORK", logPrefix+"Discovery json : " + discoveryData);
	}

	/**
	 * A device counts as existing only when a non-empty ID other than "-1" is registered for the
	 * IP; null, "" and "-1" all mean absent.
	 */
	protected boolean isNetworkDeviceAlreadyExists(String deviceIp) {
		String s24x7Id = NetworkAsmModuleConfig.getSite24x7IdForDevice(deviceIp);
		if(s24x7Id != null && !s24x7Id.isEmpty() && !"-1".equals(s24x7Id)) {
			return true;
		}
		return false;
	}

	protected Map<String, String> getHostNameToIp(){
		if (this.hostNameToIp == null) {
			this.hostNameToIp = DiscoveryUtil.getDeviceNameToIp();
		}

		return this.hostNameToIp;
	}

	/**
	 * A name missing from the cache forces a full reload, so an unknown name reloads on every
	 * call; if it is still absent the input is returned unchanged, which lets a plain IP pass
	 * straight through.
	 */
	protected String getIpForDevice(String deviceNameOrIp) {

		if (this.hostNameToIp == null || !this.hostNameToIp.containsKey(deviceNameOrIp)) {
			this.hostNameToIp = DiscoveryUtil.getDeviceNameToIp();
		}

		return this.hostNameToIp.getOrDefault(deviceNameOrIp, deviceNameOrIp);
	}

	/**
	 * Uses the same reload-on-miss rule as getIpForDevice, so the answer reflects the freshly
	 * loaded map.
	 */
	protected boolean isDeviceExistsInOpm(String deviceName) {

		if (this.hostNameToIp == null || !this.hostNameToIp.containsKey(deviceName)) {
			this.hostNameToIp = DiscoveryUtil.getDeviceNameToIp();
		}

		return this.hostNameToIp.containsKey(deviceName);

	}

	protected boolean isNetflowDeviceAlreadyExists(String deviceIp) {
		return NetflowModuleConfig.getDeviceConfig(deviceIp) != null;
	}

	protected boolean isNcmDeviceAlreadyExists(String deviceIp) {
		// The same IP is passed as both arguments of the device lookup.
		return NCMModuleConfig.getDeviceConfig(deviceIp, deviceIp) != null;
	}

	protected boolean isShallowDiscovery() {
		// Both the request flag (false when absent) and the holder's version flag must be true.
		return this.discoveryConfig.optBoolean("is_shallow_discovery", false) && NetworkObjectHolder.isOPMVersion128;
	}

	/**
	 * Modes are compared as strings: "2" is network discovery, "3" is CSV, and
	 * getNetworkDiscoveryData groups "1" with "3" as per-device requests.
	 */
	protected boolean isAddNetwork() {
		return discoveryConfig.opt("discover_mode").equals("2");
	}

	protected boolean isAddThroughCsv() {
		return discoveryConfig.opt("discover_mode").equals("3");
	}

	protected boolean isCidrDiscover() {
		// CIDR needs network mode plus discover_type "2"; discover_type "1" is the from/to range
		// form.
		return discoveryConfig.opt("discover_mode").equals("2") && discoveryConfig.opt("discover_type").equals("2");
	}

	protected boolean isServerDiscoveryEnabled() {
		return discoveryConfig.opt("server_discovery").equals("true");
	}

	protected String getDiscoveryMode() {
		return discoveryConfig.optString("discover_mode");
	}

	/**
	 * Produces one of two shapes: device-level fields for mode "1", mode "3" or any bulk update,
	 * otherwise a full range or CIDR discovery profile. Any exception is printed and the map
	 * filled so far is returned, so callers can receive a partial map.
	 */
	protected Map<String, String> getNetworkDiscoveryData() {

		Map<String, String> configMap = new HashMap<>();

		try {
			ArrayList<String> credentialNames = new ArrayList<>();
			JSONArray snmpWmicredentials = discoveryConfig.optJSONArray("snmpWmiCredentials");
			// Credential entries are joined with commas later, e.g. ["a","b"] becomes "a,b".
			snmpWmicredentials.forEach(cred -> credentialNames.add(cred.toString()));

			if (discoveryConfig.getString("discover_mode").equals("1") || discoveryConfig.getString("discover_mode").equals("3") || discoveryConfig.has("bulk_update_config")) {
				configMap.put("deviceName", discoveryConfig.optString("device_name",""));
				configMap.put("credentialName",String.join(",", credentialNames));
				configMap.put("displayName", discoveryConfig.optString("display_name",""));
				String template = discoveryConfig.optString("template","");
				if(!template.isEmpty()){
					configMap.put("type", template);
				}
			}
			else {
				configMap.put("rediscoverExistingDevices", "true");
				configMap.put("applyFilter", "true");
				// discover_type "1" selects IPRange with network_mask; any other value selects
				// CIDR with maskbit.
				if (discoveryConfig.get("discover_type").equals("1")) {
					configMap.put("discoveryType", "IPRange");
					configMap.put("netmask", discoveryConfig.getString("network_mask"));
				}
				else {
					configMap.put("discoveryType", "CIDR");
					configMap.put("netmask", discoveryConfig.getString("maskbit"));
				}
				StringBuilder ipRange = new StringBuilder();
				ipRange.append("FromIP=").append(discoveryConfig.get("discover_type").equals("1") ? discoveryConfig.get("from_ip") : discoveryConfig.get("cidr_start_ip"));
				if (discoveryConfig.get("discover_type").equals("1")) {
					ipRange.append(", ToIP=").append(discoveryConfig.get("to_ip"));
				}
				// ip "1" yields version "4"; any other value yields "6".
				configMap.put("ipVersion", discoveryConfig.get("ip").equals("1") ? "4" : "6");
				configMap.put("rangeDetails", ipRange.toString());
				configMap.put("isSingleIPDiscovery", "false");
				JSONObject filters = parseFilters();
				JSONArray addFilters = filters.getJSONArray("addFilters");
				// addRule is "true" only when at least one add filter exists, and the filter JSON
				// is included only in that case; ignore filters follow the same rule.
				configMap.put("addRule", String.valueOf(!addFilters.isEmpty()));
				if (!addFilters.isEmpty()) {
					configMap.put("addFilter", addFilters.toString());
				}

				JSONArray ignoreFilters = filters.getJSONArray("ignoreFilters");
				configMap.put("ignoreRule", String.valueOf(!ignoreFilters.isEmpty()));
				if (!ignoreFilters.isEmpty()) {
					configMap.put("ignoreFilter", ignoreFilters.toString());
				}

				configMap.put("credentialNames", String.join(",", credentialNames));
				configMap.put("interfaceDiscovery", "true");
				configMap.put("sheduleDiscovery", "true");
				configMap.put("schedType", "1");
				// The profile name joins a month_day_year_hour_min_sec_millis timestamp with a
				// random suffix from 0 to 9999 to keep names distinct.
				DateFormat dateFormat = new SimpleDateFormat("MM_dd_yyyy_HH_mm_ss_SS");
				configMap.put("onceDate", "1999-01-01");
				configMap.put("onceHour", "10");
				configMap.put("onceMin", "10");
				configMap.put("rediscoveryRule", "false");
				configMap.put("profileName", "Profile_" + dateFormat.format(new Date()) + '_' + (int) (Math.random() * 10000.0));
				configMap.put("executeNow", "true");
				configMap.put("intfTypeIds", discoveryConfig.getString("intfTypeIds"));
				configMap.put("intfAdminStatus", discoveryConfig.getString("intfAdminStatus"));
				configMap.put("intfOperStatus", discoveryConfig.getString("intfOperStatus"));
			

				// Shallow discovery asks the receiver to discover without adding devices.
				if (isShallowDiscovery()) {
					configMap.put("skipAdd", "true");
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return configMap;
	}

	/**
	 * The filters value is turned into a string and parsed again as an array, and an empty string
	 * yields two empty arrays. The "discovery" key is removed from each filter: "1" sends it to
	 * addFilters and anything else to ignoreFilters, so [{"discovery":"1"},{"discovery":"2"}]
	 * gives one of each without that key.
	 */
	private JSONObject parseFilters() {

		String filtersStr = discoveryConfig.get("filters").toString();
		JSONArray addFilters = new JSONArray();
		JSONArray ignoreFilters = new JSONArray();
		if (!filtersStr.isEmpty()) {
			JSONArray filters = new JSONArray(filtersStr);
			filters.forEach(filter -> {
				JSONObject filterObj = new JSONObject(filter.toString());
				String discoveryType = filterObj.remove("discovery").toString();
				if ("1".equals(discoveryType)) {
					addFilters.put(filterObj);
				} else {
					ignoreFilters.put(filterObj);
				}
			});
		}

		JSONObject filtersObj = new JSONObject();
		filtersObj.put("addFilters", addFilters);
		filtersObj.put("ignoreFilters", ignoreFilters);

		return filtersObj;

	}

	protected String getAssociatedSnmpCredential(String deviceName) {
		return getAssociatedNetworkCredential(deviceName, false);
	}

	/**
	 * The map reloads only when deviceName is missing, and WMI entries are merged only on a reload
	 * with checkWmi set, so a map cached by an SNMP-only call lacks WMI entries until some miss
	 * triggers a reload. Returns null when the device is still unknown.
	 */
	protected String getAssociatedNetworkCredential(String deviceName, boolean checkWmi) {

		if (DiscoveryConfig.this.networkCredentialMap == null || !DiscoveryConfig.this.networkCredentialMap.containsKey(deviceName)) {
			DiscoveryConfig.this.networkCredentialMap = NetUtils.loadDeviceCredentialMap();
			if (checkWmi) {
				this.networkCredentialMap.putAll(NetUtils.loadDeviceCredentialMap(null,true));
			}
		}

		return DiscoveryConfig.this.networkCredentialMap.get(deviceName);
	}

	/**
	 * Default categories are matched case-insensitively and returned as given; others are looked
	 * up in the custom-to-parent map, loaded once, with the name itself as the fallback.
	 */
	protected String getParentCategory(String categoryName) {

		if (NetworkConstants.DEFAULT_DEVICE_CATEGORIES.contains(categoryName.toLowerCase())) {
			return categoryName;
		}

		if (this.customCategoryMap == null) {
			this.customCategoryMap = NetUtils.getCustomCategoryToParentCategoryMap();
		}

		ConcurrentHashMap<String, String> customCategoryToParentCategoryMap = new ConcurrentHashMap<>(customCategoryMap);
		return customCategoryToParentCategoryMap.getOrDefault(categoryName, categoryName);

	}

	protected boolean isNcmEnabled() {
		return this.discoveryConfig.optBoolean("enable_ncm");
	}

	protected boolean isNcmOnly() {
		return this.discoveryConfig.optString("discovery_target").equals("NCM_ONLY");
	}

	protected Map<String, String> getNcmConfigData() {
		return DiscoveryUtil.convertJSONObjectToMap(this.discoveryConfig.getJSONObject("ncm_configuration"));
	}
	
	/**
	 * Decrypts sshAndTelnetCredentials, parses it as a list of maps and keys each entry by
	 * display_name, so a later entry with the same name replaces an earlier one. After the first
	 * call the field is no longer null, so a failed parse leaves an empty or partial map that is
	 * never retried.
	 */
	protected Map<String, Map<String,Object>> getPrimaryCredentials() {

		if(this.primaryCredentials == null) {
			this.primaryCredentials = new HashMap<String, Map<String,Object>>();		
			try {
				String encryptedCredentials = discoveryConfig.getString("sshAndTelnetCredentials");
				ObjectMapper objectMapper = new ObjectMapper();
				List<Map<String, Object>> credentials = objectMapper.readValue(NetflowUtil.decrypt(encryptedCredentials), new TypeReference<List<Map<String,Object>>>(){});
				credentials.forEach(credential->{
					this.primaryCredentials.put(credential.get("display_name").toString(), credential);
				});
			} catch (Exception e) {	e.printStackTrace();}
		}
		
		return this.primaryCredentials;
	}

	/**
	 * On a miss the map is rebuilt from the REST device list and keyed by both name and IP, so
	 * either form resolves. For NCM-only requests whose device is still untyped, "Unknown" or
	 * "Custom SNMP Device", monitors_list entries are overlaid as device_name to type, replacing
	 * REST values for the same name. Returns null if still unknown.
	 */
	protected String getNetworkTemplateForDevice(String deviceName) {
		if (this.deviceToTemplateMap == null || !this.deviceToTemplateMap.containsKey(deviceName)) {
			this.deviceToTemplateMap = new HashMap<>();
			JSONArray devicesList = restAPIClient.getDevicesList();
			devicesList.forEach(device -> {
				JSONObject deviceObj = (JSONObject) device;
				String name = deviceObj.getString("deviceName");
				String ip = deviceObj.getString("ipaddress");
				String type = deviceObj.getString("type");
				this.deviceToTemplateMap.put(name, type);
				this.deviceToTemplateMap.put(ip, type);
			});

			String nwTemplate = deviceToTemplateMap.get(deviceName);
			if(isNcmOnly() && (nwTemplate == null || nwTemplate.equals("Unknown") || nwTemplate.equals("Custom SNMP Device"))){
				devicesList = discoveryConfig.optJSONArray("monitors_list",new JSONArray());
				for(int i=0;i<devicesList.length();i++){
					JSONObject device = devicesList.optJSONObject(i);
					this.deviceToTemplateMap.put(device.optString("device_name"),device.optString("type"));
				}
			}


		}

		return deviceToTemplateMap.get(deviceName);
	}

	/**
	 * An explicit template in the NCM template map wins. Otherwise the device's network template
	 * supplies sysOIDs that are matched against the sysOID-to-NCM-template map, and the first hit
	 * in key-set order is used. Null results when the network template is missing or generic, no
	 * OID matches, or any exception occurs.
	 */
	protected String getNcmTemplateForDevice(String deviceName) {

		String ncmTemplate = null;
		try {
			if(getNcmDeviceTemplateMap() != null && getNcmDeviceTemplateMap().has(deviceName))
			{
				return getNcmDeviceTemplateMap().getString(deviceName);
			}

			if (this.sysoidToTemplateMap == null) {
				this.sysoidToTemplateMap = ncmApiClient.getSysoidToNcmTemplateMap();
			}
			String networkTemplate = getNetworkTemplateForDevice(deviceName);
			if (networkTemplate != null && !networkTemplate.equals("Unknown") && !networkTemplate.equals("Custom SNMP Device")) {

				JSONObject templateDetails = restAPIClient.getTemplateDetails(networkTemplate);
				EUMLog.log("NETWORK", logPrefix+deviceName + " is associated with Network template : " + networkTemplate );
				JSONObject oidsObj = templateDetails.getJSONObject("oidNewArrayString");
				Set<String> oids = oidsObj.keySet();
				for (String oid : oids) {
					ncmTemplate = this.sysoidToTemplateMap.get(oid);
					if (ncmTemplate != null) {
						break;
					}
				}
				EUMLog.log("NETWORK", logPrefix+"Ncm template found for device " + deviceName + " is: " + ncmTemplate);
		}
		}catch (Exception e) {
			EUMLog.log("NETWORK",logPrefix+"Exception while getting  getNcmTemplateForDevice");
		}
		return ncmTemplate;
	}

	protected String getVendorForNcmTemplate(String template) {

		if (this.templateToVendorMap == null) {
			this.templateToVendorMap = ncmApiClient.getTemplateToVendorMap();
		}
		
		return this.templateToVendorMap.get(template);

	}

	/**
	 * Spaces become underscores before lookup, e.g. "Generic Switch" becomes "Generic_Switch". A
	 * stored value such as ["SSH","TELNET"] loses its quotes, then its first and last characters,
	 * then is split into {"SSH","TELNET"}. A template with no entry ends in the catch and yields
	 * null.
	 */
	protected String[] getProtocolsForTemplate(String templateName) {
		if (this.templateToProtocolMap == null) {
			this.templateToProtocolMap = ncmApiClient.getTemplateToProtocolsMap();
		}
		String[] protocols = null;
		try {
			templateName = templateName.replace(" ", "_");
			String protocolStr = templateToProtocolMap.get(templateName);
			protocolStr = protocolStr.replace("\"", "");
			protocolStr = protocolStr.substring(1, protocolStr.length() - 1);
			protocols = protocolStr.split(",");

		} catch (Exception e) {
			EUMLog.log("NETWORK", logPrefix+"Unable to get protocols for template: "+templateName);

		}

		return protocols;
	}

	protected boolean ncmProtocolSelected() {
		// getBoolean throws when the key is absent or not a boolean, unlike the opt-style reads
		// elsewhere.
		return discoveryConfig.getBoolean("ncm_protocol_selected");
	}

	/**
	 * Fills the caller's map in place and returns that same map; any exception is printed and the
	 * partly filled map is returned. A null hostName is derived from the request's device_name.
	 */
	protected Map<String, String> formatAddNCMDeviceParams(Map<String, String> config, String hostName, Map<String, Object> credentialMap, String snmpCredential, String template, String vendor, int protocol) {

		try {

			if (hostName == null) {
				hostName = NetUtils.getProperDeviceName(discoveryConfig.getString("device_name"));
			}

			Map<String, Object> additionalDetails = (Map<String, Object>) credentialMap.getOrDefault("additional_data",new HashMap<>());

			// The cast needs credential_type stored as an Integer; other types fail into the outer
			// catch.
			int credType = (int) credentialMap.get("credential_type");
			String credName = credentialMap.get("display_name").toString();

			config.put("HOSTNAME", hostName);
			config.put("VENDOR_NAME", vendor);
			config.put("DEVICE_BEHAVIOUR", template);
			config.put("TESTREQUIRED", "true");
			config.put("PROFILELIST", credName);
			String snmpVersion = "0";
			// credential_type 2 sends SNMP version "3"; every other type sends "0".
			if (credType == 2) {
				snmpVersion = "3";
			}

			config.put("SNMP_VERSION", snmpVersion);
			config.put("SNMP_PORT", credentialMap.getOrDefault("snmp_port", "161").toString());
			config.put("SNMP_READCOMMUNITY", credentialMap.getOrDefault("snmp_read", "").toString());
			config.put("SNMP_WRITECOMMUNITY", credentialMap.getOrDefault("snmp_write", "").toString());
			config.put("SNMP_USERNAME", credentialMap.getOrDefault("user_name", "").toString());
			config.put("SNMP_CONTEXTNAME", credentialMap.getOrDefault("context_name", "").toString());
			// Names are matched exactly and case-sensitively, and unknown or missing names fall to
			// the default code; the privacy protocol below uses the same scheme.
			String authProtocol = credentialMap.getOrDefault("auth_protocol", "").toString();
			if (authProtocol.equals("MD5")) {
				authProtocol = "21";
			} else if (authProtocol.equals("SHA")) {
				authProtocol = "22";
			} else {
				authProtocol = "20";
			}

			String privProtocol = credentialMap.getOrDefault("encryption_protocol", "").toString();

			if (privProtocol.equals("DES")) {
				privProtocol = "50";
			} else if (privProtocol.equals("AES-128")) {
				privProtocol = "49";
			} else {
				privProtocol = "51";
			}
			config.put("SNMP_AUTHPROTOCOL", authProtocol);
			config.put("SNMP_AUTHPASSWORD", credentialMap.getOrDefault("auth_password", "").toString());
			config.put("SNMP_PRIVPROTOCOL", privProtocol);
			config.put("SNMP_PRIVPASSWORD", credentialMap.getOrDefault("encryption_password", "").toString());
			config.put("SNMP_NATIP", "");

			// Protocol 6 skips every login and enable field; all other protocol values fill them.
			if (protocol != 6) {

				Boolean required = (boolean) additionalDetails.getOrDefault("required", false);
				String enablePwdType = additionalDetails.getOrDefault("enable_pwd_type", "enablePassword").toString();
				// The enable password is sent empty whenever enable_pwd_type is anything other
				// than "enablePassword".
				Boolean isEmptyEnablePwd = !enablePwdType.equals("enablePassword");

				config.put("LOGINNAME", credentialMap.getOrDefault("user_name", "").toString());
				config.put("PASSWORD", credentialMap.getOrDefault("password", "").toString());
				config.put("PROMPT", additionalDetails.getOrDefault("prompt", "").toString());
				config.put("ENABLEUSERNAME", credentialMap.getOrDefault("enable_username", "").toString());
				config.put("ENABLEPASSWORD", isEmptyEnablePwd ? "" : credentialMap.getOrDefault("enable_password", "").toString());
				config.put("ENABLEPROMPT", additionalDetails.getOrDefault("enable_prompt", "").toString());
				config.put("PORT", credentialMap.getOrDefault("port", "").toString());
				config.put("LOGINPROMPT", additionalDetails.getOrDefault("login_prompt", "").toString());
				config.put("PASSWORDPROMPT", additionalDetails.getOrDefault("password_prompt", ":").toString());
				// Clears the SNMP user set above, so login-based protocols never send it.
				config.put("SNMP_USERNAME", "");
				config.put("ENABLEPASSWORDTYPE", additionalDetails.getOrDefault("enable_pwd_type", "enablePassword").toString());

				// The enable prompts, defaulting to ":", are sent only when additional_data marks
				// them required; otherwise both are blank.
				if (required) {
					config.put("ENABLEUSERNAMEPROMPT", additionalDetails.getOrDefault("enable_username_prompt", ":").toString());
					config.put("ENABLEPASSWORDPROMPT", additionalDetails.getOrDefault("enable_password_prompt", ":").toString());
				} else {
					config.put("ENABLEUSERNAMEPROMPT", "");
					config.put("ENABLEPASSWORDPROMPT", "");
				}

			}
			// Null or "None" means no SNMP credential; any other name is sent with the "Snmp_"
			// prefix.
			if (snmpCredential != null && !snmpCredential.equals("None")) {
				config.put("SNMPCREDENTIAL", "Snmp_" + snmpCredential);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}


		return config;
	}

	/**
	 * Adds each monitor's selected NCM credential and template, with "" and "-" meaning no choice,
	 * and replaces bulk entries for the same device. When the maps came from bulk_update_config
	 * they are the same JSONObject instances, so these puts also change the request JSON. Requires
	 * monitors_list to exist.
	 */
	protected void loadNcmDeviceCredentialOrTemplateIfSelected() {
		JSONArray monitors = getDiscoveryConfig().getJSONArray("monitors_list");
		monitors.forEach(config -> {
			JSONObject monitorConfig = (JSONObject) config;
			if (monitorConfig.has("ncm_credential_name") && !monitorConfig.getString("ncm_credential_name").isEmpty() && !monitorConfig.get("ncm_credential_name").equals("-")) {
				getNcmDeviceCredentialMap().put(monitorConfig.getString("device_name"), monitorConfig.getString("ncm_credential_name"));
			}
			if (monitorConfig.has("ncm_template") && !monitorConfig.getString("ncm_template").isEmpty() && !monitorConfig.get("ncm_template").equals("-")) {
				getNcmDeviceTemplateMap().put(monitorConfig.getString("device_name"), monitorConfig.getString("ncm_template"));
			}
		});
	}

	/**
	 * Null when no credential was selected for the device.
	 */
	protected String getSelectedCredential(String deviceName){
		if (getNcmDeviceCredentialMap() != null && getNcmDeviceCredentialMap().has(deviceName)) {
			return getNcmDeviceCredentialMap().getString(deviceName);
		}
	   return null;
	}

	/**
	 * Loaded once and never refreshed for the life of this instance.
	 */
	protected Map<String,JSONObject> getNcmIpToDeviceMap(){

		if(ncmIpToDeviceMap == null){
			ncmIpToDeviceMap = DiscoveryUtil.getNcmDevicesIpToDetailsMap();
		}

		return ncmIpToDeviceMap;
	}

	protected boolean isNetflowEnabled() {
        return discoveryConfig.optBoolean("enable_netflow");
    }

	protected JSONObject getBulkUpdateConfig() {
		return discoveryConfig.getJSONObject("bulk_update_config");
	}

	/**
	 * Built on first call and never null afterwards: an empty object, or the bulk config's
	 * ncm_credentials object when present; getNcmDeviceTemplateMap follows the same rule for
	 * ncm_templates.
	 */
	protected JSONObject getNcmDeviceCredentialMap() {
		if(ncmDeviceCredentialMap != null){
			return ncmDeviceCredentialMap;
        }
		ncmDeviceCredentialMap = new JSONObject();
		if(discoveryConfig.has("bulk_update_config") && getBulkUpdateConfig().has("ncm_credentials")){
			ncmDeviceCredentialMap = getBulkUpdateConfig().getJSONObject("ncm_credentials");
		}
		return ncmDeviceCredentialMap;
	}

	protected JSONObject getNcmDeviceTemplateMap() {
		if(ncmDeviceTemplateMap != null){
			return ncmDeviceTemplateMap;
        }
		ncmDeviceTemplateMap = new JSONObject();
		if(discoveryConfig.has("bulk_update_config") && getBulkUpdateConfig().has("ncm_templates")){
			ncmDeviceTemplateMap = getBulkUpdateConfig().getJSONObject("ncm_templates");
		}
		return ncmDeviceTemplateMap;
	}
	
	/**
	 * Range objects built on the first isDeviceInRange call and reused, since the request fields
	 * they come from do not change.
	 */
	IPAddressString ipSubnet = null;
	IPAddressSeqRange ipRange = null;

	protected boolean isDeviceInRange(String deviceIP) {

		boolean isDeviceInRange = false;
		try {
			if (isAddNetwork()) {

				boolean isCIDR = getDiscoveryConfig().get("discover_type").equals("2");

				if (isCIDR) {

					if (ipSubnet == null) {
						String fromIP = discoveryConfig.getString("cidr_start_ip");
						String maskBit = discoveryConfig.getString("maskbit");
						ipSubnet = new IPAddressString(fromIP+"/"+maskBit);
						EUMLog.log("NETWORK", logPrefix+"CIDR Mode init subnet class with range="+fromIP+"/"+maskBit);
					}

					IPAddressString ipToCheck = new IPAddressString(deviceIP);
					isDeviceInRange = ipSubnet.contains(ipToCheck);

				} else {

					if (ipRange == null) {
						String fromIP = discoveryConfig.getString("from_ip");
						String toIP = discoveryConfig.getString("to_ip");
						IPAddress IPStartRange = new IPAddressString(fromIP).toAddress();
						IPAddress IPEndRange = new IPAddressString(toIP).toAddress();
						ipRange = IPStartRange.toSequentialRange(IPEndRange);
						EUMLog.log("NETWORK", logPrefix+"IP Range Mode init range class with range="+fromIP+" - "+toIP);
					}

					IPAddress ipToCheck = new IPAddressString(deviceIP).toAddress();
					isDeviceInRange = ipRange.contains(ipToCheck);
					EUMLog.log("NETWORK", logPrefix+"IP: "+ deviceIP + "  " + isDeviceInRange);

				}
			}
		}catch (Exception e) {
			EUMLog.log("NETWORK",logPrefix+"Exception while checking isDeviceInRange ");
			e.printStackTrace();
		}
		return isDeviceInRange;
	}

	private Map<String,String> deviceTypeIdVsCategoryMap = null;

	/**
	 * A non-empty cached map is returned as is, while an empty one is rebuilt on each call. The
	 * query joins device packages to vendors and categories and maps devicetype to categoryname,
	 * so a type in several categories keeps the last row returned. Failures are printed and the
	 * map filled so far is returned.
	 */
	public Map<String,String> getDeviceTypeIdVsCategoryMap() {

		if(deviceTypeIdVsCategoryMap != null && !deviceTypeIdVsCategoryMap.isEmpty()) {
			return deviceTypeIdVsCategoryMap;
		}

		deviceTypeIdVsCategoryMap = new HashMap<>();

		try {
			JSONArray array = RestAPIClient.parseQueryResult(restAPIClient.submitQuery("SELECT categorydefinition.categoryname, vendordetails.name, devicepackage.devicetype FROM "
					+ "devicepackage "
					+ "INNER JOIN devicepackagetovendor ON devicepackage.devicetypeid=devicepackagetovendor.devicetypeid "
					+ "INNER JOIN vendordetails ON vendordetails.vendorid=devicepackagetovendor.vendorid "
					+ "INNER JOIN devicepackagetocategory ON devicepackagetocategory.devicetypeid=devicepackagetovendor.devicetypeid "
					+ "INNER JOIN categorydefinition ON categorydefinition.categoryid=devicepackagetocategory.categoryid"),false);

			array.forEach(obj->{
				JSONObject json = (JSONObject)obj;
				String typeId = json.getString("devicetype");
				String categoryName = json.getString("categoryname");
				deviceTypeIdVsCategoryMap.put(typeId, categoryName);
			});

		} catch (Exception e) {
			e.printStackTrace();
		}

		return deviceTypeIdVsCategoryMap;

	}

}
