package com.talrazo.probe.cisco.ucs.collector;

import com.talrazo.probe.cisco.ucs.client.UcsXmlClient;
import com.talrazo.probe.cisco.ucs.client.UcsXmlHelper;
import com.talrazo.probe.netapp.ontap.collector.CollectorLineParser;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Cisco UCS SAN Port Channels collector.
 * <p>
 * Port channels bundle multiple FC/FCoE uplinks into a single logical
 * interface.  The following UCS classes are queried:
 * <ol>
 *   <li><b>FC SAN port channels</b> &mdash; {@code fabricFcSanPc} for the
 *       name, admin/oper state, and port-channel ID.</li>
 *   <li><b>FCoE SAN port channels</b> &mdash; {@code fabricFcoeSanPc},
 *       which additionally carries the FCoE state.</li>
 *   <li><b>FC Statistics</b> &mdash; {@code fcStats} keyed by the parent DN
 *       for RX/TX packet and byte counters.</li>
 *   <li><b>FCoE Statistics</b> &mdash; {@code etherFcoeInterfaceStats}
 *       keyed by the port channel's DN for FCoE-specific counters.</li>
 * </ol>
 * <p>
 * <b>Status code maps</b>:
 * <ul>
 *   <li>operState: indeterminate=0, up=1, admin-down=2, link-down=3,
 *       failed=4, no-license=5, link-up=6, hardware-failure=7,
 *       software-failure=8, error-disabled=9, sfp-not-present=10,
 *       udld-aggr-down=11, down=12</li>
 *   <li>adminState: enabled=0, disabled=1</li>
 *   <li>configState: applied=1, inconsistent=2</li>
 *   <li>warnings: (empty)=0, fc-zoning-enabled=1, configuration-error=2</li>
 *   <li>suspect: yes=1, no=0</li>
 *   <li>operationalStateAlerts: the oper state code if it is one of
 *       3, 4, 7, 8, 9, 10, 11, 12, otherwise 0</li>
 * </ul>
 */
public final class SANPortChannelsCollector extends AbstractUcsCollector {

	private static final Map<String, Integer> PORT_OPER_STATE = new HashMap<String, Integer>();
	private static final Map<String, Integer> PORT_ADMIN_STATE = new HashMap<String, Integer>();
	private static final Map<String, Integer> PC_CONFIG_STATE = new HashMap<String, Integer>();
	private static final Map<String, Integer> WARNING_STATE = new HashMap<String, Integer>();
	private static final Map<String, Integer> SUSPECT_MAP = new HashMap<String, Integer>();
	/**
	 * Alert codes are the failing or down states; up, link-up, admin-down, no-license and
	 * indeterminate report 0. For example, link-down reports 3 and up reports 0.
	 */
	private static final Set<Integer> OPER_STATE_ALERT_CODES = new HashSet<Integer>(Arrays.asList(
			3, 4, 7, 8, 9, 10, 11, 12));

	static
	{
		PORT_OPER_STATE.put("indeterminate", 0);
		PORT_OPER_STATE.put("up", 1);
		PORT_OPER_STATE.put("admin-down", 2);
		PORT_OPER_STATE.put("link-down", 3);
		PORT_OPER_STATE.put("failed", 4);
		PORT_OPER_STATE.put("no-license", 5);
		PORT_OPER_STATE.put("link-up", 6);
		PORT_OPER_STATE.put("hardware-failure", 7);
		PORT_OPER_STATE.put("software-failure", 8);
		PORT_OPER_STATE.put("error-disabled", 9);
		PORT_OPER_STATE.put("sfp-not-present", 10);
		PORT_OPER_STATE.put("udld-aggr-down", 11);
		PORT_OPER_STATE.put("down", 12);

		PORT_ADMIN_STATE.put("enabled", 0);
		PORT_ADMIN_STATE.put("disabled", 1);

		PC_CONFIG_STATE.put("applied", 1);
		PC_CONFIG_STATE.put("inconsistent", 2);

		// An empty warnings value is a real state here and maps to 0.
		WARNING_STATE.put("", 0);
		WARNING_STATE.put("fc-zoning-enabled", 1);
		WARNING_STATE.put("configuration-error", 2);

		SUSPECT_MAP.put("yes", 1);
		SUSPECT_MAP.put("no", 0);
	}

	@Override
	public String name()
    {
    	return "Cisco_UCS_SANPortChannels";
    }

	@Override
	protected void runCollection(UcsXmlClient client, JSONObject outJson) throws Exception
    {
		// Pre-fetch stats for each port channel type keyed by parent DN
		// 1. FC SAN port channel stats (fcStats on parent DN)
		Map<String, Element> fcStatsByPc = fetchStatsByParentDn(client,
				"fcStats", "/stats");

		// 2. FCoE port channel stats (etherFcoeInterfaceStats on parent DN)
		Map<String, Element> fcoeStatsByPc = fetchStatsByParentDn(client,
				"etherFcoeInterfaceStats", "/fcoe-interface-stats");

		// Fetch FC SAN port channels
		String fcXml = client.resolveClassCached("fabricFcSanPc");
		// Unlike the stats fetches, a failure here is not caught and ends the whole run. If the FC
		// class fails, the FCoE port channels are not collected either.
		Document fcDoc = UcsXmlHelper.parse(fcXml);
		List<Element> fcPcs = UcsXmlHelper.getOutConfigs(fcDoc);
		collectPortChannels(fcPcs, "fabricFcSanPc", outJson, fcStatsByPc);

		// Fetch FCoE SAN port channels
		String fcoeXml = client.resolveClassCached("fabricFcoeSanPc");
		Document fcoeDoc = UcsXmlHelper.parse(fcoeXml);
		List<Element> fcoePcs = UcsXmlHelper.getOutConfigs(fcoeDoc);
		collectPortChannels(fcoePcs, "fabricFcoeSanPc", outJson, fcoeStatsByPc);
    }

	/**
	 * Fetch stats-like objects (fcStats / etherFcoeInterfaceStats) keyed by
	 * their parent DN, i.e. the object's DN with {@code rnSuffix} removed.
	 * Objects whose DN does not end with {@code rnSuffix} are skipped; if the
	 * class cannot be fetched, an empty map is returned.
	 */
	private static Map<String, Element> fetchStatsByParentDn(
    		UcsXmlClient client, String classId, String rnSuffix)
    {
		Map<String, Element> byParent = new HashMap<String, Element>();
		// If anything throws partway through the loop, entries already added stay in the returned
		// map, so the stats may cover only some port channels.
		try
		{
			String xml = client.resolveClassCached(classId);
			Document doc = UcsXmlHelper.parse(xml);
			for(Element el : UcsXmlHelper.getOutConfigs(doc))
			{
				String dn = UcsXmlHelper.getDn(el); // parent DN derived from child's DN
				if(dn.endsWith(rnSuffix))
				{
					// Strip the suffix to get the port channel DN used as the key, e.g.
					// "a/pc-1/stats" with "/stats" gives "a/pc-1". If two objects share a parent,
					// the later one wins.
					byParent.put(dn.substring(0, dn.length() - rnSuffix.length()), el);
				}
			}
		} catch(Exception e)
		{
			// Stats not available for this class — continue without them,
			// individual port channels will still be collected without stats enrichment.
			LOG.fine("Could not fetch " + classId + ": " + e.getMessage());
		}
		return byParent;
    }

	/**
	 * Parse port channel elements and populate the output JSON.
	 * <p>
	 * The {@code pcType} param determines whether FCoE-specific attributes
	 * (e.g. {@code fcoeState}, {@code droppedRx}) are included.
	 */
	private void collectPortChannels(List<Element> portChannels, String pcType,
			JSONObject outJson, Map<String, Element> statsByPc)
    {
		// This must match the class id passed in runCollection exactly, or the FCoE keys are never
		// written.
		boolean isFcoe = "fabricFcoeSanPc".equals(pcType);

		for(Element pc : portChannels)
		{
			// A per-element catch lets one bad port channel fail alone. Keys already written for
			// its DN stay in the output, but it gets no name or dn entry.
			try
			{
				String dn = UcsXmlHelper.getDn(pc);
				// The DN is the output key, so an element without one cannot be recorded.
				if(dn.isEmpty())
				{
					continue;
				}

				// Port channel state
				int operCode = mapState(PORT_OPER_STATE, UcsXmlHelper.attr(pc, "operState"));
				// A negative code means the state was not mapped, so both operationalState and its
				// alert key are left out rather than written as 0.
				if(operCode >= 0)
				{
					CollectorLineParser.put(outJson, dn, "operationalState", String.valueOf(operCode));
					CollectorLineParser.put(outJson, dn, "operationalStateAlerts",
							String.valueOf(OPER_STATE_ALERT_CODES.contains(operCode) ? operCode : 0));
				}

				// Written for every port channel whatever its value, unlike operationalState,
				// which is skipped when unmapped.
				String adminCode = mapStateStr(PORT_ADMIN_STATE, UcsXmlHelper.attr(pc, "adminState"));
				CollectorLineParser.put(outJson, dn, "adminState", adminCode);

				String configCode = mapStateStr(PC_CONFIG_STATE, UcsXmlHelper.attr(pc, "configState"));
				CollectorLineParser.put(outJson, dn, "configState", configCode);

				String warningsCode = mapStateStr(WARNING_STATE, UcsXmlHelper.attr(pc, "warnings"));
				CollectorLineParser.put(outJson, dn, "warnings", warningsCode);

				// FCoE-specific state
				if(isFcoe)
				{
					// fcoeState is decoded with the same code map and alert set as operState.
					int fcoeCode = mapState(PORT_OPER_STATE, UcsXmlHelper.attr(pc, "fcoeState"));
					if(fcoeCode >= 0)
					{
						CollectorLineParser.put(outJson, dn, "fcoeState", String.valueOf(fcoeCode));
						CollectorLineParser.put(outJson, dn, "fcoeStateAlerts",
								String.valueOf(OPER_STATE_ALERT_CODES.contains(fcoeCode) ? fcoeCode : 0));
					}
				}

				// Enrich from pre-fetched stats
				Element statsEl = statsByPc.get(dn);
				// With no matching stats object, only the state and identity keys are written.
				if(statsEl != null)
				{
					// Byte and packet counters — read for both FC and FCoE port channels
					putIfPresent(outJson, dn, "rxTotalBytes", UcsXmlHelper.attr(statsEl, "bytesRx"));
					putIfPresent(outJson, dn, "txTotalBytes", UcsXmlHelper.attr(statsEl, "bytesTx"));
					putIfPresent(outJson, dn, "rxTotalPackets", UcsXmlHelper.attr(statsEl, "packetsRx"));
					putIfPresent(outJson, dn, "txTotalPackets", UcsXmlHelper.attr(statsEl, "packetsTx"));

					// FCoE-only stats
					if(isFcoe)
					{
						putIfPresent(outJson, dn, "rxDropped", UcsXmlHelper.attr(statsEl, "droppedRx"));
						putIfPresent(outJson, dn, "txDropped", UcsXmlHelper.attr(statsEl, "droppedTx"));
						putIfPresent(outJson, dn, "rxErrors", UcsXmlHelper.attr(statsEl, "errorsRx"));
						putIfPresent(outJson, dn, "txErrors", UcsXmlHelper.attr(statsEl, "errorsTx"));
					}

					// Suspect flag
					String suspectStr = UcsXmlHelper.attr(statsEl, "suspect");
					if(!suspectStr.isEmpty())
					{
						Integer code = SUSPECT_MAP.get(suspectStr);
						// A suspect value other than yes or no is left out.
						if(code != null)
						{
							CollectorLineParser.put(outJson, dn, "suspect", String.valueOf(code));
						}
					}
				}

				// Port channel identity: name, else portId, else DN
				String pcName = n(UcsXmlHelper.attr(pc, "name"));
				String portId = n(UcsXmlHelper.attr(pc, "portId"));
				String displayName;
				if(!pcName.isEmpty())
				{
					displayName = pcName;
				} else if(!portId.isEmpty())
				{
					// For example, an FCoE channel with portId 5 and no name becomes "FCoE SAN PC
					// 5".
					displayName = (isFcoe ? "FCoE" : "FC") + " SAN PC " + portId;
				} else
				{
					displayName = dn;
				}
				// These are written last, so they appear only if no earlier step threw.
				CollectorLineParser.put(outJson, dn, "name", displayName);
				CollectorLineParser.put(outJson, dn, "dn", dn);

			} catch(Exception e)
			{
				LOG.warning("Exception: " + e.getMessage());
			}
		}
	}

	/** Add attribute value only if it is non-empty. */
	private static void putIfPresent(JSONObject outJson, String dn, String key, String value)
	{
		if(!value.isEmpty())
		{
			CollectorLineParser.put(outJson, dn, key, value);
		}
	}
}
