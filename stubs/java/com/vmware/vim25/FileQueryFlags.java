/*
 * Stands in for com.vmware.vim25.FileQueryFlags of the vSphere Web Services SDK (vim25 JAX-WS binding),
 * which no registry serves. Only the members the project calls.
 */
package com.vmware.vim25;

public class FileQueryFlags extends DynamicData {

    protected boolean fileType;
    protected boolean fileSize;
    protected boolean modification;
    protected Boolean fileOwner;

    public void setFileType(boolean value) {
        this.fileType = value;
    }

    public boolean isFileSize() {
        return fileSize;
    }

    public void setFileSize(boolean value) {
        this.fileSize = value;
    }

    public boolean isModification() {
        return modification;
    }

    public void setModification(boolean value) {
        this.modification = value;
    }

    public void setFileOwner(Boolean value) {
        this.fileOwner = value;
    }
}
