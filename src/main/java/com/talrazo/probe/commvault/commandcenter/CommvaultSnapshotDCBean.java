/*
 * Plain holder for one snapshot's values; format in CommvaultCommandCenterDataFormatter copies
 * each field into one snapShot element.
 */
package com.talrazo.probe.commvault.commandcenter;

public class CommvaultSnapshotDCBean {

    /**
     * Boxed, so it may be null, in which case the Id attribute is left out; the primitive longs
     * below are always written, as 0 when unset.
     */
    private Long id;
    private String name;
    private String copyType;
    private String storageType;
    /**
     * Written as retentionPeriodDays with no unit conversion.
     */
    private long retentionPeriodDays;
    private String mid;
    /**
     * Written as the ct attribute of its snapShot element.
     */
    private long collectionTime;
    private String locid;
    private String cid;

    public Long getId() {
        return id;
    }
    public void setId(Long id) {
        this.id = id;
    }
    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }
    public String getCopyType() {
        return copyType;
    }
    public void setCopyType(String copyType) {
        this.copyType = copyType;
    }
    public String getStorageType() {
        return storageType;
    }
    public void setStorageType(String storageType) {
        this.storageType = storageType;
    }
    public long getRetentionPeriodDays() {
        return retentionPeriodDays;
    }
    public void setRetentionPeriodDays(long retentionPeriodDays) {
        this.retentionPeriodDays = retentionPeriodDays;
    }
    public String getMid() {
        return mid;
    }
    public void setMid(String mid) {
        this.mid = mid;
    }
    public long getCollectionTime() {
        return collectionTime;
    }
    public void setCollectionTime(long collectionTime) {
        this.collectionTime = collectionTime;
    }
    public String getLocid() {
        return locid;
    }
    public void setLocid(String locid) {
        this.locid = locid;
    }
    public String getCid() {
        return cid;
    }
    public void setCid(String cid) {
        this.cid = cid;
    }
}
