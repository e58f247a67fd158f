/*
 * Turns one resource record, given as a JSON object with hyphenated string fields, into typed
 * fields, and writes them back out as a JSON object with underscore keys. The constructor reads
 * every field at once with getString, so a missing key throws JSONException and a non-numeric id
 * field throws NumberFormatException. A last-alive-time that cannot be parsed is only logged.
 * getAsJson always emits the core fields and adds the port, SNMP, time, phone and DHCP fields only
 * when they hold a value. The SNMP Properties are kept by reference and read only inside
 * getAsJson.
 */
package com.talrazo.probe.ipam.config;

import com.talrazo.probe.ipam.util.IPAMLogger;
import com.talrazo.probe.network.startup.NetworkObjectHolder;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.Properties;

import org.json.JSONObject;

public class IPAMResourcesConfig {
	JSONObject resourceJson = null;
	String ipAddr = null;
	String ipToDns = null;
	String dnsToIp = null;
	Long ipInLong = null;
	String dns = null;
	String nicType = null;
	String dnsStatus = null;
	String systemName = null;
	String deviceType = null;
	String resolvedIP = null;
	/**
	 * The constructor always overwrites this default.
	 */
	Boolean isReserved = false;
	/**
	 * Stays null when the source value is empty, and getAsJson then leaves the key out.
	 */
	Boolean isDhcpReserved = null;
	String macAddr = null;
	String sysDesc = null;
	String serialNo = null;
	String authenticity = null;
	String assetTag = null;
	Long resourceId = null;
	String location = null;
	/**
	 * Epoch milliseconds. It stays null when the source text is empty or fails to parse.
	 */
	Long lastAliveTime = null;
	String status = null;
	String connectedSwitch = null;
	/**
	 * These port numbers are null when the source string is empty, and getAsJson omits null ones.
	 */
	Integer connectedPortIFType = null;
	Integer connectedPortIFIdx = null;
	Integer connectedSwitchPort = null;
	Integer connectedPortIFMTU = null;
	String connectedPortIFAlias = null;
	String connectedPortIFName = null;
	String connectedPortSpeed= null;
	String aliasName = null;
	String connectedPortDuplex = null;
	String phoneNo = null;
	/**
	 * May be null, in which case getAsJson writes no SNMP keys.
	 */
	Properties snmpProp = null;
	
	public IPAMResourcesConfig(JSONObject resourceConfig, Properties snmpProp) {
		this.resourceJson = resourceConfig;
		this.ipAddr = resourceConfig.getString("ip-address");
		this.ipToDns = resourceConfig.getString("ip-to-dns");
		this.dnsToIp = resourceConfig.getString("dns-to-ip");
		// Long.valueOf on an empty or non-numeric string throws NumberFormatException, and that
		// exception leaves the constructor.
		this.ipInLong = Long.valueOf(resourceConfig.getString("ipaddress-in-long"));
		this.dns = resourceConfig.getString("ip-to-dns");
		this.nicType = resourceConfig.getString("nic-type");
		this.dnsStatus = resourceConfig.getString("dns-status");
		this.systemName = resourceConfig.getString("system-name");
		this.deviceType = resourceConfig.getString("device-type");
		this.resolvedIP = resourceConfig.getString("dns-to-ip");
		this.isReserved = !resourceConfig.getString("reserved-status-int").equals("1");
		this.macAddr = resourceConfig.getString("mac-address");
		this.sysDesc = resourceConfig.getString("system-description");
		this.serialNo = resourceConfig.getString("serial-number");
		this.authenticity = resourceConfig.getString("authenticity");
		this.assetTag = resourceConfig.getString("asset-tag");
		this.resourceId = Long.valueOf(resourceConfig.getString("resource-id"));
		this.location = resourceConfig.getString("location");
		this.aliasName = resourceConfig.getString("alias-name");
		this.status = resourceConfig.getString("status");
		this.connectedSwitch = resourceConfig.getString("connected-switch");
		this.connectedPortIFAlias = resourceConfig.getString("connected-port-ifalias");
		this.connectedPortIFName = resourceConfig.getString("connected-port-ifname");
		this.connectedPortSpeed = resourceConfig.getString("connected-port-speed");
		// An empty string is mapped to null before parsing, because Integer.valueOf("") would
		// throw. A non-empty, non-numeric value still throws.
		this.connectedPortIFType = resourceConfig.getString("connected-port-iftype").isEmpty() ? null
				: Integer.valueOf(resourceConfig.getString("connected-port-iftype"));
		this.connectedPortIFIdx = resourceConfig.getString("connected-port-ifindex").isEmpty() ? null
				: Integer.valueOf(resourceConfig.getString("connected-port-ifindex"));
		this.connectedSwitchPort = resourceConfig.getString("connected-switch-port").isEmpty() ? null
				: Integer.valueOf(resourceConfig.getString("connected-switch-port"));
		this.connectedPortIFMTU = resourceConfig.getString("connected-port-ifmtu").isEmpty() ? null
				: Integer.valueOf(resourceConfig.getString("connected-port-ifmtu"));
		this.resourceId = Long.valueOf(resourceConfig.getString("resource-id"));
		this.connectedPortDuplex = resourceConfig.getString("connected-port-duplex");
		this.snmpProp = snmpProp;
		String lastAliveTimeStr = resourceConfig.getString("last-alive-time");
		// An empty string means the time is unknown, so lastAliveTime keeps its null.
		if(!lastAliveTimeStr.isEmpty()) {
			try {
				// The flag picks between two text formats. When it is set, the text carries
				// seconds, an AM/PM marker and its own zone name, and month names are read in
				// English.
				if (NetworkObjectHolder.isOPMVersion1285) {
					DateTimeFormatter formatter = DateTimeFormatter.ofPattern("d MMM yyyy hh:mm:ss a z", Locale.ENGLISH);
					ZonedDateTime zonedDateTime = ZonedDateTime.parse(lastAliveTimeStr, formatter);
					this.lastAliveTime = zonedDateTime.toInstant().toEpochMilli();
				} else {
					// This format has a two-digit year, minutes only and no zone. It uses the JVM
					// default locale for month and AM/PM names.
					DateTimeFormatter formatter = DateTimeFormatter.ofPattern("d MMM yy, hh:mm a");
					LocalDateTime localDateTime = LocalDateTime.parse(lastAliveTimeStr, formatter);
					// The text names no zone, so the local time is pinned to the zone from
					// getSystemTimeZone before it becomes epoch milliseconds.
					ZoneId zoneId = NetworkObjectHolder.getSystemTimeZone().toZoneId();
					ZonedDateTime localZonedDateTime = localDateTime.atZone(zoneId);
					this.lastAliveTime = localZonedDateTime.toInstant().toEpochMilli();
				}
			} catch (Exception e) {
				// Any parse failure is logged with the address and resource id, and construction
				// carries on with lastAliveTime left null.
				IPAMLogger.dcLog(
					"[IPAMResourcesConfig] : Exception in converting last alive time for - "
					+ this.ipAddr + " resourceId - " + this.resourceId, e
				);
			}
		}
		this.phoneNo = resourceConfig.getString("phone-number");
		// Boolean.parseBoolean gives true only for "true" in any case. Any other non-empty text
		// gives false, and empty text gives null.
		this.isDhcpReserved = !resourceConfig.getString("dhcp-is-reserved").isEmpty() ? Boolean.valueOf(Boolean.parseBoolean(resourceConfig.getString("dhcp-is-reserved"))) : null;
	}
	
	/**
	 * Builds a fresh object on every call from the fields set in the constructor.
	 */
	public JSONObject getAsJson() {
		JSONObject resourceObj = new JSONObject();
		
		resourceObj.put("ip_address", this.ipAddr);
		resourceObj.put("dns_to_ip", this.dnsToIp);
		resourceObj.put("ip_to_dns", this.ipToDns);
		resourceObj.put("ip_in_long", this.ipInLong);
		resourceObj.put("dns_name", this.dns);
		resourceObj.put("nic_type", this.nicType);
		resourceObj.put("dns_status", this.dnsStatus);
		resourceObj.put("sys_name", this.systemName);
		resourceObj.put("device_type", this.deviceType);
		resourceObj.put("resolved_type", this.resolvedIP);
		resourceObj.put("is_reserved", this.isReserved);
		resourceObj.put("mac_address", this.macAddr);
		resourceObj.put("sys_desc", this.sysDesc);
		resourceObj.put("serial_no", this.serialNo);
		resourceObj.put("authenticity", this.authenticity);
		resourceObj.put("asset_tag", this.assetTag);
		resourceObj.put("location", this.location);
		resourceObj.put("ip_address", this.ipAddr);
		resourceObj.put("status", this.status);
		
		// The constructor fills these strings with getString, so they are non-null here. An empty
		// string counts as absent and the key is left out.
		if (!this.connectedSwitch.isEmpty()) {
			resourceObj.put("connected_switch", this.connectedSwitch);
		}
		
		if (!this.connectedPortSpeed.isEmpty()) {
			resourceObj.put("connected_port_speed", this.connectedPortSpeed);
		}
		
		if (!this.connectedPortIFAlias.isEmpty()) {
			resourceObj.put("connected_port_if_alias", this.connectedPortIFAlias);
		}
		
		if (!this.aliasName.isEmpty()) {
			resourceObj.put("alias_name", this.aliasName);
		}

		if (!this.connectedPortIFName.isEmpty()) {
			resourceObj.put("connected_port_if_name", this.connectedPortIFName);
		}
		
		if (this.connectedPortIFType != null) {
			resourceObj.put("connected_port_if_type", this.connectedPortIFType);
		}
		
		if (this.connectedPortIFIdx != null) {
			resourceObj.put("connected_port_if_idx", this.connectedPortIFIdx);
		}
		
		if (this.connectedSwitchPort != null) {
			resourceObj.put("connected_switch_port", this.connectedSwitchPort);
		}
		
		if (this.connectedPortIFMTU != null) {
			resourceObj.put("connected_port_if_mtu", this.connectedPortIFMTU);
		}
		
		// getProperty returns null for a missing key, and org.json's put with a null value removes
		// the key, so absent SNMP values simply do not appear.
		if(this.snmpProp != null) {
			resourceObj.put("sys_oid", this.snmpProp.getProperty("sysOid"));
			resourceObj.put("sys_contact", this.snmpProp.getProperty("sysContact"));
			if (this.snmpProp.containsKey("sysUpTime")) {
				// The cast needs sysUpTime stored as a Long object. A String stored there would
				// throw ClassCastException.
				resourceObj.put("sys_uptime", (Long) this.snmpProp.get("sysUpTime"));
			}
		}
		
		if (this.lastAliveTime != null) {
			resourceObj.put("last_alive_time", this.lastAliveTime);  /* UTC time */
		}
				
		if(this.connectedPortDuplex != null) {
			resourceObj.put("connected_port_duplex", this.connectedPortDuplex);
		}
		
		if(!this.phoneNo.isEmpty()) {
			resourceObj.put("phone", this.phoneNo);
		}
		if(this.isDhcpReserved != null) {
			resourceObj.put("is_dhcp_reserved", this.isDhcpReserved);
		}
		
		return resourceObj;
	}
}
