/*
 * Pings each poller listed in a config and returns all the results as one XML string.
 * startDatacollection fills the shared dcBean and hands the JSON poller list to performPingDC. For
 * each entry, performPingDC builds a ping config with getDCPingConfig, runs the ping collector,
 * parses its XML with parseResponseXML and patches it through updateErrorCode before reading the
 * RTT and loss attributes. The result map goes into the bean, and PollerLatencyDataFormatter turns
 * the bean into the XML stored under the xmlResponse key. The mid and dcBean fields are reused
 * across calls on the same instance.
 */
package com.talrazo.poller.latency.datacollection;

import com.adventnet.utilities.xml.dom.XMLDataReader;
import com.adventnet.utilities.xml.dom.XMLNode;
import com.manageengine.eum.agent.dcframework.dcinterfaces.DiscoveryInterface;
import com.manageengine.eum.ping.datacollection.PingDataCollector;
import com.manageengine.eum.util.EUMLog;
import com.manageengine.eum.util.Util;
import com.talrazo.poller.dashboard.models.PingResponse;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.Hashtable;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

/*
This class represents a data collector responsible for performing a ping data collection and formatting the collected data.
*/
public class PollerLatencyDataCollector implements DiscoveryInterface {

    private String mid;
    /**
     * discover sets this to true and nothing resets it, so later startDatacollection calls on the
     * same instance still mark the bean as discovery.
     */
    private boolean isDiscovery = Boolean.FALSE;
    private PollerLatencyDCBean dcBean = new PollerLatencyDCBean();

    /*
      Discovers the necessary information for ping data collection.
     */
    public HashMap discover(Hashtable config) {
        isDiscovery = true;
        return startDatacollection(config);
    }

    /*
        Starts the data collection process for ping and formats the collected data.
     */
    public HashMap startDatacollection(Hashtable config) {
        HashMap map = new HashMap();
        final long collectiontime = System.currentTimeMillis();
        // mid and locid are read outside the try, so a config missing either key throws
        // NullPointerException out of this method rather than returning an empty map.
        mid = config.get("mid").toString();
        dcBean.setMid(mid);
        dcBean.setMt("POLLER_LATENCY");
        dcBean.setCt(collectiontime);
        dcBean.setLocid(config.get("locid").toString());
        dcBean.setAvailability(1);
        dcBean.setDiscovery(isDiscovery);
        try {
            String datacenterConfigListString = config.get("dcConfigList").toString();
            JSONArray dcConfigJSONArray = JSONArray.fromObject(datacenterConfigListString);
            HashMap<String, PingResponse> pingResponseList = performPingDC(dcConfigJSONArray);
            dcBean.setPingResponseList(pingResponseList);
            PollerLatencyDataFormatter formatter = new PollerLatencyDataFormatter();
            formatter.format(dcBean);
            String xmlResponse = formatter.getXMLString();
            map.put("xmlResponse", xmlResponse);
        } catch (Exception e) {
            EUMLog.log("DEBUG", "[PollerLatencyDataCollector] Exception during PollerLatency Data collection");
            EUMLog.log("DEBUG", Util.getStackTrace(e));
        }
        return map;
    }


    /*
     * Performs the ping data collection for each dcConfigJSON entry in the dcConfigJSONArray.
     */
    private HashMap<String, PingResponse> performPingDC(JSONArray dcConfigJSONArray) {
        HashMap<String, PingResponse> pingResponseList = new HashMap<>();
        for (int i = 0; i < dcConfigJSONArray.size(); i++) {
            // Each entry has its own try, so a bad entry is logged and skipped while the remaining
            // pollers are still pinged.
            try {
                JSONObject dcConfigJSON = dcConfigJSONArray.getJSONObject(i);
                Hashtable pingConfig = getDCPingConfig(dcConfigJSON);
                PingDataCollector pingDataCollector = new PingDataCollector();
                HashMap dcResponse = pingDataCollector.startDatacollection(pingConfig);
                // A missing xmlResponse becomes an empty string; if parsing fails,
                // parseResponseXML returns null and this entry adds nothing to the map.
                String responseXML = (String) dcResponse.getOrDefault("xmlResponse", "");
                XMLDataReader xmlResponse = parseResponseXML(responseXML);
                // This must run before the attributes are read. A pack_loss containing "-" is
                // rewritten to "100" on the node, so a value such as "-1" is read below as 100
                // instead of being parsed as -1.
                updateErrorCode(xmlResponse, dcResponse);
                if (xmlResponse != null) {
                    XMLNode dcNode = xmlResponse.getRootNode();
                    String availabilityString = (String) dcNode.getAttribute("availability");
                    String minimumRTTString = (String) dcNode.getAttribute("rtt_minimum");
                    String maximumRTTString = (String) dcNode.getAttribute("rtt_maximum");
                    String averageRTTString = (String) dcNode.getAttribute("rtt_avearage");
                    String packetlossString = (String) dcNode.getAttribute("pack_loss");

                    // A missing or non-numeric availability or RTT value throws here and drops the
                    // whole entry, unlike packet loss, which has its own fallback.
                    int availability = Integer.parseInt(availabilityString);
                    double minimumRTT = Double.parseDouble(minimumRTTString);
                    double maximumRTT = Double.parseDouble(maximumRTTString);
                    double averageRTT = Double.parseDouble(averageRTTString);
                    int packetLoss;
                    try{
                        // The cast truncates toward zero, so "12.7" gives 12; an unparsable value
                        // falls back to 100.
                        packetLoss = (int) Double.parseDouble(packetlossString);
                    }catch (Exception e){
                        packetLoss = 100;
                        EUMLog.log("DEBUG", "[PollerLatencyDataCollector] Exception while parsing packetloss: " + packetlossString);
                    }
                    String childKey = pingConfig.get("childKey").toString();
                    String name = pingConfig.get("name").toString();

                    PingResponse response = new PingResponse(availability, minimumRTT, maximumRTT, averageRTT, packetLoss, name, childKey);
                    // The key is the pollerID, which getDCPingConfig stores as locid, so when
                    // pollerIDs repeat only the last response is kept.
                    pingResponseList.put(pingConfig.get("locid").toString(), response);
                }
            } catch (Exception e) {
                EUMLog.log("DEBUG", "[PollerLatencyDataCollector] Exception during ping Data collection:" + dcConfigJSONArray.get(i));
                EUMLog.log("DEBUG", Util.getStackTrace(e));
            }
        }
        return pingResponseList;
    }


    // A packet loss containing "-" is reported as error 5401 with 100% packet loss.
    private String updateErrorCode  (XMLDataReader xmlResponse, HashMap dcResponse) {
        String errorCode = "0";
        try {
            errorCode = (String) dcResponse.get("errorCode");
            // Only a response with no error code, or with "0", is examined; any other existing
            // code is left untouched and returned as is.
            if ((errorCode == null || errorCode.equals("0")) && xmlResponse != null) {
                XMLNode dcNode = xmlResponse.getRootNode();
                if (dcNode != null) {
                    String packetlossString = (String) dcNode.getAttribute("pack_loss");
                    if (packetlossString.contains("-")) {
                        EUMLog.log("DEBUG", "packet loss is -");
                        errorCode = String.valueOf(5401);
                        dcResponse.put("errorCode", errorCode);
                        dcNode.setAttribute("pack_loss", "100");
                        EUMLog.log("DEBUG", "Updated error code: " + errorCode);
                    }
                }
            } else {
                EUMLog.log("DEBUG", "Error code: " + errorCode);
            }
        } catch (Exception e) {
            EUMLog.log("DEBUG", "Exception in updateErrorCode");
        }
        return errorCode;
    }

    /*
    Constructs a ping configuration Hashtable for a given dcConfigJSON entry.
     */
    private Hashtable getDCPingConfig(JSONObject dcConfigJSON) {
        Hashtable pingConfig = new Hashtable();
        // getString throws when a key is absent, and performPingDC catches that and skips the
        // entry.
        String hostName = dcConfigJSON.getString("ipaddress");
        String pollerID = dcConfigJSON.getString("pollerID");
        String childKey = dcConfigJSON.getString("childKey");
        String name = dcConfigJSON.getString("name");
        // Every ping config carries the collector's current mid, so all pings in one run share it.
        pingConfig.put("mid", mid);
        pingConfig.put("locid", pollerID);
        pingConfig.put("a", hostName);
        pingConfig.put("childKey", childKey);
        pingConfig.put("name", name);
        return pingConfig;
    }

    /*
  Parses the response XML and returns an XMLDataReader object.
  */
    private XMLDataReader parseResponseXML(String responseXML) {
        XMLDataReader dataReader = null;
        try {
            // getBytes uses the platform default charset. On failure the input is logged and null
            // is returned, which callers treat as having no result.
            dataReader = new XMLDataReader(new ByteArrayInputStream(responseXML.getBytes()));
        } catch (Exception e) {
            EUMLog.log("DEBUG", "Exception in parsing response XML : " + responseXML);
        }
        return dataReader;
    }
}
