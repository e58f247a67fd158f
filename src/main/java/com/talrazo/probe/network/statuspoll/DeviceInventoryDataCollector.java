/*
 * Collects each network device's sysObjectID and sysLocation over SNMP and reports them to the
 * server under the "UPDATE_DEVICES_INVENTORY" result key. Entry points find devices in
 * NetworkAsmModuleConfig by device name, by IP or by a filtered name list, then pass them to
 * updateDeviceInventoryList. That method polls each device through SnmpDataFetcher and keys each
 * reply by the device's monitor id, or by its IP when that id is "-1". An isMonKey flag tells the
 * server which key was used. Hosts that are not configured are polled directly by address with a
 * named credential.
 */
package com.talrazo.probe.network.statuspoll;

import com.manageengine.eum.util.EUMLog;
import com.talrazo.probe.network.config.CredentialData;
import com.talrazo.probe.network.config.NetworkAsmDeviceConfig;
import com.talrazo.probe.network.config.NetworkAsmModuleConfig;
import com.talrazo.probe.network.datacollection.NetUtils;
import com.talrazo.probe.network.datacollection.NetworkConstants;
import com.talrazo.probe.network.snmp.SnmpDataFetcher;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import org.json.JSONObject;

public class DeviceInventoryDataCollector {

	/**
	 * Tries hostName first as a configured device name, then as a configured IP. Only when neither
	 * matches does it poll the address directly with the credential cred, keying the reply by
	 * hostName with isMonKey false. If that poll yields null, nothing is sent.
	 */
	public void updateFilteredDevicesInventoryData(final String hostName, final String cred)
	{
		try
		{
			NetworkAsmDeviceConfig deviceConfig = NetworkAsmModuleConfig.getDeviceConfigByDeviceName(hostName);
			
			if(deviceConfig != null)
			{
				updateDevicesInventoryData(new ArrayList<>(Collections.singletonList(deviceConfig)));
			}
			else
			{
				deviceConfig = NetworkAsmModuleConfig.getNetworkAsmIpConfigMap().get(hostName);
				if(deviceConfig != null)
				{
					updateDevicesInventoryData(new ArrayList<>(Collections.singletonList(deviceConfig)));
				}
				else
				{
					Properties prop = updateDeviceInventory(hostName, cred);
	
					if(prop != null)
					{
						prop.put("isMonKey", Boolean.FALSE);
						JSONObject responseData = new JSONObject().put(hostName, prop); 
						NetUtils.setResultInServer("UPDATE_DEVICES_INVENTORY", responseData.toString(),null);
					}
				}
				
				}

		}
		catch(Exception e)
		{
			EUMLog.log("ASMLOG", "[NetworkDeviceSysOidManager] : "+ e);
		}
	}

	/**
	 * Keeps only the configured devices whose names appear in filteredDevices; names with no
	 * config entry are ignored. The config objects are taken straight from the shared map, so
	 * replacing a credential here changes what later polls of that device use.
	 */
	public void updateFilteredDevicesInventoryData(ArrayList<String> filteredDevices, final String credName)
	{
		try
		{
			ArrayList<NetworkAsmDeviceConfig> filteredDevicesInfo = new ArrayList<>();
			NetworkAsmModuleConfig.getNetworkAsmDeviceConfigMap().forEach((deviceName, deviceConfig) -> 
			{
				if(filteredDevices.contains(deviceName))
				{
					// A null or empty credName never replaces the stored credential; otherwise it
					// replaces one that is missing, empty or different.
					if((deviceConfig.getCredential() == null || deviceConfig.getCredential().isEmpty() || !deviceConfig.getCredential().equals(credName)) && (credName != null && !credName.isEmpty()))
					{
						deviceConfig.setCredential(credName);
					}
					
					filteredDevicesInfo.add(deviceConfig);
				}
			});
			updateDevicesInventoryData(filteredDevicesInfo, credName);
		}
		catch(Exception e)
		{
			EUMLog.log("ASMLOG", "[NetworkDeviceSysOidManager] : "+ e);
		}
	}
	
	public void updateDevicesInventoryData(ArrayList<NetworkAsmDeviceConfig> devices)
	{
		updateDevicesInventoryData(devices, null);
	}
	
	/**
	 * Walks every configured device, not just those in devices. Each one is asked for sysLocation,
	 * and only those contained in devices are also asked for sysOid. Replies use the same
	 * monitor-id or IP keying as updateDeviceInventoryList. An empty result map still serializes
	 * to "{}" and is sent.
	 */
	public void updateDevicesInventoryForSync(ArrayList<NetworkAsmDeviceConfig> devices) {
		List<String> components = new ArrayList<String>();
		Properties prop;
		HashMap<String, Properties> returnList = new HashMap<>();
		try {
			for(String key:NetworkAsmModuleConfig.getNetworkAsmDeviceConfigMap().keySet()) {
					components.add("sysLocation");
					NetworkAsmDeviceConfig deviceConfig = NetworkAsmModuleConfig.getNetworkAsmDeviceConfigMap().get(key);
				
					if (devices.contains(deviceConfig)) {
						components.add("sysOid");
					}
					prop = updateDeviceInventory(deviceConfig, components);
					// Cleared after each poll so the next device starts again from sysLocation
					// alone.
					components.clear();
					
					if(prop != null)
					{
						if(!deviceConfig.getS24x7Id().equals("-1"))
						{
							prop.put("isMonKey", Boolean.TRUE);
							returnList.put(deviceConfig.getS24x7Id(), prop);
						}
						else
						{
							prop.put("isMonKey", Boolean.FALSE);
							returnList.put(deviceConfig.getDeviceIp(), prop);
						}
					}		
			}
			String responseData = new JSONObject(returnList).toString();

			if(responseData != null && !responseData.isEmpty())
			{
					NetUtils.setResultInServer("UPDATE_DEVICES_INVENTORY", responseData, null);
				
			}
		}catch(Exception e) {
				EUMLog.log("ASMLOG", "[NetworkDeviceSysOidManager] : "+ e);
		}		
	}
	
	/**
	 * Sends only when getDevicesInventoryData returns a non-null, non-empty object. A null return
	 * happens when building the map threw.
	 */
	public void updateDevicesInventoryData(ArrayList<NetworkAsmDeviceConfig> devices, String selectedCred)
	{
		try
		{
			JSONObject responseData = getDevicesInventoryData(devices, selectedCred);

			if(responseData != null && !responseData.isEmpty())
			{
					NetUtils.setResultInServer("UPDATE_DEVICES_INVENTORY", responseData.toString(),null);				
			}
		}
		catch(Exception e)
		{
			EUMLog.log("ASMLOG", "[NetworkDeviceSysOidManager] : "+ e);
		}
	}
	
	/**
	 * Returns null if polling or the JSON conversion throws. Otherwise it returns one entry per
	 * device whose poll succeeded, each entry holding sysOid, sysLocation and isMonKey.
	 */
	public JSONObject getDevicesInventoryData(ArrayList<NetworkAsmDeviceConfig> devices, String selectedCred)
	{
		JSONObject devicesOidMap = null;
		
		try
		{
			HashMap<String, Properties> responseList = updateDeviceInventoryList(devices);

			devicesOidMap = new JSONObject(responseList);

			EUMLog.log("ASMLOG", "[NetworkDeviceSysOidManager] : "+ devicesOidMap);
		}
		catch(Exception e)
		{
			EUMLog.log("ASMLOG", "[NetworkDeviceSysOidManager] : "+ e);
		}
		
		return devicesOidMap;
	}
		

	/**
	 * Returns null for a null credName, a name missing from the credentials map, a null or empty
	 * address, a fetcher without credential data, or a null poll result. Exceptions from the
	 * fetcher are not caught here. result[0] and result[1] follow the order of the two requested
	 * OIDs.
	 */
	public Properties updateDeviceInventory(String ipAddress, String credName) {
		if (credName == null) {
			return null;
		}

		CredentialData credData = NetworkAsmModuleConfig.getCredentialsObjectMap().get(credName);

		if (credData == null || ipAddress == null || ipAddress.isEmpty())
			return null;
		SnmpDataFetcher dataFetcher = new SnmpDataFetcher(credData, ipAddress);

		if (dataFetcher.hasCredData) {
			// sysObjectID and sysLocation
			String[] result = dataFetcher.snmpGetPollForArray(
					new String[] { ".1.3.6.1.2.1.1.2.0", ".1.3.6.1.2.1.1.6.0" });

			if (result != null) {
				Properties prop = new Properties();
				prop.put("sysOid", result[0]);
				prop.put("sysLocation", result[1]);
				return prop;

			} else {
				EUMLog.log("NETWORK", "result is null in updateDeviceInventory for ipAddress ::" + ipAddress);
			}
		} else {
			EUMLog.log("NETWORK", "credential data is null for ipaddress ::" + ipAddress);
		}

		return null;
	}

	/**
	 * Devices whose poll returns null are left out of the map. If two devices map to the same key,
	 * the later one overwrites the earlier. Example: a device with id "-1" is keyed by its
	 * getDeviceIp() value with isMonKey false, while one with id "42" is keyed "42" with isMonKey
	 * true.
	 */
	public HashMap<String, Properties> updateDeviceInventoryList(List<NetworkAsmDeviceConfig> deviceConfigList) {
		Properties prop;
		HashMap<String, Properties> returnList = new HashMap<>();
		for (NetworkAsmDeviceConfig deviceConfig : deviceConfigList) {
			prop = updateDeviceInventory(deviceConfig);

			if(prop != null)
			{
				if(!deviceConfig.getS24x7Id().equals("-1"))
				{
					prop.put("isMonKey", Boolean.TRUE);
					returnList.put(deviceConfig.getS24x7Id(), prop);
				}
				else
				{
					prop.put("isMonKey", Boolean.FALSE);
					returnList.put(deviceConfig.getDeviceIp(), prop);
				}
				
			}
		}

		return returnList;
	}

	/**
	 * Performs the same two-OID poll as the address-based overload, but uses the credentials
	 * carried by the device config. Any exception is logged and yields null.
	 */
	public Properties updateDeviceInventory(NetworkAsmDeviceConfig deviceConfig) {
		Properties prop = null;
		
		try
		{
			SnmpDataFetcher dataFetcher = new SnmpDataFetcher(deviceConfig);
			if (dataFetcher.hasCredData) {

				// sysObjectID and sysLocation
				String[] result = dataFetcher.snmpGetPollForArray(
						new String[] { ".1.3.6.1.2.1.1.2.0", ".1.3.6.1.2.1.1.6.0" });

				if (result != null) {
					prop = new Properties();
					prop.put("sysOid", result[0]);
					prop.put("sysLocation", result[1]);
					return prop;

				} else {
					EUMLog.log("NETWORK", "result is null in updateDeviceInventory for device name ::" + deviceConfig.getDeviceName());
				}
			} else {
				EUMLog.log("NETWORK", "credential data is null for device ::" + deviceConfig.getDeviceName());
			}
		}	
		catch (Exception e) {
			EUMLog.log("NETWORK","Exception occurred during DeviceInventoryDataCollector for device [" + deviceConfig.getDeviceName() + "] " + e);
		}
		
		return prop;
	}
	/**
	 * Maps each component name to an OID through NetworkConstants.INVENTORY_OID_LIST, skipping
	 * names with no mapping. All OIDs are then polled in one request.
	 */
	public Properties updateDeviceInventory(NetworkAsmDeviceConfig deviceConfig,List<String> component) {
		Properties prop = null;
		List<String> oids =  new ArrayList<String>();
		for(int i =0 ; i < component.size(); i++ ) {
			if(NetworkConstants.INVENTORY_OID_LIST.get(component.get(i)) != null) {
				oids.add(NetworkConstants.INVENTORY_OID_LIST.get(component.get(i)));
			}
		}
		try
		{
			SnmpDataFetcher dataFetcher = new SnmpDataFetcher(deviceConfig);
			
			if (dataFetcher.hasCredData) {
                
				String[] result = dataFetcher.snmpGetPollForArray(
						oids.toArray(new String[0]));

				if (result != null) {
					prop = new Properties();
					// Pairs result[i] with component i, so positions line up only when every
					// component had a mapping. updateDevicesInventoryForSync passes sysLocation,
					// then optionally sysOid.
					for(int i =0 ; i < component.size(); i++ ) {
							prop.put(component.get(i), result[i]);
					}
					return prop;

				} else {
					EUMLog.log("NETWORK", "result is null in updateDeviceInventory for device name ::" + deviceConfig.getDeviceName());
				}
			} else {
				EUMLog.log("NETWORK", "credential data is null for device ::" + deviceConfig.getDeviceName());
			}
		}	
		catch (Exception e) {
			EUMLog.log("NETWORK","Exception occurred during DeviceInventoryDataCollector for device [" + deviceConfig.getDeviceName() + "] " + e);
		}
		
		return prop;
	}
}
