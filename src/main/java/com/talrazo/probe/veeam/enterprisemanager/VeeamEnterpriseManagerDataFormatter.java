/*
 * Copies the fields of a VeeamEnterpriseManagerDCBean into a private JAXB-annotated DC object,
 * then marshals it as indented XML. The root element is DC, the scalar values become its
 * attributes, and each backup server becomes a backupServer child element. The dc field is the
 * only state shared between the two public methods, so format must run before getXMLString for the
 * output to hold data. Each format call replaces dc, so the XML always reflects the most recent
 * bean.
 */
package com.talrazo.probe.veeam.enterprisemanager;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.Marshaller;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.io.StringWriter;
import java.util.LinkedList;
import java.util.List;

public class VeeamEnterpriseManagerDataFormatter {

    /**
     * Stays null until format runs; after that it holds only the data from the latest call.
     */
    DC dc = null;

    /**
     * The XML mapping is declared on the getters, and the class has no setters. format therefore
     * writes the private fields directly, which the nesting in the outer class allows.
     */
    @XmlRootElement(name = "DC")
    private static class DC {

        @XmlAttribute
        public String getMid() {
            return mid;
        }

        @XmlAttribute
        public String getMt() {
            return mt;
        }

        @XmlAttribute
        public long getCt() {
            return ct;
        }

        @XmlAttribute
        public String getLocid() {
            return locid;
        }

        @XmlAttribute
        public int getAvailability() {
            return availability;
        }

        /**
         * Renames the attribute, so the XML carries error_code rather than the default errorCode.
         */
        @XmlAttribute(name = "error_code")
        public int getErrorCode() {
            return errorCode;
        }

        /**
         * Boxed Boolean: when the bean supplies null, JAXB writes no discovery attribute at all
         * instead of false.
         */
        @XmlAttribute
        public Boolean getDiscovery() {
            return discovery;
        }

        @XmlAttribute
        public int getTotalBackupServers() {
            return totalBackupServers;
        }

        @XmlAttribute
        public int getTotalScheduledJobs() {
            return totalScheduledJobs;
        }

        @XmlAttribute
        public int getTotalJobRuns() {
            return totalJobRuns;
        }

        @XmlAttribute
        public int getTotalSuccessfulJobRuns() {
            return totalSuccessfulJobRuns;
        }

        @XmlAttribute
        public int getTotalWarningsJobRuns() {
            return totalWarningsJobRuns;
        }

        @XmlAttribute
        public int getTotalFailedJobRuns() {
            return totalFailedJobRuns;
        }

        /**
         * Each list entry is written as a separate backupServer element. A null list produces no
         * such elements.
         */
        @XmlElement(name = "backupServer")
        public List<BackupServers> getBackupServers() {
            return backupServers;
        }

        private String mid;
        private String mt;
        private long ct;
        private String locid;
        private int availability;
        private int errorCode;
        private Boolean discovery;
        private int totalBackupServers;
        private int totalScheduledJobs;
        private int totalJobRuns;
        private int totalSuccessfulJobRuns;
        private int totalWarningsJobRuns;
        private int totalFailedJobRuns;
        private List<BackupServers> backupServers;

    }

    /**
     * Has no root-element annotation, so it is only marshalled as a child of DC, with its values
     * as attributes.
     */
    private static class BackupServers {

        @XmlAttribute
        public String getName() {
            return name;
        }

        @XmlAttribute
        public String getPort() {
            return port;
        }

        @XmlAttribute
        public String getVersion() {
            return version;
        }

        @XmlAttribute
        public String getUuid() {
            return uuid;
        }

        @XmlAttribute
        public String getMid() {
            return mid;
        }

        @XmlAttribute
        public String getDescription() {
            return description;
        }

        private String name;
        private String port;
        private String version;
        private String description;
        private String uuid;
        private String mid;
    }

    /**
     * Copies the bean's values into the DC object used for XML output
     *
     * @param dcBean
     */
    public void format(VeeamEnterpriseManagerDCBean dcBean) {
        // Builds a fresh DC so that values from an earlier bean cannot leak into this output.
        dc = new DC();
        dc.ct = dcBean.getCt();
        dc.mt = dcBean.getMt();
        dc.mid = dcBean.getMid();
        dc.locid = dcBean.getLocid();
        dc.discovery = dcBean.getDiscovery();
        dc.errorCode = dcBean.getErrorCode();
        dc.totalJobRuns = dcBean.getTotalJobRuns();
        dc.availability = dcBean.getAvailability();
        dc.totalScheduledJobs = dcBean.getTotalScheduledJobs();
        dc.totalBackupServers = dcBean.getTotalBackupServers();
        dc.totalFailedJobRuns = dcBean.getTotalFailedJobRuns();
        dc.totalWarningsJobRuns = dcBean.getTotalWarningsJobRuns();
        dc.totalSuccessfulJobRuns = dcBean.getTotalSuccessfulJobRuns();
        // When the bean has no server list, backupServers stays null and the XML carries no
        // backupServer elements. An empty list gives the same result.
        if(dcBean.getBackupServers() != null) {
            // A list is used so the servers appear in the XML in the bean's iteration order.
            List<BackupServers> backupServerList = new LinkedList<>();
            for(VeeamBackupServerDCBean backupServer : dcBean.getBackupServers()) {
                BackupServers currentBackupServer = new BackupServers();
                currentBackupServer.mid = backupServer.getMid();
                currentBackupServer.uuid = backupServer.getUuid();
                currentBackupServer.name = backupServer.getName();
                currentBackupServer.port = backupServer.getPort();
                currentBackupServer.version = backupServer.getVersion();
                currentBackupServer.description = backupServer.getDescription();
                backupServerList.add(currentBackupServer);
            }
            dc.backupServers = backupServerList;
        }
    }

    /**
     * Creates a new JAXBContext on every call. Returns null, after printing the stack trace, when
     * JAXB raises a JAXBException.
     */
    public String getXMLString() {
        String xmlString = null;
        try {
            StringWriter sw = new StringWriter();
            JAXBContext jaxbContext = JAXBContext.newInstance(DC.class);
            Marshaller jaxbMarshaller = jaxbContext.createMarshaller();
            // Turns on line breaks and indentation in the marshalled text.
            jaxbMarshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
            jaxbMarshaller.marshal(dc, sw);
            xmlString = sw.toString();
        } catch (JAXBException e) {
            e.printStackTrace();
        }
        return xmlString;
    }
}
