package com.talrazo.probe.vclouddirector.vmwareclouddirector;

/**
 * One organization (tenant) of the instance, reported as a tenant child monitor.
 */
public class VCDTenantInventoryBean {

    private String uuid;
    private String name;
    private String displayName;
    private String description;
    private boolean enabled;
    private int numberOfVdcs;
    private int numberOfCatalogs;
    private int numberOfVApps;

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public int getNumberOfVdcs() {
        return numberOfVdcs;
    }

    public void setNumberOfVdcs(int numberOfVdcs) {
        this.numberOfVdcs = numberOfVdcs;
    }

    public int getNumberOfCatalogs() {
        return numberOfCatalogs;
    }

    public void setNumberOfCatalogs(int numberOfCatalogs) {
        this.numberOfCatalogs = numberOfCatalogs;
    }

    public int getNumberOfVApps() {
        return numberOfVApps;
    }

    public void setNumberOfVApps(int numberOfVApps) {
        this.numberOfVApps = numberOfVApps;
    }
}
