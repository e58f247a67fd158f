/*
 * Stands in for com.vmware.vim25.Event of the vSphere Web Services SDK (vim25 JAX-WS binding),
 * which no registry serves. Only the members the project calls.
 */
package com.vmware.vim25;

import javax.xml.datatype.XMLGregorianCalendar;

public class Event extends DynamicData {

    protected int key;
    protected int chainId;
    protected XMLGregorianCalendar createdTime;
    protected String userName;
    protected HostEventArgument host;
    protected VmEventArgument vm;
    protected String fullFormattedMessage;

    public int getKey() {
        return key;
    }

    public void setKey(int value) {
        this.key = value;
    }

    public int getChainId() {
        return chainId;
    }

    public void setChainId(int value) {
        this.chainId = value;
    }

    public XMLGregorianCalendar getCreatedTime() {
        return createdTime;
    }

    public void setCreatedTime(XMLGregorianCalendar value) {
        this.createdTime = value;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String value) {
        this.userName = value;
    }

    public HostEventArgument getHost() {
        return host;
    }

    public void setHost(HostEventArgument value) {
        this.host = value;
    }

    public VmEventArgument getVm() {
        return vm;
    }

    public String getFullFormattedMessage() {
        return fullFormattedMessage;
    }
}
