/*
 * Builds NetFlow discovery results by querying device and interface records, enriching them over
 * SNMP, and caching them in a JSON file under the eum.home conf directory. getNetflowDiscoveryData
 * drives the flow. It picks a router-IP filter from the config map, fetches devices and
 * interfaces, and resolves interface names and speeds through per-device credentials. For general
 * discovery it also merges the records into the cache file and rewrites it. The JSONArray and
 * ArrayList arguments passed between methods are filled in place, so later steps read keys such as
 * credentialId or credentialPresent that earlier steps set. Each public method logs and swallows
 * its own exceptions, returning an empty, partial or null result instead.
 */
package com.talrazo.probe.netflow.util;

import com.talrazo.probe.netflow.config.NetflowDeviceConfig;
import com.talrazo.probe.netflow.config.NetflowModuleConfig;
import com.talrazo.probe.network.config.NetworkAsmDeviceConfig;
import com.talrazo.probe.network.config.NetworkAsmModuleConfig;
import com.talrazo.probe.network.datacollection.NetUtils;
import com.talrazo.probe.network.startup.NetworkObjectHolder;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NetflowDiscoveryHandler {

	/**
	 * Prefix put in front of every log message so that entries from this class can be told apart.
	 */
	protected static String logText="[NetflowDiscoveryHandler] : ";

	/**
	 * Cache file holding lastUpdatedTime, devices and interfaces;
	 * performActionsForGeneralDiscovery reads it and filterAndWriteDataToFile rewrites it.
	 */
	public static final String NETFLOW_DISCOVERY_DATA_FILE_PATH = System.getProperty("eum.home") + File.separator + "conf"+ File.separator + "netflow" + File.separator + "NetflowDiscoveryData.json";

	/**
	 * To generate String for 'where' clause on the basis choice (function overloading)
	 * @param deviceData, ipList
	 * @return String - router_ip IN (ip1, ip2..),  a sample use is in supply netflow details(request)'s query
	 */
	public static String generateRouterIpCondition(JSONArray deviceData) {
		// Passing a null list makes the two-argument form take the deviceData branch.
		return generateRouterIpCondition(deviceData, null);
	}

	public static String generateRouterIpCondition(JSONArray deviceData, List ipList) {
		String retStr=null;
		try {
			// An explicit IP list wins over deviceData, which is then not read at all. Its entries
			// are quoted in place, so the caller's list is changed.
			if(ipList!=null && !ipList.isEmpty()) {
				ipList.replaceAll(ip -> toQuotedLiteral(ip));
				retStr=convertListToQueryString(ipList);
			}
			else {

				List <JSONObject>list=new ArrayList<JSONObject>();

				// Each element must be a JSON object; a non-object element throws, the outer
				// handler catches it and the method returns null.
				for(int i=0;i<deviceData.length();i++) {
					list.add(deviceData.getJSONObject(i));
				}

				List<String>list1=list.stream().map(obj->{
					JSONObject deviceObj=obj;
					String ip="";
					try {
						// A device without deviceip is logged and still quoted, so it adds an
						// entry instead of being skipped.
						ip=deviceObj.getString("deviceip");
					} catch (JSONException je) {
						NetflowLogger.log(logText+"JSONException in generateRouterIpCondition",je);
					}

					return toQuotedLiteral(ip);
				}).collect(Collectors.toList());

				retStr=convertListToQueryString(list1);
			}
		}catch(Exception e) {
			NetflowLogger.log(logText+"Exception in generateRouterIpCondition",e);
		}

		return retStr;
	}

	private static String toQuotedLiteral(Object value) {
		// SQL-style escaping doubles backslashes, then doubles single quotes, and wraps the result
		// in single quotes; for example a'b becomes 'a''b'.
		String str = String.valueOf(value);
		return "'" + str.replace("\\", "\\\\").replace("'", "''") + "'";
	}

	/**
	 * Used for extracting the active device's IPs from the netflow module config
	 * @return list of device IPs
	 */
	public static List<String> extractActiveDeviceIPsFromConfig(){
		List<String>retList = new ArrayList<String>();
		try {
			// Gives an empty list when no device is active or the config lookup fails;
			// performActionsForGeneralDiscovery later appends cached IPs to the returned list.
			List<NetflowDeviceConfig>list = NetflowModuleConfig.getActiveDevicesConfig();
			if(list.size()>0) {
				retList = list.stream().map(item -> item.getDeviceIP()).collect(Collectors.toList());
			}
		} catch (Exception e) {
			NetflowLogger.log(logText+"Exception in extractActiveDeviceIPs",e);
		}

		return retList;
	}

	/**
	 * Used for reading data from NetflowDiscoveryData.json
	 * @return JSONObject containing the data present in the file, empty if unable to read file
	 */
	public static JSONObject readNetflowDiscoveryDataFile() {
		JSONObject retObj = new JSONObject();
		try {
			NetflowLogger.log(logText+"Reading data from NetflowDiscoveryData.json");
			String contents = NetUtils.readFileContents(NETFLOW_DISCOVERY_DATA_FILE_PATH);
			// A missing or empty file yields an empty object, which the has checks in
			// performActionsForGeneralDiscovery treat as no cache.
			if(contents!=null && !contents.isEmpty()) {
				retObj = new JSONObject(contents);
			}
		}catch(Exception e) {
			NetflowLogger.log(logText+"Exception in readNetflowDiscoveryDataFile",e);
			// Any read or parse failure also gives an empty object, so callers never receive null.
			retObj = new JSONObject();
		}

		return retObj;
	}

	/**
	 * Used for writing data to NetflowDiscoveryData.json
	 * @param content that needs to be written into file
	 */
	public static void writeNetflowDiscoveryDataFile(String content) {
		try {
			NetflowLogger.log(logText+"Writing data to NetflowDiscoveryData.json"+" : "+content);
			// The caller passes the complete document with lastUpdatedTime, devices and
			// interfaces.
			NetUtils.writeCollectedData(NETFLOW_DISCOVERY_DATA_FILE_PATH, content);
		} catch (Exception e) {
			NetflowLogger.log(logText+"Exception in writeNetflowDiscoveryDataFile",e);
		}
	}

	/**
	 * Checks whether the data present in NetflowDiscoveryData.json can be used or not based on the configured cache time
	 * @param lastUpdatedTimeStr
	 * @return boolean, true if data can be used
	 */

	public static boolean isDataUsable(String lastUpdatedTimeStr) {
		boolean retBol=false;
		try {
			// The stored value is epoch milliseconds as a string; a non-numeric value throws, is
			// logged, and the data then counts as unusable.
			Long lastUpdatedTime=Long.valueOf(lastUpdatedTimeStr);
			Long diff=System.currentTimeMillis()-lastUpdatedTime;
			// The cache time is scaled by 60*1000, so it is taken in minutes. With 30 the limit is
			// 1,800,000 ms: data written 20 minutes ago (1,200,000 ms) is usable, while data from
			// 31 minutes ago is not. toMillis on a millisecond value leaves it unchanged.
			if(diff<TimeUnit.MILLISECONDS.toMillis(NetworkObjectHolder.netflowDiscoveryDataCacheTime*60*1000)) {
				retBol=true;
			}

		}catch(Exception e) {
			NetflowLogger.log(logText+"Exception in isDataUsable",e);
		}
		NetflowLogger.log(logText+"NetflowDiscoveryData isUsable : "+retBol);
		return retBol;
	}

	/**
	 * Converts JSONArray to List of JSONObject
	 * @param arr
	 */
	public static List<JSONObject> convertJsArrToList(JSONArray arr) {
		List<JSONObject> retList = null;
		try {
			// The list is created before the loop. An element that is not an object leaves the
			// entries read so far, and a null array leaves the list empty instead of null.
			retList = new ArrayList<JSONObject>();
			for(int i=0;i<arr.length();i++) {
				retList.add(arr.getJSONObject(i));
			}
		}catch(Exception e) {
			NetflowLogger.log(logText+"Exception in convertJsArrToList",e);
		}

		return retList;
	}

	/**
	 * Converts List of JSONObject to JSONArray
	 * @param list
	 */
	public static JSONArray convertListToJsArr(Collection<JSONObject> list) {
		JSONArray retArr = null;
		try {
			// Returns null if construction fails.
			retArr = new JSONArray(list);
		}catch(Exception e) {
			NetflowLogger.log(logText+"Exception in convertListToJsArr",e);
		}

		return retArr;
	}
	/**
	 * This function is used for joining multiple JSONArrays into a single array
	 * @param jsonArrays are array of type JSONArray which stores JSONObject
	 * @return JSONArray with JSONobjects from all arrays
	 */
	public static JSONArray joinJSONArrays(JSONArray ... jsonArrays) {
		JSONArray retArr = new JSONArray();
		try {
			// Arrays are copied in argument order, so objects from earlier arrays come first;
			// copying stops at the first failure and keeps what was already added.
			for(int i=0;i<jsonArrays.length;i++) {
				for(int j=0;j<jsonArrays[i].length();j++) {
					retArr.put(jsonArrays[i].getJSONObject(j));
				}
			}
		}catch(Exception e) {
			NetflowLogger.log(logText+"Exception in joinJSONArrays",e);
		}

		return retArr;
	}

	/**
	 * To convert list to a string, used for creating params list from an array of ips.
	 * @param list
	 */
	public static String convertListToQueryString(List<String>list) {
		String retStr=null;
		try {
			retStr=(list.toString().replace("[","(").replace("]",")"));
		}catch(Exception e) {
			NetflowLogger.log(logText+"Exception in convertListToQueryString",e);
		}

		return retStr;
	}


	/**
	 * Used to perform actions for general discovery. This is used for appending/updating data in NetflowDiscoveryData.json, so that data can be used for upcoming discoveries for time period based on cache value
	 * @param devices
	 * @param interfaces
	 * @return String which is used for appending in supply netflow details params
	 */
	public static String performActionsForGeneralDiscovery(JSONArray devices, JSONArray interfaces) {
		String retStr=null;
		try {
			// Starts from the IPs of active configured devices; cached devices with those IPs are
			// skipped, so they are fetched fresh.
			List<String> listOfIPs=extractActiveDeviceIPsFromConfig();
			JSONObject data = readNetflowDiscoveryDataFile(); // reading data from json to be used for current fetch
			// All three keys must be present, otherwise the cache is ignored and only the
			// configured IPs are used.
			if(data.has("lastUpdatedTime") && data.has("devices") && data.has("interfaces")) {
				boolean dataUsable=isDataUsable(data.getString("lastUpdatedTime"));
				if(dataUsable) {
					NetflowLogger.log(logText+"Data from NetflowDiscoveryData.json can be used");
					JSONArray devices_temp = data.getJSONArray("devices");
					JSONArray interfaces_temp =  data.getJSONArray("interfaces");

					// Cached devices are added only when both cached arrays are non-empty.
					if(devices_temp.length()>0 && interfaces_temp.length()>0) {
						for(int i=0;i<devices_temp.length();i++) {
							JSONObject deviceObj=devices_temp.getJSONObject(i);
							String ip = deviceObj.getString("router_ip");
							// Adding the IP to listOfIPs also stops a device that repeats in the
							// cache from being added twice. Its interfaces are found by scanning
							// every cached interface for the same router_ip. The device and its
							// interfaces then go into the caller's arrays.
							if(!listOfIPs.contains(ip)){
								listOfIPs.add(ip);
								devices.put(deviceObj);
								for(int j=0;j<interfaces_temp.length();j++) {
									JSONObject interfaceObj = interfaces_temp.getJSONObject(j);
									String intfIP = interfaceObj.getString("router_ip");
									if(intfIP.equals(ip)) {
										interfaces.put(interfaceObj);
									}	
								}
							}
						}
					}
				}	
			}

			if(listOfIPs.size()>0) {
				List<String> listOfIPs_temp=listOfIPs.stream().map(obj->toQuotedLiteral(obj)).collect(Collectors.toList());
				retStr=convertListToQueryString(listOfIPs_temp);
			}
		}catch(Exception e) {
			NetflowLogger.log(logText+"Exception in performActionsForGeneralDiscovery",e);
		}
		return retStr;
	}

	/**
	 * To filter new data fetched and append to NetflowDiscoveryData.json
	 * @param nFADeviceList
	 * @param nFAInterfaceList
	 * @param devices
	 * @param interfaces
	 */
	public static void filterAndWriteDataToFile(ArrayList<JSONObject> nFADeviceList, ArrayList<JSONObject>nFAInterfaceList, JSONArray devices, JSONArray interfaces) {
		try {	
			// Must run after fetchInterfaceNames, which sets credentialId and credentialName on
			// devices and credentialPresent on interfaces; only records carrying those keys are
			// cached.
			if(nFADeviceList.size()>0) {
				ArrayList<JSONObject>NFADeviceList_temp = (ArrayList) nFADeviceList.stream().filter(obj -> obj.has("credentialId")&&obj.has("credentialName")).
						collect(Collectors.toList());
				
				ArrayList<JSONObject>NFAInterfaceList_temp = (ArrayList) nFAInterfaceList.stream().filter(obj -> obj.has("credentialPresent")).
						collect(Collectors.toList());
				
				if(NFADeviceList_temp.size()>0 && NFAInterfaceList_temp.size()>0) {
					NetflowLogger.log(logText+"Writing data to file as new device(s) with interface names was fetched.");
					JSONObject jObj = new JSONObject();
					// The written file holds the devices and interfaces passed in (the cached ones
					// merged earlier) followed by the new ones. The timestamp is reset, so the
					// whole set counts as usable for another cache period.
					jObj.put("lastUpdatedTime",String.valueOf(System.currentTimeMillis()));
					jObj.put("devices",joinJSONArrays(devices,convertListToJsArr(NFADeviceList_temp)));
					jObj.put("interfaces",joinJSONArrays(interfaces,convertListToJsArr(NFAInterfaceList_temp)));
					writeNetflowDiscoveryDataFile(jObj.toString());
				}else {
					NetflowLogger.log(logText+"Not writing data to file as NO new device(s) with interface names was fetched.");
				}
			}
			else {
				NetflowLogger.log(logText+"Not writing data to file as no new device was fetched.");
			}
		}catch(Exception e) {
			NetflowLogger.log(logText+"Exception in writeDataToFile",e);
		}
	}

	/**
	 * To fetch interface names from Snmp profile
	 * @param nfaDeviceList
	 * @param nfaInterfaceList
	 * @param arr
	 * @param isGeneralDiscovery
	 * @param isAutoDiscovery
	 */
	public static void fetchInterfaceNames(ArrayList<JSONObject>nfaDeviceList, ArrayList<JSONObject>nfaInterfaceList,JSONArray arr, boolean isGeneralDiscovery, boolean isAutoDiscovery) {
		try {
			// The map from device IP to SNMP result is built first because updateInterfaceDetails
			// looks up each interface by its router_ip.
			JSONObject devSnmpGetMap = generateDeviceIPtoSnmpResultMap(nfaDeviceList, arr, isGeneralDiscovery, null, isAutoDiscovery);
			updateInterfaceDetails(nfaInterfaceList, devSnmpGetMap);
		}catch(Exception e) {
			NetflowLogger.log(logText+"Exception in fetchInterfaceNames",e);
		}
	}

	/**
	 * To generate a map which has the device ip as key and interface details as value.
	 * @param nfaDeviceList
	 * @param isGeneralDiscovery
	 */
	public static JSONObject generateDeviceIPtoSnmpResultMap(ArrayList<JSONObject> nfaDeviceList,JSONArray arr, boolean isGeneralDiscovery, String monitorID, Boolean isAutoDiscovery) {
		JSONObject devSnmpGetMap = new JSONObject();
		try {
			// Devices are processed in parallel. Each task writes only to its own device object
			// and adds to the shared map under a lock.
			nfaDeviceList.parallelStream().forEach(deviceObj -> { 
			    try {
			        // router_ip is preferred, with IP as the fallback for device objects shaped
			        // differently.
			        String routerIp = deviceObj.optString("router_ip", deviceObj.optString("IP"));
			        JSONArray credArr = arr;
			        // Outside general discovery, arr holds deviceData entries, and the credential
			        // of the entry whose deviceip matches is used; with several matches, the last
			        // one wins.
			        if(!(isGeneralDiscovery)){
			            for(int j = 0; j < arr.length(); j++) {
			                JSONObject jObj = arr.getJSONObject(j);
			                if(jObj.getString("deviceip").equals(routerIp)) {
			                    credArr = new JSONArray();
			                    credArr.put(jObj.get("credential"));
			                }
			            }
			        }
			        // Auto discovery first tries the credential named in the device's ASM config.
			        // On success the device is done; otherwise credArr falls back to the full arr
			        // and is tried below.
			        if(isAutoDiscovery) {
			            NetworkAsmDeviceConfig deviceConfig = NetworkAsmModuleConfig.getDeviceConfigByDeviceName(routerIp);
			            if(deviceConfig != null){
			                credArr = new JSONArray();
			                String credName = deviceConfig.getCredential();
			                if(credName != null && !credName.isEmpty() && NetworkAsmModuleConfig.getSnmpCredentialsMap().get(credName) != null) {
			                    credArr.put(NetworkAsmModuleConfig.getSnmpCredentialsMap().get(credName));
			                    if(fetchAndProcessInterfaceDetails(routerIp, monitorID, credArr, devSnmpGetMap, deviceObj)) {
			                        return;
			                    }
			                }
			                credArr = arr;
			            } else {
			                credArr = arr;
			            }
			        }
			        // An empty credential list skips the device, which then gets no map entry, and
			        // its interfaces are left unmarked.
			        if (!credArr.isEmpty()) {
			            fetchAndProcessInterfaceDetails(routerIp, monitorID, credArr, devSnmpGetMap, deviceObj);
			        }
			    }catch(Exception e1) {
			        NetflowLogger.log(logText+"Exception in generateDeviceIPtoSnmpResultMap while processing object : "+deviceObj,e1);
			    }
			});
		}catch(Exception e) {
			NetflowLogger.log(logText+"Exception in generateDeviceIPtoSnmpResultMap",e);
		}
		return devSnmpGetMap;
	}
	
	private static boolean fetchAndProcessInterfaceDetails(String routerIp, String monitorID, JSONArray credArr, JSONObject devSnmpGetMap, JSONObject deviceObj) {
	    // Returns true only when the fetcher reports success. The credential that worked is
	    // recorded on the device, and filterAndWriteDataToFile later uses it to decide what to
	    // cache.
	    NetflowInterfaceDetailsFetcher interfaceDetailsFetcher = new NetflowInterfaceDetailsFetcher(routerIp, monitorID, credArr);
	    JSONObject temp = interfaceDetailsFetcher.fetchInterfaceDetails();
	    if(interfaceDetailsFetcher.isInterfaceDetailsFetched()) {
	        // shared map is filled from a parallel stream
	        synchronized (devSnmpGetMap) {
	            devSnmpGetMap.put(routerIp, temp);
	        }
	        deviceObj.put("credentialName", interfaceDetailsFetcher.getSuccessCredName());
	        deviceObj.put("credentialId", interfaceDetailsFetcher.getSuccessCredId());
	        return true;
	    }
	    return false;
	}

	/**
	 * To update interface names and speeds in netflowInterfaceList
	 * @param nfaInterfaceList
	 * @param devSnmpGetMap
	 */
	public static void updateInterfaceDetails(ArrayList<JSONObject> nfaInterfaceList, JSONObject devSnmpGetMap) {
		try {
			nfaInterfaceList.stream().forEach(interfaceObj -> {
				try {
					String intf_index=interfaceObj.getString("interface_index");
					String router_ip = interfaceObj.getString("router_ip");
					// Interfaces whose device has no SNMP result keep their names and speeds and
					// get no credentialPresent key.
					if(devSnmpGetMap.has(router_ip)) {
						JSONObject snmpResult=devSnmpGetMap.getJSONObject(router_ip);
						JSONObject ifNames =  snmpResult.optJSONObject("name");
						JSONObject ifSpeeds =  snmpResult.optJSONObject("speed");
						
						if(ifNames!=null && ifNames.has(intf_index)) {
							String newIfName=ifNames.getString(intf_index);
							interfaceObj.put("link_name", newIfName);
							NetflowLogger.log(logText+"interfaceObj : "+"router_ip : "+router_ip+" interface index : "+intf_index+" link_name :"+interfaceObj.getString("link_name"));	
						}
						if(ifSpeeds!=null && ifSpeeds.has(intf_index)) {
							// IN and OUT both take the single speed value for the index; the
							// default speed is only the optString fallback.
							interfaceObj.put("IN", ifSpeeds.optString(intf_index, NetflowConstants.INTERFACE_DEFAULT_SPEED.toString()));
							interfaceObj.put("OUT", ifSpeeds.optString(intf_index, NetflowConstants.INTERFACE_DEFAULT_SPEED.toString()));
							
							NetflowLogger.log(logText+"interfaceObj : "+"router_ip : "+router_ip+" interface index : "+intf_index+" in_speed :"+interfaceObj.getString("IN")+" out_speed : "+interfaceObj.getString("OUT"));
						}
						// Set whenever the device had an SNMP result, even if this interface index
						// was not in it.
						interfaceObj.put("credentialPresent", true);
					}
				}catch(Exception e1) {
					NetflowLogger.log(logText+"Exception in updating interface names for interface object : "+interfaceObj,e1);
				}
			});
		}catch(Exception e) {
			NetflowLogger.log(logText+"Exception in updateInterfaceNames",e);
		}
	}

	public static JSONObject getNetflowDiscoveryData(Map<String, String> confugMap) {
		// Defaults to non-auto discovery with no device filter.
		return getNetflowDiscoveryData(confugMap,false,null);
	}

	/**
	 * This function is used for fetching data from supply "Netflow Device" details and "Netflow Interface" details API's
	 * @return JSONObject with Netflow Devices and Interfaces present on PLUS
	 */
	public static JSONObject getNetflowDiscoveryData(Map<String, String> configMap, Boolean isAutoDiscovery, List<String> filteredDevices) {
		JSONObject dataToSend = new JSONObject();
		try {
			NetflowAPIClient client=new NetflowAPIClient();
			JSONArray devices = new JSONArray();
			JSONArray interfaces = new JSONArray();
			JSONArray arr = new JSONArray();
			boolean isGeneralDiscovery=false;
			String routerIpCondition=null;
			boolean include = isAutoDiscovery;
			// The order of these checks matters. credentialList starts general discovery and loads
			// the cache, deviceData then replaces arr and the IP filter and forces include, and a
			// non-empty filteredDevices replaces the filter last.
			if (configMap.containsKey("credentialList"))
			{
			    arr = new JSONArray(configMap.get("credentialList").toString());
			    isGeneralDiscovery = true;
			    routerIpCondition = performActionsForGeneralDiscovery(devices, interfaces);
			}
			if(configMap.containsKey("deviceData")) {
				arr = new JSONArray(configMap.get("deviceData").toString());
				routerIpCondition = generateRouterIpCondition(arr);
				include = true;
			}

			if(filteredDevices != null && !filteredDevices.isEmpty()){
			    routerIpCondition = generateRouterIpCondition(null,filteredDevices);
			}

			NetflowLogger.log(logText+"[Netflow] : routerIpCondition : "+routerIpCondition);
			// The same condition and include flag are used for both queries, so devices and
			// interfaces cover the same routers.
			ArrayList<JSONObject>NFADeviceList = (ArrayList)convertJsArrToList(NetflowUtil.getNetflowDevices(client, routerIpCondition, include));	
			ArrayList<JSONObject>NFAInterfaceList = (ArrayList)convertJsArrToList(NetflowUtil.getNetflowInterfaces(client, routerIpCondition, include));
			
			// When auto discovery is disabled, the SNMP lookup is skipped, so no device gets
			// credential keys and no interface is marked.
			if(isAutoDiscovery && NetworkObjectHolder.isAutoNetflowDiscoveryDisabled){
			    NetflowLogger.log(logText + "Auto Netflow Discovery is disabled. Hence not updating interfaces names");
			} else {
			    fetchInterfaceNames(NFADeviceList,NFAInterfaceList,arr,isGeneralDiscovery, isAutoDiscovery);
			}
			// Cache writing happens after the name lookup so that the credential keys are present.
			if(isGeneralDiscovery)
				filterAndWriteDataToFile(NFADeviceList, NFAInterfaceList, devices, interfaces);

			if(isAutoDiscovery){
			      updateFlowReceivedTime(NFADeviceList, client);
			}
			// Cached records merged by performActionsForGeneralDiscovery come first, followed by
			// the freshly fetched ones.
			devices =joinJSONArrays(devices,convertListToJsArr(NFADeviceList));
			interfaces=joinJSONArrays(interfaces,convertListToJsArr(NFAInterfaceList));
			dataToSend.put("devices", devices);
			dataToSend.put("interfaces", interfaces);																 
		}catch(Exception e) {
			NetflowLogger.log(logText+"[Netflow] : Exception occured while sending netflow data to plus");
			// On failure the returned object may be empty or hold only devices.
			e.printStackTrace();
		}

		return dataToSend;
	}
	
	
	public static void updateFlowReceivedTime(ArrayList<JSONObject> nfaDeviceList, NetflowAPIClient client){
	    try {
	        // Runs one query per device in sequence, keyed by the integer router_id. Only the
	        // first returned row supplies collection_time and flow_count, and a device with no
	        // rows is left unchanged.
	        nfaDeviceList.forEach(interfaceObj -> {
	            try {
	                Integer rID = interfaceObj.getInt("router_id");
	                String nfaDevicesResult=client.submitQuery(NetflowUtil.getLastReceivedFlowQuery(rID));
	                JSONArray flowDetails = NetflowAPIClient.parseQueryResult(nfaDevicesResult);
	                if(flowDetails != null && !flowDetails.isEmpty()){
	                    interfaceObj.put("flowReceivedTime", flowDetails.getJSONObject(0).get("collection_time"));
	                    interfaceObj.put("flowCount", flowDetails.getJSONObject(0).get("flow_count"));
	                }
	            } catch (Exception e1) {
	                NetflowLogger.log(logText + "Exception in updating interface flowReceivedTime AND flowCount for interface object : " + interfaceObj, e1);
	            }
	        });
	    } catch (Exception e) {
	        NetflowLogger.log(logText + "Exception in updateFlowReceivedTime", e);
	    }
	}
}
