/*
 * Turns a PollerDashboardDCBean into XML with JAXB. format copies the bean into the private DC and
 * PingResponse models, and getXMLString marshals the most recently formatted DC as a DC root
 * element with one PingResponse child per datacenter. format must be called first, since
 * getXMLString marshals whatever dc holds at that moment.
 */
package com.talrazo.poller.dashboard.datacollection;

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

public class PollerDashboardDataFormatter {

    /**
     * Holds the result of the latest format call; each call replaces it.
     */
    DC dc = null;

    /**
     * Fields are private and only the getters are annotated, so JAXB writes each getter as an
     * attribute named after its property, for example getMinimumRTT becomes minimumRTT.
     */
    @XmlRootElement(name = "DC")
    private static class DC {
        private String mid;
        private String locid;
        private long ct;
        private String mt;
        private int availability; //Availability of the poller
        private List<PingResponse> pollerPings; //ping response of the datacenter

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

        /**
         * Each list item becomes a PingResponse child element; an empty list yields a DC element
         * with attributes only.
         */
        @XmlElement(name = "PingResponse")
        public List<PingResponse> getPollerPings() {
            return pollerPings;
        }
    }

    /**
     * Shares its name with the model class, which is why format refers to that one by its full
     * name. A field left null is omitted from the output rather than written as an empty
     * attribute.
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

    /**
     * The child elements follow the HashMap's iteration order, not the order in which the
     * datacenters were configured.
     */
    public void format(PollerDashboardDCBean dcBean) {
        dc = new DC();
        dc.mid = dcBean.getMid();
        dc.availability = dcBean.getAvailability();
        dc.ct = dcBean.getCt();
        dc.locid = dcBean.getLocid();
        dc.mt = dcBean.getMt();
        dc.pollerPings = new ArrayList<>();

        for (Map.Entry<String, com.talrazo.poller.dashboard.models.PingResponse> pingresponseEntry : dcBean.getPingResponseList().entrySet()) {
            String pollerid = pingresponseEntry.getKey();
            com.talrazo.poller.dashboard.models.PingResponse pingResponse = pingresponseEntry.getValue();
            PingResponse response = new PingResponse();
            response.status = pingResponse.getAvailability();
            response.averageRTT = pingResponse.getAverageRTT();
            response.cid = pingResponse.getChildKey();
            // Every child takes the run's ct and the poller's locid from the bean, not values from
            // the ping reply.
            response.ct = dcBean.getCt();
            response.maximumRTT = pingResponse.getMaximumRTT();
            response.minimumRTT = pingResponse.getMinimumRTT();
            response.packetLoss = pingResponse.getPacketLoss();
            response.locid = dc.locid;
            response.name = pingResponse.getName();
            dc.pollerPings.add(response);
        }
    }

    /**
     * A new JAXBContext is built on each call. On JAXBException the stack trace is printed and
     * null is returned.
     */
    public String getXMLString() {

        String xmlString = null;
        try {
            StringWriter sw = new StringWriter();
            JAXBContext jaxbContext = JAXBContext.newInstance(DC.class);
            Marshaller jaxbMarshaller = jaxbContext.createMarshaller();
            // Adds line breaks and indentation to the output.
            jaxbMarshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
            jaxbMarshaller.marshal(dc, sw);
            xmlString = sw.toString();
        } catch (JAXBException e) {
            e.printStackTrace();
        }

        return xmlString;
    }
}
