/*
 * Stands in for com.vmware.vim25.HostDatastoreBrowserSearchResults of the vSphere Web Services SDK (vim25 JAX-WS binding),
 * which no registry serves. Only the members the project calls.
 */
package com.vmware.vim25;

import java.util.ArrayList;
import java.util.List;

public class HostDatastoreBrowserSearchResults extends DynamicData {

    protected ManagedObjectReference datastore;
    protected String folderPath;
    protected List<FileInfo> file;

    public ManagedObjectReference getDatastore() {
        return datastore;
    }

    public void setFolderPath(String value) {
        this.folderPath = value;
    }

    public List<FileInfo> getFile() {
        if (file == null) {
            file = new ArrayList<>();
        }
        return file;
    }
}
