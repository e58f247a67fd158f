package com.talrazo.poller.vmware.datastore;

import com.manageengine.eum.vservers.datastore.datacollection.DatastoreDCConfig;
import com.manageengine.eum.vservers.datastore.datacollection.DatastoreLUNMetrics;
import com.manageengine.eum.vservers.util.MathUtil;

/**
 * Turns the collected datastore metrics into the text format of the VMware collectors: key=value
 * lines, a LUN table and a VirtualMachine child resource block whose rows have
 * DatastoreMetricFormatter.DATASTORE_CHILD_RESOURCE_ATTRIBUTE_COUNT columns.
 */
public class DatastoreSDKMetricFormatter {

	private static final String SEPERATOR = "\t|";

	private static final String VIRTUALMACHINE_FORMAT = "Resource Name" + SEPERATOR + "Display Name" + SEPERATOR + "Monitor VMS" + SEPERATOR
			+ "SpaceAlloted" + SEPERATOR + "SpaceOccupied" + SEPERATOR + "SpaceAvailable" + SEPERATOR + "ReadLatency" + SEPERATOR
			+ "WriteLatency" + SEPERATOR + "ReadRate" + SEPERATOR + "WriteRate" + SEPERATOR + "ReadRequests" + SEPERATOR
			+ "WriteRequests" + SEPERATOR + "esxHostAddress" + SEPERATOR + "port" + SEPERATOR + "userName" + SEPERATOR
			+ "password" + SEPERATOR + "morId\n";

	private final DatastoreSDKMetrics metrics;

	private final DatastoreDCConfig config;

	public DatastoreSDKMetricFormatter(DatastoreSDKMetrics metrics, DatastoreDCConfig config) {
		this.metrics = metrics;
		this.config = config;
	}

	public String format(boolean isDiscovery) {
		StringBuilder text = new StringBuilder();
		if (isDiscovery) {
			text.append("discovery=true\n");
		}
		text.append("availability=").append(metrics.getDataavailability()).append('\n');
		if (metrics.getName() == null) {
			return text.toString();
		}
		text.append("Name=").append(metrics.getName()).append('\n');
		text.append("Type=").append(metrics.getType()).append('\n');
		text.append("UUID=").append(metrics.getDsUUID()).append('\n');
		text.append("Accessible=").append(metrics.isDatastoreAccessiable() ? 1 : 0).append('\n');
		text.append("MaintenanceMode=").append(metrics.isMaintenanceMode() ? 1 : 0).append('\n');
		if (config.isUptimeMonitor() || !metrics.isDatastoreAccessiable()) {
			return text.toString();
		}
		text.append("Capacity=").append(metrics.getCapacity()).append('\n');
		text.append("FreeSpace=").append(metrics.getFreeSpace()).append('\n');
		text.append("UsedSpace=").append(MathUtil.roundToTwoDecimalPlaces(metrics.getCapacity() - metrics.getFreeSpace())).append('\n');
		text.append("FreeSpacePercentage=").append(metrics.getFreespacePercentage()).append('\n');
		text.append("DirectoryHierarchySupport=").append(metrics.isDhsupport() ? 1 : 0).append('\n');
		text.append("NativeSnapshotSupport=").append(metrics.isNsssupport() ? 1 : 0).append('\n');
		text.append("ThinProvisioning=").append(metrics.isThinprovisioning() ? 1 : 0).append('\n');
		text.append("StorageIORMSupport=").append(metrics.isIormsupport() ? 1 : 0).append('\n');
		text.append("RawDiskMappingSupport=").append(metrics.isRdmsupport() ? 1 : 0).append('\n');
		text.append("NumofVMs=").append(metrics.getDatastoreVMMetrics().size()).append('\n');
		if (!metrics.getDatastoreLUNMetrics().isEmpty()) {
			text.append("<--table LUN starts-->\n");
			text.append("LUN Name").append(SEPERATOR).append("Partition\n");
			for (DatastoreLUNMetrics lun : metrics.getDatastoreLUNMetrics()) {
				text.append(lun.getLunName()).append(SEPERATOR).append(lun.getPartitionNumber()).append('\n');
			}
			text.append("<--table LUN ends-->\n");
		}
		text.append("<--childresource VirtualMachine starts-->\n");
		text.append(VIRTUALMACHINE_FORMAT);
		for (DatastoreSDKVirtualMachineMetrics vm : metrics.getDatastoreVMMetrics()) {
			text.append(vm.getUuid()).append(SEPERATOR).append(vm.getVmName() == null ? "-" : vm.getVmName().replace("|", "-"))
					.append(SEPERATOR).append("true")
					.append(SEPERATOR).append(MathUtil.roundToTwoDecimalPlaces(vm.getSpaceAlloted()))
					.append(SEPERATOR).append(MathUtil.roundToTwoDecimalPlaces(vm.getSpaceOccupied()))
					.append(SEPERATOR).append(MathUtil.roundToTwoDecimalPlaces(vm.getSpaceAvailable()))
					.append(SEPERATOR).append(MathUtil.roundToTwoDecimalPlaces(vm.getReadLatency()))
					.append(SEPERATOR).append(MathUtil.roundToTwoDecimalPlaces(vm.getWriteLatency()))
					.append(SEPERATOR).append(MathUtil.roundToTwoDecimalPlaces(vm.getReadRate()))
					.append(SEPERATOR).append(MathUtil.roundToTwoDecimalPlaces(vm.getWriteRate()))
					.append(SEPERATOR).append(MathUtil.roundToTwoDecimalPlaces(vm.getReadRequestsPerSecond()))
					.append(SEPERATOR).append(MathUtil.roundToTwoDecimalPlaces(vm.getWriteRequestsPerSecond()))
					.append(SEPERATOR).append(vm.getEsxHostAddress())
					.append(SEPERATOR).append(vm.getPort())
					.append(SEPERATOR).append(vm.getUserName())
					.append(SEPERATOR).append(vm.getPassword())
					.append(SEPERATOR).append(vm.getMor() == null ? "-" : vm.getMor().getValue()).append('\n');
		}
		text.append("<--childresource VirtualMachine ends-->\n");
		return text.toString();
	}
}
