/*
 * Unchecked exception that carries only a caller-supplied message.
 */
package com.talrazo.poller.midserver.exception;

public class DNSServerNotFoundException extends RuntimeException{
    public DNSServerNotFoundException(String message) {
        super(message);
    }
}
