/*
 * Stands in for com.vmware.vim25.UserSession of the vSphere Web Services SDK (vim25 JAX-WS binding),
 * which no registry serves. Only the members the project calls.
 */
package com.vmware.vim25;

import javax.xml.datatype.XMLGregorianCalendar;

public class UserSession extends DynamicData {

    protected String key;
    protected String userName;
    protected XMLGregorianCalendar loginTime;
    protected XMLGregorianCalendar lastActiveTime;
    protected String ipAddress;
    protected String userAgent;
    protected long callCount;

    public String getKey() {
        return key;
    }

    public void setKey(String value) {
        this.key = value;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String value) {
        this.userName = value;
    }

    public XMLGregorianCalendar getLoginTime() {
        return loginTime;
    }

    public void setLoginTime(XMLGregorianCalendar value) {
        this.loginTime = value;
    }

    public XMLGregorianCalendar getLastActiveTime() {
        return lastActiveTime;
    }

    public void setLastActiveTime(XMLGregorianCalendar value) {
        this.lastActiveTime = value;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String value) {
        this.ipAddress = value;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public void setUserAgent(String value) {
        this.userAgent = value;
    }

    public long getCallCount() {
        return callCount;
    }
}
