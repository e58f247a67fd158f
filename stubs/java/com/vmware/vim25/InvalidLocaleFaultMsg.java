/*
 * Stands in for com.vmware.vim25.InvalidLocaleFaultMsg of the vSphere Web Services SDK (vim25 JAX-WS binding),
 * which no registry serves. Only the members the project calls.
 */
package com.vmware.vim25;

public class InvalidLocaleFaultMsg extends Exception {

    public InvalidLocaleFaultMsg(String message) {
        super(message);
    }
}
