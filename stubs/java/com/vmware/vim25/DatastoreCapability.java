/*
 * Stands in for com.vmware.vim25.DatastoreCapability of the vSphere Web Services SDK (vim25 JAX-WS binding),
 * which no registry serves. Only the members the project calls.
 */
package com.vmware.vim25;

public class DatastoreCapability extends DynamicData {

    protected boolean directoryHierarchySupported;
    protected boolean rawDiskMappingsSupported;
    protected boolean perFileThinProvisioningSupported;
    protected boolean storageIORMSupported;
    protected Boolean nativeSnapshotSupported;

    public boolean isDirectoryHierarchySupported() {
        return directoryHierarchySupported;
    }

    public void setDirectoryHierarchySupported(boolean value) {
        this.directoryHierarchySupported = value;
    }

    public boolean isRawDiskMappingsSupported() {
        return rawDiskMappingsSupported;
    }

    public void setRawDiskMappingsSupported(boolean value) {
        this.rawDiskMappingsSupported = value;
    }

    public boolean isPerFileThinProvisioningSupported() {
        return perFileThinProvisioningSupported;
    }

    public void setPerFileThinProvisioningSupported(boolean value) {
        this.perFileThinProvisioningSupported = value;
    }

    public boolean isStorageIORMSupported() {
        return storageIORMSupported;
    }

    public void setStorageIORMSupported(boolean value) {
        this.storageIORMSupported = value;
    }

    public Boolean isNativeSnapshotSupported() {
        return nativeSnapshotSupported;
    }

    public void setNativeSnapshotSupported(Boolean value) {
        this.nativeSnapshotSupported = value;
    }
}
