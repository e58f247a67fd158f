/*
 * Turns one tenant snapshot from a VCDTenantDCBean into an XML document. format copies the bean's
 * tenant-level totals into a DC object, turns each VCDOrgVdcBean into an OrgVdc and each
 * VCDVAppInventoryBean into a ChildMonitor, and stores the result in the dc field. getXMLString
 * then marshals that stored DC with JAXB, so format has to run before it, and each format call
 * replaces whatever the previous one built. The three nested classes serve only as JAXB shapes:
 * their annotated getters set the attribute and element names, while format writes their private
 * fields directly from the enclosing class.
 */
package com.talrazo.probe.vclouddirector.tenants;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.Marshaller;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class VCDTenantDataFormatter {

    @XmlRootElement(name = "DC")
    private static class DC {
        
        /**
         * These scalar fields are filled one-for-one by format and written as same-named
         * attributes; primitive ones always appear in the output, as 0 when the bean left them
         * unset.
         */
        private String mid;
        private String mt;
        private long ct;
        private String locid;
        private int availability;
        private int errorCode;
        /**
         * Boxed rather than primitive, so it can be null; JAXB writes no attribute for a null
         * value, just as for the null String fields.
         */
        private Boolean discovery;
        private String uuid;
        private String name;
        private String description;
        private int orgVdcCount;
        private int vappCount;
        private int catalogCount;
        private int runningVmCount;
        private int storedVmCount;
        private long totalStorageUsedMB;
        private long totalStorageLimitMB;
        /**
         * Copied as the bean supplies it; format does not compute this or any other percentage
         * from the used and limit values.
         */
        private double totalStorageUsagePercent;
        private int totalCpuAllocatedMhz;
        private int totalCpuUsedMhz;
        private long totalMemoryAllocatedMB;
        private long totalMemoryUsedMB;
        private double totalCpuUsagePercent;
        private double totalMemoryUsagePercent;

        /**
         * Starts as an empty list, so when the bean has no org VDC list the output simply has no
         * orgVdc elements.
         */
        private List<OrgVdc> orgVdc = new ArrayList<>();
        /**
         * Stays null unless format finds at least one vApp; a null list produces no
         * VMWARE_CLOUD_DIRECTOR_VAPPS elements at all.
         */
        private List<ChildMonitor> childMonitors;


        public DC() {
        }


        @XmlAttribute
        public String getMid() {
            return this.mid;
        }

        @XmlAttribute
        public String getMt() {
            return this.mt;
        }

        @XmlAttribute
        public long getCt() {
            return this.ct;
        }

        @XmlAttribute
        public String getLocid() {
            return this.locid;
        }

        @XmlAttribute
        public int getAvailability() {
            return this.availability;
        }

        /**
         * Written as error_code, while the other attributes of this element keep their camel-case
         * property names.
         */
        @XmlAttribute(name = "error_code")
        public int getErrorCode() {
            return this.errorCode;
        }

        @XmlAttribute
        public Boolean getDiscovery() {
            return this.discovery;
        }

        @XmlAttribute
        public String getUuid() {
            return this.uuid;
        }

        @XmlAttribute
        public String getName() {
            return this.name;
        }

        @XmlAttribute
        public String getDescription() {
            return this.description;
        }

        @XmlAttribute
        public int getOrgVdcCount() {
            return this.orgVdcCount;
        }

        @XmlAttribute
        public int getVappCount() {
            return this.vappCount;
        }

        @XmlAttribute
        public int getCatalogCount() {
            return this.catalogCount;
        }

        @XmlAttribute
        public int getRunningVmCount() {
            return this.runningVmCount;
        }

        @XmlAttribute
        public int getStoredVmCount() {
            return this.storedVmCount;
        }

        @XmlAttribute
        public long getTotalStorageUsedMB() {
            return this.totalStorageUsedMB;
        }

        @XmlAttribute
        public long getTotalStorageLimitMB() {
            return this.totalStorageLimitMB;
        }

        @XmlAttribute
        public double getTotalStorageUsagePercent() {
            return this.totalStorageUsagePercent;
        }

        @XmlAttribute
        public int getTotalCpuAllocatedMhz() {
            return this.totalCpuAllocatedMhz;
        }

        @XmlAttribute
        public int getTotalCpuUsedMhz() {
            return this.totalCpuUsedMhz;
        }

        @XmlAttribute
        public long getTotalMemoryAllocatedMB() {
            return this.totalMemoryAllocatedMB;
        }

        @XmlAttribute
        public long getTotalMemoryUsedMB() {
            return this.totalMemoryUsedMB;
        }

        @XmlAttribute
        public double getTotalCpuUsagePercent() {
            return this.totalCpuUsagePercent;
        }

        @XmlAttribute
        public double getTotalMemoryUsagePercent() {
            return this.totalMemoryUsagePercent;
        }

        /**
         * Returns the list itself; JAXB writes one orgVdc element per entry in list order.
         */
        @XmlElement(name = "orgVdc")
        public List<OrgVdc> getOrgVdc() {
            return this.orgVdc;
        }

        @XmlElement(name = "VMWARE_CLOUD_DIRECTOR_VAPPS")
        public List<ChildMonitor> getChildMonitors() {
            return this.childMonitors;
        }
    }
    
    /**
     * One vApp in the output, written as a VMWARE_CLOUD_DIRECTOR_VAPPS element under DC; several
     * of its attributes use lowercase names such as parenttype and numvms instead of the Java
     * property names.
     */
    private static class ChildMonitor {
        /**
         * Empty by default, so the mid attribute is written with an empty value rather than
         * omitted.
         */
        private String mid = "";
        private String name;
        private String type;
        private String parent;
        private String parentType;
        private String uuid;
        private String displayName;
        private boolean autoMonitor;
        private boolean isEnabled;
        /**
         * format never changes this, so every vApp entry carries childResource="true".
         */
        private boolean childResource = true;

        private String status;
        private String ownerName;
        private String creationDate;
        private int numberOfVMs;
        private String vdcName;
        private int cpuAllocationMhz;
        private long memoryAllocationMB;
        private long storageKB;

        public ChildMonitor() {
        }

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
            return isEnabled;
        }

        @XmlAttribute
        public String getStatus() {
            return status;
        }

        @XmlAttribute(name = "ownername")
        public String getOwnerName() {
            return ownerName;
        }

        @XmlAttribute(name = "creationdate")
        public String getCreationDate() {
            return creationDate;
        }

        @XmlAttribute(name = "numvms")
        public int getNumberOfVMs() {
            return numberOfVMs;
        }

        @XmlAttribute(name = "vdcname")
        public String getVdcName() {
            return vdcName;
        }

        @XmlAttribute(name = "cpuallocationmhz")
        public int getCpuAllocationMhz() {
            return cpuAllocationMhz;
        }

        @XmlAttribute(name = "memoryallocationmb")
        public long getMemoryAllocationMB() {
            return memoryAllocationMB;
        }

        @XmlAttribute(name = "storagekb")
        public long getStorageKB() {
            return storageKB;
        }
    }


    /**
     * One org VDC of the tenant, written as an orgVdc element with all metrics as attributes;
     * childKey is written under the name cid.
     */
    private static class OrgVdc {
        /**
         * format fills this from the tenant bean's ct, so every orgVdc element shows the same ct
         * as the DC element.
         */
        private long ct;
        private String uuid;
        private String name;
        private String allocationModel;
        private String status;
        private String childKey;

        // Storage metrics
        private long storageUsedMB;
        private long storageLimitMB;
        private double storageUsagePercent;

        // CPU metrics
        private int cpuAllocatedMhz;
        private int cpuUsedMhz;
        private int cpuLimitMhz;

        // Memory metrics
        private long memoryAllocatedMB;
        private long memoryUsedMB;
        private long memoryLimitMB;

        // Usage percentages
        private double cpuUsagePercent;
        private double memoryUsagePercent;

        // VM and vApp metrics
        private int vmCount;
        private int runningVmCount;
        private int vappCount;

        public OrgVdc() {
        }


        @XmlAttribute
        public long getCt() {
            return ct;
        }

        @XmlAttribute
        public String getUuid() {
            return uuid;
        }

        @XmlAttribute
        public String getName() {
            return name;
        }

        @XmlAttribute
        public String getAllocationModel() {
            return allocationModel;
        }

        @XmlAttribute
        public String getStatus() {
            return status;
        }

        @XmlAttribute(name = "cid")
        public String getChildKey() {
            return childKey;
        }

        // ✅ Storage getters
        @XmlAttribute
        public long getStorageUsedMB() {
            return storageUsedMB;
        }

        @XmlAttribute
        public long getStorageLimitMB() {
            return storageLimitMB;
        }

        @XmlAttribute
        public double getStorageUsagePercent() {
            return storageUsagePercent;
        }

        // ✅ CPU getters
        @XmlAttribute
        public int getCpuAllocatedMhz() {
            return cpuAllocatedMhz;
        }

        @XmlAttribute
        public int getCpuUsedMhz() {
            return cpuUsedMhz;
        }

        @XmlAttribute
        public int getCpuLimitMhz() {
            return cpuLimitMhz;
        }

        // ✅ Memory getters
        @XmlAttribute
        public long getMemoryAllocatedMB() {
            return memoryAllocatedMB;
        }

        @XmlAttribute
        public long getMemoryUsedMB() {
            return memoryUsedMB;
        }

        @XmlAttribute
        public long getMemoryLimitMB() {
            return memoryLimitMB;
        }

        // ✅ Usage %
        @XmlAttribute
        public double getCpuUsagePercent() {
            return cpuUsagePercent;
        }

        @XmlAttribute
        public double getMemoryUsagePercent() {
            return memoryUsagePercent;
        }

        // ✅ VM metrics
        @XmlAttribute
        public int getVmCount() {
            return vmCount;
        }

        @XmlAttribute
        public int getRunningVmCount() {
            return runningVmCount;
        }

        @XmlAttribute
        public int getVappCount() {
            return vappCount;
        }
    }


    /**
     * Result of the last format call; null until format runs, and read by getXMLString.
     */
    DC dc = null;

    /**
     * Builds a new DC from dcBean and replaces any earlier one; values are copied as given with
     * nothing computed, so totals and percentages in the XML are only as consistent as the bean.
     */
    public void format(VCDTenantDCBean dcBean) {

        dc = new DC();
        dc.ct = dcBean.getCt();
        dc.mt = dcBean.getMt();
        dc.mid = dcBean.getMid();
        dc.uuid = dcBean.getUuid();
        dc.name = dcBean.getName();
        dc.locid = dcBean.getLocid();
        dc.discovery = dcBean.getDiscovery();
        dc.errorCode = dcBean.getErrorCode();
        dc.description = dcBean.getDescription();
        dc.availability = dcBean.getAvailability();
        dc.orgVdcCount = dcBean.getOrgVdcCount();
        dc.vappCount = dcBean.getVappCount();
        dc.catalogCount = dcBean.getCatalogCount();
        dc.runningVmCount = dcBean.getRunningVmCount();
        dc.storedVmCount = dcBean.getStoredVmCount();
        dc.totalStorageUsedMB = dcBean.getTotalStorageUsedMB();
        dc.totalStorageLimitMB = dcBean.getTotalStorageLimitMB();
        dc.totalStorageUsagePercent = dcBean.getTotalStorageUsagePercent();
        dc.totalCpuAllocatedMhz = dcBean.getTotalCpuAllocatedMhz();
        dc.totalCpuUsedMhz = dcBean.getTotalCpuUsedMhz();
        dc.totalMemoryAllocatedMB = dcBean.getTotalMemoryAllocatedMB();
        dc.totalMemoryUsedMB = dcBean.getTotalMemoryUsedMB();
        dc.totalCpuUsagePercent = dcBean.getTotalCpuUsagePercent();
        dc.totalMemoryUsagePercent = dcBean.getTotalMemoryUsagePercent();

        // A null list leaves dc.orgVdc as its initial empty list; a non-null empty list swaps in
        // another empty list, and both cases give no orgVdc elements.
        if (dcBean.getOrgVdcList() != null) {
            List<OrgVdc> orgVdcList = new LinkedList<>();

            for (VCDOrgVdcBean orgVdcBean : dcBean.getOrgVdcList()) {
                OrgVdc currentOrgVdc = new OrgVdc();
                // Taken from the tenant bean, not the org VDC bean, so all entries carry the DC's
                // ct.
                currentOrgVdc.ct = dcBean.getCt();
                currentOrgVdc.uuid = orgVdcBean.getUuid();
                currentOrgVdc.name = orgVdcBean.getName();
                currentOrgVdc.allocationModel = orgVdcBean.getAllocationModel();
                currentOrgVdc.status = orgVdcBean.getStatus();
                currentOrgVdc.childKey = orgVdcBean.getChildKey();

                // Storage
                currentOrgVdc.storageUsedMB = orgVdcBean.getStorageUsedMB();
                currentOrgVdc.storageLimitMB = orgVdcBean.getStorageLimitMB();
                currentOrgVdc.storageUsagePercent = orgVdcBean.getStorageUsagePercent();

                // CPU
                currentOrgVdc.cpuAllocatedMhz = orgVdcBean.getCpuAllocatedMhz();
                currentOrgVdc.cpuUsedMhz = orgVdcBean.getCpuUsedMhz();
                currentOrgVdc.cpuLimitMhz = orgVdcBean.getCpuLimitMhz();

                // Memory
                currentOrgVdc.memoryAllocatedMB = orgVdcBean.getMemoryAllocatedMB();
                currentOrgVdc.memoryUsedMB = orgVdcBean.getMemoryUsedMB();
                currentOrgVdc.memoryLimitMB = orgVdcBean.getMemoryLimitMB();

                // Usage percentages
                currentOrgVdc.cpuUsagePercent = orgVdcBean.getCpuUsagePercent();
                currentOrgVdc.memoryUsagePercent = orgVdcBean.getMemoryUsagePercent();

                // VM and vApp counts
                currentOrgVdc.vmCount = orgVdcBean.getVmCount();
                currentOrgVdc.runningVmCount = orgVdcBean.getRunningVmCount();
                currentOrgVdc.vappCount = orgVdcBean.getVappCount();

                orgVdcList.add(currentOrgVdc);
            }

            // Output order of orgVdc elements follows the iteration order of the bean's list.
            dc.orgVdc = orgVdcList;
        }

        // vApps - only process if vApp data exists
        if (dcBean.getVAppInventoryList() != null && !dcBean.getVAppInventoryList().isEmpty()) {
            List<ChildMonitor> childMonitors = new LinkedList<>();

            for (VCDVAppInventoryBean vAppBean : dcBean.getVAppInventoryList()) {
                ChildMonitor childMonitor = new ChildMonitor();
                // Same as the field default; mid stays an empty string for every vApp.
                childMonitor.mid = "";

                // Fill details from VCDVAppInventoryBean
                childMonitor.name = vAppBean.getName();

                // System-generated fields - hardcoded for VMWARE_CLOUD_DIRECTOR_VAPPS
                childMonitor.type = "VMWARE_CLOUD_DIRECTOR_VAPPS";
                childMonitor.parent = dcBean.getName(); // Parent is the organization name
                // Fixed type that goes with the tenant name set as parent just above.
                childMonitor.parentType = "VMWARE_CLOUD_DIRECTOR_TENANT";

                childMonitor.uuid = vAppBean.getUuid();
                childMonitor.displayName = vAppBean.getDisplayName();
                // Set to true for every vApp, whatever the source bean holds.
                childMonitor.autoMonitor = true;
                // Read through the bean's isEnabled getter, which pairs with its setEnabled
                // setter.
                childMonitor.isEnabled = vAppBean.isEnabled();
                childMonitor.status = vAppBean.getStatus();
                childMonitor.ownerName = vAppBean.getOwnerName();
                childMonitor.creationDate = vAppBean.getCreationDate();
                childMonitor.numberOfVMs = vAppBean.getNumberOfVMs();
                childMonitor.vdcName = vAppBean.getVdcName();
                childMonitor.cpuAllocationMhz = vAppBean.getCpuAllocationMhz();
                childMonitor.memoryAllocationMB = vAppBean.getMemoryAllocationMB();
                childMonitor.storageKB = vAppBean.getStorageKB();

                childMonitors.add(childMonitor);
            }
            // Assigned only when at least one vApp was converted, keeping the list absent rather
            // than empty otherwise.
            dc.childMonitors = childMonitors;
        }
    }

    /**
     * Marshals the DC from the last format call into indented XML text; on a JAXBException it
     * prints the stack trace and returns null, so callers must handle a null result.
     */
    public String getXMLString() {
        
        String xmlString = null;
        try {
            StringWriter sw = new StringWriter();

            // A new JAXBContext is built on every call; binding DC.class also reaches OrgVdc and
            // ChildMonitor through the list getters.
            JAXBContext jaxbContext = JAXBContext.newInstance(DC.class);
            Marshaller jaxbMarshaller = jaxbContext.createMarshaller();

            // Adds line breaks and indentation to the text; without it the whole document is
            // written on one line.
            jaxbMarshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
            jaxbMarshaller.marshal(this.dc, sw);

            xmlString = sw.toString();

        } catch (JAXBException e) {
            e.printStackTrace();
        }

        return xmlString;
    }
    
}
