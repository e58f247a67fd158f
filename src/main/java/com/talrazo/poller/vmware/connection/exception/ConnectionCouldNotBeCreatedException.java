package com.talrazo.poller.vmware.connection.exception;

/**
 * Thrown by the connection pool when a new vSphere login fails. The cause tells the holder which
 * error code to report.
 */
public class ConnectionCouldNotBeCreatedException extends Exception {

    public ConnectionCouldNotBeCreatedException(String message, Throwable cause) {
        super(message, cause);
    }
}
