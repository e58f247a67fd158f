/*
 * Copies one storage container's monitoring values from a NutanixStorageContainerDCBean into a
 * private JAXB-annotated DC object, then renders that object as indented XML with root element DC.
 * The two public methods share the dc field, so format must run before getXMLString, and each
 * format call replaces the previous snapshot. Scalar values become attributes of DC, and
 * configuration flags go into a nested ContainerConfigData element. When the bean reports
 * availability 0, only the identifying and status attributes are filled, and the nested element is
 * left out.
 */
package com.talrazo.probe.nutanix.storagecontainer;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.Marshaller;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.io.StringWriter;

/**
 * The formatter keeps state between calls, so one instance holds only the most recent container
 * snapshot and is not meant to be shared by concurrent formatting calls.
 */
public class NutanixStorageContainerDataFormatter
{
	/**
	 * Stays null until format is first called, and is rebuilt from scratch on every format call so
	 * no value carries over from an earlier container.
	 */
	DC dc = null;

	/**
	 * The annotations sit on the getters rather than the fields, so JAXB reads the values through
	 * those properties; this type needs no setters because it is only ever marshalled.
	 */
	@XmlRootElement (name = "DC")
	private static class DC
	{
		// The fields from here down to discovery are the header that format always fills, whatever
		// the availability.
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
		// A boxed Boolean, so a null from the bean stays null, and JAXB then omits the attribute
		// instead of writing false.
		private Boolean discovery;

		// The metric fields from here to erasureCodingParity are filled only when availability is
		// non-zero; otherwise they keep the primitive default of 0 and are still written as
		// attributes with that zero value.
		private double capacity;
		private double usage;
		private double free;
		private double usagePercent;
		private double reservedCapacity;
		private double reservedUsage;
		private double reservedFree;
		private double reservedUsagePercent;
		private double freePercent;
		private double reservedFreePercent;
		private double unreservedFreePercent;
		private double unreservedCapacity;
		private double unreservedUsage;
		private double unreservedFree;
		private double unreservedUsagePercent;
		private double otherReservedCapacity;
		private double unreservedSharedUsage;
		private double maxCapacity;
		private double tierDasSataUsage;
		private double tierSsdUsage;
		private int numIops;
		private int numReadIops;
		private int numWriteIops;
		private int numIO;
		private int numReadIO;
		private int numWriteIO;
		private double totalIoTime;
		private double totalReadIoTime;
		private double totalWriteIoTime;
		private double totalIoSize;
		private double totalReadIoSize;
		private double totalWriteIoSize;
		private double avgIoLatency;
		private double avgReadIoLatency;
		private double avgWriteIoLatency;
		private double ioBanwidth;
		private double readIoBanwidth;
		private double writeIoBanwidth;
		private double overallSaved;
		private double overallSaveRatioPercent;
		private double dataReductionSaved;
		private double dataReductionSaveRatioPercent;
		private double cloneSaved;
		private double cloneSaveRatioPercent;
		private double thinProvisionSaved;
		private double thinProvisionSaveRatioPercent;
		private double dedupSaved;
		private double dedupSaveRatioPercent;
		private double compressionSaved;
		private double compressionSaveRatioPercent;
		private double erasureCodingSaved;
		private double erasureCodingSaveRatioPercent;
		private double erasureCodingParity;

		// Stays null in the availability-0 case, and JAXB then writes no ContainerConfigData child
		// element.
		private NutanixStorageContainerConfigData configData;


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

		// The explicit names keep the underscore spelling in the XML, matching the property names
		// these getters derive.
		@XmlAttribute(name = "script_availability")
		public int getScript_availability()
		{
			return script_availability;
		}

		@XmlAttribute(name = "script_responsetime")
		public long getScript_responsetime()
		{
			return script_responsetime;
		}

		@XmlAttribute(name = "error_code")
		public int getError_code()
		{
			return error_code;
		}

		@XmlAttribute(name = "script_message")
		public String getScript_message()
		{
			return script_message;
		}

		@XmlAttribute
		public long getResponseTime()
		{
			return responseTime;
		}

		// Null String and Boolean attributes are dropped from the output, while primitive ones
		// always appear.
		@XmlAttribute
		public Boolean getDiscovery()
		{
			return discovery;
		}
		@XmlAttribute
		public double getCapacity()
		{
			return capacity;
		}

		@XmlAttribute
		public double getUsage()
		{
			return usage;
		}

		@XmlAttribute
		public double getFree()
		{
			return free;
		}

		@XmlAttribute
		public double getUsagePercent()
		{
			return usagePercent;
		}

		@XmlAttribute
		public double getReservedCapacity()
		{
			return reservedCapacity;
		}

		@XmlAttribute
		public double getReservedUsage()
		{
			return reservedUsage;
		}

		@XmlAttribute
		public double getReservedFree()
		{
			return reservedFree;
		}

		@XmlAttribute
		public double getReservedUsagePercent()
		{
			return reservedUsagePercent;
		}

		@XmlAttribute
		public double getFreePercent()
		{
			return freePercent;
		}

		@XmlAttribute
		public double getReservedFreePercent()
		{
			return reservedFreePercent;
		}

		@XmlAttribute
		public double getUnreservedFreePercent()
		{
			return unreservedFreePercent;
		}

		@XmlAttribute
		public double getUnreservedCapacity()
		{
			return unreservedCapacity;
		}

		@XmlAttribute
		public double getUnreservedUsage()
		{
			return unreservedUsage;
		}

		@XmlAttribute
		public double getUnreservedFree()
		{
			return unreservedFree;
		}

		@XmlAttribute
		public double getUnreservedUsagePercent()
		{
			return unreservedUsagePercent;
		}

		@XmlAttribute
		public double getOtherReservedCapacity()
		{
			return otherReservedCapacity;
		}

		@XmlAttribute
		public double getUnreservedSharedUsage()
		{
			return unreservedSharedUsage;
		}

		@XmlAttribute
		public double getMaxCapacity()
		{
			return maxCapacity;
		}

		@XmlAttribute
		public double getTierDasSataUsage()
		{
			return tierDasSataUsage;
		}

		@XmlAttribute
		public double getTierSsdUsage()
		{
			return tierSsdUsage;
		}

		// The IOPS and IO counts are ints, so any fractional value would already have been removed
		// by the bean's int-returning getters before it reached this point.
		@XmlAttribute
		public int getNumIops()
		{
			return numIops;
		}

		@XmlAttribute
		public int getNumReadIops()
		{
			return numReadIops;
		}

		@XmlAttribute
		public int getNumWriteIops()
		{
			return numWriteIops;
		}

		@XmlAttribute
		public int getNumIO()
		{
			return numIO;
		}

		@XmlAttribute
		public int getNumReadIO()
		{
			return numReadIO;
		}

		@XmlAttribute
		public int getNumWriteIO()
		{
			return numWriteIO;
		}

		@XmlAttribute
		public double getTotalIoTime()
		{
			return totalIoTime;
		}

		@XmlAttribute
		public double getTotalReadIoTime()
		{
			return totalReadIoTime;
		}

		@XmlAttribute
		public double getTotalWriteIoTime()
		{
			return totalWriteIoTime;
		}

		@XmlAttribute
		public double getTotalIoSize()
		{
			return totalIoSize;
		}

		@XmlAttribute
		public double getTotalReadIoSize()
		{
			return totalReadIoSize;
		}

		@XmlAttribute
		public double getTotalWriteIoSize()
		{
			return totalWriteIoSize;
		}

		@XmlAttribute
		public double getAvgIoLatency()
		{
			return avgIoLatency;
		}

		@XmlAttribute
		public double getAvgReadIoLatency()
		{
			return avgReadIoLatency;
		}

		@XmlAttribute
		public double getAvgWriteIoLatency()
		{
			return avgWriteIoLatency;
		}

		@XmlAttribute
		public double getIoBanwidth()
		{
			return ioBanwidth;
		}

		@XmlAttribute
		public double getReadIoBanwidth()
		{
			return readIoBanwidth;
		}

		@XmlAttribute
		public double getWriteIoBanwidth()
		{
			return writeIoBanwidth;
		}

		@XmlAttribute
		public double getOverallSaved()
		{
			return overallSaved;
		}

		@XmlAttribute
		public double getOverallSaveRatioPercent()
		{
			return overallSaveRatioPercent;
		}

		@XmlAttribute
		public double getDataReductionSaved()
		{
			return dataReductionSaved;
		}

		@XmlAttribute
		public double getDataReductionSaveRatioPercent()
		{
			return dataReductionSaveRatioPercent;
		}

		@XmlAttribute
		public double getCloneSaved()
		{
			return cloneSaved;
		}

		@XmlAttribute
		public double getCloneSaveRatioPercent()
		{
			return cloneSaveRatioPercent;
		}

		@XmlAttribute
		public double getThinProvisionSaved()
		{
			return thinProvisionSaved;
		}

		@XmlAttribute
		public double getThinProvisionSaveRatioPercent()
		{
			return thinProvisionSaveRatioPercent;
		}

		@XmlAttribute
		public double getDedupSaved()
		{
			return dedupSaved;
		}

		@XmlAttribute
		public double getDedupSaveRatioPercent()
		{
			return dedupSaveRatioPercent;
		}

		@XmlAttribute
		public double getCompressionSaved()
		{
			return compressionSaved;
		}

		@XmlAttribute
		public double getCompressionSaveRatioPercent()
		{
			return compressionSaveRatioPercent;
		}

		@XmlAttribute
		public double getErasureCodingSaved()
		{
			return erasureCodingSaved;
		}

		@XmlAttribute
		public double getErasureCodingSaveRatioPercent()
		{
			return erasureCodingSaveRatioPercent;
		}

		@XmlAttribute
		public double getErasureCodingParity()
		{
			return erasureCodingParity;
		}
		// This is the only property mapped as an element rather than an attribute, so the
		// configuration flags appear nested inside DC.
		@XmlElement(name = "ContainerConfigData")
		public NutanixStorageContainerConfigData getConfigData()
		{
			return configData;
		}
	}

	/**
	 * Carries no XmlRootElement because it is only marshalled as the ContainerConfigData child of
	 * DC.
	 */
	private static class NutanixStorageContainerConfigData
	{
		/**
		 * The mid, locid and ct values are not read from the bean's config object; format copies
		 * them from the parent DC, so the child repeats the parent's identifiers.
		 */
		private String mid;
		private String locid;
		private long ct;
		private String name;
		private String replicaFactor;
		private String oplogReplicaFactor;
		/**
		 * These flags are boxed Booleans, so a flag that is null in the source is omitted from the
		 * XML rather than shown as false.
		 */
		private Boolean nutanixManaged;
		private Boolean nfsWhitelistInherited;
		private Boolean markedForRemoval;
		private Boolean softwareEncryption;
		private Boolean fingerPrintOnWrite;
		private Boolean compression;
		private Boolean diskDedup;
		private Boolean erasureCode;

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
		public String getReplicaFactor()
		{
			return replicaFactor;
		}

		@XmlAttribute
		public String getOplogReplicaFactor()
		{
			return oplogReplicaFactor;
		}

		@XmlAttribute
		public Boolean getNutanixManaged()
		{
			return nutanixManaged;
		}

		@XmlAttribute
		public Boolean getNfsWhitelistInherited()
		{
			return nfsWhitelistInherited;
		}

		@XmlAttribute
		public Boolean getMarkedForRemoval()
		{
			return markedForRemoval;
		}

		@XmlAttribute
		public Boolean getSoftwareEncryption()
		{
			return softwareEncryption;
		}

		@XmlAttribute
		public Boolean getFingerPrintOnWrite()
		{
			return fingerPrintOnWrite;
		}

		@XmlAttribute
		public Boolean getCompression()
		{
			return compression;
		}

		@XmlAttribute
		public Boolean getDiskDedup()
		{
			return diskDedup;
		}

		@XmlAttribute
		public Boolean getErasureCode()
		{
			return erasureCode;
		}

	}


	/**
	 * Fills the dc field in a fixed order: the header first, then an early exit for an unavailable
	 * container, then the config element, then the metrics. The early return has to stay ahead of
	 * the dcBean.getConfigData() calls, because for an unavailable container no configuration is
	 * read at all.
	 */
	public void format(NutanixStorageContainerDCBean dcBean)
	{
		// A new DC object is created before any copying, so an early return still leaves a
		// complete header with no stale metrics from a previous call.
		dc = new DC();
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
		// Availability 0 ends formatting here, so the output holds only the header attributes plus
		// zero-valued metric attributes. Any other value, including negative ones, continues into
		// the full copy.
		if(dcBean.getAvailability() == 0)
			return;


		// dcBean.getConfigData() is called again for each flag, so it must return a non-null
		// object whenever availability is non-zero.
		NutanixStorageContainerConfigData configData = new NutanixStorageContainerConfigData();
		// These reuse the values already copied into dc instead of calling the bean again, which
		// keeps parent and child identifiers identical.
		configData.mid = dc.mid;
		configData.locid = dc.locid;
		configData.ct = dc.ct;
		configData.name = dcBean.getConfigData().getName();
		configData.replicaFactor = dcBean.getConfigData().getReplicaFactor();
		configData.oplogReplicaFactor = dcBean.getConfigData().getOplogReplicaFactor();
		configData.nutanixManaged = dcBean.getConfigData().isNutanixManaged();
		configData.nfsWhitelistInherited = dcBean.getConfigData().isNfsWhitelistInherited();
		configData.markedForRemoval = dcBean.getConfigData().isMarkedForRemoval();
		configData.softwareEncryption = dcBean.getConfigData().isSoftwareEncryption();
		configData.fingerPrintOnWrite = dcBean.getConfigData().isFingerPrintOnWrite();
		configData.compression = dcBean.getConfigData().isCompression();
		configData.diskDedup = dcBean.getConfigData().isDiskDedup();
		configData.erasureCode = dcBean.getConfigData().isErasureCode();
		// The config element is attached before the metrics are copied, but the order inside this
		// block does not affect the marshalled XML, which is produced only later by getXMLString.
		dc.configData = configData;


		// From here each metric is copied one to one with no conversion or rounding. A change to
		// the bean's getter types therefore shows up directly in the attribute values.
		dc.capacity = dcBean.getCapacity();
		dc.usage = dcBean.getUsage();
		dc.free = dcBean.getFree();
		dc.usagePercent = dcBean.getUsagePercent();
		dc.reservedCapacity = dcBean.getReservedCapacity();
		dc.reservedUsage = dcBean.getReservedUsage();
		dc.reservedFree = dcBean.getReservedFree();
		dc.reservedUsagePercent = dcBean.getReservedUsagePercent();
		dc.freePercent = dcBean.getFreePercent();
		dc.reservedFreePercent = dcBean.getReservedFreePercent();
		dc.unreservedFreePercent = dcBean.getUnreservedFreePercent();
		dc.unreservedCapacity = dcBean.getUnreservedCapacity();
		dc.unreservedUsage = dcBean.getUnreservedUsage();
		dc.unreservedFree = dcBean.getUnreservedFree();
		dc.unreservedUsagePercent = dcBean.getUnreservedUsagePercent();
		dc.otherReservedCapacity = dcBean.getOtherReservedCapacity();
		dc.unreservedSharedUsage = dcBean.getUnreservedSharedUsage();
		dc.maxCapacity = dcBean.getMaxCapacity();
		dc.tierDasSataUsage = dcBean.getTierDasSataUsage();
		dc.tierSsdUsage = dcBean.getTierSsdUsage();
		dc.numIops = dcBean.getNumIops();
		dc.numReadIops = dcBean.getNumReadIops();
		dc.numWriteIops = dcBean.getNumWriteIops();
		dc.numIO = dcBean.getNumIO();
		dc.numReadIO = dcBean.getNumReadIO();
		dc.numWriteIO = dcBean.getNumWriteIO();
		dc.totalIoTime = dcBean.getTotalIoTime();
		dc.totalReadIoTime = dcBean.getTotalReadIoTime();
		dc.totalWriteIoTime = dcBean.getTotalWriteIoTime();
		dc.totalIoSize = dcBean.getTotalIoSize();
		dc.totalReadIoSize = dcBean.getTotalReadIoSize();
		dc.totalWriteIoSize = dcBean.getTotalWriteIoSize();
		dc.avgIoLatency = dcBean.getAvgIoLatency();
		dc.avgReadIoLatency = dcBean.getAvgReadIoLatency();
		dc.avgWriteIoLatency = dcBean.getAvgWriteIoLatency();
		dc.ioBanwidth = dcBean.getIoBanwidth();
		dc.readIoBanwidth = dcBean.getReadIoBanwidth();
		dc.writeIoBanwidth = dcBean.getWriteIoBanwidth();
		dc.overallSaved = dcBean.getOverallSaved();
		dc.overallSaveRatioPercent = dcBean.getOverallSaveRatioPercent();
		dc.dataReductionSaved = dcBean.getDataReductionSaved();
		dc.dataReductionSaveRatioPercent = dcBean.getDataReductionSaveRatioPercent();
		dc.cloneSaved = dcBean.getCloneSaved();
		dc.cloneSaveRatioPercent = dcBean.getCloneSaveRatioPercent();
		dc.thinProvisionSaved = dcBean.getThinProvisionSaved();
		dc.thinProvisionSaveRatioPercent = dcBean.getThinProvisionSaveRatioPercent();
		dc.dedupSaved = dcBean.getDedupSaved();
		dc.dedupSaveRatioPercent = dcBean.getDedupSaveRatioPercent();
		dc.compressionSaved = dcBean.getCompressionSaved();
		dc.compressionSaveRatioPercent = dcBean.getCompressionSaveRatioPercent();
		dc.erasureCodingSaved = dcBean.getErasureCodingSaved();
		dc.erasureCodingSaveRatioPercent = dcBean.getErasureCodingSaveRatioPercent();
		dc.erasureCodingParity = dcBean.getErasureCodingParity();
	}

	/**
	 * Reads whatever dc holds at call time, so calling it twice without an intervening format
	 * yields the same XML, and calling it after a new format reflects only the newest bean.
	 */
	public String getXMLString()
	{
		// Starts as null so that a failed marshal returns null to the caller instead of a partial
		// string.
		String xmlString = null;
		try
		{
			StringWriter sw = new StringWriter();
			// A new JAXBContext is built on every call from DC alone; the nested config type is
			// reached through the getConfigData property.
			JAXBContext jaxbContext = JAXBContext.newInstance(DC.class);
			Marshaller jaxbMarshaller = jaxbContext.createMarshaller();
			// Formatted output makes the marshaller insert line breaks and indentation, so callers
			// receive multi-line XML rather than a single line.
			jaxbMarshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
			// Writing into a StringWriter keeps the whole document in memory, and toString then
			// returns the complete XML text, including the XML declaration that the marshaller
			// emits by default.
			jaxbMarshaller.marshal(dc, sw);
			xmlString = sw.toString();
		}
		catch (JAXBException e)
		{
			// The exception is printed and swallowed rather than rethrown, so callers must check
			// for a null result to detect a marshalling failure.
			e.printStackTrace();
		}

		// Returns the XML text on success, or null if JAXB threw during context creation or
		// marshalling.
		return xmlString;
	}

}
