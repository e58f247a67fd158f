/*
 * Stands in for com.vmware.vim25.HostDatastoreBrowserSearchSpec of the vSphere Web Services SDK (vim25 JAX-WS binding),
 * which no registry serves. Only the members the project calls.
 */
package com.vmware.vim25;

public class HostDatastoreBrowserSearchSpec extends DynamicData {

    protected FileQueryFlags details;
    protected Boolean searchCaseInsensitive;
    protected Boolean sortFoldersFirst;

    public FileQueryFlags getDetails() {
        return details;
    }

    public void setDetails(FileQueryFlags value) {
        this.details = value;
    }

    public Boolean isSearchCaseInsensitive() {
        return searchCaseInsensitive;
    }

    public void setSearchCaseInsensitive(Boolean value) {
        this.searchCaseInsensitive = value;
    }

    public void setSortFoldersFirst(Boolean value) {
        this.sortFoldersFirst = value;
    }
}
