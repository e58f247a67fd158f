/*
 * Unchecked exception for HttpURLConnectionLite failures that can carry the Response behind the
 * failure; getResponse returns null for every constructor except the one taking a Response.
 */
package com.talrazo.probe.tools.httpurlconnectionlite;

/**
 * Exception class for HttpURLConnectionLite errors.
 */
public class HttpURLConnectionLiteException extends RuntimeException {
    
    private Response response;
    
    public HttpURLConnectionLiteException(String message) {
        super(message);
    }
    
    public HttpURLConnectionLiteException(String message, Response response) {
        super(message);
        this.response = response;
    }
    
    public HttpURLConnectionLiteException(String message, Throwable cause) {
        super(message, cause);
    }
    
    public HttpURLConnectionLiteException(Throwable cause) {
        super(cause);
    }
    
    public Response getResponse() {
        return response;
    }
}
