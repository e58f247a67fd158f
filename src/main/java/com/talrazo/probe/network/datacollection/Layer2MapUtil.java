/*
 * Drives layer 2 map discovery on a remote map service through RestAPIClient, and reports each
 * outcome back through the network scheduler. Add, edit and poll each queue an in-progress status
 * and issue the map request. They then call getDiscoveredLayer2Map, which re-fetches until
 * discovery stops reporting progress or retries run out. transformPollData turns that raw result
 * into node and link lists, filling missing interface indexes from a query keyed by map id.
 * Results and status updates are both queued as Layer2MapDataSender tasks, and any failure is
 * reported with the FAILED status.
 */
package com.talrazo.probe.network.datacollection;

import com.manageengine.eum.util.EUMLog;
import com.talrazo.probe.network.startup.MEOpmanagerController;
import com.talrazo.probe.network.startup.NetworkObjectHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

public class Layer2MapUtil {
	/**
	 * Values sent as discoveryStatus by sendLayer2StatusToServer; within this class only
	 * IN_PROGRESS (2) and FAILED (4) are ever sent.
	 */
	public static final int L2_DISCOVERY_INITIATED = 0;
	public static final int L2_DISCOVERY_COMPLETED = 1;
	public static final int L2_DISCOVERY_IN_PROGRESS = 2;
	public static final int L2_DISCOVERY_FAILED = 4;

	/**
	 * Builds the request parameters shared by add, edit and the add-fallback in pollNow. Keys
	 * missing from mapDetails are stored as null values, which HashMap allows.
	 */
	private static Map<String, String> getApiParamsForAddOrEdit(Map<String, String> mapDetails) {
		Map<String, String> apiParams = new HashMap<>();
		// A missing discovery_type counts as "1", and only type "1" carries a seed device; any
		// other type relies on the start and end address range alone.
		String mapType = mapDetails.getOrDefault("discovery_type", "1");
		apiParams.put("mapName", mapDetails.get("name"));
		// mapType is only sent when the isOPMVersion1285 flag is set; otherwise the server is
		// given no explicit type.
		if (NetworkObjectHolder.isOPMVersion1285)
			apiParams.put("mapType", mapType);
		if (mapType.equals("1")) {
			apiParams.put("seedDevice", mapDetails.get("seed"));
		}
		apiParams.put("scheduleInterval", mapDetails.get("interval"));
		apiParams.put("startAddr", mapDetails.get("start_ip"));
		apiParams.put("endAddr", mapDetails.get("end_ip"));
		apiParams.put("discProtocols", mapDetails.get("protocols"));
		apiParams.put("credentialName", mapDetails.get("cred_names"));
		apiParams.put("discoverNow", "true");// run discovery immediately
		return apiParams;
	}

	/**
	 * Creates or edits a new layer 2 map in OPM based on mapDetails
	 */
	public static JSONObject addOrEditMap(Map<String, String> mapDetails) {
		String mapName = mapDetails.get("name");
		// A standby node still updates the map remotely, but passes sendToServer as false so it
		// queues no result payload.
		boolean isStandBy = HighAvailabilityUtil.isStandBy();
		if (isLayer2MapAddedInOpm(mapName)) {
			EUMLog.log("NETWORK", "[Layer2MapUtil addOrEditMap] Map - " + mapName + " found in OPM, so editing it");
			return editMap(mapDetails, false, !isStandBy);
		} else {
			EUMLog.log("NETWORK", "[Layer2MapUtil addOrEditMap] Map - " + mapName + " is not found in OPM, so adding a new map");
			return addNewMap(mapDetails, false, !isStandBy);
		}
	}

	/**
	 * Creates a new layer 2 map in OPM based on mapDetails
	 */
	public static JSONObject addNewMap(Map<String, String> mapDetails, boolean isMigration, boolean sendToServer) {

		String logConstant = isMigration ? "NETWORK_MIGRATION" : "NETWORK";
		JSONObject responseObj = new JSONObject();
		String mapName = mapDetails.get("name");
		try {
			// The constructor argument is chosen by the migration flag; getlayer2MapId uses the
			// same choice, so a migration looks up ids through the same kind of client.
			RestAPIClient restApi = new RestAPIClient(isMigration ? 5 : 1);

			Map<String, String> apiParams = getApiParamsForAddOrEdit(mapDetails);

			EUMLog.log(logConstant, "[Layer2MapUtil Add] MapDetails : " + mapDetails);
			EUMLog.log(logConstant, "[Layer2MapUtil Add] API PARAMS : " + apiParams);

			// The in-progress status is queued before the add request, so the receiver sees
			// progress even if the request then throws; the catch block then follows it with
			// FAILED.
			sendLayer2StatusToServer(mapName, L2_DISCOVERY_IN_PROGRESS);
			restApi.addNewLayer2Map(apiParams);
			// apiParams has no "mapId" key, so on servers flagged is_OPM_Version_126 the id is
			// looked up by "mapName" after the add.
			responseObj = getDiscoveredLayer2Map(mapName, restApi, apiParams);
			EUMLog.log(logConstant, "[Layer2MapUtil Add] Response from OPM : " + responseObj);
			if (!isMigration && sendToServer) {
				transformResponseAndSendToServer(mapName, "ADD", responseObj, mapDetails, logConstant);
			}
		} catch (Exception e) {
			sendLayer2StatusToServer(mapName, L2_DISCOVERY_FAILED);
			e.printStackTrace();
		}
		// After an exception this is still the empty object unless the failure came after the
		// fetch, so callers cannot tell failure from an empty result by the return value alone.
		return responseObj;
	}

	/*
	 * Edits the layer 2 map in OPM based on mapDetails
	 */
	public static JSONObject editMap(Map<String, String> mapDetails, boolean isMigration, boolean sendToServer) {

		String logConstant = isMigration ? "NETWORK_MIGRATION" : "NETWORK";
		JSONObject responseObj = new JSONObject();
		String mapName = mapDetails.get("name");
		try {
			RestAPIClient restApi = new RestAPIClient(isMigration ? 5 : 1);

			Map<String, String> apiParams = getApiParamsForAddOrEdit(mapDetails);

			EUMLog.log(logConstant, "[Layer2MapUtil Edit] MapDetails : " + mapDetails);
			EUMLog.log(logConstant, "[Layer2MapUtil Edit] API PARAMS : " + apiParams);

			sendLayer2StatusToServer(mapName, L2_DISCOVERY_IN_PROGRESS);
			// Same sequence as addNewMap, but the existing map is updated in place; addOrEditMap
			// decides between the two by asking whether the name already exists.
			restApi.editLayer2Map(apiParams);
			responseObj = getDiscoveredLayer2Map(mapName, restApi, apiParams);
			EUMLog.log(logConstant, "[Layer2MapUtil Edit] Response from OPM : " + responseObj);

			if (!isMigration && sendToServer) {
				transformResponseAndSendToServer(mapName, "EDIT", responseObj, mapDetails, logConstant);
			}

		} catch (Exception e) {
			sendLayer2StatusToServer(mapName, L2_DISCOVERY_FAILED);
			e.printStackTrace();
		}
		return responseObj;
	}

	/**
	 * Polls the layer 2 map in OPM based on mapDetails
	 */
	public static void pollNow(Map<String, String> mapDetails) {
		EUMLog.log("NETWORK", "[Layer2MapUtil Poll now] MapDetails : " + mapDetails);
		String mapName = mapDetails.get("name");
		// Unlike add and edit, the in-progress status goes out before the try block, so it is sent
		// even if the client cannot be built.
		sendLayer2StatusToServer(mapName, L2_DISCOVERY_IN_PROGRESS);
		try {
			RestAPIClient restApi = new RestAPIClient();

			Map<String, String> apiParams = new HashMap<String, String>();
			// An existing map is only re-polled by name, with the id added on is_OPM_Version_126
			// servers. A map unknown to the server is created from the full details instead, so a
			// poll always ends with a map to fetch.
			if (isLayer2MapAddedInOpm(mapName)) {
				apiParams.put("mapName", mapName);
				if (NetworkObjectHolder.is_OPM_Version_126)
					apiParams.put("mapId", getlayer2MapId(mapName));
				EUMLog.log("NETWORK", "[Layer2MapUtil Poll now] API params : " + apiParams);
				restApi.pollLayer2Map(apiParams);
			} else {
				apiParams = getApiParamsForAddOrEdit(mapDetails);
				EUMLog.log("NETWORK", "[Layer2MapUtil Poll now] Map - " + mapName + " is not found in OPM so adding a new map");
				EUMLog.log("NETWORK", "[Layer2MapUtil Poll now] API params : " + apiParams);
				restApi.addNewLayer2Map(apiParams);
			}

			JSONObject response = getDiscoveredLayer2Map(mapName, restApi, apiParams);
			EUMLog.log("NETWORK", "[Layer2MapUtil Poll now] : Response from OPM" + response);
			// Poll results are always sent, whatever the standby state, and with a null config so
			// the payload carries no "config" key.
			transformResponseAndSendToServer(mapName, "POLL", response, null);
		} catch (Exception e) {
			sendLayer2StatusToServer(mapName, L2_DISCOVERY_FAILED);
			e.printStackTrace();
		}
	}

	private static void transformResponseAndSendToServer(String mapName, String type, JSONObject responseObj, Map<String, String> config) throws Exception {
		transformResponseAndSendToServer(mapName, type, responseObj, config, "NETWORK");
	}

	/**
	 * Send layer2 map response to server
	 */
	private static void transformResponseAndSendToServer(String mapName, String type, JSONObject responseObj, Map<String, String> config, String logConstant) throws Exception {
		JSONObject transformedData = transformPollData(responseObj, mapName);
		EUMLog.log(logConstant, "[Layer2MapUtil " + type + "] Transformed response : ----> " + transformedData);
		JSONObject toServer = new JSONObject();
		if (config != null)
			toServer.put("config", config);
		toServer.put("name", mapName);
		toServer.put("type", type);
		toServer.put("response", transformedData);
		toServer.put("result", "success");
		MEOpmanagerController.getNetworkScheduler().scheduleTask(new Layer2MapDataSender(toServer.toString()), 0, 0);
	}

	/**
	 * checks whether layer2 map is added in OPM or not
	 */
	public static boolean isLayer2MapAddedInOpm(String mapName) {
		boolean mapAdded = false;
		try {
			RestAPIClient restApi = new RestAPIClient();
			String jsonString = restApi.getLayer2Row(mapName);
			JSONObject json = new JSONObject(jsonString);
			JSONArray dataArray = json.optJSONArray("data");

			if (!dataArray.isEmpty()) {
				JSONObject row = dataArray.getJSONObject(0);
				String nameFromDb = row.optString("mapname");
				mapAdded = mapName.equals(nameFromDb);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return mapAdded;
	}

	/**
	 * Retrieves discovered layer 2 map based on mapDetails
	 */
	private static JSONObject getDiscoveredLayer2Map(String mapName, RestAPIClient restApi, Map<String, String> mapDetails) {
		JSONObject toReturn = new JSONObject();
		Map<String, String> apiParams = getApiParamsForGettingMapData(mapDetails);

		int retryCount = NetworkObjectHolder.layer2DiscoveryRetryCount;
		long discoveryInterval = NetworkObjectHolder.layer2DiscoveryRetryInterval;
		String mapData = "";
		// With retryCount 3 the loop fetches up to 4 times and sleeps at most 3 times, because the
		// last attempt never waits. Each wait also re-sends the in-progress status.
		for (int i = 0; i <= retryCount; i++) {
			mapData = restApi.getDiscoveredLayer2Map(apiParams);
			// If discovery in progress retry every discoveryInterval ms till
			// retryCount
			if ((mapData.contains("Discovery in progress") || mapData.contains("5376")) && i != retryCount) {
				try {
					sendLayer2StatusToServer(mapName, L2_DISCOVERY_IN_PROGRESS);
					EUMLog.log("NETWORK", "[RestAPIClient] getDiscoveredLayer2Map : Discovery in progress, will retry after" + discoveryInterval / 1000 + " secs | params" + apiParams
									+ "retryCount: " + (i + 1) + " / " + retryCount);
					// An interrupted or failed sleep is swallowed, so the loop simply moves on to
					// the next fetch sooner.
					Thread.sleep(discoveryInterval);
				} catch (Exception e) {
				}

			} else {
				JSONObject mapJson = new JSONObject(mapData);
				if (mapJson.has("error"))
					return mapJson;
				else
					break;
			}
		}
		toReturn.put("MapData", mapData);
		return toReturn;
	}

	/**
	 * Prepares parameters for getting map data based on server type
	 */
	public static Map<String, String> getApiParamsForGettingMapData(Map<String, String> mapDetails) {
		Map<String, String> params;

		// from OPM v126, map data is fetched by mapid
		if (NetworkObjectHolder.is_OPM_Version_126) {
			params = new HashMap<>();
			String mapId = mapDetails.get("mapId");
			params.put("mapId", mapId != null ? mapId : getlayer2MapId(mapDetails.get("mapName")));
		} else {
			// Here params is the caller's own map, so the updateLayoutProps flag added below also
			// lands in the caller's apiParams.
			params = mapDetails;
		}

		// ask OPM not to update the layout properties
		if (NetworkObjectHolder.is_API_Response_Changed_OPM) {
			params.put("updateLayoutProps", "false");
		}

		return params;
	}

	/**
	 * Sends layer2DiscoveryStatus to server
	 */
	public static void sendLayer2StatusToServer(String mapName, int discoveryStatus) {
		// Every exception is caught and logged, so a status update can never abort the add, edit
		// or poll that sent it.
		try {
			JSONObject toServer = new JSONObject();
			toServer.put("type", "DISCOVERY_STATUS_UPDATE");
			toServer.put("mapName", mapName);
			toServer.put("discoveryStatus", discoveryStatus);

			MEOpmanagerController.getNetworkScheduler().scheduleTask(new Layer2MapDataSender(toServer.toString()), 0, 0);
		} catch (Exception e) {
			EUMLog.log("NETWORK", "Exception occured while sending config to plus | mapName: " + mapName + ",discoveryStatus" + discoveryStatus);
		}
	}

	/**
	 * Prepares the layer2 map data from the OPM response
	 *
	 * @param response
	 * @param mapName
	 * @return Array of nodes and array of links
	 */
	public static JSONObject transformPollData(JSONObject response, String mapName) {
		List<JSONObject> maps = new ArrayList<>();
		List<JSONObject> links = new ArrayList<>();
		JSONObject mapToReturn = new JSONObject();
		try {
			if (response == null)
				return mapToReturn;
			if (response.has("error")) {
				return mapToReturn = response;
			}
			if (!response.has("MapData"))
				return mapToReturn = response;

			JSONObject radialTree = new JSONObject(response.getString("MapData"));
			// with the changed API response, 'mapDetails' holds nodes (['deviceProperties']) and links (['linkProperties'])
			JSONArray mapsArr = new JSONArray();
			JSONArray linksArr = new JSONArray();
			boolean isMapAvailable = false;
			if (radialTree.has("mapDetails")) {
				// In the older reply format "mapDetails" is a plain node array with no links, and
				// linksArr is set to null. The null later both enables the per-node ifindex lookup
				// and leaves out the "links" key.
				if (!NetworkObjectHolder.is_API_Response_Changed_OPM) {
					mapsArr = radialTree.getJSONArray("mapDetails");
					linksArr = null;
					isMapAvailable = mapsArr != null && !mapsArr.isEmpty();
				} else {
					// In the newer format, missing deviceProperties or linkProperties leave the
					// arrays empty rather than null. Output then gets a "links" key even with no
					// links.
					JSONObject mapDetails = radialTree.getJSONObject("mapDetails");
					if (mapDetails.has("deviceProperties")) {
						mapsArr = mapDetails.getJSONArray("deviceProperties");
					}
					if (mapDetails.has("linkProperties")) {
						linksArr = mapDetails.getJSONArray("linkProperties");
					}

					if (mapsArr != null && !mapsArr.isEmpty()) {
						JSONObject node = mapsArr.getJSONObject(0);
						// A newer-format map counts as usable when it has links, or when its first
						// node carries both an endnodeaddress and a parent name in either
						// spelling.
						isMapAvailable = ((linksArr != null && !linksArr.isEmpty()) //
								|| (node.has("endnodeaddress") && (node.has("parentname") || node.has("parentName"))));
					}
				}
			}

			if (isMapAvailable) {
				String mapId = getlayer2MapId(mapName);
				HashMap<String, String> ifIndexMap = getIfindexResponseFromOpm(mapId);
				for (int i = 0; i < mapsArr.length(); i++) {
					JSONObject nodeObj = mapsArr.getJSONObject(i);
					JSONObject nodeData = new JSONObject();
					// Parent, id and interface name fields are only copied when the
					// isOPMVersion1285 flag is off; all other fields default to "-" when absent.
					if (!NetworkObjectHolder.isOPMVersion1285) {
						String parentIp = nodeObj.has("parentname") ? nodeObj.getString("parentname") : nodeObj.optString("parentName", "-");
						nodeData.put("parentname", parentIp);
						nodeData.put("parent_id", nodeObj.optString("parent_id", "-"));
						nodeData.put("endnodeid", nodeObj.optString("endnodeid", "-"));
						nodeData.put("ifname", nodeObj.optString("ifname", "-"));
					}				
					
					nodeData.put("endnodeaddress", nodeObj.optString("endnodeaddress", "-"));
					nodeData.put("category", nodeObj.optString("category", "-"));
					nodeData.put("displayname", nodeObj.optString("displayname", "-"));
					nodeData.put("type", nodeObj.optString("type", "-"));
					if (linksArr == null && !nodeObj.has("ifindex") && ifIndexMap != null) {
						try {
							String interfaceName = nodeObj.optString("ifname");
							String seedNode = nodeObj.has("parentName") ? nodeObj.getString("parentName") : nodeObj.optString("parentname", "");
							String endNode = nodeObj.optString("endnodeaddress", "");

							if (interfaceName != null && !interfaceName.isEmpty()) {
								if (!seedNode.isEmpty() && !endNode.isEmpty()) {
									String ifIndexKey = seedNode + "-" + endNode;
									nodeObj.put("ifindex", ifIndexMap.getOrDefault(ifIndexKey, ""));
									
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						
					}
					nodeData.put("ifindex", nodeObj.optString("ifindex", ""));
					maps.add(nodeData);
				}

				// Filter the nodes and collect the set of valid node addresses (remove elements with empty or "-" for the
				// endnodeadress field)
				HashSet<String> filteredNodeIps = new HashSet<>();
				// A node whose endnodeaddress is "" or "-" is dropped. Each kept address is added
				// to filteredNodeIps, so links can later be limited to nodes that survived.
				maps = maps.stream().filter(node -> {
					try {
						String nodeIp = node.getString("endnodeaddress");
						boolean isValid = !(nodeIp.isEmpty() || nodeIp.equals("-"));
						if (isValid) {
							filteredNodeIps.add(nodeIp);
						}
						return isValid;
					} catch (Exception e) {
						return false;
					}
				}).collect(Collectors.toList());

				mapToReturn.put("nodes", maps);

				if (linksArr != null) {
					for (int i = 0; i < linksArr.length(); i++) {
						JSONObject linkObj = linksArr.getJSONObject(i);
						if (linkObj.has("source") && linkObj.has("destination")) {
							String seedNode = linkObj.getString("source");
							String endNode = linkObj.getString("destination");
							// A link is kept only when both its source and destination are kept
							// nodes; links with either end dropped or missing are discarded.
							if (filteredNodeIps.contains(seedNode) && filteredNodeIps.contains(endNode)) {
								// Links use the key "ifIndex", unlike nodes, and fill it from the
								// same parent-endnode lookup; a link without an ifname is kept
								// without an index.
								if (!linkObj.has("ifIndex") && ifIndexMap != null) {
									try {
										String interfaceName = linkObj.optString("ifname");
										if (interfaceName != null && !interfaceName.isEmpty()) {
											if (!seedNode.isEmpty() && !endNode.isEmpty()) {
												String ifIndexKey = seedNode + "-" + endNode;
												linkObj.put("ifIndex", ifIndexMap.getOrDefault(ifIndexKey, ""));
												
											}
										}
									} catch (Exception e) {
										e.printStackTrace();
									}
								}	
								links.add(linkObj);
							}
						}
					}
					mapToReturn.put("links", links);
				}
				return mapToReturn;
			} else {
				return radialTree;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return mapToReturn;
		}
	}

	/**
	 * Maps "from-end" address pairs to interface indexes for one map id; when several rows share a
	 * pair, the later row wins. It returns null when no rows come back, and the callers test for
	 * null to skip every lookup.
	 */
	private static HashMap<String, String> getIfindexResponseFromOpm(String mapId) throws Exception {
		HashMap<String, String> ifIndexMap = null;
		RestAPIClient restApi = new RestAPIClient();
		String queryResult = restApi.submitQuery("select FROMNODEADDRESS, ENDNODEADDRESS, IFINDEX from layer2mapping where MAPID='" + mapId + "'");

		JSONObject responseObject = new JSONObject(queryResult);
		JSONArray responseArray = responseObject.getJSONArray("data");
		if (!responseArray.isEmpty()) {
			ifIndexMap = new HashMap<String, String>();
			for (int i = 0; i < responseArray.length(); i++) {
				JSONObject intfObj = responseArray.getJSONObject(i);
				String fromNodeAddr = intfObj.getString("fromnodeaddress");
				String endNodeAddr = intfObj.getString("endnodeaddress");
				ifIndexMap.put(fromNodeAddr + "-" + endNodeAddr, intfObj.getString("ifindex"));
			}
		}
		return ifIndexMap;
	}

	private static boolean isNodeInsideTheRanges(ArrayList<HashMap<String, String>> ranges, String ip) {
		if (ip.equals(""))
			return true;
		String[] ipOctet = ip.split("\\.");
		if (ipOctet.length != 4)
			return false;
		int[] octetsInt = new int[4];
		for (int i = 0; i < 4; i++) {
			octetsInt[i] = Integer.parseInt(ipOctet[i]);
		}

		return ranges.stream().anyMatch(range -> {
			String[] startIpOctets = range.get("start_ip").split("\\.");
			String[] endIpOctets = range.get("end_ip").split("\\.");
			if (startIpOctets.length != 4 || endIpOctets.length != 4) {
				return false;

			}
			for (int i = 0; i < 4; i++) {
				if (octetsInt[i] < Integer.parseInt(startIpOctets[i]) || octetsInt[i] > Integer.parseInt(endIpOctets[i])) {
					// this node is outside this range, check with next range
					return false;
				}
			}
			// this node is inside this range, no need to check other ranges
			return true;

		});

	}

	/**
	 * Deletes mapName layer 2 map in OPM
	 */
	public static void deleteMap(Map<String, String> mapDetails) {
		// The whole mapDetails map is handed to the client unchanged; which keys it reads is
		// decided there.
		RestAPIClient restApi = new RestAPIClient();
		restApi.deleteLayer2Map(mapDetails);
	}

	/**
	 * Gets the mapid of mapName
	 */
	public static String getlayer2MapId(String mapName) {
		return getlayer2MapId(mapName, false);
	}

	/**
	 * Gets the mapid of mapName for migration or non-migration
	 */
	public static String getlayer2MapId(String mapName, boolean isMigration) {
		// "-1" is returned when no row matches or on any exception. A row whose mapid is absent or
		// not numeric gives "0" through optLong.
		String mapid = "-1";
		try {
			RestAPIClient restApi = new RestAPIClient(isMigration ? 5 : 1);
			// escape single quotes so the name stays inside the SQL literal
			String jsonString = restApi.submitQuery("select mapid from layer2configuration where mapname='" + String.valueOf(mapName).replace("'", "''") + "';");

			JSONObject json = new JSONObject(jsonString);
			JSONArray dataArray = json.getJSONArray("data");

			if (dataArray.length() > 0) {
				mapid = String.valueOf(dataArray.getJSONObject(0).optLong("mapid"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return mapid;
	}

}
