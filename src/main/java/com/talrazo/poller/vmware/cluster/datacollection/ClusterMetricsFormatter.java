package com.talrazo.poller.vmware.cluster.datacollection;

import com.vmware.vim25.ClusterActionHistory;

import java.util.HashMap;

/**
 * Turns the collected cluster metrics into the text format of the VMware collectors: key=value
 * lines and tables of the hosts, datastores, virtual machines and DRS actions (whose target VMs
 * are named through vmInfoMap, morId to name).
 */
public class ClusterMetricsFormatter {

	private static final String SEPERATOR = "\t|";

	public String format(ClusterDCConfiguration configuration, ClusterMetrics metrics, boolean isDiscovery,
			HashMap<String, String> vmInfoMap) {
		StringBuilder text = new StringBuilder();
		append(text, "mid", configuration.getMonitorId());
		append(text, "locid", configuration.getLocationId());
		if (configuration.getCollectionTime() != 0) {
			append(text, "ct", configuration.getCollectionTime());
		}
		if (isDiscovery) {
			append(text, "discovery", "true");
		}
		append(text, "availability", metrics.isDataAvailability() ? 1 : 0);
		if (!metrics.isDataAvailability()) {
			if (metrics.getErrorcode() != 0) {
				append(text, "error_code", metrics.getErrorcode());
			}
			return text.toString();
		}
		append(text, "ClusterName", metrics.getClusterName());
		if (!configuration.isUptime()) {
			append(text, "DRSEnabled", metrics.getDrsEnabled());
			append(text, "DRSVmotionRate", metrics.getDrsVmotionRate());
			append(text, "DRSVmBehaviorOverrides", metrics.getOverridDRS());
			append(text, "DRSDefaultBehaviour", metrics.getDefaultDrsBehaviour());
			append(text, "HAEnabled", metrics.getHighavailability());
			append(text, "AdmissionControl", metrics.getAdmissionContorl());
			append(text, "FailoverLevel", metrics.getDasFailoverLevel());
			append(text, "IsolationResponse", metrics.getDasIsolationResponse());
			append(text, "RestartPriority", metrics.getDasRestartPriority());
			append(text, "RestartPriorityTimeout", metrics.getDasRestartPriorityTimeout());
			append(text, "TotalCPU", metrics.getTotalCpu());
			append(text, "EffectiveCPU", metrics.getEffectiveCPUused());
			append(text, "TotalMemory", metrics.getTotalMemory());
			append(text, "EffectiveMemory", metrics.getEffectiveMemory());
			append(text, "CPUCores", metrics.getCpuCoresCount());
			append(text, "CPUThreads", metrics.getCpuThreadsCount());
			append(text, "Hosts", metrics.getHostsCount());
			append(text, "EffectiveHosts", metrics.getEffectiveHostsCount());
			append(text, "CPUCapacity", metrics.getCpuCapacity());
			append(text, "CPUUsed", metrics.getCpuUsed());
			append(text, "MemoryCapacity", metrics.getMemoryCapcity());
			append(text, "MemoryUsed", metrics.getMemoryUsed());
			append(text, "StorageCapacity", metrics.getStorageCapacity());
			append(text, "StorageUsed", metrics.getStorageUsed());
			append(text, "NumofVMs", metrics.getConnectedVMs().size());
			append(text, "ConnectedVMs", metrics.getConnectedVMCount());
			append(text, "DisconnectedVMs", metrics.getDisconnectedVMCount());
			append(text, "InaccessibleVMs", metrics.getInaccessibleVMCount());
			append(text, "InvalidVMs", metrics.getInvalidVMCount());
			append(text, "OrphanedVMs", metrics.getOrphanedVMCount());
			append(text, "GreyVMs", metrics.getGreyVMCount());
			append(text, "GreenVMs", metrics.getGreenVMCount());
			append(text, "YellowVMs", metrics.getYellowVMCount());
			append(text, "RedVMs", metrics.getRedVMCount());
			append(text, "BalloonedMemory", metrics.getBallonedMemory());
			append(text, "VMPowerOnCount", metrics.getVmPowerOnCount());
			append(text, "VMPowerOffCount", metrics.getVmPowerOffCount());
			append(text, "VMSuspendCount", metrics.getVmSuspendedCOunt());
			append(text, "VMResetCount", metrics.getVmResetCount());
			append(text, "VMGuestRebootCount", metrics.getVmGuestRebootCount());
			append(text, "VMGuestStandbyCount", metrics.getVmGuestStandbyCount());
			append(text, "VMGuestShutdownCount", metrics.getVmGuestShutdownCount());
			append(text, "VMCreateCount", metrics.getVmCreateCount());
			append(text, "VMDeleteCount", metrics.getVmDeleteCount());
			append(text, "VMRegisterCount", metrics.getVmRegisterCount());
			append(text, "VMUnregisterCount", metrics.getVmUnRegisterCount());
			append(text, "VMReconfigureCount", metrics.getVmReconfigureCount());
			append(text, "VMCloneCount", metrics.getVmCloneCount());
			append(text, "VMTemplateDeployCount", metrics.getVmTemplateDeployCount());
			append(text, "VMHostChangeCount", metrics.getVmNonPoweredOnHostChange());
			append(text, "VMDatastoreChangeCount", metrics.getVmNonPoweredOnDatastoreChange());
			append(text, "VMHostAndDatastoreChangeCount", metrics.getVmNonPoweredOnHostAndDatastoreChange());
			append(text, "VMotionCount", metrics.getVmotionCount());
			append(text, "StorageVMotionCount", metrics.getStorageVmotionCount());
			append(text, "XVMotionCount", metrics.getVmPoweredOnHostAndDatastoreCount());
			append(text, "CurrentFailoverLevel", metrics.getCurrentFailOverLevel());
			append(text, "RecommendationCount", metrics.getClusterRecommendations() == null ? 0
					: metrics.getClusterRecommendations().getClusterRecommendation().size());
			append(text, "DRSFaultCount", metrics.getClusterDRSFaults() == null ? 0
					: metrics.getClusterDRSFaults().getClusterDrsFaults().size());
		}
		text.append("<--table Hosts starts-->\nName\n");
		for (String host : metrics.getConnectedEsx()) {
			text.append(clean(host)).append('\n');
		}
		text.append("<--table Hosts ends-->\n");
		if (configuration.isUptime()) {
			return text.toString();
		}
		text.append("<--table Datastores starts-->\n");
		text.append("Name").append(SEPERATOR).append("URL").append(SEPERATOR).append("Type").append(SEPERATOR).append("Hosts\n");
		for (ClusterMetrics.Datastore datastore : metrics.getConnectedDatastores().values()) {
			text.append(clean(datastore.getDatastoreName())).append(SEPERATOR).append(datastore.getDatastoreUUID()).append(SEPERATOR)
					.append(datastore.getDatastoreType()).append(SEPERATOR)
					.append(clean(String.join(",", datastore.getConnectedEsxiHosts()))).append('\n');
		}
		text.append("<--table Datastores ends-->\n");
		text.append("<--table Virtual Machines starts-->\n");
		text.append("Name").append(SEPERATOR).append("UUID").append(SEPERATOR).append("Guest OS").append(SEPERATOR)
				.append("Connection State").append(SEPERATOR).append("Status\n");
		for (ClusterMetrics.VirtualMachine vm : metrics.getConnectedVMs()) {
			text.append(clean(vm.getVmName())).append(SEPERATOR).append(vm.getVmUUID()).append(SEPERATOR).append(clean(vm.getGuestOSName()))
					.append(SEPERATOR).append(vm.getConnectionStatus()).append(SEPERATOR).append(vm.getRunningStatus()).append('\n');
		}
		text.append("<--table Virtual Machines ends-->\n");
		if (!metrics.getClusterActionHistory().getClusterActionHistory().isEmpty()) {
			text.append("<--table Action History starts-->\n");
			text.append("Action").append(SEPERATOR).append("Target").append(SEPERATOR).append("Time\n");
			for (ClusterActionHistory history : metrics.getClusterActionHistory().getClusterActionHistory()) {
				String target = history.getAction().getTarget() == null ? "-" : history.getAction().getTarget().getValue();
				text.append(history.getAction().getType()).append(SEPERATOR)
						.append(clean(vmInfoMap.getOrDefault(target, target))).append(SEPERATOR)
						.append(history.getTime() == null ? "-" : history.getTime().toGregorianCalendar().getTimeInMillis()).append('\n');
			}
			text.append("<--table Action History ends-->\n");
		}
		return text.toString();
	}

	private static void append(StringBuilder text, String key, Object value) {
		if (value != null && !"".equals(value)) {
			text.append(key).append('=').append(value).append('\n');
		}
	}

	/**
	 * A '|' inside a name would split the row, so it is replaced; a missing value becomes "-".
	 */
	private static String clean(String value) {
		return value == null || value.isEmpty() ? "-" : value.replace("|", "-");
	}
}
