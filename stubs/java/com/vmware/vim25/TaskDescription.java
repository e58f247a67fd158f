/*
 * Stands in for com.vmware.vim25.TaskDescription of the vSphere Web Services SDK (vim25 JAX-WS binding),
 * which no registry serves. Only the members the project calls.
 */
package com.vmware.vim25;

import java.util.ArrayList;
import java.util.List;

public class TaskDescription extends DynamicData {

    protected List<ElementDescription> methodInfo;

    public List<ElementDescription> getMethodInfo() {
        if (methodInfo == null) {
            methodInfo = new ArrayList<>();
        }
        return methodInfo;
    }
}
