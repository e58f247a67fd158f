package com.talrazo.poller.vmware.exception;

/**
 * Thrown when a cached managed object reference no longer names an object on the server.
 */
public class InvalidManagedObjectReference extends Exception {

    public InvalidManagedObjectReference(String message, Throwable cause) {
        super(message, cause);
    }
}
