/*
 * Stands in for com.vmware.vim25.VimService of the vSphere Web Services SDK (vim25 JAX-WS binding):
 * hands out a port that answers from the server's inventory (see VimPortType).
 */
package com.vmware.vim25;

public class VimService {

    public VimPortType getVimPort() {
        return new VimPortStandIn();
    }
}
