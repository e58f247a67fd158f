/*
 * Turns a VCDInstanceDCBean snapshot into an XML document whose root element is DC. It works in
 * two steps that share the dc field: format copies the bean, its provider VDC list, cell list and
 * tenant list into private JAXB-annotated holder objects, and getXMLString marshals that holder
 * tree into a string. Call format before getXMLString; each format call builds a fresh tree and
 * discards the previous one. In the nested holders, every scalar getter is mapped as an XML
 * attribute, and the DC holder's lists become repeated child elements.
 */
package com.talrazo.probe.vclouddirector.vmwareclouddirector;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.Marshaller;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.io.StringWriter;
import java.util.LinkedList;
import java.util.List;

public class VCDInstanceDataFormatter {
    /**
     * Stays null until format runs. If getXMLString is called first, null is passed to marshal,
     * which the JAXB API rejects with IllegalArgumentException rather than the JAXBException that
     * getXMLString catches.
     */
    DC dc = null;

    /**
     * Only this holder is a root element; the other holders are reached through its list getters.
     * Null String or Boolean attributes are left out of the output, while primitive attributes are
     * always written, so a zero count still appears as "0".
     */
    @XmlRootElement(name = "DC")
    private static class DC {
        // properties
        private String mid;
        private String mt;
        private long ct;
        private String locid;
        private int availability;
        private int errorCode;
        /**
         * Because this is a Boolean wrapper rather than a boolean, a null from the bean leaves the
         * discovery attribute out entirely instead of writing false.
         */
        private Boolean discovery;

        // attributes
        private String name;
        private String version;
        private String buildDate;
        private String uuid;
        private int totalPVDCs;
        private int totalCPUMhz;
        private long totalMemoryMB;
        private long totalStorageGB;
        private int totalCPUUsedMhz;
        private long totalMemoryUsedMB;
        private long totalStorageUsedGB;
        private double cpuUsagePercent;
        private double memoryUsagePercent;
        private double storageUsagePercent;

        /**
         * Stays null when the bean has no provider VDC list. If the bean list exists but is empty,
         * format stores an empty list; either way no ProviderVdc elements are written.
         */
        private List<PVDC> pvdcList;
        private List<Cell> cellList;
        /**
         * These counts are copied from the bean rather than computed from cellList, so they can
         * disagree with the number of cell elements written.
         */
        private int totalCells;
        private int activeCells;

        private List<ChildMonitor> childMonitors;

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
         * The attribute is renamed to error_code; every other DC attribute keeps the JavaBeans
         * property name taken from its getter.
         */
        @XmlAttribute(name = "error_code")
        public int getErrorCode() {
            return errorCode;
        }

        @XmlAttribute
        public Boolean getDiscovery() {
            return discovery;
        }

        @XmlAttribute
        public String getName() {
            return name;
        }

        @XmlAttribute
        public String getVersion() {
            return version;
        }

        @XmlAttribute
        public String getBuildDate() { return buildDate; }

        @XmlAttribute
        public String getUuid() {
            return uuid;
        }

        @XmlAttribute
        public int getTotalPVDCs() {
            return totalPVDCs;
        }

        @XmlAttribute
        public int getTotalCPUMhz() {
            return totalCPUMhz;
        }

        @XmlAttribute
        public long getTotalMemoryMB() {
            return totalMemoryMB;
        }

        @XmlAttribute
        public long getTotalStorageGB() {
            return totalStorageGB;
        }

        @XmlAttribute
        public int getTotalCPUUsedMhz() {
            return totalCPUUsedMhz;
        }

        @XmlAttribute
        public long getTotalMemoryUsedMB() {
            return totalMemoryUsedMB;
        }

        @XmlAttribute
        public long getTotalStorageUsedGB() {
            return totalStorageUsedGB;
        }

        @XmlAttribute
        public double getCpuUsagePercent() {
            return cpuUsagePercent;
        }

        @XmlAttribute
        public double getMemoryUsagePercent() {
            return memoryUsagePercent;
        }

        @XmlAttribute
        public double getStorageUsagePercent() {
            return storageUsagePercent;
        }

        /**
         * Each PVDC is written as a ProviderVdc child element that carries all of its own
         * attributes.
         */
        @XmlElement(name = "ProviderVdc")
        public List<PVDC> getPvdcList() {
            return pvdcList;
        }

        @XmlElement(name = "cell")
        public List<Cell> getCellList() {
            return cellList;
        }

        @XmlAttribute
        public int getTotalCells() {
            return totalCells;
        }

        @XmlAttribute
        public int getActiveCells() {
            return activeCells;
        }

        /**
         * The element name matches the type string that format puts on every tenant, so each
         * tenant element repeats its own name in its type attribute.
         */
        @XmlElement(name = "VMWARE_CLOUD_DIRECTOR_TENANT")
        public List<ChildMonitor> getChildMonitors() {
            return childMonitors;
        }
    }

    /**
     * Describes one tenant as a child entry. It has no root annotation because it is only
     * marshalled inside DC. The tenant's numbers are written as lowercase attributes such as
     * numvdcs and numvapps.
     */
    private static class ChildMonitor {
        /**
         * The default is an empty string, and format sets it to "" again, so the mid attribute is
         * written as present but empty rather than left out.
         */
        private String mid = "";
        private String name;
        private String description;
        private String type;
        private String parent;
        private String parentType;
        private String uuid;
        private String displayName;
        private boolean autoMonitor;
        private boolean isEnabled;
        /**
         * format never assigns this field, so every tenant element carries childResource="true".
         */
        private boolean childResource = true;

        private int numberOfVdcs;
        private int numberOfCatalogs;
        private int numberOfVApps;

        @XmlAttribute
        public String getMid() {
            return mid;
        }

        @XmlAttribute(name = "childResource")
        public boolean isChildResource() {
            return childResource;
        }

        @XmlAttribute
        public String getName() {
            return name;
        }

        @XmlAttribute
        public String getDescription() {
            return description;
        }

        @XmlAttribute
        public String getType() {
            return type;
        }

        @XmlAttribute
        public String getParent() {
            return parent;
        }

        @XmlAttribute(name = "parenttype")
        public String getParentType() {
            return parentType;
        }

        @XmlAttribute
        public String getUuid() {
            return uuid;
        }

        @XmlAttribute(name = "displayname")
        public String getDisplayName() {
            return displayName;
        }

        @XmlAttribute(name = "automonitor")
        public boolean isAutoMonitor() {
            return autoMonitor;
        }

        @XmlAttribute(name = "isenabled")
        public boolean isEnabled() {
            // The explicit name matters here: without it the name derived from isEnabled() would
            // be "enabled".
            return isEnabled;
        }

        @XmlAttribute(name = "numvdcs")
        public int getNumberOfVdcs() {
            return numberOfVdcs;
        }

        @XmlAttribute(name = "numcatalogs")
        public int getNumberOfCatalogs() {
            return numberOfCatalogs;
        }

        @XmlAttribute(name = "numvapps")
        public int getNumberOfVApps() {
            return numberOfVApps;
        }
    }

    /**
     * Holds one provider VDC's capacity, usage, allocation, utilisation and VM counts as
     * attributes on a ProviderVdc element.
     */
    private static class PVDC {
        private String uuid;
        private String name;
        private String description;
        private String status;
        private String vcenterName;

        /**
         * format fills this from the parent dcBean rather than from the provider VDC bean, so
         * every ProviderVdc element carries the same ct value as the DC root.
         */
        private long ct;

        // capacity attributes
        private int cpuMhz;
        private long memoryMB;
        private long storageGB;

        // usage attributes
        private int cpuUsedMhz;
        private long memoryUsedMB;
        private long storageUsedGB;

        // allocation attributes
        private int cpuAllocatedMhz;
        private long memoryAllocatedMB;

        // utilization attributes
        private double cpuUsagePercent;
        private double memoryUsagePercent;
        private double storageUsagePercent;

        // vm counts
        private int totalVMs;
        private int poweredOnVMs;

        private String cid;

        @XmlAttribute
        public long getCt() { return ct; }

        @XmlAttribute
        public String getUuid() { return uuid; }

        @XmlAttribute
        public String getName() { return name; }

        @XmlAttribute
        public String getDescription() { return description; }

        @XmlAttribute
        public String getStatus() { return status; }

        @XmlAttribute
        public String getVcenterName() { return vcenterName; }

        @XmlAttribute
        public int getCpuMhz() { return cpuMhz; }

        @XmlAttribute
        public long getMemoryMB() { return memoryMB; }

        @XmlAttribute
        public long getStorageGB() { return storageGB; }

        @XmlAttribute
        public int getCpuUsedMhz() { return cpuUsedMhz; }

        @XmlAttribute
        public long getMemoryUsedMB() { return memoryUsedMB; }

        @XmlAttribute
        public long getStorageUsedGB() { return storageUsedGB; }

        @XmlAttribute
        public int getCpuAllocatedMhz() { return cpuAllocatedMhz; }

        @XmlAttribute
        public long getMemoryAllocatedMB() { return memoryAllocatedMB; }

        @XmlAttribute
        public double getCpuUsagePercent() { return cpuUsagePercent; }

        @XmlAttribute
        public double getMemoryUsagePercent() { return memoryUsagePercent; }

        @XmlAttribute
        public double getStorageUsagePercent() { return storageUsagePercent; }

        @XmlAttribute
        public int getTotalVMs() { return totalVMs; }

        @XmlAttribute
        public int getPoweredOnVMs() { return poweredOnVMs; }

        @XmlAttribute
        public String getCid() { return cid; }
    }

    /**
     * Holds one cell's identity, state and build details, written as attributes on a cell element.
     */
    private static class Cell {
        private String id;

        private String name;

        private String primaryIp;

        private boolean isActive;

        private boolean isPrimary;

        private String buildDate;

        private String version;

        private String vmotpStatus;

        private String cid = "";

        @XmlAttribute
        public String getId() {
            return id;
        }

        @XmlAttribute
        public String getName() {
            return name;
        }

        @XmlAttribute
        public String getPrimaryIp() {
            return primaryIp;
        }

        /**
         * No name is given, so JAXB takes it from the boolean getter and writes the attribute as
         * "active"; isPrimary below becomes "primary" in the same way.
         */
        @XmlAttribute
        public boolean isActive() {
            return isActive;
        }

        @XmlAttribute
        public boolean isPrimary() {
            return isPrimary;
        }

        @XmlAttribute
        public String getBuildDate() {
            return buildDate;
        }

        @XmlAttribute
        public String getVersion() {
            return version;
        }

        @XmlAttribute
        public String getVmotpStatus() {
            return vmotpStatus;
        }

        @XmlAttribute(name = "cid")
        public String getCid() {
            return cid;
        }
    }

    /**
     * Copies every field of the bean into a new DC tree; for each list it builds holder objects
     * one by one, in the order the bean's list returns them. Nothing is computed here: totals,
     * percentages and counts pass through unchanged.
     */
    public void format(VCDInstanceDCBean dcBean) {
        // Creating a new DC means any list the bean lacks stays null instead of keeping entries
        // from an earlier format call.
        dc = new DC();

        // properties
        dc.mid = dcBean.getMid();
        dc.mt = dcBean.getMt();
        dc.ct = dcBean.getCt();
        dc.locid = dcBean.getLocid();
        dc.availability = dcBean.getAvailability();
        dc.errorCode = dcBean.getErrorCode();
        dc.discovery = dcBean.getDiscovery();

        // attributes
        dc.name = dcBean.getName();
        dc.version = dcBean.getVersion();
        dc.buildDate = dcBean.getBuildDate();
        dc.uuid = dcBean.getUuid();
        // The totals and the usage percentages below are copied as given, not derived from the
        // provider VDC entries or from used/total, so a bean with inconsistent values produces
        // inconsistent XML.
        dc.totalPVDCs = dcBean.getTotalPVDCs();
        dc.totalCPUMhz = dcBean.getTotalCPUMhz();
        dc.totalMemoryMB = dcBean.getTotalMemoryMB();
        dc.totalStorageGB = dcBean.getTotalStorageGB();
        dc.totalCPUUsedMhz = dcBean.getTotalCPUUsedMhz();
        dc.totalMemoryUsedMB = dcBean.getTotalMemoryUsedMB();
        dc.totalStorageUsedGB = dcBean.getTotalStorageUsedGB();
        dc.cpuUsagePercent = dcBean.getCpuUsagePercent();
        dc.memoryUsagePercent = dcBean.getMemoryUsagePercent();
        dc.storageUsagePercent = dcBean.getStorageUsagePercent();

        // pvdc
        if(dcBean.getPvdcList() != null) {
            List<PVDC> pvdcXmlList = new LinkedList<>();

            for(VCDProviderVdcDCBean pvdcBean : dcBean.getPvdcList()) {
                PVDC currentPVDC = new PVDC();
                // The ct value is taken from dcBean on purpose in this loop; for example, a DC ct
                // of 1000 gives ct="1000" on every ProviderVdc element.
                currentPVDC.ct = dcBean.getCt();
                currentPVDC.uuid = pvdcBean.getUuid();
                currentPVDC.name = pvdcBean.getName();
                currentPVDC.description = pvdcBean.getDescription();
                currentPVDC.status = pvdcBean.getStatus();
                currentPVDC.vcenterName = pvdcBean.getVcenterName();
                currentPVDC.cpuMhz = pvdcBean.getCpuMhz();
                currentPVDC.memoryMB = pvdcBean.getMemoryMB();
                currentPVDC.storageGB = pvdcBean.getStorageGB();
                currentPVDC.cpuUsedMhz = pvdcBean.getCpuUsedMhz();
                currentPVDC.memoryUsedMB = pvdcBean.getMemoryUsedMB();
                currentPVDC.storageUsedGB = pvdcBean.getStorageUsedGB();
                currentPVDC.cpuAllocatedMhz = pvdcBean.getCpuAllocatedMhz();
                currentPVDC.memoryAllocatedMB = pvdcBean.getMemoryAllocatedMB();
                currentPVDC.cpuUsagePercent = pvdcBean.getCpuUsagePercent();
                currentPVDC.memoryUsagePercent = pvdcBean.getMemoryUsagePercent();
                currentPVDC.storageUsagePercent = pvdcBean.getStorageUsagePercent();
                currentPVDC.totalVMs = pvdcBean.getTotalVMs();
                currentPVDC.poweredOnVMs = pvdcBean.getPoweredOnVMs();
                currentPVDC.cid = pvdcBean.getCid();

                pvdcXmlList.add(currentPVDC);
            }

            dc.pvdcList = pvdcXmlList;
        }

        // cell
        if(dcBean.getCellList() != null && !dcBean.getCellList().isEmpty()) {
            List<Cell> cellXmlList = new LinkedList<>();

            for(VCDCellDCBean cellBean : dcBean.getCellList()) {
                Cell currentCell = new Cell();

                currentCell.id = cellBean.getId();
                currentCell.name = cellBean.getName();
                currentCell.primaryIp = cellBean.getPrimaryIp();
                currentCell.isActive = cellBean.isActive();
                currentCell.isPrimary = cellBean.isPrimary();
                currentCell.buildDate = cellBean.getBuildDate();
                currentCell.version = cellBean.getVersion();
                currentCell.vmotpStatus = cellBean.getVmotpStatus();
                currentCell.cid = cellBean.getCid();

                cellXmlList.add(currentCell);
            }

            dc.cellList = cellXmlList;
        }

        // These counts are set whether or not a cell list was present, so totalCells and
        // activeCells are written even when there are no cell elements.
        dc.totalCells = dcBean.getTotalCells();
        dc.activeCells = dcBean.getActiveCells();

        // tenant
        if(dcBean.getTenantInventoryList() != null && !dcBean.getTenantInventoryList().isEmpty()) {
            List<ChildMonitor> childMonitors = new LinkedList<>();
            for(VCDTenantInventoryBean tenantBean : dcBean.getTenantInventoryList()) {
                ChildMonitor childMonitor = new ChildMonitor();

                childMonitor.mid = "";
                childMonitor.name = tenantBean.getName();
                childMonitor.description = tenantBean.getDescription();
                childMonitor.type = "VMWARE_CLOUD_DIRECTOR_TENANT";
                // The parent is the DC's own name, so a null DC name leaves the parent attribute
                // off every tenant element.
                childMonitor.parent = dcBean.getName();
                childMonitor.parentType = "VMWARE_CLOUD_DIRECTOR";
                childMonitor.uuid = tenantBean.getUuid();
                childMonitor.displayName = tenantBean.getDisplayName();
                // Auto-monitoring is forced on for every tenant and is not read from the tenant
                // bean.
                childMonitor.autoMonitor = true;
                childMonitor.isEnabled = tenantBean.isEnabled();
                childMonitor.numberOfVdcs = tenantBean.getNumberOfVdcs();
                childMonitor.numberOfCatalogs = tenantBean.getNumberOfCatalogs();
                childMonitor.numberOfVApps = tenantBean.getNumberOfVApps();

                childMonitors.add(childMonitor);
            }

            dc.childMonitors = childMonitors;
        }
    }

    /**
     * Marshals whatever tree the last format call built. It returns the formatted XML, or null if
     * marshalling fails.
     */
    public String getXMLString() {
        String xmlString = null;
        try {
            StringWriter sw = new StringWriter();

            // A new context is built from DC.class on each call; the PVDC, Cell and ChildMonitor
            // types are found through the types returned by DC's list getters.
            JAXBContext jaxbContext = JAXBContext.newInstance(DC.class);
            Marshaller jaxbMarshaller = jaxbContext.createMarshaller();
            // Turns on indentation and line breaks in the output, which changes only the
            // whitespace and not the content.
            jaxbMarshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);

            jaxbMarshaller.marshal(dc, sw);
            xmlString = sw.toString();

        } catch (JAXBException e) {
            // A JAXBException is only printed here, so xmlString keeps its initial null and the
            // caller has to check for a null result.
            e.printStackTrace();
        }

        return xmlString;
    }
}
