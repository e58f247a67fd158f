/*
 * Converts a CommvaultCommandCenterDCBean into an XML string in two steps: format copies the
 * bean's values into private JAXB-annotated classes, then getXMLString marshals them. DC is the
 * root element, and its comm servers and snapshots become repeated backupServer and snapShot
 * children. The formatter keeps the last formatted tree in one field, so format must run before
 * getXMLString, and a second format replaces the earlier tree.
 */
package com.talrazo.probe.commvault.commandcenter;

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

public class CommvaultCommandCenterDataFormatter {

    /**
     * Null until format runs; holds only the most recent result.
     */
    private DC dc = null;

    /**
     * Annotations sit on the getters and there are no setters, so these classes serve only for
     * writing XML; a name not given explicitly comes from the property, such as totalCommServers
     * from getTotalCommServers.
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
        private int totalCommServers;
        private String commvaultIp;
        private String edition;
        private String licenseMode;
        private String serialNumber;
        private Long expiryDate;
        private List<BackupServers> commServers;
        private List<Snapshots> snapshots;

        /**
         * Each annotated getter becomes an attribute on the DC element; nulls from the boxed
         * getters are left out, primitives always appear.
         */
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
        @XmlAttribute(name  = "error_code")
        public int getErrorCode() {
            return errorCode;
        }
        @XmlAttribute
        public Boolean getDiscovery() {
            return discovery;
        }
        @XmlAttribute
        public int getTotalCommServers() {
            return totalCommServers;
        }
        @XmlAttribute
        public String getCommvaultIp() {
            return commvaultIp;
        }
        @XmlAttribute
        public String getEdition() {
            return edition;
        }
        @XmlAttribute
        public String getLicenseMode() {
            return licenseMode;
        }
        @XmlAttribute
        public String getSerialNumber() {
            return serialNumber;
        }
        @XmlAttribute
        public Long getExpiryDate() {
            return expiryDate;
        }
        /**
         * No wrapper element: each list entry is written directly under DC as its own backupServer
         * element.
         */
        @XmlElement(name = "backupServer")
        public List<BackupServers> getCommServers() {
            return commServers;
        }
        @XmlElement(name = "snapShot")
        public List<Snapshots> getSnapshots() {
            return snapshots;
        }

    }

    /**
     * Has no root element annotation; it is only written as a child of DC.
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

    private static class Snapshots {
        private Long id;
        private String name;
        private String copyType;
        private String storageType;
        private long retentionPeriodDays;
        private String mid;
        private long collectionTime;
        private String locid;
        private String cid;

        /**
         * Id and Name are capitalised in the output, unlike the other attributes of this element.
         */
        @XmlAttribute(name = "Id")
        public Long getId() {
            return id;
        }

        @XmlAttribute(name = "Name")
        public String getName() {
            return name;
        }

        @XmlAttribute
        public String getCopyType() {
            return copyType;
        }

        @XmlAttribute
        public String getStorageType() {
            return storageType;
        }

        @XmlAttribute
        public long getRetentionPeriodDays() {
            return retentionPeriodDays;
        }

        @XmlAttribute
        public String getMid() {
            return mid;
        }

        /**
         * Written as ct, the same attribute name the root element uses for its own time.
         */
        @XmlAttribute(name = "ct")
        public long getCollectionTime() {
            return collectionTime;
        }

        @XmlAttribute
        public String getLocid() {
            return locid;
        }

        @XmlAttribute(name = "cid")
        public String getCid() {
            return cid;
        }
    }

    /**
     * Builds a fresh DC on each call and copies values field by field, so a field added to the
     * bean reaches the XML only once it is copied here and given an annotated getter in the
     * matching class.
     */
    public void format(CommvaultCommandCenterDCBean dcBean) {
        dc = new DC();
        dc.ct = dcBean.getCt();
        dc.mt = dcBean.getMt();
        dc.mid = dcBean.getMid();
        dc.locid = dcBean.getLocid();
        dc.discovery = dcBean.getDiscovery();
        dc.errorCode = dcBean.getErrorCode();
        dc.totalCommServers = dcBean.getTotalCommServers();
        dc.availability = dcBean.getAvailability();
        dc.commvaultIp = dcBean.getCommvaultIp();
        dc.edition = dcBean.getEdition();
        dc.licenseMode = dcBean.getLicenseMode();
        dc.serialNumber = dcBean.getSerialNumber();
        dc.expiryDate = dcBean.getExpiryDate();

        // A null list leaves dc.commServers null and no backupServer elements are written; an
        // empty list gives the same output.
        if (dcBean.getCommServers() != null) {
            List<BackupServers> commServerList = new LinkedList<>();
            // Example: a bean with two servers yields two BackupServers objects in input order,
            // and the XML gets two backupServer elements.
            for (VeeamBackupServerDCBean commServer : dcBean.getCommServers()) {
                BackupServers currentCommServer = new BackupServers();
                currentCommServer.mid = commServer.getMid();
                currentCommServer.uuid = commServer.getUuid();
                currentCommServer.name = commServer.getName();
                currentCommServer.port = commServer.getPort();
                currentCommServer.version = commServer.getVersion();
                currentCommServer.description = commServer.getDescription();

                commServerList.add(currentCommServer);
            }
            dc.commServers = commServerList;
        }

        // Same pattern as the servers: null skips the elements, and each snapshot is copied field
        // by field.
        if (dcBean.getSnapshots() != null) {
            List<Snapshots> snapshotList = new LinkedList<>();
            for (CommvaultSnapshotDCBean snapshot : dcBean.getSnapshots()) {
                Snapshots currentSnapshot = new Snapshots();
                currentSnapshot.id = snapshot.getId();
                currentSnapshot.name = snapshot.getName();
                currentSnapshot.copyType = snapshot.getCopyType();
                currentSnapshot.storageType = snapshot.getStorageType();
                currentSnapshot.retentionPeriodDays = snapshot.getRetentionPeriodDays();
                currentSnapshot.mid = snapshot.getMid();
                currentSnapshot.collectionTime = snapshot.getCollectionTime();
                currentSnapshot.locid = snapshot.getLocid();
                currentSnapshot.cid = snapshot.getCid();
                snapshotList.add(currentSnapshot);
            }
            dc.snapshots = snapshotList;
        }
    }

    /**
     * Marshals the tree built by the last format call. A new JAXBContext is created for DC on
     * every call; on a JAXBException the stack trace is printed and null is returned, so callers
     * must handle a null string.
     */
    public String getXMLString(){
        String xmlString      = null;
        try{
            StringWriter sw = new StringWriter();
            JAXBContext jaxbContext = JAXBContext.newInstance(DC.class);
            Marshaller jaxbMarshaller = jaxbContext.createMarshaller();
            // Formatted output adds line breaks and indentation to the XML.
            jaxbMarshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
            jaxbMarshaller.marshal(dc, sw);

            xmlString = sw.toString();
        } catch (JAXBException e) {
            e.printStackTrace();
        }

        return xmlString;
    }

}
