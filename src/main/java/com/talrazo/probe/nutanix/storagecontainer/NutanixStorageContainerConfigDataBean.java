package com.talrazo.probe.nutanix.storagecontainer;

/**
 * Configuration of one storage container, copied into the formatter's ContainerConfigData.
 */
public class NutanixStorageContainerConfigDataBean {

	private String name;
	private String replicaFactor;
	private String oplogReplicaFactor;
	private boolean nutanixManaged;
	private boolean nfsWhitelistInherited;
	private boolean markedForRemoval;
	private boolean softwareEncryption;
	private boolean fingerPrintOnWrite;
	private boolean compression;
	private boolean diskDedup;
	private boolean erasureCode;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getReplicaFactor() {
		return replicaFactor;
	}

	public void setReplicaFactor(String replicaFactor) {
		this.replicaFactor = replicaFactor;
	}

	public String getOplogReplicaFactor() {
		return oplogReplicaFactor;
	}

	public void setOplogReplicaFactor(String oplogReplicaFactor) {
		this.oplogReplicaFactor = oplogReplicaFactor;
	}

	public boolean isNutanixManaged() {
		return nutanixManaged;
	}

	public void setNutanixManaged(boolean nutanixManaged) {
		this.nutanixManaged = nutanixManaged;
	}

	public boolean isNfsWhitelistInherited() {
		return nfsWhitelistInherited;
	}

	public void setNfsWhitelistInherited(boolean nfsWhitelistInherited) {
		this.nfsWhitelistInherited = nfsWhitelistInherited;
	}

	public boolean isMarkedForRemoval() {
		return markedForRemoval;
	}

	public void setMarkedForRemoval(boolean markedForRemoval) {
		this.markedForRemoval = markedForRemoval;
	}

	public boolean isSoftwareEncryption() {
		return softwareEncryption;
	}

	public void setSoftwareEncryption(boolean softwareEncryption) {
		this.softwareEncryption = softwareEncryption;
	}

	public boolean isFingerPrintOnWrite() {
		return fingerPrintOnWrite;
	}

	public void setFingerPrintOnWrite(boolean fingerPrintOnWrite) {
		this.fingerPrintOnWrite = fingerPrintOnWrite;
	}

	public boolean isCompression() {
		return compression;
	}

	public void setCompression(boolean compression) {
		this.compression = compression;
	}

	public boolean isDiskDedup() {
		return diskDedup;
	}

	public void setDiskDedup(boolean diskDedup) {
		this.diskDedup = diskDedup;
	}

	public boolean isErasureCode() {
		return erasureCode;
	}

	public void setErasureCode(boolean erasureCode) {
		this.erasureCode = erasureCode;
	}
}
