/*
 * Gathers poller dashboard data by pinging every datacenter listed in the config and rendering the
 * results as XML. discover delegates to startDatacollection, which fills the shared dcBean, calls
 * performPingDC and hands the bean to PollerDashboardDataFormatter. performPingDC runs one
 * PingDataCollector per datacenter, lets updateErrorCode patch a dash packet loss in the parsed
 * reply, then reads the reply's attributes into a PingResponse. The mid field is set at the start
 * of each run and read by getDCPingConfig, so it must be assigned before performPingDC builds any
 * ping config. Both mid and dcBean are instance fields that each run overwrites.
 */
package com.talrazo.poller.dashboard.datacollection;

import com.adventnet.utilities.xml.dom.XMLDataReader;
import com.adventnet.utilities.xml.dom.XMLNode;
import com.manageengine.eum.agent.dcframework.dcinterfaces.DiscoveryInterface;
import com.manageengine.eum.agent.util.OnPremisePollerUtil;
import com.manageengine.eum.ping.datacollection.PingDataCollector;
import com.manageengine.eum.util.EUMLog;
import com.manageengine.eum.util.Util;
import com.talrazo.poller.dashboard.models.PingResponse;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.Hashtable;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

/**
 * This class is used to do the data collection for Site24x7 poller application (for poller dashboard app)
 */
public class PollerDashboardDataCollector implements DiscoveryInterface {

    private String mid;
    private PollerDashboardDCBean dcBean = new PollerDashboardDCBean();

    @Override
    public HashMap discover(Hashtable config) {
        return startDatacollection(config);
    }

    public HashMap startDatacollection(Hashtable config) {
        HashMap map = new HashMap();
        long collectiontime = OnPremisePollerUtil.getPollerSynchronizedCurrentTime();
        // Rounds down to the start of a five-minute window of 300000 ms: for 1000123456 the
        // remainder is 223456, giving 999900000.
        collectiontime = collectiontime - (collectiontime % (5 * 60 * 1000));
        // mid and locid are read outside the try, so a missing key throws out of this method
        // instead of producing an empty map.
        mid = config.get("mid").toString();
        dcBean.setMid(mid);
        dcBean.setMt("POLLER_DASHBOARD");
        dcBean.setCt(collectiontime);
        dcBean.setLocid(config.get("locid").toString());
        // The poller itself is always reported as available; each datacenter carries its own
        // availability in its PingResponse.
        dcBean.setAvailability(1);
        try {
            // From here on any failure, such as a missing or malformed dcConfigList, is logged and
            // the returned map has no xmlResponse key.
            String datacenterConfigListString = config.get("dcConfigList").toString();
            JSONArray dcConfigJSONArray = JSONArray.fromObject(datacenterConfigListString);
            HashMap<String, PingResponse> pingResponseList = performPingDC(dcConfigJSONArray);
            dcBean.setPingResponseList(pingResponseList);

            PollerDashboardDataFormatter formatter = new PollerDashboardDataFormatter();
            formatter.format(dcBean);
            // getXMLString returns null when marshalling fails, and that null is stored under
            // xmlResponse as is.
            String xmlResponse = formatter.getXMLString();
            map.put("xmlResponse", xmlResponse);

        } catch (Exception e) {
            EUMLog.log("DEBUG", "[PollerDashboardDataCollector] Exception during PollerDashboard Data collection");
            EUMLog.log("DEBUG", Util.getStackTrace(e));
        }
        return map;
    }

    /**
     * An exception for one entry is logged and only that datacenter is skipped, so the map holds
     * just the datacenters that yielded parseable XML with numeric availability and RTT. Entries
     * that share a pollerID overwrite each other and the last one wins.
     */
    private HashMap<String, PingResponse> performPingDC(JSONArray dcConfigJSONArray) {
        HashMap<String, PingResponse> pingResponseList = new HashMap<String, PingResponse>();
        for (int i = 0; i < dcConfigJSONArray.size(); i++) {
            try {
                JSONObject dcConfigJSON = dcConfigJSONArray.getJSONObject(i);
                Hashtable pingConfig = getDCPingConfig(dcConfigJSON);
                PingDataCollector pingDataCollector = new PingDataCollector();
                HashMap dcResponse = pingDataCollector.startDatacollection(pingConfig);
                // A reply without xmlResponse becomes the empty string, which fails to parse, so
                // the reader is null and the datacenter is left out.
                String responseXML = (String) dcResponse.getOrDefault("xmlResponse", "");
                XMLDataReader xmlResponse = parseResopnseXML(responseXML);

                // Must run before the attributes are read: on a clean reply whose pack_loss
                // contains a dash it rewrites the attribute to 100 in the parsed tree. Its return
                // value is not used here.
                updateErrorCode(xmlResponse, dcResponse);

                if (xmlResponse != null) {
                    XMLNode dcNode = xmlResponse.getRootNode();
                    String availabilityString = (String) dcNode.getAttribute("availability");
                    String minimumRTTString = (String) dcNode.getAttribute("rtt_minimum");
                    String maximumRTTString = (String) dcNode.getAttribute("rtt_maximum");
                    String averageRTTString = (String) dcNode.getAttribute("rtt_avearage"); // attribute name is misspelled in the ping response
                    String packetlossString = (String) dcNode.getAttribute("pack_loss");

                    // A non-numeric availability or RTT throws into the outer catch and drops this
                    // datacenter.
                    int availability = Integer.parseInt(availabilityString); //0 or 1
                    double minimumRTT = Double.parseDouble(minimumRTTString); //1500.00 or 70.20
                    double maximumRTT = Double.parseDouble(maximumRTTString); //1500.00 or 70.20
                    double averageRTT = Double.parseDouble(averageRTTString); //1500.00 or 70.20
                    int packetLoss;
                    // Catches dash values that updateErrorCode left alone, for example when the
                    // reply already carried a nonzero error code. A value such as 12.5 is
                    // truncated to 12.
                    try {
                        packetLoss = (int) Double.parseDouble(packetlossString);
                    } catch (Exception e) {
                        packetLoss = 100; //sometimes we get packet loss=-, which defaults the packetloss to 100;
                        EUMLog.log("DEBUG", "[PollerDashboardDataCollector] Exception while parsing packetloss: " + packetlossString);
                    }

                    String childKey = pingConfig.get("childKey").toString();
                    String name = pingConfig.get("name").toString();

                    PingResponse response = new PingResponse(availability, minimumRTT, maximumRTT, averageRTT, packetLoss, name, childKey);
                    pingResponseList.put(pingConfig.get("locid").toString(), response);

                }
            } catch (Exception e) {
                //resilience for individual DC ping failure
                EUMLog.log("DEBUG", "[PollerDashboardDataCollector] Exception during ping Data collection:" + dcConfigJSONArray.get(i));
                EUMLog.log("DEBUG", Util.getStackTrace(e));
            }
        }

        return pingResponseList;
    }

    /** Updates the error code if packet loss is shown as -.
     * @param xmlResponse
     * @param dcResponse
     */
    private String updateErrorCode(XMLDataReader xmlResponse, HashMap dcResponse) {
        // The initial "0" is replaced at once by the map's errorCode, which is null when the key
        // is absent.
        String errorCode = "0";
        try {
            errorCode = (String) dcResponse.get("errorCode");
            // Only a reply with no error code or "0" and with parsed XML goes on to the pack_loss
            // check; a code of "2", for example, is returned untouched.
            if ((errorCode != null && !errorCode.equals("0")) || (xmlResponse == null)) {
                EUMLog.log("DEBUG", "Error code: " + errorCode);
                return errorCode;
            }

            XMLNode dcNode = xmlResponse.getRootNode();
            if (dcNode != null) {
                String packetlossString = (String) dcNode.getAttribute("pack_loss");

                // A missing pack_loss attribute throws here; the catch below logs it and the code
                // read from the map is returned.
                if (packetlossString.contains("-")) {
                    EUMLog.log("DEBUG", "packet loss is -");
                    errorCode = String.valueOf(5401);
                    // The map and the parsed tree are both changed in place, so performPingDC
                    // later parses 100 instead of the dash.
                    dcResponse.put("errorCode", errorCode);
                    //also update packetloss to 100
                    dcNode.setAttribute("pack_loss", "100");
                    EUMLog.log("DEBUG", "Updated error code: " + errorCode);
                }
            }

        } catch (Exception e) {
            EUMLog.log("DEBUG", "Exception in updateErrorCode method");
        }
        return errorCode;
    }

    /**
     * Builds the table PingDataCollector is given: the datacenter's pollerID goes in as locid and
     * its ipaddress under the key a, beside the current run's mid. getString throws if any of the
     * four JSON keys is missing, which skips that datacenter.
     */
    private Hashtable getDCPingConfig(JSONObject dcConfigJSON) {
        Hashtable pingConfig = new Hashtable();
        String hostName = dcConfigJSON.getString("ipaddress");
        String pollerID = dcConfigJSON.getString("pollerID");
        String childKey = dcConfigJSON.getString("childKey");
        String name = dcConfigJSON.getString("name");

        pingConfig.put("mid", mid);
        pingConfig.put("locid", pollerID);
        pingConfig.put("a", hostName);
        pingConfig.put("childKey", childKey);
        pingConfig.put("name", name);

        return pingConfig;
    }

    /**
     * Returns null for any input that fails to parse, including the empty string; callers treat
     * null as no result. The bytes are taken in the platform's default charset.
     */
    private XMLDataReader parseResopnseXML(String responseXML) {
        XMLDataReader x = null;
        try {
            x = new XMLDataReader(new ByteArrayInputStream(responseXML.getBytes()));
        } catch (Exception e) {
            //ignore this exception
        }
        return x;
    }
}
