/*
 * Holds static lookup tables for tunnel metrics: which metric names belong to tunnels, which
 * output field each one feeds, which need integer or hex-to-IP formatting, and how numeric
 * encryption and hash codes turn into text. The static block fills the built-in entries.
 * addCustomTemplatePdNames and removeCustomTemplatePdNames change three of the tables at run time
 * and are synchronized on the class. tunnelPrimaryNames ties the field "tunnelhostname" to the
 * type "SITE2SITE_TUNNEL", whose ordered field list is kept in tunnelDCDataFormat.
 */
package com.talrazo.probe.network.tunnel;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TunnelPerformanceConstants {

	/**
	 * Every metric name treated as a tunnel metric; it grows and shrinks through the custom
	 * template methods.
	 */
	public static HashSet<String> tunnelPdNames = new HashSet<String>();
	/**
	 * Metric name to output field name. Several vendor metrics share a field: both
	 * cipSecTunInOctets and fgVpnTunEntInOctets feed tunnelRx.
	 */
	public static HashMap<String, String> tunnelPerfmonXmlNames = new HashMap<String, String>();
	public static HashSet<String> tunnelIntegerFormatPdNames = new HashSet<String>();
	public static HashSet<String> tunnelHexToIPFormatPdNames = new HashSet<String>();
	public static HashSet<String> tunnelEncryptPdNames = new HashSet<String>();
	public static HashSet<String> tunnelHashPdNames = new HashSet<String>();
	/**
	 * Tunnel type to its ordered list of output fields.
	 */
	public static Map<String, List<String>> tunnelDCDataFormat = new HashMap<String, List<String>>();
	public static HashMap<String, String> tunnelPrimaryNames = new HashMap<String, String>();
	public static HashMap<String, String> ciscoEncrptMap = new HashMap<String, String>();
	public static HashMap<String, String> wgEncrptMap = new HashMap<String, String>();
	public static HashMap<String, String> ciscoHashMap = new HashMap<String, String>();
	public static HashMap<String, String> wgHashMap = new HashMap<String, String>();

	static {

		
		// Codes are keyed as strings, so lookups must pass the raw text such as "4", not an int.
		ciscoEncrptMap.put("1", "NONE");
		ciscoEncrptMap.put("2", "DES");
		ciscoEncrptMap.put("3", "DES-3");
		ciscoEncrptMap.put("4", "AES");
		ciscoEncrptMap.put("5", "AES-128");
		ciscoEncrptMap.put("6", "AES-256");
		
		ciscoHashMap.put("1", "NONE");
		ciscoHashMap.put("2", "MD5");
		ciscoHashMap.put("3", "SHA");
		
		// The wg tables have no "1" key, so code "1" passes through getOrDefault and comes back as
		// "1".
		wgEncrptMap.put("0", "UNKNOWN");
		wgEncrptMap.put("2", "DES");
		wgEncrptMap.put("3", "DES-3");

		
		wgHashMap.put("0", "NONE");
		wgHashMap.put("2", "MD5");
		wgHashMap.put("3", "SHA");
		
		

		tunnelPrimaryNames.put("tunnelhostname", "SITE2SITE_TUNNEL");
		

		// Membership in this set or the hash set below marks a metric whose numeric code needs a
		// text decode.
		tunnelEncryptPdNames.add("S247Tunnel-cikeTunEncryptAlgo");
		tunnelEncryptPdNames.add("S247Tunnel-wgIpsecTunnelEspEncryptAlg");
		
		tunnelHashPdNames.add("S247Tunnel-cikeTunHashAlgo");
		tunnelHashPdNames.add("S247Tunnel-wgIpsecTunnelEspAuthAlg");

		
		
		tunnelPdNames.add("S247Tunnel-cipSecTunRemoteAddr");
		tunnelPdNames.add("S247Tunnel-cipSecTunLocalAddr");
		tunnelPdNames.add("S247Tunnel-cikeTunEncryptAlgo");
		tunnelPdNames.add("S247Tunnel-cikeTunHashAlgo");
		tunnelPdNames.add("S247Tunnel-cipSecTunStatus");
		tunnelPdNames.add("S247Tunnel-cipSecTunActiveTime");
		tunnelPdNames.add("S247Tunnel-cipSecTunInOctets");
		tunnelPdNames.add("S247Tunnel-cipSecTunOutOctets");

		tunnelPdNames.add("S247Tunnel-fgVpnTunEntRemGwyIp-updated");
		tunnelPdNames.add("S247Tunnel-fgVpnTunEntLocGwyIp");
		tunnelPdNames.add("S247Tunnel-fgVpnTunEntSelectorProto");
		tunnelPdNames.add("S247Tunnel-fgVpnTunEntStatus-updated");
		tunnelPdNames.add("S247Tunnel-fgVpnTunEntLifeSecs");
		tunnelPdNames.add("S247Tunnel-fgVpnTunEntOutOctets-updated");
		tunnelPdNames.add("S247Tunnel-fgVpnTunEntInOctets");
		tunnelPdNames.add("S247Tunnel-fgVpnTunEntPhase1Name");
		tunnelPdNames.add("S247Tunnel-fgVpnTunEntPhase2Name");

		tunnelPdNames.add("S247Tunnel-wgIpsecTunnelLocalAddr-updated");
		tunnelPdNames.add("S247Tunnel-wgIpsecTunnelEspEncryptAlg");
		tunnelPdNames.add("S247Tunnel-wgIpsecTunnelEspAuthAlg");
		tunnelPdNames.add("S247Tunnel-wgIpsecTunnelStatus");
		tunnelPdNames.add("S247Tunnel-wgIpsecTunnelLifeTime");
		tunnelPdNames.add("S247Tunnel-wgIpsecTunnelInKbytes");
		tunnelPdNames.add("S247Tunnel-wgIpsecTunnelOutKbytes-updated");
		

		// The address metrics and the two phase-name metrics are left out of this set; the Cisco
		// addresses go to the hex-to-IP set instead.
		tunnelIntegerFormatPdNames.add("S247Tunnel-cikeTunEncryptAlgo");
		tunnelIntegerFormatPdNames.add("S247Tunnel-cikeTunHashAlgo");
		tunnelIntegerFormatPdNames.add("S247Tunnel-cipSecTunStatus");
		tunnelIntegerFormatPdNames.add("S247Tunnel-cipSecTunActiveTime");
		tunnelIntegerFormatPdNames.add("S247Tunnel-cipSecTunInOctets");
		tunnelIntegerFormatPdNames.add("S247Tunnel-cipSecTunOutOctets");
		tunnelIntegerFormatPdNames.add("S247Tunnel-fgVpnTunEntSelectorProto");
		tunnelIntegerFormatPdNames.add("S247Tunnel-fgVpnTunEntStatus-updated");
		tunnelIntegerFormatPdNames.add("S247Tunnel-fgVpnTunEntLifeSecs");
		tunnelIntegerFormatPdNames.add("S247Tunnel-fgVpnTunEntInOctets");
		tunnelIntegerFormatPdNames.add("S247Tunnel-fgVpnTunEntOutOctets-updated");

		tunnelIntegerFormatPdNames.add("S247Tunnel-wgIpsecTunnelEspEncryptAlg");
		tunnelIntegerFormatPdNames.add("S247Tunnel-wgIpsecTunnelEspAuthAlg");
		tunnelIntegerFormatPdNames.add("S247Tunnel-wgIpsecTunnelStatus");
		tunnelIntegerFormatPdNames.add("S247Tunnel-wgIpsecTunnelLifeTime");
		tunnelIntegerFormatPdNames.add("S247Tunnel-wgIpsecTunnelInKbytes");
		tunnelIntegerFormatPdNames.add("S247Tunnel-wgIpsecTunnelOutKbytes-updated");	

		
		tunnelHexToIPFormatPdNames.add("S247Tunnel-cipSecTunRemoteAddr");
		tunnelHexToIPFormatPdNames.add("S247Tunnel-cipSecTunLocalAddr");

		

		// Three different vendor metrics feed tunnelhostname: the Cisco remote address, the
		// Fortinet remote gateway and the WatchGuard local address. WatchGuard has no
		// tunnelLocalAddr entry, and Fortinet maps SelectorProto to encryptionprotocol and has no
		// hashingprotocol entry.
		tunnelPerfmonXmlNames.put("S247Tunnel-cipSecTunRemoteAddr", "tunnelhostname");
		tunnelPerfmonXmlNames.put("S247Tunnel-cipSecTunLocalAddr", "tunnelLocalAddr");

		tunnelPerfmonXmlNames.put("S247Tunnel-cikeTunEncryptAlgo", "encryptionprotocol");
		tunnelPerfmonXmlNames.put("S247Tunnel-cikeTunHashAlgo", "hashingprotocol");
		tunnelPerfmonXmlNames.put("S247Tunnel-cipSecTunStatus", "tunnelStatus");
		tunnelPerfmonXmlNames.put("S247Tunnel-cipSecTunActiveTime", "tunnelUpTime");
		tunnelPerfmonXmlNames.put("S247Tunnel-cipSecTunInOctets", "tunnelRx");
		tunnelPerfmonXmlNames.put("S247Tunnel-cipSecTunOutOctets", "tunnelTx");

		tunnelPerfmonXmlNames.put("S247Tunnel-fgVpnTunEntRemGwyIp-updated", "tunnelhostname");
		tunnelPerfmonXmlNames.put("S247Tunnel-fgVpnTunEntLocGwyIp", "tunnelLocalAddr");

		tunnelPerfmonXmlNames.put("S247Tunnel-fgVpnTunEntSelectorProto", "encryptionprotocol");
		tunnelPerfmonXmlNames.put("S247Tunnel-fgVpnTunEntStatus-updated", "tunnelStatus");
		tunnelPerfmonXmlNames.put("S247Tunnel-fgVpnTunEntLifeSecs", "tunnelUpTime");
		tunnelPerfmonXmlNames.put("S247Tunnel-fgVpnTunEntOutOctets-updated", "tunnelTx");
		tunnelPerfmonXmlNames.put("S247Tunnel-fgVpnTunEntInOctets", "tunnelRx");
		tunnelPerfmonXmlNames.put("S247Tunnel-fgVpnTunEntPhase1Name", "tunnelPhase1Name");
		tunnelPerfmonXmlNames.put("S247Tunnel-fgVpnTunEntPhase2Name", "tunnelPhase2Name");

		tunnelPerfmonXmlNames.put("S247Tunnel-wgIpsecTunnelLocalAddr-updated", "tunnelhostname");
		tunnelPerfmonXmlNames.put("S247Tunnel-wgIpsecTunnelEspEncryptAlg", "encryptionprotocol");
		tunnelPerfmonXmlNames.put("S247Tunnel-wgIpsecTunnelEspAuthAlg", "hashingprotocol");
		tunnelPerfmonXmlNames.put("S247Tunnel-wgIpsecTunnelStatus", "tunnelStatus");
		tunnelPerfmonXmlNames.put("S247Tunnel-wgIpsecTunnelLifeTime", "tunnelUpTime");
		tunnelPerfmonXmlNames.put("S247Tunnel-wgIpsecTunnelInKbytes", "tunnelRx");
		tunnelPerfmonXmlNames.put("S247Tunnel-wgIpsecTunnelOutKbytes-updated", "tunnelTx");


		// Arrays.asList gives a fixed-size list, so this field order cannot be added to or removed
		// from in place.
		tunnelDCDataFormat.put("SITE2SITE_TUNNEL",
				Arrays.asList("tunnelhostname", "tunnelLocalAddr", "encryptionprotocol", "hashingprotocol",
						"tunnelStatus", "tunnelUpTime", "tunnelRx", "tunnelTx", "tunnelPhase1Name", "tunnelPhase2Name"));

	}

	/**
	 * Returns "-" when pdName is neither encryption metric. Unknown codes come back unchanged:
	 * ("S247Tunnel-cikeTunEncryptAlgo", "4") gives "AES", but "9" gives "9". A null pdName throws
	 * inside the try, and the caught exception leaves "-".
	 */
	public static String getEncryptionValue(String pdName , String val) {
		String textValue = "-";
		try {
		if (pdName.equals("S247Tunnel-cikeTunEncryptAlgo")) {
			textValue = ciscoEncrptMap.getOrDefault(val, val);
		}else if (pdName.equals("S247Tunnel-wgIpsecTunnelEspEncryptAlg")) {
			textValue = wgEncrptMap.getOrDefault(val, val);
		}
		}catch (Exception e) {	}
		return textValue;
	}
	
	/**
	 * Works the same as getEncryptionValue over the hash tables:
	 * ("S247Tunnel-wgIpsecTunnelEspAuthAlg", "2") gives "MD5", and any other metric name gives
	 * "-".
	 */
	public static String getHashValue(String pdName , String val) {
		String textValue = "-";
		try {
		if (pdName.equals("S247Tunnel-cikeTunHashAlgo")) {
			textValue = ciscoHashMap.getOrDefault(val, val);
		}else if (pdName.equals("S247Tunnel-wgIpsecTunnelEspAuthAlg")) {
			textValue = wgHashMap.getOrDefault(val, val);
		}
		}catch (Exception e) {	}
		return textValue;
	}

	/**
	 * Returns null for a name with no mapping, which includes names removed by
	 * removeCustomTemplatePdNames.
	 */
	public static String getXmlName(String s247MetricName) {
		return tunnelPerfmonXmlNames.get(s247MetricName);
	}

	/**
	 * Each map key becomes a tunnel metric name and its value becomes that metric's field name; an
	 * existing key, built-in or not, has its field overwritten. The integer-format set is added
	 * whole, so its names need not appear in the map.
	 */
	public static synchronized void addCustomTemplatePdNames(Map<String, String> tunnelPdNames,
			Set<String> tunnelIntegerFormatPdNames) {
		for (Map.Entry<String, String> entry : tunnelPdNames.entrySet()) {
			TunnelPerformanceConstants.tunnelPdNames.add(entry.getKey());
			TunnelPerformanceConstants.tunnelPerfmonXmlNames.put(entry.getKey(), entry.getValue());
		}
		TunnelPerformanceConstants.tunnelIntegerFormatPdNames.addAll(tunnelIntegerFormatPdNames);
	}

	/**
	 * Only the three tables filled by addCustomTemplatePdNames are touched. The encrypt, hash and
	 * hex-to-IP sets keep their entries, and a built-in name passed here is dropped from the three
	 * tables like any custom one. Names that are not present are ignored.
	 */
	public static synchronized void removeCustomTemplatePdNames(Set<String> tunnelPdNames) {
		for (String pdName : tunnelPdNames) {
			TunnelPerformanceConstants.tunnelPdNames.remove(pdName);
			TunnelPerformanceConstants.tunnelPerfmonXmlNames.remove(pdName);
			TunnelPerformanceConstants.tunnelIntegerFormatPdNames.remove(pdName);
		}
	}
}
