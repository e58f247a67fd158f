/*
 * Mutable holder for one Commvault Command Center collection result, filled through setters and
 * read by CommvaultCommandCenterDataFormatter.format, which copies fields into XML attributes and
 * the two lists into repeated child elements.
 */
package com.talrazo.probe.commvault.commandcenter;

import com.talrazo.probe.veeam.enterprisemanager.VeeamBackupServerDCBean;

import java.util.List;

public class CommvaultCommandCenterDCBean {

    private String mid;
    private String mt;
    /**
     * Copied as the ct attribute of the DC element; unlike the boxed fields below it holds 0 until
     * set.
     */
    private long ct;
    private String locid;
    private int availability;
    /**
     * Written out as the error_code attribute, not errorCode.
     */
    private int errorCode;
    private String description;
    private String version;
    private String commvaultIp;
    private String edition;
    private String licenseMode;
    private String serialNumber;
    /**
     * Boxed so it can stay null; JAXB leaves a null attribute out of the XML, while the int fields
     * always appear, as 0 when unset.
     */
    private Long expiryDate;
    /**
     * Boxed like expiryDate, so a null value omits the discovery attribute.
     */
    private Boolean discovery;
    /**
     * Set on its own; nothing here ties it to the size of commServers.
     */
    private int totalCommServers;
    /**
     * Reuses the Veeam server bean type; each entry becomes one backupServer element carrying its
     * mid, uuid, name, port, version and description.
     */
    private List<VeeamBackupServerDCBean> commServers;
    /**
     * Each entry becomes one snapShot element; a null list produces no such elements.
     */
    private List<CommvaultSnapshotDCBean> snapshots;

    public String getMid() {
        return mid;
    }
    public void setMid(String mid) {
        this.mid = mid;
    }
    public String getMt() {
        return mt;
    }
    public void setMt(String mt) {
        this.mt = mt;
    }
    public long getCt() {
        return ct;
    }
    public void setCt(long ct) {
        this.ct = ct;
    }
    public String getLocid() {
        return locid;
    }
    public void setLocid(String locid) {
        this.locid = locid;
    }
    public int getAvailability() {
        return availability;
    }
    public void setAvailability(int availability) {
        this.availability = availability;
    }
    public int getErrorCode() {
        return errorCode;
    }
    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }
    public String getDescription() {
        return description;
    }
    public void setDescription(String description) {
        this.description = description;
    }
    public String getVersion() {
        return version;
    }
    public void setVersion(String version) {
        this.version = version;
    }
    public String getCommvaultIp() {
        return commvaultIp;
    }
    public void setCommvaultIp(String commvaultIp) {
        this.commvaultIp = commvaultIp;
    }
    public String getEdition() {
        return edition;
    }
    public void setEdition(String edition) {
        this.edition = edition;
    }
    public String getLicenseMode() {
        return licenseMode;
    }
    public void setLicenseMode(String licenseMode) {
        this.licenseMode = licenseMode;
    }
    public String getSerialNumber() {
        return serialNumber;
    }
    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }
    public Long getExpiryDate() {
        return expiryDate;
    }
    public void setExpiryDate(Long expiryDate) {
        this.expiryDate = expiryDate;
    }
    public Boolean getDiscovery() {
        return discovery;
    }
    public void setDiscovery(Boolean discovery) {
        this.discovery = discovery;
    }
    public int getTotalCommServers() {
        return totalCommServers;
    }
    public void setTotalCommServers(int totalCommServers) {
        this.totalCommServers = totalCommServers;
    }
    public List<VeeamBackupServerDCBean> getCommServers() {
        return commServers;
    }
    public void setCommServers(List<VeeamBackupServerDCBean> commServers) {
        this.commServers = commServers;
    }
    public List<CommvaultSnapshotDCBean> getSnapshots() {
        return snapshots;
    }
    public void setSnapshots(List<CommvaultSnapshotDCBean> snapshots) {
        this.snapshots = snapshots;
    }

}
