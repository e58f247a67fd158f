/*
 * Holds the synthetic module's exported lists, each under a JSON key named after its feature, and
 * NON_NULL omits any list that was never set. Website and REST API monitors share the HttpMonitor
 * class, so their setters stamp a monitor type onto each element before storing it, which keeps
 * the two kinds distinct in the output. The other setters store their lists as given.
 */
package com.talrazo.competitor.export.module.synthetic.models;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.talrazo.competitor.export.model.AbstractModuleData;
import com.talrazo.competitor.export.model.ThresholdProfile;

import java.util.List;

@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class SyntheticModuleData extends AbstractModuleData {

    /**
     * These three names match the JSON keys below; URL and RESTAPI are also the monitor types
     * stamped by the setters.
     */
    public static final String PING_FEATURE = "PING";
    public static final String URL_FEATURE = "URL";
    public static final String RESTAPI_FEATURE = "RESTAPI";

    @JsonProperty("WEB_TRANSACTION")
    private List<WebTransaction> webTransactions;

    @JsonProperty("PING")
    private List<PingMonitor> pingMonitors;

    @JsonProperty("URL")
    private List<HttpMonitor> websiteMonitors;

    /**
     * This list has the same element type as the URL list; only the monitorType stamped by its
     * setter tells them apart.
     */
    @JsonProperty("RESTAPI")
    private List<HttpMonitor> restApiMonitors;

    @JsonProperty("THRESHOLD_PROFILES")
    private List<ThresholdProfile> thresholdProfileList;

    public List<WebTransaction> getWebTransactions() { return this.webTransactions; }
    public void setWebTransactions(List<WebTransaction> webTransactions) { this.webTransactions = webTransactions; }

    public List<PingMonitor> getPingMonitors() { return this.pingMonitors; }
    public void setPingMonitors(List<PingMonitor> pingMonitors) { this.pingMonitors = pingMonitors; }

    public List<HttpMonitor> getWebsiteMonitors() { return this.websiteMonitors; }
    /**
     * Stamping happens only at set time and changes the passed objects themselves, so elements
     * added to the list afterwards are not stamped. A monitor passed to both setters keeps the
     * type from the later call.
     */
    public void setWebsiteMonitors(List<HttpMonitor> websiteMonitors) { this.websiteMonitors = stampMonitorType(websiteMonitors, URL_FEATURE); }

    public List<HttpMonitor> getRestApiMonitors() { return this.restApiMonitors; }
    public void setRestApiMonitors(List<HttpMonitor> restApiMonitors) { this.restApiMonitors = stampMonitorType(restApiMonitors, RESTAPI_FEATURE); }

    public List<ThresholdProfile> getThresholdProfileList() { return this.thresholdProfileList; }
    public void setThresholdProfileList(List<ThresholdProfile> thresholdProfileList) { this.thresholdProfileList = thresholdProfileList; }

    // Stamps the given monitor type (URL/RESTAPI) onto every non-null monitor in the list.
    private static List<HttpMonitor> stampMonitorType(List<HttpMonitor> monitors, String monitorType) {
        // A null list is returned as it is, and null elements are skipped but left in the list.
        if(monitors != null) {
            for(HttpMonitor monitor : monitors) {
                if(monitor != null) {
                    monitor.setMonitorType(monitorType);
                }
            }
        }
        // The same list instance is returned, so the field shares it with the caller.
        return monitors;
    }
}
