/*
 * Builds a JAXB-annotated tree of one VM's monitoring sample from a NutanixVmDCBean and renders it
 * as indented XML. format copies the header fields into a fresh DC root and stops there when
 * availability is 0. Otherwise it also adds the CPU, memory and disk metrics, a VmConfigData
 * child, and one child element per storage container, virtual disk and NIC from each non-null
 * source list, stamping every child with the root's locid and ct. getXMLString marshals whatever
 * tree the last format call left in the dc field, so format must run first and each call replaces
 * the previous tree.
 */
package com.talrazo.probe.nutanix.vm;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.Marshaller;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.io.StringWriter;
import java.util.LinkedList;
import java.util.List;

public class NutanixVmDataFormatter {
	/**
	 * State shared by the two public methods: null until format runs, then replaced by a new tree
	 * on every call. getXMLString reads it as it stands, so a later format call changes what the
	 * next getXMLString returns.
	 */
	DC dc = null;

	/**
	 * Root element of the output. Each getter maps one private field to an attribute or child
	 * element. The fields have no setters and are written directly by format, which works because
	 * the enclosing class can reach a nested class's private members. Primitive fields are always
	 * emitted (0 or 0.0 when unset), while null String, Boolean and List fields are left out of
	 * the XML.
	 */
	@XmlRootElement(name = "DC")
	private static class DC {
		private String mid;
		private String locid;
		/**
		 * Copied from the bean once and reused as the ct of every child element, so the whole tree
		 * shares one timestamp.
		 */
		private long ct;
		private String mt;
		private int availability;
		private int script_availability;
		private long script_responsetime;
		private int error_code;
		private String script_message;
		private long responseTime;
		/**
		 * Boolean rather than boolean, so a null from the bean drops the discovery attribute
		 * instead of writing false.
		 */
		private Boolean discovery;
		private double cpuUsage;
		private double cpuReady;
		private double memoryUsagePercent;
		private double memoryUsage;
		private double memoryCapacity;
		private double memoryFree;
		private double diskTotalUsage;
		private double diskCapacity;
		private double diskSsdUsage;
		private double diskDasSataUsage;
		private double diskCloudUsage;
		private double diskFree;
		private double diskTotalUsagePercentage;
		private double diskFreePercentage;
		private VmConfigData configData;
		/**
		 * These three lists stay null when the bean's matching list is null, so no
		 * StorageContainer, VirtualDisk or VirtualNic elements appear at all.
		 */
		private List<StorageContainer> storageContainers;
		private List<VirtualDisk> virtualDisks;
		private List<VmNic> vmNics;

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
		public Boolean getDiscovery() {
			return discovery;
		}

		@XmlAttribute
		public double getCpuUsage() {
			return cpuUsage;
		}

		@XmlAttribute
		public double getCpuReady() {
			return cpuReady;
		}

		@XmlAttribute
		public double getMemoryUsagePercent() {
			return memoryUsagePercent;
		}

		@XmlAttribute
		public double getMemoryUsage() {
			return memoryUsage;
		}

		@XmlAttribute
		public double getMemoryCapacity() {
			return memoryCapacity;
		}

		@XmlAttribute
		public double getMemoryFree() {
			return memoryFree;
		}

		@XmlAttribute
		public double getDiskTotalUsage() {
			return diskTotalUsage;
		}

		@XmlAttribute
		public double getDiskTotalUsagePercentage() {
			return diskTotalUsagePercentage;
		}

		@XmlAttribute
		public double getDiskCapacity() {
			return diskCapacity;
		}

		@XmlAttribute
		public double getDiskSsdUsage() {
			return diskSsdUsage;
		}

		@XmlAttribute
		public double getDiskDasSataUsage() {
			return diskDasSataUsage;
		}

		@XmlAttribute
		public double getDiskCloudUsage() {
			return diskCloudUsage;
		}

		@XmlAttribute
		public double getDiskFree() {
			return diskFree;
		}

		@XmlAttribute
		public double getDiskFreePercentage() {
			return diskFreePercentage;
		}

		@XmlElement(name = "VmConfigData")
		public VmConfigData getConfigData() {
			return configData;
		}

		/**
		 * There is no wrapper element, so each list entry becomes a repeated StorageContainer
		 * sibling directly under DC, in list order; the same holds for VirtualDisk and VirtualNic
		 * below.
		 */
		@XmlElement(name = "StorageContainer")
		public List<StorageContainer> getStorageContainers() {
			return storageContainers;
		}

		@XmlElement(name = "VirtualDisk")
		public List<VirtualDisk> getVirtualDisks() {
			return virtualDisks;
		}

		/**
		 * The element name VirtualNic differs from the type name VmNic, so readers of the XML must
		 * look for VirtualNic.
		 */
		@XmlElement(name = "VirtualNic")
		public List<VmNic> getVmNics() {
			return vmNics;
		}
	}

	/**
	 * Appears as a single VmConfigData element nested under DC, with no root annotation of its
	 * own. It repeats the root's mid, locid and ct, so the configuration block carries the same
	 * identity and timestamp.
	 */
	private static class VmConfigData {
		private String mid;
		private String locid;
		private long ct;
		private String uuid;
		private String powerState;
		private String name;
		private String vmType;
		private String guestOs;
		private String ipAddress;
		private String hostName;
		private String hypervisorType;
		private String protectionDomainName;
		private String protectionType;
		private String consistencyGroupName;
		private String description;
		private Boolean controllerVm;
		private Boolean displayable;
		private Boolean acropolisVm;
		private Boolean runningOnNdfs;
		private Boolean guestToolsEnabled;
		private Boolean toolsMounted;
		private Boolean vssSnapshot;
		private Boolean fileLevelRestore;
		private Boolean communicationLinkActive;
		private int numVCpus;
		private int numNetworkAdapters;
		private int numContainers;
		private int numVirtualDisks;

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
		public String getUuid() {
			return uuid;
		}

		@XmlAttribute
		public String getPowerState() {
			return powerState;
		}

		@XmlAttribute
		public String getName() {
			return name;
		}

		@XmlAttribute
		public String getVmType() {
			return vmType;
		}

		@XmlAttribute
		public String getGuestOs() {
			return guestOs;
		}

		@XmlAttribute
		public String getIpAddress() {
			return ipAddress;
		}

		@XmlAttribute
		public String getHostName() {
			return hostName;
		}

		@XmlAttribute
		public String getHypervisorType() {
			return hypervisorType;
		}

		@XmlAttribute
		public String getProtectionDomainName() {
			return protectionDomainName;
		}

		@XmlAttribute
		public String getProtectionType() {
			return protectionType;
		}

		@XmlAttribute
		public String getConsistencyGroupName() {
			return consistencyGroupName;
		}

		@XmlAttribute
		public String getDescription() {
			return description;
		}

		@XmlAttribute
		public Boolean getControllerVm() {
			return controllerVm;
		}

		@XmlAttribute
		public Boolean getDisplayable() {
			return displayable;
		}

		@XmlAttribute
		public Boolean getAcropolisVm() {
			return acropolisVm;
		}

		@XmlAttribute
		public Boolean getRunningOnNdfs() {
			return runningOnNdfs;
		}

		@XmlAttribute
		public Boolean getGuestToolsEnabled() {
			return guestToolsEnabled;
		}

		@XmlAttribute
		public Boolean getToolsMounted() {
			return toolsMounted;
		}

		@XmlAttribute
		public Boolean getVssSnapshot() {
			return vssSnapshot;
		}

		@XmlAttribute
		public Boolean getFileLevelRestore() {
			return fileLevelRestore;
		}

		@XmlAttribute
		public Boolean getCommunicationLinkActive() {
			return communicationLinkActive;
		}

		@XmlAttribute
		public int getNumVCpus() {
			return numVCpus;
		}

		@XmlAttribute
		public int getNumNetworkAdapters() {
			return numNetworkAdapters;
		}

		@XmlAttribute
		public int getNumContainers() {
			return numContainers;
		}

		@XmlAttribute
		public int getNumVirtualDisks() {
			return numVirtualDisks;
		}
	}

	/**
	 * One storage container entry. It carries cid instead of mid, plus locid and ct that format
	 * copies from the root rather than from the container bean.
	 */
	private static class StorageContainer {
		private String cid;
		private String locid;
		private long ct;
		private String name;
		private String uuid;
		private int replicationFactor;
		private Boolean compression;
		private double capacity;
		private double usage;
		private double free;
		private int controllerIops;
		private double controllerIoBandwidth;
		private double controllerIoLatency;

		@XmlAttribute
		public String getCid() {
			return cid;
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
		public String getUuid() {
			return uuid;
		}

		@XmlAttribute
		public int getReplicationFactor() {
			return replicationFactor;
		}

		@XmlAttribute
		public Boolean getCompression() {
			return compression;
		}

		@XmlAttribute
		public double getCapacity() {
			return capacity;
		}

		@XmlAttribute
		public double getUsage() {
			return usage;
		}

		@XmlAttribute
		public double getFree() {
			return free;
		}

		@XmlAttribute
		public int getControllerIops() {
			return controllerIops;
		}

		@XmlAttribute
		public double getControllerIoBandwidth() {
			return controllerIoBandwidth;
		}

		@XmlAttribute
		public double getControllerIoLatency() {
			return controllerIoLatency;
		}
	}

	/**
	 * One virtual disk entry. flashMode is a Boolean but is filled from the disk bean's primitive
	 * boolean, so it is never null and the attribute is always written.
	 */
	private static class VirtualDisk {
		private String cid;
		private String locid;
		private long ct;
		private String disk;
		private String uuid;
		private Boolean flashMode;
		private double capacity;
		private double usedSpace;
		private double freeSpace;
		private double controllerIoBandwidth;
		private double controllerIoLatency;
		private int controllerIops;
		private double controllerReadIops;
		private double controllerWriteIops;

		@XmlAttribute
		public String getCid() {
			return cid;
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
		public String getDisk() {
			return disk;
		}

		@XmlAttribute
		public String getUuid() {
			return uuid;
		}

		@XmlAttribute
		public Boolean getFlashMode() {
			return flashMode;
		}

		@XmlAttribute
		public double getCapacity() {
			return capacity;
		}

		@XmlAttribute
		public double getFreeSpace() {
			return freeSpace;
		}

		@XmlAttribute
		public double getUsedSpace() {
			return usedSpace;
		}

		@XmlAttribute
		public double getControllerIoBandwidth() {
			return controllerIoBandwidth;
		}

		@XmlAttribute
		public double getControllerIoLatency() {
			return controllerIoLatency;
		}

		@XmlAttribute
		public int getControllerIops() {
			return controllerIops;
		}

		@XmlAttribute
		public double getControllerReadIops() {
			return controllerReadIops;
		}

		@XmlAttribute
		public double getControllerWriteIops() {
			return controllerWriteIops;
		}
	}

	/**
	 * One NIC entry, emitted as a VirtualNic element. Packet counters are long and rates are
	 * double, all copied unchanged from the NIC bean.
	 */
	private static class VmNic {
		private String cid;
		private String locid;
		private long ct;
		private String portName;
		private String uuid;
		private String adapterType;
		private String macAddress;
		private int vlanId;
		private double rxRate;
		private double txRate;
		private long rxPkts;
		private long txPkts;
		private long droppedRxPkts;
		private long droppedTxPkts;
		private long errorRxPkts;
		private long errorTxPkts;

		@XmlAttribute
		public String getCid() {
			return cid;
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
		public String getPortName() {
			return portName;
		}

		@XmlAttribute
		public String getUuid() {
			return uuid;
		}

		@XmlAttribute
		public String getAdapterType() {
			return adapterType;
		}

		@XmlAttribute
		public String getMacAddress() {
			return macAddress;
		}

		@XmlAttribute
		public int getVlanId() {
			return vlanId;
		}

		@XmlAttribute
		public double getRxRate() {
			return rxRate;
		}

		@XmlAttribute
		public double getTxRate() {
			return txRate;
		}

		@XmlAttribute
		public long getRxPkts() {
			return rxPkts;
		}

		@XmlAttribute
		public long getTxPkts() {
			return txPkts;
		}

		@XmlAttribute
		public long getDroppedRxPkts() {
			return droppedRxPkts;
		}

		@XmlAttribute
		public long getDroppedTxPkts() {
			return droppedTxPkts;
		}

		@XmlAttribute
		public long getErrorRxPkts() {
			return errorRxPkts;
		}

		@XmlAttribute
		public long getErrorTxPkts() {
			return errorTxPkts;
		}
	}

	/**
	 * Rebuilds dc from the bean in three stages: header fields, then an early return for an
	 * unavailable VM, then metrics, configuration and the child lists. Nothing is computed or
	 * converted; every value is copied as the bean returns it.
	 */
	public void format(NutanixVmDCBean dcBean) {
		// A new DC per call, so no metric or list from an earlier sample can carry over into this
		// one.
		this.dc = new DC();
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

		// For an unavailable VM only the header is filled. The metric doubles keep their 0.0
		// defaults and are still written, e.g. cpuUsage="0.0", while configData and the lists stay
		// null and produce no elements. Any non-zero availability, not just 1, takes the full
		// path.
		if (dcBean.getAvailability() == 0) {
			return;
		}

		dc.cpuUsage = dcBean.getCpuUsage();
		dc.cpuReady = dcBean.getCpuReady();
		dc.memoryUsagePercent = dcBean.getMemoryUsagePercent();
		dc.memoryUsage = dcBean.getMemoryUsage();
		dc.memoryCapacity = dcBean.getMemoryCapacity();
		dc.memoryFree = dcBean.getMemoryFree();
		dc.diskTotalUsage = dcBean.getDiskTotalUsage();
		dc.diskCapacity = dcBean.getDiskCapacity();
		dc.diskSsdUsage = dcBean.getDiskSsdUsage();
		dc.diskDasSataUsage = dcBean.getDiskDasSataUsage();
		dc.diskCloudUsage = dcBean.getDiskCloudUsage();
		dc.diskFree = dcBean.getDiskFree();
		dc.diskTotalUsagePercentage = dcBean.getDiskTotalUsagePercentage();
		dc.diskFreePercentage = dcBean.getDiskFreePercentage();

		// Past this point dcBean.getConfigData() must be non-null. It is dereferenced once per
		// field, and a null throws NullPointerException before dc.configData is set, leaving dc
		// holding the header and metrics only.
		VmConfigData configData = new VmConfigData();
		// Identity is taken from dc, which already holds the bean's mid, locid and ct, so the root
		// and configuration block always match.
		configData.mid = dc.mid;
		configData.locid = dc.locid;
		configData.ct = dc.ct;

		configData.uuid = dcBean.getConfigData().getUuid();
		configData.powerState = dcBean.getConfigData().getPowerState();
		configData.name = dcBean.getConfigData().getName();
		configData.vmType = dcBean.getConfigData().getVmType();
		configData.guestOs = dcBean.getConfigData().getGuestOs();
		configData.ipAddress = dcBean.getConfigData().getIpAddress();
		configData.hostName = dcBean.getConfigData().getHostName();
		configData.hypervisorType = dcBean.getConfigData().getHypervisorType();
		configData.protectionDomainName = dcBean.getConfigData().getProtectionDomainName();
		configData.protectionType = dcBean.getConfigData().getProtectionType();
		configData.consistencyGroupName = dcBean.getConfigData().getConsistencyGroupName();
		configData.description = dcBean.getConfigData().getDescription();
		configData.controllerVm = dcBean.getConfigData().isControllerVm();
		configData.displayable = dcBean.getConfigData().isDisplayable();
		configData.acropolisVm = dcBean.getConfigData().isAcropolisVm();
		configData.runningOnNdfs = dcBean.getConfigData().isRunningOnNdfs();
		configData.guestToolsEnabled = dcBean.getConfigData().isGuestToolsEnabled();
		configData.toolsMounted = dcBean.getConfigData().isToolsMounted();
		configData.vssSnapshot = dcBean.getConfigData().isVssSnapshot();
		configData.fileLevelRestore = dcBean.getConfigData().isFileLevelRestore();
		configData.communicationLinkActive = dcBean.getConfigData().isCommunicationLinkActive();
		configData.numVCpus = dcBean.getConfigData().getNumVCpus();
		configData.numNetworkAdapters = dcBean.getConfigData().getNumNetworkAdapters();
		configData.numContainers = dcBean.getConfigData().getNumContainers();
		configData.numVirtualDisks = dcBean.getConfigData().getNumVirtualDisks();

		dc.configData = configData;

		// A null list is skipped and leaves the DC field null. An empty list produces an empty
		// LinkedList, which also emits no elements. Entries are appended in the bean list's
		// iteration order, which becomes their order in the XML.
		if (dcBean.getStorageContainers() != null) {
			List<StorageContainer> storageContainers = new LinkedList<StorageContainer>();
			for (NutanixVmStorageContainerBean scBean : dcBean.getStorageContainers()) {
				StorageContainer storageContainer = new StorageContainer();
				storageContainer.cid = scBean.getCid();
				// locid and ct come from the root, so every container shares the sample's location
				// and timestamp whatever the container bean holds.
				storageContainer.locid = dc.locid;
				storageContainer.ct = dc.ct;
				storageContainer.name = scBean.getName();
				storageContainer.uuid = scBean.getUuid();
				storageContainer.replicationFactor = scBean.getReplicationFactor();
				storageContainer.compression = scBean.isCompression();
				storageContainer.capacity = scBean.getCapacity();
				storageContainer.usage = scBean.getUsage();
				storageContainer.free = scBean.getFree();
				storageContainer.controllerIops = scBean.getControllerIops();
				storageContainer.controllerIoBandwidth = scBean.getControllerIoBandwidth();
				storageContainer.controllerIoLatency = scBean.getControllerIoLatency();
				storageContainers.add(storageContainer);
			}
			dc.storageContainers = storageContainers;
		}

		if (dcBean.getVirtualDisks() != null) {
			List<VirtualDisk> virtualDisks = new LinkedList<VirtualDisk>();
			for (NutanixVmVirtualDiskBean vdBean : dcBean.getVirtualDisks()) {
				VirtualDisk vDisk = new VirtualDisk();
				vDisk.cid = vdBean.getCid();
				vDisk.locid = dc.locid;
				vDisk.ct = dc.ct;
				vDisk.disk = vdBean.getDisk();
				vDisk.uuid = vdBean.getUuid();
				// Autoboxes the bean's primitive boolean, so false is written rather than omitted.
				vDisk.flashMode = vdBean.isFlashMode();
				vDisk.capacity = vdBean.getCapacity();
				vDisk.freeSpace = vdBean.getFreeSpace();
				vDisk.usedSpace = vdBean.getUsedSpace();
				vDisk.controllerIoBandwidth = vdBean.getControllerIoBandwidth();
				vDisk.controllerIoLatency = vdBean.getControllerIoLatency();
				vDisk.controllerIops = vdBean.getControllerIops();
				vDisk.controllerReadIops = vdBean.getControllerReadIops();
				vDisk.controllerWriteIops = vdBean.getControllerWriteIops();
				virtualDisks.add(vDisk);
			}
			dc.virtualDisks = virtualDisks;
		}

		if (dcBean.getVmNics() != null) {
			List<VmNic> vmNics = new LinkedList<VmNic>();
			for (NutanixVmNicBean nBean : dcBean.getVmNics()) {
				VmNic vmNic = new VmNic();
				vmNic.cid = nBean.getCid();
				// Same stamping as for containers and disks: each NIC gets the root's locid and
				// ct.
				vmNic.locid = dc.locid;
				vmNic.ct = dc.ct;
				vmNic.portName = nBean.getPortName();
				vmNic.uuid = nBean.getUuid();
				vmNic.adapterType = nBean.getAdapterType();
				vmNic.macAddress = nBean.getMacAddress();
				vmNic.vlanId = nBean.getVlanId();
				vmNic.rxRate = nBean.getRxRate();
				vmNic.txRate = nBean.getTxRate();
				vmNic.rxPkts = nBean.getRxPkts();
				vmNic.txPkts = nBean.getTxPkts();
				vmNic.droppedRxPkts = nBean.getDroppedRxPkts();
				vmNic.droppedTxPkts = nBean.getDroppedTxPkts();
				vmNic.errorRxPkts = nBean.getErrorRxPkts();
				vmNic.errorTxPkts = nBean.getErrorTxPkts();
				vmNics.add(vmNic);
			}
			dc.vmNics = vmNics;
		}
	}

	/**
	 * Marshals the current dc tree to a String. A new JAXBContext is built from DC.class on every
	 * call, and JAXB reaches VmConfigData, StorageContainer, VirtualDisk and VmNic through DC's
	 * getters. JAXB_FORMATTED_OUTPUT makes the marshaller add line breaks and indentation. On
	 * JAXBException the stack trace is printed and null is returned, so callers must handle a null
	 * result.
	 */
	public String getXMLString() {
		String xmlString = null;
		try {
			StringWriter sw = new StringWriter();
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
