/*
 * Stands in for com.vmware.vim25.ClusterRecommendation of the vSphere Web Services SDK (vim25 JAX-WS binding),
 * which no registry serves. Only the members the project calls.
 */
package com.vmware.vim25;

public class ClusterRecommendation extends DynamicData {

    protected String key;
    protected String type;
    protected String reason;
    protected String reasonText;
    protected int rating;

    public String getKey() {
        return key;
    }

    public void setKey(String value) {
        this.key = value;
    }

    public String getType() {
        return type;
    }

    public void setType(String value) {
        this.type = value;
    }
}
