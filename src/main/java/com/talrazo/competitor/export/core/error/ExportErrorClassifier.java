package com.talrazo.competitor.export.core.error;

import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.PortUnreachableException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.cert.CertificateException;

import javax.net.ssl.SSLException;

/**
 * Classifies throwables surfaced by the HTTP transport into the specific
 * {@link ExportErrorCodes} the backend treats as informative reasons, instead of letting
 * every connectivity/SSL failure collapse to a generic code.
 *
 * <p>The causal chain is walked so wrapped exceptions are still classified by their cause.
 * An unknown-host cause is checked first, then SSL, then general connectivity.
 */
public final class ExportErrorClassifier {

    // Auth-failure HTTP statuses, named for readability at the single point that maps
    // a status code to an auth error.
    private static final int HTTP_UNAUTHORIZED = 401;
    private static final int HTTP_FORBIDDEN = 403;
    private static final int HTTP_PROXY_AUTH_REQUIRED = 407;

    private ExportErrorClassifier() { }

    /** @return a known {@link ExportErrorCodes} code for the cause chain, or 0 if unclassified */
    public static int classify(Throwable throwable) {
        // Checks run from the outer throwable inward, and the first link matching any category
        // wins. A ConnectException wrapping an UnknownHostException therefore reports
        // CONNECTION_FAILED.
        for (Throwable current = throwable; current != null; current = current.getCause()) {
            if (current instanceof UnknownHostException) {
                return ExportErrorCodes.DOMAIN_RESOLVE_FAILED;
            }
            if (isSslFailure(current)) {
                return ExportErrorCodes.SSL_CONNECTION_FAILED;
            }
            if (isConnectivityFailure(current)) {
                return ExportErrorCodes.CONNECTION_FAILED;
            }
            // Stops on a throwable that reports itself as its own cause.
            if (current.getCause() == current) {
                break;
            }
        }
        // 0 means unclassified. ExportErrorTracker.record ignores code 0, so an unclassified
        // failure never fills the slot.
        return 0;
    }

    private static boolean isSslFailure(Throwable throwable) {
        return throwable instanceof SSLException
                || throwable instanceof CertificateException;
    }

    /**
     * SocketException also covers ConnectException, NoRouteToHostException and
     * PortUnreachableException. InterruptedIOException covers SocketTimeoutException, so any
     * socket-level or interrupted I/O failure lands here.
     */
    private static boolean isConnectivityFailure(Throwable throwable) {
        return throwable instanceof ConnectException
                || throwable instanceof SocketTimeoutException
                || throwable instanceof NoRouteToHostException
                || throwable instanceof PortUnreachableException
                || throwable instanceof SocketException
                || throwable instanceof InterruptedIOException;
    }

    /**
     * @return true if the error is a connectivity or SSL failure that warrants trying
     *         another configured protocol rather than retrying the same one.
     */
    public static boolean isProtocolFallbackCandidate(int errorCode) {
        // Only transport-level failures qualify; DOMAIN_RESOLVE_FAILED and AUTHENTICATION_FAILED
        // do not trigger a protocol fallback.
        return errorCode == ExportErrorCodes.CONNECTION_FAILED
                || errorCode == ExportErrorCodes.SSL_CONNECTION_FAILED;
    }

    /** @return true if the HTTP status indicates an authentication/authorization failure */
    public static boolean isAuthFailure(int statusCode) {
        // 407 counts too, so a rejected proxy credential is reported as an auth failure.
        return statusCode == HTTP_UNAUTHORIZED
                || statusCode == HTTP_FORBIDDEN
                || statusCode == HTTP_PROXY_AUTH_REQUIRED;
    }
}
