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

    public boolean isRawDiskMappingsSupported() {
        return rawDiskMappingsSupported;
    }

    public boolean isPerFileThinProvisioningSupported() {
        return perFileThinProvisioningSupported;
    }

    public boolean isStorageIORMSupported() {
        return storageIORMSupported;
    }

    public Boolean isNativeSnapshotSupported() {
        return nativeSnapshotSupported;
    }
}
