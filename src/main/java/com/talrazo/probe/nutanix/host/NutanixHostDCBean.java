/*
 * Gathers one host's collected results in a single mutable bean. It holds identifier strings and a
 * long ct, availability and error integers, script outcome fields and a response time. It also
 * holds an optional discovery flag, a nested NutanixHostConfigDataBean, and numeric CPU, memory,
 * disk, cache, IOPS, bandwidth and latency readings. Every setter stores its argument as given and
 * every getter returns the stored value, so no field is derived from another and no range is
 * enforced. Callers may fill fields in any order; unset fields keep Java defaults.
 */
package com.talrazo.probe.nutanix.host;

public class NutanixHostDCBean {
	/**
	 * Until set, mid, mt and locid read back as null and ct as 0.
	 */
	private String mid;
	private String mt;
	private long ct;
	private String locid;
	/**
	 * These ints carry no enforced range or meaning here; any value, including negative ones, is
	 * kept as passed.
	 */
	private int availability;
	/**
	 * The underscores carry into the accessor names (getScript_availability, getError_code), so
	 * name-based property mapping sees them with underscores.
	 */
	private int script_availability;
	private long script_responsetime;
	private int error_code;
	private String script_message;
	/**
	 * Kept apart from script_responsetime; setting either leaves the other untouched.
	 */
	private long responseTime;
	/**
	 * Uses the Boolean wrapper, so it has three states: null when never set, true and false.
	 * Unboxing it directly, as in if (bean.getDiscovery()), throws NullPointerException while it
	 * is still null.
	 */
	private Boolean discovery;
	/**
	 * Holds the reference given to setConfigData, which is null until then. Later changes made
	 * through that config object show up here as well.
	 */
	private NutanixHostConfigDataBean configData;
	/**
	 * Percent, usage, capacity and free are independent fields. For example, setting cpuCapacity
	 * 100 and cpuUsage 40 still leaves cpuFree and cpuUsagePercent at 0.0 until their own setters
	 * run.
	 */
	private double cpuUsagePercent;
	private double cpuUsage;
	private double cpuCapacity;
	private double cpuFree;
	/**
	 * Memory follows the same pattern as CPU: memoryFree and memoryUsagePercent are never computed
	 * from memoryUsage and memoryCapacity here.
	 */
	private double memoryUsagePercent;
	private double memoryUsage;
	private double memoryCapacity;
	private double memoryFree;
	/**
	 * Disk usage, capacity and free are also stored separately. diskUsagePercentage and
	 * diskFreePercentage sit further down and are likewise set on their own, so 25 and 80 could
	 * coexist.
	 */
	private double diskUsage;
	private double diskCapacity;
	private double diskFree;
	/**
	 * This rate is stored as given and is not calculated from cacheHits and cacheLookups.
	 */
	private double contentCacheHitRate;
	/**
	 * These two are doubles, unlike the int num*Iops fields below, so fractional read and write
	 * rates are kept here without truncation.
	 */
	private double readIops;
	private double writeIops;
	private double diskUsagePercentage;
	private double diskFreePercentage;
	/**
	 * The raw cache counters are long, so totals beyond the int range (over 2147483647) fit
	 * without overflow.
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
	 * IOPS counts are ints. A caller holding a double must narrow it, and a Java cast truncates:
	 * (int) 2.9 becomes 2.
	 */
	private int numHostIops;
	private int numHostReadIops;
	private int numHostWriteIops;
	private int numDiskIops;
	private int numDiskReadIops;
	private int numDiskWriteIops;
	private int numControllerIops;
	private int numControllerReadIops;
	private int numControllerWriteIops;
	/**
	 * Bandwidth is split into total, read and write values for host, disk and controller, each a
	 * double with no relation enforced among the three.
	 */
	private double hostIoBandwidth;
	private double hostReadIoBandwidth;
	private double hostWriteIoBandwidth;
	private double diskIoBandwidth;
	private double diskReadIoBandwidth;
	private double diskWriteIoBandwidth;
	private double controllerIoBandwidth;
	private double controllerReadIoBandwidth;
	private double controllerWriteIoBandwidth;
	/**
	 * Host and controller latency have total, read and write fields, while disk latency has only
	 * the single total diskIoLatency.
	 */
	private double hostIoLatency;
	private double hostReadIoLatency;
	private double hostWriteIoLatency;
	private double diskIoLatency;
	private double controllerIoLatency;
	private double controllerReadIoLatency;
	private double controllerWriteIoLatency;

	public String getMid()
	{
		return mid;
	}
	public void setMid(String mid)
	{
		this.mid = mid;
	}
	
	public String getMt()
	{
		return mt;
	}
	public void setMt(String mt)
	{
		this.mt = mt;
	}
	
	public long getCt()
	{
		return ct;
	}
	public void setCt(long ct)
	{
		this.ct = ct;
	}

	public String getLocid()
	{
		return locid;
	}
	public void setLocid(String locid)
	{
		this.locid = locid;
	}

	public int getAvailability()
	{
		return availability;
	}
	public void setAvailability(int availability)
	{
		this.availability = availability;
	}
	
	public int getScript_availability()
	{
		return script_availability;
	}
	public void setScript_availability(int script_availability)
	{
		this.script_availability = script_availability;
	}
	public long getScript_responsetime()
	{
		return script_responsetime;
	}
	public void setScript_responsetime(long script_responsetime)
	{
		this.script_responsetime = script_responsetime;
	}

	public int getError_code()
	{
		return error_code;
	}
	public void setError_code(int error_code)
	{
		this.error_code = error_code;
	}
	
	public String getScript_message()
	{
		return script_message;
	}
	public void setScript_message(String script_message)
	{
		this.script_message = script_message;
	}

	public long getResponseTime() {
		return responseTime;
	}
	public void setResponseTime(long responseTime) {
		this.responseTime = responseTime;
	}
	/**
	 * Returns the wrapper as stored, which may be null; check it before unboxing.
	 */
	public Boolean getDiscovery() {
		return discovery;
	}
	public void setDiscovery(Boolean discovery) {
		this.discovery = discovery;
	}
	public NutanixHostConfigDataBean getConfigData() {
		return configData;
	}
	/**
	 * Stores the given object itself rather than a copy, and null is accepted.
	 */
	public void setConfigData(NutanixHostConfigDataBean configData) {
		this.configData = configData;
	}

	public double getCpuUsage() {
		return cpuUsage;
	}
	public void setCpuUsage(double cpuUsage) {
		this.cpuUsage = cpuUsage;
	}
	public double getMemoryUsage() {
		return memoryUsage;
	}
	public void setMemoryUsage(double memoryUsage) {
		this.memoryUsage = memoryUsage;
	}
	public double getDiskUsage() {
		return diskUsage;
	}
	public void setDiskUsage(double diskUsage) {
		this.diskUsage = diskUsage;
	}
	public double getDiskUsagePercentage() {
		return diskUsagePercentage;
	}
	public void setDiskUsagePercentage(double diskUsagePercentage) {
		this.diskUsagePercentage = diskUsagePercentage;
	}
	public double getDiskCapacity() {
		return diskCapacity;
	}
	public void setDiskCapacity(double diskCapacity) {
		this.diskCapacity = diskCapacity;
	}
	public double getDiskFreePercentage() {
		return diskFreePercentage;
	}
	public void setDiskFreePercentage(double diskFreePercentage) {
		this.diskFreePercentage = diskFreePercentage;
	}
	public double getDiskFree() {
		return diskFree;
	}
	public void setDiskFree(double diskFree) {
		this.diskFree = diskFree;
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
	public void setCacheLogicalSsdUsage(double cacheLogicalSsdUsage) {
		this.cacheLogicalSsdUsage = cacheLogicalSsdUsage;
	}
	public double getCachePhysicalSsdUsage() {
		return cachePhysicalSsdUsage;
	}
	public void setCachePhysicalSsdUsage(double cachePhysicalSsdUsage) {
		this.cachePhysicalSsdUsage = cachePhysicalSsdUsage;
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
	public int getNumHostIops() {
		return numHostIops;
	}
	public void setNumHostIops(int numHostIops) {
		this.numHostIops = numHostIops;
	}
	public int getNumHostReadIops() {
		return numHostReadIops;
	}
	public void setNumHostReadIops(int numHostReadIops) {
		this.numHostReadIops = numHostReadIops;
	}
	public int getNumHostWriteIops() {
		return numHostWriteIops;
	}
	public void setNumHostWriteIops(int numHostWriteIops) {
		this.numHostWriteIops = numHostWriteIops;
	}
	public int getNumDiskIops() {
		return numDiskIops;
	}
	public void setNumDiskIops(int numDiskIops) {
		this.numDiskIops = numDiskIops;
	}
	public int getNumDiskReadIops() {
		return numDiskReadIops;
	}
	public void setNumDiskReadIops(int numDiskReadIops) {
		this.numDiskReadIops = numDiskReadIops;
	}
	public int getNumDiskWriteIops() {
		return numDiskWriteIops;
	}
	/**
	 * The parameter is named numWriteIops, but the value is stored in numDiskWriteIops and
	 * returned by getNumDiskWriteIops.
	 */
	public void setNumDiskWriteIops(int numWriteIops) {
		this.numDiskWriteIops = numWriteIops;
	}
	public int getNumControllerIops() {
		return numControllerIops;
	}
	public void setNumControllerIops(int numControllerIops) {
		this.numControllerIops = numControllerIops;
	}
	public int getNumControllerReadIops() {
		return numControllerReadIops;
	}
	public void setNumControllerReadIops(int numControllerReadIops) {
		this.numControllerReadIops = numControllerReadIops;
	}
	public int getNumControllerWriteIops() {
		return numControllerWriteIops;
	}
	public void setNumControllerWriteIops(int numControllerWriteIops) {
		this.numControllerWriteIops = numControllerWriteIops;
	}
	public double getHostIoBandwidth() {
		return hostIoBandwidth;
	}
	public void setHostIoBandwidth(double hostIoBandwidth) {
		this.hostIoBandwidth = hostIoBandwidth;
	}
	public double getHostReadIoBandwidth() {
		return hostReadIoBandwidth;
	}
	public void setHostReadIoBandwidth(double hostReadIoBandwidth) {
		this.hostReadIoBandwidth = hostReadIoBandwidth;
	}
	public double getHostWriteIoBandwidth() {
		return hostWriteIoBandwidth;
	}
	public void setHostWriteIoBandwidth(double hostWriteIoBandwidth) {
		this.hostWriteIoBandwidth = hostWriteIoBandwidth;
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
	public void setDiskReadIoBandwidth(double diskReadIoBandwidth) {
		this.diskReadIoBandwidth = diskReadIoBandwidth;
	}
	public double getDiskWriteIoBandwidth() {
		return diskWriteIoBandwidth;
	}
	public void setDiskWriteIoBandwidth(double diskWriteIoBandwidth) {
		this.diskWriteIoBandwidth = diskWriteIoBandwidth;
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
	public void setControllerReadIoBandwidth(double controllerReadIoBandwidth) {
		this.controllerReadIoBandwidth = controllerReadIoBandwidth;
	}
	public double getControllerWriteIoBandwidth() {
		return controllerWriteIoBandwidth;
	}
	public void setControllerWriteIoBandwidth(double controllerWriteIoBandwidth) {
		this.controllerWriteIoBandwidth = controllerWriteIoBandwidth;
	}
	public double getHostIoLatency() {
		return hostIoLatency;
	}
	public void setHostIoLatency(double hostIoLatency) {
		this.hostIoLatency = hostIoLatency;
	}
	public double getHostReadIoLatency() {
		return hostReadIoLatency;
	}
	public void setHostReadIoLatency(double hostReadIoLatency) {
		this.hostReadIoLatency = hostReadIoLatency;
	}
	public double getHostWriteIoLatency() {
		return hostWriteIoLatency;
	}
	public void setHostWriteIoLatency(double hostWriteIoLatency) {
		this.hostWriteIoLatency = hostWriteIoLatency;
	}
	public double getDiskIoLatency() {
		return diskIoLatency;
	}
	public void setDiskIoLatency(double diskIoLatency) {
		this.diskIoLatency = diskIoLatency;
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
	public void setControllerReadIoLatency(double controllerReadIoLatency) {
		this.controllerReadIoLatency = controllerReadIoLatency;
	}
	public double getControllerWriteIoLatency() {
		return controllerWriteIoLatency;
	}
	public void setControllerWriteIoLatency(double controllerWriteIoLatency) {
		this.controllerWriteIoLatency = controllerWriteIoLatency;
	}
	/**
	 * The capacity and free accessors sit apart from getCpuUsage but read and write the same
	 * independent fields declared above.
	 */
	public double getCpuCapacity() {
		return cpuCapacity;
	}
	public void setCpuCapacity(double cpuCapacity) {
		this.cpuCapacity = cpuCapacity;
	}
	public double getCpuFree() {
		return cpuFree;
	}
	public void setCpuFree(double cpuFree) {
		this.cpuFree = cpuFree;
	}
	public double getMemoryCapacity() {
		return memoryCapacity;
	}
	public void setMemoryCapacity(double memoryCapacity) {
		this.memoryCapacity = memoryCapacity;
	}
	public double getMemoryFree() {
		return memoryFree;
	}
	public void setMemoryFree(double memoryFree) {
		this.memoryFree = memoryFree;
	}
	public double getCpuUsagePercent() {
		return cpuUsagePercent;
	}
	public void setCpuUsagePercent(double cpuUsagePercent) {
		this.cpuUsagePercent = cpuUsagePercent;
	}
	public double getMemoryUsagePercent() {
		return memoryUsagePercent;
	}
	public void setMemoryUsagePercent(double memoryUsagePercent) {
		this.memoryUsagePercent = memoryUsagePercent;
	}
}
