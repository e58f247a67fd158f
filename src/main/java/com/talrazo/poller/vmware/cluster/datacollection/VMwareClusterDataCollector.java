/*
 * Collects one VMware cluster's configuration, capacity, hosts, VMs, datastores and performance
 * samples through a pooled vCenter connection, and returns them as XML-converted properties in a
 * map. startDatacollection borrows the connection, locates the cluster (first by a reference
 * cached in the config table, then by name), and hands the found ObjectContent to
 * fetchClusterMetrics, which fills the shared clusterMetrics object step by step. Uptime runs stop
 * after the name, availability and first reachable host, while full runs also read summaries,
 * action history, VM and datastore details and performance counters. The formatter then turns
 * clusterMetrics and vmInfoMap into text, and TextToXMLParser converts that text into the returned
 * properties. All run state lives in instance fields that nothing here resets, so each call on the
 * same instance builds on what earlier calls left behind.
 */
package com.talrazo.poller.vmware.cluster.datacollection;

import com.manageengine.eum.agent.dcframework.dcinterfaces.DiscoveryInterface;
import com.manageengine.eum.datacollection.logger.ThreadLocalLogger;
import com.manageengine.eum.util.DataFormatConvertor;
import com.manageengine.eum.util.TextToXMLParser;
import com.manageengine.eum.vservers.vmware.credential.VMWareCredential;
import com.talrazo.poller.vmware.connection.VMwareConnectionHolder;
import com.talrazo.poller.vmware.connection.VMwareConnectionInfo;
import com.talrazo.poller.vmware.connection.utils.ObjectUtils;
import com.talrazo.poller.vmware.util.VMwareSDKDataCollectionConstants;
import com.talrazo.poller.vmware.util.VMwareUtil;
import com.sun.xml.ws.fault.ServerSOAPFaultException;
import com.vmware.vim25.ArrayOfClusterActionHistory;
import com.vmware.vim25.ArrayOfClusterDrsFaults;
import com.vmware.vim25.ArrayOfClusterRecommendation;
import com.vmware.vim25.ArrayOfManagedObjectReference;
import com.vmware.vim25.ArrayOfPerfCounterInfo;
import com.vmware.vim25.ClusterActionHistory;
import com.vmware.vim25.ClusterConfigInfo;
import com.vmware.vim25.ClusterDasConfigInfo;
import com.vmware.vim25.ClusterDrsConfigInfo;
import com.vmware.vim25.ClusterResourceUsageSummary;
import com.vmware.vim25.ComputeResourceSummary;
import com.vmware.vim25.DynamicProperty;
import com.vmware.vim25.HostConnectInfo;
import com.vmware.vim25.HostDatastoreConnectInfo;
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
import com.vmware.vim25.VirtualMachineSummary;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Collects configuration, resource usage, associated resources and
 * performance metrics of a VMware cluster.
 *
 */
public class VMwareClusterDataCollector implements DiscoveryInterface {

	/**
	 * Set only by discover and passed to the formatter, which shapes its output from it.
	 */
	private boolean isDiscovery;

	/**
	 * Both counter maps belong to this collector instance. Each full
	 * (non-uptime) run adds the counters the server reports and never removes any.
	 */
	private HashMap<Integer, PerfCounterInfo> countersInfoMap = new HashMap<>();

	private HashMap<String, Integer> countersIdMap = new HashMap<>();

	/**
	 * Each key below has the form group.name.ROLLUP, matching the key that fetchPerformanceMetrics
	 * builds from each returned counter, so that a sample series can be routed to its setter in
	 * the switch.
	 */
	private static final String BALLONED_MEMORY = "mem.vmmemctl.AVERAGE";

	private static final String VM_POWER_ON_COUNT = "vmop.numPoweron.LATEST";

	private static final String VM_POWER_OFF_COUNT = "vmop.numPoweroff.LATEST";
	
	private static final String VM_SUSPENDED_COUNT = "vmop.numSuspend.LATEST";
	
	private static final String VM_RESET_COUNT = "vmop.numReset.LATEST";

	private static final String VM_GUEST_REBOOT_COUNT = "vmop.numRebootGuest.LATEST";
	
	private static final String VM_GUEST_STANDBY_COUNT = "vmop.numStandbyGuest.LATEST";
	
	private static final String VM_GUEST_SHUTDOWN_COUNT = "vmop.numShutdownGuest.LATEST";
	
	private static final String VM_CREATE_COUNT = "vmop.numCreate.LATEST";

	private static final String VM_DELETE_COUNT = "vmop.numDestroy.LATEST";

	private static final String VM_REGISTER_COUNT = "vmop.numRegister.LATEST";

	private static final String VM_UNREGISTER_COUNT = "vmop.numUnregister.LATEST";
	
	private static final String VM_RECONFIGURE_COUNT = "vmop.numReconfigure.LATEST";
	
	private static final String VM_CLONE_COUNT = "vmop.numClone.LATEST";
	
	private static final String VM_TEMPLATE_DEPLOY_COUNT = "vmop.numDeploy.LATEST";
	
	private static final String VM_NON_POWERED_ON_HOST_CHANGE_COUNT = "vmop.numChangeHost.LATEST";

	private static final String VM_NON_POWERED_ON_DATASTORE_CHANGE_COUNT = "vmop.numChangeDS.LATEST";
	
	private static final String VM_NON_POWERED_ON_HOST_AND_DATASTORE_CHANGE_COUNT = "vmop.numChangeHostDS.LATEST";
	
	private static final String VMOTION_COUNT = "vmop.numVMotion.LATEST";
	
	private static final String STORAGE_VMOTION_COUNT = "vmop.numSVMotion.LATEST";
	
	private static final String VM_POWERED_ON_HOST_AND_DATASTORE_CHANGE_COUNT = "vmop.numXVMotion.LATEST";

	/**
	 * Same key form as the counters above, but from the clusterServices group.
	 */
	private static final String CURRENT_FAILOVER_LEVEL = "clusterServices.failover.LATEST";

	/**
	 * Error code reported when neither the cached reference nor the name lookup yields the
	 * cluster's properties.
	 */
	public static final int CLUSTER_NOT_FOUND = 10006;

	/**
	 * This run's names of the action targets, handed to the formatter; fetchClusterActionHistory
	 * fills it.
	 */
	public HashMap<String, String> vmInfoMap = new HashMap<String, String>();

	/**
	 * Properties of the cluster fetched for this run; every later step reads them through
	 * ObjectUtils.getPropertyObject, and null means the cluster was not found.
	 */
	private ObjectContent cluster = null;

	/**
	 * Accumulator that every fetch step writes into and the formatter reads at the end.
	 */
	ClusterMetrics clusterMetrics = new ClusterMetrics();

	private VMwareConnectionInfo connectionInformation;

	/**
	 * When true, the finally block of startDatacollection adds IDC=1 to the result.
	 */
	private boolean ignoreDC = false;

	private StringBuilder log = new StringBuilder();

	/**
	 * The caller's table, kept so that a reference found by name can be written back to it under
	 * "mor".
	 */
	private Hashtable<String, Object> config = new Hashtable<>();

	/**
	 * Reference of the cluster, read from the config cache or taken from the name lookup result.
	 */
	private ManagedObjectReference managedObject = null;

	/**
	 * Selects the short uptime property list and the shortened fetch path.
	 */
	private boolean isUptime = false;

	/**
	 * Pooled connection borrowed for this run; in the success branch it is always handed back in
	 * the inner finally.
	 */
	VMwareConnectionInfo connectionInfo = null;;

	/**
	 * This method will do the discovery and data collection for cluster.
	 * 
	 * 
	 */

	public HashMap startDatacollection(Hashtable config) {
		HashMap map = new HashMap<>();

		try {
			// The same Hashtable object is later given the "mor" entry, so the caller's table
			// keeps the resolved reference for the next run.
			this.config = config;

			ClusterDCConfiguration clusterConfiguration = new ClusterDCConfiguration(config);

			// Create the credential and get the connection object from pool.
			VMWareCredential credential = VMWareCredential.getCredential(clusterConfiguration.getVcenterIp(),
					Integer.parseInt(clusterConfiguration.getvCenterPort()), clusterConfiguration.getUserName(),
					clusterConfiguration.getPassword(), true);

			long connectionStartTime = System.currentTimeMillis();

			// Get the connection from the pool
			connectionInfo = VMwareConnectionHolder.getInstance().getConnection(credential);

			ThreadLocalLogger.log(new StringBuilder()
					.append("[VMWARE-CONNECTION-DC] Time to fetch connection from the pool : ")
					.append(System.currentTimeMillis() - connectionStartTime).append(" ms"));

			// A failed connection takes one of two branches: mark the run as ignored (IDC) or
			// record the error code with availability false. Either way the formatter below still
			// runs on the mostly empty metrics.
			if (connectionInfo.isConnectionFailed()) {
				if (connectionInfo.isIgnoreDC()) {
					ignoreDC = true;
					ThreadLocalLogger.log(new StringBuilder().append("Data collection ignored : ignoreDC"));
				} else {
					// Update the error codes and description
					clusterMetrics.setErrorcode(connectionInfo.getErrorCode());
					clusterMetrics.setDataAvailability(false);
					ThreadLocalLogger.log(new StringBuilder().append("error code : ")
							.append(connectionInfo.getErrorCode()));
					ThreadLocalLogger.log(new StringBuilder().append("availability : ").append(0));
				}
			} else {

				try {
					// A reference cached in config from an earlier run avoids a search by name;
					// null means no cached reference is present.
					managedObject = VMwareUtil.fetchMorFromConfig(config);
					isUptime = clusterConfiguration.isUptime();
					ThreadLocalLogger.log(new StringBuilder().append("uptime: ").append(isUptime));
					try {
						// Uptime runs request a shorter property list than full runs; the list
						// chosen here decides which properties later steps can read from cluster.
						String[] metricsStrings = isUptime
								? VMwareSDKDataCollectionConstants.Cluster.CLUSTER_UPTIME_METRICS
								: VMwareSDKDataCollectionConstants.Cluster.CLUSTER_METRICS;
						if (managedObject != null) {
							try {
								ThreadLocalLogger.log(new StringBuilder().append("MOR retrieved from cache"));
								connectionStartTime = System.currentTimeMillis();
								// Only the first ObjectContent returned for the single reference
								// is used. Any failure is logged and leaves cluster null, which
								// sends control to the name lookup below.
								cluster = connectionInfo.getConnection()
										.retrieveMultiplePropertiesofMOR(managedObject, metricsStrings).get(0);
								ThreadLocalLogger.log(new StringBuilder()
										.append("Time to fetch properties using MOR cache : ")
										.append(System.currentTimeMillis() - connectionStartTime));

							} catch (Exception ex) {
								ThreadLocalLogger.log(new StringBuilder()
										.append("Exception while fetching properties with cached mor : "), ex);
							}
						}
						// Reached with no cached reference or when the cached one returned
						// nothing, for example after the cluster was recreated under a new
						// reference.
						if (managedObject == null || cluster == null) {
							ThreadLocalLogger.log(new StringBuilder().append("Fetching MOR"));

							connectionStartTime = System.currentTimeMillis();
							cluster = connectionInfo.getConnection().findObject("ClusterComputeResource",
									clusterConfiguration.getClusterName(), metricsStrings);
							ThreadLocalLogger.log(new StringBuilder()
									.append("Time to fetch properties without MOR cache : ")
									.append(System.currentTimeMillis() - connectionStartTime).append(" ms"));
							// If findObject yields no match, dereferencing it here throws; the
							// catch below logs it and cluster stays null, so the run reports
							// CLUSTER_NOT_FOUND.
							managedObject = cluster.getObj();
							config.put("mor", managedObject);
						}
					} catch (Exception ex) {
						ThreadLocalLogger.log(new StringBuilder().append("Exception on fetching MOR and properties"),
								ex);
					}
					// Availability is set false here, so the formatter reports the error code
					// instead of metrics.
					if (cluster == null) {
						clusterMetrics.setErrorcode(CLUSTER_NOT_FOUND);
						clusterMetrics.setDataAvailability(false);

					} else {
						fetchClusterMetrics(clusterConfiguration);

					}
				} catch (IllegalStateException | ServerSOAPFaultException e) {
					ThreadLocalLogger.log(new StringBuilder()
							.append("IllegalStateException | ServerSOAPFaultException : "), e);
					VMwareConnectionHolder.getInstance().updateInvalidConnection(connectionInfo);
					ignoreDC = true;
				} finally {
					// Runs on every exit from the branch above, so the borrowed connection goes
					// back to the pool even after an exception.
					VMwareConnectionHolder.getInstance().surrenderConnection(connectionInfo);
					ThreadLocalLogger.log(new StringBuilder().append("Connection surrendered"));
				}
			}

			// Format the contents
			ClusterMetricsFormatter clusterMetricFormatter = new ClusterMetricsFormatter();
			// Formatting runs for found, missing and failed-connection cases alike; only an
			// exception thrown here or earlier in the outer try skips it.
			String clusetMetricsInStringFormate = clusterMetricFormatter.format(clusterConfiguration, clusterMetrics,
					isDiscovery, vmInfoMap);

			// Convert to xml format
			Properties p = new Properties();
			// All config entries, including the "mor" reference when set, are copied so the
			// converter sees them next to the three conversion settings below.
			p.putAll(config);

			DataFormatConvertor dfc = new TextToXMLParser();
			p.setProperty("SourceFormat", "text");
			p.setProperty("TargetFormat", "xml");
			p.setProperty("SourceData", clusetMetricsInStringFormate);
			// The converted properties become the response; no STATUS entry is added on this path.
			Properties resultProp = dfc.convertData(p);

			// Prepare the response.
			map.putAll(resultProp);
		} catch (Exception e) {
			// The failure map carries the message and the exception itself; the finally block
			// still runs and can add IDC=1.
			ThreadLocalLogger.log("Exception ", e);
			map.put("STATUS", "FAILED");
			map.put("ErrorMessage", e.getMessage());
			map.put("Exception", e);
			return map;
		} finally {
			// Runs after both the normal and the failure return, so an ignored run is flagged in
			// either map.
			if (ignoreDC) {
				ThreadLocalLogger.log(new StringBuilder().append("Dc Ignored"));
				map.put("IDC", "1");
			}
			ThreadLocalLogger.log(new StringBuilder().append("availability : ")
					.append(clusterMetrics.isDataAvailability()));
		}

		return map;
	}

	/**
	 * This method will fetch the cluster values.
	 * 
	 * 
	 */
	private void fetchClusterMetrics(ClusterDCConfiguration clusterConfiguration) {
		// Uptime mode records only the name, availability and, through
		// fetchAssociatedVMwareResources, the first host that answers.
		if (isUptime) {
			clusterMetrics.setClusterName(clusterConfiguration.getClusterName());
			clusterMetrics.setDataAvailability(true);
			fetchAssociatedVMwareResources();
			return;
		}
		// Order matters: fetchClusterActionHistory reads the action history that
		// updateClusterMetics stores in clusterMetrics.
		updateClusterMetics(clusterConfiguration);
		fetchClusterActionHistory();
		fetchAssociatedVMwareResources();
		fetchPerformanceMetrics();
	}

	/**
	 * This method updates the cluster stats.
	 * 
	 * 
	 */
	private void updateClusterMetics(ClusterDCConfiguration clusterConfiguration) {
		clusterMetrics.setClusterName(clusterConfiguration.getClusterName());

		// Each property read below comes from the ObjectContent fetched in startDatacollection and
		// depends on the full metrics list having requested it.
		ClusterConfigInfo clusterConfigInfo = (ClusterConfigInfo) ObjectUtils.getPropertyObject(cluster,
				"configuration");
		// DRS and DAS configuration properties

		ClusterDrsConfigInfo drsConfig;

		ClusterDasConfigInfo dasConfig;

		ComputeResourceSummary clusterResourceSummary = (ComputeResourceSummary) ObjectUtils.getPropertyObject(cluster,
				"summary");

		Object actionHistory = ObjectUtils.getPropertyObject(cluster, "actionHistory");

		// Action history, recommendations and DRS faults are stored only when the property is
		// present, so their earlier values in clusterMetrics stay otherwise.
		if (actionHistory != null) {
			clusterMetrics.setClusterActionHistory((ArrayOfClusterActionHistory) actionHistory);
		}

		Object recommendation = ObjectUtils.getPropertyObject(cluster, "recommendation");

		if (recommendation != null) {
			clusterMetrics.setClusterRecommendations((ArrayOfClusterRecommendation) recommendation);
		}

		Object drsFault = ObjectUtils.getPropertyObject(cluster, "drsFault");

		if (drsFault != null) {
			clusterMetrics.setClusterDRSFaults((ArrayOfClusterDrsFaults) drsFault);
		}

		// DRS settings are copied only when both the configuration and its DRS part exist;
		// otherwise their ClusterMetrics defaults remain.
		if (clusterConfigInfo != null && clusterConfigInfo.getDrsConfig() != null) {

			drsConfig = clusterConfigInfo.getDrsConfig();

			// Setting information about DRS enablement state.

			clusterMetrics.setDrsEnabled(drsConfig.isEnabled());

			// Setting Information such as vMotionRate, EnableVmBehaviorOverrides and
			// DefaultVMBehaviour.
			clusterMetrics.setDrsVmotionRate(drsConfig.getVmotionRate());

			clusterMetrics.setOverridDRS(drsConfig.isEnableVmBehaviorOverrides());

			// The behaviour enum is stored by its toString name.
			clusterMetrics.setDefaultDrsBehaviour(drsConfig.getDefaultVmBehavior().toString());
		}

		// HA settings follow the same rule as DRS; isolation response and restart values come from
		// the cluster's default VM settings.
		if (clusterConfigInfo != null && clusterConfigInfo.getDasConfig() != null) {
			dasConfig = clusterConfigInfo.getDasConfig();

			clusterMetrics.setHighavailability(dasConfig.isEnabled());

			clusterMetrics.setAdmissionContorl(dasConfig.isAdmissionControlEnabled());

			clusterMetrics.setDasFailoverLevel(dasConfig.getFailoverLevel());

			clusterMetrics.setDasIsolationResponse(dasConfig.getDefaultVmSettings().getIsolationResponse());

			clusterMetrics.setDasRestartPriority(dasConfig.getDefaultVmSettings().getRestartPriority());

			clusterMetrics.setDasRestartPriorityTimeout(dasConfig.getDefaultVmSettings().getRestartPriorityTimeout());
		}

	  // Setting Cluster Summary Information such as TotalCPU,
	  // TotalMemory,TotalHosts, CPUThreadCount and Effective Hosts.
		try {
			// A null summary throws at the first getter, and the exception is logged. Setters
			// already run keep their values and the rest are skipped.
			clusterMetrics.setTotalCpu(clusterResourceSummary.getTotalCpu());
			clusterMetrics.setEffectiveCPUused(clusterResourceSummary.getEffectiveCpu());
			// The summary reports total memory in bytes; dividing by 1024*1024 gives MB, for
			// example 68719476736 / 1048576 = 65536.
			clusterMetrics.setTotalMemory(clusterResourceSummary.getTotalMemory() / (1024 * 1024));
			clusterMetrics.setEffectiveMemory(clusterResourceSummary.getEffectiveMemory());
			clusterMetrics.setCpuCoresCount(clusterResourceSummary.getNumCpuCores());
			clusterMetrics.setCpuThreadsCount(clusterResourceSummary.getNumCpuThreads());
			clusterMetrics.setEffectiveHostsCount(clusterResourceSummary.getNumEffectiveHosts());
			clusterMetrics.setHostsCount(clusterResourceSummary.getNumHosts());
		} catch (Exception exception) {
			ThreadLocalLogger.log("Issues while fetching clusterResourceSummary", exception);
		}
		try {
			// A separate remote call returns the cluster's current CPU, memory and storage usage
			// for the cluster reference.
			ClusterResourceUsageSummary clusterResourceUsageSummary = connectionInfo.getConnection().getVimPort()
					.getResourceUsage(cluster.getObj());
			clusterMetrics.setCpuCapacity(clusterResourceUsageSummary.getCpuCapacityMHz());
			clusterMetrics.setCpuUsed(clusterResourceUsageSummary.getCpuUsedMHz());
			clusterMetrics.setMemoryCapcity(clusterResourceUsageSummary.getMemCapacityMB());
			clusterMetrics.setMemoryUsed(clusterResourceUsageSummary.getMemUsedMB());
			// Storage comes in MB and is stored in GB with integer division, so 2047 MB becomes 1
			// and 2048 MB becomes 2.
			clusterMetrics.setStorageCapacity(clusterResourceUsageSummary.getStorageCapacityMB() / 1024);
			clusterMetrics.setStorageUsed(clusterResourceUsageSummary.getStorageUsedMB() / 1024);
		} catch (Exception exception) {
			ThreadLocalLogger.log("Issues while fetching clusterResourceUsageSummary", exception);
		}
		// Availability is set true even if one or both summary blocks above failed and were only
		// logged.
		clusterMetrics.setDataAvailability(true);
	}

	/**
	 * This method will fetch coherent action history
	 * for the corresponding cluster.
	 * 
	 */
	private void fetchClusterActionHistory() {
		// Collects the reference value of each action's target so that their names can be looked
		// up in one remote call.
		List<String> virtualMachineMORList = new ArrayList<String>();
		for (int i = 0; i < clusterMetrics.getClusterActionHistory().getClusterActionHistory().size(); i++) {
			ClusterActionHistory actionHistory = clusterMetrics.getClusterActionHistory().getClusterActionHistory()
					.get(i);
			virtualMachineMORList.add(actionHistory.getAction().getTarget().getValue().toString());
		}
		// The remote name lookup is skipped when there were no actions. vmInfoMap then stays
		// empty.
		if (!virtualMachineMORList.isEmpty()) {
			try {
				// Replaces vmInfoMap with the returned name map, which the formatter receives; on
				// failure the previous map is kept and the error is logged.
				vmInfoMap = connectionInfo.getConnection().fetchVirtualMachineNamesfromMORIds("VirtualMachine",
						virtualMachineMORList, "name");
			} catch (Exception exception) {
				ThreadLocalLogger.log("Issues while fetching VM names with MORID", exception);
			}
		}
	}

	/**
	 * This method will fetch coherent VMware resources
	 * associated with the corresponding cluster.
	 * 
	 */
	private void fetchAssociatedVMwareResources() {
		// Reads the cluster's host references from the fetched properties; each one is queried on
		// its own below.
		ArrayOfManagedObjectReference hosts = (ArrayOfManagedObjectReference) ObjectUtils.getPropertyObject(cluster,
				"host");

		HostConnectInfo info = null;

		for (ManagedObjectReference host : hosts.getManagedObjectReference()) {
			// Reset for each host so a failed query never reuses the previous host's info.
			info = null;
			try {
				info = connectionInfo.getConnection().getVimPort().queryHostConnectionInfo(host);
			} catch (RuntimeFaultFaultMsg exception) {
				ThreadLocalLogger.log("Issues while fetching ESXI Host Info object", exception);
			}
			// Hosts whose query failed are skipped, so they add nothing to the host, VM or
			// datastore data.
			if (null == info) {
				continue;
			}
			clusterMetrics.addConnectedEsx(info.getHost().getConfig().getName());
			// In uptime mode only the first host that answers is recorded, after which the loop
			// ends.
			if (isUptime) {
				break;
			}
			// Both helpers read the same HostConnectInfo; VMs and datastores are gathered across
			// all answering hosts.
			updateVMConnectionAndRunTimeInformation(info);
			updateConnectedDatastoreInformation(info);
		}
	}

	/**
	 * This method will fetch datastore details
	 * associated with the corresponding host in 
	 * input argument.
	 * 
	 */

	private void updateConnectedDatastoreInformation(HostConnectInfo info) {
		List<HostDatastoreConnectInfo> datastoreInfo = info.getDatastore();
		for (HostDatastoreConnectInfo ds : datastoreInfo) {
			// Datastores are keyed by their summary URL, so one datastore mounted on several hosts
			// becomes a single entry. For example, a datastore seen first from host A and then
			// from host B ends up as one entry listing A and B.
			String datastoreUUID = ds.getSummary().getUrl();
			if (clusterMetrics.getConnectedDatastores().containsKey(datastoreUUID)) {
				clusterMetrics.getConnectedDatastores().get(datastoreUUID)
						.addConnectedEsxiHosts(info.getHost().getConfig().getName());
			} else {
				ClusterMetrics.Datastore datastore = new ClusterMetrics.Datastore();
				datastore.setDatastoreName(ds.getSummary().getName());
				datastore.setDatastoreUUID(datastoreUUID);
				datastore.setDatastoreType(ds.getSummary().getType());
				datastore.addConnectedEsxiHosts(info.getHost().getConfig().getName());
				clusterMetrics.getConnectedDatastores().put(datastoreUUID, datastore);
			}
		}
	}

    /**
	 * This method will fetch VMs details and
	 * its running status associated with 
	 * the corresponding host in input argument.
	 * 
	 */
	private void updateVMConnectionAndRunTimeInformation(HostConnectInfo info) {
		// Each VM in the host's connect info adds one VirtualMachine entry and raises one
		// connection-state counter and one overall-status counter.
		List<VirtualMachineSummary> vmsummary = info.getVm();
		for (VirtualMachineSummary summary : vmsummary) {
			ClusterMetrics.VirtualMachine virtualMachine = new ClusterMetrics.VirtualMachine();

			virtualMachine.setConnectionStatus(summary.getRuntime().getConnectionState().toString());
			// The string form of the state is stored on the entry, and the switch bumps the
			// matching cluster-wide count.
			switch (summary.getRuntime().getConnectionState()) {
			case CONNECTED:
				clusterMetrics.incrementConnectedVMCount();
				break;
			case DISCONNECTED:
				clusterMetrics.incrementDisonnectedVMCount();
				break;
			case INACCESSIBLE:
				clusterMetrics.incrementInaccessiableVMCount();
				break;
			case INVALID:
				clusterMetrics.incrementInvalidVMCount();
				break;
			case ORPHANED:
				clusterMetrics.incrementOrphanedVMCount();
				break;
			}

			virtualMachine.setRunningStatus(summary.getOverallStatus().toString());
			// Overall status is handled the same way: the string is stored and the matching colour
			// count is raised.
			switch (summary.getOverallStatus()) {
			case GRAY:
				clusterMetrics.incrementGreyVMCount();
				break;
			case GREEN:
				clusterMetrics.incrementGreenVMCount();
				break;
			case YELLOW:
				clusterMetrics.incrementYellowVMCount();
				break;
			case RED:
				clusterMetrics.incrementRedVMCount();
				break;
			}

			virtualMachine.setVmName(summary.getConfig().getName());
			virtualMachine.setVmUUID(summary.getConfig().getUuid());
			virtualMachine.setGuestOSName(summary.getConfig().getGuestFullName());

			clusterMetrics.addConnectedVMs(virtualMachine);
		}
	}
	
	/**
	 * This method will fetch the performance metrics
	 * associated with the cluster.
	 * 
	 */
	private void fetchPerformanceMetrics() {

		// Builds a property-collector request for the perfCounter list of the PerformanceManager,
		// which maps counter ids to group, name and rollup.
		ObjectSpec oSpec = new ObjectSpec();

		ManagedObjectReference perfManagerMOR = connectionInfo.getConnection().getServiceContent()
				.getPerfManager();
		VimPortType port = connectionInfo.getConnection().getVimPort();

		oSpec.setObj(perfManagerMOR);

		PropertySpec pSpec = new PropertySpec();

		pSpec.setType("PerformanceManager");
		pSpec.getPathSet().add("perfCounter");

		PropertyFilterSpec fSpec = new PropertyFilterSpec();
		fSpec.getObjectSet().add(oSpec);
		fSpec.getPropSet().add(pSpec);

		List<PropertyFilterSpec> fSpecList = new ArrayList<PropertyFilterSpec>();
		fSpecList.add(fSpec);
		RetrieveOptions ro = new RetrieveOptions();

		RetrieveResult props = null;

		try {
			// On a fault props stays null, perfCounters stays empty, and the name maps gain
			// nothing on this run.
			props = port.retrievePropertiesEx(connectionInfo.getConnection().getPropertyCollector(), fSpecList, ro);
		} catch (InvalidPropertyFaultMsg | RuntimeFaultFaultMsg exception) {
		}

		List<PerfCounterInfo> perfCounters = new ArrayList<>();

		if (props != null) {
			for (ObjectContent oc : props.getObjects()) {
				List<DynamicProperty> dps = oc.getPropSet();
				if (dps != null) {
					for (DynamicProperty dp : dps) {
						// Only the perfCounter property was requested, so this loop finds at most
						// that one list per object.
						perfCounters = ((ArrayOfPerfCounterInfo) dp.getVal()).getPerfCounterInfo();
					}
				}
			}
		}

		// Indexes each counter both ways: id to info for decoding results, and group.name.ROLLUP
		// to id. For example, group "mem", name "vmmemctl" and rollup AVERAGE give
		// "mem.vmmemctl.AVERAGE".
		for (PerfCounterInfo perfCounter : perfCounters) {
			// counter name format : group.name.rolluptype
			Integer counterId = perfCounter.getKey();

			countersInfoMap.put(counterId, perfCounter);

			String counterGroup = perfCounter.getGroupInfo().getKey();
			String counterName = perfCounter.getNameInfo().getKey();
			String counterRollupType = perfCounter.getRollupType().toString();

			String fullCounterName = counterGroup + "." + counterName + "." + counterRollupType;

			countersIdMap.put(fullCounterName, counterId);
		}

		String[] counterNames = {
				//Cluster provisioned storage
				"disk.provisioned.LATEST",
				// Average amount of memory granted to the virtual machines or resource pool
				"mem.granted.AVERAGE",
				// Average power used by a virtual machine
				"power.power.AVERAGE" };

		List<PerfMetricId> perfMetricIds = new ArrayList<>();
		for (int i = 0; i < counterNames.length; i++) {
			PerfMetricId metricId = new PerfMetricId();
			metricId.setCounterId(countersIdMap.get(counterNames[i]));
			metricId.setInstance("*");
			perfMetricIds.add(metricId);
		}

		// Queries the cluster at the 300-second interval; the csv format returns each series as
		// one comma-separated string.
		int intervalId = 300;
		PerfQuerySpec querySpecification = new PerfQuerySpec();
		querySpecification.setEntity(cluster.getObj());
		querySpecification.setIntervalId(intervalId);
		querySpecification.setFormat("csv");

		List<PerfQuerySpec> pqsList = new ArrayList<PerfQuerySpec>();
		pqsList.add(querySpecification);
		List<PerfEntityMetricBase> retrievedStats = new ArrayList<PerfEntityMetricBase>();
		try {
			// Any failure is swallowed and leaves the empty list, so no counter setter runs on
			// this path.
			retrievedStats = port.queryPerf(perfManagerMOR, pqsList);
		} catch (Exception e) {
		}

		for (PerfEntityMetricBase singleEntityPerfStats : retrievedStats) {
			// The cast relies on the csv format requested above.
			PerfEntityMetricCSV entityStatsCsv = (PerfEntityMetricCSV) singleEntityPerfStats;
			List<PerfMetricSeriesCSV> metricsValues = entityStatsCsv.getValue();
			entityStatsCsv.getSampleInfoCSV();
			for (PerfMetricSeriesCSV csv : metricsValues) {
				// Translates the returned counter id back into the same group.name.ROLLUP key used
				// by the constants.
				PerfCounterInfo pci = countersInfoMap.get(csv.getId().getCounterId());
				String metricKey = pci.getGroupInfo().getKey() + "." + pci.getNameInfo().getKey() + "."
						+ pci.getRollupType();
				// Averages the series with integer division; for example "10,20,30" gives 60 / 3 =
				// 20, and "1,2" gives 3 / 2 = 1.
				String[] individualValues = csv.getValue().split(",");
				List<Long> dataSamples = Stream.of(individualValues).map(Long::valueOf).collect(Collectors.toList());
				long totalSampleValues = 0L;
				for (Long currentValue : dataSamples) {
					totalSampleValues = totalSampleValues + currentValue;
				}
				totalSampleValues = totalSampleValues / dataSamples.size();
				// Keys without a case here are ignored; each matching key overwrites its field
				// with this series' average.
				switch (metricKey) {
				case BALLONED_MEMORY:
					clusterMetrics.setBallonedMemory(totalSampleValues);
					break;
				case VM_POWER_ON_COUNT:
					clusterMetrics.setVmPowerOnCount(totalSampleValues);
					break;
					case VM_POWER_OFF_COUNT:
						clusterMetrics.setVmPowerOffCount(totalSampleValues);
						break;
					case VM_SUSPENDED_COUNT:
						clusterMetrics.setVmSuspendedCOunt(totalSampleValues);
						break;
					case VM_RESET_COUNT:
						clusterMetrics.setVmResetCount(totalSampleValues);
						break;
					case VM_GUEST_REBOOT_COUNT:
						clusterMetrics.setVmGuestRebootCount(totalSampleValues);
						break;
					case VM_GUEST_STANDBY_COUNT:
						clusterMetrics.setVmGuestStandbyCount(totalSampleValues);
						break;	
					case VM_GUEST_SHUTDOWN_COUNT:
						clusterMetrics.setVmGuestShutdownCount(totalSampleValues);
						break;	
					case VM_CREATE_COUNT:
						clusterMetrics.setVmCreateCount(totalSampleValues);
						break;
					case VM_DELETE_COUNT:
						clusterMetrics.setVmDeleteCount(totalSampleValues);
						break;	
					case VM_REGISTER_COUNT:
						clusterMetrics.setVmRegisterCount(totalSampleValues);
						break;
					case VM_UNREGISTER_COUNT:
						clusterMetrics.setVmUnRegisterCount(totalSampleValues);
						break;
					case VM_RECONFIGURE_COUNT:
						clusterMetrics.setVmReconfigureCount(totalSampleValues);
						break;	
					case VM_CLONE_COUNT:
						clusterMetrics.setVmCloneCount(totalSampleValues);
						break;
					case VM_TEMPLATE_DEPLOY_COUNT:
						clusterMetrics.setVmTemplateDeployCount(totalSampleValues);
						break;
					case VM_NON_POWERED_ON_HOST_CHANGE_COUNT:
						clusterMetrics.setVmNonPoweredOnHostChange(totalSampleValues);
						break;	
					case VM_NON_POWERED_ON_DATASTORE_CHANGE_COUNT:
						clusterMetrics.setVmNonPoweredOnDatastoreChange(totalSampleValues);
						break;
					case VM_NON_POWERED_ON_HOST_AND_DATASTORE_CHANGE_COUNT:
						clusterMetrics.setVmNonPoweredOnHostAndDatastoreChange(totalSampleValues);
						break;	
					case VMOTION_COUNT:
						clusterMetrics.setVmotionCount(totalSampleValues);
						break;
					case STORAGE_VMOTION_COUNT:
						clusterMetrics.setStorageVmotionCount(totalSampleValues);
						break;
					case VM_POWERED_ON_HOST_AND_DATASTORE_CHANGE_COUNT:
						clusterMetrics.setVmPoweredOnHostAndDatastoreCount(totalSampleValues);
						break;
					case CURRENT_FAILOVER_LEVEL:
						clusterMetrics.setCurrentFailOverLevel(totalSampleValues);
						break;	
					}
			}
		}
	}

	/**
	 * This method will do the discovery.
	 * 
	 * 
	 */
	public HashMap discover(Hashtable config) {
		// The flag stays set on this instance, so any later startDatacollection call on it also
		// formats as discovery.
		isDiscovery = true;
		return startDatacollection(config);
	}
}
