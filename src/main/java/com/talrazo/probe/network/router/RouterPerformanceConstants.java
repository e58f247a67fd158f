/*
 * Holds static lookup tables for router performance data covering BGP peers, OSPF neighbours and
 * EIGRP peers: the set of known performance definition names, each name's output field name, which
 * names carry integer values, the ordered field list per protocol, and text labels for numeric
 * peer states. Static initializers fill every table when the class loads. The string keys chain
 * the tables together: a field name such as "peer_address" picks its protocol in
 * routerPrimaryNames, that protocol's field list in routerDCDataFormat, and its state definition
 * in routerFlapCountString. addCustomTemplatePdNames and removeCustomTemplatePdNames change three
 * of the tables at run time under the class lock.
 */
package com.talrazo.probe.network.router;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RouterPerformanceConstants {

	public static final String ROUTER_INTERNAL_TEMPLATE = "S247Routers";
	public static final String ROUTER_INTERNAL_TEMPLATE_2 = "S247Router2";

	/**
	 * Must keep the same keys as routerPerfmonXmlNames: both start with the 20 names below (9 BGP,
	 * 4 OSPF, 7 EIGRP), and the add and remove methods change both together.
	 */
	public static HashSet<String> routerPdNames = new HashSet<String>();
	public static HashMap<String, String> routerPerfmonXmlNames = new HashMap<String, String>();
	public static HashSet<String> routerIntegerFormatPdNames = new HashSet<String>();
	/**
	 * Assigned in its own static block instead of at declaration; it is null only until class
	 * loading finishes.
	 */
	public static Map<String, List<String>> routerDCDataFormat;

	/**
	 * Keys are the numeric state codes 1 to 6; a code outside that range gives null from get.
	 */
	public static Map<Integer, String> bgpPeerStatusString = new HashMap<>();
	public static Map<Integer, String> ospfNbrStateString = new HashMap<>();
	public static HashMap<String, String> routerPrimaryNames = new HashMap<String, String>();
	
	/**
	 * Keys are the first field of each protocol in routerDCDataFormat, and values are state
	 * definition names used as keys in routerFlapStatusValue.
	 */
	public static HashMap<String,String> routerFlapCountString = new HashMap<String,String>();
	
	/**
	 * The values are codes in the state maps below: 6 maps to "established" in bgpPeerStatusString
	 * and 8 to "full" in ospfNbrStateString. "S247Router-cEigrpUpTime" has no entry, so get
	 * returns null for the EIGRP peer.
	 */
	public static HashMap<String,Integer> routerFlapStatusValue = new HashMap<String,Integer>();
	
	
	static {
		routerFlapStatusValue.put("S247Router-bgpPeerState", 6 );
		routerFlapStatusValue.put("S247Router-ospfNbrState", 8 );
	}
	static {
		routerPrimaryNames.put("peer_address", "BGP_PEER");
		routerPrimaryNames.put("ospf_router_id", "OSPF_NBR");
		routerPrimaryNames.put("eigrp_peer_address", "EIGRP_PEER");
	}
	
	static {
		routerFlapCountString.put("peer_address", "S247Router-bgpPeerState");
		routerFlapCountString.put("ospf_router_id", "S247Router-ospfNbrState");
		routerFlapCountString.put("eigrp_peer_address", "S247Router-cEigrpUpTime");
	}

	static {
		bgpPeerStatusString.put(1, "idle");
		bgpPeerStatusString.put(2, "connect");
		bgpPeerStatusString.put(3, "active");
		bgpPeerStatusString.put(4, "opensent");
		bgpPeerStatusString.put(5, "openconfirm");
		bgpPeerStatusString.put(6, "established");

		ospfNbrStateString.put(1, "down");
		ospfNbrStateString.put(2, "attempt");
		ospfNbrStateString.put(3, "init");
		ospfNbrStateString.put(4, "twoWay");
		ospfNbrStateString.put(5, "exchangeStart");
		ospfNbrStateString.put(6, "exchange");
		ospfNbrStateString.put(7, "loading");
		ospfNbrStateString.put(8, "full");
	}

	static {
		routerPdNames.add("S247Router-bgpPeerAddress");
		routerPdNames.add("S247Router-bgpASnumber");
		routerPdNames.add("S247Router-bgpPeerState");
		routerPdNames.add("S247Router-bgpPeerAdminState");
		routerPdNames.add("S247Router-bgpPeerFlap");
		routerPdNames.add("S247Router-bgpPeerInUpdates");
		routerPdNames.add("S247Router-bgpPeerOutUpdates");
		routerPdNames.add("S247Router-bgpPeerMsgSent");
		// The spelling "Recevied" must match exactly in routerPerfmonXmlNames and
		// routerIntegerFormatPdNames, since all three tables are keyed by the same string.
		routerPdNames.add("S247Router-bgpPeerMsgRecevied");

		routerPdNames.add("S247Router-ospfNbrRtrId");
		routerPdNames.add("S247Router-ospfNbrState");
		routerPdNames.add("S247Router-ospfNbrPriority");
		routerPdNames.add("S247Router-ospfRouteIpAddress");

		routerPdNames.add("S247Router-cEigrpPeerAddr");
		routerPdNames.add("S247Router-cEigrpPeerIfIndex");
		routerPdNames.add("S247Router-cEigrpUpTime");
		routerPdNames.add("S247Router-cEigrpSrtt");
		routerPdNames.add("S247Router-cEigrpRto");
		routerPdNames.add("S247Router-cEigrpPktsEnqueued");
		routerPdNames.add("S247Router-cEigrpLastSeq");
	}

	static {
		routerPerfmonXmlNames.put("S247Router-bgpPeerAddress", "peer_address");
		routerPerfmonXmlNames.put("S247Router-bgpASnumber", "peer_as_number");
		routerPerfmonXmlNames.put("S247Router-bgpPeerState", "bgp_peer_state");
		routerPerfmonXmlNames.put("S247Router-bgpPeerAdminState", "bgp_peer_admin_state");
		routerPerfmonXmlNames.put("S247Router-bgpPeerFlap", "bgp_peer_flap");
		routerPerfmonXmlNames.put("S247Router-bgpPeerInUpdates", "bgp_peer_in_updates");
		routerPerfmonXmlNames.put("S247Router-bgpPeerOutUpdates", "bgp_peer_out_updates");
		routerPerfmonXmlNames.put("S247Router-bgpPeerMsgSent", "bgp_peer_message_sent");
		routerPerfmonXmlNames.put("S247Router-bgpPeerMsgRecevied", "bgp_peer_message_received");

		routerPerfmonXmlNames.put("S247Router-ospfNbrRtrId", "ospf_router_id");
		routerPerfmonXmlNames.put("S247Router-ospfNbrState", "ospf_nbr_state");
		routerPerfmonXmlNames.put("S247Router-ospfNbrPriority", "ospf_nbr_priority");
		routerPerfmonXmlNames.put("S247Router-ospfRouteIpAddress", "ospf_router_ip");

		routerPerfmonXmlNames.put("S247Router-cEigrpPeerAddr", "eigrp_peer_address");
		routerPerfmonXmlNames.put("S247Router-cEigrpPeerIfIndex", "eigrp_if_index");
		routerPerfmonXmlNames.put("S247Router-cEigrpUpTime", "eigrp_up_time");
		routerPerfmonXmlNames.put("S247Router-cEigrpSrtt", "eigrp_srtt");
		routerPerfmonXmlNames.put("S247Router-cEigrpRto", "eigrp_rto");
		routerPerfmonXmlNames.put("S247Router-cEigrpPktsEnqueued", "eigrp_pkts_enq");
		routerPerfmonXmlNames.put("S247Router-cEigrpLastSeq", "eigrp_last_seq");
	}
	
	static {
		// Covers 13 of the 20 names; address, identifier, flap, interface index and up-time names
		// are left out.
		routerIntegerFormatPdNames.add("S247Router-bgpPeerState");
		routerIntegerFormatPdNames.add("S247Router-bgpPeerAdminState");
		routerIntegerFormatPdNames.add("S247Router-bgpPeerInUpdates");
		routerIntegerFormatPdNames.add("S247Router-bgpPeerOutUpdates");
		routerIntegerFormatPdNames.add("S247Router-bgpPeerMsgSent");
		routerIntegerFormatPdNames.add("S247Router-bgpPeerMsgRecevied");
		routerIntegerFormatPdNames.add("S247Router-bgpASnumber");
		routerIntegerFormatPdNames.add("S247Router-ospfNbrState");
		routerIntegerFormatPdNames.add("S247Router-ospfNbrPriority");
		routerIntegerFormatPdNames.add("S247Router-cEigrpSrtt");
		routerIntegerFormatPdNames.add("S247Router-cEigrpRto");
		routerIntegerFormatPdNames.add("S247Router-cEigrpPktsEnqueued");
		routerIntegerFormatPdNames.add("S247Router-cEigrpLastSeq");
	}

	static {
		routerDCDataFormat = new HashMap<String, List<String>>();
		// Arrays.asList gives fixed-size lists, so adding to or removing from them throws
		// UnsupportedOperationException. Each list starts with the key that routerPrimaryNames
		// maps to its protocol.
		routerDCDataFormat.put("BGP_PEER",
				Arrays.asList(new String[] { "peer_address", "peer_as_number", "bgp_peer_state", "bgp_peer_admin_state",
						"bgp_peer_flap", "bgp_peer_in_updates", "bgp_peer_out_updates", "bgp_peer_message_sent",
						"bgp_peer_message_received" }));

		routerDCDataFormat.put("OSPF_NBR",
				Arrays.asList(new String[] { "ospf_router_id", "ospf_nbr_state", "ospf_nbr_priority", "ospf_router_ip" }));
		
		routerDCDataFormat.put("EIGRP_PEER",
				Arrays.asList(new String[] { "eigrp_peer_address", "eigrp_if_index", "eigrp_up_time", "eigrp_srtt", "eigrp_rto", "eigrp_pkts_enq", "eigrp_last_seq" }));
	}

	/**
	 * Returns null for a name never registered or already removed.
	 */
	public static String getXmlName(String pdName) {
		return routerPerfmonXmlNames.get(pdName);
	}

	/**
	 * A key already present keeps its place in routerPdNames but gets the new field name. The
	 * integer-format names are added as given, without checking that they appear in
	 * pdNameToXmlName. A null argument throws NullPointerException partway through, after some
	 * entries may already be added.
	 */
	public static synchronized void addCustomTemplatePdNames(Map<String, String> pdNameToXmlName,
			Set<String> integerFormatPdNames) {
		for (Map.Entry<String, String> entry : pdNameToXmlName.entrySet()) {
			routerPdNames.add(entry.getKey());
			routerPerfmonXmlNames.put(entry.getKey(), entry.getValue());
		}

		routerIntegerFormatPdNames.addAll(integerFormatPdNames);
	}

	/**
	 * Names not present are ignored. routerDCDataFormat and the flap and state maps are not
	 * changed.
	 */
	public static synchronized void removeCustomTemplatePdNames(Set<String> pdNames) {
		for (String pdName : pdNames) {
			routerPdNames.remove(pdName);
			routerPerfmonXmlNames.remove(pdName);
			routerIntegerFormatPdNames.remove(pdName);
		}
	}

}
