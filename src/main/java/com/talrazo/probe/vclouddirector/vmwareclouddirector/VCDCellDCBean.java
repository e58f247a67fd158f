package com.talrazo.probe.vclouddirector.vmwareclouddirector;

/**
 * One VCD cell of the instance, copied into the formatter's cell element.
 */
public class VCDCellDCBean {

    private String id;
    private String name;
    private String primaryIp;
    private String buildDate;
    private String version;
    private String vmotpStatus;
    private String cid;
    private boolean active;
    private boolean primary;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPrimaryIp() {
        return primaryIp;
    }

    public void setPrimaryIp(String primaryIp) {
        this.primaryIp = primaryIp;
    }

    public String getBuildDate() {
        return buildDate;
    }

    public void setBuildDate(String buildDate) {
        this.buildDate = buildDate;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getVmotpStatus() {
        return vmotpStatus;
    }

    public void setVmotpStatus(String vmotpStatus) {
        this.vmotpStatus = vmotpStatus;
    }

    public String getCid() {
        return cid;
    }

    public void setCid(String cid) {
        this.cid = cid;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isPrimary() {
        return primary;
    }

    public void setPrimary(boolean primary) {
        this.primary = primary;
    }
}
