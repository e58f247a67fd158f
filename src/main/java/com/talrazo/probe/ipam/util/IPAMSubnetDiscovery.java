/*
 * When IPAM is enabled, asks the API to scan every IPAM router and polls until the scan reports
 * done or the retries run out. It then takes the union of subnet keys from the full subnet detail
 * map and the discovered subnet map. A non-empty union is sent to the server as one comma-joined
 * IPAM_DISCOVERED_SUBNETS POST message, handed to the network scheduler.
 */
package com.talrazo.probe.ipam.util;

import com.talrazo.probe.ipam.config.IPAMModuleConfig;
import com.talrazo.probe.netflow.http.HttpMethod;
import com.talrazo.probe.netflow.util.NetflowMessageSender;
import com.talrazo.probe.network.startup.NetworkObjectHolder;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.json.JSONObject;

public class IPAMSubnetDiscovery implements Runnable {

	private String logText = "[IPAMSubnetDiscovery] : ";

	/**
	 * Never cleared, so an instance that runs more than once keeps and resends subnets from
	 * earlier runs.
	 */
	private Set<String> discoveredSubnets;

	private IPAMAPIClient client = new IPAMAPIClient("[IPAM_API - SUBNET_DISCOVERY] : ");

	public IPAMSubnetDiscovery() {
		discoveredSubnets = new HashSet<String>();
	}

	@Override
	public void run() {
		try {
			if (!IPAMModuleConfig.isIpamEnabled()) {
				IPAMLogger.log(logText + "IPAM Module Disabled. Hence stopping Subnet Discovery.");
				return;
			}

			Map<String, String> ipamRoutersIpIdMap = client.getIPAMRoutersIpIdMap();

			if (!ipamRoutersIpIdMap.isEmpty()) {
				// After the first status check, at most five more checks follow, 10 s apart, for
				// about 50 s. Discovery continues whether or not the scan finished.
				int retry = 5;

				// Router ids joined with commas, e.g. ids 3 and 7 become "3,7".
				String routerIds = ipamRoutersIpIdMap.values().stream().collect(Collectors.joining(","));
				
				client.scanIpamRouters(routerIds);

				Map<String, Boolean> ipamRouterScanStatus = client.getAllIpamRouterScanStatus();
				// A missing "status" key counts as not finished.
				Boolean routerScanStatus = ipamRouterScanStatus.getOrDefault("status", false);
				if (!routerScanStatus) {
					do {
						Thread.sleep(10 * 1000L);
						retry--;
						ipamRouterScanStatus = client.getAllIpamRouterScanStatus();
						routerScanStatus = ipamRouterScanStatus.getOrDefault("status", false);
					} while (!routerScanStatus && retry > 0);
				}
			}

			Map<String,JSONObject> subnetDetailMap = client.getAllSubnetDetailMap();

			Map<String, JSONObject> discoveredSubnetDetailMap = client.getDiscoveredSubnetDetailMap();
			
			// The set removes subnets that appear in both maps.
			discoveredSubnets.addAll(subnetDetailMap.keySet());
			discoveredSubnets.addAll(discoveredSubnetDetailMap.keySet());

			// An empty union sends nothing.
			if (!discoveredSubnets.isEmpty()) {
				IPAMLogger.log(logText + "Discovered Subnets : " + discoveredSubnets);
				NetworkObjectHolder.getScheduler()
						.scheduleTask(
								new NetflowMessageSender(HttpMethod.POST, IPAMConstants.MSG_TYPE_DISCOVERED_SUBNETS,
										discoveredSubnets.stream().collect(Collectors.joining(",")),
										IPAMLogger.DEFAULT),
								0L, 0L);
			}

		} catch (Exception e) {
			IPAMLogger.log(logText + "Exception in run() method : ",e);
		}

	}

}
