/*
 * Stands in for com.vmware.vim25.EventFilterSpecByTime of the vSphere Web Services SDK (vim25 JAX-WS binding),
 * which no registry serves. Only the members the project calls.
 */
package com.vmware.vim25;

import javax.xml.datatype.XMLGregorianCalendar;

public class EventFilterSpecByTime extends DynamicData {

    protected XMLGregorianCalendar beginTime;
    protected XMLGregorianCalendar endTime;

    public XMLGregorianCalendar getBeginTime() {
        return beginTime;
    }

    public void setBeginTime(XMLGregorianCalendar value) {
        this.beginTime = value;
    }

    public XMLGregorianCalendar getEndTime() {
        return endTime;
    }

    public void setEndTime(XMLGregorianCalendar value) {
        this.endTime = value;
    }
}
