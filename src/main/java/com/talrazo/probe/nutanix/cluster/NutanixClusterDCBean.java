/*
 * Carries one collection result for a cluster: identifying values, availability and script outcome
 * fields, an embedded NutanixClusterConfigDataBean, and CPU, memory, storage, IOPS, latency,
 * bandwidth and cache metrics. Every field is private and has a getter and setter pair that return
 * and store the value without conversion. No method derives one metric from another. Related
 * values, such as storage amounts and their percentages, or cache hits and the hit rate, stay
 * consistent only if the code that fills the bean computes them together. Numbers that are never
 * set read as 0; strings and objects read as null.
 */
package com.talrazo.probe.nutanix.cluster;

public class NutanixClusterDCBean {

	/**
	 * mid, mt, ct and locid are stored and returned unchanged; nothing in this class reads or
	 * interprets them.
	 */
	private String mid;
	private String mt;
	private long ct;
	private String locid;
	/**
	 * availability and script_availability are independent ints. Nothing here sets one from the
	 * other or limits their range.
	 */
	private int availability;
	private int script_availability;
	private long script_responsetime;
	/**
	 * Starts at 0 when never set, so a caller cannot tell an explicit 0 from a missing value.
	 */
	private int error_code;
	private String script_message;
	private long responseTime;
	/**
	 * Unlike the primitive flags, this is a boxed Boolean that starts as null. Unboxing
	 * getDiscovery() into a boolean before it is set throws NullPointerException.
	 */
	private Boolean discovery;
	/**
	 * Held by reference: setConfigData stores the caller's object itself, so later changes made
	 * through either reference are seen by both.
	 */
	private NutanixClusterConfigDataBean configData;	
	private double cpuUsage;
	private double memoryUsage;	
	/**
	 * Total, used and free storage are three separate fields, and nothing checks that used plus
	 * free equals total. A total of 100 with 40 used and 70 free is stored just as readily as 100,
	 * 40 and 60.
	 */
	private double totalPhysicalStorage;
	private double usedPhysicalStorage;
	private double freePhysicalStorage;
	/**
	 * Stored as given, not computed from cacheHits and cacheLookups. With 30 hits over 40 lookups,
	 * this field holds whatever was last set, not 0.75.
	 */
	private double contentCacheHitRate;	
	/**
	 * readIops and writeIops are doubles, while numReadIops and numWriteIops below are ints. The
	 * two sets are separate fields, and nothing copies values between them.
	 */
	private double readIops;
	private double writeIops;
	/**
	 * The percentages are set independently of the storage amounts, and nothing ties used plus
	 * free to 100.
	 */
	private double usedPhysicalStoragePercentage;
	private double freePhysicalStoragePercentage;
	
	/**
	 * The disk group and the controller group below mirror each other field for field but are
	 * filled separately. An overall latency is not averaged from the read and write latencies.
	 */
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
	/**
	 * These two are long, unlike the int IOPS counts, so values above 2147483647 fit.
	 */
	private long cacheHits;
	private long cacheLookups;
	private double cacheLogicalMemoryUsage;
	private double cachePhysicalMemoryUsage;
	private double cacheLogicalSsdUsage;
	private double cachePhysicalSsdUsage;	
	private double cacheMemorySaved;
	private double cacheSsdSaved;
	/**
	 * False at construction. Only setUuidUpdated changes it, and nothing links it to clusterUuid
	 * or to the uuid inside configData.
	 */
	private boolean isUuidUpdated = false;

	/**
	 * Separate from the uuid in configData; neither setter updates the other.
	 */
	private String clusterUuid;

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

	public long getCt() {
		return ct;
	}

	public void setCt(long ct) {
		this.ct = ct;
	}

	public String getLocid() {
		return locid;
	}

	public void setLocid(String locid) {
		this.locid = locid;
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

	/**
	 * Accepts null, which returns the field to its unset state.
	 */
	public void setDiscovery(Boolean discovery) {
		this.discovery = discovery;
	}

	public NutanixClusterConfigDataBean getConfigData() {
		return configData;
	}

	public void setConfigData(NutanixClusterConfigDataBean configData) {
		this.configData = configData;
	}

	public double getCpuUsage() {
		return cpuUsage;
	}

	/**
	 * The parameter name differs from the field, but the value goes straight into cpuUsage.
	 * setMemoryUsage works the same way.
	 */
	public void setCpuUsage(double clusterCPUUsage) {
		this.cpuUsage = clusterCPUUsage;
	}

	public double getMemoryUsage() {
		return memoryUsage;
	}

	public void setMemoryUsage(double clusterMemoryUsage) {
		this.memoryUsage = clusterMemoryUsage;
	}

	public double getTotalPhysicalStorage() {
		return totalPhysicalStorage;
	}

	public void setTotalPhysicalStorage(double totalPhysicalStorage) {
		this.totalPhysicalStorage = totalPhysicalStorage;
	}

	public double getUsedPhysicalStorage() {
		return usedPhysicalStorage;
	}

	public void setUsedPhysicalStorage(double usedPhysicalStorage) {
		this.usedPhysicalStorage = usedPhysicalStorage;
	}
	/**
	 * Returns the last value set, not used divided by total times 100. With 40 used out of 200, it
	 * returns 20 only if the filler set 20.
	 */
	public double getUsedPhysicalStoragePercentage() {
		return usedPhysicalStoragePercentage;
	}

	public void setUsedPhysicalStoragePercentage(double usedPhysicalStoragePercentage) {
		this.usedPhysicalStoragePercentage = usedPhysicalStoragePercentage;
	}
	public double getFreePhysicalStoragePercentage() {
		return freePhysicalStoragePercentage;
	}

	public void setFreePhysicalStoragePercentage(double freePhysicalStoragePercentage) {
		this.freePhysicalStoragePercentage = freePhysicalStoragePercentage;
	}

	public double getFreePhysicalStorage() {
		return freePhysicalStorage;
	}

	public void setFreePhysicalStorage(double freePhysicalStorage) {
		this.freePhysicalStorage = freePhysicalStorage;
	}

	public double getContentCacheHitRate() {
		return contentCacheHitRate;
	}

	public void setContentCacheHitRate(double contentCacheHitRate) {
		this.contentCacheHitRate = contentCacheHitRate;
	}

	public double getReadIops() {
		return readIops;
	}

	public void setReadIops(double readIops) {
		this.readIops = readIops;
	}

	public double getWriteIops() {
		return writeIops;
	}

	public void setWriteIops(double writeIops) {
		this.writeIops = writeIops;
	}

	public double getControllerIoLatency() {
		return controllerIoLatency;
	}

	public void setControllerIoLatency(double controllerIoLatency) {
		this.controllerIoLatency = controllerIoLatency;
	}

	public double getControllerReadIoLatency() {
		return controllerReadIoLatency;
	}

	/**
	 * The value is stored as given; the read and write latencies do not update
	 * controllerIoLatency.
	 */
	public void setControllerReadIoLatency(double controllerReaderIoLatency) {
		this.controllerReadIoLatency = controllerReaderIoLatency;
	}

	public double getControllerWriteIoLatency() {
		return controllerWriteIoLatency;
	}

	public void setControllerWriteIoLatency(double controllerWriterIoLatency) {
		this.controllerWriteIoLatency = controllerWriterIoLatency;
	}

	/**
	 * Not the sum of the read and write counts. Five reads plus three writes leave this at
	 * whatever was set, not 8.
	 */
	public int getNumControllerIops() {
		return numControllerIops;
	}

	public void setNumControllerIops(int numControllerIops) {
		this.numControllerIops = numControllerIops;
	}

	public int getNumControllerReadIops() {
		return numControllerReadIops;
	}

	public void setNumControllerReadIops(int numControllerReaderIops) {
		this.numControllerReadIops = numControllerReaderIops;
	}

	public int getNumControllerWriteIops() {
		return numControllerWriteIops;
	}

	public void setNumControllerWriteIops(int numControllerWriterIops) {
		this.numControllerWriteIops = numControllerWriterIops;
	}

	public double getControllerIoBandwidth() {
		return controllerIoBandwidth;
	}

	public void setControllerIoBandwidth(double controllerIoBandwidth) {
		this.controllerIoBandwidth = controllerIoBandwidth;
	}

	public double getControllerReadIoBandwidth() {
		return controllerReadIoBandwidth;
	}

	public void setControllerReadIoBandwidth(double controllerReaderIoBandwidth) {
		this.controllerReadIoBandwidth = controllerReaderIoBandwidth;
	}

	public double getControllerWriteIoBandwidth() {
		return controllerWriteIoBandwidth;
	}

	public void setControllerWriteIoBandwidth(double controllerWriterIoBandwidth) {
		this.controllerWriteIoBandwidth = controllerWriterIoBandwidth;
	}
		
	/**
	 * Disk latency is independent of the controller latencies above; each is written by its own
	 * setter.
	 */
	public double getDiskIoLatency() {
		return diskIoLatency;
	}

	public void setDiskIoLatency(double diskIoLatency) {
		this.diskIoLatency = diskIoLatency;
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

	public double getDiskIoBandwidth() {
		return diskIoBandwidth;
	}

	public void setDiskIoBandwidth(double diskIoBandwidth) {
		this.diskIoBandwidth = diskIoBandwidth;
	}

	public double getDiskReadIoBandwidth() {
		return diskReadIoBandwidth;
	}

	public void setDiskReadIoBandwidth(double diskReaderIoBandwidth) {
		this.diskReadIoBandwidth = diskReaderIoBandwidth;
	}

	public double getDiskWriteIoBandwidth() {
		return diskWriteIoBandwidth;
	}

	public void setDiskWriteIoBandwidth(double diskWriterIoBandwidth) {
		this.diskWriteIoBandwidth = diskWriterIoBandwidth;
	}

	/**
	 * The hit and lookup counts are stored raw, and the ratio is never computed here, so a lookup
	 * count of 0 causes no division.
	 */
	public long getCacheHits() {
		return cacheHits;
	}

	public void setCacheHits(long cacheHits) {
		this.cacheHits = cacheHits;
	}

	public long getCacheLookups() {
		return cacheLookups;
	}

	public void setCacheLookups(long cacheLookups) {
		this.cacheLookups = cacheLookups;
	}

	public double getCacheLogicalMemoryUsage() {
		return cacheLogicalMemoryUsage;
	}

	public void setCacheLogicalMemoryUsage(double cacheLogicalMemoryUsage) {
		this.cacheLogicalMemoryUsage = cacheLogicalMemoryUsage;
	}

	public double getCachePhysicalMemoryUsage() {
		return cachePhysicalMemoryUsage;
	}

	public void setCachePhysicalMemoryUsage(double cachePhysicalMemoryUsage) {
		this.cachePhysicalMemoryUsage = cachePhysicalMemoryUsage;
	}

	public double getCacheLogicalSsdUsage() {
		return cacheLogicalSsdUsage;
	}

	public void setCacheLogicalSsdUsage(double cacheSsdLogicalUsage) {
		this.cacheLogicalSsdUsage = cacheSsdLogicalUsage;
	}

	public double getCachePhysicalSsdUsage() {
		return cachePhysicalSsdUsage;
	}

	public void setCachePhysicalSsdUsage(double cacheSsdPhysicalUsage) {
		this.cachePhysicalSsdUsage = cacheSsdPhysicalUsage;
	}

	public double getCacheMemorySaved() {
		return cacheMemorySaved;
	}

	public void setCacheMemorySaved(double cacheMemorySaved) {
		this.cacheMemorySaved = cacheMemorySaved;
	}

	public double getCacheSsdSaved() {
		return cacheSsdSaved;
	}

	public void setCacheSsdSaved(double cacheSsdSaved) {
		this.cacheSsdSaved = cacheSsdSaved;
	}

	/**
	 * JavaBeans naming exposes this getter and setUuidUpdated as the property uuidUpdated.
	 */
	public boolean isUuidUpdated() {
		return isUuidUpdated;
	}

	public void setUuidUpdated(boolean isUuidUpdated) {
		this.isUuidUpdated = isUuidUpdated;
	}

	public String getClusterUuid() {
		return clusterUuid;
	}

	/**
	 * Overwrites the value without touching isUuidUpdated. A caller that tracks changes must call
	 * setUuidUpdated itself.
	 */
	public void setClusterUuid(String clusterUuid) {
		this.clusterUuid = clusterUuid;
	}

}
