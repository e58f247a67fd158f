/*
 * Collects monitoring data for one VMware ESX host through the vSphere SDK and returns it as the
 * property map produced by a text-to-XML converter. startDatacollection, or discover (which first
 * flags a discovery run), builds a credential from the config table and borrows a pooled
 * connection. It then locates the host's property set, reusing a cached managed object reference
 * or the ENTERPRISE config cache when it can, and gathers runtime and hardware summary, physical
 * NICs, VM child rows, hardware and datastore child rows, and performance counters. Each step only
 * appends key=value lines or delimited table blocks to one of several StringBuffer fields, and
 * updateReturnString joins them in a fixed order into esxReturnString. A static map keyed by
 * monitor id remembers, across instances and runs, when each host's VM list was last reported.
 */
package com.talrazo.poller.vmware.esx;

import com.google.common.collect.Lists;
import com.manageengine.eum.agent.dcframework.dcinterfaces.DiscoveryInterface;
import com.manageengine.eum.datacollection.logger.ThreadLocalLogger;
import com.manageengine.eum.util.DataFormatConvertor;
import com.manageengine.eum.util.EUMLog;
import com.manageengine.eum.util.TextToXMLParser;
import com.manageengine.eum.util.Util;
import com.manageengine.eum.vservers.datacollection.VMwareDCType;
import com.manageengine.eum.vservers.datacollection.VMwareDCTypeConfig;
import com.manageengine.eum.vservers.datastore.DatastoreUtil;
import com.manageengine.eum.vservers.util.MathUtil;
import com.manageengine.eum.vservers.util.VMWareConfigUtil;
import com.manageengine.eum.vservers.vmware.credential.VMWareCredential;
import com.talrazo.poller.vmware.connection.VMwareConnectionHolder;
import com.talrazo.poller.vmware.connection.VMwareConnectionInfo;
import com.talrazo.poller.vmware.connection.VmwareMetricConstants;
import com.talrazo.poller.vmware.connection.utils.ObjectUtils;
import com.talrazo.poller.vmware.discovery.VMwareBatchDiscovery;
import com.talrazo.poller.vmware.exception.InvalidManagedObjectReference;
import com.talrazo.poller.vmware.util.VMwareSDKDataCollectionConstants;
import com.talrazo.poller.vmware.util.VMwareUtil;
import com.talrazo.poller.vmware.virtualmachine.VirtualMachineVMwareSDKDataCollector;
import com.sun.xml.ws.fault.ServerSOAPFaultException;
import com.vmware.vim25.ArrayOfManagedObjectReference;
import com.vmware.vim25.ArrayOfPhysicalNic;
import com.vmware.vim25.GuestInfo;
import com.vmware.vim25.HostRuntimeInfo;
import com.vmware.vim25.HostSystemPowerState;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.ObjectContent;
import com.vmware.vim25.PerfCounterInfo;
import com.vmware.vim25.PerfEntityMetricBase;
import com.vmware.vim25.PerfEntityMetricCSV;
import com.vmware.vim25.PerfMetricId;
import com.vmware.vim25.PerfMetricSeriesCSV;
import com.vmware.vim25.PerfQuerySpec;
import com.vmware.vim25.PhysicalNic;
import com.vmware.vim25.PhysicalNicLinkInfo;
import com.vmware.vim25.ResourceAllocationInfo;
import com.vmware.vim25.RuntimeFaultFaultMsg;
import com.vmware.vim25.VimPortType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONObject;

/**
 * This class deals with the collection of data from VMWare ESX Host Server
 */
public class ESXHostVMwareSDKDataCollector implements DiscoveryInterface {

	/**
	 * Becomes 1 only when the runtime connection state is neither DISCONNECTED nor NOT_RESPONDING
	 * and the host is not powered off. It starts at 0, so a host whose runtime property is missing
	 * also stays unavailable, and fetchESXMetrics stops after the basic step whenever it is 0.
	 */
	private int availability=0;
	/**
	 * Per-core MHz read from summary.hardware.cpuMhz; multiplied by coreCount it is the
	 * denominator for the derived CPUUtil percentage.
	 */
	private int cpuCapacity=0;
	/**
	 * -1 means no host-state error was found; the finally block in collectVMwareESXData writes
	 * error_code only when availability is 0 and this holds a real code (10006, 10016 or 10017).
	 */
	private int errorCode = -1;
	/**
	 * Filled from summary.hardware.numCpuCores and used together with cpuCapacity to turn
	 * cpu.usagemhz into a percentage.
	 */
	Short coreCount = 0;
	private Long startTime;
	/**
	 * Read from the config key lastPerfMetricsUpdatedTime in ENTERPRISE mode. It keeps the value
	 * seen at the start of the run even after that key is reset, so fetchPerformanceMetrics judges
	 * staleness against the previous refresh.
	 */
	private Long lastUpdateTime;
	/**
	 * Assembled by updateReturnString and passed to the converter as SourceData.
	 */
	private String esxReturnString;
	private String module = "URL";
	private String hostName;
	/**
	 * Non-null selects a vCenter credential in createCredentialObject and the VCENTER source when
	 * datastore UUIDs are derived.
	 */
	private String vcenterHostName = null;
	/**
	 * True only when config VMDiscovery is exactly "true"; it makes every non-uptime run write the
	 * full VirtualMachine child block.
	 */
	private boolean vmautoDiscovery = Boolean.FALSE;
	private boolean isDiscovery = Boolean.FALSE;
	private boolean isVcenterBasedPolling = false;
	private VMWareCredential credential = null;
	private VMwareConnectionInfo connectionInformation;

	/**
	 * Holds monitor keys, error lines and the VirtualMachine and hardware child blocks;
	 * updateReturnString always places it last and never filters it.
	 */
	private StringBuffer esxData = new StringBuffer();
	/**
	 * Datastore child block, kept separate so isValidTableData can drop it whole if its end marker
	 * was never written.
	 */
	private StringBuffer datastore = new StringBuffer();
	/**
	 * Network Utilization table built from esxPerformanceDetails.networkDetails.
	 */
	private StringBuffer nics = new StringBuffer();
	/**
	 * Disk I/O Utilization table built from esxPerformanceDetails.diskDetails.
	 */
	private StringBuffer diskUtilization = new StringBuffer();
	/**
	 * Never written in the shown methods, so updateReturnString does not include it.
	 */
	private StringBuffer vmDetails = new StringBuffer();
	/**
	 * Host-level key=value lines and the per-core CPU table; it comes first in the return string.
	 */
	private StringBuffer hostDetails = new StringBuffer();

	/**
	 * Host ObjectContent with the properties named by getESXHostMetrics. In ENTERPRISE mode it may
	 * be a copy cached in config from an earlier run; null means no host was found and no metrics
	 * are fetched.
	 */
	private ObjectContent esxMetricsFetched = null;
	/**
	 * Replaced by the caller's table in startDatacollection, so puts of mor, esxMetricsFetched,
	 * lastPerfMetricsUpdatedTime and retrievedStats land in the caller's table, which is how later
	 * runs reuse them.
	 */
	private Hashtable<String, Object> config = new Hashtable<String, Object>();
	/**
	 * Host managed object reference, first taken from config and replaced after a fresh findObject
	 * lookup.
	 */
	private ManagedObjectReference managedObject = null;
	/**
	 * Per-core, per-NIC and per-disk metric objects keyed by instance name; the NIC and
	 * performance steps fill it and formatPerformanceObjectsToStringBuffer turns it into tables.
	 */
	private ESXPerformanceDetails esxPerformanceDetails = new ESXPerformanceDetails();
	/**
	 * Set when the connection pool asks to skip the run or a SOAP or illegal-state failure occurs;
	 * startDatacollection then adds IDC=1 to the result.
	 */
	private boolean ignoreDC = false;

	/**
	 * Header for the VirtualMachine child block with ten columns;
	 * updateVirtualMachineInformationINXML writes rows in exactly this column order, and
	 * addChildResourceAttributesCount derives the count 10 from it.
	 */
	private static final String VIRTUALMACHINE_DISCOVERY_FORMAT = "Resource Name\t|Display Name\t|Monitor VMS\t|toolsStatus\t|toolsRunningStatus\t|toolsVersion\t|guestIpAddress\t|guestHostname\t|os_type\t|morId\n";
	private static final String VIRTUALMACHINE_XML_NAME = "VirtualMachine";
	public static final String HOSTSYSTEM_ENTITY_NAME = "HostSystem";
	public static final String MOR_TYPE = HOSTSYSTEM_ENTITY_NAME;

	/**
	 * Markers and header for a one-row hardware child block written by updateHardwareInformation.
	 */
	private static final String HARDWARE_MONITORING_START = "<--childresource esxhardware starts-->\n";
	private static final String HARDWARE_MONITORING_FORMAT = "Name\t|mid\t|childResource\n";
	private static final String HARDWARE_MONITORING_END = "<--childresource esxhardware ends-->\n";
	/**
	 * Column delimiter used by every child block and table row in this class.
	 */
	private static final String CREDENTIAL_SEPERATOR = "\t|";

	/**
	 * Set from config uptime_monitor. An uptime run fetches a reduced property set and stops after
	 * the basic host fields.
	 */
	private boolean isUptime = false;

	//DC related enum
	private static final VMwareDCType DCTYPE = VMWareConfigUtil.getVmwareMonitoringDCType();

	/**
	 * Key prefixes for the host-level performance lines that
	 * updateAppropriatePerformanceCounterValue appends to hostDetails.
	 */
	private static final String MEMORY_OVER_HEAD = "MemOvrHead=";
	private static final String MEMORY_SHARED = "MemShared=";
	private static final String MEMORY_GRANTED = "MemGranted=";
	private static final String MEMORY_SWAPPED = "MemSwapped=";
	private static final String MEMORY_HEAP = "MemHeap=";
	private static final String MEMORY_VM_KERNEL = "MemVMKernel=";
	private static final String MEMORY_UTILIZATION = "MemUtil=";
	private static final String MEMORY_CONSUMED = "MemConsumed=";
	private static final String MEMORY_ACTIVE = "MemActive=";
	private static final String MEMORY_RESERVED = "MemReserved=";
	private static final String DISK_USAGE = "DiskUsage=";
	private static final String NETWORK_USAGE = "NetUsage=";
	private static final String CPU_UTILIZATION_MHZ = "CPUUtilMHz=";
	private static final String CPU_UTILIZATION = "CPUUtil=";
	private static final String CPU_RUN_TIME = "CpuRunTime=";
	private static final String CPU_DEMAND_MHZ = "CpuDemandMHz=";
	private static final String MEMORY_BALLOON = "MemBalloon=";
	private static final String MEMORY_UPPER_LIMIT = "MemoryUpperLimit=";

	/**
	 * 24 hours: the minimum gap between current_vm_list reports for one monitor when VM auto
	 * discovery is off.
	 */
	private static final long VIRTUALMACHINE_UPDATE_FREQUENCY = TimeUnit.HOURS.toMillis(24);

	/**
	 * Static and concurrent, so it is shared by every collector instance and thread; keyed by the
	 * mid value, it holds when each host's VM list was last reported.
	 */
	private static final Map<String, Long> HOST_MONITORKEY_VS_LAST_UPDATED_TIME_MAP = new ConcurrentHashMap<String, Long>();

	/**
	 * This method marks the run as a discovery and starts the data collection
	 */
	@Override
	public HashMap discover(Hashtable config) {
		// Must be set before collection starts, because updateBasicXMLInformation writes
		// discovery=true from it and fetchESXMetrics skips the periodic VM list on discovery runs.
		isDiscovery = true;
		return startDatacollection(config);
	}

	/**
	 * This method collects the vmware esx data and returns it converted to XML format
	 */
	@Override
	public HashMap startDatacollection(Hashtable config) {
		// Kept in the field so the private steps read, and write back, the caller's table.
		this.config = config;
		// A MOR already cached in config lets searchESXObject skip the lookup by host name; null
		// forces that lookup.
		managedObject=VMwareUtil.fetchMorFromConfig(config,HOSTSYSTEM_ENTITY_NAME);
		HashMap map=new HashMap();
		startTime = System.currentTimeMillis();
		// Boolean.parseBoolean gives true only for "true" in any letter case; any other value
		// leaves isUptime false.
		if(config.containsKey("uptime_monitor")) {
			isUptime=Boolean.parseBoolean(config.get("uptime_monitor").toString());
		}
		ThreadLocalLogger.log(new StringBuilder().append("uptime: ").append(isUptime));
		// Exceptions are handled inside this call, and its finally block always sets
		// esxReturnString before the conversion below reads it.
		collectVMwareESXData(config);
		try {
			// Copies every config entry, including non-string values; argProp below is the same
			// Properties object, not a second copy.
			Properties configProperties=new Properties();
			configProperties.putAll(config);
			DataFormatConvertor dfc = new TextToXMLParser();
			Properties argProp=configProperties ;
			argProp.setProperty("SourceFormat", "text");
			argProp.setProperty("TargetFormat", "xml");
			if(configProperties.containsKey("mid")){
				argProp.setProperty("mid",configProperties.getProperty("mid"));
			}
			// Adds childResourceCount so the converter knows how many columns a VirtualMachine row
			// has.
			addChildResourceAttributesCount(argProp);
			argProp.setProperty("SourceData",esxReturnString);
			Properties resultProp = dfc.convertData(argProp);
			map.putAll(resultProp);
			EUMLog.log(module, ThreadLocalLogger.getLogKey()+" Final details of ESX are \n"+map);
		}
		catch(Exception e) {
			map.put("STATUS","FAILED");
			map.put("ErrorMessage", e.getMessage());
			map.put("Exception", e);
			e.printStackTrace();
		}
		// Added even when conversion failed, so the caller can tell a deliberately skipped run
		// from a real failure.
		if(ignoreDC){
			ThreadLocalLogger.log("Dc Ignored");
			map.put("IDC","1");
		}
		ThreadLocalLogger.log(new StringBuilder().append("availability :").append(availability));
		return map;

	}

	/**
	 * This method fetches the required VMware ESX attributes and appends them in text format to the return string
	 */
	public void collectVMwareESXData(Hashtable config) {
		
		try {	
			// Runs first so the mid, locid, ct and mt lines lead esxData.
			updateBasicXMLInformation(config);
			// Also sets hostName, vcenterHostName and vmautoDiscovery, which searchESXObject,
			// getESXHostMetrics and fetchESXMetrics read, so it must come before them. A
			// non-numeric Port throws here and ends up in the generic catch with code 10005.
			credential = createCredentialObject(config);
		
			long connectionStartTime = System.currentTimeMillis();
			// The connection is borrowed from a shared pool and must go back through
			// surrenderConnection, which the finally block does on every path.
			connectionInformation = VMwareConnectionHolder.getInstance().getConnection(credential);
			ThreadLocalLogger.log(new StringBuilder().append("[VMWARE-CONNECTION-DC] Time to fetch connection from the pool : ").append(System.currentTimeMillis()-connectionStartTime).append(" ms"));
			
			// On a failed connection, either the pool marks the run as ignorable, with no error
			// lines written, or the pool's error code and availability=0 are written and nothing
			// is fetched.
			if(connectionInformation.isConnectionFailed()) {
				if(connectionInformation.isIgnoreDC()){
					ignoreDC = true;
					ThreadLocalLogger.log( new StringBuilder().append("Data collection ignored : ignoreDC" ));	
				}
				else{
					availability=0;
					esxData.append("error_code").append("=").append(connectionInformation.getErrorCode()).append("\n");
					esxData.append("availability").append("=").append(availability).append("\n");
					ThreadLocalLogger.log(new StringBuilder().append("error code : ").append(connectionInformation.getErrorCode()));
					ThreadLocalLogger.log(new StringBuilder().append("availability : ").append(0));			
				}
			}
			else
			{
				String mid = config.contains("mid") ? (String) config.get("mid") : "";

				switch (DCTYPE) {
				    case ENTERPRISE:
				        // ENTERPRISE starts from the host ObjectContent cached in config by an
				        // earlier run.
				        esxMetricsFetched = VMwareUtil.fetchObjContentFromConfig(config);
				 		lastUpdateTime = (Long) config.get("lastPerfMetricsUpdatedTime");
				 		VMwareDCTypeConfig vmwareDCTypeConfig = VMwareDCType.ENTERPRISE.getVMwareDCTypeConfig();
						// The DC update interval is configured in minutes; for example 5 becomes
						// 300000 ms.
						long updateInterval = TimeUnit.MINUTES.toMillis(vmwareDCTypeConfig.getDCUpdateIntervel());
						
						// ENTERPRISE reuses the host object cached in config. It is re-searched
						// only when nothing is cached, when a recorded update time is older
						// than the DC update interval, or when the periodic VM list update is due.
						// Otherwise, with a cached object but no recorded time, the cache is kept.
						boolean isMetricsToBeUpdated = (esxMetricsFetched == null) ||((lastUpdateTime != null) && (System.currentTimeMillis() - lastUpdateTime) > updateInterval)
								|| (!isUptime && !isDiscovery && !vmautoDiscovery && shouldVMMetricsBeFetched());

						// Storing the fresh ObjectContent and time back into config lets the next
						// run reuse them until the interval passes again.
						if(isMetricsToBeUpdated) {
							searchESXObject();
							config.put("esxMetricsFetched",esxMetricsFetched);
							config.put("lastPerfMetricsUpdatedTime", System.currentTimeMillis());
				        }
				        break;
				    default:
				        // All other DC types look the host up and read its properties on every
				        // run.
				        searchESXObject(); 
				        break;
				 }	
			
	 			// Stays null when the search failed, leaving availability at 0 with no further
	 			// metrics.
	 			if(esxMetricsFetched != null ) {
	 				fetchESXMetrics();
	 			}
			}
		}
		catch(IllegalStateException | ServerSOAPFaultException exception){
			VMwareConnectionHolder.getInstance().updateInvalidConnection(connectionInformation);
			ThreadLocalLogger.log(new StringBuilder().append("IllegalStateException | ServerSOAPFaultException : ").append(Util.getStackTrace(exception)));
			ignoreDC = true;
			return;
		}
		catch(Exception exception) {
			// Any other failure reports error code 10005 with availability 0.
			availability=0;
			esxData.append("error_code").append("=").append(10005).append("\n");
			esxData.append("availability").append("=").append(availability).append("\n");
			ThreadLocalLogger.log( new StringBuilder().append("Exception : ").append(Util.getStackTrace(exception)));	
		}
		finally {
			// The MOR line is written whenever config holds one, even after a failure, together
			// with whether VMwareUtil considers it changed.
			ManagedObjectReference mor=VMwareUtil.fetchMorFromConfig(config);
			if(mor!=null) {
				esxData.append("morId").append("=").append(mor.getValue()).append("\n");
				esxData.append("isMORChanged").append("=").append(VMwareUtil.isMORChanged(config)).append("\n");
			}
			// Written on every path, so error branches above can leave a second availability line;
			// the final line carries the value left by the host-state checks.
			esxData.append("availability="+availability+"\n");
			if(availability==0 && errorCode != -1) {
				esxData.append("error_code="+errorCode+"\n");
			}
		
			// Returns the connection to the pool on success, failure and the early return alike.
			VMwareConnectionHolder.getInstance().surrenderConnection(connectionInformation);
			ThreadLocalLogger.log(new StringBuilder().append("connection surrendered"));
			// Must come last so every buffer is complete before the return string is assembled.
			updateReturnString();	
		}
	}
	
	/**
	 * This method adds the monitor, discovery and other misc information to xml
	 * @param config
	 */
	private void updateBasicXMLInformation(Hashtable config) {
		// Each key is copied only if present; mt is always written as VMWAREESX regardless of the
		// configured value.
		if(config.containsKey("mid")) {
			esxData.append("mid="+config.get("mid")+"\n");
		}
		if(config.containsKey("locid")) {
			esxData.append("locid="+config.get("locid")+"\n");
		}
		if(config.containsKey("ct")) {
			esxData.append("ct="+config.get("ct")+"\n");
		}
		if(config.containsKey("mt")) {
			esxData.append("mt=VMWAREESX\n");	
		}
		if(isDiscovery) {
			esxData.append("discovery=true\n");
		}
	}
	
	/**
	 * This method search the Required Esx Object and hold it on objectContent
	 */
	private void searchESXObject() {
		try {

			// The property list depends on uptime mode, DC type and whether VM data is due this
			// run.
			String[] metricsString =getESXHostMetrics();
			boolean isRequiredToFetchMOR = false;
			// First tries the cached MOR, which avoids searching the inventory by host name.
			if(managedObject != null){
				try{
					ThreadLocalLogger.log(new StringBuilder().append("MOR retrieved from cache"));
					long connectionStartTime = System.currentTimeMillis();
					// The first ObjectContent returned is taken as the host's property set.
					esxMetricsFetched = connectionInformation.getConnection().retrieveMultiplePropertiesofMOR(managedObject,metricsString).get(0);
					ThreadLocalLogger.log(new StringBuilder().append("Time to fetch properties using MOR cache : ").append(System.currentTimeMillis()-connectionStartTime).append(" ms"));
				}
				catch(InvalidManagedObjectReference exception){
					ThreadLocalLogger.log(new StringBuilder().append("Exception while fetching properties with retrieveMultiplePropertiesMOR ").append(Util.getStackTrace(exception)));
					isRequiredToFetchMOR = true;
				}
				catch(Exception e){
					ThreadLocalLogger.log(new StringBuilder().append("Exception while fetching properties with cached mor").append(Util.getStackTrace(e)));
				}
			}
			if(isRequiredToFetchMOR || managedObject == null || esxMetricsFetched == null){
				ThreadLocalLogger.log(new StringBuilder().append("Creating MOR"));
				long connectionStartTime = System.currentTimeMillis();
				// Searches HostSystem objects by hostName; the third argument is true for a direct
				// ESX credential and false for a vCenter one.
				esxMetricsFetched = connectionInformation.getConnection().findObject(HOSTSYSTEM_ENTITY_NAME, hostName,!credential.isVCenterCredential(),metricsString);
				ThreadLocalLogger.log(new StringBuilder().append("Time to fetch properties without MOR cache : ").append(System.currentTimeMillis()-connectionStartTime).append(" ms"));
				// The found MOR replaces the field and is stored under config key mor so later
				// runs can take the cached path.
				managedObject = esxMetricsFetched.getObj();
				config.put("mor",managedObject);
			}
		}
		 catch(ServerSOAPFaultException exception){
			ThreadLocalLogger.log(new StringBuilder().append("Caught ServerSOAPFaultException :").append(Util.getStackTrace(exception)));
			VMwareConnectionHolder.getInstance().updateInvalidConnection(connectionInformation);
			ignoreDC = true;		
		}
		catch(Exception e){
			ThreadLocalLogger.log(new StringBuilder().append("Exception while searching esx object").append(Util.getStackTrace(e)));
		}
	}

	/**
	 * Returns the list of metrics required to fetch for the HOST system 
	 * @return
	 */
	private String[] getESXHostMetrics(){
		// Uptime runs choose between two reduced lists, keyed on vmautoDiscovery alone; the
		// periodic 24 hour VM update plays no part here.
		if(isUptime){
			return vmautoDiscovery
				? VMwareSDKDataCollectionConstants.VMwareESX.ESX_UPTIME_METRICS
				: VMwareSDKDataCollectionConstants.VMwareESX.ESX_UPTIME_METRICS_EXCLUDING_VMS;
		}
		else{
			if(DCTYPE == VMwareDCType.ENTERPRISE){
				VMwareDCTypeConfig vmwareDCTypeConfig = VMwareDCType.ENTERPRISE.getVMwareDCTypeConfig();
				// The list including VM properties is chosen when shouldVMMetricsBeFetched reports
				// that VM data is due, so the vm property is there for
				// updateVirtualMachineInformation.
				return shouldVMMetricsBeFetched()
					? vmwareDCTypeConfig.getEsxHostMetricsIncludingVM()
					:vmwareDCTypeConfig.getEsxHostMetrics();
			}
			else{
				return shouldVMMetricsBeFetched()
					? VMwareSDKDataCollectionConstants.VMwareESX.ESX_METRICS
					: VMwareSDKDataCollectionConstants.VMwareESX.ESX_METRICS_EXCLUDING_VMS;
			}
		}
	}

	/**
	 * Returns the list of performance metrics required to fetch for the ESX host
	 * The properties are listed based on the DC type
	 */
	private String[] getESXHostPerfMetrics(){
		// Counter names are group.name.ROLLUP strings, matched against countersIdMap in
		// fetchPerformanceMetrics.
		if(DCTYPE == VMwareDCType.ENTERPRISE){
			VMwareDCTypeConfig vmwareDCTypeConfig = VMwareDCType.ENTERPRISE.getVMwareDCTypeConfig();
			return vmwareDCTypeConfig.getEsxHostPerfMetrics();
		}
		else{
			return VMwareSDKDataCollectionConstants.VMwareESX.VMWARE_ESX_PERFORMANCE_METRICS;
		}
	}

	/**
	 * This method fetch all the ESX Metrics and obtained VmLists and hold it to class variable
	 */
	private void fetchESXMetrics() {
		try{
			// Sets availability and the host summary lines; it has to run before the availability
			// check below.
			fetchBasicESXIMonitorMetaInformation();
			long fetchStartTime = System.currentTimeMillis();

			// Also true when runtime was missing or its read threw, since availability starts at
			// 0.
			if(availability == 0){
				ThreadLocalLogger.log(new StringBuilder().append("Known error-code is available so skipping fetching of other metrics"));
				return;
			}

			// Uptime runs end after the basic host fields.
			if(!isUptime) {
				fetchStartTime = System.currentTimeMillis();
				// NICs are registered first, keyed by device name, so net counters parsed later
				// update the same NetworkMetrics objects and keep their link data.
				updatePhysicalNICInformation();
				ThreadLocalLogger.log(new StringBuilder().append("Fetched NIC metrics : ").append(System.currentTimeMillis()-fetchStartTime).append(" ms"));

				// With auto discovery the full VM child block is written. Otherwise non-discovery
				// runs may add current_vm_list, at most once per 24 hours per monitor.
				if(vmautoDiscovery) {
					fetchStartTime = System.currentTimeMillis();
					updateVirtualMachineInformation(false);
					ThreadLocalLogger.log(new StringBuilder().append("Fetched VM : ").append(System.currentTimeMillis()-fetchStartTime).append(" ms"));
				}
				else if(!isDiscovery){
					checkAndUpdateVMDetails();
				}

				// ENTERPRISE mode writes neither the hardware nor the datastore child block.
				if(DCTYPE != VMwareDCType.ENTERPRISE){
					updateHardwareInformation();
					updateDatastoreInformation();
				}
				// Formatting must follow the performance fetch, because it reads the maps that the
				// NIC and performance steps filled.
				fetchPerformanceMetrics();
				formatPerformanceObjectsToStringBuffer();
			}
		}
		catch(Exception e){
			ThreadLocalLogger.log(new StringBuilder().append("Exception while fetching esxi metrics").append(Util.getStackTrace(e)));
		}	
	}

	/**
	 * This method fetch the esxi Basic Monitor meta information and hold it to class variable
	 */
	private void fetchBasicESXIMonitorMetaInformation() {
		try{
				// If the name property is absent, toString throws, the catch logs it, and
				// availability stays 0.
				hostDetails.append(("HostName=" + ObjectUtils.getPropertyObject(esxMetricsFetched, "name").toString() + "\n"));
				if (ObjectUtils.getPropertyObject(esxMetricsFetched, "runtime") != null) {
					HostRuntimeInfo runtimeInfo = null;
					if(DCTYPE == VMwareDCType.ENTERPRISE){
						// ENTERPRISE reads runtime live from the server for managedObject, because
						// esxMetricsFetched can be a copy cached in config from an earlier run.
						runtimeInfo = (HostRuntimeInfo) connectionInformation.getConnection().retrieveObjectProperty(managedObject,"runtime");
					}
					else{
						runtimeInfo = (HostRuntimeInfo) ObjectUtils.getPropertyObject(esxMetricsFetched, "runtime");
					}

					if (runtimeInfo != null && runtimeInfo.getConnectionState() != null) {
						// DISCONNECTED maps to 10016 and NOT_RESPONDING to 10017; every other
						// state marks the host available.
						switch (runtimeInfo.getConnectionState()) {
							case DISCONNECTED:
								availability=0;
								errorCode=10016;
								break;
							case NOT_RESPONDING:
								availability=0;
								errorCode=10017;
								break;
							default:
								availability = 1;
						}
					}
					if ((runtimeInfo != null) && (runtimeInfo.getPowerState() != null)) {
						hostDetails.append(("Power="+runtimeInfo.getPowerState().toString()+"\n"));
						// Powered off overrides a connected state, giving availability 0 with code
						// 10006.
						if(HostSystemPowerState.POWERED_OFF.equals(runtimeInfo.getPowerState())) {
							availability=0;
							errorCode=10006;
						}
					}
					// An unavailable host gets no further summary fields; this also covers a null
					// runtimeInfo, since availability then stays 0.
					if(availability==0) {
						return;
					}
					// Only reached with availability 1, which requires a non-null runtimeInfo.
					hostDetails.append(("in_maintenance_mode="+runtimeInfo.isInMaintenanceMode()+"\n"));
				}

				if (ObjectUtils.getPropertyObject(esxMetricsFetched, "systemResources.config.memoryAllocation") != null) {
					ResourceAllocationInfo hostResourceAllocationInfo =(ResourceAllocationInfo) ObjectUtils.getPropertyObject(esxMetricsFetched, "systemResources.config.memoryAllocation");
					// The limit is divided by 1024 and rounded to two places; for example 3072
					// becomes 3.0.
					if(hostResourceAllocationInfo!=null && hostResourceAllocationInfo.getLimit()!=null) {
						hostDetails.append("MemoryUpperLimit=").append(MathUtil.roundToTwoDecimalPlaces((1.0 * hostResourceAllocationInfo.getLimit()) / 1024.0)).append('\n');
					}
				}
				if (ObjectUtils.getPropertyObject(esxMetricsFetched, "summary.hardware.uuid") != null) {
					hostDetails.append(("UUID="+ObjectUtils.getPropertyObject(esxMetricsFetched, "summary.hardware.uuid")+"\n"));
				}	
				// Uptime runs stop here, after name, runtime, memory limit and UUID.
				if(isUptime) 
					return;

				if (ObjectUtils.getPropertyObject(esxMetricsFetched, "summary.config.product.vendor") != null) {
					hostDetails.append(("VendorName="+ObjectUtils.getPropertyObject(esxMetricsFetched, "summary.config.product.vendor").toString()+"\n"));
				}
				if (ObjectUtils.getPropertyObject(esxMetricsFetched, "summary.config.product.version") != null) {
					hostDetails.append(("Version="+ObjectUtils.getPropertyObject(esxMetricsFetched, "summary.config.product.version").toString()+"\n"));
				}
				if (ObjectUtils.getPropertyObject(esxMetricsFetched, "summary.hardware.vendor") != null) {
					hostDetails.append(("HardwareVendorName="+ObjectUtils.getPropertyObject(esxMetricsFetched, "summary.hardware.vendor").toString()+"\n"));
				}
				if (ObjectUtils.getPropertyObject(esxMetricsFetched, "summary.hardware.model") != null) {
					hostDetails.append(("HardwareModel="+ObjectUtils.getPropertyObject(esxMetricsFetched, "summary.hardware.model").toString()+"\n"));
				}
				if (ObjectUtils.getPropertyObject(esxMetricsFetched, "summary.hardware.cpuModel") != null) {
					hostDetails.append(("CPUModel="+ObjectUtils.getPropertyObject(esxMetricsFetched, "summary.hardware.cpuModel").toString()+"\n"));
				}
				if (ObjectUtils.getPropertyObject(esxMetricsFetched, "summary.hardware.cpuMhz") != null) {
					hostDetails.append(("CPUCapa="+ObjectUtils.getPropertyObject(esxMetricsFetched, "summary.hardware.cpuMhz").toString()+"\n"));
					// The property must unbox to an int; cpuCapacity feeds the CPUUtil percentage
					// computed later.
					cpuCapacity = (int)ObjectUtils.getPropertyObject(esxMetricsFetched, "summary.hardware.cpuMhz");
				}
				if (ObjectUtils.getPropertyObject(esxMetricsFetched, "summary.hardware.numCpuCores") != null) {
					hostDetails.append(("CPUCores="+ObjectUtils.getPropertyObject(esxMetricsFetched, "summary.hardware.numCpuCores").toString()+"\n"));
					// Cast through short, so the property must be a Short.
					coreCount = (short) ObjectUtils.getPropertyObject(esxMetricsFetched, "summary.hardware.numCpuCores");
				}
				if (ObjectUtils.getPropertyObject(esxMetricsFetched, "summary.hardware.memorySize") != null) {
					// Bytes are turned into GiB and rounded: 17179869184 becomes 16.0.
					hostDetails.append(("MemoryCapacity="+MathUtil.roundToTwoDecimalPlaces((1.0* (Long.parseLong(ObjectUtils.getPropertyObject(esxMetricsFetched, "summary.hardware.memorySize").toString()))) / (1024.0*1024.0*1024.0))+"\n"));
				}
				if (ObjectUtils.getPropertyObject(esxMetricsFetched, "summary.quickStats.uptime") != null) {
					hostDetails.append(("Uptime="+ObjectUtils.getPropertyObject(esxMetricsFetched, "summary.quickStats.uptime")+"\n"));
				}
				if (ObjectUtils.getPropertyObject(esxMetricsFetched, "summary.config.product.build") != null) {
					hostDetails.append(("Build="+ObjectUtils.getPropertyObject(esxMetricsFetched, "summary.config.product.build")+"\n"));
				}
		}
		catch(Exception e) {
			ThreadLocalLogger.log("Exception while fetching basic esxi metrics ",e);
		}	
	}
 
	/**
	 * 	This method update the physical NIC Information by fetching the pnic attribute and hold them in ESXPerformanceDetails table 
	 */
	private void updatePhysicalNICInformation() {
		try {
			ArrayOfPhysicalNic PhyNicArray=(ArrayOfPhysicalNic)ObjectUtils.getPropertyObject(esxMetricsFetched, "config.network.pnic");
			if(PhyNicArray!=null) {
				List<PhysicalNic> PhyNicList =PhyNicArray.getPhysicalNic();             
				// Each NIC has its own try, so one failing NIC does not stop the others.
				for(PhysicalNic physicalNIC:PhyNicList) {
					try {
						if(physicalNIC!=null) {
							PhysicalNicLinkInfo phyNICLinkInfo=physicalNIC.getLinkSpeed();
							NetworkMetrics networkMetrics = new NetworkMetrics(physicalNIC.getDevice());
							// Link info present means link up: state 1, duplex 1 or 0, speed in
							// Mb. Without it state is 0, duplex is 2 and speed is 0.
							if(phyNICLinkInfo!=null) {
								networkMetrics.setConnectionState(1);
								networkMetrics.setDupluxConfig(phyNICLinkInfo.isDuplex()?1:0);
								networkMetrics.setLinkSpeed((long) phyNICLinkInfo.getSpeedMb());
							}
							else{
								networkMetrics.setConnectionState(0);
								networkMetrics.setDupluxConfig(2);
								networkMetrics.setLinkSpeed(0L);
							}
							// Keyed by device name; perf counters whose instance equals this name
							// later fill in the rates on the same object.
							esxPerformanceDetails.networkDetails.put(physicalNIC.getDevice(), networkMetrics);
						}
					}
					catch (Exception e) {
						ThreadLocalLogger.log("Exception: PhysicalNicLinkInfo Failed to fetch NIC Details",e,true);
					} 
				}  
			}
		}
		catch (Exception e) {
			ThreadLocalLogger.log("Exception: VMWareESXDataCollector Failed to fetch NIC Details",e,true);
		} 

	}

	/**
	 * This method fetches the VirtualMachine information using the VM attribute and fetch and formats the Managed Object Reference into the compatible string buffer
	 * Updates the VM related information in string buffer
	
	 * @param returnUnMonitoredVMJson
	 * @return
	 */
	private String updateVirtualMachineInformation(boolean returnUnMonitoredVMJson) {
		try {
			// CHILD_IDS must be a JSONObject; if it is absent the lookup throws, the catch logs
			// it, and only the closing marker is written. VM_Values holds the uuid_sep_name keys
			// of VMs already known as children.
			JSONObject childJson = (JSONObject) config.get("CHILD_IDS");
			JSONObject childVMs = childJson.has(VIRTUALMACHINE_XML_NAME) ? childJson.getJSONObject(VIRTUALMACHINE_XML_NAME) : new JSONObject();
			
			JSONObject childVMValues = childVMs.has("VM_Values") ? childVMs.getJSONObject("VM_Values") : new JSONObject();
			
			LinkedList<ObjectContent> overAllUnDiscoveredVirtualMachines = new LinkedList<>();
			
			int virtualMachineCount=0;

			// false writes rows into the VirtualMachine block of esxData; true builds a JSON map
			// of VMs and returns it instead.
			if(!returnUnMonitoredVMJson)
			{
				// The closing marker is written in finally, so the block stays balanced even when
				// fetching throws.
				esxData.append("<--childresource VirtualMachine starts-->\n");
				esxData.append(VIRTUALMACHINE_DISCOVERY_FORMAT);
			}
			ArrayOfManagedObjectReference associatedVMMOReferences=(ArrayOfManagedObjectReference) ObjectUtils.getPropertyObject(esxMetricsFetched, "vm");
			if(associatedVMMOReferences!=null) {
				List<ManagedObjectReference> overAllVMMangedObjects=associatedVMMOReferences.getManagedObjectReference();
				if(overAllVMMangedObjects!=null) {
					JSONObject vmData = new JSONObject();
					// VMs are fetched in groups of at most 50; 120 VMs give requests of 50, 50 and
					// 20.
					List<List<ManagedObjectReference>> subLists = Lists.partition(overAllVMMangedObjects, 50);

					for (List<ManagedObjectReference> vms : subLists) 
					{
						List<ObjectContent> clusterList=connectionInformation.getConnection().fetchMetrics(vms,"name","guest","config.guestFullName","summary.config.uuid");
						if(!returnUnMonitoredVMJson) 
						{
							// VMs not yet known as children are removed from this batch's rows and
							// held for the batch discovery step below; only known VMs are written
							// here.
							LinkedList<ObjectContent> unDiscoveredVirtualMachines = unDiscoveredVirtualMachines(childVMValues,clusterList);
							overAllUnDiscoveredVirtualMachines.addAll(unDiscoveredVirtualMachines);
							clusterList.removeAll(unDiscoveredVirtualMachines);
							updateVirtualMachineInformationINXML(clusterList);							
							// Counts every VM in the batch, including those held back, so NumofVMs
							// is the host's full VM count.
							virtualMachineCount+=vms.size();
						}
						else
						{
							updateVMInfoInJSON(clusterList,vmData);
						}
					}
					if(returnUnMonitoredVMJson) 
					{						
						// JSON mode returns here, skipping batch discovery; finally then writes no
						// marker.
						return vmData.toString();
					}
				}	
				// Written only when the host's vm property was present.
				if(!isUptime && !returnUnMonitoredVMJson){
					hostDetails.append(("NumofVMs="+virtualMachineCount+"\n"));
				}
			}

			// Batch Discovery
			VMwareBatchDiscovery batchDiscovery = VMwareBatchDiscovery.getInstance();
			// dcStartTime must be a numeric string, otherwise parsing throws into the catch. On a
			// scheduled discovery cycle the whole undiscovered list is recorded; on other cycles
			// only the VMs in the batch handed back are written as rows.
			if (batchDiscovery.isScheduleDiscovery((String) config.get("mid"), Long.parseLong((String) config.get("dcStartTime")))) 
			{
				batchDiscovery.log("Start storing all undiscovered child monitors (VM) for monitor key : " + config.get("mid") + " dcStartTime : " + config.get("dcStartTime"));

				LinkedList<String> discoveryList = new LinkedList<>();
				for (ObjectContent virtualMachine : overAllUnDiscoveredVirtualMachines) 
				{			
					// String concatenation turns a missing property into the text "null" inside
					// the key.
					String uuid = ("" +ObjectUtils.getPropertyObject(virtualMachine, "summary.config.uuid"));
					String vmName = ("" +ObjectUtils.getPropertyObject(virtualMachine, "name"));
					discoveryList.add(uuid + "_sep_" + vmName);
				}
				batchDiscovery.setDiscoveryMonitors(VMwareBatchDiscovery.MONITOR_TYPES.VMWAREESX, (String) config.get("mid"), discoveryList);
			}
			else
			{
				// Passes pollinterval with 5 as the fallback argument for Util.parseInt.
				JSONObject batchDiscoveryMonitors = batchDiscovery.getDiscoveryMonitors(VMwareBatchDiscovery.MONITOR_TYPES.VMWAREESX, (String) config.get("mid"), Util.parseInt("" + config.get("pollinterval"), 5));
				batchDiscovery.log("Batch fetched child monitors (VM) for monitor key : " + config.get("mid") + " child monitors : " + batchDiscoveryMonitors);

				LinkedList<ObjectContent> readyForDiscovery = new LinkedList<>();
				for (ObjectContent virtualMachine : overAllUnDiscoveredVirtualMachines) 
				{		
					String uuid = ("" +ObjectUtils.getPropertyObject(virtualMachine, "summary.config.uuid"));
					String vmName = ("" +ObjectUtils.getPropertyObject(virtualMachine, "name"));
					String key = uuid + "_sep_" + vmName;
					// Only undiscovered VMs named in the returned batch become rows, so new VMs
					// join the block a batch at a time.
					if(batchDiscoveryMonitors.has(key)) {
						readyForDiscovery.add(virtualMachine);
					}
				}			

				batchDiscovery.log("Batch sent to discovery child monitors (VM) for monitor key : " + config.get("mid") + " child monitors : " + readyForDiscovery);

				updateVirtualMachineInformationINXML(readyForDiscovery);
			}
		}
		catch(Exception e) {
			ThreadLocalLogger.log(new StringBuilder().append("Exception while fetching VM details : ").append(Util.getStackTrace(e)));
		}	
		finally {
			// Closes the VirtualMachine block in XML mode even after an exception.
			if(!returnUnMonitoredVMJson) {
				esxData.append("<--childresource VirtualMachine ends-->\n");
			}
		}
		// Returns "{}" in XML mode, and in JSON mode when the vm property was absent or an error
		// occurred.
		return new JSONObject().toString();
	}

	  /*
	  Find Undiscovered Virtual Machine
	  @param childVMValues
	  @param virtualMachines
	  @return
	 */
	private LinkedList<ObjectContent> unDiscoveredVirtualMachines(JSONObject childVMValues, List<ObjectContent> virtualMachines) 
	{
		// A VM counts as undiscovered when its uuid_sep_name key, built the same way as the stored
		// keys, is absent from childVMValues; the input order is kept.
		LinkedList<ObjectContent> unDiscoveredVirtualMachines = new LinkedList<>();
		 for (ObjectContent virtualMachine : virtualMachines) 
		 {			
			String uuid = ("" +ObjectUtils.getPropertyObject(virtualMachine, "summary.config.uuid"));
			String vmName = ("" +ObjectUtils.getPropertyObject(virtualMachine, "name"));
			String key = uuid + "_sep_" + vmName;	
			if(!childVMValues.has(key)) 
			{
				unDiscoveredVirtualMachines.add(virtualMachine);
			}			
		}
		return unDiscoveredVirtualMachines;
	}

	/**
	 * This method appends the VM details of the given list into the string buffer esxData
	 * 
	 * @param clusterList
	 */
	private void updateVirtualMachineInformationINXML( List<ObjectContent> clusterList) {	
		// Each row follows VIRTUALMACHINE_DISCOVERY_FORMAT: uuid, name, true, then tools status,
		// running status and version (0 when missing), IP, guest host name and OS name (- when
		// missing), and the MOR value.
		for (ObjectContent currentVM : clusterList) {
			esxData.append(ObjectUtils.getPropertyObject(currentVM, "summary.config.uuid")
					+ CREDENTIAL_SEPERATOR + ObjectUtils.getPropertyObject(currentVM, "name")+ CREDENTIAL_SEPERATOR+"true");

			GuestInfo vmGuestInfo = (GuestInfo) ObjectUtils.getPropertyObject(currentVM, "guest");	
			if(vmGuestInfo!=null && vmGuestInfo.getToolsStatus()!=null) {
				esxData.append(CREDENTIAL_SEPERATOR+VirtualMachineVMwareSDKDataCollector.getVMToolsStatus(vmGuestInfo.getToolsStatus()));
			}
			else {
				esxData.append(CREDENTIAL_SEPERATOR+"0");
			}

			if(vmGuestInfo!=null && vmGuestInfo.getToolsRunningStatus()!=null) {
				esxData.append(CREDENTIAL_SEPERATOR+VirtualMachineVMwareSDKDataCollector.getVMToolsRunningStatus(vmGuestInfo.getToolsRunningStatus()));
			}
			else {
				esxData.append(CREDENTIAL_SEPERATOR+"0");
			}

			if(vmGuestInfo==null || vmGuestInfo.getToolsVersion()==null) {
				esxData.append(CREDENTIAL_SEPERATOR+"0");
			}
			else {
				esxData.append(CREDENTIAL_SEPERATOR+vmGuestInfo.getToolsVersion());
			}

			if(vmGuestInfo==null || vmGuestInfo.getIpAddress()==null) {
				esxData.append(CREDENTIAL_SEPERATOR+"-");
			}
			else {
				esxData.append(CREDENTIAL_SEPERATOR+vmGuestInfo.getIpAddress());
			}

			if(vmGuestInfo==null || vmGuestInfo.getHostName()==null) {
				esxData.append(CREDENTIAL_SEPERATOR+"-");
			}
			else {
				esxData.append(CREDENTIAL_SEPERATOR+vmGuestInfo.getHostName());
			}

			if(ObjectUtils.getPropertyObject(currentVM, "config.guestFullName") == null) {
				esxData.append(CREDENTIAL_SEPERATOR+"-");
			}
			else {
				String osName = (String) ObjectUtils.getPropertyObject(currentVM, "config.guestFullName");
				// Pipes inside the OS name become dashes so the name cannot split into extra
				// columns.
				esxData.append(CREDENTIAL_SEPERATOR+osName.replace("|","-"));
			}
			// The MOR value ends the row, matching the morId column.
			esxData.append(CREDENTIAL_SEPERATOR).append(currentVM.getObj().getValue());
			esxData.append("\n");
		}
	}

	/**
	 * This method appends the esx hardware child resource in text format
	 */
	private void updateHardwareInformation() {
		// Writes one row named after the host with an empty mid column and true.
		esxData.append(HARDWARE_MONITORING_START);
		esxData.append(HARDWARE_MONITORING_FORMAT);
		esxData.append(hostName+"_Hardware");
		esxData.append(CREDENTIAL_SEPERATOR);
		esxData.append("");
		esxData.append(CREDENTIAL_SEPERATOR);
		esxData.append("true");
		// Character 10 is the newline ending the row.
		esxData.append((char)10);
		esxData.append(HARDWARE_MONITORING_END);
	}

	/**
	 * This method fetch the datastore information and Append to the attribute datastore in String buffer Format 
	 */
	private void updateDatastoreInformation() {
		try {
			datastore.append("<--childresource Datastore starts-->\n");
			// Eight columns; the mid column is always written empty.
			datastore.append("NAME"+CREDENTIAL_SEPERATOR+"childResource"+CREDENTIAL_SEPERATOR+"Capacity"+CREDENTIAL_SEPERATOR+"UUID"+CREDENTIAL_SEPERATOR+"Used"+CREDENTIAL_SEPERATOR+"mid"+CREDENTIAL_SEPERATOR+"Free"+CREDENTIAL_SEPERATOR+"Type\n");

			ArrayOfManagedObjectReference associatedDatastoreMOReferences=(ArrayOfManagedObjectReference) ObjectUtils.getPropertyObject(esxMetricsFetched, "datastore");
			if(associatedDatastoreMOReferences!=null) {
				// All five properties come from a single request for every datastore the host
				// lists.
				List<ObjectContent> datastores=connectionInformation.getConnection().fetchMetrics(associatedDatastoreMOReferences.getManagedObjectReference(),"summary.name","summary.type","info.url","summary.capacity","summary.freeSpace");
				for(ObjectContent ds:datastores) {
					Long datastoreCapacity= (Long) ObjectUtils.getPropertyObject(ds, "summary.capacity") ;
					Long datastoreFreespace= (Long) ObjectUtils.getPropertyObject(ds, "summary.freeSpace") ;
					String dsUrl =(String) ObjectUtils.getPropertyObject(ds, "info.url");
					// The UUID is derived from the datastore URL, marked VCENTER when polling
					// through vCenter and VMWAREESX otherwise.
					String dsUUID = DatastoreUtil.getUuid(dsUrl, vcenterHostName!=null? "VCENTER":"VMWAREESX");		
					// Capacity and used space are whole GiB by integer division, while Free is
					// written in raw bytes. For example capacity 536870912000 and free
					// 107374182400 give 500 and 400.
					datastore.append(ObjectUtils.getPropertyObject(ds, "summary.name")+CREDENTIAL_SEPERATOR+"true"+CREDENTIAL_SEPERATOR+datastoreCapacity/(1024*1024*1024)+
							CREDENTIAL_SEPERATOR+dsUUID+CREDENTIAL_SEPERATOR+ (datastoreCapacity-datastoreFreespace)/(1024*1024*1024)+CREDENTIAL_SEPERATOR+CREDENTIAL_SEPERATOR+datastoreFreespace+CREDENTIAL_SEPERATOR+(String) ObjectUtils.getPropertyObject(ds, "summary.type")+"\n");
				}
			}
			// Reached only without an exception; a block left without this end marker is dropped
			// entirely by isValidTableData in updateReturnString.
			datastore.append("<--childresource Datastore ends-->\n");
		} catch (Exception e) {
			ThreadLocalLogger.log(new StringBuilder().append("Exception while fetching Datastore details : ").append(Util.getStackTrace(e)));
		}
	}

	/**
	 * This method fetches the performance metrics of the host from the performance manager
	 */
	private void fetchPerformanceMetrics() throws RuntimeFaultFaultMsg {
		long fetchStartTime = System.currentTimeMillis();
		HashMap<String, Integer> countersIdMap = new HashMap<>();
		HashMap<Integer, PerfCounterInfo> countersInfoMap = new HashMap<>();
		
		// The server's full counter catalogue is loaded on each call.
		List<PerfCounterInfo> perfCounters = VmwareMetricConstants.fetchPerformanceCounterInfoObject(connectionInformation.getConnection());
		ManagedObjectReference perfManagerMOR = connectionInformation.getConnection().getServiceContent().getPerfManager();
		VimPortType port = connectionInformation.getConnection().getVimPort();
		
		// Builds two lookups, counter id to its info and group.name.ROLLUP to id;
		// cpu.usage.AVERAGE is one such full name.
		for (PerfCounterInfo perfCounter : perfCounters) 
		{
			Integer counterId = perfCounter.getKey();	
			countersInfoMap.put(counterId, perfCounter);
			String counterGroup =perfCounter.getGroupInfo().getKey();
			String counterName = perfCounter.getNameInfo().getKey();
			String counterRollupType = perfCounter.getRollupType().toString();
			String fullCounterName = counterGroup + "." + counterName + "." + counterRollupType;			
			countersIdMap.put(fullCounterName, counterId);
		}

		List<PerfMetricId> perfMetricIds = new ArrayList<PerfMetricId>();	

		String[] esxHostPerfMetrics = getESXHostPerfMetrics();
		for(int i=0; i<esxHostPerfMetrics.length; i++)
		{		
			PerfMetricId metricId = new PerfMetricId();
			metricId.setCounterId(countersIdMap.get(esxHostPerfMetrics[i]));
			// The wildcard instance asks for every instance plus the host aggregate; the aggregate
			// arrives with an empty instance string, which later separates host lines from
			// per-core, per-NIC and per-disk values.
			metricId.setInstance("*");
			perfMetricIds.add(metricId);
		}	
		ThreadLocalLogger.log(new StringBuilder().append("Fetched List Of Performance Counters : ").append(System.currentTimeMillis()-fetchStartTime).append(" ms"));
		
		fetchStartTime = System.currentTimeMillis();
		// A 20 second real-time interval with maxSample 1 asks for only the latest sample of each
		// series.
		int intervalId = 20;
		PerfQuerySpec querySpecification = new PerfQuerySpec();
		querySpecification.setEntity(esxMetricsFetched.getObj());
		querySpecification.setIntervalId(intervalId);
		// CSV format returns each series as a comma-separated string, which the loop below splits.
		querySpecification.setFormat("csv");
		querySpecification.getMetricId().addAll(perfMetricIds);
		querySpecification.setMaxSample(1);
		List<PerfQuerySpec> pqsList = new ArrayList<>();
		pqsList.add(querySpecification);	

		List<PerfEntityMetricBase> retrievedStats=null;

		switch (DCTYPE) {
			case ENTERPRISE:
				// ENTERPRISE reuses stats cached in config unless none exist or lastUpdateTime is
				// older than the interval. Because lastUpdateTime holds the pre-run value, a host
				// refresh caused only by the VM update does not refresh these stats.
				retrievedStats = VMwareUtil.fetchPerfObjectfromConfig(config);
				
		 		VMwareDCTypeConfig vmwareDCTypeConfig = VMwareDCType.ENTERPRISE.getVMwareDCTypeConfig();
				long updateInterval = TimeUnit.MINUTES.toMillis(vmwareDCTypeConfig.getDCUpdateIntervel());
				boolean isMetricsToBeUpdated = (retrievedStats == null) ||((lastUpdateTime != null) && (System.currentTimeMillis() - lastUpdateTime) > updateInterval);
				
				if(isMetricsToBeUpdated) 
				{
					retrievedStats = port.queryPerf(perfManagerMOR, pqsList);
					config.put("retrievedStats",retrievedStats);
				}
			    break;
			default:
				retrievedStats = port.queryPerf(perfManagerMOR, pqsList);
		}

		ThreadLocalLogger.log(new StringBuilder().append("Retrieved Performance Counters : ").append(System.currentTimeMillis()-fetchStartTime).append(" ms"));

		// The query names one entity, and each series in its result is handled on its own.
		for(PerfEntityMetricBase singleEntityPerfStats : retrievedStats) 
		{		
			// The cast relies on the csv format requested above.
			PerfEntityMetricCSV entityStatsCsv = (PerfEntityMetricCSV)singleEntityPerfStats;
			List<PerfMetricSeriesCSV> metricsValues =entityStatsCsv.getValue();
			entityStatsCsv.getSampleInfoCSV();
			for(PerfMetricSeriesCSV csv : metricsValues){
				PerfCounterInfo pci = countersInfoMap.get(csv.getId().getCounterId());
				
				String metricKey = pci.getGroupInfo().getKey() + "." + pci.getNameInfo().getKey() + "." + pci.getRollupType();	
				// Samples are parsed as longs and averaged by integer division; "120,131" gives
				// 125.
				String[] individualValues = csv.getValue().split(",");
				List<Long> dataSamples = Stream.of(individualValues)
				                           .map(Long::valueOf)
				                           .collect(Collectors.toList());
				long totalSampleValues = 0;
				for(Long currentValue : dataSamples) {
					totalSampleValues += currentValue;
				}
				totalSampleValues /= dataSamples.size();

				//Perform value conversion
				//1. cpu.usage.AVERAGE and mem.usage.AVERAGE every value returned to 1/100 of a % before being returned to the user
				if("cpu.usage.AVERAGE".equals(metricKey) || "mem.usage.AVERAGE".equals(metricKey)){
					totalSampleValues /= 100;
				}
				//2.All mem related values return in KB which should be rendered in MB
				else if(metricKey.startsWith("mem.")){
					totalSampleValues /= 1024;
				}

				// The converted value is routed to a host line or to a child resource by its
				// instance.
				updateAppropriatePerformanceCounterValue(csv, pci, totalSampleValues);
			}
		}
		ThreadLocalLogger.log(new StringBuilder().append("Parsed Performance Metrics : ").append(System.currentTimeMillis()-fetchStartTime).append(" ms"));
	}

	/**
	 * This method takes a fetched performance metric and formats it to the compatible string buffer
	 * Host level values go to hostDetails, instance values to the child resources
	 * @param csv
	 * @param pci
	 * @param totalSampleValues
	 */
	private void updateAppropriatePerformanceCounterValue(PerfMetricSeriesCSV csv, PerfCounterInfo pci, long totalSampleValues) {
		try {
			// An empty instance marks the host-wide aggregate; any other value names a core, NIC
			// or disk.
			boolean isESXPerformanceMetric = csv.getId().getInstance().equalsIgnoreCase("");
			if(isESXPerformanceMetric)
			{
				// Counters not listed in the cases write nothing.
				switch(pci.getGroupInfo().getKey()+"."+pci.getNameInfo().getKey()+"."+pci.getRollupType()){
					case "mem.overhead.AVERAGE":
						hostDetails.append(MEMORY_OVER_HEAD).append(totalSampleValues).append('\n');
						break;
					case "mem.shared.AVERAGE":
						hostDetails.append(MEMORY_SHARED).append(totalSampleValues).append('\n');
						break;
					case "mem.granted.AVERAGE":
						hostDetails.append(MEMORY_GRANTED).append(totalSampleValues).append('\n');
						break;
					case "mem.swapused.AVERAGE":
						hostDetails.append(MEMORY_SWAPPED).append(totalSampleValues).append('\n');
						break;
					case "mem.heap.AVERAGE":
						hostDetails.append(MEMORY_HEAP).append(totalSampleValues).append('\n');
						break;
					case "mem.sysUsage.AVERAGE":
						hostDetails.append(MEMORY_VM_KERNEL).append(totalSampleValues).append('\n');
						break;
					case "mem.usage.AVERAGE":
						hostDetails.append(MEMORY_UTILIZATION).append(totalSampleValues).append('\n');
						break;
					case "mem.consumed.AVERAGE":
						hostDetails.append(MEMORY_CONSUMED).append(totalSampleValues).append('\n');
						break;
					case "mem.active.AVERAGE":
						hostDetails.append(MEMORY_ACTIVE).append(totalSampleValues).append('\n');
						break;
					case "mem.reservedCapacity.AVERAGE":
						hostDetails.append(MEMORY_RESERVED).append(totalSampleValues).append('\n');
						break;
					case "disk.usage.AVERAGE":
						hostDetails.append(DISK_USAGE).append(totalSampleValues).append('\n');
						break;
					case "net.usage.AVERAGE":
						hostDetails.append(NETWORK_USAGE).append(totalSampleValues).append('\n');
						break;
					case "cpu.usagemhz.AVERAGE":
						hostDetails.append(CPU_UTILIZATION_MHZ).append(totalSampleValues).append('\n');
						// Percentage of total host MHz; usagemhz 6000 with 2500 MHz and 8 cores
						// gives 6000 / 20000 * 100 = 30.0. It relies on cpuCapacity and coreCount
						// set in the basic step.
						double cpuUtilPercentage = (1.0 * totalSampleValues) / (cpuCapacity * coreCount) * 100;
						hostDetails.append(CPU_UTILIZATION).append(MathUtil.roundToTwoDecimalPlaces(cpuUtilPercentage)).append('\n');
						break;
					case "cpu.used.SUMMATION":
						hostDetails.append(CPU_RUN_TIME).append(totalSampleValues).append('\n');
						break;
					case "cpu.demand.AVERAGE":
						hostDetails.append(CPU_DEMAND_MHZ).append(totalSampleValues).append('\n');
						break;
					case "mem.vmmemctl.AVERAGE":
						hostDetails.append(MEMORY_BALLOON).append(totalSampleValues).append('\n');
						break;
				}
			}
			else
			{
				// Instance values are grouped by counter group, and the full metric name picks the
				// field.
				updateChildResources(pci.getGroupInfo().getKey(), totalSampleValues, csv.getId().getInstance(), pci.getGroupInfo().getKey()+"."+pci.getNameInfo().getKey()+"."+pci.getRollupType());
			}
		} catch (Exception e) {
			ThreadLocalLogger.log(new StringBuilder().append("Exception while updating performance metrics : ").append(Util.getStackTrace(e)));
		}	
	}

	/**
	 *  This method holds the corresponding childresources values like cpu,network and disk based on the resource management group
	 * @param childType
	 * @param totalSampleValues
	 * @param resourceName
	 * @param metricName
	 */
	private void updateChildResources(String childType,long totalSampleValues,String resourceName,String metricName) {
		// Groups other than cpu, net and disk are ignored.
		switch(childType)
		{
		case "cpu":
			updateCPUMetrics(resourceName,totalSampleValues,metricName);
			break;
		case "net":
			updateNetworkMetrics(resourceName,totalSampleValues,metricName);
			break;
		case "disk":
			updateDiskMetrics(resourceName,totalSampleValues,metricName);
			break; 	
		}
	}

	/**
	 * This method calls the appropriate metrics information and formats it into the xml format 
	 */
	private void formatPerformanceObjectsToStringBuffer() {
		// The CPU table goes into hostDetails, the NIC table into nics and the disk table into
		// diskUtilization.
		updateCPUMetrics();
		updatenicMetrics();
		updateDiskMetrics();
	}
	
	
	/**
	 * This method Append the disk esxPerformanceDetails information to the disk metrics in string buffer and return it 
	 * 
	 */
	private void updateDiskMetrics() {
		// No table is written when no disk instances were reported.
		if(!esxPerformanceDetails.diskDetails.isEmpty()) {
			diskUtilization.append("<--table Disk I/O Utilization starts-->\n");
			diskUtilization.append("LUN"+CREDENTIAL_SEPERATOR+"Disk Read Rate"+CREDENTIAL_SEPERATOR+"Disk Write Rate"+CREDENTIAL_SEPERATOR+"Disk Reads"+CREDENTIAL_SEPERATOR+"Disk Writes"+CREDENTIAL_SEPERATOR+"Disk Read Latency"+CREDENTIAL_SEPERATOR+"Disk Write Latency"+CREDENTIAL_SEPERATOR+"Disk Commands Aborted"+CREDENTIAL_SEPERATOR+"Disk Bus Resets\n");
			for (Map.Entry<String, DiskMetrics> diskDetails : esxPerformanceDetails.diskDetails.entrySet()) {
				DiskMetrics diskValues = diskDetails.getValue();
				diskUtilization.append(diskValues.getDiskName()+CREDENTIAL_SEPERATOR+diskValues.getReadRate()+CREDENTIAL_SEPERATOR+diskValues.getWriteRate()+CREDENTIAL_SEPERATOR+diskValues.getReadCount()+CREDENTIAL_SEPERATOR+diskValues.getWriteCount()+CREDENTIAL_SEPERATOR+diskValues.getReadLatency()+CREDENTIAL_SEPERATOR+diskValues.getWriteLatency()+CREDENTIAL_SEPERATOR+diskValues.getCommandsAborted()+CREDENTIAL_SEPERATOR+diskValues.getBusResets()+"\n");
			}
			diskUtilization.append("<--table Disk I/O Utilization ends-->\n");
		}  
	}

	/**
	 * This method Append the network esxPerformanceDetails information to the nics in string buffer and return it 
	 */
	private void updatenicMetrics() {
		// Rows come from both the pnic step and net instances; a name seen only in performance
		// data has no link fields set here.
		if(!esxPerformanceDetails.networkDetails.isEmpty()) {
			nics.append("<--table Network Utilization starts-->\n");
			nics.append("Name"+CREDENTIAL_SEPERATOR+"Data Receive Rate"+CREDENTIAL_SEPERATOR+"Data Transmit Rate"+CREDENTIAL_SEPERATOR+"Packets Received"+CREDENTIAL_SEPERATOR+"Packets Transmitted"+CREDENTIAL_SEPERATOR+"Duplex Config"+CREDENTIAL_SEPERATOR+"Link Speed"+CREDENTIAL_SEPERATOR+"connectionstate\n");
			for (Map.Entry<String, NetworkMetrics> networkDetails : esxPerformanceDetails.networkDetails.entrySet()) {
				nics.append(networkDetails.getValue().networkName+CREDENTIAL_SEPERATOR+networkDetails.getValue().getDataReceivedRate()+CREDENTIAL_SEPERATOR+networkDetails.getValue().getDataTransmittedRate()+CREDENTIAL_SEPERATOR+networkDetails.getValue().getPacketsReceivedRate()+CREDENTIAL_SEPERATOR+networkDetails.getValue().getPacketstransmittedRate()+CREDENTIAL_SEPERATOR+networkDetails.getValue().getDupluxConfig()+CREDENTIAL_SEPERATOR+networkDetails.getValue().getLinkSpeed()+CREDENTIAL_SEPERATOR+networkDetails.getValue().getConnectionState()+"\n");
			}
			nics.append("<--table Network Utilization ends-->\n");
		} 
	}

	/**
	 * This method holds the ESX Disk related metrics values 
	 * @param resourceName
	 * @param totalSampleValues
	 * @param metricName
	 */
	private void updateDiskMetrics(String resourceName, long totalSampleValues, String metricName) {		
		// Get-or-create followed by put, so the first metric for an instance registers it and
		// later metrics update the same object.
		DiskMetrics diskMetrics = esxPerformanceDetails.diskDetails.get(resourceName);
		if(diskMetrics == null) {
			diskMetrics = new DiskMetrics(resourceName);
		}
		updateDiskMetricsObject(diskMetrics,metricName,totalSampleValues);
		esxPerformanceDetails.diskDetails.put(resourceName, diskMetrics);
	}

	/**
	 * This method holds the ESX Networks related metrics values 
	 * @param resourceName
	 * @param totalSampleValues
	 * @param metricName
	 */
	private void updateNetworkMetrics(String resourceName, long totalSampleValues, String metricName) {
		// Same get-or-create pattern, so NICs registered by updatePhysicalNICInformation keep
		// their link data.
		NetworkMetrics networkMetrics = esxPerformanceDetails.networkDetails.get(resourceName);
		if(networkMetrics == null) {						
			networkMetrics = new NetworkMetrics(resourceName);
		}		
		updateNetworkMetricsObject(networkMetrics,metricName,totalSampleValues);
		esxPerformanceDetails.networkDetails.put(resourceName, networkMetrics);
	}


	/**
	 * This method Append the cpu esxPerformanceDetails information to the cpuMetrics in string buffer format
	 */
	private void updateCPUMetrics() {
		// The per-core table goes inside hostDetails, so an open table there would make
		// isValidTableData drop the host lines as well.
		if(esxPerformanceDetails!=null && esxPerformanceDetails.cpucoreDetails.size() > 0 ) {
			hostDetails.append("<--table CPU Utilization of Cores starts-->\n");
			hostDetails.append("Core Name"+CREDENTIAL_SEPERATOR+"CPU Utilization"+CREDENTIAL_SEPERATOR+"CPU Idle Time\n");                                  
			for (Map.Entry<String, CPUMetrics> cpuDetails : esxPerformanceDetails.cpucoreDetails.entrySet()) {
				hostDetails.append(cpuDetails.getValue().getCoreName()+CREDENTIAL_SEPERATOR+cpuDetails.getValue().getCpuUtilization()+CREDENTIAL_SEPERATOR+cpuDetails.getValue().getCpuIdleTime()+"\n");
			}
			hostDetails.append("<--table CPU Utilization of Cores ends-->\n");
		}  
	}

	/**
	 * This method holds the ESX cpu related metrics values 
	 * @param resourceName
	 * @param totalSampleValues
	 * @param metricName
	 */
	private void updateCPUMetrics(String resourceName, long totalSampleValues, String metricName) {
		CPUMetrics cpuMetrics = esxPerformanceDetails.cpucoreDetails.get(resourceName);
		if(cpuMetrics == null) {
			// Core names carry a CPU prefix: instance "3" is shown as CPU3.
			cpuMetrics = new CPUMetrics("CPU"+resourceName);
		}
		updateCPUMetricsObject(cpuMetrics,metricName,totalSampleValues);
		esxPerformanceDetails.cpucoreDetails.put(resourceName, cpuMetrics);
	}

	/**
	 * This method update the metrics on CPU Metrics Object
	 * @param cpuMetrics
	 * @param metricName
	 * @param totalSampleValues
	 */
	private void updateCPUMetricsObject(CPUMetrics cpuMetrics, String metricName, long totalSampleValues) {
		// Any metric other than cpu.usage.AVERAGE is stored as idle time.
		if(metricName.equals("cpu.usage.AVERAGE")) {
			cpuMetrics.setCpuUtilization(totalSampleValues);
		}
		else {
			cpuMetrics.setCpuIdleTime(totalSampleValues);
		}	 	
	}

	/**
	 * This method update the metrics on Network Metrics Object
	 * @param networkMetrics
	 * @param metricName
	 * @param totalSampleValues
	 */
	private void updateNetworkMetricsObject(NetworkMetrics networkMetrics, String metricName, long totalSampleValues) {

		// Unmatched metric names leave the object unchanged.
		switch(metricName)
		{
		case  "net.received.AVERAGE":
			networkMetrics.setDataReceivedRate(totalSampleValues);
			break;
		case "net.transmitted.AVERAGE":
			networkMetrics.setDataTransmittedRate(totalSampleValues);
			break;
		case "net.packetsRx.SUMMATION" :
			networkMetrics.setPacketsReceivedRate(totalSampleValues);
			break;					 
		case "net.packetsTx.SUMMATION":
			networkMetrics.setPacketstransmittedRate(totalSampleValues);
			break;                 
		}	
	}

	/**
	 * This method update the metrics on Disk Metrics Object
	 * @param diskMetrics
	 * @param metricName
	 * @param totalSampleValues
	 */
	private void updateDiskMetricsObject(DiskMetrics diskMetrics, String metricName, long totalSampleValues) {

		// Maps the eight disk counters to their fields; others are ignored.
		switch(metricName)
		{
		case "disk.read.AVERAGE" :
			diskMetrics.setReadRate(totalSampleValues);
			break;
		case "disk.write.AVERAGE":
			diskMetrics.setWriteRate(totalSampleValues);
			break;
		case "disk.numberRead.SUMMATION":
			diskMetrics.setReadCount(totalSampleValues);
			break;
		case "disk.numberWrite.SUMMATION":
			diskMetrics.setWriteCount(totalSampleValues);
			break;
		case "disk.totalReadLatency.AVERAGE":
			diskMetrics.setReadLatency(totalSampleValues);
			break;
		case "disk.totalWriteLatency.AVERAGE":
			diskMetrics.setWriteLatency(totalSampleValues);
			break;
		case "disk.commandsAborted.SUMMATION":
			diskMetrics.setCommandsAborted(totalSampleValues);
			break;
		case "disk.busResets.SUMMATION" :
			diskMetrics.setBusResets(totalSampleValues);
			break;
		}
	}

	/**
	 * This method update the gathered information in the Text Format and return the text format string to the polling framework
	 * which later gets converted as xml formart
	 */
	private void updateReturnString() {
		ThreadLocalLogger.log(new StringBuilder().append("Initiating return string"));

		String hostDetailsStr = hostDetails.toString();
		String datastoreStr = datastore.toString();
		String nicsStr = nics.toString();
		String diskUtilizationStr = diskUtilization.toString();

		// The order is host details, datastore, NICs, disk, then esxData. A buffer that fails
		// isValidTableData is dropped entirely, not truncated.
		esxReturnString = (isValidTableData(hostDetailsStr) ? hostDetailsStr : "") +
			(isValidTableData(datastoreStr) ? datastoreStr : "") +
			(isValidTableData(nicsStr) ? nicsStr : "") +
			(isValidTableData(diskUtilizationStr) ? diskUtilizationStr : "") +
			esxData.toString();
	}

	/**
	 * This method validate the gathered table data and return the boolean value
	 * @param tableData
	 * @return
	 */
	public static boolean isValidTableData(String tableData) {
		try {
			String STARTS = "starts-->";
			String ENDS =  "ends-->";

			// Text with no start marker is plain key=value data and counts as valid. Otherwise one
			// end marker anywhere is enough; the markers are not counted or paired.
			if(tableData.indexOf(STARTS) == -1) {
				return true;
			} else if(tableData.indexOf(ENDS) != -1) {
				return true;
			}
			else {
				ThreadLocalLogger.log("Invalid TableData found. Data="+tableData);
				return false;
			}
		}catch(Exception e) {
			// A null argument throws inside the try and is reported as invalid.
			ThreadLocalLogger.log("Issue isValidTableData", e);
			return false;
		}
	}

	/**
	 * This method creates the credential by fetches the required attribute like HostName,port,username , password etc.. from config object
	 * @param config
	 * @return
	 */
	private VMWareCredential createCredentialObject(Hashtable config) {
		// hostName is what searchESXObject looks for, even when the credential targets vCenter.
		hostName = (String)config.get("HostName");
		String wmsVMAutoDiscovery=null;
		if(config.containsKey("vcenterHostName"))
		{
			vcenterHostName = (String)config.get("vcenterHostName");
			isVcenterBasedPolling = true;
			
		}
		if (config.containsKey("VMDiscovery")) {
			wmsVMAutoDiscovery = (String) config.get("VMDiscovery");
		}
		// Case-sensitive: only the exact string "true" turns on VM auto discovery.
		if(wmsVMAutoDiscovery!=null && wmsVMAutoDiscovery.equals("true")) {
			vmautoDiscovery = Boolean.TRUE;
		}
		String port =(String) config.get("Port");
		String userName = (String)config.get("UserName");
		String password = (String)config.get("Password");
		String midValue = (String)config.get("mid");
		Object pollinterval = config.get("pollinterval");
		String mtype=(String)config.get("mt");
		
		// The Base64 value is used only when Password is missing or empty.
		if(password == null || password.equals("")){
			//Support for base64 encoded password	
				Object base64encodedPasswordObject = config.get("passwordBase64Encoded");
				if(base64encodedPasswordObject != null)
				{
					// Decoded bytes become a String with the platform default charset.
					password = new String(Base64.decodeBase64(base64encodedPasswordObject.toString()));
					ThreadLocalLogger.log(new StringBuilder().append("Decoding password : "));
				}
		}
		ThreadLocalLogger.log(new StringBuilder().append("hostname=").append(hostName).append(" port=").append(port).append(" username=").append(userName).append(" pollinterval=").append(pollinterval).append(", vcenterHost=").append(vcenterHostName).append(", password length=").append(password.length()));
		// The vCenter host wins when present; the final flag marks it as a vCenter credential,
		// which searchESXObject reads back through isVCenterCredential.
		if(vcenterHostName != null){
			return VMWareCredential.getCredential(vcenterHostName, Integer.parseInt(port), userName, password,true);
		}
		else{
			return VMWareCredential.getCredential(hostName, Integer.parseInt(port), userName, password,false);
		}
	}

	/**
	 * This method calculate the count of branch child resource and add them to the argProp Properties
	 * @param argProp
	 */
	private void addChildResourceAttributesCount(Properties argProp) {
		 try {
			 JSONObject childResourcesCount = new JSONObject();
			 // Splitting the header on the literal pipe gives 10, matching the ten values of each
			 // VM row; the property is set as {"VirtualMachine":10}.
			 childResourcesCount.put(VIRTUALMACHINE_XML_NAME, VIRTUALMACHINE_DISCOVERY_FORMAT.split("\\|").length);
			 argProp.setProperty("childResourceCount",childResourcesCount.toString());
		 }
		 catch(Exception e) {
			 ThreadLocalLogger.log(new StringBuilder().append("Issue while adding childResource Attribute count : ").append(Util.getStackTrace(e)));
		 }		
	 }
	
	/**
	 * This method fetch the Virtual Machine details and hold the vm details in string buffer format
	 */
	private void checkAndUpdateVMDetails() {
		try {
			long currentTime = System.currentTimeMillis();

			// The first call for a monitor only records the time, with no list. After more than 24
			// hours the list and time are written and the clock resets; a host first seen at T
			// reports at the first run after T+24h.
			String monitorKey = (String) config.get("mid");
			Long lastUpdatedTime = HOST_MONITORKEY_VS_LAST_UPDATED_TIME_MAP.get(monitorKey);
			if (lastUpdatedTime == null) {
				HOST_MONITORKEY_VS_LAST_UPDATED_TIME_MAP.put(monitorKey, currentTime);
			} else if (currentTime - lastUpdatedTime > VIRTUALMACHINE_UPDATE_FREQUENCY) {
				lastUpdatedTime = currentTime;
				HOST_MONITORKEY_VS_LAST_UPDATED_TIME_MAP.put(monitorKey, currentTime);
				// A JSON object keyed by VM name, built by updateVMInfoInJSON.
				esxData.append("current_vm_list="+updateVirtualMachineInformation(true)+"\n");
				esxData.append("vmUpdatedTime="+lastUpdatedTime+"\n");
			}
		} catch (Exception e) {
			EUMLog.log(module,"Exception: VMWareESXDataCollector Failed to fetch VM Details");
			e.printStackTrace();
		}
	}

	/**
	 * This method formats the virtual machine details to JSON format
	 * @param clusterList
	 * @param vmData
	 */
	private void updateVMInfoInJSON(List<ObjectContent> clusterList , JSONObject vmData) {
		// Entries are keyed by VM name, so VMs sharing a name overwrite each other; missing IP or
		// guest host name becomes "none".
		for (ObjectContent currentVM : clusterList) {
			JSONObject vm = new JSONObject();
			vm.put("name",ObjectUtils.getPropertyObject(currentVM, "name"));
			vm.put("uuid",ObjectUtils.getPropertyObject(currentVM, "summary.config.uuid"));
			GuestInfo vmGuestInfo = (GuestInfo) ObjectUtils.getPropertyObject(currentVM, "guest");

			if(vmGuestInfo!=null && vmGuestInfo.getIpAddress()!=null) {
				vm.put("ipaddress",vmGuestInfo.getIpAddress());
			}
			else {
				vm.put("ipaddress","none");
			}

			if(vmGuestInfo != null && vmGuestInfo.getHostName() != null) {
				vm.put("hostname",vmGuestInfo.getHostName());
			}
			else {
				vm.put("hostname","none");
			}
			
			vmData.put(ObjectUtils.getPropertyObject(currentVM, "name").toString(),vm);
		}
	}
	
	/**
	 * This method decides whether the vm metrics needs to be fetched or not.
	 * They are fetched when VM auto discovery is enabled or the periodic VM list update is due.
	 */
	private boolean shouldVMMetricsBeFetched(){
		// Reads the same static map that checkAndUpdateVMDetails updates. searchESXObject calls
		// this before that update, so the run that reports the VM list also requests VM
		// properties.
		if(vmautoDiscovery){
			return true;
		}
		
		long currentTime = System.currentTimeMillis();
		String monitorKey = (String) config.get("mid");
		Long lastUpdatedTime = HOST_MONITORKEY_VS_LAST_UPDATED_TIME_MAP.get(monitorKey);
		// No recorded time gives false, so a monitor's first run neither fetches VM data nor
		// reports a list.
		if (lastUpdatedTime != null && ((currentTime - lastUpdatedTime) > VIRTUALMACHINE_UPDATE_FREQUENCY)) {
			return true;
		}
		return false;
	}
	
}
