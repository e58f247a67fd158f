package com.talrazo.probe.nutanix.storagecontainer;

/**
 * Result of one storage container collection run, passed to NutanixStorageContainerDataFormatter.
 */
public class NutanixStorageContainerDCBean {

	private String mid;
	private String mt;
	private String locid;
	private long ct;
	private int availability;
	private int script_availability;
	private long script_responsetime;
	private int error_code;
	private String script_message;
	private long responseTime;
	private Boolean discovery;
	private NutanixStorageContainerConfigDataBean configData;
	private double capacity;
	private double usage;
	private double free;
	private double usagePercent;
	private double freePercent;
	private double reservedCapacity;
	private double reservedUsage;
	private double reservedFree;
	private double reservedUsagePercent;
	private double reservedFreePercent;
	private double unreservedCapacity;
	private double unreservedUsage;
	private double unreservedFree;
	private double unreservedUsagePercent;
	private double unreservedFreePercent;
	private double unreservedSharedUsage;
	private double otherReservedCapacity;
	private double maxCapacity;
	private double tierDasSataUsage;
	private double tierSsdUsage;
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
	private int numIops;
	private int numReadIops;
	private int numWriteIops;
	private int numIO;
	private int numReadIO;
	private int numWriteIO;

	public String getMid() {
		return mid;
	}

	public void setMid(String mid) {
		this.mid = mid;
	}

	public String getMt() {
		return mt;
	}

	public void setMt(String mt) {
		this.mt = mt;
	}

	public String getLocid() {
		return locid;
	}

	public void setLocid(String locid) {
		this.locid = locid;
	}

	public long getCt() {
		return ct;
	}

	public void setCt(long ct) {
		this.ct = ct;
	}

	public int getAvailability() {
		return availability;
	}

	public void setAvailability(int availability) {
		this.availability = availability;
	}

	public int getScript_availability() {
		return script_availability;
	}

	public void setScript_availability(int script_availability) {
		this.script_availability = script_availability;
	}

	public long getScript_responsetime() {
		return script_responsetime;
	}

	public void setScript_responsetime(long script_responsetime) {
		this.script_responsetime = script_responsetime;
	}

	public int getError_code() {
		return error_code;
	}

	public void setError_code(int error_code) {
		this.error_code = error_code;
	}

	public String getScript_message() {
		return script_message;
	}

	public void setScript_message(String script_message) {
		this.script_message = script_message;
	}

	public long getResponseTime() {
		return responseTime;
	}

	public void setResponseTime(long responseTime) {
		this.responseTime = responseTime;
	}

	public Boolean getDiscovery() {
		return discovery;
	}

	public void setDiscovery(Boolean discovery) {
		this.discovery = discovery;
	}

	public NutanixStorageContainerConfigDataBean getConfigData() {
		return configData;
	}

	public void setConfigData(NutanixStorageContainerConfigDataBean configData) {
		this.configData = configData;
	}

	public double getCapacity() {
		return capacity;
	}

	public void setCapacity(double capacity) {
		this.capacity = capacity;
	}

	public double getUsage() {
		return usage;
	}

	public void setUsage(double usage) {
		this.usage = usage;
	}

	public double getFree() {
		return free;
	}

	public void setFree(double free) {
		this.free = free;
	}

	public double getUsagePercent() {
		return usagePercent;
	}

	public void setUsagePercent(double usagePercent) {
		this.usagePercent = usagePercent;
	}

	public double getFreePercent() {
		return freePercent;
	}

	public void setFreePercent(double freePercent) {
		this.freePercent = freePercent;
	}

	public double getReservedCapacity() {
		return reservedCapacity;
	}

	public void setReservedCapacity(double reservedCapacity) {
		this.reservedCapacity = reservedCapacity;
	}

	public double getReservedUsage() {
		return reservedUsage;
	}

	public void setReservedUsage(double reservedUsage) {
		this.reservedUsage = reservedUsage;
	}

	public double getReservedFree() {
		return reservedFree;
	}

	public void setReservedFree(double reservedFree) {
		this.reservedFree = reservedFree;
	}

	public double getReservedUsagePercent() {
		return reservedUsagePercent;
	}

	public void setReservedUsagePercent(double reservedUsagePercent) {
		this.reservedUsagePercent = reservedUsagePercent;
	}

	public double getReservedFreePercent() {
		return reservedFreePercent;
	}

	public void setReservedFreePercent(double reservedFreePercent) {
		this.reservedFreePercent = reservedFreePercent;
	}

	public double getUnreservedCapacity() {
		return unreservedCapacity;
	}

	public void setUnreservedCapacity(double unreservedCapacity) {
		this.unreservedCapacity = unreservedCapacity;
	}

	public double getUnreservedUsage() {
		return unreservedUsage;
	}

	public void setUnreservedUsage(double unreservedUsage) {
		this.unreservedUsage = unreservedUsage;
	}

	public double getUnreservedFree() {
		return unreservedFree;
	}

	public void setUnreservedFree(double unreservedFree) {
		this.unreservedFree = unreservedFree;
	}

	public double getUnreservedUsagePercent() {
		return unreservedUsagePercent;
	}

	public void setUnreservedUsagePercent(double unreservedUsagePercent) {
		this.unreservedUsagePercent = unreservedUsagePercent;
	}

	public double getUnreservedFreePercent() {
		return unreservedFreePercent;
	}

	public void setUnreservedFreePercent(double unreservedFreePercent) {
		this.unreservedFreePercent = unreservedFreePercent;
	}

	public double getUnreservedSharedUsage() {
		return unreservedSharedUsage;
	}

	public void setUnreservedSharedUsage(double unreservedSharedUsage) {
		this.unreservedSharedUsage = unreservedSharedUsage;
	}

	public double getOtherReservedCapacity() {
		return otherReservedCapacity;
	}

	public void setOtherReservedCapacity(double otherReservedCapacity) {
		this.otherReservedCapacity = otherReservedCapacity;
	}

	public double getMaxCapacity() {
		return maxCapacity;
	}

	public void setMaxCapacity(double maxCapacity) {
		this.maxCapacity = maxCapacity;
	}

	public double getTierDasSataUsage() {
		return tierDasSataUsage;
	}

	public void setTierDasSataUsage(double tierDasSataUsage) {
		this.tierDasSataUsage = tierDasSataUsage;
	}

	public double getTierSsdUsage() {
		return tierSsdUsage;
	}

	public void setTierSsdUsage(double tierSsdUsage) {
		this.tierSsdUsage = tierSsdUsage;
	}

	public double getTotalIoTime() {
		return totalIoTime;
	}

	public void setTotalIoTime(double totalIoTime) {
		this.totalIoTime = totalIoTime;
	}

	public double getTotalReadIoTime() {
		return totalReadIoTime;
	}

	public void setTotalReadIoTime(double totalReadIoTime) {
		this.totalReadIoTime = totalReadIoTime;
	}

	public double getTotalWriteIoTime() {
		return totalWriteIoTime;
	}

	public void setTotalWriteIoTime(double totalWriteIoTime) {
		this.totalWriteIoTime = totalWriteIoTime;
	}

	public double getTotalIoSize() {
		return totalIoSize;
	}

	public void setTotalIoSize(double totalIoSize) {
		this.totalIoSize = totalIoSize;
	}

	public double getTotalReadIoSize() {
		return totalReadIoSize;
	}

	public void setTotalReadIoSize(double totalReadIoSize) {
		this.totalReadIoSize = totalReadIoSize;
	}

	public double getTotalWriteIoSize() {
		return totalWriteIoSize;
	}

	public void setTotalWriteIoSize(double totalWriteIoSize) {
		this.totalWriteIoSize = totalWriteIoSize;
	}

	public double getAvgIoLatency() {
		return avgIoLatency;
	}

	public void setAvgIoLatency(double avgIoLatency) {
		this.avgIoLatency = avgIoLatency;
	}

	public double getAvgReadIoLatency() {
		return avgReadIoLatency;
	}

	public void setAvgReadIoLatency(double avgReadIoLatency) {
		this.avgReadIoLatency = avgReadIoLatency;
	}

	public double getAvgWriteIoLatency() {
		return avgWriteIoLatency;
	}

	public void setAvgWriteIoLatency(double avgWriteIoLatency) {
		this.avgWriteIoLatency = avgWriteIoLatency;
	}

	public double getIoBanwidth() {
		return ioBanwidth;
	}

	public void setIoBanwidth(double ioBanwidth) {
		this.ioBanwidth = ioBanwidth;
	}

	public double getReadIoBanwidth() {
		return readIoBanwidth;
	}

	public void setReadIoBanwidth(double readIoBanwidth) {
		this.readIoBanwidth = readIoBanwidth;
	}

	public double getWriteIoBanwidth() {
		return writeIoBanwidth;
	}

	public void setWriteIoBanwidth(double writeIoBanwidth) {
		this.writeIoBanwidth = writeIoBanwidth;
	}

	public double getOverallSaved() {
		return overallSaved;
	}

	public void setOverallSaved(double overallSaved) {
		this.overallSaved = overallSaved;
	}

	public double getOverallSaveRatioPercent() {
		return overallSaveRatioPercent;
	}

	public void setOverallSaveRatioPercent(double overallSaveRatioPercent) {
		this.overallSaveRatioPercent = overallSaveRatioPercent;
	}

	public double getDataReductionSaved() {
		return dataReductionSaved;
	}

	public void setDataReductionSaved(double dataReductionSaved) {
		this.dataReductionSaved = dataReductionSaved;
	}

	public double getDataReductionSaveRatioPercent() {
		return dataReductionSaveRatioPercent;
	}

	public void setDataReductionSaveRatioPercent(double dataReductionSaveRatioPercent) {
		this.dataReductionSaveRatioPercent = dataReductionSaveRatioPercent;
	}

	public double getCloneSaved() {
		return cloneSaved;
	}

	public void setCloneSaved(double cloneSaved) {
		this.cloneSaved = cloneSaved;
	}

	public double getCloneSaveRatioPercent() {
		return cloneSaveRatioPercent;
	}

	public void setCloneSaveRatioPercent(double cloneSaveRatioPercent) {
		this.cloneSaveRatioPercent = cloneSaveRatioPercent;
	}

	public double getThinProvisionSaved() {
		return thinProvisionSaved;
	}

	public void setThinProvisionSaved(double thinProvisionSaved) {
		this.thinProvisionSaved = thinProvisionSaved;
	}

	public double getThinProvisionSaveRatioPercent() {
		return thinProvisionSaveRatioPercent;
	}

	public void setThinProvisionSaveRatioPercent(double thinProvisionSaveRatioPercent) {
		this.thinProvisionSaveRatioPercent = thinProvisionSaveRatioPercent;
	}

	public double getDedupSaved() {
		return dedupSaved;
	}

	public void setDedupSaved(double dedupSaved) {
		this.dedupSaved = dedupSaved;
	}

	public double getDedupSaveRatioPercent() {
		return dedupSaveRatioPercent;
	}

	public void setDedupSaveRatioPercent(double dedupSaveRatioPercent) {
		this.dedupSaveRatioPercent = dedupSaveRatioPercent;
	}

	public double getCompressionSaved() {
		return compressionSaved;
	}

	public void setCompressionSaved(double compressionSaved) {
		this.compressionSaved = compressionSaved;
	}

	public double getCompressionSaveRatioPercent() {
		return compressionSaveRatioPercent;
	}

	public void setCompressionSaveRatioPercent(double compressionSaveRatioPercent) {
		this.compressionSaveRatioPercent = compressionSaveRatioPercent;
	}

	public double getErasureCodingSaved() {
		return erasureCodingSaved;
	}

	public void setErasureCodingSaved(double erasureCodingSaved) {
		this.erasureCodingSaved = erasureCodingSaved;
	}

	public double getErasureCodingSaveRatioPercent() {
		return erasureCodingSaveRatioPercent;
	}

	public void setErasureCodingSaveRatioPercent(double erasureCodingSaveRatioPercent) {
		this.erasureCodingSaveRatioPercent = erasureCodingSaveRatioPercent;
	}

	public double getErasureCodingParity() {
		return erasureCodingParity;
	}

	public void setErasureCodingParity(double erasureCodingParity) {
		this.erasureCodingParity = erasureCodingParity;
	}

	public int getNumIops() {
		return numIops;
	}

	public void setNumIops(int numIops) {
		this.numIops = numIops;
	}

	public int getNumReadIops() {
		return numReadIops;
	}

	public void setNumReadIops(int numReadIops) {
		this.numReadIops = numReadIops;
	}

	public int getNumWriteIops() {
		return numWriteIops;
	}

	public void setNumWriteIops(int numWriteIops) {
		this.numWriteIops = numWriteIops;
	}

	public int getNumIO() {
		return numIO;
	}

	public void setNumIO(int numIO) {
		this.numIO = numIO;
	}

	public int getNumReadIO() {
		return numReadIO;
	}

	public void setNumReadIO(int numReadIO) {
		this.numReadIO = numReadIO;
	}

	public int getNumWriteIO() {
		return numWriteIO;
	}

	public void setNumWriteIO(int numWriteIO) {
		this.numWriteIO = numWriteIO;
	}
}
