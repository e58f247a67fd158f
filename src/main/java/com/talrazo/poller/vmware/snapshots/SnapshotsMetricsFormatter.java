package com.talrazo.poller.vmware.snapshots;

import com.manageengine.eum.vservers.datastore.datacollection.DatastoreDCConfig;
import com.manageengine.eum.vservers.util.MathUtil;

/**
 * Turns the snapshot metrics of a datastore into the text format of the VMware collectors:
 * key=value totals, a table per virtual machine and a table of every snapshot.
 */
public class SnapshotsMetricsFormatter {

	private static final String SEPERATOR = "\t|";

	private final SnapshotsMetrics metrics;

	private final DatastoreDCConfig config;

	public SnapshotsMetricsFormatter(SnapshotsMetrics metrics, DatastoreDCConfig config) {
		this.metrics = metrics;
		this.config = config;
	}

	public String format(boolean isDiscovery) {
		StringBuilder text = new StringBuilder();
		if (isDiscovery) {
			text.append("discovery=true\n");
		}
		text.append("availability=").append(metrics.isDataAvailabilty() ? 1 : 0).append('\n');
		if (!metrics.isDataAvailabilty()) {
			return text.toString();
		}
		text.append("DatastoreName=").append(metrics.getDatastoreName()).append('\n');
		if (config.isUptimeMonitor()) {
			return text.toString();
		}
		text.append("Capacity=").append(metrics.getDatastoreCapacity()).append('\n');
		text.append("FreeSpace=").append(metrics.getDatastoreFreespace()).append('\n');
		text.append("SnapshotCount=").append(metrics.getSnapshotCount()).append('\n');
		text.append("SnapshotSize=").append(MathUtil.roundToTwoDecimalPlaces(metrics.getSnapshotsSize())).append('\n');
		text.append("NumofVMs=").append(metrics.getVmSnapshotDetails().size()).append('\n');
		if (!metrics.getVmSnapshotDetails().isEmpty()) {
			text.append("<--table VM Snapshots starts-->\n");
			text.append("VM Name").append(SEPERATOR).append("UUID").append(SEPERATOR).append("Snapshot Count").append(SEPERATOR)
					.append("Snapshot Size").append(SEPERATOR).append("ESX Host").append(SEPERATOR).append("Port\n");
			for (SnapshotVMMetrics vm : metrics.getVmSnapshotDetails()) {
				text.append(clean(vm.getVmName())).append(SEPERATOR).append(vm.getUuid()).append(SEPERATOR).append(vm.getSnapshotCount())
						.append(SEPERATOR).append(MathUtil.roundToTwoDecimalPlaces(vm.getSnapshotSpace())).append(SEPERATOR)
						.append(vm.getEsxHostAddress()).append(SEPERATOR).append(vm.getPort()).append('\n');
			}
			text.append("<--table VM Snapshots ends-->\n");
		}
		if (!metrics.getIndividualSnapshotDetails().isEmpty()) {
			text.append("<--table Snapshots starts-->\n");
			text.append("Snapshot ID").append(SEPERATOR).append("Name").append(SEPERATOR).append("Description").append(SEPERATOR)
					.append("VM Name").append(SEPERATOR).append("VM UUID").append(SEPERATOR).append("Parent").append(SEPERATOR)
					.append("Created Time").append(SEPERATOR).append("Age").append(SEPERATOR).append("Size\n");
			for (IndividualSnapshotMetrics snapshot : metrics.getIndividualSnapshotDetails()) {
				text.append(clean(snapshot.getMorId())).append(SEPERATOR).append(clean(snapshot.getSnapshotName())).append(SEPERATOR)
						.append(clean(snapshot.getSnapshotDescription())).append(SEPERATOR).append(clean(snapshot.getConnectedVM()))
						.append(SEPERATOR).append(snapshot.getConnectedVMUUID()).append(SEPERATOR).append(clean(snapshot.getParentMorId()))
						.append(SEPERATOR).append(snapshot.getCreatedTime()).append(SEPERATOR).append(snapshot.getAge()).append(SEPERATOR)
						.append(snapshot.getSnapshotSize() == null ? "0.0" : MathUtil.roundToTwoDecimalPlaces(snapshot.getSnapshotSize()))
						.append('\n');
			}
			text.append("<--table Snapshots ends-->\n");
		}
		return text.toString();
	}

	/**
	 * A '|' inside a name would split the row, so it is replaced; an empty value becomes "-".
	 */
	private static String clean(String value) {
		return value == null || value.isEmpty() ? "-" : value.replace("|", "-");
	}
}
