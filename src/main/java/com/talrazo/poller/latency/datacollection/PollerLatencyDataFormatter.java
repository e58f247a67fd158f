/*
 * Converts a PollerLatencyDCBean into formatted XML with JAXB. format copies the bean into a
 * private DC tree, turning each dashboard PingResponse into a nested PingResponse element object,
 * and getXMLString marshals that tree. The calls must run in that order, because getXMLString
 * marshals the dc built by the most recent format call.
 */
package com.talrazo.poller.latency.datacollection;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.Marshaller;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PollerLatencyDataFormatter {
    /**
     * Null until format runs; each format call replaces it with a fresh tree.
     */
    DC dc = null;

    /**
     * JAXB reads the annotated getters, so each scalar property becomes an attribute of the root
     * DC element and pollerPings becomes repeated PingResponse child elements.
     */
    @XmlRootElement(name = "DC")
    private static class DC {
        private String mid;
        private String locid;
        private long ct;
        private String mt;
        private int availability;
        private List<PingResponse> pollerPings;
        private Boolean discovery;

        @XmlAttribute
        public String getMid() {
            return mid;
        }

        @XmlAttribute
        public String getLocid() {
            return locid;
        }

        @XmlAttribute
        public long getCt() {
            return ct;
        }

        @XmlAttribute
        public String getMt() {
            return mt;
        }

        @XmlAttribute
        public int getAvailability() {
            return availability;
        }

        @XmlAttribute
        public Boolean getDiscovery() {
            return discovery;
        }

        @XmlElement(name = "PingResponse")
        public List<PingResponse> getPollerPings()
        {
            return pollerPings;
        }
    }

    /**
     * Output-side shape of one ping result, kept apart from the dashboard PingResponse model;
     * every property is written as an XML attribute of its element.
     */
    private static class PingResponse {
        private String cid;
        private long ct;
        private String locid;
        private int status;
        private Double minimumRTT;
        private Double maximumRTT;
        private Double averageRTT;
        private int packetLoss;
        private String name;

        @XmlAttribute
        public String getName() {
            return name;
        }

        @XmlAttribute
        public String getLocid() {
            return locid;
        }

        @XmlAttribute
        public String getCid() {
            return cid;
        }

        @XmlAttribute
        public long getCt() {
            return ct;
        }

        @XmlAttribute
        public int getStatus() {
            return status;
        }

        @XmlAttribute
        public Double getMinimumRTT() {
            return minimumRTT;
        }

        @XmlAttribute
        public Double getMaximumRTT() {
            return maximumRTT;
        }

        @XmlAttribute
        public Double getAverageRTT() {
            return averageRTT;
        }

        @XmlAttribute
        public int getPacketLoss() {
            return packetLoss;
        }
    }

    /*
Formats the given PollerLatencyDCBean object into XML format.
*/

    public void format(PollerLatencyDCBean dcBean) {
        dc = new DC();
        dc.mid = dcBean.getMid();
        dc.availability = dcBean.getAvailability();
        dc.ct = dcBean.getCt();
        dc.locid = dcBean.getLocid();
        dc.mt = dcBean.getMt();
        dc.discovery = dcBean.getDiscovery();
        // The source is a HashMap, so the PingResponse elements appear in hash order, not in the
        // order the pollers were pinged.
        dc.pollerPings = new ArrayList<PingResponse>();
        // A null ping-response map throws NullPointerException here, while an empty map produces a
        // DC element with no PingResponse children.
        for (Map.Entry<String, com.talrazo.poller.dashboard.models.PingResponse> pingresponseEntry : dcBean.getPingResponseList().entrySet()) {
            String pollerid = pingresponseEntry.getKey();
            com.talrazo.poller.dashboard.models.PingResponse pingResponse = pingresponseEntry.getValue();
            PingResponse response = new PingResponse();
            response.status = pingResponse.getAvailability();
            response.averageRTT = pingResponse.getAverageRTT();
            response.cid = pingResponse.getChildKey();
            // ct and locid on each child come from the bean rather than from the map key, so every
            // child shares the values of the run.
            response.ct = dcBean.getCt();
            response.maximumRTT = pingResponse.getMaximumRTT();
            response.minimumRTT = pingResponse.getMinimumRTT();
            response.packetLoss = pingResponse.getPacketLoss();
            response.locid = dc.locid;
            response.name = pingResponse.getName();
            dc.pollerPings.add(response);
        }
    }

    public String getXMLString() {
        String xmlString = null;
        try {
            StringWriter sw = new StringWriter();
            // A new JAXBContext is built on each call, and formatted output adds line breaks and
            // indentation.
            JAXBContext jaxbContext = JAXBContext.newInstance(DC.class);
            Marshaller jaxbMarshaller = jaxbContext.createMarshaller();
            jaxbMarshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
            jaxbMarshaller.marshal(dc, sw);
            xmlString = sw.toString();
        } catch (JAXBException e) {
            e.printStackTrace();
        }
        return xmlString;
    }
}
