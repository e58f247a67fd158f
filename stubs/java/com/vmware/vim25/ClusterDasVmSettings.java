/*
 * Stands in for com.vmware.vim25.ClusterDasVmSettings of the vSphere Web Services SDK (vim25 JAX-WS binding),
 * which no registry serves. Only the members the project calls.
 */
package com.vmware.vim25;

public class ClusterDasVmSettings extends DynamicData {

    protected String restartPriority;
    protected Integer restartPriorityTimeout;
    protected String isolationResponse;

    public String getRestartPriority() {
        return restartPriority;
    }

    public Integer getRestartPriorityTimeout() {
        return restartPriorityTimeout;
    }

    public String getIsolationResponse() {
        return isolationResponse;
    }
}
