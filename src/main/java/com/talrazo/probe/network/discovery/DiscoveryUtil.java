/*
 * Connects a network probe to a remote device API: it tests and stores device credentials, assigns
 * device templates, builds lookup maps from the device list and splits discovery requests into
 * chunks. The credential and template paths first turn the name a caller gives, which may be an
 * IP, into the device's registered name, then post to the API and log the reply. Each map builder
 * makes its own getDevicesList call, so a method that builds two maps fetches the list twice. A
 * failed fetch is logged and yields whatever was collected so far.
 */
package com.talrazo.probe.network.discovery;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.manageengine.eum.util.EUMLog;
import com.talrazo.probe.ipam.util.IPAMUtil;
import com.talrazo.probe.ncm.util.NCMAPIClient;
import com.talrazo.probe.network.datacollection.NetUtils;
import com.talrazo.probe.network.datacollection.NetworkConstants;
import com.talrazo.probe.network.datacollection.RestAPIClient;
import com.talrazo.probe.network.startup.NetworkObjectHolder;
import com.talrazo.probe.network.sync.NetworkSyncStarter;

import inet.ipaddr.IPAddress;
import inet.ipaddr.IPAddressString;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

public class DiscoveryUtil {

	/**
	 * The credential is tested first and stored only when the reply has snmp set to true. A failed
	 * test is recorded in networkCredTestResult under the resolved name so the caller can report
	 * it. A device whose category is unknown is then rediscovered with the same credential.
	 */
	public static void testAndUpdateNetworkCredentials(JSONObject config, HashMap<String,JSONObject> networkCredTestResult) {
		Map<String, String> hostnameToIp = getDeviceNameToIp();
		Map<String,String> deviceCategoryMap = getdeviceNameToCategoryMap();
		// The caller may pass an IP or a hostname; resolving it against the name-to-IP map lets
		// both API calls use the device's registered name.
		String opmDeviceName = getProperDeviceName(config.getString("name"), hostnameToIp);
		RestAPIClient client = new RestAPIClient();
		Map<String, String> testConfigMap = new HashMap<String, String>();
		testConfigMap.put("SnmpCredName", config.optString("credential"));
		testConfigMap.put("operation", "snmpCredential");
		testConfigMap.put("deviceName", opmDeviceName);
		String result = client.directQueryToOPM("/api/json/device/testCredential", testConfigMap, "POST");
		EUMLog.log("NETWORK", "[DiscoveryUtil] : Test Network Credential | config: " + NetworkConstants.sanitizeDO(testConfigMap) + " | result: " + result);
		JSONObject resultObj = new JSONObject(result);
		if (resultObj.has("snmp") && resultObj.optBoolean("snmp", false)) {
			Map<String, String> configMap = new HashMap<String, String>();
			configMap.put("name", opmDeviceName);
			// cred_type 5 goes as a global non-SNMP credential; every other type is sent as the
			// SNMP credential name.
			boolean isWmiCred = (config.optInt("cred_type") == 5);
			if (isWmiCred) {
				configMap.put("nonSnmpCredentialName", config.optString("credential"));
				configMap.put("nonSnmpCredType", "global");
			} else {
				configMap.put("snmpCredentialName", config.optString("credential"));
			}
			result = client.directQueryToOPM("/api/json/device/updateDevicePassword", configMap, "POST");
			EUMLog.log("NETWORK", "[DiscoveryUtil] : Update Network Credential | config: " + NetworkConstants.sanitizeDO(configMap) + " | result: " + result);
			// The category map was built before the update, so it shows the pre-update state; a
			// device missing from it gives null, which never matches, so no rediscovery happens.
			if("unknown".equalsIgnoreCase(deviceCategoryMap.get(opmDeviceName))) {
				rediscoverUnknownDevice(opmDeviceName, isWmiCred, config.optString("credential"), client);
			}
		} else {
			networkCredTestResult.put(opmDeviceName, resultObj);
		}
	}

	/**
	 * isWmiCred picks which credential-list key carries the name; the reply is only logged, never
	 * checked.
	 */
	public static void rediscoverUnknownDevice(String deviceName,boolean isWmiCred, String credentialName,RestAPIClient restAPIClient) {
		HashMap<String,String> configMap = new HashMap<>();
		configMap.put("name", deviceName);
		configMap.put(isWmiCred?"wmiCredentialNames":"snmpCredentialNames", credentialName);
		String queryResult = restAPIClient.directQueryToOPM("/api/json/device/RediscoverDevice", configMap, "POST");
		EUMLog.log("NETWORK", "[DiscoveryUtil] : Rediscover Unknown Device | config: " + NetworkConstants.sanitizeDO(configMap) + " | result: " + queryResult);
	}

	/**
	 * The template is associated with the single resolved device; as with credentials, the reply
	 * is only logged.
	 */
	public static void updateNetworkTemplate(JSONObject config) {
		Map<String, String> hostnameToIp = getDeviceNameToIp();
		String opmDeviceName = getProperDeviceName(config.getString("name"), hostnameToIp);
		RestAPIClient client = new RestAPIClient();
		Map<String, String> configMap = new HashMap<String, String>();
		configMap.put("typeName", config.getString("template"));
		configMap.put("selectedDevices", opmDeviceName);
		configMap.put("overwriteExisting", "true");
		String result = client.associateDeviceTemplate(configMap);
		EUMLog.log("NETWORK", "[DiscoveryUtil] : Update Network Template | config: " + NetworkConstants.sanitizeDO(configMap) + " | result: " + result);
	}

	/**
	 * Keyed by ipaddress, so a second device with the same IP replaces the first. A device lacking
	 * the key makes getString throw, which ends the loop and returns the map filled so far.
	 */
	public static Map<String, JSONObject> getIpToDetailsMap() {
		HashMap<String, JSONObject> devicesMap = new HashMap<String, JSONObject>();
		try {
			RestAPIClient client = new RestAPIClient();
			JSONArray devicesArr = client.getDevicesList();
			devicesArr.forEach(device -> {
				JSONObject deviceObj = ((JSONObject) device);
				devicesMap.put(deviceObj.getString("ipaddress"), deviceObj);
			});
		} catch (Exception e) {
			EUMLog.log("NETWORK", "[DiscoveryUtil] : Exception while getting device list");
		}
		return devicesMap;
	}

	/**
	 * Later devices with a duplicate name overwrite earlier ones; any exception leaves a partial
	 * or empty map.
	 */
	public static Map<String,String> getDeviceNameToIp(){
		HashMap<String,String> devicesMap = new HashMap<>();

		try {
			RestAPIClient client = new RestAPIClient();
			JSONArray devicesArr = client.getDevicesList();
			devicesArr.forEach(device -> {
				JSONObject deviceObj = (JSONObject) device;
				devicesMap.put(deviceObj.getString("deviceName"),deviceObj.getString("ipaddress"));
			});
		} catch (Exception e) {
			EUMLog.log("NETWORK", "[DiscoveryUtil] : Exception while getDeviceNameToIp");
		}
		return  devicesMap;
	}

	public static Map<String,String> getdeviceNameToCategoryMap(){
		HashMap<String,String> devicesMap = new HashMap<>();
		try {
			RestAPIClient client = new RestAPIClient();
			JSONArray devicesArr = client.getDevicesList();
			devicesArr.forEach(device -> {
				JSONObject deviceObj = (JSONObject) device;
				devicesMap.put(deviceObj.getString("deviceName"),deviceObj.getString("category"));
			});
		} catch (Exception e) {
			EUMLog.log("NETWORK", "[DiscoveryUtil] : Exception while getting device list");
		}
		return devicesMap;
	}

	/**
	 * Passing null makes the two-argument form fetch a fresh name-to-IP map for this one call.
	 */
	public static String getProperDeviceName(String deviceName) {
		return getProperDeviceName(deviceName,null);
	}
	
	public static String getProperDeviceName(String deviceName,Map<String, String> deviceIpMap) {
		if (deviceIpMap == null) {
			deviceIpMap = getDeviceNameToIp();
		}
		if (deviceIpMap.containsKey(deviceName)) {
			return deviceName;
		}
		for (Map.Entry<String, String> entry : deviceIpMap.entrySet()) {
			if (entry.getValue().equals(deviceName)) {
				return entry.getKey();
			}
		}
		return deviceName;
	}

	/**
	 * The result runs parallel to the input: an unknown name puts null at its index instead of
	 * being skipped.
	 */
	public static List<String> getIpAddressOfDevices(List<String> deviceNames) {
		ArrayList<String> ipList = new ArrayList<String>();
		Map<String, String> deviceIpMap = DiscoveryUtil.getDeviceNameToIp();
		deviceNames.forEach(name -> {
			ipList.add(deviceIpMap.get(name));
		});
		return ipList;
	}

	/**
	 * The result is re-keyed by each entry's ip field; the keys returned by listAllNCMDevices are
	 * dropped.
	 */
	public static Map<String, JSONObject> getNcmDevicesIpToDetailsMap() {
		HashMap<String, JSONObject> devicesMap = new HashMap<String, JSONObject>();
		try {
			NCMAPIClient client = new NCMAPIClient();
			HashMap<String, JSONObject> devicesArr = client.listAllNCMDevices();
			devicesArr.forEach((key, val) -> {
				devicesMap.put(val.getString("ip"), val);
			});
		} catch (Exception e) {
			EUMLog.log("NETWORK", "[DiscoveryUtil] : Exception while getting device list");
			e.printStackTrace();
		}
		return devicesMap;
	}

	/**
	 * An IP key maps to its host, and an exact hostname maps to itself. Otherwise the first
	 * dot-separated label is compared case-insensitively and accepted only when exactly one host
	 * matches. With sw1.lab.local and sw1.prod.local, "SW1" matches two and returns null. If the
	 * only match is sw2.lab.local, "sw2" returns it.
	 */
	public static String checkIfDeviceExists(String hostOrIpName) {
		HashMap<String, String> ipToHostMap = NetUtils.getIpToHostMap(false);
		String deviceName = hostOrIpName;
		boolean found = false;
		if (ipToHostMap.containsKey(hostOrIpName)) {
			deviceName = ipToHostMap.get(hostOrIpName);
			found = true;
		}
		if (!found) {
			Collection<String> hostNames = ipToHostMap.values();
			if (!hostNames.contains(deviceName)) { // Check if the hostname matches partially
				int count = 0;
				String tempName = null;
				for (String name : hostNames) {
					// split takes a regex, so the dot is escaped; a name without a dot yields
					// itself.
					String hostPart = name.split("\\.")[0];
					if(hostPart.equalsIgnoreCase(deviceName)) {
						tempName = name;
						count++;
					}
				}
				if(count == 1 && tempName != null) {
					found = true;
					deviceName = tempName;
				}
			} else {
				found = true;
			}
		}
		return found ? deviceName : null;
	}


	/**
	 * Type 3 drops TELNET entries and type 4 drops SSH entries. TFTP and SCP entries stay only
	 * while their service runs, and SNMP-prefixed ones always go. Matches are case-sensitive
	 * substrings. Example: [SSH, SSH_TFTP, TELNET, SNMP] with type 3, TFTP running and SCP stopped
	 * leaves [SSH, SSH_TFTP]. Sorting longest first gives [SSH_TFTP, SSH], and List.sort is
	 * stable, so equal lengths keep their input order.
	 */
	protected static String[] filterAvailableProtocols(String[] allProtocols,boolean scpRunning,boolean tftpRunning, int credentialType) {
		List<String> protocols = new ArrayList<>(Arrays.asList(allProtocols));	
		protocols = protocols.stream().filter(protocol ->
		   (credentialType != 3 || !protocol.contains("TELNET")) &&
		   (credentialType != 4 || !protocol.contains("SSH")) &&
		    (tftpRunning || !protocol.contains("TFTP")) &&
		    (scpRunning || !protocol.contains("SCP")) &&
			!protocol.startsWith("SNMP")
		).collect(Collectors.toList());
		protocols.sort(Comparator.comparingInt(String::length).reversed());
        return protocols.toArray(new String[0]);
    }
	
	public static void finalizeDiscovery() {
		try {
			EUMLog.log("NETWORK", "[DiscoveryUtil] : finalizeDiscovery - Starting NetworkSyncProcessor...");
			// The 1000l long literal makes the delay product long arithmetic; a scheduling failure
			// is only logged.
			NetworkObjectHolder.getScheduler().scheduleTask(new NetworkSyncStarter(1, false), (NetworkObjectHolder.finalizeDiscoveryInitialDelay * 1000l), 0L);
		} catch (Exception e) {
			EUMLog.log("NETWORK", "[DiscoveryUtil] : Exception in finalizeDiscovery");
		}
	}

	/**
	 * The raw Map.class conversion keeps the types Jackson reads, such as numbers, booleans and
	 * nested maps, with no coercion to String. Any failure returns null.
	 */
	public static Map<String, String> convertJSONObjectToMap(JSONObject jsonObject) {
		try {
			ObjectMapper objectMapper = new ObjectMapper();
			JsonNode jsonNode = objectMapper.readTree(jsonObject.toString());
			return objectMapper.convertValue(jsonNode, Map.class);
		} catch (Exception e) {
			e.printStackTrace();
			return null; // Error converting JSONObject to Map
		}
	}

	/**
	 * Any exception, including a malformed IP, yields an empty list instead of a partial one.
	 */
	public static List<HashMap<String, String>> splitRangeIntoChunks(JSONObject configMap) {
		List<HashMap<String, String>> chunks = new ArrayList<>();
		try {
			int chunkSize = NetworkObjectHolder.maxIpPerDiscovery;
			int minMaskBit = NetworkObjectHolder.minMaskBitPerDiscovery;
			String discoveryType = configMap.optString("discover_type");
			String startIp = configMap.optString("from_ip", "");
			String endIp = configMap.optString("to_ip", "");
			// This is built for every type, so a missing maskbit leaves an empty prefix here and
			// a range request is unaffected.
			String cidr = configMap.optString("cidr_start_ip", "") + "/" + configMap.optString("maskbit", "");
			// discover_type 1 is an inclusive from/to range; every other type is treated as a CIDR
			// block.
			if ("1".equals(discoveryType)) {
				long start = ipToLong(startIp);
				long end = ipToLong(endIp);
				for (long chunkStart = start; chunkStart <= end; chunkStart += chunkSize) {
					// min clips the last chunk to end, keeping end inclusive.
					long chunkEnd = Math.min(chunkStart + chunkSize - 1, end);
					HashMap<String, String> chunk = new HashMap<>();
					StringBuilder ipRange = new StringBuilder();
					ipRange.append("FromIP=").append(IPAMUtil.convertLongToIp(chunkStart));
					ipRange.append(", ToIP=").append(IPAMUtil.convertLongToIp(chunkEnd));
					chunk.put("rangeDetails", ipRange.toString());
					chunks.add(chunk);
				}
			} else {
				int maskBit = configMap.optInt("maskbit");
				// A mask at or above the minimum produces no chunks at all. A /22 with a minimum
				// of 24 yields four chunks, each with its network address and netmask 24.
				if (maskBit < minMaskBit) { // calculate only when maskbit is less than minmaskbit
					List<String> cidrRanges = splitCidr(cidr);
					for (String smallCidr : cidrRanges) {
						HashMap<String, String> chunk = new HashMap<>();
						String[] ipParts = smallCidr.split("/");
						StringBuilder ipRange = new StringBuilder();
						ipRange.append("FromIP=").append(ipParts[0]);
						chunk.put("rangeDetails", ipRange.toString());
						// netmask carries the prefix length from the canonical string, not a
						// dotted mask.
						chunk.put("netmask", ipParts[1]);
						chunks.add(chunk);
					}
				}
			}
		
		}catch(Exception e) {
			EUMLog.log("NETWORK", "[DiscoveryUtil] : Exception in finalizeDiscovery");
			e.printStackTrace();
			return new ArrayList<HashMap<String, String>>();
		}
		return chunks;
	}

	public static long ipToLong(String ipAddress) {
		String[] ipParts = ipAddress.split("\\.");
		long result = 0;
		for (int i = 0; i < 4; i++) {
			result |= Long.parseLong(ipParts[i]) << (24 - (8 * i));
		}
		return result;
	}

	public static List<String> splitCidr(String cidr) {
        List<String> result = new ArrayList<>();
        try {
            IPAddressString addrString = new IPAddressString(cidr);
            IPAddress subnet = addrString.getAddress();
            if (subnet == null) return result;
            subnet = subnet.toPrefixBlock();
            IPAddress current = subnet.getLower();
            IPAddress upper = subnet.getUpper();
            int blockPrefixLength = NetworkObjectHolder.minMaskBitPerDiscovery; 
            while (current.compareTo(upper) <= 0) {
				// splitRangeIntoChunks calls this only when the subnet prefix is shorter, so each
				// block lies inside the subnet.
				IPAddress block = current.toPrefixBlock(blockPrefixLength);
                result.add(block.toCanonicalString());
                // Moves to the first address past the current block, so each pass advances by one
                // whole block.
                current = block.incrementBoundary(1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
}
