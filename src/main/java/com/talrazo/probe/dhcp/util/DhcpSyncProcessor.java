/*
 * Keeps the probe's local DHCP configuration in step with the server side reached through
 * DhcpApiClient. run first checks that the network module is up, then pushes AD credentials, then
 * DHCP server entries. Server sync fetches the remote device map once and changes it in place.
 * syncServer deletes each entry that matches a local config, and removeStaleServers then deletes,
 * on the remote side, every entry still left. For each newly added server, the address and DNS
 * name held in the module config are replaced with the resolved values.
 */
package com.talrazo.probe.dhcp.util;

import com.talrazo.probe.dhcp.config.DhcpModuleConfig;
import com.talrazo.probe.dhcp.config.DhcpServerConfig;
import com.talrazo.probe.network.startup.NetworkObjectHolder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.json.JSONObject;

public class DhcpSyncProcessor implements Runnable {
	private static final String LOG_TEXT = "[DhcpSyncProcessor] : ";
	private final DhcpApiClient client = new DhcpApiClient(LOG_TEXT);

	@Override
	public void run() {
		if(!NetworkObjectHolder.getModuleStatus()) {
			log("Network module is not up. Skipping DHCP config sync.");
			return;
		}
		// Credentials go first because building parameters for an AD-type server looks up a saved
		// AD domain by its domain controller, and that domain is created here.
		syncDhcpCredentials();
		syncDHCPServers();
	}

	public void syncDhcpCredentials() {
		if (!DhcpConstants.IS_WINDOWS_SERVER) {
			DhcpLogger.log(LOG_TEXT + "Not a Windows Server. So skipping AD credential sync.");
			return;
		}
		Set<String> serverCredentials = DhcpModuleConfig.getAllCredentialList();
		// Saved domains are keyed by domain controller. A credential whose controller is already
		// present is sent as an update instead of an add.
		Map<String, JSONObject> existingADDomains = client.getSavedADDomains();
		for (String serverCredential : serverCredentials) {
			Properties serverCredProp = DhcpModuleConfig.getCredentialConfig(serverCredential);
			// credential type 9 is an AD credential
			if (((Integer)serverCredProp.get("credential_type")) == 9) {
				boolean isUpdate = false;
				String domainController = serverCredProp.getProperty("domainController");
				if (!existingADDomains.containsKey(domainController)) {
					log("Adding AD domain : " + serverCredential);
				} else {
					isUpdate = true;
					log("Updating AD domain : " + serverCredential);
				}

				Map<String,String> configMap = new HashMap<>();
				configMap.put("credentialName",serverCredential);
				configMap.put("username", serverCredProp.getProperty("username"));
				configMap.put("password", serverCredProp.getProperty("password"));
				configMap.put("domain", serverCredProp.getProperty("domain"));
				configMap.put("domain_controller", serverCredProp.getProperty("domainController"));
			
				DhcpUtil.addUpdateADCredential(configMap,isUpdate, LOG_TEXT);
			}
		}
	}

	public void syncDHCPServers() {
		List<DhcpServerConfig> serverDHCPConfigList = DhcpModuleConfig.getDhcpServerConfigList();
		log("DHCP server config list for sync : " + serverDHCPConfigList);

		JSONObject dhcpOpmDevices = client.getDHCPServerConfig();

		// Each server gets its own try, so one failure does not stop the others, and stale removal
		// still runs after the loop.
		for (DhcpServerConfig serverConfig : serverDHCPConfigList) {
			try {
				syncServer(serverConfig, dhcpOpmDevices);
			} catch (Exception e) {
				log("Exception while syncing DHCP server config for server : " + serverConfig, e);
			}
		}
		removeStaleServers(dhcpOpmDevices);
		log("Sync completed.");
		log("Final server config : " + DhcpModuleConfig.getDhcpServerConfigList());
	}

	private void syncServer(DhcpServerConfig serverConfig, JSONObject dhcpOpmDevices) {
		String serverAddress = serverConfig.getServerAddress();
		String dnsName = serverConfig.getDnsName();
		JSONObject opmDeviceData = dhcpOpmDevices.optJSONObject(serverAddress, dhcpOpmDevices.optJSONObject(dnsName));
		if (opmDeviceData == null) {
			addNewServer(serverConfig, serverAddress, dnsName);
		}
		else {
			log("DHCP server already exists : " + serverAddress);
			// Removing the key taken from the record's own address field keeps this server out of
			// the stale set that is deleted later.
			dhcpOpmDevices.remove(opmDeviceData.getString("dhcp-server-address"));
			updateExistingDhcpServer(serverConfig);
		}
	}

	private void updateExistingDhcpServer(DhcpServerConfig serverConfig) {
		try {
			Properties credentialConfig = DhcpModuleConfig.getCredentialConfig(serverConfig.getCredentialName());
			
			// Microsoft AD servers keep their credential unchanged
			if(serverConfig.getServerType() == 1) {
				log(serverConfig + "Server Config is of type Microsoft AD. So not updating the credential.");
				return;
			}
			
			Map<String, String> params = DhcpUtil.constructAddUpdateDhcpConfigMap(serverConfig, credentialConfig, DhcpLogger.DEFAULT, LOG_TEXT);
			String updateDhcpCredentialsResult = client.updateDhcpCredential(params);
			log("Update DHCP Credential result : " + updateDhcpCredentialsResult);
		} catch(Exception e) {
			log("Exception in updateExistingDhcpServer for server : " + serverConfig, e);
		}
	}

	private void addNewServer(DhcpServerConfig serverConfig, String serverAddress, String dnsName) {
		Properties credentialConfig = DhcpModuleConfig.getCredentialConfig(serverConfig.getCredentialName());
		Map<String, String> params = DhcpUtil.constructAddUpdateDhcpConfigMap(serverConfig, credentialConfig, DhcpLogger.DEFAULT, LOG_TEXT);
		JSONObject addResult = client.addDHCPServer(params);
		log("Add DHCP server result : " + serverAddress + " - " + addResult);
		// The local config changes only after the remote add reports status Success. Otherwise
		// nothing is stored.
		if (addResult != null && "Success".equals(addResult.optString("status"))) {
			log("Adding server config - " + serverConfig + " to ModuleConfig");

			Properties resolvedData = client.getServerResolvedAddress(serverAddress);
			String resolvedIP = resolvedData.getProperty("ip_address");
			String resolvedDns = resolvedData.getProperty("dns_name");

			if (resolvedIP.isEmpty() || resolvedIP.equals("NA")) {
				resolvedIP = serverAddress;
			}

			if (resolvedDns.isEmpty() || resolvedDns.equals("NA")) {
				resolvedDns = resolvedIP;
			}

			// An existing module entry found by address or DNS name is updated in place. The
			// passed config is added only when no such entry exists, which avoids a duplicate.
			DhcpServerConfig referredServerConfig = DhcpModuleConfig.getDhcpServerConfig(serverAddress, dnsName);
			if (referredServerConfig == null) {
				referredServerConfig = serverConfig;
				DhcpModuleConfig.addDHCPServerConfig(referredServerConfig);
			}
			referredServerConfig.setServerAddress(resolvedIP);
			referredServerConfig.setDnsName(resolvedDns);
		}
	}

	private void removeStaleServers(JSONObject dhcpOpmDevices) {
		// Keys still here are remote servers that no local config matched during the loop.
		if (!dhcpOpmDevices.isEmpty()) {
			log("Removing excess DHCP server config -> " + dhcpOpmDevices.keySet());
			for (String serverAddress : dhcpOpmDevices.keySet()) {
				client.removeDhcpServer(serverAddress);
			}
		}
	}

	private void log(String message) {
		DhcpLogger.log(LOG_TEXT + message);
	}

	private void log(String message, Throwable th) {
		DhcpLogger.log(LOG_TEXT + message, th);
	}
}
