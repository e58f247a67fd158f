/*
 * Turns a VeeamAzureApplianceDCBean into an XML string in two steps: format copies the bean's
 * fields into a private JAXB model, and getXMLString marshals that model. The nested DC class
 * becomes the DC root element with one attribute per annotated getter, and each BackupServers
 * becomes a repeated backupServer child element. The two calls share the dc field, so format must
 * run before getXMLString, and each format call replaces the previous model.
 */
package com.talrazo.probe.veeam.azureappliance;

import com.manageengine.eum.util.EUMLog;
import com.talrazo.probe.veeam.enterprisemanager.VeeamBackupServerDCBean;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.Marshaller;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.io.StringWriter;
import java.util.LinkedList;
import java.util.List;

public class VeeamAzureApplianceDataFormatter {

    DC dc = null;

    /**
     * Attribute names follow the getter property names (getTotalPolicyCount gives
     * totalPolicyCount), except errorCode, which is written as error_code. Null-valued attributes,
     * such as an unset discovery, are left out of the output.
     */
    @XmlRootElement(name = "DC")
    private static class DC {
        private String mid;
        private String mt;
        private long ct;
        private String locid;
        private int availability;
        private int errorCode;
        private Boolean discovery;
        private int totalPolicyCount;
        private int totalBackupServers;
        private int latestSessionsErrorCount;
        private int latestSessionsWarningCount;
        private int latestSessionsSuccessCount;
        private List<BackupServers> backupServers;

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

        @XmlAttribute(name = "error_code")
        public int getErrorCode() {
            return errorCode;
        }

        @XmlAttribute
        public Boolean getDiscovery() {
            return discovery;
        }

        @XmlAttribute
        public int getTotalPolicyCount() {
            return totalPolicyCount;
        }

        @XmlAttribute
        public int getTotalBackupServers() {
            return totalBackupServers;
        }

        @XmlAttribute
        public int getLatestSessionsSuccessCount() {
            return latestSessionsSuccessCount;
        }

        @XmlAttribute
        public int getLatestSessionsWarningCount() {
            return latestSessionsWarningCount;
        }

        @XmlAttribute
        public int getLatestSessionsErrorCount() {
            return latestSessionsErrorCount;
        }

        /**
         * Each list entry becomes its own backupServer element directly under DC, with no wrapper
         * element; a null list produces none.
         */
        @XmlElement(name = "backupServer")
        public List<BackupServers> getBackupServers() {
            return backupServers;
        }
    }

    /**
     * Carries only the six fields copied in format; all are strings, port included, and each is
     * written as an attribute of backupServer.
     */
    private static class BackupServers {

        private String name;
        private String port;
        private String version;
        private String description;
        private String uuid;
        private String mid;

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
    }


    /**
     * Copies every DC field from the bean; the bean's name, uuid and version have no counterpart
     * in DC. The backup server list is rebuilt from new BackupServers objects, so later changes to
     * the bean's list do not affect the model; when the bean's list is null, dc.backupServers
     * stays null.
     */
    public void format(VeeamAzureApplianceDCBean dcBean) {
        dc = new DC();
        dc.ct = dcBean.getCt();
        dc.mt = dcBean.getMt();
        dc.mid = dcBean.getMid();
        dc.locid = dcBean.getLocid();
        dc.discovery = dcBean.getDiscovery();
        dc.errorCode = dcBean.getErrorCode();
        dc.totalPolicyCount = dcBean.getTotalPolicyCount();
        dc.availability = dcBean.getAvailability();
        dc.totalBackupServers = dcBean.getTotalBackupServers();
        dc.latestSessionsErrorCount = dcBean.getLatestSessionsErrorCount();
        dc.latestSessionsWarningCount = dcBean.getLatestSessionsWarningCount();
        dc.latestSessionsSuccessCount = dcBean.getLatestSessionsSuccessCount();

        if (dcBean.getBackupServers() != null) {
            List<BackupServers> backupServerList = new LinkedList<>();
            for (VeeamBackupServerDCBean backupServer : dcBean.getBackupServers()) {
                BackupServers currentBackupServer = new BackupServers();
                currentBackupServer.mid = backupServer.getMid();
                currentBackupServer.uuid = backupServer.getUuid();
                currentBackupServer.name =  backupServer.getName();
                currentBackupServer.port = backupServer.getPort();
                currentBackupServer.version = backupServer.getVersion();
                currentBackupServer.description = backupServer.getDescription();
                backupServerList.add(currentBackupServer);
            }
            dc.backupServers = backupServerList;
        }
    }

    /**
     * Builds a new JAXBContext and marshaller on each call and marshals the current dc. On
     * JAXBException it logs a fixed message without the exception details and returns null, so
     * callers must handle a null result.
     */
    public String getXMLString() {

        String xmlString = null;

        try {
            StringWriter sw = new StringWriter();
            JAXBContext jaxbContext = JAXBContext.newInstance(DC.class);
            Marshaller jaxbMarshaller = jaxbContext.createMarshaller();
            // Formatted output adds line breaks and indentation; turning it off changes only the
            // whitespace in the returned string.
            jaxbMarshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
            jaxbMarshaller.marshal(dc, sw);
            xmlString = sw.toString();
        } catch (JAXBException e) {
            EUMLog.log("VEEAM", "JAXBException in VeeamAzureApplianceDataFormatter");
        }
        return xmlString;
    }
}
