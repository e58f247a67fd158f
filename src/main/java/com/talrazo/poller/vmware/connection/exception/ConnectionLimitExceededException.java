package com.talrazo.poller.vmware.connection.exception;

/**
 * Thrown by the connection pool when all the connections allowed for a credential are busy.
 */
public class ConnectionLimitExceededException extends Exception {

    public ConnectionLimitExceededException(String message) {
        super(message);
    }

    public ConnectionLimitExceededException(String message, Throwable cause) {
        super(message, cause);
    }
}
