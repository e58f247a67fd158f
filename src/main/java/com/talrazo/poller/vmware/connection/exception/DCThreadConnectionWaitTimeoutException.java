package com.talrazo.poller.vmware.connection.exception;

/**
 * Thrown by the connection pool when a data collection thread waited too long to create a
 * connection.
 */
public class DCThreadConnectionWaitTimeoutException extends Exception {

    public DCThreadConnectionWaitTimeoutException(String message) {
        super(message);
    }
}
