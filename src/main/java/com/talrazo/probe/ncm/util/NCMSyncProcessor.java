/*
 * Reconciles the NCM side of OPM with the configuration held in NCMModuleConfig, covering device
 * templates, devices and server settings. run drives one pass: it checks module status, may wait
 * once for a device addition to finish, syncs templates when the version flag allows, syncs
 * devices, then syncs settings and applies the standby rule on non-migration runs. The client and
 * ncmDeviceHandler fields are shared by the device methods and are replaced by migration variants
 * when the object is built for migration. Device sync gathers ids into suspend, activate and
 * delete lists and sends each list as one comma-joined call after the loop.
 */
package com.talrazo.probe.ncm.util;

import com.talrazo.probe.ncm.config.NCMConfigFetcher;
import com.talrazo.probe.ncm.config.NCMDeviceConfig;
import com.talrazo.probe.ncm.config.NCMModuleConfig;
import com.talrazo.probe.ncm.startup.NCMDeviceHandler;
import com.talrazo.probe.netflow.util.NetflowUtil;
import com.talrazo.probe.network.datacollection.HighAvailabilityUtil;
import com.talrazo.probe.network.startup.NetworkObjectHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

public class NCMSyncProcessor implements Runnable{
	/**
	 * Set to true only through the constructor. It makes run skip the module-status check, the
	 * addition wait, and the settings and standby steps, and it enables
	 * syncServerSettingsForMigrationOPM.
	 */
	private boolean isMigration=false;
	/**
	 * These default instances are kept on non-migration runs and replaced in the constructor when
	 * isMigration is true.
	 */
	private NCMAPIClient client = new NCMAPIClient();
	private NCMDeviceHandler ncmDeviceHandler = new NCMDeviceHandler();
	
	/**
	 * With false, the defaults stand and nothing else happens. With true, it builds the migration
	 * client and handler and runs NCMConfigFetcher on the calling thread before returning, so
	 * construction blocks until that fetch ends.
	 */
	public NCMSyncProcessor(boolean isMigration) {
		if(isMigration) {
			this.isMigration=isMigration;
			this.client = new NCMAPIClient(isMigration);
			this.ncmDeviceHandler = new NCMDeviceHandler(isMigration);
			new NCMConfigFetcher(isMigration).run();
		}
	}
	
	private void syncNCMDeviceTemplates(){
		// This local client shadows the field, so template calls always use this labelled client,
		// even on a migration run.
		NCMAPIClient client = new NCMAPIClient("[NCMSyncProcessor : ]");
		try{
			
			JSONArray severTemplateList = NCMModuleConfig.getDeviceTemplatesConfig();
			// Maps OPM template names to their ids. Matched names are removed as the loop runs, so
			// whatever remains afterwards exists only in OPM.
			Map<String, Integer> opmTemplateMap = client.getNCMCustomDeviceTemplates();
			NCMDeviceTemplatesUtil templateUtil= new NCMDeviceTemplatesUtil();
			for(int i = 0 ; i<severTemplateList.length(); i++){
				JSONObject templateConfig = severTemplateList.getJSONObject(i);
				// The server name gets a fixed suffix before the lookup, so a config named X
				// matches the OPM template X plus the suffix. The params still carry the
				// unsuffixed name.
				String templateName = templateConfig.getString("templateName").concat("_Site24x7_Template");
				HashMap<String,String> params = new HashMap<>();
				
			    // Every key of the config is copied as its string form, so nested values reach the
			    // util as text.
			    Iterator<String> keyItr = templateConfig.keys();
			    while(keyItr.hasNext()){
			    	String key = keyItr.next();
			    	Object value = templateConfig.get(key);
			    	params.put(key, value.toString());
			    }
			    String result = "";
				if(opmTemplateMap.containsKey(templateName)){
					result = templateUtil.editNCMDeviceTemplate(params);
					opmTemplateMap.remove(templateName);
				}else{
					result = templateUtil.addNCMDeviceTemplate(params);
				}
				NCMLogger.log("[NCMSyncProcessor] : Template - "+templateName+" | result - "+result);
			}
			
			// The leftovers are absent from the server list, so each one is deleted by its
			// DEVICETEMPLATEID.
			if(opmTemplateMap.size()>0){
				NCMLogger.log("[NCMSyncProcessor] : Extra Device Template found. Deleting : "+opmTemplateMap);
				for(Map.Entry<String,Integer> entry : opmTemplateMap.entrySet() ){
					String templateName = entry.getKey();
					Integer templateId = entry.getValue();
					Map<String,String> param = new HashMap<>();
					param.put("DEVICETEMPLATEID", templateId.toString());
					String result = client.deleteNCMDeviceTemplate(param);
					NCMLogger.log("[NCMSyncProcessor] : Template - "+templateName+" | result - "+result);
				}
			}
		}catch(Exception e){
			NCMLogger.log("[NCMSyncProcessor] : Exception occured in syncNCMDeviceTemplates\n"+e.toString());
			e.printStackTrace();
		}
	}
	
	private void syncDevices()
	{		
		try
		{
			ArrayList<String> suspendList = new ArrayList<String>();
			ArrayList<String> activateList = new ArrayList<String>();
			ArrayList<String> deleteList = new ArrayList<String>();
			List<NCMDeviceConfig> devicesConfig= NCMModuleConfig.getAllDevicesConfig();
			// Holds the OPM devices, looked up below by host name or IP.
			HashMap<String, JSONObject> opmDeviceDetailsList=client.listAllNCMDevices();
			Map<String, JSONObject> unManagedDevices = new HashMap<>();
			// On other versions the map stays empty, and the unmanaged fallback below is never
			// reached.
			if(NetworkObjectHolder.isOPMVersion128) {
				unManagedDevices=client.getUnManagedDevices();
			}
			NCMLogger.log("[NCMSyncProcessor] : opmDeviceDetailsList values:"+opmDeviceDetailsList.toString());
	
			for(NCMDeviceConfig deviceConfig : devicesConfig)
			{
				boolean isSite24x7Managed = deviceConfig.isManaged();
				String ip = deviceConfig.getDeviceIP();
				String hostName = deviceConfig.getDeviceName();
				// Look the device up in OPM by host name first, then by IP
				JSONObject opmDeviceDetails = null;
				if(opmDeviceDetailsList.containsKey(hostName))
				{
					opmDeviceDetails = opmDeviceDetailsList.get(hostName);
				}
				if(opmDeviceDetails == null)
				{
					opmDeviceDetails = opmDeviceDetailsList.get(ip);
				}
				if(opmDeviceDetails != null)
				{
					
					String id = opmDeviceDetails.getString("id");
					String opmIp = opmDeviceDetails.getString("ipaddress");
					String opmHost = opmDeviceDetails.getString("hostname");
					boolean opmState = opmDeviceDetails.getBoolean("managed");
					
					NCMLogger.log("[NCMSyncProcessor] : opm and site24x7 managed value- OPM:"+opmState+" | site24x7:"+isSite24x7Managed+" | HOST:"+hostName);
					// When OPM is managed and the config is not, the device is only suspended and
					// its details are not compared. When OPM is unmanaged and the config is
					// managed, it is activated and then updated. When both states agree, only the
					// details are updated.
					if(opmState && !isSite24x7Managed)
					{
						NCMLogger.log("[NCMSyncProcessor] : Suspending device : "+hostName+"of device ID : "+id+" as it is suspended in Site24x7");
						suspendList.add(id);
					}
					else
					{
						if(!opmState && isSite24x7Managed)
						{
							NCMLogger.log("[NCMSyncProcessor] : Activating device : "+hostName+"of device ID : "+id+" as it is active in Site24x7");
							activateList.add(id);
						}
						updateDeviceDetails(deviceConfig,opmDeviceDetails);
					}
				
					// Both the host and the IP keys of the matched entry are removed, so the
					// device is not treated as extra after the loop.
					opmDeviceDetailsList.remove(opmHost);
					opmDeviceDetailsList.remove(opmIp);
					continue;
				}else if(NetworkObjectHolder.isOPMVersion128) {
					if(unManagedDevices.containsKey(deviceConfig.getDeviceIP())) {
						NCMLogger.log("[NCMSyncProcessor] : Device Name : "+hostName+" | Device IP : "+ip+" is present in OPM but unmanaged");
						JSONObject unManagedDeviceDtl = unManagedDevices.get(deviceConfig.getDeviceIP());
						int deviceId = unManagedDeviceDtl.getInt("id");
						activateList.add(String.valueOf(deviceId));
						deviceConfig.setDeviceId(deviceId);
						continue;
					}else if(unManagedDevices.containsKey(deviceConfig.getDeviceName())) {
						NCMLogger.log("[NCMSyncProcessor] : Device Name : "+hostName+" | Device IP : "+ip+" is present in OPM but unmanaged");
						JSONObject unManagedDeviceDtl = unManagedDevices.get(deviceConfig.getDeviceName());
						int deviceId = unManagedDeviceDtl.getInt("id");
						activateList.add(String.valueOf(deviceId));
						deviceConfig.setDeviceId(deviceId);
						continue;
					}
				}
				// Reached only when the device was found nowhere in OPM. It is added afresh with
				// TESTREQUIRED set to true.
				NCMLogger.log("[NCMSyncProcessor] : (Device Name : "+hostName+" | Device IP : "+ip+") not present in OPM");
				Map<String,String> config = deviceConfig.getConfigParams();
				config.put("TESTREQUIRED", "true");
				// The config may contain credentials, so it is logged in encrypted form only.
				NCMLogger.log("[NCMSyncProcessor] : calling pingAndAssociateNcmHost to add NCM Device : "+NetflowUtil.encrypt(config.toString()));
				ncmDeviceHandler.pingAndAssociateNcmHost(config,true);
			}
			
			// Whatever entries remain were matched by no config, and the id of each remaining
			// value is queued for removal.
			if(opmDeviceDetailsList.size()>0)
			{
				NCMLogger.log("[NCMSyncProcessor] : extra devices left in OPM : "+opmDeviceDetailsList.keySet().toString());
				for(JSONObject deviceDetail :  opmDeviceDetailsList.values())
				{
					String id = deviceDetail.getString("id");
					NCMLogger.log("[NCMSyncProcessor] : Removing additional device present in OPM :" +id);
					deleteList.add(id);
				}
			}
			
			// The batches go in this order: suspend (flag true), activate (flag false), then
			// delete. Empty lists produce no call.
			if(suspendList.size()>0)
			{
				NCMLogger.log("[NCMSyncProcessor] : suspendList:"+suspendList.toString());
				client.manageOrUnManageNcmDevice(suspendList.stream().collect(Collectors.joining(",")),true);
			}
			
			if(activateList.size()>0)
			{
				NCMLogger.log("[NCMSyncProcessor] : activateList:"+activateList.toString());
				client.manageOrUnManageNcmDevice(activateList.stream().collect(Collectors.joining(",")),false);
			}
			
			if(deleteList.size()>0)
			{
				client.removeNCMDevice(deleteList.stream().collect(Collectors.joining(",")));
			}
			
		}
		catch(Exception e)
		{
			NCMLogger.log("[NCMSyncProcessor] : Exception occured in syncDevices",e);
		}
		
	}

	/**
	 * Checks the device in three stages: the template, then the primary credential and protocol,
	 * then the SNMP credential. A mismatch in either of the first two repairs the device and
	 * returns, so the later checks wait for the next pass.
	 */
	private void updateDeviceDetails(NCMDeviceConfig deviceConfig,JSONObject opmDeviceDetails) 
	{
		try
		{
			String monitorId = opmDeviceDetails.getString("id");
			deviceConfig.getCredentialType();
			String host = deviceConfig.getDeviceName();
			String primaryCredential = deviceConfig.getPrimaryCredential();
			String protocol = deviceConfig.getProtocol();
			NCMLogger.log("[NCMSyncProcessor] : updateDeviceDetails for device : "+host);
			
			String template = deviceConfig.getDeviceTemplate();
			// The id is parsed as an Integer, and a non-numeric id throws into the catch below.
			JSONObject devDetails = client.getDeviceSummary(Integer.valueOf(monitorId)).getJSONObject("devDetails");
			String opmTemplate = devDetails.getString("DeviceTemplateName");
			
			NCMLogger.log("[NCMSyncProcessor] : Template -> OPM : "+opmTemplate+" | site24x7 : "+template);
			
			// A template change cannot be patched, so the whole device goes back through
			// pingAndAssociateNcmHost.
			if(!template.equals(opmTemplate))
			{
				NCMLogger.log("[NCMSyncProcessor] : Device : "+host+" Template mismatch. so readding");
				Map<String,String> config = deviceConfig.getConfigParams();
				config.put("TESTREQUIRED", "true");
				NCMLogger.log("[NCMSyncProcessor] : Template mismatch so calling pingAndAssociateNcmHost to add NCM Device");
                ncmDeviceHandler.pingAndAssociateNcmHost(config,true);
				return;
			}
			
			
			HashMap<String,String> requestMap = new HashMap<>();
			String opmPriCredKey ="";
			requestMap.put("resourceIds", "["+monitorId+"]");
			JSONObject opmCredDetails = client.getNcmProtocolList(requestMap);
			String selectedProtocol = opmCredDetails.optString("SelectedProtocolList");
			
			// SSH is tested before TELNET, and any other value falls back to SNMP. For example, a
			// list reading "SSH" selects sshProfileName.
			if(selectedProtocol.indexOf("SSH") != -1){
				opmPriCredKey = "sshProfileName";
			}else if(selectedProtocol.indexOf("TELNET") != -1){
				opmPriCredKey = "telnetProfileName";
			}else{
				opmPriCredKey = "snmpProfileName";
			}
			
			String opmPrimaryCredential = opmCredDetails.optString(opmPriCredKey);
			
			String snmpCredential = deviceConfig.getSnmpCredential();
			
			NCMLogger.log("[NCMSyncProcessor] : Primary Credential -> OPM : "+opmPrimaryCredential+" | site24x7 : "+primaryCredential);
			NCMLogger.log("[NCMSyncProcessor] : Protocol -> OPM : "+selectedProtocol+" | site24x7 : "+protocol);
			
			// The protocol is compared as the whole string OPM returns, not by the keyword found
			// above.
			if(!primaryCredential.equals(opmPrimaryCredential) || !protocol.equals(selectedProtocol))
			{
				NCMLogger.log("[NCMSyncProcessor] : Primary Credential or Protocol mismatch");
				Map<String,String> config = deviceConfig.getConfigParams();
				// The address, vendor and behaviour entries are stripped before the device is
				// re-associated under its existing monitorId.
				config.remove("IPADDRESS");
				config.remove("VENDOR_NAME");
				config.remove("DEVICE_BEHAVIOUR");
				config.remove("IPADDRESS");
				ncmDeviceHandler.associateNcmDevice(config, monitorId);
				return;
			}
			
			String opmSnmpCredential = devDetails.getString("AssocSNMPProfile");
			
			NCMLogger.log("[NCMSyncProcessor] : SNMPCredential -> OPM : "+opmSnmpCredential+" | site24x7 : "+snmpCredential);
			// An empty or null config credential leaves OPM unchanged. requestMap is cleared so
			// that only the SNMP entry is sent.
			if(snmpCredential != null && snmpCredential.length() > 0 && !snmpCredential.equals(opmSnmpCredential))
			{
				NCMLogger.log("[NCMSyncProcessor] : SNMP Credential mismatch");
				requestMap.clear();
				requestMap.put("SNMPCREDENTIAL", snmpCredential);
				ncmDeviceHandler.updateNcmSnmpCredentials(requestMap, monitorId);
			}
			
		}
		catch(Exception e)
		{
			NCMLogger.log("[NCMSyncProcessor] : Exception in updateDeviceDetails",e);
		}
		
	}

	
	/**
	 * Used by run, and always passes true.
	 */
	private void syncServerSettings()
	{
		syncServerSettings(true);

	}

	public void syncServerSettings(boolean isallowRestart) {

		try{
			
	       JSONObject settingsConfigJson = NCMModuleConfig.getServerSettingsConfig(); 

	       // An update happens when either the server or the SSH settings differ.
	       boolean isNCMSettingsChanged = NCMUtil.isNcmServerSettingsChanged(settingsConfigJson) || NCMUtil.isNcmSshSettingsChanged(settingsConfigJson);
	       	if(isNCMSettingsChanged)
	       	{                 
	           NCMLogger.log("[NCMSyncProcessor] : CHANGE DETECTED in NCM settings, hence updating settings in OPM.");

	           NCMUtil.updateNCMsettings(settingsConfigJson);

	       	}
	       	else
	       	{
	          NCMLogger.log("[NCMSyncProcessor] : NO CHANGE DETECTED in NCM settings, hence not updating settings in OPM.");
	       	}

	       	NCMLogger.log("[NCMSyncProcessor] : Sending NCM SETTINGS DATA to plus.");
	       	// This runs whether or not a change was found, so each pass reports the settings.
	       	NCMUtil.sendNCMSettingsDataToPlus("NCM_SERVER_SSH_DATA_SYNC", true);
		}
		catch (Exception e)
		{
			NCMLogger.log("[NCMSyncProcessor] : Exception in syncServerSettings",e);
		}
       
	}

        /**
         * Does nothing unless the object was built for migration. When it runs, it pushes the
         * settings without any change check.
         */
        public void syncServerSettingsForMigrationOPM()
        {
        	if(isMigration) {
                JSONObject settingsConfigJson = NCMModuleConfig.getServerSettingsConfig();
                NCMUtil.updateNCMsettings(settingsConfigJson,isMigration) ;
                NCMLogger.log("[NCMSyncProcessor] : NCM settings have been synced to Migration OPM.");
        	}
        }

	public void run()
	{
		try
		{  
			// Migration runs go ahead even when the module is reported down.
			if(!isMigration && !NetworkObjectHolder.getModuleCurrentStatus())
			{
				NCMLogger.log("[NCMSyncProcessor] : Ignoring NCMSyncProcessor as OPM is Down");
				return;
			}
			
			// The flag is cast straight to boolean, so a missing entry throws into the catch.
			// After one three-minute sleep the sync proceeds without checking the flag again.
			if((boolean)NCMConstants.ncm_DEVICE_ADDITION_PROGRESS.get("Addition_In_Progress") && !isMigration)
			{
				NCMLogger.log("[NCMSyncProcessor] : Device Addition in progress. So skipping sync for 3 min");
				Thread.sleep(3*60*1000);
			}
			
			NCMLogger.log("[NCMSyncProcessor] : Going to run NCMSyncProcessor run");
			// Without this version flag, templates are not synced but devices still are.
			if(NetworkObjectHolder.is_OPM_Version_126){
				NCMLogger.log("[NCMSyncProcessor] : Initiating NCM Template Sync.");
				syncNCMDeviceTemplates();
			}else{
				NCMLogger.log("[NCMSyncProcessor] : Upgrade Network Module for NCM Template Sync.");
			}
			syncDevices();
			
			// A migration run ends after the device sync.
			if(isMigration)return;
			if(NCMUtil.isNCMServiceEnabled())
			{
				NCMLogger.log("[NCMSyncProcessor] : NCM service is enabled, hence syncing the NCM SETTINGS");
				// The status is checked again because the earlier check may be minutes old after
				// the sleep and the syncs.
				if(NetworkObjectHolder.getModuleCurrentStatus())
				{
					NCMLogger.log("[NCMSyncProcessor] : Network Module is UP, hence syncing the NCM SETTINGS");
					syncServerSettings();
				}
				else
				{
					NCMLogger.log("[NCMSyncProcessor] :"+ "Network Module is DOWN, hence not syncing the NCM SETTINGS");
				}
			}    
			else
			{
				NCMLogger.log("[NCMSyncProcessor] : NCM service is not enabled, hence not syncing the NCM SETTINGS");
			}
                        
            // syncDevices may have activated devices, so a passive standby that is not a DC
            // standby suspends them all again at the end of each pass.
            if (!isMigration && HighAvailabilityUtil.isStandBy() && !HighAvailabilityUtil.isStandByDc()) {
                NCMLogger.log("[NCMSyncProcessor] : Poller is a passive standby (HA). Re-suspending all NCM devices.");
                NCMHAUtil.suspendAllNCMDevices();
            }

			NCMLogger.log("[NCMSyncProcessor] : Successfully completed running NCMSyncProcessor");
			
		}
		catch(Exception e)
		{
			// Any failure in the steps above lands here and ends the pass. The caller sees only
			// the log entry.
			NCMLogger.log("[NCMSyncProcessor] : Exception in NCMSyncProcessor",e);
		}
	}

}
