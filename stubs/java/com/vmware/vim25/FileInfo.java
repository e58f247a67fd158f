/*
 * Stands in for com.vmware.vim25.FileInfo of the vSphere Web Services SDK (vim25 JAX-WS binding),
 * which no registry serves. Only the members the project calls.
 */
package com.vmware.vim25;

import javax.xml.datatype.XMLGregorianCalendar;

public class FileInfo extends DynamicData {

    protected String path;
    protected Long fileSize;
    protected XMLGregorianCalendar modification;

    public String getPath() {
        return path;
    }

    public void setPath(String value) {
        this.path = value;
    }

    public Long getFileSize() {
        return fileSize;
    }

    public void setFileSize(Long value) {
        this.fileSize = value;
    }

    public XMLGregorianCalendar getModification() {
        return modification;
    }

    public void setModification(XMLGregorianCalendar value) {
        this.modification = value;
    }
}
