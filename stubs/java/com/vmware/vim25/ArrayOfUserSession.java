/*
 * Stands in for com.vmware.vim25.ArrayOfUserSession of the vSphere Web Services SDK (vim25 JAX-WS binding),
 * which no registry serves. Only the members the project calls.
 */
package com.vmware.vim25;

import java.util.ArrayList;
import java.util.List;

public class ArrayOfUserSession {

    protected List<UserSession> userSession;

    public List<UserSession> getUserSession() {
        if (userSession == null) {
            userSession = new ArrayList<>();
        }
        return userSession;
    }
}
