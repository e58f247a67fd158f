package com.talrazo.poller.vmware.snapshots;

import com.manageengine.eum.vservers.datastore.datacollection.DatastoreSnapshotMetrics;
import com.vmware.vim25.ManagedObjectReference;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Snapshot and file space of one virtual machine on the datastore (sizes in GB, log sizes in MB),
 * with its snapshots and their child to parent links.
 */
public class SnapshotVMMetrics {

	private ManagedObjectReference mor;
	private String uuid;
	private String vmName;
	private String esxHostAddress;
	private String port;
	private int snapshotCount;
	private double snapshotSpace;
	private double diskFileSpace;
	private double spaceAlloted;
	private double spaceOccupied;
	private double spaceAvailable;
	private double swapFileSpace;
	private double logFileSpace;
	private String logfileDetails = "";
	private String currentSnapshot;
	/**
	 * Prefix of the log file names in the file search results. The layout names log files by their
	 * full datastore path, so the prefix is empty.
	 */
	private final String fileStoragePath = "";
	private final Map<String, String> snapshotsChildParentMapper = new LinkedHashMap<>();
	private final List<DatastoreSnapshotMetrics> virtualMachineSnapshotDetails = new ArrayList<>();

	public void setMor(ManagedObjectReference mor) {
		this.mor = mor;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public String getVmName() {
		return vmName;
	}

	public void setVmName(String vmName) {
		this.vmName = vmName;
	}

	public String getEsxHostAddress() {
		return esxHostAddress;
	}

	public void setEsxHostAddress(String esxHostAddress) {
		this.esxHostAddress = esxHostAddress;
	}

	public String getPort() {
		return port;
	}

	public void setPort(String port) {
		this.port = port;
	}

	public int getSnapshotCount() {
		return snapshotCount;
	}

	public void setSnapshotCount(int snapshotCount) {
		this.snapshotCount = snapshotCount;
	}

	public double getSnapshotSpace() {
		return snapshotSpace;
	}

	public void setSnapshotSpace(double snapshotSpace) {
		this.snapshotSpace = snapshotSpace;
	}

	public double getDiskFileSpace() {
		return diskFileSpace;
	}

	public void setDiskFileSpace(double diskFileSpace) {
		this.diskFileSpace = diskFileSpace;
	}

	public double getSpaceAlloted() {
		return spaceAlloted;
	}

	public void setSpaceAlloted(double spaceAlloted) {
		this.spaceAlloted = spaceAlloted;
	}

	public double getSpaceOccupied() {
		return spaceOccupied;
	}

	public void setSpaceOccupied(double spaceOccupied) {
		this.spaceOccupied = spaceOccupied;
	}

	public void setSpaceAvailable(double spaceAvailable) {
		this.spaceAvailable = spaceAvailable;
	}

	public void setSwapFileSpace(double swapFileSpace) {
		this.swapFileSpace = swapFileSpace;
	}

	public void setLogFileSpace(double logFileSpace) {
		this.logFileSpace = logFileSpace;
	}

	public String getLogfileDetails() {
		return logfileDetails;
	}

	public void setLogfileDetails(String logfileDetails) {
		this.logfileDetails = logfileDetails;
	}

	public void setCurrentSnapshot(String currentSnapshot) {
		this.currentSnapshot = currentSnapshot;
	}

	public String getFileStoragePath() {
		return fileStoragePath;
	}

	public Map<String, String> getSnapshotsChildParentMapper() {
		return snapshotsChildParentMapper;
	}

	public void addSnapshotsChildParentMapper(String child, String parent) {
		snapshotsChildParentMapper.put(child, parent);
	}

	public List<DatastoreSnapshotMetrics> getVirtualMachineSnapshotDetails() {
		return virtualMachineSnapshotDetails;
	}

	public void addVirtualMachineSnapshotDetails(DatastoreSnapshotMetrics snapshotDetails) {
		virtualMachineSnapshotDetails.add(snapshotDetails);
	}

	/**
	 * Size and modification time of one file found by the datastore browser.
	 */
	public static class DatastoreVMFileDetails {

		private double fileSize;
		private String fileName;
		private long lastModifiedTime;

		public double getFileSize() {
			return fileSize;
		}

		public void setFileSize(double fileSize) {
			this.fileSize = fileSize;
		}

		public void setFileName(String fileName) {
			this.fileName = fileName;
		}

		public void setLastModifiedTime(long lastModifiedTime) {
			this.lastModifiedTime = lastModifiedTime;
		}
	}
}
