/*
 * Collects one VMware datastore's data through the vSphere SDK and returns it as properties
 * converted from text to XML. The public entry parses the config and then tries each credential in
 * turn. For each one it borrows a pooled connection, finds the datastore object by cached
 * reference or by name, and reads its summary and capability values. Unless uptime mode is on, it
 * also gathers per-VM space use, per-VM performance counters and VMFS extents. Helpers share the
 * dsMetricsFetched property set and the datastoreMetric accumulator, so the search must fill the
 * property set before any parse step reads it.
 */
package com.talrazo.poller.vmware.datastore;

import com.google.common.collect.Lists;
import com.manageengine.eum.agent.dcframework.dcinterfaces.DiscoveryInterface;
import com.manageengine.eum.datacollection.logger.ThreadLocalLogger;
import com.manageengine.eum.util.DataFormatConvertor;
import com.manageengine.eum.util.TextToXMLParser;
import com.manageengine.eum.vservers.datastore.DatastoreUtil;
import com.manageengine.eum.vservers.datastore.datacollection.DatastoreDCConfig;
import com.manageengine.eum.vservers.datastore.datacollection.DatastoreLUNMetrics;
import com.manageengine.eum.vservers.datastore.datacollection.DatastoreMetricFormatter;
import com.manageengine.eum.vservers.util.MathUtil;
import com.manageengine.eum.vservers.vmware.credential.VMWareCredential;
import com.talrazo.poller.vmware.connection.VMwareConnection;
import com.talrazo.poller.vmware.connection.VMwareConnectionHolder;
import com.talrazo.poller.vmware.connection.VMwareConnectionInfo;
import com.talrazo.poller.vmware.connection.utils.ObjectUtils;
import com.talrazo.poller.vmware.util.VMwareSDKDataCollectionConstants;
import com.talrazo.poller.vmware.util.VMwareUtil;
import com.sun.xml.ws.fault.ServerSOAPFaultException;
import com.vmware.vim25.ArrayOfManagedObjectReference;
import com.vmware.vim25.ArrayOfPerfCounterInfo;
import com.vmware.vim25.ArrayOfVirtualMachineUsageOnDatastore;
import com.vmware.vim25.DatastoreCapability;
import com.vmware.vim25.DatastoreInfo;
import com.vmware.vim25.DatastoreSummaryMaintenanceModeState;
import com.vmware.vim25.DynamicProperty;
import com.vmware.vim25.FileFaultFaultMsg;
import com.vmware.vim25.HostScsiDiskPartition;
import com.vmware.vim25.HostVmfsVolume;
import com.vmware.vim25.InvalidDatastoreFaultMsg;
import com.vmware.vim25.InvalidPropertyFaultMsg;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.ObjectContent;
import com.vmware.vim25.ObjectSpec;
import com.vmware.vim25.PerfCounterInfo;
import com.vmware.vim25.PerfEntityMetricBase;
import com.vmware.vim25.PerfEntityMetricCSV;
import com.vmware.vim25.PerfMetricId;
import com.vmware.vim25.PerfMetricSeriesCSV;
import com.vmware.vim25.PerfQuerySpec;
import com.vmware.vim25.PropertyFilterSpec;
import com.vmware.vim25.PropertySpec;
import com.vmware.vim25.RetrieveOptions;
import com.vmware.vim25.RetrieveResult;
import com.vmware.vim25.RuntimeFaultFaultMsg;
import com.vmware.vim25.VimPortType;
import com.vmware.vim25.VirtualMachineUsageOnDatastore;
import com.vmware.vim25.VmfsDatastoreInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fields are written during a run and never cleared, so a second call on the same instance starts
 * from the state the earlier run left behind.
 */
public class DatastoreVMwareSDKDataCollector implements DiscoveryInterface {

	/**
	 * Set to true only when entry is through discover; the formatter receives it to choose its
	 * output form.
	 */
	private boolean isDiscovery;
	private static final String HOSTNAME = "hostname";
	private static final String USERNAME = "username";
	private static final String PASSWORD = "password";
	private static final String PORT = "port";
	private static final String MONITOR_TYPE = "monitortype";
	public static final String DATASTORE_ENTITY_NAME = "Datastore";
	/**
	 * Property set of the datastore found for the current credential. The metadata, VM and LUN
	 * helpers all read it, so it must be assigned before they run.
	 */
	ObjectContent dsMetricsFetched = null;

	/**
	 * Accumulates results across every credential tried, and is what the formatter turns into
	 * text.
	 */
	DatastoreSDKMetrics datastoreMetric = new DatastoreSDKMetrics();
	/**
	 * UUIDs of VMs already recorded. It stops the same VM being added twice when it appears in
	 * several batches or is reached through several credentials.
	 */
	Set<String> dataCollectVirtualMachines = new HashSet();
	Set<String> snapshotRecordsFromServer = new HashSet();

	/**
	 * Filled from the datastore's "browser" property when full, non-uptime collection runs.
	 */
	ManagedObjectReference hostMorReference;
	/**
	 * Datastore reference, taken from the config when present and otherwise found by name. After a
	 * name search it is written back into the config under "mor".
	 */
	ManagedObjectReference managedObject = null;
	private Hashtable<String, Object> config = new Hashtable();
	private boolean isUptime = false;
	/**
	 * Set when the connection pool reports that this data collection should be ignored, or when a
	 * SOAP or state fault occurs. The result map then carries "IDC" = "1".
	 */
	private boolean ignoreDC = false;
	/**
	 * Matches names ending in "-0000", then two or more digits, any one character and "vmdk", for
	 * example "disk-000012.vmdk".
	 */
	private static final String SNAPSHOT_VMDK_FILE_REGEX = ".*-0000[0-9][0-9]+.vmdk";


	/**
	 * Same path as scheduled collection, except that the formatter is told this is discovery.
	 */
	@Override
	public HashMap discover(Hashtable props) {
		isDiscovery = true;
		return startDatacollection(props);
	}

	/**
	 * Runs the whole collection and converts the formatted metrics to XML. Any exception becomes
	 * STATUS=FAILED with the message and the exception object. The ignore flag is added
	 * afterwards, so it appears on success and on failure alike.
	 */
	public HashMap startDatacollection(Hashtable props) {
		HashMap map = new HashMap();
		try {
			this.config = props;
            // A null reference here sends the search down the find-by-name path.
            this.managedObject = VMwareUtil.fetchMorFromConfig (props); //get the managed object from the properties if available
			DatastoreDCConfig configInstance = DatastoreDCConfig.parse(props);
			this.isUptime = configInstance.isUptimeMonitor();
			ThreadLocalLogger.log(new StringBuilder().append("uptime: ").append(this.isUptime));
			startDatacollection(configInstance);
			DatastoreSDKMetricFormatter datstoreMetricFormatter = new DatastoreSDKMetricFormatter(datastoreMetric,
					configInstance);
			String datastoreMetricAsString = datstoreMetricFormatter.format(this.isDiscovery);
			// The converter gets every original config entry plus the source text and the
			// text-to-XML format settings, so config keys reach the output properties as well.
			Properties xmlParsingProperties = new Properties();
			xmlParsingProperties.putAll(props);
			DataFormatConvertor dfc = new TextToXMLParser();
			xmlParsingProperties.setProperty("SourceFormat", "text");
			xmlParsingProperties.setProperty("TargetFormat", "xml");
			xmlParsingProperties.setProperty("SourceData", datastoreMetricAsString);
			addChildResourceAttributesCount(xmlParsingProperties);
			Properties resultProp = dfc.convertData(xmlParsingProperties);
			map.putAll(resultProp);
		} catch (Exception e) {
			e.printStackTrace();
			map.put("STATUS", "FAILED");
			map.put("ErrorMessage", e.getMessage());
			map.put("Exception", e);
		}
		if (this.ignoreDC) {
			ThreadLocalLogger.log(new StringBuilder().append("Dc Ignored"));
			map.put("IDC", "1");
		}
		ThreadLocalLogger.log(new StringBuilder().append("availability : ").append(this.datastoreMetric.getDataavailability()));
		return map;
	}

	/**
	 * Tries credentials in config order. An exception for one credential is logged and the loop
	 * moves on to the next. A datastore that is found but not accessible ends the whole loop at
	 * once. A successful credential ends the loop only when its monitor type is "VCENTER"; other
	 * types keep going, and VMs already seen are skipped by UUID.
	 */
	private void startDatacollection(DatastoreDCConfig configInstance) throws JSONException {
		boolean datastoreMetadataCollected = false;
		// Stays true after the first successful LUN read, so extents are added only once even when
		// several credentials succeed.
		boolean datastoreLunDataCollected = false;
		Set<String> childIdsFromProperties = new HashSet();
		DatastoreUtil.getSnapshotRecordFromChildIds(configInstance.getChildIds());
		JSONArray credentials = configInstance.getCredentials();
		ThreadLocalLogger.log(new StringBuilder().append("total credentials : ").append(credentials.length()));
		for (int i = 0; i < credentials.length(); i++) {
			JSONObject credential = credentials.getJSONObject(i);

			String esxHostAddress = credential.getString("hostname");
			String port = credential.getString("port");
			String userName = credential.getString("username");
			String password = credential.getString("password");
			String monitorType = credential.getString("monitortype");

			String vcenterHostName = null;
			String serviceInstanceIPAddress = esxHostAddress;
			VMWareCredential vmwareCredential = null;
			// A credential carrying "vcenterHostName" connects to that vCenter and is flagged as a
			// vCenter credential. Otherwise it connects straight to the ESX host address.
			if (credential.has("vcenterHostName")) {
				serviceInstanceIPAddress = credential.getString("vcenterHostName");
				vcenterHostName = serviceInstanceIPAddress;
				vmwareCredential = VMWareCredential.getCredential(vcenterHostName, Integer.parseInt(port), userName,
						password, true);
			} else {
				vmwareCredential = VMWareCredential.getCredential(esxHostAddress, Integer.parseInt(port), userName,
						password, false);

			}
			ThreadLocalLogger.log(new StringBuilder().append("current credential =").append(esxHostAddress).append("-").append(serviceInstanceIPAddress));
			VMwareConnectionInfo connectionInformation = null;
			// leaving this block early goes on to the vcenter check below
			fetchAttempt: try {
				long startTime = System.currentTimeMillis();
				connectionInformation = VMwareConnectionHolder.getInstance().getConnection(vmwareCredential);
				ThreadLocalLogger.log(new StringBuilder().append("[VMWARE-CONNECTION-DC] Time to fetch connection from the pool : ").append(System.currentTimeMillis() - startTime).append(" ms [CURRENT-CREDENTIAL :").append(vmwareCredential));
				// A failed pooled connection throws here. The outer catch logs it and the next
				// credential is tried, with the pool's ignore flag already copied.
				if (connectionInformation.isConnectionFailed()) {
					this.ignoreDC = connectionInformation.isIgnoreDC();
					throw new Exception("Cannot able to get connection error :" + connectionInformation.getErrorCode() + " ignore dc :" + connectionInformation.isIgnoreDC());
				}
				startTime = System.currentTimeMillis();
				// May rethrow SOAP or state faults after marking the connection invalid. Other
				// failures come back as null.
				this.dsMetricsFetched = searchDatastoreObject(connectionInformation, datastoreMetadataCollected,
						vmwareCredential, configInstance);

				ThreadLocalLogger.log(new StringBuilder().append("Time to fetch properties : ")
						.append(System.currentTimeMillis() - startTime).append(" ms"));
				// A datastore that was not found skips the parse steps for this credential but
				// still reaches the vCenter check below.
				if (this.dsMetricsFetched == null) {
					break fetchAttempt;
				}
				parseDatastoreMetaInformation(monitorType);
				if (this.datastoreMetric.isDatastoreAccessiable()) {
					// Uptime runs stop after accessibility. They never set the browser reference
					// and never gather VM or LUN data.
					if (!this.isUptime) {
						this.hostMorReference = ((ManagedObjectReference) ObjectUtils
								.getPropertyObject(this.dsMetricsFetched, "browser"));
						parseVirtualMachineInformation(connectionInformation.getConnection(), esxHostAddress);
						if (!datastoreLunDataCollected) {
							try {
								fetchLunInformation();
								datastoreLunDataCollected = true;
							} catch (Exception e) {
								ThreadLocalLogger.log("Exception in getting LUN information", e);
							}
						}
					}
					// Availability is set only on this path, and the vCenter break below depends
					// on it.
					this.datastoreMetric.setDataavailability(1);
					ThreadLocalLogger.log(new StringBuilder().append("found data so breaking after iteration : ").append(i));
					break fetchAttempt;
				}
				ThreadLocalLogger.log(new StringBuilder().append("Datastore is not accessiable so breaking from loop"));
				// An inaccessible datastore stops the credential loop entirely, so later
				// credentials are never tried and availability stays unset.
				return;
			} catch (Exception e) {
				ThreadLocalLogger.log("Exception fetching datastore info : ", e);
			} finally {
				VMwareConnectionHolder.getInstance().surrenderConnection(connectionInformation);
				ThreadLocalLogger.log(new StringBuilder().append("Connection surrendered"));
			}

			// After data is found through a vCenter credential, no further credentials are used.
			if ((this.datastoreMetric.getDataavailability() == 1) && ("VCENTER".equals(monitorType))) {
				ThreadLocalLogger.log(new StringBuilder()
						.append("Found a vcenter credential so breaking from credential loop"));

				break;
			}
		}
	}

	/**
	 * Only VMFS datastores have extents to report. Every other info type adds nothing. Each disk
	 * partition in the VMFS volume becomes one LUN entry holding its disk name and partition
	 * number.
	 */
	private void fetchLunInformation() {
		DatastoreInfo datastoreInfo = ((DatastoreInfo) ObjectUtils.getPropertyObject(this.dsMetricsFetched, "info"));
		if ((datastoreInfo instanceof VmfsDatastoreInfo)) {
			VmfsDatastoreInfo vmfsDatastorInformation = (VmfsDatastoreInfo) datastoreInfo;
			HostVmfsVolume hostVmfsVolume = vmfsDatastorInformation.getVmfs();
			for (HostScsiDiskPartition diskPartition : hostVmfsVolume.getExtent()) {
				String lunName = diskPartition.getDiskName();
				DatastoreLUNMetrics datastoreLunMetric = new DatastoreLUNMetrics();
				datastoreLunMetric.setLunName(lunName);
				datastoreLunMetric.setPartitionNumber(diskPartition.getPartition());
				this.datastoreMetric.addDatastoreLUNMetric(datastoreLunMetric);
			}
		}
	}

	/**
	 * Reads the datastore's VM list and fetches VM properties in batches of 50. For example, 120
	 * VMs give batches of 50, 50 and 20. Any failure is logged and ends VM collection without
	 * affecting datastore-level data.
	 */
	private void parseVirtualMachineInformation(VMwareConnection connection, String esxHostName) {
		long startTime = System.currentTimeMillis();
		try {
			ArrayOfManagedObjectReference associatedVMMOReferences = (ArrayOfManagedObjectReference) ObjectUtils
					.getPropertyObject(this.dsMetricsFetched, "vm");
			if (associatedVMMOReferences != null) {
				List<ManagedObjectReference> overAllVMMangedObjects = associatedVMMOReferences
						.getManagedObjectReference();
				if (overAllVMMangedObjects != null) {
					List<List<ManagedObjectReference>> subLists = Lists.partition(overAllVMMangedObjects, 50);

					for (List<ManagedObjectReference> vms : subLists) {
						List<ObjectContent> virtualMachineData = connection.fetchMetrics(vms, new String[] { "name",
								"summary.config.uuid", "snapshot.rootSnapshotList", "snapshot.currentSnapshot",
								"runtime.host", "layout", "storage.perDatastoreUsage" });
						Map<String, Map<String, Double>> vmLatenceis = new HashMap();
						try {
							// The latency query covers every VM on the datastore, not just this
							// batch, so each batch's lookups are served from a map keyed by
							// reference value. If the query fails, the empty map is used and
							// latency fields stay unset.
							vmLatenceis = fetchLatenciesInformation(connection, overAllVMMangedObjects);
						} catch (Exception e) {
							ThreadLocalLogger.log("Exception while fetching latency information : ", e);
						}
						fetchVirtualMachineInformation(virtualMachineData, vms, vmLatenceis, esxHostName);
					}
				}
			}
		} catch (Exception e) {
			ThreadLocalLogger.log("Exception while fetching VM details : ", e);
		} finally {
			ThreadLocalLogger.log(new StringBuilder().append("Time to fetch virtual machine info : ").append(System.currentTimeMillis() - startTime).append(" ms"));
		}
	}

	/**
	 * Pairs each fetched property set with the reference at the same index, so fetchMetrics must
	 * return results in the order of vms. A VM is measured only the first time its UUID is seen.
	 */
	private void fetchVirtualMachineInformation(List<ObjectContent> associatedVMList,
			List<ManagedObjectReference> vms, Map<String, Map<String, Double>> vmLatenceis, String esxHostName)
			throws FileFaultFaultMsg, InvalidDatastoreFaultMsg, RuntimeFaultFaultMsg, InterruptedException {
		for (int j = 0; j < associatedVMList.size(); j++) {
			ObjectContent currentVM = associatedVMList.get(j);
			DatastoreSDKVirtualMachineMetrics datastoreVMMetric = new DatastoreSDKVirtualMachineMetrics();
			datastoreVMMetric.setMor(vms.get(j));
			datastoreVMMetric
					.setUuid((String) ObjectUtils.getPropertyObject(currentVM, "summary.config.uuid"));
			datastoreVMMetric.setVmName((String) ObjectUtils.getPropertyObject(currentVM, "name"));
			if (!this.dataCollectVirtualMachines.contains(datastoreVMMetric.getUuid())) {
				this.dataCollectVirtualMachines.add(datastoreVMMetric.getUuid());
				updateSpaceMetrics(currentVM, datastoreVMMetric, esxHostName);
				updateLatencies(datastoreVMMetric, vms.get(j).getValue(), vmLatenceis);
			}

		}
	}

	/**
	 * Looks up the VM's counters by reference value. A missing VM or counter throws inside the try
	 * and is logged. Any setters that ran before that point keep their values, and the rest stay
	 * unset.
	 */
	private void updateLatencies(DatastoreSDKVirtualMachineMetrics datastoreVMMetric, String string,
			Map<String, Map<String, Double>> vmLatenceis) {
		try {
			Map<String, Double> currentVMLatenceis = vmLatenceis.get(string);
			datastoreVMMetric.setReadLatency(currentVMLatenceis.get("datastore.totalReadLatency.AVERAGE").doubleValue());
			datastoreVMMetric.setWriteLatency(currentVMLatenceis.get("datastore.totalWriteLatency.AVERAGE").doubleValue());
			datastoreVMMetric.setReadRate(currentVMLatenceis.get("datastore.read.AVERAGE").doubleValue());
			datastoreVMMetric.setWriteRate(currentVMLatenceis.get("datastore.write.AVERAGE").doubleValue());
			datastoreVMMetric
					.setReadRequestsPerSecond(currentVMLatenceis.get("datastore.numberReadAveraged.AVERAGE").doubleValue());
			datastoreVMMetric
					.setWriteRequestsPerSecond(currentVMLatenceis.get("datastore.numberWriteAveraged.AVERAGE").doubleValue());

		} catch (Exception e) {
			ThreadLocalLogger.log("Issue in datastore latencies", e, true);

		}
	}

	/**
	 * First reads the PerformanceManager's perfCounter list and indexes it both ways: by id, and
	 * by "group.name.ROLLUP" names such as "datastore.totalReadLatency.AVERAGE". It then queries
	 * one CSV sample per VM for the configured latency counters and averages each series. The
	 * result is keyed by VM reference value and then by counter name.
	 */
	private Map<String, Map<String, Double>> fetchLatenciesInformation(VMwareConnection connection,
			List<ManagedObjectReference> overAllVMMangedObjects) throws RuntimeFaultFaultMsg {
		List<PerfCounterInfo> perfCounters = new ArrayList();
		HashMap<Integer, PerfCounterInfo> countersInfoMap = new HashMap();
		HashMap<String, Integer> countersIdMap = new HashMap();
		ManagedObjectReference perfManagerMOR = connection.getServiceContent().getPerfManager();
		Map<String, Map<String, Double>> vmNameLatenciesMap = new HashMap();
		VimPortType port = connection.getVimPort();
		ObjectSpec oSpec = new ObjectSpec();
		oSpec.setObj(perfManagerMOR);

		PropertySpec pSpec = new PropertySpec();
		pSpec.setType("PerformanceManager");
		pSpec.getPathSet().add("perfCounter");

		PropertyFilterSpec fSpec = new PropertyFilterSpec();
		fSpec.getObjectSet().add(oSpec);
		fSpec.getPropSet().add(pSpec);

		List<PropertyFilterSpec> fSpecList = new ArrayList();
		fSpecList.add(fSpec);

		RetrieveOptions ro = new RetrieveOptions();
		RetrieveResult props = null;
		try {
			// If property retrieval faults, props stays null and the counter list stays empty.
			props = port.retrievePropertiesEx(connection.getPropertyCollector(), fSpecList, ro);
		} catch (InvalidPropertyFaultMsg | RuntimeFaultFaultMsg e) {
		}
		new ArrayList();
		if (props != null) {
			for (ObjectContent oc : props.getObjects()) {
				List<DynamicProperty> dps = oc.getPropSet();
				if (dps != null) {
					for (DynamicProperty dp : dps) {
						perfCounters = ((ArrayOfPerfCounterInfo) dp.getVal()).getPerfCounterInfo();
					}
				}
			}
		}
		// Later counters with the same full name overwrite earlier ones in the name-to-id map.
		for (PerfCounterInfo perfCounter : perfCounters) {
			Integer counterId = Integer.valueOf(perfCounter.getKey());
			countersInfoMap.put(counterId, perfCounter);

			String counterGroup = perfCounter.getGroupInfo().getKey();
			String counterName = perfCounter.getNameInfo().getKey();
			String counterRollupType = perfCounter.getRollupType().toString();
			String fullCounterName = counterGroup + "." + counterName + "." + counterRollupType;

			countersIdMap.put(fullCounterName, counterId);
		}
		List<PerfMetricId> perfMetricIds = new ArrayList();
		for (int i = 0; i < VMwareSDKDataCollectionConstants.Datastore.DS_VM_LATENCY_METRICS.length; i++) {
			PerfMetricId metricId = new PerfMetricId();

			// A configured metric name missing from the server's counters unboxes null and throws,
			// which ends this method. The caller then falls back to an empty map.
			metricId.setCounterId(countersIdMap.get(VMwareSDKDataCollectionConstants.Datastore.DS_VM_LATENCY_METRICS[i]).intValue());
			// "*" asks for every instance of each counter.
			metricId.setInstance("*");

			perfMetricIds.add(metricId);
		}

		// Every entity uses interval id 20 and is limited to one sample per metric.
		int intervalId = 20;
		List<PerfQuerySpec> pqsList = new ArrayList();
		for (ManagedObjectReference mor : overAllVMMangedObjects) {
			PerfQuerySpec querySpecification = new PerfQuerySpec();
			querySpecification.setEntity(mor);
			querySpecification.setIntervalId(intervalId);
			querySpecification.setFormat("csv");
			querySpecification.getMetricId().addAll(perfMetricIds);
			querySpecification.setMaxSample(Integer.valueOf(1));
			pqsList.add(querySpecification);
		}

		List<PerfEntityMetricBase> retrievedStats = port.queryPerf(perfManagerMOR, pqsList);
		for (PerfEntityMetricBase singleEntityPerfStats : retrievedStats) {
			String currentVMMOR = singleEntityPerfStats.getEntity().getValue();
			// The cast holds because each query spec asks for the "csv" format.
			PerfEntityMetricCSV entityStatsCsv = (PerfEntityMetricCSV) singleEntityPerfStats;
			List<PerfMetricSeriesCSV> metricsValues = entityStatsCsv.getValue();
			entityStatsCsv.getSampleInfoCSV();
			Map<String, Double> vmLatenciesMap = new HashMap();
			for (PerfMetricSeriesCSV csv : metricsValues) {
				PerfCounterInfo pci = countersInfoMap.get(Integer.valueOf(csv.getId().getCounterId()));
				String metricKey = pci.getGroupInfo().getKey() + "." + pci.getNameInfo().getKey() + "."
						+ pci.getRollupType();

				// Averages the comma-separated samples; "10,20,30" gives 60 / 3 = 20.0. The
				// cpu.usage and mem.usage averages are then divided by 100, so 5000 becomes 50.0.
				// Other "mem." counters are divided by 1024.
				String[] individualValues = csv.getValue().split(",");
				List<Long> dataSamples = (List) Stream.of(individualValues).map(Long::valueOf).collect(Collectors.toList());
				Double totalSampleValues = Double.valueOf(0.0D);
				for (Long currentValue : dataSamples) {
					totalSampleValues = Double.valueOf(totalSampleValues.doubleValue() + currentValue.longValue());
				}
				totalSampleValues = Double.valueOf(totalSampleValues.doubleValue() / dataSamples.size());
				if (("cpu.usage.AVERAGE".equals(metricKey)) || ("mem.usage.AVERAGE".equals(metricKey))) {
					totalSampleValues = Double.valueOf(totalSampleValues.doubleValue() / 100.0D);
				} else if (metricKey.startsWith("mem.")) {
					totalSampleValues = Double.valueOf(totalSampleValues.doubleValue() / 1024.0D);
				}
				// When a counter returns several instance series, each one overwrites the same
				// key, so only the last series in the response is kept.
				vmLatenciesMap.put(metricKey, totalSampleValues);

				vmNameLatenciesMap.put(currentVMMOR, vmLatenciesMap);
			}
			vmNameLatenciesMap.put(currentVMMOR, vmLatenciesMap);
		}
		return vmNameLatenciesMap;
	}

	/**
	 * Sums committed plus uncommitted bytes as allotted space, and committed bytes as occupied
	 * space, over every entry in the VM's perDatastoreUsage. For example, 2 GiB committed and 3
	 * GiB uncommitted give allotted 5, occupied 2 and available 3. Without usage data those
	 * figures stay at their defaults.
	 */
	private void updateSpaceMetrics(ObjectContent currentVM, DatastoreSDKVirtualMachineMetrics datastoreVMMetric,
			String esxHostname) throws FileFaultFaultMsg, InvalidDatastoreFaultMsg, RuntimeFaultFaultMsg {
		ArrayOfVirtualMachineUsageOnDatastore vmPerStoreUsage = null;
		Set<String> currentVMFileBackings = new HashSet();
		Set<String> currentVMSnapshotBackings = new HashSet();
		Map<String, Double> committedBasedOnTypes = new HashMap();
		Map<String, Double> spaceOccupiedBasedOnTypes = new HashMap();
		if (ObjectUtils.getPropertyObject(currentVM, "storage.perDatastoreUsage") != null) {
			vmPerStoreUsage = (ArrayOfVirtualMachineUsageOnDatastore) ObjectUtils
					.getPropertyObject(currentVM, "storage.perDatastoreUsage");
		}
		if (vmPerStoreUsage != null) {
			for (VirtualMachineUsageOnDatastore vmusage : vmPerStoreUsage.getVirtualMachineUsageOnDatastore()) {
				datastoreVMMetric
						.setSpaceAlloted(datastoreVMMetric.getSpaceAlloted() + convertToGB(vmusage.getCommitted()
								+ vmusage.getUncommitted()));
				datastoreVMMetric.setSpaceOccupied(datastoreVMMetric.getSpaceOccupied() + convertToGB(vmusage.getCommitted()));
			}
			datastoreVMMetric.setSpaceAvailable(datastoreVMMetric.getSpaceAlloted() - datastoreVMMetric.getSpaceOccupied());
		}
		// The connection fields of the VM entry get fixed values rather than values from the
		// credential used.
		datastoreVMMetric.setUserName("-");
		datastoreVMMetric.setEsxHostAddress(esxHostname);
		datastoreVMMetric.setPort("443");
		datastoreVMMetric.setPassword("");
		this.datastoreMetric.addDatastoreVMMetric(datastoreVMMetric);
	}

	/**
	 * Divides a byte count by 1024³, so 1073741824 bytes gives 1.0.
	 */
	public static double convertToGB(double d) {
		return d / 1073741824.0D;
	}

	private void parseDatastoreMetaInformation(String credentialMonitorType) {
		String dsUrl = (String) ObjectUtils.getPropertyObject(this.dsMetricsFetched, "info.url");
		if ("VCENTER".equals(credentialMonitorType)) {
			dsUrl = dsUrl.substring(0, dsUrl.lastIndexOf("/"));
		}
		String dsUUID = dsUrl.substring(dsUrl.lastIndexOf("/") + 1, dsUrl.length());

		this.datastoreMetric.setName((String) ObjectUtils.getPropertyObject(this.dsMetricsFetched, "summary.name"));
		this.datastoreMetric.setType((String) ObjectUtils.getPropertyObject(this.dsMetricsFetched, "summary.type"));
		this.datastoreMetric.setDsUUID(dsUUID);

		// If the accessible value is missing, the exception is logged and accessibility keeps its
		// default. The check below then decides whether collection goes on.
		try {
			this.datastoreMetric
					.setDatastoreAccessiability(((Boolean) ObjectUtils.getPropertyObject(this.dsMetricsFetched, "summary.accessible")).booleanValue());
			if (DatastoreSummaryMaintenanceModeState.IN_MAINTENANCE.value()
					.equals(ObjectUtils.getPropertyObject(this.dsMetricsFetched, "summary.maintenanceMode"))) {
				this.datastoreMetric.setMaintenanceMode(true);
			}
		} catch (Exception e) {
			ThreadLocalLogger.log("Exception while fetching accessibility/maintenance value : ", e);
		}

		if (!this.datastoreMetric.isDatastoreAccessiable()) {
			ThreadLocalLogger.log(new StringBuilder().append("Datastore ").append(this.datastoreMetric.getName()).append(" is inaccessible"));
			return;
		}
		if (this.isUptime) {
			return;
		}
		// Bytes are converted to GB and rounded to two decimals. For example, 10000000000 bytes is
		// 9.3132 GB, times 100 rounds to 931, and 931 / 100 gives 9.31.
		this.datastoreMetric
				.setFreeSpace(
						Math.round(((Long) ObjectUtils.getPropertyObject(this.dsMetricsFetched, "summary.freeSpace"))
								.doubleValue() / 1073741824.0D * 100.0D) / 100.0F);

		this.datastoreMetric
				.setCapacity(
						Math.round(((Long) ObjectUtils.getPropertyObject(this.dsMetricsFetched, "summary.capacity"))
								.doubleValue() / 1073741824.0D * 100.0D) / 100.0F);

		// Uses the already rounded values; 9.31 free of 50.0 capacity gives 18.62.
		this.datastoreMetric.setFreespacePercentage(MathUtil
				.roundToTwoDecimalPlaces(this.datastoreMetric.getFreeSpace() * 100.0D / this.datastoreMetric.getCapacity()));

		DatastoreCapability datastoreCapabilities = (DatastoreCapability) ObjectUtils
				.getPropertyObject(this.dsMetricsFetched, "capability");
		this.datastoreMetric.setDhsupport(datastoreCapabilities.isDirectoryHierarchySupported());
		this.datastoreMetric.setNsssupport(datastoreCapabilities.isNativeSnapshotSupported());
		this.datastoreMetric.setThinprovisioning(datastoreCapabilities.isPerFileThinProvisioningSupported());
		this.datastoreMetric.setIormsupport(datastoreCapabilities.isStorageIORMSupported());
		this.datastoreMetric.setRdmsupport(datastoreCapabilities.isRawDiskMappingsSupported());
	}

	/**
	 * Tries the cached reference first, using the uptime or the full property list. If that is
	 * absent or fails, it searches by datastore name with the full list, even in uptime mode, and
	 * caches the new reference in the field and the config. The third argument to findObject is
	 * true only for non-vCenter credentials.
	 */
	private ObjectContent searchDatastoreObject(VMwareConnectionInfo connectionInfo,
			boolean datastoreMetadataCollected, VMWareCredential vmwareCredential, DatastoreDCConfig configInstance) {
		// This local shadows the field; the caller assigns the returned value to the field.
		ObjectContent dsMetricsFetched = null;
		try {
			if (this.managedObject != null) {
				try {
					ThreadLocalLogger.log(new StringBuilder().append("MOR retrieved from cache"));
					String[] metricStrings = this.isUptime ? VMwareSDKDataCollectionConstants.Datastore.DS_UPTIME_METRICS
							: VMwareSDKDataCollectionConstants.Datastore.DS_METRICS;
					dsMetricsFetched = connectionInfo.getConnection()
							.retrieveMultiplePropertiesofMOR(this.managedObject, metricStrings).get(0);
				} catch (Exception e) {
					ThreadLocalLogger.log("Exception while fetching properties with cached mor : ", e);
				}
			}
			if ((this.managedObject == null) || (dsMetricsFetched == null)) {
				ThreadLocalLogger.log(new StringBuilder().append("Creating MOR"));
				dsMetricsFetched = connectionInfo.getConnection().findObject("Datastore",
						configInstance.getDatastoreName(), !vmwareCredential.isVCenterCredential(),
						VMwareSDKDataCollectionConstants.Datastore.DS_METRICS);
				// A null search result throws here and lands in the generic catch, so null is
				// returned and the cache is not updated.
				this.managedObject = dsMetricsFetched.getObj();
				this.config.put("mor", this.managedObject);
			}
		} catch (IllegalStateException | ServerSOAPFaultException e) {
			VMwareConnectionHolder.getInstance().updateInvalidConnection(connectionInfo);
			ThreadLocalLogger.log("Caught IllegalStateException | ServerSOAPFaultException ", e);
			this.ignoreDC = true;
			throw e;
		} catch (Exception e) {
			ThreadLocalLogger.log("Exception while searching esx object : ", e);
		}
		return dsMetricsFetched;
	}

	/**
	 * Adds a JSON object under "childResourceCount" that maps "VirtualMachine" to the formatter's
	 * per-VM attribute count. A failure only logs, and the converter runs without this key.
	 */
	private void addChildResourceAttributesCount(Properties props) {
		try {
			JSONObject childResourcesCount = new JSONObject();
			childResourcesCount.put("VirtualMachine",
					DatastoreMetricFormatter.DATASTORE_CHILD_RESOURCE_ATTRIBUTE_COUNT);
			props.setProperty("childResourceCount", childResourcesCount.toString());
		} catch (Exception e) {
			ThreadLocalLogger.log("Exception while searching esx object : ", e);
		}
	}
}
