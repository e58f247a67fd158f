/*
 * Holds one Azure appliance's collected state as a plain mutable bean: identity and status fields,
 * aggregate policy and session counts, and the list of backup servers found behind it.
 * VeeamAzureApplianceDataFormatter.format reads it through the getters and copies most values into
 * its XML model, so the setters here are the only way values enter.
 */
package com.talrazo.probe.veeam.azureappliance;

import com.talrazo.probe.veeam.enterprisemanager.VeeamBackupServerDCBean;

import java.util.List;

public class VeeamAzureApplianceDCBean {

    private String mid;
    private String mt;
    private long ct;
    private String locid;
    private int availability;
    private int errorCode;
    /**
     * Boxed, so it stays null until set, unlike the int counters, which read as 0. The formatter
     * copies it as is, and JAXB leaves a null attribute value out of the marshalled XML.
     */
    private Boolean discovery;
    /**
     * name, uuid and version are not copied by VeeamAzureApplianceDataFormatter.format, so setting
     * them does not change the XML it produces.
     */
    private String name;
    private String uuid;
    private String version;
    private int totalPolicyCount;
    /**
     * Set separately from backupServers: nothing here keeps this count equal to that list's size.
     */
    private int totalBackupServers;
    private int latestSessionsErrorCount;
    private int latestSessionsWarningCount;
    private int latestSessionsSuccessCount;
    /**
     * May be null; the formatter checks for null and then writes no backupServer elements. The
     * list is stored and returned as the same reference, so changes made through either side are
     * shared.
     */
    private List<VeeamBackupServerDCBean> backupServers;

    public String getMid() {
        return mid;
    }

    public String getMt() {
        return mt;
    }

    public long getCt() {
        return ct;
    }

    public String getLocid() {
        return locid;
    }

    public int getAvailability() {
        return availability;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public Boolean getDiscovery() {
        return discovery;
    }

    public String getName() {
        return name;
    }

    public String getUuid() {
        return uuid;
    }

    public String getVersion() {
        return version;
    }

    public int getTotalPolicyCount() {
        return totalPolicyCount;
    }

    public int getTotalBackupServers() {
        return totalBackupServers;
    }

    public int getLatestSessionsErrorCount() {
        return latestSessionsErrorCount;
    }

    public int getLatestSessionsWarningCount() {
        return latestSessionsWarningCount;
    }

    public int getLatestSessionsSuccessCount() {
        return latestSessionsSuccessCount;
    }

    public List<VeeamBackupServerDCBean> getBackupServers() {
        return backupServers;
    }

    public void setMid(String mid) {
        this.mid = mid;
    }

    public void setMt(String mt) {
        this.mt = mt;
    }

    public void setCt(long ct) {
        this.ct = ct;
    }

    public void setLocid(String locid) {
        this.locid = locid;
    }

    public void setAvailability(int availability) {
        this.availability = availability;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public void setDiscovery(Boolean discovery) {
        this.discovery = discovery;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setTotalPolicyCount(int totalPolicyCount) {
        this.totalPolicyCount = totalPolicyCount;
    }

    public void setTotalBackupServers(int totalBackupServers) {
        this.totalBackupServers = totalBackupServers;
    }

    public void setLatestSessionsErrorCount(int latestSessionsErrorCount) {
        this.latestSessionsErrorCount = latestSessionsErrorCount;
    }

    public void setLatestSessionsWarningCount(int latestSessionsWarningCount) {
        this.latestSessionsWarningCount = latestSessionsWarningCount;
    }

    public void setLatestSessionsSuccessCount(int latestSessionsSuccessCount) {
        this.latestSessionsSuccessCount = latestSessionsSuccessCount;
    }

    public void setBackupServers(List<VeeamBackupServerDCBean> backupServers) {
        this.backupServers = backupServers;
    }
}
