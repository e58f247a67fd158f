/*
 * Checked exception with a message and optionally the underlying cause, so callers must catch or
 * declare it.
 */
package com.talrazo.poller.midserver.nginx.exception;

public class ConfigFileUpdateException extends Exception {

    public ConfigFileUpdateException(String errorMessage) {
        super(errorMessage);
    }

    public ConfigFileUpdateException(String error, Throwable cause) {
        super(error, cause);
    }
}
