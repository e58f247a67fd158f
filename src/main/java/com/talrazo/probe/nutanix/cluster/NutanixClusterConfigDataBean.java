/*
 * Holds one cluster's configuration as plain values: name, version, identifier and address
 * strings, node, host, VM, snapshot and block counts, and a set of on/off settings. Other code
 * fills it through the setters and reads it back through the getters. No method here checks,
 * converts or relates one value to another. An instance is reachable from NutanixClusterDCBean
 * through its configData field, so code holding either reference sees the same object.
 */
package com.talrazo.probe.nutanix.cluster;

public class NutanixClusterConfigDataBean {
	/**
	 * Fields with no access modifier, like this one, are package-private, so any code in
	 * com.talrazo.probe.nutanix.cluster can assign them directly without the setters. Strings that
	 * are never set stay null.
	 */
	String name;
	String clusterArch;
	String fullVersion;
	String uuid;
	String clusterIncarnationId;
	String clusterExternalIPAddress;
	String fqdn;
	/**
	 * Kept apart from noOfHosts: nothing here compares or copies the two, so they can disagree if
	 * they are filled from different sources.
	 */
	int numNodes; //cluster-Info
	String storageType;
	String operationMode;
	String faultToleranceDomainType;
	
	/**
	 * Only these four counts are private, so they can change only through their setters. Like
	 * every int field here they start at 0, so a 0 cannot be told apart from a count that was
	 * never set.
	 */
	private int noOfHosts;
	private int noOfVms;
	private int noOfSnapshots;
	private int noOfBlocks;
	
	/**
	 * Every boolean in this class defaults to false, so an unset flag reads the same as a flag
	 * reported as off.
	 */
	boolean enableLockDown;
	boolean enablePasswordRemoteLoginToCluster;
	boolean enableShadowClones;
	boolean multicluster;
	boolean cloudcluster;
	boolean hasSelfEncryptingDrive;
	/**
	 * The accessors for this field are isUpgradeInProgress and setUpgradeInProgress, so JavaBeans
	 * introspection sees the property upgradeInProgress, not isUpgradeInProgress. In the same way,
	 * isSspEnabled is seen as sspEnabled.
	 */
	boolean isUpgradeInProgress;
	boolean isSspEnabled;
	boolean enableOnDiskDedup;
	boolean commonCriteriaMode;

	boolean disableDegradedNodeMonitoring;
	boolean enforceRackableUnitAwarePlacement;
	
	public String getName() {
		return name;
	}

	/**
	 * Setters store the argument unchanged, including null or empty strings. No trimming or
	 * validation happens anywhere in this class.
	 */
	public void setName(String name) {
		this.name = name;
	}

	public String getClusterArch() {
		return clusterArch;
	}

	public void setClusterArch(String clusterArch) {
		this.clusterArch = clusterArch;
	}

	public String getFullVersion() {
		return fullVersion;
	}

	public void setFullVersion(String fullVersion) {
		this.fullVersion = fullVersion;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public String getClusterIncarnationId() {
		return clusterIncarnationId;
	}

	public void setClusterIncarnationId(String clusterIncarnationId) {
		this.clusterIncarnationId = clusterIncarnationId;
	}

	public String getClusterExternalIPAddress() {
		return clusterExternalIPAddress;
	}

	public void setClusterExternalIPAddress(String clusterExternalIPAddress) {
		this.clusterExternalIPAddress = clusterExternalIPAddress;
	}

	public String getFqdn() {
		return fqdn;
	}

	public void setFqdn(String fqdn) {
		this.fqdn = fqdn;
	}

	public int getNumNodes() {
		return numNodes;
	}

	public void setNumNodes(int numNodes) {
		this.numNodes = numNodes;
	}

	public String getStorageType() {
		return storageType;
	}

	public void setStorageType(String storageType) {
		this.storageType = storageType;
	}

	public String getOperationMode() {
		return operationMode;
	}

	public void setOperationMode(String operationMode) {
		this.operationMode = operationMode;
	}

	public String getFaultToleranceDomainType() {
		return faultToleranceDomainType;
	}

	public void setFaultToleranceDomainType(String faultToleranceDomainType) {
		this.faultToleranceDomainType = faultToleranceDomainType;
	}

	public int getNoOfHosts() {
		return noOfHosts;
	}

	public void setNoOfHosts(int noOfHosts) {
		this.noOfHosts = noOfHosts;
	}

	public int getNoOfVms() {
		return noOfVms;
	}

	public void setNoOfVms(int noOfVms) {
		this.noOfVms = noOfVms;
	}

	public int getNoOfSnapshots() {
		return noOfSnapshots;
	}

	public void setNoOfSnapshots(int noOfSnapshots) {
		this.noOfSnapshots = noOfSnapshots;
	}

	public int getNoOfBlocks() {
		return noOfBlocks;
	}

	public void setNoOfBlocks(int noOfBlocks) {
		this.noOfBlocks = noOfBlocks;
	}

	public boolean isEnableLockDown() {
		return enableLockDown;
	}

	public void setEnableLockDown(boolean enableLockDown) {
		this.enableLockDown = enableLockDown;
	}

	public boolean isEnablePasswordRemoteLoginToCluster() {
		return enablePasswordRemoteLoginToCluster;
	}

	public void setEnablePasswordRemoteLoginToCluster(boolean enablePasswordRemoteLoginToCluster) {
		this.enablePasswordRemoteLoginToCluster = enablePasswordRemoteLoginToCluster;
	}

	public boolean isEnableShadowClones() {
		return enableShadowClones;
	}

	public void setEnableShadowClones(boolean enableShadowClones) {
		this.enableShadowClones = enableShadowClones;
	}

	public boolean isMulticluster() {
		return multicluster;
	}

	public void setMulticluster(boolean multicluster) {
		this.multicluster = multicluster;
	}

	public boolean isCloudcluster() {
		return cloudcluster;
	}

	public void setCloudcluster(boolean cloudcluster) {
		this.cloudcluster = cloudcluster;
	}

	public boolean isHasSelfEncryptingDrive() {
		return hasSelfEncryptingDrive;
	}

	public void setHasSelfEncryptingDrive(boolean hasSelfEncryptingDrive) {
		this.hasSelfEncryptingDrive = hasSelfEncryptingDrive;
	}

	public boolean isUpgradeInProgress() {
		return isUpgradeInProgress;
	}

	/**
	 * Renaming this setter or its getter changes the property name that a JavaBeans-based mapper
	 * or serializer sees.
	 */
	public void setUpgradeInProgress(boolean isUpgradeInProgress) {
		this.isUpgradeInProgress = isUpgradeInProgress;
	}

	public boolean isSspEnabled() {
		return isSspEnabled;
	}

	public void setSspEnabled(boolean isSspEnabled) {
		this.isSspEnabled = isSspEnabled;
	}

	public boolean isEnableOnDiskDedup() {
		return enableOnDiskDedup;
	}

	public void setEnableOnDiskDedup(boolean enableOnDiskDedup) {
		this.enableOnDiskDedup = enableOnDiskDedup;
	}

	public boolean isCommonCriteriaMode() {
		return commonCriteriaMode;
	}

	public void setCommonCriteriaMode(boolean commonCriteriaMode) {
		this.commonCriteriaMode = commonCriteriaMode;
	}
	public boolean isDisableDegradedNodeMonitoring() {
		return disableDegradedNodeMonitoring;
	}

	public void setDisableDegradedNodeMonitoring(boolean disableDegradedNodeMonitoring) {
		this.disableDegradedNodeMonitoring = disableDegradedNodeMonitoring;
	}

	public boolean isEnforceRackableUnitAwarePlacement() {
		return enforceRackableUnitAwarePlacement;
	}

	/**
	 * As with every setter here, no history is kept: each call overwrites the previous value.
	 */
	public void setEnforceRackableUnitAwarePlacement(boolean enforceRackableUnitAwarePlacement) {
		this.enforceRackableUnitAwarePlacement = enforceRackableUnitAwarePlacement;
	}
}
