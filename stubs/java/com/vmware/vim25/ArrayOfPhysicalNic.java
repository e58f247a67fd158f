/*
 * Stands in for com.vmware.vim25.ArrayOfPhysicalNic of the vSphere Web Services SDK (vim25 JAX-WS binding),
 * which no registry serves. Only the members the project calls.
 */
package com.vmware.vim25;

import java.util.ArrayList;
import java.util.List;

public class ArrayOfPhysicalNic {

    protected List<PhysicalNic> physicalNic;

    public List<PhysicalNic> getPhysicalNic() {
        if (physicalNic == null) {
            physicalNic = new ArrayList<>();
        }
        return physicalNic;
    }
}
