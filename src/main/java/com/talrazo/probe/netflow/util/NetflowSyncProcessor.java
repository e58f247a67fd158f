/*
 * Brings the netflow setup on the remote side, reached through NetflowAPIClient, in line with the
 * local configuration held by NetflowModuleConfig. run checks the module status, then syncs
 * devices and interfaces, then application templates; that order matters because
 * syncDevicesInterfaces is where the client used by the template step is created. The device step
 * indexes remote devices and their interfaces by router id, then for each local device manages or
 * renames matching remote interfaces. The template step adds or deletes remote rules to match each
 * local rule's task, using cached remote application, service and protocol lists. It then deletes
 * remote custom templates whose numeric names fall outside the configured id range.
 */
package com.talrazo.probe.netflow.util;

import com.manageengine.eum.util.Util;
import com.talrazo.probe.netflow.config.NetflowDeviceConfig;
import com.talrazo.probe.netflow.config.NetflowInterfaceConfig;
import com.talrazo.probe.netflow.config.NetflowModuleConfig;
import com.talrazo.probe.netflow.config.NetflowOpmInterfaceData;
import com.talrazo.probe.netflow.config.NetflowOpmRouterData;
import com.talrazo.probe.network.datacollection.NetworkConstants;
import com.talrazo.probe.network.startup.NetworkObjectHolder;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class NetflowSyncProcessor implements Runnable {
	
	/**
	 * Assigned only in syncDevicesInterfaces; every template method depends on it having run
	 * first.
	 */
	private NetflowAPIClient client ;
	/**
	 * Remote lists cached per instance and loaded only while null; deleteCustomTemplates removes
	 * the entries it deletes from them.
	 */
	private JSONArray applicationsListInOPM;
	private JSONArray servicesListInOPM;
	/**
	 * Protocol name to protocol id, used to set protocolId on rules being added.
	 */
	private HashMap<String, String> protocolMap ;
	
	/**
	 * Compared with the "state" field of a remote interface; any other value leads to neither
	 * skipping nor managing, only a possible rename.
	 */
	private static final int OPM_INTERFACE_MANAGED = 0;
	private static final int OPM_INTERFACE_UNMANAGED = 2;
	
	private void syncDevicesInterfaces(){
		// A fresh client is created on every run, and the template step reuses it.
		client = new NetflowAPIClient();
		try{
			ConcurrentHashMap<String, NetflowDeviceConfig> devicesConfig = NetflowModuleConfig.getDevicesConfig(); 	
			
			JSONArray devicesList = client.getAllDevicesData();
			JSONArray interfacesList = client.getAllInterfacesData();
			
			// Router id to that device's remote fields, plus an "interfaces" entry mapping
			// interface id to the remote interface object.
			HashMap<Integer, HashMap<String, Object>> deviceInterfacesMap = new HashMap<Integer, HashMap<String,Object>>();
			
			for(int i=0; i<devicesList.length(); i++) {
				JSONObject deviceObj = devicesList.getJSONObject(i);
				
				Integer routerId = Integer.parseInt(deviceObj.getString("router_id"));
				HashMap<String, Object> deviceMap = new HashMap<String, Object>();
				Iterator<String> itr = deviceObj.keys();
				while( itr.hasNext()) {
					String key = itr.next();
					deviceMap.put(key, deviceObj.get(key));
				}
				deviceMap.put("interfaces", new HashMap<Integer, JSONObject>());
				
				deviceInterfacesMap.put(routerId, deviceMap);
			}
			for(int i=0; i<interfacesList.length(); i++) {
				JSONObject intfObj = interfacesList.getJSONObject(i);
				
				Integer routerId = Integer.parseInt(intfObj.getString("router_id"));
				Integer interfaceId = Integer.parseInt(intfObj.getString("interface_id"));
				
				// Interfaces whose router is not in the device list are dropped here.
				if(deviceInterfacesMap.containsKey(routerId)) {
					HashMap<String, Object> deviceMap = deviceInterfacesMap.get(routerId);
					HashMap<Integer, JSONObject> deviceintfList = (HashMap<Integer, JSONObject>) deviceMap.get("interfaces");
					deviceintfList.put(interfaceId, intfObj);
				}
			}
			for(NetflowDeviceConfig deviceConfig : devicesConfig.values()) {
				// Each device is synced in its own try, so one failing device does not stop the
				// others.
				try {
					syncDeviceInterfaces(deviceConfig, deviceInterfacesMap);
				} catch (Exception e) {
					NetflowLogger.log("[NetflowSyncProcessor] : Skipping device after sync failure : "+deviceConfig.getDeviceIP(), e);
				}
			}
			
		}catch(Exception e){
			NetflowLogger.log("[NetflowSyncProcessor] : Exception in syncDevicesInterfaces : ", e);
		}
	}
	
	/**
	 * Walks every router id of the device that is still present in the map, and for each local
	 * interface config applies manage or rename changes to the matching remote interface. Matched
	 * interfaces and each processed router are removed from the shared map as it goes.
	 */
	private void syncDeviceInterfaces(NetflowDeviceConfig deviceConfig, HashMap<Integer, HashMap<String, Object>> deviceInterfacesMap) {
		
		boolean s247DeviceManaged = deviceConfig.isManaged();
		
		List<Integer> routerIds = deviceConfig.getAllOpmRouterIds();
		if (routerIds.isEmpty()) {
			NetflowLogger.log("[NetflowSyncProcessor] : Device is missing in OPM (no router_ids resolved) : " + deviceConfig.getDeviceIP());
			return;
		}
		NetflowOpmRouterData primaryRouter = deviceConfig.getPrimaryOpmRouter();
		Integer primaryRouterId = (primaryRouter != null) ? primaryRouter.getRouterId() : null;
		
		for (Integer routerId : routerIds) {
			boolean isPrimary = routerId.equals(primaryRouterId);
			// A missing router is skipped either way; primary or secondary only changes the log
			// wording.
			if(!deviceInterfacesMap.containsKey(routerId)) {
				if (isPrimary) {
					NetflowLogger.log("[NetflowSyncProcessor] : Device is missing in OPM : " + routerId + " (primary IP " + deviceConfig.getDeviceIP() + ")");
					continue;
				}
				NetflowLogger.log("[NetflowSyncProcessor] : Secondary IP router not present in OPM : routerId=" + routerId + " device=" + deviceConfig.getDeviceIP());
				continue;
			}
			HashMap<String, Object> deviceMap = deviceInterfacesMap.get(routerId);
			HashMap<Integer, JSONObject> deviceintfList = (HashMap<Integer, JSONObject>) deviceMap.get("interfaces");
			
			for(NetflowInterfaceConfig ifConfig : deviceConfig.getInterfacesConfigList()) {
				
				// The remote interface is looked up per router id, so one local interface can map
				// to a different remote id on each router of the device.
				NetflowOpmInterfaceData opmInterfaceData = ifConfig.getOpmInterfaceData(routerId);
				Integer interfaceId = (opmInterfaceData != null) ? opmInterfaceData.getInterfaceId() : null;
				
				if((interfaceId != null) && deviceintfList.containsKey(interfaceId)) {
					
					JSONObject opmInterfaceObj = deviceintfList.get(interfaceId);
					
					// optInt gives 0 when "state" is absent, so a missing state counts as
					// OPM_INTERFACE_MANAGED.
					Integer state = opmInterfaceObj.optInt("state");
					// A remote interface in the unmanaged state is managed only when both the
					// device and the interface are managed locally; otherwise nothing changes
					// here.
					if( (state.intValue() == OPM_INTERFACE_MANAGED) && (!s247DeviceManaged || !(ifConfig.isManaged()))) {
						// Interface is not managed in Site24x7, skip it
						continue;
					}else if((state.intValue() == OPM_INTERFACE_UNMANAGED) && s247DeviceManaged && ifConfig.isManaged()) {
						NetflowLogger.log("[NetflowSyncProcessor] : Activating Interface : "+interfaceId+" (routerId="+routerId+") as it is active in Site24x7");
						client.manageNetflowInterface(interfaceId);
					}
					
					String nameInOPM = opmInterfaceObj.getString("link_name");
					String s24x7Name = ifConfig.getInterfaceName();
						
					// A null local name leaves the remote name untouched.
					if(s24x7Name != null && !nameInOPM.equals(s24x7Name)) {
						
						NetflowLogger.log("[NetflowSyncProcessor] : Changing interface name from : "+nameInOPM+" to : "+s24x7Name+" for interfaceId : "+interfaceId+" (routerId="+routerId+")");
						
						String response = client.updateInterfaceDetails(NetflowUtil.generateConfigForIntfObj(opmInterfaceObj, s24x7Name));
						NetflowLogger.log("[NetflowSyncProcessor] : Changing interface name result : "+response);
					}
				}else {
					NetflowLogger.log("[NetflowSyncProcessor] : Interface is missing in OPM : deviceIp= "+deviceConfig.getDeviceIP()+" ifIndex="+ifConfig.getIfIndex()+" isprimary="+isPrimary);
				}
				// Removes the matched interface from the map; the skip path above continues before
				// reaching this, so skipped interfaces stay in the map.
				if(interfaceId != null) {
					deviceintfList.remove(interfaceId);
				}
			}
			// The router is consumed, so another device config listing the same router id later
			// logs it as missing.
			deviceInterfacesMap.remove(routerId);
		}
		
	}

	private void syncApplicationTemplates(){
		try{
			NetflowLogger.log("[NetflowSyncProcessor] : Going to run syncApplicationTemplates");
			JSONArray applicationsConfig = NetflowModuleConfig.getApplicationsConfig(); 
			loadApplicationsListInOPM();
			if(NetworkObjectHolder.is_OPM_Version_126) {
				loadServicesListInOPM();
			}
			loadProtocolMap();
			
			for(int i=0; i<applicationsConfig.length(); i++) {
				
				// The string round trip gives a separate copy, so processRuleObject's edits never
				// change the config array itself.
				String rule_str = applicationsConfig.getJSONObject(i).toString();
				
				JSONObject rule = new JSONObject(rule_str);
				String rule_task = rule.getString("task");

				JSONObject opmRule = getEquivalentOpmRule(rule);
				
				// Any task other than "add" is handled as a delete.
				if(rule_task.equals("add")) {
					if(opmRule == null) {
						processRuleObject(rule);
						String response = client.addDeleteApplication(rule, rule_task).toString();
						NetflowLogger.log("[NetflowSyncProcessor] : syncApplicationTemplates | adding application | rule : "+NetworkConstants.sanitizeDO(rule)+" | response : "+response);
					}else {
						NetflowLogger.log("[NetflowSyncProcessor] : syncApplicationTemplates | already added | rule : "+NetworkConstants.sanitizeDO(rule));
					}
				}else {
					if(opmRule != null) {
						if(NetworkObjectHolder.is_OPM_Version_126) {
							// The remote rule's appId is copied because the delete request built
							// for this format carries it.
							rule.put("appId", opmRule.getString("appId"));
						}
						processRuleObject(rule);
						String response = client.addDeleteApplication(rule, rule_task).toString();
						NetflowLogger.log("[NetflowSyncProcessor] : syncApplicationTemplates | deleting application | rule : "+NetworkConstants.sanitizeDO(rule)+" | response : "+response);
					}else {
						NetflowLogger.log("[NetflowSyncProcessor] : syncApplicationTemplates | already deleted | rule : "+NetworkConstants.sanitizeDO(rule));
					}
				}
			}
			
			// Works on the lists as loaded at the start; applications added above are not reloaded
			// first.
			removeOldCustomTemplatesFromOpm();
			
		}catch(Exception e){
			NetflowLogger.log("[NetflowSyncProcessor] : Exception in syncApplicationTemplates : ", e);
		}
	}
	
	private void loadApplicationsListInOPM() {
		if(applicationsListInOPM == null) {
			applicationsListInOPM = client.getEntireApplicationList(true, NetworkObjectHolder.is_OPM_Version_126, true);
		}
	}
	
	private void loadServicesListInOPM() {
		if(servicesListInOPM == null) {
			servicesListInOPM = client.getEntireApplicationList(true, NetworkObjectHolder.is_OPM_Version_126, false);
		}
	}
	
	/**
	 * The map is created before the query, so after a failure it stays empty and is not fetched
	 * again by this instance.
	 */
	private void loadProtocolMap(){
		if(protocolMap != null)
			return;
		protocolMap = new HashMap<String, String>();
		try{
			String query = "select * from protocolmap;";
			String responseString = client.submitQuery(query);

			JSONObject responseObject = new JSONObject(responseString);
			JSONArray protocolArray = responseObject.getJSONArray("data");
			for(int i=0; i<protocolArray.length();i++){
				JSONObject protocolObject = protocolArray.getJSONObject(i);
				String protocolId = protocolObject.getString("prot_id");
				String protocolName = protocolObject.getString("protocolname");
				// Keyed by name because processRuleObject looks ids up from the rule's "protocol"
				// string.
				protocolMap.put(protocolName,protocolId);
			}

		}catch(Exception ex){
			NetflowLogger.log("[NetflowSyncProcessor] : Exception in getProtocolMap :",ex);
		}
	}
	
	private JSONObject getEquivalentOpmRule(JSONObject s247Rule) {
		
		// With the version flag set, rules whose IPType is not "All" are searched in the services
		// list; all other cases use the applications list. The first match wins.
		JSONArray listInOpm =  (NetworkObjectHolder.is_OPM_Version_126 && !(s247Rule.getString("IPType").equals("All"))) ? servicesListInOPM : applicationsListInOPM;
		
		for( int j=0; j<listInOpm.length(); j++) {
				
			JSONObject opmRule = listInOpm.getJSONObject(j);
			if(isSameRule(s247Rule, opmRule)) {
				return opmRule;
			}
		}
		return null;
	}
	
	private void removeOldCustomTemplatesFromOpm() {
		// Both bounds must be configured, otherwise nothing is deleted.
		if((NetflowModuleConfig.getCustomAppIdStart() == null) || (NetflowModuleConfig.getCustomAppIdEnd() == null)) {
			return;
		}
		deleteCustomTemplates(false);
		if(NetworkObjectHolder.is_OPM_Version_126) {
			deleteCustomTemplates(true); 
		}
	}
	
	private void deleteCustomTemplates(boolean isServiceList) {
		
		Long customTemplateAppIdStart = NetflowModuleConfig.getCustomAppIdStart();
		Long customTemplateAppIdEnd = NetflowModuleConfig.getCustomAppIdEnd();
		
		JSONArray listInOpm =  isServiceList ? servicesListInOPM : applicationsListInOPM;
		
		Iterator<Object> iterator = listInOpm.iterator();
		while(iterator.hasNext()) {
			JSONObject opmRule = (JSONObject)iterator.next();
			long appName = Util.parseLong(opmRule.getString("AppName"), -1L);
			// Non-numeric names parse to -1 and are kept. With start 100 and end 200, names 100
			// and 250 are deleted and 150 is kept: only values strictly between the bounds
			// survive.
			if((appName != -1L) && (appName <= customTemplateAppIdStart || appName >= customTemplateAppIdEnd)) {
				
				opmRule.put("task", "delete");
				processRuleObject(opmRule);
				String response = client.addDeleteApplication(opmRule, "delete").toString();
				NetflowLogger.log("[NetflowSyncProcessor] : Going to remove old Custom Application Template : "+appName+" | response : "+response);
				// Removing through the iterator keeps the cached list in step with what was
				// deleted remotely.
				iterator.remove();
			}
		}
	}
	
	/**
	 * Rewrites a rule in place into the request shape addDeleteApplication is given. An exception
	 * stops the rewrite midway and is only logged, leaving earlier edits in place.
	 */
	private void processRuleObject(JSONObject rule){
		try{
			boolean isAdd = rule.getString("task").equals("add");
			boolean isIPTypeAll = rule.getString("IPType").equals("All");
			
			// Unequal ports merge into a range string, e.g. port 80 and end_port 90 become
			// "80-90"; equal ports stay a single number.
			if(rule.getInt("port") != rule.getInt("end_port")){
				int port = rule.getInt("port");
				int end_port = rule.getInt("end_port");
				rule.put("port",port+"-"+end_port);
			}
			rule.remove("end_port");

			if(NetworkObjectHolder.is_OPM_Version_126){

				if(isIPTypeAll){
					rule.put("appType","applications");
				}
				else{
					rule.put("appType","services");
				}
				if(isAdd){
					rule.put("protocolId",protocolMap.get(rule.getString("protocol")));
				}
				else{
					rule.remove("port");
					// Deletes send AppName and appId as one-element arrays, e.g. "X" becomes
					// ["X"].
					rule.put("AppName",new JSONArray(Collections.singletonList(rule.getString("AppName"))));
					rule.put("appId",new JSONArray(Collections.singletonList(rule.getString("appId"))));
					if(!isIPTypeAll) {
						rule.remove("ipaddress");
						rule.remove("ipnetwork");
						rule.remove("StartIP");
						rule.remove("EndIP");
						rule.remove("Netmask");
					}
				}
				// IPType survives only on adds whose IPType is not "All".
				if(!isAdd || isIPTypeAll) {
					rule.remove("IPType");
				}
				rule.remove("protocol");
				rule.remove("task");
			}
			else{
				if(isIPTypeAll) {
					rule.remove("IPType");
				}
			}

		}catch(Exception e){
			NetflowLogger.log("[NetflowSyncProcessor] : Exception in processRuleObject : ", e);
		}
	}	
	
	/**
	 * Matches on AppName, port, end_port and protocol, then on address fields chosen by IPType;
	 * "All" needs no address match. Any missing key throws, is logged and yields false.
	 */
	private boolean isSameRule(JSONObject rule, JSONObject rule_opm){
		boolean isPresent = false;
		try {
			// Remote ports are ints, so they are turned into strings first, e.g. remote 80 becomes
			// "80" and matches local "80".
			if (rule.getString("AppName").equals(rule_opm.getString("AppName")) &&
					rule.getString("port").equals("" + rule_opm.getInt("port")) &&
					rule.getString("end_port").equals("" + rule_opm.getInt("end_port")) &&
					rule.getString("protocol").equals(rule_opm.getString("protocol"))) {
				if(!rule.getString("IPType").equals("All")) {
					if (rule.getString("IPType").equals("ipaddress")) {
						if (rule.getString("StartIP").equals(rule_opm.getString("ipaddress"))) {
							isPresent = true;
						}
					} else if (rule.getString("IPType").equals("ipnetwork")) {
						// For networks the local StartIP is compared with the remote "ipnetwork"
						// and the local "ipnetwork" with the remote Netmask.
						if (rule.getString("StartIP").equals(rule_opm.getString("ipnetwork")) &&
								rule.getString("ipnetwork").equals(rule_opm.getString("Netmask"))) {
							isPresent = true;
						}
					} else {
						if (rule.getString("StartIP").equals(rule_opm.getString("StartIP")) &&
								rule.getString("EndIP").equals(rule_opm.getString("EndIP")) &&
								rule.getString("Netmask").equals(rule_opm.getString("Netmask"))) {
							isPresent = true;
						}
					}
				}
				else{
					isPresent = true;
				}
			}
		}catch (Exception e){
			NetflowLogger.log("[NetflowSyncProcessor] : Exception in isRulePresent : ",e);
		}
		return isPresent;
	}
	
	
	@Override
	public void run() {
		try {
			// Nothing is synced while the module status is false.
			if(! NetworkObjectHolder.getModuleCurrentStatus()) {
				NetflowLogger.log("[NetflowSyncProcessor] : Ignoring NetflowSyncProcessor as OPM is Down");
				return;
			}
			NetflowLogger.log("[NetflowSyncProcessor] : Going to run run NetflowSyncProcessor");

			syncDevicesInterfaces();
			syncApplicationTemplates();
			
			NetflowLogger.log("[NetflowSyncProcessor] : Successfully Completed");
			
		}catch(Throwable th) {
			// Catching Throwable means no error escapes run; it is only logged.
			NetflowLogger.log("[NetflowSyncProcessor] : Exception in NetflowSyncProcessor : ", th);
		}
	}
}
