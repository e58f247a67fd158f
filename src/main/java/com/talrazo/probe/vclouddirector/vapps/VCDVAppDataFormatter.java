/*
 * Turns a VCDVAppDCBean into indented XML. format copies the bean into private DC and VM classes
 * whose getters carry JAXB annotations, adding GB values derived from the MB and KB figures.
 * getXMLString then marshals that DC into a string. format must run first, because getXMLString
 * marshals whatever the dc field holds.
 */
package com.talrazo.probe.vclouddirector.vapps;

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

public class VCDVAppDataFormatter {

	/**
	 * Replaced with a new DC on each format call; null until the first call.
	 */
	DC dc = null;

	/**
	 * Marshals as a DC root element: every scalar getter becomes an XML attribute and each VM
	 * becomes a nested vm element.
	 */
	@XmlRootElement(name = "DC")
	private static class DC {

		/**
		 * Mirrors the bean's fields, and format copies them one by one, so a new bean field
		 * reaches the XML only if it is added here with an annotated getter and copied in format.
		 */
		private String mid;
		private String mt;
		private long ct;
		private String locid;
		private int availability;
		private int errorCode;
		private Boolean discovery;
		private String uuid;
		private String name;

		private String description;
		private String status;
		private String ownerName;
		private String vdcName;
		private String creationDate;
		private boolean isDeployed;
		private boolean isEnabled;
		private boolean isBusy;
		private boolean isInMaintenanceMode;

		private int numberOfVMs;
		private int cpuAllocationMhz;
		private long memoryAllocationMB;
		private long storageKB;

		/**
		 * Derived in format rather than copied from the bean.
		 */
		private double memoryAllocationGB;
		private double storageGB;

		/**
		 * Starts empty, so a bean without a VM list still marshals, with no vm elements.
		 */
		private List<VM> vm = new ArrayList<>();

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
		 * Written as error_code instead of the property name.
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
		public String getUuid() {
			return uuid;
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
		public String getStatus() {
			return status;
		}

		@XmlAttribute
		public String getOwnerName() {
			return ownerName;
		}

		@XmlAttribute
		public String getVdcName() {
			return vdcName;
		}

		@XmlAttribute
		public String getCreationDate() {
			return creationDate;
		}

		@XmlAttribute
		public boolean isDeployed() {
			return isDeployed;
		}

		@XmlAttribute
		public boolean isEnabled() {
			return isEnabled;
		}

		@XmlAttribute
		public boolean isBusy() {
			return isBusy;
		}

		@XmlAttribute
		public boolean isInMaintenanceMode() {
			return isInMaintenanceMode;
		}

		@XmlAttribute
		public int getNumberOfVMs() {
			return numberOfVMs;
		}

		@XmlAttribute
		public int getCpuAllocationMhz() {
			return cpuAllocationMhz;
		}

		@XmlAttribute
		public long getMemoryAllocationMB() {
			return memoryAllocationMB;
		}

		@XmlAttribute
		public long getStorageKB() {
			return storageKB;
		}

		@XmlAttribute
		public double getMemoryAllocationGB() {
			return memoryAllocationGB;
		}

		@XmlAttribute
		public double getStorageGB() {
			return storageGB;
		}

		@XmlElement(name = "vm")
		public List<VM> getVm() {
			return vm;
		}
	}

	/**
	 * One instance per VM, nested under DC through getVm.
	 */
	private static class VM {
		private long ct;
		private String uuid;
		private String name;
		private String status;
		private int numberOfCpus;
		private long memoryMB;
		private String guestOs;
		private String hardwareVersion;
		private String storageProfileName;
		private String vmToolsStatus;
		private String ipAddress;
		private String hostName;
		private boolean vmIsDeployed;
		private String childKey;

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
		public String getStatus() {
			return status;
		}

		@XmlAttribute
		public int getNumberOfCpus() {
			return numberOfCpus;
		}

		@XmlAttribute
		public long getMemoryMB() {
			return memoryMB;
		}

		@XmlAttribute
		public String getGuestOs() {
			return guestOs;
		}

		@XmlAttribute
		public String getHardwareVersion() {
			return hardwareVersion;
		}

		@XmlAttribute
		public String getStorageProfileName() {
			return storageProfileName;
		}

		@XmlAttribute
		public String getVmToolsStatus() {
			return vmToolsStatus;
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
		public boolean isVmIsDeployed() {
			return vmIsDeployed;
		}

		/**
		 * Written as cid; the collector supplies an empty string when no child key matched.
		 */
		@XmlAttribute(name = "cid")
		public String getChildKey() {
			return childKey;
		}
	}

	public void format(VCDVAppDCBean dcBean) {
		// A fresh DC on each call, so values from an earlier bean never carry over.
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
		dc.status = dcBean.getStatus();
		dc.ownerName = dcBean.getOwnerName();
		dc.vdcName = dcBean.getVdcName();
		dc.creationDate = dcBean.getCreationDate();
		dc.isDeployed = dcBean.isDeployed();
		dc.isEnabled = dcBean.isEnabled();
		dc.isBusy = dcBean.isBusy();
		dc.isInMaintenanceMode = dcBean.isInMaintenanceMode();
		dc.numberOfVMs = dcBean.getNumberOfVMs();
		dc.cpuAllocationMhz = dcBean.getCpuAllocationMhz();
		dc.memoryAllocationMB = dcBean.getMemoryAllocationMB();
		dc.storageKB = dcBean.getStorageKB();

		// MB to GB, rounded to two decimals: 3000 MB gives 2.9296875, times 100 is 292.96875,
		// which rounds to 293, giving 2.93.
		dc.memoryAllocationGB = Math.round((dcBean.getMemoryAllocationMB() / 1024.0) * 100.0) / 100.0;
		// KB to GB divides by 1024 twice: 5,000,000 KB gives about 4.7684, which rounds to 4.77.
		dc.storageGB = Math.round((dcBean.getStorageKB() / (1024.0 * 1024.0)) * 100.0) / 100.0;

		// When the bean's list is null, the empty default list is kept.
		if (dcBean.getVmList() != null) {
			List<VM> vmList = new LinkedList<>();

			for (VCDVMBean vmBean : dcBean.getVmList()) {
				VM currentVM = new VM();
				// Each VM takes the ct of the vApp bean.
				currentVM.ct = dcBean.getCt();
				currentVM.uuid = vmBean.getUuid();
				currentVM.name = vmBean.getName();
				currentVM.status = vmBean.getStatus();
				currentVM.numberOfCpus = vmBean.getNumberOfCpus();
				currentVM.memoryMB = vmBean.getMemoryMB();
				currentVM.guestOs = vmBean.getGuestOs();
				currentVM.hardwareVersion = vmBean.getHardwareVersion();
				currentVM.storageProfileName = vmBean.getStorageProfileName();
				currentVM.vmToolsStatus = vmBean.getVmToolsStatus();
				currentVM.ipAddress = vmBean.getIpAddress();
				currentVM.hostName = vmBean.getHostName();
				currentVM.vmIsDeployed = vmBean.isDeployed();
				currentVM.childKey = vmBean.getChildKey();

				vmList.add(currentVM);
			}
			dc.vm = vmList;
		}
	}

	/**
	 * Builds a new JAXBContext on every call; on a JAXBException it prints the stack trace and
	 * returns null.
	 */
	public String getXMLString() {
		String xmlString = null;
		try {
			StringWriter sw = new StringWriter();
			JAXBContext jaxbContext = JAXBContext.newInstance(DC.class);
			Marshaller jaxbMarshaller = jaxbContext.createMarshaller();
			// Formatted output adds line breaks and indentation to the returned string.
			jaxbMarshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
			jaxbMarshaller.marshal(dc, sw);
			xmlString = sw.toString();
		} catch (JAXBException e) {
			e.printStackTrace();
		}
		return xmlString;
	}
}
