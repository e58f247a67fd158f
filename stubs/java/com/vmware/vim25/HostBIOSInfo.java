/*
 * Stands in for com.vmware.vim25.HostBIOSInfo of the vSphere Web Services SDK (vim25 JAX-WS binding),
 * which no registry serves. Only the members the project calls.
 */
package com.vmware.vim25;

import javax.xml.datatype.XMLGregorianCalendar;

public class HostBIOSInfo extends DynamicData {

    protected String biosVersion;
    protected XMLGregorianCalendar releaseDate;

    public String getBiosVersion() {
        return biosVersion;
    }

    public void setBiosVersion(String value) {
        this.biosVersion = value;
    }

    public XMLGregorianCalendar getReleaseDate() {
        return releaseDate;
    }
}
