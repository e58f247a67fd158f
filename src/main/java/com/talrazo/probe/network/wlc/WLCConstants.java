/*
 * Static lookup tables for Cisco wireless controller monitoring, all filled once by the static
 * initializer when the class loads. wlcPdNames lists the policy names a device must have.
 * wlcPerfmonXmlNames maps each of those names to a short output field name, and
 * wlcIntegerFormatPdNames marks the names whose values are integers. wlcDCDataFormat groups output
 * field names into ordered sections. Callers read the sets directly, or go through getXmlName for
 * the name map.
 */
package com.talrazo.probe.network.wlc;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * Has no instance members; every table is static and shared by all callers in the JVM.
 */
public class WLCConstants {

	/**
	 * Every policy name below is this template name, a hyphen, then a metric name.
	 */
	public static final String CISCO_WLC_INTERNAL_TEMPLATE = "S247CiscoWLC";
	
	/**
	 * Required set: WLCUtil.validateWLCPerfMons reports failure if a device lacks any one of these
	 * names.
	 */
	public static HashSet<String> wlcPdNames;
	public static HashSet<String> wlcPortPerfmonNames;
	/**
	 * Key is a full policy name such as "S247CiscoWLC-bsnAPName"; value is its output field name,
	 * here "ap_name".
	 */
	public static HashMap<String, String> wlcPerfmonXmlNames;

	/**
	 * Key is a section name; value is the ordered list of output field names that belong to that
	 * section.
	 */
	public static Map<String, List<String>> wlcDCDataFormat;
	/**
	 * Subset of wlcPdNames whose values are status codes, types, channels or counts.
	 */
	public static HashSet<String> wlcIntegerFormatPdNames;

	static {

		// 27 names are added, one for each key later put into wlcPerfmonXmlNames.
		wlcPdNames = new HashSet<>();
		wlcPdNames.add("S247CiscoWLC-bsnAPDot3MacAddress");
		wlcPdNames.add("S247CiscoWLC-bsnAPName");
		wlcPdNames.add("S247CiscoWLC-bsnAPLocation");
		wlcPdNames.add("S247CiscoWLC-bsnAPOperationStatus");
		wlcPdNames.add("S247CiscoWLC-bsnAPSerialNumber");
		wlcPdNames.add("S247CiscoWLC-bsnApIpAddress");
		wlcPdNames.add("S247CiscoWLC-bsnAPAdminStatus");
		wlcPdNames.add("S247CiscoWLC-bsnAPIfType");
		wlcPdNames.add("S247CiscoWLC-bsnAPIfPhyChannelNumber");
		wlcPdNames.add("S247CiscoWLC-bsnAPIfOperStatus");
		wlcPdNames.add("S247CiscoWLC-bsnAPIfAdminStatus");
		wlcPdNames.add("S247CiscoWLC-bsnRogueAPDot11MacAddress");
		wlcPdNames.add("S247CiscoWLC-bsnRogueAPTotalDetectingAPs");
		wlcPdNames.add("S247CiscoWLC-bsnRogueAPType");
		wlcPdNames.add("S247CiscoWLC-bsnRogueAPSSID");
		wlcPdNames.add("S247CiscoWLC-bsnRogueAPChannel");
		wlcPdNames.add("S247CiscoWLC-bsnRogueAPState");
		wlcPdNames.add("S247CiscoWLC-bsnRogueAPTotalClients");
		wlcPdNames.add("S247CiscoWLC-cLApName");
		wlcPdNames.add("S247CiscoWLC-cLLwappUpTime");
		wlcPdNames.add("S247CiscoWLC-cLApAssociatedClientCount");
		wlcPdNames.add("S247CiscoWLC-cLApMemoryAverageUsage");
		wlcPdNames.add("S247CiscoWLC-cLApCpuAverageUsage");
		wlcPdNames.add("S247CiscoWLC-cLWlanSsid");
		wlcPdNames.add("S247CiscoWLC-cLApWlanStatsAssocClientNum");
		wlcPdNames.add("S247CiscoWLC-cLApWlanStatsTxOctetNum");
		wlcPdNames.add("S247CiscoWLC-cLApWlanStatsRxOctetNum");
		
		// Keys match wlcPdNames exactly, so getXmlName returns a non-null value for every required
		// policy name.
		wlcPerfmonXmlNames = new HashMap<>();
		wlcPerfmonXmlNames.put("S247CiscoWLC-bsnAPDot3MacAddress", "ap_mac_address");
		wlcPerfmonXmlNames.put("S247CiscoWLC-bsnAPName", "ap_name");
		wlcPerfmonXmlNames.put("S247CiscoWLC-bsnAPLocation", "ap_location");
		wlcPerfmonXmlNames.put("S247CiscoWLC-bsnAPOperationStatus", "ap_oper_status");
		wlcPerfmonXmlNames.put("S247CiscoWLC-bsnAPSerialNumber", "ap_serial_num");
		wlcPerfmonXmlNames.put("S247CiscoWLC-bsnApIpAddress", "ap_ip_addr");
		wlcPerfmonXmlNames.put("S247CiscoWLC-bsnAPAdminStatus", "ap_admin_status");
		wlcPerfmonXmlNames.put("S247CiscoWLC-bsnAPIfType", "radio_if_type");
		wlcPerfmonXmlNames.put("S247CiscoWLC-bsnAPIfPhyChannelNumber", "radio_channel_number");
		wlcPerfmonXmlNames.put("S247CiscoWLC-bsnAPIfOperStatus", "radio_oper_status");
		wlcPerfmonXmlNames.put("S247CiscoWLC-bsnAPIfAdminStatus", "radio_admin_status");
		wlcPerfmonXmlNames.put("S247CiscoWLC-bsnRogueAPDot11MacAddress", "rogue_ap_mac");
		wlcPerfmonXmlNames.put("S247CiscoWLC-bsnRogueAPTotalDetectingAPs", "rogue_ap_detecting_aps");
		wlcPerfmonXmlNames.put("S247CiscoWLC-bsnRogueAPType", "rogue_ap_type");
		wlcPerfmonXmlNames.put("S247CiscoWLC-bsnRogueAPSSID", "rogue_ap_ssid");
		wlcPerfmonXmlNames.put("S247CiscoWLC-bsnRogueAPChannel", "rogue_ap_channel");
		wlcPerfmonXmlNames.put("S247CiscoWLC-bsnRogueAPState", "rogue_ap_state");
		wlcPerfmonXmlNames.put("S247CiscoWLC-bsnRogueAPTotalClients", "rogue_ap_client_count");
		wlcPerfmonXmlNames.put("S247CiscoWLC-cLApName", "ap_full_name");
		wlcPerfmonXmlNames.put("S247CiscoWLC-cLLwappUpTime", "ap_uptime");
		wlcPerfmonXmlNames.put("S247CiscoWLC-cLApAssociatedClientCount", "ap_client_count");
		wlcPerfmonXmlNames.put("S247CiscoWLC-cLApMemoryAverageUsage", "ap_mem_usage");
		wlcPerfmonXmlNames.put("S247CiscoWLC-cLApCpuAverageUsage", "ap_cpu_usage");
		wlcPerfmonXmlNames.put("S247CiscoWLC-cLWlanSsid", "wlan_ssid");
		wlcPerfmonXmlNames.put("S247CiscoWLC-cLApWlanStatsAssocClientNum", "wlan_assoc_clients");
		wlcPerfmonXmlNames.put("S247CiscoWLC-cLApWlanStatsTxOctetNum", "wlan_tx_traffic");
		wlcPerfmonXmlNames.put("S247CiscoWLC-cLApWlanStatsRxOctetNum", "wlan_rx_traffic");
		
		// All 13 names here also appear in wlcPdNames; text values such as MAC address, name,
		// SSID, uptime and usage figures are left out.
		wlcIntegerFormatPdNames = new HashSet<>();
		wlcIntegerFormatPdNames.add("S247CiscoWLC-bsnAPOperationStatus");
		wlcIntegerFormatPdNames.add("S247CiscoWLC-bsnAPAdminStatus");
		wlcIntegerFormatPdNames.add("S247CiscoWLC-bsnAPIfType");
		wlcIntegerFormatPdNames.add("S247CiscoWLC-bsnAPIfPhyChannelNumber");
		wlcIntegerFormatPdNames.add("S247CiscoWLC-bsnAPIfOperStatus");
		wlcIntegerFormatPdNames.add("S247CiscoWLC-bsnAPIfAdminStatus");
		wlcIntegerFormatPdNames.add("S247CiscoWLC-bsnRogueAPTotalDetectingAPs");
		wlcIntegerFormatPdNames.add("S247CiscoWLC-bsnRogueAPType");
		wlcIntegerFormatPdNames.add("S247CiscoWLC-bsnRogueAPChannel");
		wlcIntegerFormatPdNames.add("S247CiscoWLC-bsnRogueAPState");
		wlcIntegerFormatPdNames.add("S247CiscoWLC-bsnRogueAPTotalClients");
		wlcIntegerFormatPdNames.add("S247CiscoWLC-cLApAssociatedClientCount");
		wlcIntegerFormatPdNames.add("S247CiscoWLC-cLApWlanStatsAssocClientNum");
		
		// Arrays.asList returns fixed-size lists, so elements can be replaced but add or remove
		// throws UnsupportedOperationException. The three lists hold 21 of the 27 field names;
		// ap_full_name, ap_uptime and the four wlan_* fields are not in any section.
		wlcDCDataFormat = new HashMap<>();
		wlcDCDataFormat.put("access_points", Arrays.asList("ap_mac_address","ap_name","ap_ip_addr","ap_serial_num","ap_location","ap_cpu_usage","ap_mem_usage","ap_oper_status","ap_admin_status","ap_client_count"));
		wlcDCDataFormat.put("rogue_aps", Arrays.asList("rogue_ap_mac","rogue_ap_channel","rogue_ap_state","rogue_ap_type","rogue_ap_detecting_aps","rogue_ap_ssid","rogue_ap_client_count"));
		wlcDCDataFormat.put("radio", Arrays.asList("radio_if_type","radio_channel_number","radio_oper_status","radio_admin_status"));

	}
	
	/**
	 * Plain map lookup; returns null for any name that is not a key, for example a name without
	 * the template prefix.
	 */
	public static String getXmlName (String pdName) {
		return wlcPerfmonXmlNames.get(pdName);
	}
}
