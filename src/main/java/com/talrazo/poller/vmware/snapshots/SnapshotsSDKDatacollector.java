/*
 * Collects snapshot and space metrics for one VMware datastore and returns them as an
 * XML-converted property map for the data collection framework. fetchSnapshotsMetrics tries each
 * configured credential in turn, takes a pooled connection, finds the datastore by cached
 * reference or by name, and stops at the first credential that yields datastore data. In full mode
 * it then reads every VM on the datastore in batches, sizes its files through a datastore browser
 * search, splits them into disk, snapshot, swap and log space, and walks each snapshot tree; in
 * uptime mode only the datastore name is read. Results pile up in the snapshotMetrics field, which
 * SnapshotsMetricsFormatter turns into text before TextToXMLParser converts it. snapshotMetrics,
 * the set of processed VM UUIDs and ignoreDC are instance state that nothing here resets.
 */
package com.talrazo.poller.vmware.snapshots;

import com.google.common.collect.Lists;
import com.manageengine.eum.agent.dcframework.dcinterfaces.DiscoveryInterface;
import com.manageengine.eum.datacollection.logger.ThreadLocalLogger;
import com.manageengine.eum.util.DataFormatConvertor;
import com.manageengine.eum.util.TextToXMLParser;
import com.manageengine.eum.util.Util;
import com.manageengine.eum.vservers.datastore.datacollection.DatastoreDCConfig;
import com.manageengine.eum.vservers.datastore.datacollection.DatastoreSnapshotMetrics;
import com.manageengine.eum.vservers.util.MathUtil;
import com.manageengine.eum.vservers.util.VMWareConfigUtil;
import com.manageengine.eum.vservers.vmware.credential.VMWareCredential;
import com.talrazo.poller.vmware.connection.VMwareConnection;
import com.talrazo.poller.vmware.connection.VMwareConnectionHolder;
import com.talrazo.poller.vmware.connection.VMwareConnectionInfo;
import com.talrazo.poller.vmware.connection.utils.ObjectUtils;
import com.talrazo.poller.vmware.snapshots.SnapshotVMMetrics.DatastoreVMFileDetails;
import com.talrazo.poller.vmware.util.VMwareSDKDataCollectionConstants;
import com.talrazo.poller.vmware.util.VMwareUtil;
import com.sun.xml.ws.fault.ServerSOAPFaultException;
import com.vmware.vim25.ArrayOfHostDatastoreBrowserSearchResults;
import com.vmware.vim25.ArrayOfManagedObjectReference;
import com.vmware.vim25.ArrayOfVirtualMachineSnapshotTree;
import com.vmware.vim25.ArrayOfVirtualMachineUsageOnDatastore;
import com.vmware.vim25.FileFaultFaultMsg;
import com.vmware.vim25.FileInfo;
import com.vmware.vim25.FileQueryFlags;
import com.vmware.vim25.HostDatastoreBrowserSearchResults;
import com.vmware.vim25.HostDatastoreBrowserSearchSpec;
import com.vmware.vim25.InvalidDatastoreFaultMsg;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.ObjectContent;
import com.vmware.vim25.RuntimeFaultFaultMsg;
import com.vmware.vim25.VirtualMachineFileLayout;
import com.vmware.vim25.VirtualMachineFileLayoutDiskLayout;
import com.vmware.vim25.VirtualMachineFileLayoutSnapshotLayout;
import com.vmware.vim25.VirtualMachineSnapshotTree;
import com.vmware.vim25.VirtualMachineUsageOnDatastore;
import com.vmware.vim25.VmLogFileInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Both discover and startDatacollection end in fetchSnapshotsMetrics, so discovery and polling
 * share one collection path.
 */
public class SnapshotsSDKDatacollector implements DiscoveryInterface {
	private static final String HOSTNAME = "hostname";

	private static final String USERNAME = "username";

	private static final String PASSWORD = "password";

	private static final String PORT = "port";
	
	private static final String MONITOR_TYPE = "monitortype";

	boolean datastoreMetadataCollected = false;

	private String esxHostAddress = "";

	private String port = "";

	private String userName = "";

	private String password = "";

	private boolean isDiscovery;

	private boolean singleThreadPolling = true;

	
	/**
	 * Replaced by the caller's table on each fetch, so the mor entry written by the datastore
	 * search also lands in the caller's table.
	 */
	private Hashtable<String, Object> config = new Hashtable<String, Object>();

	/**
	 * Datastore reference read from the config at the start of each fetch; when it is absent or
	 * unusable, the search looks the datastore up by name and stores the new reference here and in
	 * config under mor.
	 */
	private ManagedObjectReference managedObject = null;
	
	public static final String DATASTORE_NAME_KEY = "datastore.summary.name";

	/**
	 * Entity type passed to findObject when the datastore is looked up by name.
	 */
	public static final String DATASTORE_ENTITY_NAME = "Datastore";
	
	/**
	 * Holds the datastore's browser property, not a host; fetchFilesInformation starts its folder
	 * searches on it. It is only set outside uptime mode, where file searches are made.
	 */
	ManagedObjectReference hostMorReference;

	/**
	 * Collects datastore and per-VM totals across all credentials and VM batches; nothing here
	 * clears it, so a reused instance keeps adding to earlier results.
	 */
	SnapshotsMetrics snapshotMetrics = new SnapshotsMetrics();

	/**
	 * Used with String.matches, so the whole name must fit: a dash, 0000, at least two more
	 * digits, any one character (the dot is not escaped) and vmdk. For example disk-000001.vmdk
	 * matches and disk.vmdk does not.
	 */
	private static final String SNAPSHOT_VMDK_FILE_REGEX = ".*-0000[0-9][0-9]+.vmdk";

	/**
	 * Datastore properties from the last successful search; the parse methods read summary,
	 * browser and vm from it.
	 */
	ObjectContent dsMetricsFetched = null;

	/**
	 * UUIDs of VMs already measured by this instance; a VM whose UUID is here is skipped, so it is
	 * counted once even if it is listed again.
	 */
	Set<String> dataCollectVirtualMachines = new HashSet<>();

	Set<String> snapshotRecordsFromServer = new HashSet<>();

	/**
	 * Set when the pool says the connection should be ignored, or when the datastore search hits a
	 * state or SOAP fault; once true it stays true and adds IDC=1 to every later result.
	 */
	private boolean ignoreDC = false;
	private boolean isUptime = false;
	/**
	 * Marks the run as discovery, then runs the same collection as a normal poll.
	 */
	public HashMap discover(Hashtable config) {
		isDiscovery = true;
		return startDatacollection(config);
	}

	public HashMap startDatacollection(Hashtable config) {
		singleThreadPolling = false;
		return fetchSnapshotsMetrics(config);
	}
	/**
	 * Returns the parsed XML properties on success. If setup, parsing or formatting throws, it
	 * returns STATUS FAILED with the message and the exception instead. IDC=1 is added in either
	 * case when ignoreDC is set.
	 */
	public HashMap fetchSnapshotsMetrics(Hashtable config) {
		HashMap map = new HashMap();
		try {
			this.config = config;
			ThreadLocalLogger.log(new StringBuilder().append("MID: ").append(config.get("mid")).append(" collectionTime: ").append(config.get("ct")).append(" monitorType: ").append(config.get("mt")));
			// Runs before the credential loop so that a reference cached in config lets the
			// datastore search skip the lookup by name.
			managedObject = VMwareUtil.fetchMorFromConfig(config);
			DatastoreDCConfig configInstance = DatastoreDCConfig.parse(config);
			isUptime = configInstance.isUptimeMonitor();
			ThreadLocalLogger.log(new StringBuilder().append("uptime: ").append(isUptime));
			// Failures per credential are caught inside this call, so an unreachable datastore
			// still reaches the formatter, with nothing marking data as available.
			createSnapshotMetricsObject(configInstance);
			SnapshotsMetricsFormatter datstoreMetricFormatter = new SnapshotsMetricsFormatter(snapshotMetrics, configInstance);
			String snapshotMetricsasString = datstoreMetricFormatter.format(false);

			// Copies all config entries into the properties and adds the conversion settings, so
			// the converter sees both the job context and the formatted text.
			Properties p = new Properties();
			p.putAll(config);
			DataFormatConvertor dfc = new TextToXMLParser();
			p.setProperty("SourceFormat", "text");
			p.setProperty("TargetFormat", "xml");
			p.setProperty("SourceData", snapshotMetricsasString);
			Properties resultProp = dfc.convertData(p);
			map.putAll(resultProp);
		} catch (Exception e) {
			ThreadLocalLogger.log(new StringBuilder().append("Exception : ").append(Util.getStackTrace(e)));
			map.put("STATUS", "FAILED");
			map.put("ErrorMessage", e.getMessage());
			map.put("Exception", e);
		}
		if (ignoreDC) {
			ThreadLocalLogger.log(new StringBuilder().append("Dc Ignored"));
			map.put("IDC", "1");
		}
		ThreadLocalLogger.log(new StringBuilder().append("availability : ").append(snapshotMetrics.isDataAvailabilty()));
		return map;
	}

	/**
	 * Tries credentials in order. Each attempt takes a pooled connection, searches for the
	 * datastore, parses it, and hands the connection back in finally. The loop stops after the
	 * first attempt that marks data as available. A bad entry, such as a missing key or a port
	 * that is not a number, is logged and the next entry is tried.
	 */
	private void createSnapshotMetricsObject(DatastoreDCConfig configInstance) {
		JSONArray credentials = configInstance.getCredentials();
		for (int i = 0; i < credentials.length(); i++) {
			try {
				JSONObject credential = credentials.getJSONObject(i);
				esxHostAddress = credential.getString(HOSTNAME);
				port = credential.getString(PORT);
				userName = credential.getString(USERNAME);
				password = credential.getString(PASSWORD);
				String vCenterIPAddress = null;
				// A vcenterHostName turns this into a vCenter credential: the connection goes to
				// that host instead of the ESX address, and the later lookup by name runs as a
				// vCenter search.
				if (credential.has("vcenterHostName")) {
					vCenterIPAddress = (String) credential.get("vcenterHostName");
				}
				ThreadLocalLogger.log(new StringBuilder().append("Current credential  ESX:").append(esxHostAddress).append(" vCenter: ").append(vCenterIPAddress));
				VMWareCredential vmwareCredential = null;
				if (vCenterIPAddress != null) {
					vmwareCredential = VMWareCredential.getCredential(vCenterIPAddress, Integer.parseInt(port), userName, password, true);
				} else {
					vmwareCredential = VMWareCredential.getCredential(esxHostAddress, Integer.parseInt(port), userName, password, false);
				}
				VMwareConnectionInfo connectionInfo = null;
				try {
					long startTime = System.currentTimeMillis();
					connectionInfo = VMwareConnectionHolder.getInstance().getConnection(vmwareCredential);
					ThreadLocalLogger.log(new StringBuilder().append("[VMWARE-CONNECTION-DC] Time to fetch connection from the pool : ").append(System.currentTimeMillis() - startTime).append(" ms [CURRENT-CREDENTIAL :").append(vmwareCredential));
						// A failed connection throws into the catch below, so the connection is
						// still surrendered and the loop moves on to the next credential; ignoreDC
						// keeps the pool's verdict.
						if (connectionInfo.isConnectionFailed()) {
							ignoreDC = connectionInfo.isIgnoreDC();
							throw new Exception("Cannot able to get connection error :" + connectionInfo.getErrorCode() + " ignore dc :" + connectionInfo.isIgnoreDC());
						}
						startTime = System.currentTimeMillis();
						dsMetricsFetched = searchSnapshotRelatedDatastoreObject(connectionInfo, datastoreMetadataCollected, vmwareCredential, configInstance);
						ThreadLocalLogger.log(new StringBuilder().append("Time to fetch properties : ").append(System.currentTimeMillis() - startTime).append(" ms"));
						if (dsMetricsFetched != null) {
							if (!isUptime){
							// The browser reference is only needed for the file searches done in
							// full mode.
							hostMorReference = (ManagedObjectReference) ObjectUtils.getPropertyObject(dsMetricsFetched, "browser");
							}
							parseDatastoreMetaInformation();
							if (!isUptime){
							parseVirtualMachineInformation(connectionInfo.getConnection());
							}
							ThreadLocalLogger.log(new StringBuilder().append("found data so breaking after iteration : ").append(i));
						} 
				} catch (Exception e) { 
					ThreadLocalLogger.log(new StringBuilder().append("Exception : ").append(Util.getStackTrace(e)));
				} finally {
					try {
						VMwareConnectionHolder.getInstance().surrenderConnection(connectionInfo);
						ThreadLocalLogger.log(new StringBuilder().append("Connection surrendered"));
					} catch (Exception e) {
						ThreadLocalLogger.log(new StringBuilder().append("Exception : ").append(Util.getStackTrace(e)));
					}
				}
				// Checked after the connection is returned. parseDatastoreMetaInformation is what
				// sets availability, so a credential that found the datastore ends the loop even
				// if the VM pass failed.
				if (snapshotMetrics.isDataAvailabilty()) {
					ThreadLocalLogger.log(new StringBuilder().append("Found a vcenter credential so breaking from credential loop"));
					break;
				}
			} catch (Exception e) {
				ThreadLocalLogger.log(new StringBuilder().append("Exception while trying to fetch the information while iterating esxi hosts  : ").append(Util.getStackTrace(e)));
				continue;
			}
		}
	}

	/**
	 * Converts bytes to GB rounded to two decimals: 1610612736 bytes gives 1.5, times 100 is 150,
	 * rounded 150, divided by 100 gives 1.5. In uptime mode only the name is read. Marking data as
	 * available here is what ends the credential loop.
	 */
	private void parseDatastoreMetaInformation() {
		if (!isUptime){
			snapshotMetrics.setDatastoreFreespace(Math.round((Long) ObjectUtils.getPropertyObject(dsMetricsFetched, "summary.freeSpace") / 1073741824.0 * 100.0) / 100.0f);
			snapshotMetrics.setDatastoreCapacity(Math.round((Long) ObjectUtils.getPropertyObject(dsMetricsFetched, "summary.capacity") / 1073741824.0 * 100.0) / 100.0f);
		}
		snapshotMetrics.setDatastoreName((String) ObjectUtils.getPropertyObject(dsMetricsFetched, "summary.name"));
		datastoreMetadataCollected = true;
		snapshotMetrics.setDataAvailabilty(true);
	}

	/**
	 * Reads the datastore's vm list and fetches VM properties in batches of 50, so 120 VMs become
	 * calls for 50, 50 and 20. An exception in any batch is logged and skips all the batches after
	 * it.
	 */
	private void parseVirtualMachineInformation(VMwareConnection connection) {
		try {
			ArrayOfManagedObjectReference associatedVMMOReferences = (ArrayOfManagedObjectReference) ObjectUtils.getPropertyObject(dsMetricsFetched, "vm");
			if (associatedVMMOReferences != null) {
				List<ManagedObjectReference> overAllVMMangedObjects = associatedVMMOReferences.getManagedObjectReference();
				if (overAllVMMangedObjects != null) {
					List<List<ManagedObjectReference>> subLists = Lists.partition(overAllVMMangedObjects, 50);
					for (List<ManagedObjectReference> vms : subLists) {
						List<ObjectContent> virtualMachineData = connection.fetchMetrics(vms, VMwareSDKDataCollectionConstants.Snapshots.VM_METRICS);
						Map vmLatenceis = new HashMap();
						fetchVirtualMachineInformation(connection, virtualMachineData, vms, vmLatenceis);
					}
				}
			}
		} catch (Exception e) {
			ThreadLocalLogger.log(new StringBuilder().append("Exception while fetching VM details  : ").append(Util.getStackTrace(e)));
		}
	}

	/**
	 * Pairs the j-th fetched result with the j-th reference of the batch. For each VM not yet seen
	 * it first sizes the VM's files, which fills snapshotDetails keyed by snapshot reference
	 * value. Only then does it walk the snapshot tree, which reads those sizes; in the other order
	 * every snapshot size would be empty.
	 */
	private void fetchVirtualMachineInformation(VMwareConnection connection, List<ObjectContent> associatedVMList, List<ManagedObjectReference> vms, Map vmLatenceis) throws FileFaultFaultMsg, InvalidDatastoreFaultMsg, RuntimeFaultFaultMsg {
		for (int j = 0; j < associatedVMList.size(); j++) {
			Map<String, Double> snapshotDetails = new HashMap<String, Double>();
			ObjectContent currentVM = associatedVMList.get(j);
			SnapshotVMMetrics datastoreVMMetric = new SnapshotVMMetrics();
			datastoreVMMetric.setMor(vms.get(j));
			datastoreVMMetric.setUuid((String) ObjectUtils.getPropertyObject(currentVM, "summary.config.uuid"));
			datastoreVMMetric.setVmName((String) ObjectUtils.getPropertyObject(currentVM, "name"));
			if (!dataCollectVirtualMachines.contains(datastoreVMMetric.getUuid())) {
				// Stays empty when the VM has no current snapshot, so no tree node will match it.
				String currentSnapshotMOR="";
				if(ObjectUtils.getPropertyObject(currentVM, "snapshot.currentSnapshot")!= null)
				{
					
					currentSnapshotMOR = ((ManagedObjectReference) ObjectUtils.getPropertyObject(currentVM, "snapshot.currentSnapshot")).getValue();
				}
				// The UUID is recorded before the measuring calls, so a VM is skipped when it
				// appears again even if those calls throw.
				dataCollectVirtualMachines.add(datastoreVMMetric.getUuid());
				updateSpaceMetrics(connection, currentVM, datastoreVMMetric, snapshotDetails);
				List<VirtualMachineSnapshotTree> virtualMachineSnapshotTree = null;
				if(ObjectUtils.getPropertyObject(currentVM, "snapshot.rootSnapshotList")!= null)
				{
					virtualMachineSnapshotTree = ((ArrayOfVirtualMachineSnapshotTree) ObjectUtils.getPropertyObject(currentVM, "snapshot.rootSnapshotList")).getVirtualMachineSnapshotTree();
					// The VM name is passed as the parent of root snapshots, so top-level entries
					// map to the VM and deeper ones map to their parent's unique ID.
					updateSnapshotsInformation(connection, virtualMachineSnapshotTree, datastoreVMMetric, snapshotDetails,currentSnapshotMOR,datastoreVMMetric.getVmName());
				}
				checkForSnapshotIssues(snapshotDetails, datastoreVMMetric);
				// The count is the number of snapshot keys that received file sizes, not the
				// number of tree nodes.
				datastoreVMMetric.setSnapshotCount(snapshotDetails.size());
				updateFinalMetricsInRespectiveClasses(datastoreVMMetric);
			}
		}
	}

	/**
	 * Copies the VM's summary fields into a fresh object with this credential's host and port. It
	 * then adds the VM's count and snapshot space to the datastore totals and adds each recorded
	 * snapshot.
	 */
	private void updateFinalMetricsInRespectiveClasses(SnapshotVMMetrics datastoreVMMetric) {
		SnapshotVMMetrics snapshotVMMetrics = new SnapshotVMMetrics();
		snapshotVMMetrics.setEsxHostAddress(esxHostAddress);
		snapshotVMMetrics.setPort(port);
		snapshotVMMetrics.setUuid(datastoreVMMetric.getUuid());
		snapshotVMMetrics.setVmName(datastoreVMMetric.getVmName());
		snapshotVMMetrics.setSnapshotCount(datastoreVMMetric.getSnapshotCount());
		snapshotVMMetrics.setSnapshotSpace(datastoreVMMetric.getSnapshotSpace());

		snapshotMetrics.addSnapshotCount(datastoreVMMetric.getSnapshotCount());
		snapshotMetrics.addSnapshotsSize(datastoreVMMetric.getSnapshotSpace());
		snapshotMetrics.addSnapshotsChildParentMapper(datastoreVMMetric.getSnapshotsChildParentMapper());
		snapshotMetrics.addVmSnapshotDetails(snapshotVMMetrics);
		updateVMRelatedSnapsotDetails(datastoreVMMetric.getVirtualMachineSnapshotDetails(), snapshotMetrics);
	}

	/**
	 * Copies every recorded snapshot one for one; the unique ID becomes the mor ID and the parent
	 * value becomes the parent mor ID.
	 */
	private void updateVMRelatedSnapsotDetails(List<DatastoreSnapshotMetrics> virtualMachineSnapshotDetails, SnapshotsMetrics snapshotMetrics) {
		for (DatastoreSnapshotMetrics currentSnapshot : virtualMachineSnapshotDetails) {
			IndividualSnapshotMetrics snapshotInformation = new IndividualSnapshotMetrics();
			snapshotInformation.setAge(currentSnapshot.getAge());
			snapshotInformation.setConnectedVM(currentSnapshot.getConnectedVMName());
			snapshotInformation.setConnectedVMUUID(currentSnapshot.getConnectedVMUUID());
			snapshotInformation.setCreatedTime(currentSnapshot.getCreatedTime());
			snapshotInformation.setMorId(currentSnapshot.getSnapshotId());
			snapshotInformation.setParentMorId(currentSnapshot.getParentSnapshotMOR());
			snapshotInformation.setSnapshotDescription(currentSnapshot.getSnapshotDescription());
			snapshotInformation.setSnapshotName(currentSnapshot.getSnapshotName());
			snapshotInformation.setSnapshotSize(currentSnapshot.getSnapshotSize());
			snapshotMetrics.addIndividualSnapshotDetails(snapshotInformation);
		}
	}

	/**
	 * Walks the tree depth first. Each node gets a unique ID made of VM name, node id and creation
	 * time in milliseconds, for example app_2_1000. A node is recorded only when it is at least
	 * the configured minimum age in minutes, but its children are always visited and still name it
	 * as their parent. The try wraps the whole loop, so an exception on one node skips its
	 * remaining siblings at that level. An exception inside a child call is handled in that call,
	 * and the walk goes on.
	 */
	private void updateSnapshotsInformation(VMwareConnection connection, List<VirtualMachineSnapshotTree> virtualMachineSnapshotTree, SnapshotVMMetrics datastoreVMMetric, Map<String, Double> snapshotDetails, String currentSnapshotMOR,String parentSnapshotMOR) {
		try {
			for (VirtualMachineSnapshotTree node : virtualMachineSnapshotTree) {
				DatastoreSnapshotMetrics datastoreSnapshotMetrics = new DatastoreSnapshotMetrics();
				datastoreSnapshotMetrics.setSnapshotName(node.getName());
				// Null when no snapshot file was charged to this snapshot's reference in
				// updateSpaceMetrics.
				datastoreSnapshotMetrics.setSnapshotSize(snapshotDetails.get(node.getSnapshot().getValue()));
				// Replaces each whitespace character, tabs and line breaks included, with one
				// space; runs of spaces are kept, not collapsed.
				datastoreSnapshotMetrics.setSnapshotDescription(node.getDescription().replaceAll("[\\s]", " "));
				datastoreSnapshotMetrics.setConnectedVMName(datastoreVMMetric.getVmName());
				datastoreSnapshotMetrics.setConnectedVMUUID(datastoreVMMetric.getUuid());
				datastoreSnapshotMetrics.setParentSnapshotMOR(parentSnapshotMOR);
				Long createdTime = node.getCreateTime().toGregorianCalendar().getTimeInMillis();
				datastoreSnapshotMetrics.setCreatedTime(createdTime);
				String SnapshotUniqueID = datastoreVMMetric.getVmName()+"_"+node.getId()+"_"+createdTime;
				datastoreSnapshotMetrics.setSnapshotId(SnapshotUniqueID);
				if(currentSnapshotMOR.equals(node.getSnapshot().getValue()))
				{
					datastoreVMMetric.setCurrentSnapshot(SnapshotUniqueID);
				}
				// Age example: 266400000 ms (3 days 2 hours) gives 3 days and 4440 minutes. Days
				// are truncated, and the minute value is what the threshold compares.
				long timeDifference = System.currentTimeMillis() - createdTime;
				long timeDifferenceInDays = timeDifference / 1000 / 86400;
				long timeDifferenceInMinutes = timeDifference / 1000 / 60;
				if(timeDifferenceInMinutes  >= VMWareConfigUtil.getSnapshotMinimumAgeInMinutesToAddForMonitoring() ) {
					datastoreSnapshotMetrics.setAge((int)timeDifferenceInDays);
					datastoreVMMetric.addVirtualMachineSnapshotDetails(datastoreSnapshotMetrics);
					datastoreVMMetric.addSnapshotsChildParentMapper(SnapshotUniqueID, parentSnapshotMOR);
				}
				
				List<VirtualMachineSnapshotTree> childTree = node.getChildSnapshotList();
				if (childTree != null) {
					updateSnapshotsInformation(connection, childTree, datastoreVMMetric, snapshotDetails,currentSnapshotMOR,SnapshotUniqueID);
				}
			}
		} catch (Exception e) {
			ThreadLocalLogger.log(new StringBuilder().append("Exception occurred while getting snapshot details connected to vms : ").append(Util.getStackTrace(e)));

		}
	}

	/**
	 * Moves all snapshot space into disk space when sizes could not be tied to any snapshot, or
	 * when no base disk size was found: disk 0 and snapshot 2.5 become disk 2.5 and snapshot 0.
	 * snapshotDetails is left as it is, so the snapshot count does not change.
	 */
	private static void checkForSnapshotIssues(Map<String, Double> snapshotDetails, SnapshotVMMetrics vmMetrics) {
		if ((snapshotDetails.size() == 0 && vmMetrics.getSnapshotSpace() > 0) || (vmMetrics.getDiskFileSpace() == 0 && vmMetrics.getSnapshotSpace() > 0)) {
			vmMetrics.setDiskFileSpace(vmMetrics.getDiskFileSpace() + vmMetrics.getSnapshotSpace());
			vmMetrics.setSnapshotSpace(0);
		}

	}

	/**
	 * Divides bytes by 1073741824 (2^30): 2147483648 becomes 2.0.
	 */
	public static double convertToGB(double d) {
		return (d / 1073741824.0);
	}

	/**
	 * Splits a datastore path into its folder prefix and file name: a/b/c.vswp gives folder a/b/
	 * and name c.vswp, and with no slash the folder is empty. It then starts a subfolder search on
	 * the browser, waits a fixed time, and reads the task's info.result. Each file's size is
	 * stored under the folder prefix plus the file path the result gives. Any error while reading
	 * is logged and leaves fileDetails as far as it got.
	 */
	private void fetchFilesInformation(VMwareConnection connection, String path, Map<String, DatastoreVMFileDetails> fileDetails) throws FileFaultFaultMsg, InvalidDatastoreFaultMsg, RuntimeFaultFaultMsg {
		String[] splitPath = path.split("/");
		String fileName = splitPath[splitPath.length - 1];
		String filePath = path.substring(0, path.length() - fileName.length());
		FileQueryFlags fqf = new FileQueryFlags();
		fqf.setFileSize(true);
		fqf.setFileOwner(true);
		fqf.setModification(true);
		fqf.setFileType(true);
		HostDatastoreBrowserSearchSpec hdbss = new HostDatastoreBrowserSearchSpec();
		hdbss.setDetails(fqf);
		hdbss.setSearchCaseInsensitive(false);
		hdbss.setSortFoldersFirst(true);
		// The search runs as a server task and only the task reference comes back, so the result
		// has to be read later as a task property.
		ManagedObjectReference morTask = connection.getVimPort().searchDatastoreSubFoldersTask(hostMorReference, filePath, hdbss);
		List<ManagedObjectReference> list = new ArrayList<ManagedObjectReference>();
		ArrayOfHostDatastoreBrowserSearchResults searchResults = null;
		try {
			list.add(morTask);
			// Give the datastore search task time to finish before reading its result
			try {
				// This wait runs once for every measured VM, so each VM adds more than four
				// seconds to the run.
				Thread.sleep(4321L);
			} catch (Exception e) {
				ThreadLocalLogger.log(new StringBuilder().append("Exception while waiting for completion of datastore browse task in the path : ").append(Util.getStackTrace(e)));
			}
			List<ObjectContent> virtualMachineData = connection.fetchMetrics(list, "info.result");
			// Only one reference was queried; if several results came back, the last one wins. If
			// none carries a result, searchResults stays null and the loop below throws into the
			// catch.
			for (ObjectContent searchResult : virtualMachineData) {
				searchResults = (ArrayOfHostDatastoreBrowserSearchResults) ObjectUtils.getPropertyObject(searchResult, "info.result");
			}
			for (HostDatastoreBrowserSearchResults searchResult : searchResults.getHostDatastoreBrowserSearchResults()) {
				List filesInformation = searchResult.getFile();
				for (Object file : filesInformation) {
					if (file instanceof FileInfo) {
						FileInfo fileInfo = (FileInfo) file;
						DatastoreVMFileDetails currentFileInformation = new DatastoreVMFileDetails();
						currentFileInformation.setFileSize((double) fileInfo.getFileSize());
						currentFileInformation.setFileName(fileInfo.getPath());
						currentFileInformation.setLastModifiedTime(fileInfo.getModification().getMillisecond());
						// Keyed by the searched folder plus the file's path. Later lookups use the
						// VM layout's full file names, so only files whose keys match those names
						// get sized.
						fileDetails.put(filePath + fileInfo.getPath(), currentFileInformation);
					} else if (file instanceof VmLogFileInfo) {
						VmLogFileInfo fileInfo = (VmLogFileInfo) file;
						DatastoreVMFileDetails currentFileInformation = new DatastoreVMFileDetails();
						currentFileInformation.setFileSize((double) fileInfo.getFileSize());
						currentFileInformation.setFileName(fileInfo.getPath());
						currentFileInformation.setLastModifiedTime(fileInfo.getModification().getMillisecond());
						fileDetails.put(filePath + fileInfo.getPath(), currentFileInformation);
					}
				}
			}
		} catch (Exception e) {
			ThreadLocalLogger.log(new StringBuilder().append("Exception : ").append(Util.getStackTrace(e)));
		}
	}

	/**
	 * Adds the file's size to the VM's base disk space and marks the file as counted. A file
	 * missing from fileDetails throws at the size lookup, is logged, and is neither counted nor
	 * marked.
	 */
	private static void addFileToDiskFiles(Set<String> diskFile, SnapshotVMMetrics datastoreVMMetric, String layoutFileNames, Map<String, DatastoreVMFileDetails> fileDetails) {
		try {
			DatastoreVMFileDetails datastoreVMFileDetails = fileDetails.get(layoutFileNames);
			double currentFileSize = convertToGB(datastoreVMFileDetails.getFileSize());
			datastoreVMMetric.setDiskFileSpace(datastoreVMMetric.getDiskFileSpace() + currentFileSize);
			diskFile.add(layoutFileNames);
		} catch (Exception e) {
			ThreadLocalLogger.log(new StringBuilder().append("Exception occurred while getting the size of ").append(layoutFileNames), e, true);
		}
	}

	/**
	 * Adds the file's size both to the VM's snapshot space and to the running total for the given
	 * snapshot key: files of 1.0 and 0.5 GB under one key give 1.5. A missing file is logged and
	 * left unmarked, as in addFileToDiskFiles.
	 */
	private static void addFileToSnapshots(Set<String> snapshotFile, Map<String, Double> snapshotDetails, String finalSnapshotName, SnapshotVMMetrics datastoreVMMetric, String layoutFileNames, Map<String, DatastoreVMFileDetails> fileDetails) {
		try {
			DatastoreVMFileDetails datastoreVMFileDetails = fileDetails.get(layoutFileNames);
			double currentFileSize = convertToGB(datastoreVMFileDetails.getFileSize());
			datastoreVMMetric.setSnapshotSpace(datastoreVMMetric.getSnapshotSpace() + currentFileSize);
			if (snapshotDetails.containsKey(finalSnapshotName)) {
				snapshotDetails.put(finalSnapshotName, snapshotDetails.get(finalSnapshotName) + currentFileSize);
			} else {
				snapshotDetails.put(finalSnapshotName, currentFileSize);
			}
			snapshotFile.add(layoutFileNames);
		} catch (Exception e) {
			ThreadLocalLogger.log(new StringBuilder().append("Exception occurred while getting the size of").append(layoutFileNames), e, true);
		}
	}

	/**
	 * Sizes one VM's files in passes that share the counted-file sets: snapshot layouts first,
	 * then disk layouts, then swap and log files. Files claimed by the snapshot pass are skipped
	 * by the disk pass, so each file is counted once. All sizes come from one folder search around
	 * the swap file, or around the first disk file when there is no swap file.
	 */
	private void updateSpaceMetrics(VMwareConnection connection, ObjectContent currentVM, SnapshotVMMetrics datastoreVMMetric, Map<String, Double> snapshotDetails) throws FileFaultFaultMsg, InvalidDatastoreFaultMsg, RuntimeFaultFaultMsg {
		ArrayOfVirtualMachineUsageOnDatastore vmPerStoreUsage = null;
		Set<String> diskFile = new HashSet<String>();
		Set<String> snapshotFile = new HashSet<String>();
		Map<String, DatastoreVMFileDetails> fileDetails = new HashMap<String, DatastoreVMFileDetails>();
		if (ObjectUtils.getPropertyObject(currentVM, "storage.perDatastoreUsage") != null) {
			vmPerStoreUsage = (ArrayOfVirtualMachineUsageOnDatastore) ObjectUtils.getPropertyObject(currentVM, "storage.perDatastoreUsage");
		}
		if (vmPerStoreUsage != null) {
			for (VirtualMachineUsageOnDatastore vmusage : vmPerStoreUsage.getVirtualMachineUsageOnDatastore()) {
				// Allotted adds committed and uncommitted, occupied adds only committed, so
				// available is the uncommitted total: 10 GB committed and 30 GB uncommitted give
				// 40, 10 and 30.
				datastoreVMMetric.setSpaceAlloted(datastoreVMMetric.getSpaceAlloted() + convertToGB(vmusage.getCommitted() + vmusage.getUncommitted()));
				datastoreVMMetric.setSpaceOccupied(datastoreVMMetric.getSpaceOccupied() + convertToGB(vmusage.getCommitted()));
			}
			datastoreVMMetric.setSpaceAvailable(datastoreVMMetric.getSpaceAlloted() - datastoreVMMetric.getSpaceOccupied());
		}

		VirtualMachineFileLayout virtualMachineFileLayoutInstance = null;
		if (ObjectUtils.getPropertyObject(currentVM, "layout") != null) {
			virtualMachineFileLayoutInstance = (VirtualMachineFileLayout) ObjectUtils.getPropertyObject(currentVM, "layout");
		}
		List<VirtualMachineFileLayoutDiskLayout> diskFileLayout = virtualMachineFileLayoutInstance != null ? virtualMachineFileLayoutInstance.getDisk() : null;
		String tempararyFilepath = "";
		// Only the first file of the first disk is taken; it is the folder to search when no swap
		// file is set.
		if (diskFileLayout != null && diskFileLayout.size() > 0) {
			for (VirtualMachineFileLayoutDiskLayout snapshotLayout : diskFileLayout) {
				List<String> snapshotFiles = snapshotLayout.getDiskFile();
				String path = snapshotFiles.get(0);
				tempararyFilepath = path;
				break;
			}
		}
		if (virtualMachineFileLayoutInstance != null && virtualMachineFileLayoutInstance.getSwapFile() != null) {
			fetchFilesInformation(connection, virtualMachineFileLayoutInstance.getSwapFile(), fileDetails);
		} else if (virtualMachineFileLayoutInstance != null) {
			fetchFilesInformation(connection, tempararyFilepath, fileDetails);
		}
		String previousSnapshotName = "";
		try {
			if (virtualMachineFileLayoutInstance != null) {
				List<VirtualMachineFileLayoutSnapshotLayout> vmSnapshotFileLayout = virtualMachineFileLayoutInstance.getSnapshot();
				if (vmSnapshotFileLayout != null && vmSnapshotFileLayout.size() > 0) {
					// Snapshot layouts are handled in list order. A .vmsn file belongs to the
					// snapshot being visited, but a delta disk matching the regex is charged to
					// the snapshot visited just before it, so the first snapshot's delta disks are
					// not charged here. After the loop previousSnapshotName holds the last
					// snapshot's key.
					for (VirtualMachineFileLayoutSnapshotLayout virtualMachineFileLayoutSnapshotLayout : vmSnapshotFileLayout) {
						String snapshotKey = virtualMachineFileLayoutSnapshotLayout.getKey().getValue();
						for (String layoutFileNames : virtualMachineFileLayoutSnapshotLayout.getSnapshotFile()) {
							boolean filecheck = snapshotFile.contains(layoutFileNames);
							boolean snapshotDeltaVMDKFileRegex = layoutFileNames.matches(SNAPSHOT_VMDK_FILE_REGEX);
							if (filecheck) {
								continue;
							}
							if (layoutFileNames.contains(".vmsn")) {
								addFileToSnapshots(snapshotFile, snapshotDetails, snapshotKey, datastoreVMMetric, layoutFileNames, fileDetails);
							} else if (layoutFileNames.endsWith(".vmdk") && snapshotDeltaVMDKFileRegex && !previousSnapshotName.equals("")) {
								addFileToSnapshots(snapshotFile, snapshotDetails, previousSnapshotName, datastoreVMMetric, layoutFileNames, fileDetails);
							}
						}
						previousSnapshotName = snapshotKey;
					}
				}
			}
		} catch (Exception e1) {
			ThreadLocalLogger.log(new StringBuilder().append("Exception in Snapshot Space : ").append(Util.getStackTrace(e1)));
		}

		try {
			if (virtualMachineFileLayoutInstance != null) {
				List<VirtualMachineFileLayoutDiskLayout> diskfileLayout = virtualMachineFileLayoutInstance.getDisk();
				if (diskfileLayout != null && diskfileLayout.size() > 0) {
					// Disk files not yet counted are split by name: delta disks go to the last
					// snapshot key from the pass above, other .vmdk files go to base disk space,
					// and anything else is ignored.
					for (VirtualMachineFileLayoutDiskLayout diskLayout : diskfileLayout) {
						for (String diskLayoutFileName : diskLayout.getDiskFile()) {
							// Keeps the leading slash, which the regex still matches because it
							// starts with .*. A name with no slash makes substring(-1) throw,
							// which ends this whole pass through the catch below.
							String fileName = diskLayoutFileName.substring(diskLayoutFileName.lastIndexOf('/'));
							boolean filecheck = snapshotFile.contains(diskLayoutFileName);
							boolean diskfilecheck = diskFile.contains(diskLayoutFileName);
							if (!filecheck && !diskfilecheck) {
								if (fileName.matches(SNAPSHOT_VMDK_FILE_REGEX)) {
									addFileToSnapshots(snapshotFile, snapshotDetails, previousSnapshotName, datastoreVMMetric, diskLayoutFileName, fileDetails);
								}
								if (!(fileName.matches(SNAPSHOT_VMDK_FILE_REGEX)) && diskLayoutFileName.endsWith(".vmdk")) {
									addFileToDiskFiles(diskFile, datastoreVMMetric, diskLayoutFileName, fileDetails);
								}
							}
						}
					}
				}
			}
		} catch (Exception e1) {
			ThreadLocalLogger.log(new StringBuilder().append("Exception in Disk File Directory searcher").append(Util.getStackTrace(e1)));
		}

		try {
			if (virtualMachineFileLayoutInstance != null) {
				try {
					String swapFileName = virtualMachineFileLayoutInstance.getSwapFile();
					try {
						// Looked up by the swap file's full name; if that entry is missing, the
						// size lookup throws and swap space keeps its previous value.
						DatastoreVMFileDetails datastorVMFileDetails = fileDetails.get(swapFileName);
						datastoreVMMetric.setSwapFileSpace(convertToGB(datastorVMFileDetails.getFileSize()));
					} catch (Exception e) {
						ThreadLocalLogger.log(new StringBuilder().append("Exception occurred while getting the size of").append(swapFileName));
					}
				} catch (Exception e) {
					ThreadLocalLogger.log(new StringBuilder().append("Exception in Accessing SwapFile Details").append(Util.getStackTrace(e)));
				}
				List<String> logFileList = virtualMachineFileLayoutInstance.getLogFile();
				long totalFileSize = 0L;
				for (String logfile : logFileList) {
					try {
						// Log keys are built from the VM's storage path plus the log name; an
						// entry that is not found is logged and skipped.
						DatastoreVMFileDetails datastoreVMFileDetails = fileDetails.get(datastoreVMMetric.getFileStoragePath() + logfile);
						totalFileSize += datastoreVMFileDetails.getFileSize();
						double currentFileSize = convertToGB(datastoreVMFileDetails.getFileSize());
						// Appends name=size in MB followed by a semicolon: a 524288-byte log is
						// 0.00048828125 GB, and times 1024 that gives 0.5.
						datastoreVMMetric.setLogfileDetails(datastoreVMMetric.getLogfileDetails() + logfile + "=" + MathUtil.roundToTwoDecimalPlaces(currentFileSize * 1024) + ";");
					} catch (Exception e) {
						ThreadLocalLogger.log(new StringBuilder().append("Exception occurred while getting the size of").append(logfile), e, true);
					}
				}
				// Log space is stored in MB, unlike the GB used for the other spaces.
				datastoreVMMetric.setLogFileSpace(convertToGB(totalFileSize) * 1024);
			}
		} catch (Exception e) {
			ThreadLocalLogger.log(new StringBuilder().append("Exception occurred while getting swap and log files").append(Util.getStackTrace(e)));
		}

	}

	/**
	 * Fetches the datastore's properties, either the uptime set or the full set. The reference
	 * from config is tried first, and any failure there is logged and absorbed. Otherwise the
	 * datastore is looked up by name; the third argument is true when the credential is for a host
	 * rather than vCenter. A lookup that finds nothing fails on getObj, is logged, and the method
	 * returns null.
	 */
	private ObjectContent searchSnapshotRelatedDatastoreObject(VMwareConnectionInfo connectionInfo, boolean datastoreMetadataCollected2, VMWareCredential vmwareCredential, DatastoreDCConfig configInstance) {
		ObjectContent dsMetricsFetched = null;
		long startTime = System.currentTimeMillis();
		try {
			String[] metricsStrings = isUptime ? VMwareSDKDataCollectionConstants.Snapshots.SNAPSHOT_UPTIME_METRICS : VMwareSDKDataCollectionConstants.Snapshots.SNAPSHOT_METRICS;
			if (managedObject != null) {
				try {
					startTime = System.currentTimeMillis();
					ThreadLocalLogger.log(new StringBuilder().append("MOR retrieved from cache"));
					dsMetricsFetched = connectionInfo.getConnection().retrieveMultiplePropertiesofMOR(managedObject, metricsStrings).get(0);
					ThreadLocalLogger.log(new StringBuilder().append("Time to fetch properties using MOR cache : ").append(System.currentTimeMillis() - startTime).append(" ms"));
				} catch (Exception e) {
					ThreadLocalLogger.log(new StringBuilder().append("Exception while fetching properties with cached mor").append(Util.getStackTrace(e)));
				}
			}
			if (managedObject == null || dsMetricsFetched == null) {
				startTime = System.currentTimeMillis();
				ThreadLocalLogger.log(new StringBuilder().append("Creating MOR"));
				dsMetricsFetched = connectionInfo.getConnection().findObject(DATASTORE_ENTITY_NAME, configInstance.getDatastoreName(), !vmwareCredential.isVCenterCredential(), metricsStrings);
				ThreadLocalLogger.log(new StringBuilder().append("Time to fetch properties without MOR cache : ").append(System.currentTimeMillis() - startTime).append(" ms"));
				managedObject = dsMetricsFetched.getObj();
				// Stores the found reference under mor in the shared config table as well as in
				// the field.
				config.put("mor", managedObject);
			}
		} catch (IllegalStateException | ServerSOAPFaultException e) {
			VMwareConnectionHolder.getInstance().updateInvalidConnection(connectionInfo);
			ThreadLocalLogger.log(new StringBuilder().append("Caught IllegalStateException | ServerSOAPFaultException"), e);
			ignoreDC = true;
			throw e;
		} catch (Exception e) {
			ThreadLocalLogger.log(new StringBuilder().append("Exception while searching esx object : ").append(Util.getStackTrace(e)));
		}
		return dsMetricsFetched;
	}

}
