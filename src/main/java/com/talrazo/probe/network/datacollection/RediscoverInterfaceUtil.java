/*
 * Re-discovers a device's interfaces through RestAPIClient and brings the server-side interface
 * objects in line with them. startDiscovery fetches the device's current interface data once and
 * passes it through three steps in order. First, fillInterfaceStatusMap records each ifIndex's
 * status flag. Next, removeDuplicateInterfacesInOPM keeps one managed object per ifIndex. Then
 * discoverAndSyncInterfacesInOPM pushes new or modified interfaces and records their admin and
 * oper status. When sendInterfacesToPlus is set, sendAllInterfacesDataToPlus reads the maps those
 * steps filled and reports a per-interface summary through NetUtils. The data arrives either as an
 * object keyed by index or as an array, depending on client.isApiResponseChangedOPM, and each step
 * branches on that flag.
 */
package com.talrazo.probe.network.datacollection;

import com.manageengine.eum.util.EUMLog;
import com.talrazo.probe.network.datacollection.data.DCUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class RediscoverInterfaceUtil {

	private String deviceIP = null;
	private String deviceName = null;
	private boolean sendInterfacesToPlus = false;
	/**
	 * Chosen by DCUtil according to isMigration; when it is null, duplicate removal is skipped
	 * entirely.
	 */
	String ifhcrawTableName = null;
	/**
	 * Maps ifIndex to the ifStatusFlag from the current data. It stays empty if parsing failed,
	 * and sendAllInterfacesDataToPlus reads that as the device being down.
	 */
	private HashMap<Integer,Integer> interfacesStatusMap = new HashMap<Integer, Integer>();
	/**
	 * Filled during the sync step and preferred over the status values in the interface list when
	 * building the summary.
	 */
	private HashMap<Integer, Integer> currentInterfaceAdminStatusMap = new HashMap<>();
	private HashMap<Integer, Integer> currentInterfaceOperStatusMap = new HashMap<>();
	/**
	 * Lists the fields an interface record must carry before it is sent for update; it is built
	 * once in the constructor.
	 */
	private ArrayList<String> interfaceUpdateKeys = new ArrayList<String>();
	private boolean isMigration = false;
	/**
	 * Replaced by the migration constructor before any other member reads it.
	 */
	private RestAPIClient client = new RestAPIClient(10);

	/**
	 * Values that appear in the data's ifStatusFlag field. Only NEW and MODIFIED trigger an update
	 * here, and NEW also makes the interface unmanaged.
	 */
	private final static Integer REDISCOVER_INTERFACE_STATUS_NO_CHANGE = 1;
	private final static Integer REDISCOVER_INTERFACE_STATUS_DELETED_FROM_DEVICE = 2;
	private final static Integer REDISCOVER_INTERFACE_STATUS_REMOVED_BY_USER = 3;
	private final static Integer REDISCOVER_INTERFACE_STATUS_NEW = 4;
	private final static Integer REDISCOVER_INTERFACE_STATUS_MODIFIED = 5;
	
	public RediscoverInterfaceUtil(String deviceIP, String deviceName, boolean sendInterfacesToPlus) {
		this(deviceIP, deviceName, sendInterfacesToPlus, false);
	}
	
	/**
	 * The client must be swapped before fillRequiredInterfaceUpdateAPIKeys runs, because the key
	 * list depends on the active client's isApiResponseChangedOPM.
	 */
	public RediscoverInterfaceUtil(String deviceIP, String deviceName, boolean sendInterfacesToPlus, boolean isMigration) {
		if(isMigration) {
			this.isMigration = isMigration;
			client = new RestAPIClient(5);
		}
		this.deviceIP = deviceIP;
		this.deviceName = deviceName;
		this.sendInterfacesToPlus = sendInterfacesToPlus;
		this.ifhcrawTableName = DCUtil.getIfHCRawTableName(this.isMigration);
		fillRequiredInterfaceUpdateAPIKeys();
	}
	
	/**
	 * Returns false only when no interface data comes back or when sending to the server reports
	 * the device down; otherwise it returns true, even if individual steps logged errors.
	 */
	public boolean startDiscovery() {
		String currentInterfaceData = client.getAllInterfaceForDevice(deviceName);
		// A null or empty response is treated as the device being unreachable, and nothing is
		// changed.
		if(currentInterfaceData != null && !currentInterfaceData.equals("")) {
			fillInterfaceStatusMap(currentInterfaceData);
			// Duplicates are removed before the sync, so updates apply to the surviving object for
			// each index.
			removeDuplicateInterfacesInOPM();
			discoverAndSyncInterfacesInOPM(currentInterfaceData);
			if(sendInterfacesToPlus) {
				return sendAllInterfacesDataToPlus();
			}
			return true;
		}else {
			EUMLog.log("NETWORK", "[Rediscover Interfaces] : No response received for get all interfaces in device :"+ deviceIP + " device is down stopping rediscover interface process");
			return false;
		}
	}

	/**
	 * For every interface index having more than one MOID in OPM, keeps the most recently polled one
	 * and deletes the rest.
	 */
	private void removeDuplicateInterfacesInOPM() {
		try {
			if(ifhcrawTableName == null){
				return;
			}
			// Doubling single quotes keeps a name such as a'b valid inside the SQL literal as
			// a''b.
			String escapedDeviceName = String.valueOf(deviceName).replace("'", "''");
			// Matches every interface named IF-<device>-..., joined with its managed object to get
			// the moid.
			String interfaceResult = client.submitQuery("SELECT ifindex, moid, issubinterface  FROM snmpinterface inner join managedobject ON snmpinterface.name=managedobject.name WHERE snmpinterface.NAME LIKE 'IF-" + escapedDeviceName+"-%'");
			JSONArray interfacesResultArray = RestAPIClient.parseQueryResult(interfaceResult, isMigration);
			HashMap<Integer,ArrayList<Integer>> duplicateInterfaceIndexToMoidMap = new HashMap<Integer, ArrayList<Integer>>();
			for(int i = 0;i < interfacesResultArray.length();i++) {
				JSONObject interfaceObject =  interfacesResultArray.getJSONObject(i);
				try {
					String isSubInterface = interfaceObject.getString("issubinterface");
					// Sub-interfaces are left out so they are never counted as duplicates of a
					// physical interface index.
					if(!"true".equals(isSubInterface)) {
						Integer interfaceIndex = interfaceObject.getInt("ifindex");
						Integer interfaceMOID = interfaceObject.getInt("moid");
						if(!duplicateInterfaceIndexToMoidMap.containsKey(interfaceIndex)) {
							duplicateInterfaceIndexToMoidMap.put(interfaceIndex, new ArrayList<Integer>());
						}
						duplicateInterfaceIndexToMoidMap.get(interfaceIndex).add(interfaceMOID);
					}
				}catch(Exception e) {
					EUMLog.log("NETWORK", "[Rediscover Interfaces] : Exception while getting duplicate interface MOID's for interface :"+interfaceObject+ e.getMessage());
					e.printStackTrace();
				}
			}
			// Only an index that maps to two or more moids is treated as duplicated.
			for(Map.Entry<Integer, ArrayList<Integer>> entry : duplicateInterfaceIndexToMoidMap.entrySet()) {
				if(entry.getValue().size() > 1) {
					try {
						ArrayList<Integer> moidList = entry.getValue();
						// Builds an SQL IN list; for moids 12, 15 and 20 the result is (12,15,20).
						StringBuilder Moids = new StringBuilder();
						for(int i =0;i < moidList.size();i++) {
							if(i == 0) {
								Moids.append("(");
							}
							Moids.append(moidList.get(i));
							if(i != moidList.size()-1) {
								Moids.append(",");
							}else {
								Moids.append(")");
							}
						}
						
						// The moid with the newest collection time in the raw traffic table is
						// kept as the one being polled.
						String timeresult = client.submitQuery("SELECT id, collectiontime FROM "+ ifhcrawTableName +" WHERE id IN "+Moids+" ORDER BY collectiontime desc limit 1");
						JSONArray timeResultArray = RestAPIClient.parseQueryResult(timeresult, isMigration);
						// If none of the duplicates has polled data, all of them are kept.
						if(timeResultArray.length() == 0) {
							continue;
						}
						Integer pollingInterfaceMOID = timeResultArray.getJSONObject(0).getInt("id");
						EUMLog.log("NETWORK", "[Rediscover Interfaces] : Duplicate interfaces Present in OPM for IFINDEX: "+entry.getKey());
						EUMLog.log("NETWORK", "[Rediscover Interfaces] : Polling Interface Moid for index "+entry.getKey()+" is " +pollingInterfaceMOID +" deleting other duplicates");
						for(int i =0;i < moidList.size();i++) {
							if(!pollingInterfaceMOID.equals(moidList.get(i))) {
								// The delete target name is rebuilt from the device name and the
								// moid being removed.
								String interfaceName = "IF-"+deviceName + "-" + moidList.get(i).toString();
								EUMLog.log("NETWORK", "[Rediscover Interfaces] : deleting duplicate interface: "+interfaceName);
								client.deleteInterface(interfaceName);
							}
						}
					}catch(Exception e) {
						EUMLog.log("NETWORK", "[Rediscover Interfaces] : Exception in while fetching polling interface moid for index : "+entry.getKey() + e.getMessage());
						e.printStackTrace();
					}
				}
			}
		}catch(Exception e) {
			EUMLog.log("NETWORK", "[Rediscover Interfaces] : Exception in delelting duplicate interfaces in OPM for device : "+deviceIP+e.getMessage());
			e.printStackTrace();
		}
	}


	private void discoverAndSyncInterfacesInOPM(String currentInterfaceData) {
		try {
			JSONObject modifiedInterfaces = new JSONObject();
			JSONArray interfaceIds = new JSONArray();
			// In the older format the data is an object whose keys are ifIndex values; otherwise
			// it is an array of interface records.
			if(!client.isApiResponseChangedOPM){
				JSONObject currentInterfaceDataObject = new JSONObject(currentInterfaceData);
				// Accepted interfaces are renumbered from 1, so the update payload has keys "1",
				// "2" and so on, with no gaps where records were rejected.
				int JSONIndex = 1;
				HashSet<Integer> processedInterfaces = new HashSet<Integer>();
				for(int i = 0;i < currentInterfaceDataObject.names().length();i++) {
					String key = currentInterfaceDataObject.names().getString(i);
					try {
						JSONObject interfaceData = currentInterfaceDataObject.getJSONObject(key);
						Integer interfaceIndex = interfaceData.getInt("IFINDEX");
						Integer interfaceStatusFlag = interfaceData.getInt("ifStatusFlag");
						currentInterfaceAdminStatusMap.put(interfaceIndex, interfaceData.optInt("AdminStatus"));
						currentInterfaceOperStatusMap.put(interfaceIndex, interfaceData.optInt("OperStatus"));
						if(interfaceStatusFlag.equals(REDISCOVER_INTERFACE_STATUS_NEW) || interfaceStatusFlag.equals(REDISCOVER_INTERFACE_STATUS_MODIFIED)) {
							String interfaceStatus = interfaceStatusFlag.equals(REDISCOVER_INTERFACE_STATUS_NEW) ? "NEW" : "MODIFIED";
							EUMLog.log("NETWORK", interfaceStatus+" interface in device: "+deviceIP + " Interface details: "+interfaceData);
							JSONObject parsedInterfaceData = new JSONObject();
							ArrayList<String> missingKeys = new ArrayList<String>();
							// An interface is sent only when every required key is present. The
							// whole record is then added, not the filtered copy.
							for(int j =0;j < interfaceUpdateKeys.size();j++) {
								String requiredKey = interfaceUpdateKeys.get(j);
								if(interfaceData.has(requiredKey)) {
									parsedInterfaceData.put(requiredKey, interfaceData.get(requiredKey));
								}else {
									missingKeys.add(requiredKey);
								}
							}
							if(missingKeys.isEmpty()) {
								modifiedInterfaces.put(String.valueOf(JSONIndex), interfaceData);
								JSONIndex++;
							}else {
								EUMLog.log("NETWORK", "[Rediscover Interfaces] : WARNING required Keys missing in interface index: "+interfaceIndex+" not updating this interface in OPM missing keys are: "+missingKeys);
							}
						}
						processedInterfaces.add(interfaceIndex);
					}catch(Exception e) {
						EUMLog.log("NETWORK", "Exception occured while syncing changes for interface : "+currentInterfaceDataObject);
					}
				}
			}else{
				JSONArray currentInterfaceDataArray = new JSONArray(currentInterfaceData);
				// Same numbering as the object branch: accepted records get consecutive keys
				// starting at 1.
				int JSONIndex = 1;
				HashSet<Integer> processedInterfaces = new HashSet<Integer>();
				for(int i = 0;i < currentInterfaceDataArray.length();i++) {
					JSONObject interfaceData = currentInterfaceDataArray.getJSONObject(i);
					try {
						Integer interfaceIndex = interfaceData.getInt("IFINDEX");
						Integer interfaceStatusFlag = interfaceData.getInt("ifStatusFlag");
						// Read for every record, so a record without an id fails here and is
						// skipped even on servers that take full data.
						Integer interfaceId = interfaceData.getInt("id");
						currentInterfaceAdminStatusMap.put(interfaceIndex, interfaceData.optInt("AdminStatus"));
						currentInterfaceOperStatusMap.put(interfaceIndex, interfaceData.optInt("OperStatus"));
						if(interfaceStatusFlag.equals(REDISCOVER_INTERFACE_STATUS_NEW) || interfaceStatusFlag.equals(REDISCOVER_INTERFACE_STATUS_MODIFIED)) {
							String interfaceStatus = interfaceStatusFlag.equals(REDISCOVER_INTERFACE_STATUS_NEW) ? "NEW" : "MODIFIED";
							// OPM 12.6 takes only the interface ids; older versions take the full interface data
							if(client.isOPMVersion126) {
								// Ids are collected as strings; the update payload becomes a JSON
								// array of them.
								interfaceIds.put(interfaceId.toString());
							}
							else {
								JSONObject parsedInterfaceData = new JSONObject();
								ArrayList<String> missingKeys = new ArrayList<String>();
								for(int j =0;j < interfaceUpdateKeys.size();j++) {
									String requiredKey = interfaceUpdateKeys.get(j);
									if(interfaceData.has(requiredKey)) {
										parsedInterfaceData.put(requiredKey, interfaceData.get(requiredKey));
									}else {
										missingKeys.add(requiredKey);
									}
								}
								if(missingKeys.isEmpty()) {
									modifiedInterfaces.put(String.valueOf(JSONIndex), interfaceData);
									JSONIndex++;
								}else {
									EUMLog.log("NETWORK", "[Rediscover Interfaces] : WARNING required Keys missing in interface index: "+interfaceIndex+" not updating this interface in OPM missing keys are: "+missingKeys);
								}
							}
						}
						processedInterfaces.add(interfaceIndex);
					}catch(Exception e) {
						EUMLog.log("NETWORK", "Exception occured while syncing changes for interface: "+interfaceData);
					}
				}
			}
			
			// param stays null when nothing is new or modified, so no update request is made.
			String param = null;
			if(client.isOPMVersion126){
				if(interfaceIds.length() > 0) {
					param = interfaceIds.toString();
				}
			}else if (modifiedInterfaces.length() > 0) {
				param = modifiedInterfaces.toString();
			}
			if(param != null) {
				String updateResponse = client.updateDeviceInterfaces(deviceName, param);
				EUMLog.log("NETWORK", "[Rediscover Interfaces] "+deviceIP+" Interface update response from OPM is: "+updateResponse);
			}
		}catch(Exception e) {
			EUMLog.log("NETWORK", "[WMS NETOWRKMESSAGE PROCESSOR] : Exception occured during syncing the interface names of device "+deviceIP);
			e.printStackTrace();
		}
	}


	private boolean sendAllInterfacesDataToPlus() {
		try {
			JSONArray interfacesArr = client.getInterfacesList(deviceName);
			JSONArray interfacesToReturn = new JSONArray();
			EUMLog.log("NETWORK", "[Rediscover Interfaces] : Interface Status Map is" + interfacesStatusMap);
			EUMLog.log("NETWORK", "[Rediscover Interfaces] : interfaces" + interfacesArr);
			// A non-empty list with an empty status map means the current data could not be read,
			// so nothing is sent and false is returned.
			if(interfacesArr.length() != 0 && interfacesStatusMap.isEmpty()) {
				EUMLog.log("NETWORK","[Rediscover Interfaces] : Not sending any data to server as" + deviceIP + " is down");
				return false;
			}
			for(int i = 0;i < interfacesArr.length();i++) {
				JSONObject interfaceObj = interfacesArr.getJSONObject(i);
				try {
					String interfaceName = interfaceObj.getString("name");
					Integer interfaceIndex = interfaceObj.getInt("ifIndex");
					// Newly found interfaces are switched to unmanaged before their summary is
					// read.
					if(interfacesStatusMap.containsKey(interfaceIndex) && interfacesStatusMap.get(interfaceIndex).equals(REDISCOVER_INTERFACE_STATUS_NEW)) {
						Map<String,String> SuspendConfigMap = new HashMap<String, String>();
						SuspendConfigMap.put("name", interfaceName);
						SuspendConfigMap.put("manage", "false");
						client.setManaged(SuspendConfigMap);
					}
					JSONObject interfaceSummary = new JSONObject(client.getInterfaceSummary(interfaceName));
					JSONObject interfaceData = new JSONObject();
					interfaceData.put("ifIndex", interfaceIndex);
					interfaceData.put("interfaceName", interfaceName);
					interfaceData.put("ifType", interfaceObj.get("ifType"));
					interfaceData.put("displayName", interfaceObj.get("displayName"));
					interfaceData.put("trimmedDisplayName", interfaceObj.get("trimmedDispName"));
					interfaceData.put("category", interfaceSummary.opt("category"));
					if(interfaceSummary.has("IntfIpaddress")) {
						interfaceData.put("ip", interfaceSummary.get("IntfIpaddress"));
					}
					if(interfaceSummary.has("ifPhysAddr")) {
						interfaceData.put("physicalAddress", interfaceSummary.get("ifPhysAddr"));
					}
					// The counter width is 32 if the trafficCounter text contains "32" anywhere,
					// and 64 otherwise; for example "32 bit" gives 32.
					interfaceData.put("trafficCounter", interfaceSummary.get("trafficCounter").toString().indexOf("32") != -1 ? 32 : 64);
					interfaceData.put("inSpeed", interfaceObj.opt("inSpeed"));
					interfaceData.put("outSpeed", interfaceObj.opt("outSpeed"));
					interfaceData.put("ifName", interfaceObj.opt("displayName"));
					interfaceData.put("typeIdDesc", interfaceSummary.opt("typeIdDescr"));
					interfaceData.put("systemDesc", interfaceSummary.opt("desc"));
					// Status from the fresh device data wins; the list's own ifOperStatus or
					// ifAdminStatus is used only when that index was not seen.
					interfaceData.put("operStatus", currentInterfaceOperStatusMap.getOrDefault(interfaceIndex, interfaceObj.optInt("ifOperStatus")));
					interfaceData.put("adminStatus", currentInterfaceAdminStatusMap.getOrDefault(interfaceIndex, interfaceObj.optInt("ifAdminStatus")));
					if(interfacesStatusMap.containsKey(interfaceIndex)) {
						Integer interfaceStatusFlag = interfacesStatusMap.get(interfaceIndex);
						interfaceData.put("interfaceStatusFlag", interfaceStatusFlag);
					}else {
						// An interface missing from the current data is reported with flag "2",
						// the deleted-from-device code, written as a string.
						interfaceData.put("interfaceStatusFlag", "2");
					}
					interfacesToReturn.put(interfaceData);
				}catch(Exception e) {
					EUMLog.log("NETWORK", "Exception while parsing parsing interface data for interface: "+interfaceObj);
					e.printStackTrace();
				}
			}
			// The array is sent even if it is empty or some interfaces failed to parse, and the
			// method still returns true afterwards.
			NetUtils.setResultInServer("REDISCOVER_INTERFACES", interfacesToReturn.toString(),deviceName);
		}catch(Exception e) {
			EUMLog.log("NETWORK", "Exception while sending interface data to plus");
			e.printStackTrace();
		}
		return true;
	}

	private void fillRequiredInterfaceUpdateAPIKeys() {
		interfaceUpdateKeys.add("isSubInterface");
		interfaceUpdateKeys.add("IFSPEEDIN");
		interfaceUpdateKeys.add("IFSPEEDOUT");
		interfaceUpdateKeys.add("INTERFACENAME");
		interfaceUpdateKeys.add("PARENTDEVICE");
		interfaceUpdateKeys.add("physMedia");
		interfaceUpdateKeys.add("speedToShow");
		interfaceUpdateKeys.add("IFINDEX");
		interfaceUpdateKeys.add("DISPLAYNAME");
		interfaceUpdateKeys.add("IFSPEED");
		interfaceUpdateKeys.add("ifStatusFlag");
		interfaceUpdateKeys.add("IFDESCRIPTION");
		if(client.isApiResponseChangedOPM){
			// hcTraffic is required only in the array format.
			interfaceUpdateKeys.add("hcTraffic");
		}
	}

	private void fillInterfaceStatusMap(String currentInterfaceData) {
		try {
			if(!client.isApiResponseChangedOPM) {
				JSONObject currentInterfaceDataObject = new JSONObject(currentInterfaceData);
				for (int i = 0; i < currentInterfaceDataObject.names().length(); i++) {
					String key = currentInterfaceDataObject.names().getString(i);
					try {
						// In the object format the key itself is the ifIndex; a non-numeric key is
						// logged and skipped.
						Integer interfaceIndex = Integer.parseInt(key);
						Integer interfaceStatus = currentInterfaceDataObject.getJSONObject(key).getInt("ifStatusFlag");
						interfacesStatusMap.put(interfaceIndex, interfaceStatus);
					}catch(Exception e) {
						EUMLog.log("NETWORK", "Exception while getting interface status map for interface index: "+key);
						e.printStackTrace();
					}
				}
			}else {
				JSONArray currentInterfaceDataArray = new JSONArray(currentInterfaceData);
				for(int i =0;i< currentInterfaceDataArray.length();i++) {
					JSONObject interfaceData = currentInterfaceDataArray.getJSONObject(i);
					try {
						// In the array format the index comes from each record's IFINDEX field; a
						// record without it or without ifStatusFlag is skipped.
						Integer interfaceIndex = interfaceData.getInt("IFINDEX");
						Integer interfaceStatus = interfaceData.getInt("ifStatusFlag");
						interfacesStatusMap.put(interfaceIndex, interfaceStatus);
					}catch(Exception e) {
						EUMLog.log("NETWORK", "Exception while getting interface status for interfaceObject: "+interfaceData);
					}
				}
			}
		}catch(Exception e) {
			EUMLog.log("NETWORK", "Exception while getting interface status for interfaces");
			e.printStackTrace();
		}
	}
}
