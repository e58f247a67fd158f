package com.talrazo.competitor.export.core.error;

/**
 * Known competitor-export error codes reported to the backend as the informative reason
 * for a failed export.
 */
public final class ExportErrorCodes {

    /** Provider domain / host could not be resolved. */
    public static final int DOMAIN_RESOLVE_FAILED = 5401;

    /**
     * The target could not be reached: connect refused/timed out, no route, or a
     * socket-level failure.
     */
    public static final int CONNECTION_FAILED = 5301;

    /** SSL/TLS handshake or certificate failure. */
    public static final int SSL_CONNECTION_FAILED = 615;

    /** Provider rejected the configured credentials (HTTP 401/403/407). */
    public static final int AUTHENTICATION_FAILED = 5502;

    /** Export returned no resources at all. */
    public static final int NO_RESOURCES_FOUND = 5114;

    /**
     * The backend reads these numbers as the failure reason, so changing one changes what is
     * reported. 0 is used elsewhere to mean unclassified and must not be assigned here.
     */
    private ExportErrorCodes() { }
}
