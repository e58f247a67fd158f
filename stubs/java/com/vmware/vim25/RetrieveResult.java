/*
 * Stands in for com.vmware.vim25.RetrieveResult of the vSphere Web Services SDK (vim25 JAX-WS binding),
 * which no registry serves. Only the members the project calls.
 */
package com.vmware.vim25;

import java.util.ArrayList;
import java.util.List;

public class RetrieveResult extends DynamicData {

    protected String token;
    protected List<ObjectContent> objects;

    public String getToken() {
        return token;
    }

    public void setToken(String value) {
        this.token = value;
    }

    public List<ObjectContent> getObjects() {
        if (objects == null) {
            objects = new ArrayList<>();
        }
        return objects;
    }
}
