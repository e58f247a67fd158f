/*
 * Converts one host's collected data into an XML document. A caller first passes a
 * NutanixHostDCBean to format, which copies its values into a fresh DC object held in the dc
 * field. Then getXMLString marshals that object with JAXB, so the two calls must come in that
 * order and each result reflects only the latest format call. When the bean reports availability
 * 0, only the identity and status values are copied and the HostConfigData child is left out. The
 * two nested classes exist only to shape the XML: DC becomes the root element and HostConfigData
 * its single child.
 */
package com.talrazo.probe.nutanix.host;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.Marshaller;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.io.StringWriter;

/**
 * The NutanixHostDataFormatter is responsible for formatting the nutanix host data
 * to XML format
 */
public class NutanixHostDataFormatter 
{
	
	/**
	 * Holds the result of the most recent format call and is read by getXMLString; it stays null
	 * until format runs, so getXMLString has nothing to marshal before then.
	 */
	DC dc = null;
	
	/**
	 * Root of the XML document; each annotated getter below becomes one attribute of the DC
	 * element, and the child element comes from getConfigData. The unannotated private fields are
	 * filled directly by format, which works because nested classes share private access with
	 * their enclosing class.
	 */
	@XmlRootElement(name="DC")
	private static class DC
	{
		/**
		 * The fields from mid through discovery are always set by format, while the metric fields
		 * after them keep Java defaults (0 or 0.0) when availability is 0.
		 */
		private String mid;	//NOSONAR
		private String locid;
		private long ct;
		private String mt;
		private int availability;
		private int script_availability;
		private long script_responsetime;
		private int error_code;
		private String script_message;
		private long responseTime;
		private Boolean discovery;
		private double cpuUsagePercent;
		private double cpuUsage;
		private double cpuCapacity;
		private double cpuFree;
		private double memoryUsagePercent;
		private double memoryUsage;
		private double memoryCapacity;
		private double memoryFree;
		private double diskUsage;
		private double diskCapacity;
		private double diskFree;
		private double contentCacheHitRate;
		private double readIops;
		private double writeIops;
		private double diskFreePercentage;
		private double diskUsagePercentage;
		private long cacheHits;
		private long cacheLookups;
		private double cacheLogicalMemoryUsage;
		private double cachePhysicalMemoryUsage;
		private double cacheLogicalSsdUsage;
		private double cachePhysicalSsdUsage;
		private double cacheMemorySaved;
		private double cacheSsdSaved;
		private int numHostIops;
		private int numHostReadIops;
		private int numHostWriteIops;	
		private int numDiskIops;
		private int numDiskReadIops;
		private int numDiskWriteIops;
		private int numControllerIops;
		private int numControllerReadIops;
		private int numControllerWriteIops;
		private double hostIoBandwidth;
		private double hostReadIoBandwidth;
		private double hostWriteIoBandwidth;
		private double diskIoBandwidth;
		private double diskReadIoBandwidth;
		private double diskWriteIoBandwidth;
		private double controllerIoBandwidth;
		private double controllerReadIoBandwidth;
		private double controllerWriteIoBandwidth;
		private double hostIoLatency;	
		private double hostReadIoLatency;
		private double hostWriteIoLatency;
		private double diskIoLatency;
		private double controllerIoLatency;	
		private double controllerReadIoLatency;
		private double controllerWriteIoLatency;
		/**
		 * Left null when the host is unavailable, so the marshalled DC then has no HostConfigData
		 * child.
		 */
		private HostConfigData configData;
		
		/**
		 * Annotations sit on the getters rather than the fields, so JAXB maps these read-only
		 * properties and the attribute name is derived from the getter name unless a name is given
		 * explicitly.
		 */
		@XmlAttribute
		public String getMid()
		{
			return mid;
		}
		
		@XmlAttribute
		public String getLocid()
		{
			return locid;
		}
		
		@XmlAttribute
		public long getCt()
		{
			return ct;
		}
		
		@XmlAttribute
		public String getMt()
		{
			return mt;
		}
		
		@XmlAttribute
		public int getAvailability() 
		{
			return availability;
		}
		
		/**
		 * The explicit names keep the underscore attribute names exactly as written, matching the
		 * bean getters they are copied from.
		 */
		@XmlAttribute(name="script_availability")
		public int getScript_availability()
		{
			return script_availability;
		}
		
		@XmlAttribute(name="script_responsetime")
		public long getScript_responsetime()
		{
			return script_responsetime;
		}
		
		@XmlAttribute(name="error_code")
		public int getError_code() 
		{
			return error_code;
		}
		
		@XmlAttribute(name="script_message")
		public String getScript_message() 
		{
			return script_message;
		}
		
		@XmlAttribute
		public long getResponseTime()
		{
			return responseTime;
		}
		
		/**
		 * Declared as the Boolean wrapper, so a null discovery value produces no discovery
		 * attribute instead of false, unlike the primitive attributes, which always appear.
		 */
		@XmlAttribute
		public Boolean getDiscovery() 
		{
			return discovery;
		}
		
		/**
		 * Primitive metric attributes are always written; for an unavailable host they appear as
		 * 0.0 or 0 rather than being omitted.
		 */
		@XmlAttribute
		public double getCpuUsagePercent()
		{
			return cpuUsagePercent;
		}
		
		@XmlAttribute
		public double getCpuUsage() 
		{
			return cpuUsage;
		}
		
		@XmlAttribute
		public double getCpuCapacity() 
		{
			return cpuCapacity;
		}
		
		@XmlAttribute
		public double getCpuFree() 
		{
			return cpuFree;
		}
		
		@XmlAttribute
		public double getMemoryUsagePercent() 
		{
			return memoryUsagePercent;
		}
		
		@XmlAttribute
		public double getMemoryUsage()
		{
			return memoryUsage;
		}
		
		@XmlAttribute
		public double getMemoryCapacity()
		{
			return memoryCapacity;
		}
		
		@XmlAttribute
		public double getMemoryFree()
		{
			return memoryFree;
		}
		
		@XmlAttribute
		public double getDiskUsage()
		{
			return diskUsage;
		}
		
		@XmlAttribute
		public double getDiskUsagePercentage() 
		{
			return diskUsagePercentage;
		}
		
		@XmlAttribute
		public double getDiskCapacity() 
		{
			return diskCapacity;
		}
		
		@XmlAttribute
		public double getDiskFreePercentage() 
		{
			return diskFreePercentage;
		}
		
		@XmlAttribute
		public double getDiskFree()
		{
			return diskFree;
		}
		
		@XmlAttribute
		public double getContentCacheHitRate() 
		{
			return contentCacheHitRate;
		}
		
		@XmlAttribute
		public double getReadIops() 
		{
			return readIops;
		}
		
		@XmlAttribute
		public double getWriteIops() 
		{
			return writeIops;
		}
		
		@XmlAttribute
		public long getCacheHits() 
		{
			return cacheHits;
		}
		
		@XmlAttribute
		public long getCacheLookups() 
		{
			return cacheLookups;
		}
		
		@XmlAttribute
		public double getCacheLogicalMemoryUsage() 
		{
			return cacheLogicalMemoryUsage;
		}
		
		@XmlAttribute
		public double getCachePhysicalMemoryUsage() 
		{
			return cachePhysicalMemoryUsage;
		}
		
		@XmlAttribute
		public double getCacheLogicalSsdUsage() 
		{
			return cacheLogicalSsdUsage;
		}
		
		@XmlAttribute
		public double getCachePhysicalSsdUsage() 
		{
			return cachePhysicalSsdUsage;
		}
		
		@XmlAttribute
		public double getCacheMemorySaved() 
		{
			return cacheMemorySaved;
		}
		
		@XmlAttribute
		public double getCacheSsdSaved() 
		{
			return cacheSsdSaved;
		}
		
		@XmlAttribute
		public int getNumHostIops()
		{
			return numHostIops;
		}
		
		@XmlAttribute
		public int getNumHostReadIops()
		{
			return numHostReadIops;
		}
		
		@XmlAttribute
		public int getNumHostWriteIops()
		{
			return numHostWriteIops;
		}
		
		@XmlAttribute
		public int getNumDiskIops()
		{
			return numDiskIops;
		}
		
		@XmlAttribute
		public int getNumDiskReadIops()
		{
			return numDiskReadIops;
		}
		
		@XmlAttribute
		public int getNumDiskWriteIops()
		{
			return numDiskWriteIops;
		}
		
		@XmlAttribute
		public int getNumControllerIops()
		{
			return numControllerIops;
		}
		
		@XmlAttribute
		public int getNumControllerReadIops()
		{
			return numControllerReadIops;
		}
		
		@XmlAttribute
		public int getNumControllerWriteIops()
		{
			return numControllerWriteIops;
		}
		
		@XmlAttribute
		public double getHostIoBandwidth()
		{
			return hostIoBandwidth;
		}
		
		@XmlAttribute
		public double getHostReadIoBandwidth() 
		{
			return hostReadIoBandwidth;
		}
		
		@XmlAttribute
		public double getHostWriteIoBandwidth() 
		{
			return hostWriteIoBandwidth;
		}
		
		@XmlAttribute
		public double getDiskIoBandwidth() 
		{
			return diskIoBandwidth;
		}
		
		@XmlAttribute
		public double getDiskReadIoBandwidth()
		{
			return diskReadIoBandwidth;
		}
		
		@XmlAttribute
		public double getDiskWriteIoBandwidth() 
		{
			return diskWriteIoBandwidth;
		}
		
		@XmlAttribute
		public double getControllerIoBandwidth() 
		{
			return controllerIoBandwidth;
		}
		
		@XmlAttribute
		public double getControllerReadIoBandwidth() 
		{
			return controllerReadIoBandwidth;
		}
		
		@XmlAttribute
		public double getControllerWriteIoBandwidth()
		{
			return controllerWriteIoBandwidth;
		}
		
		@XmlAttribute
		public double getHostIoLatency() 
		{
			return hostIoLatency;
		}
		
		
		@XmlAttribute
		public double getHostReadIoLatency() 
		{
			return hostReadIoLatency;
		}
		
		
		@XmlAttribute
		public double getHostWriteIoLatency() 
		{
			return hostWriteIoLatency;
		}
		
		@XmlAttribute
		public double getDiskIoLatency() 
		{
			return diskIoLatency;
		}
		
		@XmlAttribute
		public double getControllerIoLatency() 
		{
			return controllerIoLatency;
		}
		
		@XmlAttribute
		public double getControllerReadIoLatency() 
		{
			return controllerReadIoLatency;
		}
		
		@XmlAttribute
		public double getControllerWriteIoLatency() 
		{
			return controllerWriteIoLatency;
		}
		
		/**
		 * Emitted as a nested element, not an attribute, because it carries its own set of
		 * attributes.
		 */
		@XmlElement(name="HostConfigData")
		public HostConfigData getConfigData() 
		{
			return configData;
		}
		
	}
	
	/**
	 * Has no XmlRootElement because it is only ever marshalled inside DC, through the
	 * getConfigData property.
	 */
	private static class HostConfigData
	{
		/**
		 * mid, locid and ct duplicate the parent's values (format copies them from dc), so the
		 * child element carries the same identity attributes as the root.
		 */
		private String mid;
		private String locid;
		private long ct;
		private String name;
		private String hostType;
		private String hypervisorFullName;
		private String hypervisorType;
		private String hypervisorAddress;
		private String controllerVmIp;
		private String blockModel;
		private String cpuModel;
		private Boolean monitored;
		private String state;
		private String hypervisorState;
		private String metadataStoreStatus;
		private String metadataStoreStatusMessage;
		private int numDisks;
		private int numCpuCores;
		private int numCPUThreads;
		private int numSockets;
		private int numVMs;
		
		/**
		 * Every getter here is an attribute on the HostConfigData element; String values that are
		 * null are left out of the output.
		 */
		@XmlAttribute
		public String getMid()
		{
			return mid;
		}
		
		@XmlAttribute
		public String getLocid() 
		{
			return locid;
		}
		
		@XmlAttribute
		public long getCt()
		{
			return ct;
		}
		
		@XmlAttribute
		public String getName()
		{
			return name;
		}
		
		@XmlAttribute
		public String getHostType()
		{
			return hostType;
		}
		
		@XmlAttribute
		public String getHypervisorFullName()
		{
			return hypervisorFullName;
		}
		
		@XmlAttribute
		public String getHypervisorType()
		{
			return hypervisorType;
		}
		
		@XmlAttribute
		public String getHypervisorAddress() 
		{
			return hypervisorAddress;
		}
		
		@XmlAttribute
		public String getControllerVmIp()
		{
			return controllerVmIp;
		}
		
		@XmlAttribute
		public String getBlockModel() 
		{
			return blockModel;
		}
		
		@XmlAttribute
		public String getCpuModel() 
		{
			return cpuModel;
		}
		
		/**
		 * Boolean wrapper, so a null value leaves the monitored attribute out, as with the
		 * parent's discovery attribute.
		 */
		@XmlAttribute
		public Boolean getMonitored() 
		{
			return monitored;
		}
		
		@XmlAttribute
		public String getState()
		{
			return state;
		}
		
		@XmlAttribute
		public String getHypervisorState()
		{
			return hypervisorState;
		}
		
		@XmlAttribute
		public String getMetadataStoreStatus() 
		{
			return metadataStoreStatus;
		}
		
		@XmlAttribute
		public String getMetadataStoreStatusMessage() 
		{
			return metadataStoreStatusMessage;
		}
		
		@XmlAttribute
		public int getNumDisks() 
		{
			return numDisks;
		}
		
		@XmlAttribute
		public int getNumCpuCores() 
		{
			return numCpuCores;
		}
		
		@XmlAttribute
		public int getNumCPUThreads()
		{
			return numCPUThreads;
		}
		
		@XmlAttribute
		public int getNumSockets() 
		{
			return numSockets;
		}
		
		@XmlAttribute
		public int getNumVMs()
		{
			return numVMs;
		}
	}
	
	/**
	 * Builds a new DC from the bean, replacing any earlier result, so one formatter instance holds
	 * only one host's data at a time. For example, a bean with availability 0 yields DC attributes
	 * such as mid, locid, ct, mt and error_code, all metrics at zero and no HostConfigData, while
	 * availability 1 copies every metric and the configuration data.
	 */
	public void format(NutanixHostDCBean dcBean)
	{
		// A fresh object per call ensures no metric or configData from a previous host leaks into
		// this result when the early return below skips them.
		dc = new DC();
		// Identity and status values are copied before the availability check because they are
		// reported for down hosts as well.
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
		
		// Exact comparison with 0: any other value, including negative ones, takes the full path
		// and copies every metric and the configuration data.
		if(dcBean.getAvailability() == 0)
		{
			return;
		}

		// Copied values pass through unchanged; no percentages or free amounts are computed here,
		// they come ready-made from the bean.
		dc.cpuUsagePercent = dcBean.getCpuUsagePercent();
		dc.cpuUsage = dcBean.getCpuUsage();
		dc.cpuCapacity = dcBean.getCpuCapacity();
		dc.cpuFree = dcBean.getCpuFree();
		dc.memoryUsagePercent = dcBean.getMemoryUsagePercent();
		dc.memoryUsage = dcBean.getMemoryUsage();
		dc.memoryCapacity = dcBean.getMemoryCapacity();
		dc.memoryFree = dcBean.getMemoryFree();
		dc.diskUsage = dcBean.getDiskUsage();
		dc.diskCapacity = dcBean.getDiskCapacity();
		dc.diskFree = dcBean.getDiskFree();
		dc.contentCacheHitRate = dcBean.getContentCacheHitRate();
		dc.readIops = dcBean.getReadIops();
		dc.writeIops = dcBean.getWriteIops();	
	
		// The disk percentages are separate bean values and are not derived from diskUsage,
		// diskFree and diskCapacity above.
		dc.diskFreePercentage = dcBean.getDiskFreePercentage();
		dc.diskUsagePercentage = dcBean.getDiskUsagePercentage();
		
		// Cache counters are long, unlike the int IOPS counts below, matching the field types
		// declared in DC.
		dc.cacheHits = dcBean.getCacheHits();
		dc.cacheLookups = dcBean.getCacheLookups();
		dc.cacheLogicalMemoryUsage = dcBean.getCacheLogicalMemoryUsage();
		dc.cachePhysicalMemoryUsage = dcBean.getCachePhysicalMemoryUsage();
		dc.cacheLogicalSsdUsage = dcBean.getCacheLogicalSsdUsage();
		dc.cachePhysicalSsdUsage = dcBean.getCachePhysicalSsdUsage();
		dc.cacheMemorySaved = dcBean.getCacheMemorySaved();
		dc.cacheSsdSaved = dcBean.getCacheSsdSaved();
		
		// IOPS counts are grouped by host, disk and controller, each with a total plus read and
		// write values taken straight from the bean.
		dc.numHostIops = dcBean.getNumHostIops();
		dc.numHostReadIops = dcBean.getNumHostReadIops();
		dc.numHostWriteIops = dcBean.getNumHostWriteIops();
		
		dc.numDiskIops = dcBean.getNumDiskIops();
		dc.numDiskReadIops = dcBean.getNumDiskReadIops();
		dc.numDiskWriteIops = dcBean.getNumDiskWriteIops();
		
		dc.numControllerIops = dcBean.getNumControllerIops();
		dc.numControllerReadIops = dcBean.getNumControllerReadIops();
		dc.numControllerWriteIops = dcBean.getNumControllerWriteIops();
		
		dc.hostIoBandwidth = dcBean.getHostIoBandwidth();
		dc.hostReadIoBandwidth = dcBean.getHostReadIoBandwidth();
		dc.hostWriteIoBandwidth = dcBean.getHostWriteIoBandwidth();
		dc.diskIoBandwidth = dcBean.getDiskIoBandwidth();
		dc.diskReadIoBandwidth = dcBean.getDiskReadIoBandwidth();
		dc.diskWriteIoBandwidth = dcBean.getDiskWriteIoBandwidth();
		dc.controllerIoBandwidth = dcBean.getControllerIoBandwidth();
		dc.controllerReadIoBandwidth = dcBean.getControllerReadIoBandwidth();
		dc.controllerWriteIoBandwidth = dcBean.getControllerWriteIoBandwidth();
		
		dc.hostIoLatency = dcBean.getHostIoLatency();
		dc.hostReadIoLatency = dcBean.getHostReadIoLatency();
		dc.hostWriteIoLatency = dcBean.getHostWriteIoLatency();
		dc.diskIoLatency = dcBean.getDiskIoLatency();
		dc.controllerIoLatency = dcBean.getControllerIoLatency();
		dc.controllerReadIoLatency = dcBean.getControllerReadIoLatency();
		dc.controllerWriteIoLatency = dcBean.getControllerWriteIoLatency();
		
		// The bean's configuration object must be non-null whenever availability is non-zero,
		// because every line below calls a method on it.
		HostConfigData configData = new HostConfigData();
		// Taken from dc rather than the bean so the child's identity attributes are guaranteed to
		// equal the parent's.
		configData.mid = dc.mid;
		configData.locid = dc.locid;
		configData.ct = dc.ct;
		// getConfigData is called once per value rather than cached in a local; any change here
		// should keep reading the same object for every field.
		configData.name = dcBean.getConfigData().getName();
		configData.hostType = dcBean.getConfigData().getHostType();
		configData.hypervisorFullName = dcBean.getConfigData().getHypervisorFullName();
		configData.hypervisorType = dcBean.getConfigData().getHypervisorType();
		configData.hypervisorAddress = dcBean.getConfigData().getHypervisorAddress();
		configData.controllerVmIp = dcBean.getConfigData().getControllerVmIp();
		configData.blockModel = dcBean.getConfigData().getBlockModel();
		configData.cpuModel = dcBean.getConfigData().getCpuModel();
		// The bean uses an is-style getter for this value, unlike the get-style getters around it.
		configData.monitored = dcBean.getConfigData().isMonitored();
		configData.state = dcBean.getConfigData().getState();
		configData.hypervisorState = dcBean.getConfigData().getHypervisorState();
		configData.metadataStoreStatus = dcBean.getConfigData().getMetadataStoreStatus();
		configData.metadataStoreStatusMessage = dcBean.getConfigData().getMetadataStoreStatusMessage();
		configData.numDisks = dcBean.getConfigData().getNumDisks();
		configData.numCpuCores = dcBean.getConfigData().getNumCpuCores();
		configData.numCPUThreads = dcBean.getConfigData().getNumCPUThreads();
		configData.numSockets = dcBean.getConfigData().getNumSockets();
		configData.numVMs = dcBean.getConfigData().getNumVMs();
		
		// Attached last, so the child element exists only once all of its values are filled in.
		dc.configData = configData;
	}
	
	/**
	 * It converts the Nutanix Host data to XML format
	 * @return the string (in XML format) containing the host data
	 */
	public String getXMLString()
	{
		// Stays null if marshalling fails, which is what the caller receives in that case.
		String xmlString = null;
		try
		{
			StringWriter sw = new StringWriter();
			// A new JAXBContext is created on every call; it is built from DC alone, and
			// HostConfigData is reached through the getConfigData property type.
			JAXBContext jaxbContext = JAXBContext.newInstance(DC.class);
			Marshaller jaxbMarshaller = jaxbContext.createMarshaller();
			// Turns on line breaks and indentation in the output; removing it gives the same XML
			// on a single line.
			jaxbMarshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
			// Marshals whatever dc holds at this moment, so format must have been called first,
			// otherwise dc is still null.
			jaxbMarshaller.marshal(dc, sw);
			// With no encoding or fragment property set, the marshaller writes an XML declaration
			// ahead of the DC element into the string.
			xmlString = sw.toString();
		} 
		catch (JAXBException e) 
		{
			// Only JAXBException is caught, and it is printed instead of rethrown, so callers
			// learn of the failure only through the null return.
			e.printStackTrace();
		}
		
		return xmlString;
	}
}
