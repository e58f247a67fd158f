package com.talrazo.poller.vmware.cluster.datacollection;

import com.vmware.vim25.ArrayOfClusterActionHistory;
import com.vmware.vim25.ArrayOfClusterDrsFaults;
import com.vmware.vim25.ArrayOfClusterRecommendation;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Metrics of one vSphere cluster: DRS/HA settings, capacity and usage, the hosts, datastores and
 * virtual machines in it with their state counts, and the VM operation counters.
 */
public class ClusterMetrics {

	private int errorcode;
	private boolean dataAvailability;
	private String clusterName;
	private Boolean drsEnabled;
	private Integer drsVmotionRate;
	private Boolean overridDRS;
	private String defaultDrsBehaviour;
	private Boolean highavailability;
	private Boolean admissionContorl;
	private Integer dasFailoverLevel;
	private String dasIsolationResponse;
	private String dasRestartPriority;
	private Integer dasRestartPriorityTimeout;
	private int totalCpu;
	private int effectiveCPUused;
	private long totalMemory;
	private long effectiveMemory;
	private short cpuCoresCount;
	private short cpuThreadsCount;
	private int effectiveHostsCount;
	private int hostsCount;
	private int cpuCapacity;
	private int cpuUsed;
	private long memoryCapcity;
	private long memoryUsed;
	private long storageCapacity;
	private long storageUsed;
	private long ballonedMemory;
	private long vmPowerOnCount;
	private long vmPowerOffCount;
	private long vmSuspendedCOunt;
	private long vmResetCount;
	private long vmRegisterCount;
	private long vmGuestRebootCount;
	private long vmGuestStandbyCount;
	private long vmGuestShutdownCount;
	private long vmCreateCount;
	private long vmDeleteCount;
	private long vmUnRegisterCount;
	private long vmReconfigureCount;
	private long vmCloneCount;
	private long vmTemplateDeployCount;
	private long vmNonPoweredOnHostChange;
	private long vmNonPoweredOnDatastoreChange;
	private long vmNonPoweredOnHostAndDatastoreChange;
	private long vmotionCount;
	private long storageVmotionCount;
	private long vmPoweredOnHostAndDatastoreCount;
	private long currentFailOverLevel;
	private int connectedVMCount;
	private int disconnectedVMCount;
	private int inaccessibleVMCount;
	private int invalidVMCount;
	private int orphanedVMCount;
	private int greyVMCount;
	private int greenVMCount;
	private int yellowVMCount;
	private int redVMCount;
	private ArrayOfClusterActionHistory clusterActionHistory = new ArrayOfClusterActionHistory();
	private ArrayOfClusterRecommendation clusterRecommendations;
	private ArrayOfClusterDrsFaults clusterDRSFaults;
	private final Set<String> connectedEsx = new LinkedHashSet<>();
	private final Map<String, Datastore> connectedDatastores = new LinkedHashMap<>();
	private final List<VirtualMachine> connectedVMs = new ArrayList<>();

	public int getErrorcode() {
		return errorcode;
	}

	public void setErrorcode(int errorcode) {
		this.errorcode = errorcode;
	}

	public boolean isDataAvailability() {
		return dataAvailability;
	}

	public void setDataAvailability(boolean dataAvailability) {
		this.dataAvailability = dataAvailability;
	}

	public String getClusterName() {
		return clusterName;
	}

	public void setClusterName(String clusterName) {
		this.clusterName = clusterName;
	}

	public Boolean getDrsEnabled() {
		return drsEnabled;
	}

	public void setDrsEnabled(Boolean drsEnabled) {
		this.drsEnabled = drsEnabled;
	}

	public Integer getDrsVmotionRate() {
		return drsVmotionRate;
	}

	public void setDrsVmotionRate(Integer drsVmotionRate) {
		this.drsVmotionRate = drsVmotionRate;
	}

	public Boolean getOverridDRS() {
		return overridDRS;
	}

	public void setOverridDRS(Boolean overridDRS) {
		this.overridDRS = overridDRS;
	}

	public String getDefaultDrsBehaviour() {
		return defaultDrsBehaviour;
	}

	public void setDefaultDrsBehaviour(String defaultDrsBehaviour) {
		this.defaultDrsBehaviour = defaultDrsBehaviour;
	}

	public Boolean getHighavailability() {
		return highavailability;
	}

	public void setHighavailability(Boolean highavailability) {
		this.highavailability = highavailability;
	}

	public Boolean getAdmissionContorl() {
		return admissionContorl;
	}

	public void setAdmissionContorl(Boolean admissionContorl) {
		this.admissionContorl = admissionContorl;
	}

	public Integer getDasFailoverLevel() {
		return dasFailoverLevel;
	}

	public void setDasFailoverLevel(Integer dasFailoverLevel) {
		this.dasFailoverLevel = dasFailoverLevel;
	}

	public String getDasIsolationResponse() {
		return dasIsolationResponse;
	}

	public void setDasIsolationResponse(String dasIsolationResponse) {
		this.dasIsolationResponse = dasIsolationResponse;
	}

	public String getDasRestartPriority() {
		return dasRestartPriority;
	}

	public void setDasRestartPriority(String dasRestartPriority) {
		this.dasRestartPriority = dasRestartPriority;
	}

	public Integer getDasRestartPriorityTimeout() {
		return dasRestartPriorityTimeout;
	}

	public void setDasRestartPriorityTimeout(Integer dasRestartPriorityTimeout) {
		this.dasRestartPriorityTimeout = dasRestartPriorityTimeout;
	}

	public int getTotalCpu() {
		return totalCpu;
	}

	public void setTotalCpu(int totalCpu) {
		this.totalCpu = totalCpu;
	}

	public int getEffectiveCPUused() {
		return effectiveCPUused;
	}

	public void setEffectiveCPUused(int effectiveCPUused) {
		this.effectiveCPUused = effectiveCPUused;
	}

	public long getTotalMemory() {
		return totalMemory;
	}

	public void setTotalMemory(long totalMemory) {
		this.totalMemory = totalMemory;
	}

	public long getEffectiveMemory() {
		return effectiveMemory;
	}

	public void setEffectiveMemory(long effectiveMemory) {
		this.effectiveMemory = effectiveMemory;
	}

	public short getCpuCoresCount() {
		return cpuCoresCount;
	}

	public void setCpuCoresCount(short cpuCoresCount) {
		this.cpuCoresCount = cpuCoresCount;
	}

	public short getCpuThreadsCount() {
		return cpuThreadsCount;
	}

	public void setCpuThreadsCount(short cpuThreadsCount) {
		this.cpuThreadsCount = cpuThreadsCount;
	}

	public int getEffectiveHostsCount() {
		return effectiveHostsCount;
	}

	public void setEffectiveHostsCount(int effectiveHostsCount) {
		this.effectiveHostsCount = effectiveHostsCount;
	}

	public int getHostsCount() {
		return hostsCount;
	}

	public void setHostsCount(int hostsCount) {
		this.hostsCount = hostsCount;
	}

	public int getCpuCapacity() {
		return cpuCapacity;
	}

	public void setCpuCapacity(int cpuCapacity) {
		this.cpuCapacity = cpuCapacity;
	}

	public int getCpuUsed() {
		return cpuUsed;
	}

	public void setCpuUsed(int cpuUsed) {
		this.cpuUsed = cpuUsed;
	}

	public long getMemoryCapcity() {
		return memoryCapcity;
	}

	public void setMemoryCapcity(long memoryCapcity) {
		this.memoryCapcity = memoryCapcity;
	}

	public long getMemoryUsed() {
		return memoryUsed;
	}

	public void setMemoryUsed(long memoryUsed) {
		this.memoryUsed = memoryUsed;
	}

	public long getStorageCapacity() {
		return storageCapacity;
	}

	public void setStorageCapacity(long storageCapacity) {
		this.storageCapacity = storageCapacity;
	}

	public long getStorageUsed() {
		return storageUsed;
	}

	public void setStorageUsed(long storageUsed) {
		this.storageUsed = storageUsed;
	}

	public long getBallonedMemory() {
		return ballonedMemory;
	}

	public void setBallonedMemory(long ballonedMemory) {
		this.ballonedMemory = ballonedMemory;
	}

	public long getVmPowerOnCount() {
		return vmPowerOnCount;
	}

	public void setVmPowerOnCount(long vmPowerOnCount) {
		this.vmPowerOnCount = vmPowerOnCount;
	}

	public long getVmPowerOffCount() {
		return vmPowerOffCount;
	}

	public void setVmPowerOffCount(long vmPowerOffCount) {
		this.vmPowerOffCount = vmPowerOffCount;
	}

	public long getVmSuspendedCOunt() {
		return vmSuspendedCOunt;
	}

	public void setVmSuspendedCOunt(long vmSuspendedCOunt) {
		this.vmSuspendedCOunt = vmSuspendedCOunt;
	}

	public long getVmResetCount() {
		return vmResetCount;
	}

	public void setVmResetCount(long vmResetCount) {
		this.vmResetCount = vmResetCount;
	}

	public long getVmRegisterCount() {
		return vmRegisterCount;
	}

	public void setVmRegisterCount(long vmRegisterCount) {
		this.vmRegisterCount = vmRegisterCount;
	}

	public long getVmGuestRebootCount() {
		return vmGuestRebootCount;
	}

	public void setVmGuestRebootCount(long vmGuestRebootCount) {
		this.vmGuestRebootCount = vmGuestRebootCount;
	}

	public long getVmGuestStandbyCount() {
		return vmGuestStandbyCount;
	}

	public void setVmGuestStandbyCount(long vmGuestStandbyCount) {
		this.vmGuestStandbyCount = vmGuestStandbyCount;
	}

	public long getVmGuestShutdownCount() {
		return vmGuestShutdownCount;
	}

	public void setVmGuestShutdownCount(long vmGuestShutdownCount) {
		this.vmGuestShutdownCount = vmGuestShutdownCount;
	}

	public long getVmCreateCount() {
		return vmCreateCount;
	}

	public void setVmCreateCount(long vmCreateCount) {
		this.vmCreateCount = vmCreateCount;
	}

	public long getVmDeleteCount() {
		return vmDeleteCount;
	}

	public void setVmDeleteCount(long vmDeleteCount) {
		this.vmDeleteCount = vmDeleteCount;
	}

	public long getVmUnRegisterCount() {
		return vmUnRegisterCount;
	}

	public void setVmUnRegisterCount(long vmUnRegisterCount) {
		this.vmUnRegisterCount = vmUnRegisterCount;
	}

	public long getVmReconfigureCount() {
		return vmReconfigureCount;
	}

	public void setVmReconfigureCount(long vmReconfigureCount) {
		this.vmReconfigureCount = vmReconfigureCount;
	}

	public long getVmCloneCount() {
		return vmCloneCount;
	}

	public void setVmCloneCount(long vmCloneCount) {
		this.vmCloneCount = vmCloneCount;
	}

	public long getVmTemplateDeployCount() {
		return vmTemplateDeployCount;
	}

	public void setVmTemplateDeployCount(long vmTemplateDeployCount) {
		this.vmTemplateDeployCount = vmTemplateDeployCount;
	}

	public long getVmNonPoweredOnHostChange() {
		return vmNonPoweredOnHostChange;
	}

	public void setVmNonPoweredOnHostChange(long vmNonPoweredOnHostChange) {
		this.vmNonPoweredOnHostChange = vmNonPoweredOnHostChange;
	}

	public long getVmNonPoweredOnDatastoreChange() {
		return vmNonPoweredOnDatastoreChange;
	}

	public void setVmNonPoweredOnDatastoreChange(long vmNonPoweredOnDatastoreChange) {
		this.vmNonPoweredOnDatastoreChange = vmNonPoweredOnDatastoreChange;
	}

	public long getVmNonPoweredOnHostAndDatastoreChange() {
		return vmNonPoweredOnHostAndDatastoreChange;
	}

	public void setVmNonPoweredOnHostAndDatastoreChange(long vmNonPoweredOnHostAndDatastoreChange) {
		this.vmNonPoweredOnHostAndDatastoreChange = vmNonPoweredOnHostAndDatastoreChange;
	}

	public long getVmotionCount() {
		return vmotionCount;
	}

	public void setVmotionCount(long vmotionCount) {
		this.vmotionCount = vmotionCount;
	}

	public long getStorageVmotionCount() {
		return storageVmotionCount;
	}

	public void setStorageVmotionCount(long storageVmotionCount) {
		this.storageVmotionCount = storageVmotionCount;
	}

	public long getVmPoweredOnHostAndDatastoreCount() {
		return vmPoweredOnHostAndDatastoreCount;
	}

	public void setVmPoweredOnHostAndDatastoreCount(long vmPoweredOnHostAndDatastoreCount) {
		this.vmPoweredOnHostAndDatastoreCount = vmPoweredOnHostAndDatastoreCount;
	}

	public long getCurrentFailOverLevel() {
		return currentFailOverLevel;
	}

	public void setCurrentFailOverLevel(long currentFailOverLevel) {
		this.currentFailOverLevel = currentFailOverLevel;
	}

	public int getConnectedVMCount() {
		return connectedVMCount;
	}

	public void incrementConnectedVMCount() {
		connectedVMCount++;
	}

	public int getDisconnectedVMCount() {
		return disconnectedVMCount;
	}

	public void incrementDisonnectedVMCount() {
		disconnectedVMCount++;
	}

	public int getInaccessibleVMCount() {
		return inaccessibleVMCount;
	}

	public void incrementInaccessiableVMCount() {
		inaccessibleVMCount++;
	}

	public int getInvalidVMCount() {
		return invalidVMCount;
	}

	public void incrementInvalidVMCount() {
		invalidVMCount++;
	}

	public int getOrphanedVMCount() {
		return orphanedVMCount;
	}

	public void incrementOrphanedVMCount() {
		orphanedVMCount++;
	}

	public int getGreyVMCount() {
		return greyVMCount;
	}

	public void incrementGreyVMCount() {
		greyVMCount++;
	}

	public int getGreenVMCount() {
		return greenVMCount;
	}

	public void incrementGreenVMCount() {
		greenVMCount++;
	}

	public int getYellowVMCount() {
		return yellowVMCount;
	}

	public void incrementYellowVMCount() {
		yellowVMCount++;
	}

	public int getRedVMCount() {
		return redVMCount;
	}

	public void incrementRedVMCount() {
		redVMCount++;
	}

	public ArrayOfClusterActionHistory getClusterActionHistory() {
		return clusterActionHistory;
	}

	public void setClusterActionHistory(ArrayOfClusterActionHistory clusterActionHistory) {
		this.clusterActionHistory = clusterActionHistory;
	}

	public ArrayOfClusterRecommendation getClusterRecommendations() {
		return clusterRecommendations;
	}

	public void setClusterRecommendations(ArrayOfClusterRecommendation clusterRecommendations) {
		this.clusterRecommendations = clusterRecommendations;
	}

	public ArrayOfClusterDrsFaults getClusterDRSFaults() {
		return clusterDRSFaults;
	}

	public void setClusterDRSFaults(ArrayOfClusterDrsFaults clusterDRSFaults) {
		this.clusterDRSFaults = clusterDRSFaults;
	}

	public Set<String> getConnectedEsx() {
		return connectedEsx;
	}

	public void addConnectedEsx(String esxName) {
		connectedEsx.add(esxName);
	}

	/**
	 * Datastores keyed by their URL.
	 */
	public Map<String, Datastore> getConnectedDatastores() {
		return connectedDatastores;
	}

	public List<VirtualMachine> getConnectedVMs() {
		return connectedVMs;
	}

	public void addConnectedVMs(VirtualMachine virtualMachine) {
		connectedVMs.add(virtualMachine);
	}

	/**
	 * A datastore of the cluster with the hosts that mount it.
	 */
	public static class Datastore {

		private String datastoreName;
		private String datastoreUUID;
		private String datastoreType;
		private final List<String> connectedEsxiHosts = new ArrayList<>();

		public String getDatastoreName() {
			return datastoreName;
		}

		public void setDatastoreName(String datastoreName) {
			this.datastoreName = datastoreName;
		}

		public String getDatastoreUUID() {
			return datastoreUUID;
		}

		public void setDatastoreUUID(String datastoreUUID) {
			this.datastoreUUID = datastoreUUID;
		}

		public String getDatastoreType() {
			return datastoreType;
		}

		public void setDatastoreType(String datastoreType) {
			this.datastoreType = datastoreType;
		}

		public List<String> getConnectedEsxiHosts() {
			return connectedEsxiHosts;
		}

		public void addConnectedEsxiHosts(String esxName) {
			connectedEsxiHosts.add(esxName);
		}
	}

	/**
	 * A virtual machine of the cluster with its connection state and overall status.
	 */
	public static class VirtualMachine {

		private String vmName;
		private String vmUUID;
		private String guestOSName;
		private String connectionStatus;
		private String runningStatus;

		public String getVmName() {
			return vmName;
		}

		public void setVmName(String vmName) {
			this.vmName = vmName;
		}

		public String getVmUUID() {
			return vmUUID;
		}

		public void setVmUUID(String vmUUID) {
			this.vmUUID = vmUUID;
		}

		public String getGuestOSName() {
			return guestOSName;
		}

		public void setGuestOSName(String guestOSName) {
			this.guestOSName = guestOSName;
		}

		public String getConnectionStatus() {
			return connectionStatus;
		}

		public void setConnectionStatus(String connectionStatus) {
			this.connectionStatus = connectionStatus;
		}

		public String getRunningStatus() {
			return runningStatus;
		}

		public void setRunningStatus(String runningStatus) {
			this.runningStatus = runningStatus;
		}
	}
}
