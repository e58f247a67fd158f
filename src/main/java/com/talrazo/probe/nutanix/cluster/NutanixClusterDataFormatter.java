/*
 * Turns one NutanixClusterDCBean reading into an XML document whose root element DC carries the
 * readings as attributes and, for an available cluster, a nested ClusterConfigData element. format
 * copies values from the bean into a private DC tree held in the dc field, and getXMLString then
 * marshals that tree with JAXB. The two methods share only that field, so format must run before
 * getXMLString, and each format call replaces the previous tree. When the bean reports
 * availability 0, only the identity and script status fields are copied and the configuration
 * element is left out.
 */
package com.talrazo.probe.nutanix.cluster;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.Marshaller;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.io.StringWriter;

public class NutanixClusterDataFormatter {

    /**
     * Holds the tree built by the latest format call; it stays null until format runs, and
     * getXMLString marshals whatever it points to at the time of the call.
     */
    DC dc = null;

    /**
     * Root of the marshalled document. Its fields are private and reach the XML only through their
     * annotated public getters. Attribute names follow the getter names unless a name is given to
     * keep the underscore form, for example getScript_availability yields script_availability.
     */
    @XmlRootElement(name = "DC")
    private static class DC {
        //Attributes
        private String mid;
        private String locid;
        private long ct;
        private String mt;
        private int availability;
        private int script_availability;
        private long script_responsetime;
        private int error_code;
        private String script_message;
        private long responseTime;
        /**
         * Boxed, so it can be null, and a null value makes JAXB leave the attribute out. Primitive
         * fields such as cpuUsage are always written, as 0 or 0.0 when they were never set.
         */
        private Boolean discovery;
        private double cpuUsage;
        private double memoryUsage;
        private double totalPhysicalStorage;
        private double usedPhysicalStorage;
        private double freePhysicalStorage;
        private double contentCacheHitRate;
        private double readIops;
        private double writeIops;
        private double usedPhysicalStoragePercentage;
        private double freePhysicalStoragePercentage;
        private double diskIoLatency;
        private int numIops;
        private int numReadIops;
        private int numWriteIops;
        private double diskIoBandwidth;
        private double diskReadIoBandwidth;
        private double diskWriteIoBandwidth;
        private double controllerIoLatency;
        private double controllerReadIoLatency;
        private double controllerWriteIoLatency;
        private int numControllerIops;
        private int numControllerReadIops;
        private int numControllerWriteIops;
        private double controllerIoBandwidth;
        private double controllerReadIoBandwidth;
        private double controllerWriteIoBandwidth;
        private long cacheHits;
        private long cacheLookups;
        private double cacheLogicalMemoryUsage;
        private double cachePhysicalMemoryUsage;
        private double cacheLogicalSsdUsage;
        private double cachePhysicalSsdUsage;
        private double cacheMemorySaved;
        private double cacheSsdSaved;
        /**
         * Reaches the XML through the boolean getter isUuidUpdated, so the attribute takes the
         * property name derived from that getter rather than this field's name.
         */
        private boolean isUuidUpdated;
        private String clusterUuid;
        /**
         * Set only when availability is nonzero; while it is null, no ClusterConfigData child
         * element is emitted.
         */
        private ClusterConfigData configData;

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

        @XmlAttribute(name = "script_availability")
        public int getScript_availability() {
            return script_availability;
        }

        @XmlAttribute(name = "script_responsetime")
        public long getScript_responsetime() {
            return script_responsetime;
        }

        @XmlAttribute(name = "error_code")
        public int getError_code() {
            return error_code;
        }

        @XmlAttribute(name = "script_message")
        public String getScript_message() {
            return script_message;
        }

        @XmlAttribute
        public long getResponseTime() {
            return responseTime;
        }

        @XmlAttribute
        public Boolean isDiscovery() {
            return discovery;
        }

        @XmlAttribute
        public Boolean getDiscovery() {
            return discovery;
        }

        @XmlAttribute
        public double getCpuUsage() {
            return cpuUsage;
        }

        @XmlAttribute
        public double getMemoryUsage() {
            return memoryUsage;
        }

        @XmlAttribute
        public double getTotalPhysicalStorage() {
            return totalPhysicalStorage;
        }

        @XmlAttribute
        public double getUsedPhysicalStorage() {
            return usedPhysicalStorage;
        }

        @XmlAttribute
        public double getFreePhysicalStorage() {
            return freePhysicalStorage;
        }

        @XmlAttribute
        public double getUsedPhysicalStoragePercentage() {
            return usedPhysicalStoragePercentage;
        }

        @XmlAttribute
        public double getFreePhysicalStoragePercentage() {
            return freePhysicalStoragePercentage;
        }

        @XmlAttribute
        public double getContentCacheHitRate() {
            return contentCacheHitRate;
        }

        @XmlAttribute
        public double getReadIops() {
            return readIops;
        }

        @XmlAttribute
        public double getWriteIops() {
            return writeIops;
        }

        @XmlAttribute
        public double getDiskIoLatency() {
            return diskIoLatency;
        }

        @XmlAttribute
        public int getNumIops() {
            return numIops;
        }

        @XmlAttribute
        public int getNumReadIops() {
            return numReadIops;
        }

        @XmlAttribute
        public int getNumWriteIops() {
            return numWriteIops;
        }

        @XmlAttribute
        public double getDiskIoBandwidth() {
            return diskIoBandwidth;
        }

        @XmlAttribute
        public double getDiskReadIoBandwidth() {
            return diskReadIoBandwidth;
        }

        @XmlAttribute
        public double getDiskWriteIoBandwidth() {
            return diskWriteIoBandwidth;
        }

        @XmlAttribute
        public double getControllerIoLatency() {
            return controllerIoLatency;
        }

        @XmlAttribute
        public double getControllerReadIoLatency() {
            return controllerReadIoLatency;
        }

        @XmlAttribute
        public double getControllerWriteIoLatency() {
            return controllerWriteIoLatency;
        }

        @XmlAttribute
        public int getNumControllerIops() {
            return numControllerIops;
        }

        @XmlAttribute
        public int getNumControllerReadIops() {
            return numControllerReadIops;
        }

        @XmlAttribute
        public int getNumControllerWriteIops() {
            return numControllerWriteIops;
        }

        @XmlAttribute
        public double getControllerIoBandwidth() {
            return controllerIoBandwidth;
        }

        @XmlAttribute
        public double getControllerReadIoBandwidth() {
            return controllerReadIoBandwidth;
        }

        @XmlAttribute
        public double getControllerWriteIoBandwidth() {
            return controllerWriteIoBandwidth;
        }

        @XmlAttribute
        public long getCacheHits() {
            return cacheHits;
        }

        @XmlAttribute
        public long getCacheLookups() {
            return cacheLookups;
        }

        @XmlAttribute
        public double getCacheLogicalMemoryUsage() {
            return cacheLogicalMemoryUsage;
        }

        @XmlAttribute
        public double getCachePhysicalMemoryUsage() {
            return cachePhysicalMemoryUsage;
        }

        @XmlAttribute
        public double getCacheLogicalSsdUsage() {
            return cacheLogicalSsdUsage;
        }

        @XmlAttribute
        public double getCachePhysicalSsdUsage() {
            return cachePhysicalSsdUsage;
        }

        @XmlAttribute
        public double getCacheMemorySaved() {
            return cacheMemorySaved;
        }

        @XmlAttribute
        public double getCacheSsdSaved() {
            return cacheSsdSaved;
        }

        /**
         * Maps the nested object to a child element named ClusterConfigData rather than to an
         * attribute. JAXB reaches the ClusterConfigData class through this getter's return type.
         */
        @XmlElement(name = "ClusterConfigData")
        public ClusterConfigData getConfigData() {
            return configData;
        }

        @XmlAttribute
        public boolean isUuidUpdated() {
            return isUuidUpdated;
        }

        @XmlAttribute
        public String getClusterUuid() {
            return clusterUuid;
        }
    }

    /**
     * Configuration snapshot nested under DC. It has no root-element annotation because it is only
     * marshalled as the child of DC. Its mid, locid and ct repeat the parent's values, so the
     * child element carries the same identifiers as the root.
     */
    private static class ClusterConfigData {
        private String mid;
        private String locid;
        private long ct;
        private String name;
        private String clusterArch;
        private String fullVersion;
        private String uuid;
        private String clusterIncarnationId;
        private String clusterExternalIPAddress;
        private String fqdn;
        /**
         * Counts are primitive ints, so each is always written, as 0 when it was not set.
         */
        private int numNodes;
        private int noOfHosts;
        private int noOfVms;
        private int noOfSnapshots;
        private int noOfBlocks;
        private String storageType;
        private String operationMode;
        private String faultToleranceDomainType;
        /**
         * Boxed flags: a null value drops that attribute from the element rather than writing
         * false.
         */
        private Boolean enableLockDown;
        private Boolean enablePasswordRemoteLoginToCluster;
        private Boolean enableShadowClones;
        private Boolean multicluster;
        private Boolean cloudcluster;
        private Boolean hasSelfEncryptingDrive;
        private Boolean isUpgradeInProgress;
        private Boolean isSspEnabled;
        private Boolean enableOnDiskDedup;
        private Boolean commonCriteriaMode;
        private Boolean disableDegradedNodeMonitoring;
        private Boolean enforceRackableUnitAwarePlacement;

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
        public String getName() {
            return name;
        }

        @XmlAttribute
        public String getClusterArch() {
            return clusterArch;
        }

        @XmlAttribute
        public String getFullVersion() {
            return fullVersion;
        }

        @XmlAttribute
        public String getUuid() {
            return uuid;
        }

        @XmlAttribute
        public String getClusterIncarnationId() {
            return clusterIncarnationId;
        }

        @XmlAttribute
        public String getClusterExternalIPAddress() {
            return clusterExternalIPAddress;
        }

        @XmlAttribute
        public String getFqdn() {
            return fqdn;
        }

        @XmlAttribute
        public int getNumNodes() {
            return numNodes;
        }

        @XmlAttribute
        public int getNoOfHosts() {
            return noOfHosts;
        }

        @XmlAttribute
        public int getNoOfVms() {
            return noOfVms;
        }

        @XmlAttribute
        public int getNoOfSnapshots() {
            return noOfSnapshots;
        }

        @XmlAttribute
        public int getNoOfBlocks() {
            return noOfBlocks;
        }

        @XmlAttribute
        public String getStorageType() {
            return storageType;
        }

        @XmlAttribute
        public String getOperationMode() {
            return operationMode;
        }

        @XmlAttribute
        public String getFaultToleranceDomainType() {
            return faultToleranceDomainType;
        }

        @XmlAttribute
        public Boolean getEnableLockDown() {
            return enableLockDown;
        }

        @XmlAttribute
        public Boolean getEnablePasswordRemoteLoginToCluster() {
            return enablePasswordRemoteLoginToCluster;
        }

        @XmlAttribute
        public Boolean getEnableShadowClones() {
            return enableShadowClones;
        }

        @XmlAttribute
        public Boolean getMulticluster() {
            return multicluster;
        }

        @XmlAttribute
        public Boolean getCloudcluster() {
            return cloudcluster;
        }

        @XmlAttribute
        public Boolean getHasSelfEncryptingDrive() {
            return hasSelfEncryptingDrive;
        }

        @XmlAttribute
        public Boolean getIsUpgradeInProgress() {
            return isUpgradeInProgress;
        }

        @XmlAttribute
        public Boolean getIsSspEnabled() {
            return isSspEnabled;
        }

        @XmlAttribute
        public Boolean getEnableOnDiskDedup() {
            return enableOnDiskDedup;
        }

        @XmlAttribute
        public Boolean getCommonCriteriaMode() {
            return commonCriteriaMode;
        }

        @XmlAttribute
        public Boolean getDisableDegradedNodeMonitoring() {
            return disableDegradedNodeMonitoring;
        }

        @XmlAttribute
        public Boolean getEnforceRackableUnitAwarePlacement() {
            return enforceRackableUnitAwarePlacement;
        }
    }

    /**
     * Rebuilds dc from the bean in two stages: the status fields always, then the metrics and
     * configuration only for an available cluster. Example: a bean with availability 0 yields a DC
     * whose metric attributes marshal as 0 or 0.0 and whose uuid flag is false, with clusterUuid
     * absent and no ClusterConfigData child.
     */
    public void format(NutanixClusterDCBean dcBean) {

        // A fresh DC on each call, so nothing from an earlier bean carries over into this one,
        // including a configuration element from an earlier available reading.
        dc = new DC();

        // Status fields are copied before the availability check, so even an unavailable cluster
        // produces a document with its identifiers, error code and script message.
        dc.mid = dcBean.getMid();
        dc.locid = dcBean.getLocid();
        dc.ct = dcBean.getCt();
        dc.mt = dcBean.getMt();
        dc.availability = dcBean.getAvailability();
        dc.script_availability = dcBean.getScript_availability();
        dc.script_responsetime = dcBean.getScript_responsetime();
        dc.error_code = dcBean.getError_code();
        dc.script_message = dcBean.getScript_message();
        dc.responseTime = dcBean.getResponseTime();
        dc.discovery = dcBean.getDiscovery();



        // Early exit for an unavailable cluster: every field below stays at its Java default and
        // configData stays null. Any nonzero value, not just 1, counts as available and continues.
        if (dcBean.getAvailability() == 0) return;

        // Metrics are copied one to one with no scaling or derivation. The used and free
        // percentages arrive precomputed from the bean rather than being worked out from the
        // storage totals here.
        dc.cpuUsage = dcBean.getCpuUsage();
        dc.memoryUsage = dcBean.getMemoryUsage();
        dc.totalPhysicalStorage = dcBean.getTotalPhysicalStorage();
        dc.usedPhysicalStorage = dcBean.getUsedPhysicalStorage();
        dc.freePhysicalStorage = dcBean.getFreePhysicalStorage();
        dc.contentCacheHitRate = dcBean.getContentCacheHitRate();
        dc.readIops = dcBean.getReadIops();
        dc.writeIops = dcBean.getWriteIops();
        dc.freePhysicalStoragePercentage = dcBean.getFreePhysicalStoragePercentage();
        dc.usedPhysicalStoragePercentage = dcBean.getUsedPhysicalStoragePercentage();
        dc.diskIoLatency = dcBean.getDiskIoLatency();
        dc.numIops = dcBean.getNumIops();
        dc.numReadIops = dcBean.getNumReadIops();
        dc.numWriteIops = dcBean.getNumWriteIops();
        dc.diskIoBandwidth = dcBean.getDiskIoBandwidth();
        dc.diskReadIoBandwidth = dcBean.getDiskReadIoBandwidth();
        dc.diskWriteIoBandwidth = dcBean.getDiskWriteIoBandwidth();
        dc.controllerIoLatency = dcBean.getControllerIoLatency();
        dc.controllerReadIoLatency = dcBean.getControllerReadIoLatency();
        dc.controllerWriteIoLatency = dcBean.getControllerWriteIoLatency();
        dc.numControllerIops = dcBean.getNumControllerIops();
        dc.numControllerReadIops = dcBean.getNumControllerReadIops();
        dc.numControllerWriteIops = dcBean.getNumControllerWriteIops();
        dc.controllerIoBandwidth = dcBean.getControllerIoBandwidth();
        dc.controllerReadIoBandwidth = dcBean.getControllerReadIoBandwidth();
        dc.controllerWriteIoBandwidth = dcBean.getControllerWriteIoBandwidth();
        dc.cacheHits = dcBean.getCacheHits();
        dc.cacheLookups = dcBean.getCacheLookups();
        dc.cacheLogicalMemoryUsage = dcBean.getCacheLogicalMemoryUsage();
        dc.cachePhysicalMemoryUsage = dcBean.getCachePhysicalMemoryUsage();
        dc.cacheLogicalSsdUsage = dcBean.getCacheLogicalSsdUsage();
        dc.cachePhysicalSsdUsage = dcBean.getCachePhysicalSsdUsage();
        dc.cacheMemorySaved = dcBean.getCacheMemorySaved();
        dc.cacheSsdSaved = dcBean.getCacheSsdSaved();
        // Read through isUuidUpdated on the bean. Together with clusterUuid it is copied only on
        // the available path, so an unavailable reading never carries the cluster uuid.
        dc.isUuidUpdated = dcBean.isUuidUpdated();
        dc.clusterUuid = dcBean.getClusterUuid();

        // From here on, the bean's configuration must be non-null whenever availability is
        // nonzero, because getConfigData is dereferenced on each line without a check.
        ClusterConfigData configData = new ClusterConfigData();
        // Identifiers are taken from dc, which was already filled from the bean above, so the
        // child and parent values always match.
        configData.mid = dc.mid;
        configData.locid = dc.locid;
        configData.ct = dc.ct;
        configData.name = dcBean.getConfigData().getName();
        configData.clusterArch = dcBean.getConfigData().getClusterArch();
        configData.fullVersion = dcBean.getConfigData().getFullVersion();
        configData.uuid = dcBean.getConfigData().getUuid();
        configData.clusterIncarnationId = dcBean.getConfigData().getClusterIncarnationId();
        configData.clusterExternalIPAddress = dcBean.getConfigData().getClusterExternalIPAddress();
        configData.fqdn = dcBean.getConfigData().getFqdn();
        configData.numNodes = dcBean.getConfigData().getNumNodes();
        configData.storageType = dcBean.getConfigData().getStorageType();
        configData.operationMode = dcBean.getConfigData().getOperationMode();
        configData.faultToleranceDomainType = dcBean.getConfigData().getFaultToleranceDomainType();
        configData.noOfHosts = dcBean.getConfigData().getNoOfHosts();
        configData.noOfVms = dcBean.getConfigData().getNoOfVms();
        configData.noOfSnapshots = dcBean.getConfigData().getNoOfSnapshots();
        configData.noOfBlocks = dcBean.getConfigData().getNoOfBlocks();
        // Flags come from the bean's is-style getters and are stored as Boolean, so only a null
        // result would drop that flag's attribute.
        configData.enableLockDown = dcBean.getConfigData().isEnableLockDown();
        configData.enablePasswordRemoteLoginToCluster = dcBean.getConfigData().isEnablePasswordRemoteLoginToCluster();
        configData.enableShadowClones = dcBean.getConfigData().isEnableShadowClones();
        configData.multicluster = dcBean.getConfigData().isMulticluster();
        configData.cloudcluster = dcBean.getConfigData().isCloudcluster();
        configData.hasSelfEncryptingDrive = dcBean.getConfigData().isHasSelfEncryptingDrive();
        configData.isUpgradeInProgress = dcBean.getConfigData().isUpgradeInProgress();
        configData.isSspEnabled = dcBean.getConfigData().isSspEnabled();
        configData.enableOnDiskDedup = dcBean.getConfigData().isEnableOnDiskDedup();
        configData.commonCriteriaMode = dcBean.getConfigData().isCommonCriteriaMode();
        configData.disableDegradedNodeMonitoring = dcBean.getConfigData().isDisableDegradedNodeMonitoring();
        configData.enforceRackableUnitAwarePlacement = dcBean.getConfigData().isEnforceRackableUnitAwarePlacement();
        // Attached only after every configuration field has been copied, so dc never holds a
        // partly filled configuration.
        dc.configData = configData;
    }

    /**
     * Marshals the current dc into indented XML text and returns it, or returns null if JAXB
     * reports an error. Call format first so that dc holds the intended tree.
     */
    public String getXMLString() {

        String xmlString = null;

        try {
            StringWriter sw = new StringWriter();

            // A new context on each call, built from DC alone; ClusterConfigData is reached
            // through the return type of DC's getConfigData.
            JAXBContext jaxbContext = JAXBContext.newInstance(DC.class);
            Marshaller jaxbMarshaller = jaxbContext.createMarshaller();
            // Formatted output puts each element on its own indented line instead of writing the
            // whole document on one continuous line.
            jaxbMarshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
            // Writes into the in-memory StringWriter, so no stream needs closing and the text is
            // complete once marshal returns.
            jaxbMarshaller.marshal(dc, sw);

            xmlString = sw.toString();

        } catch (JAXBException e) {
            // Failures are only printed to standard error. The method then falls through with
            // xmlString still null, so callers must check the result for null.
            e.printStackTrace();
        }

        return xmlString;
    }
}
