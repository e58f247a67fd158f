/*
 * Unchecked exception that carries only a caller-supplied message text.
 */
package com.talrazo.poller.midserver.exception;

public class InvalidExporterName extends RuntimeException{

    public InvalidExporterName(String message) {
        super(message);
    }

}
