/*
 * Stands in for com.vmware.vim25.ClusterActionHistory of the vSphere Web Services SDK (vim25 JAX-WS binding),
 * which no registry serves. Only the members the project calls.
 */
package com.vmware.vim25;

import javax.xml.datatype.XMLGregorianCalendar;

public class ClusterActionHistory extends DynamicData {

    protected ClusterAction action;
    protected XMLGregorianCalendar time;

    public ClusterAction getAction() {
        return action;
    }

    public XMLGregorianCalendar getTime() {
        return time;
    }

    public void setTime(XMLGregorianCalendar value) {
        this.time = value;
    }
}
