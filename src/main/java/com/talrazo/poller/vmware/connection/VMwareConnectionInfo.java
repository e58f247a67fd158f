/*
 * Carries the outcome of one connection request: the connection or null, an error code and the
 * ignoreDC flag, all fixed at construction.
 */
package com.talrazo.poller.vmware.connection;

/**
 * VMwareConnectionInfo class with VMware connection and error data
 */
public class VMwareConnectionInfo {

    private final VMwareConnection connection;
    private final int errorCode;
    private final boolean ignoreDC;
    private final boolean isConnectionFailed;

    public VMwareConnectionInfo(VMwareConnection connection, int errorCode, boolean ignoreDC) {
        // Derived only from the null check, so a result with ignoreDC set also reports failed.
        this.isConnectionFailed = connection == null;
        this.connection = connection;
        this.errorCode = errorCode;
        this.ignoreDC = ignoreDC;
    }

    public boolean isConnectionFailed() {
        return isConnectionFailed;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public boolean isIgnoreDC() {
        return ignoreDC;
    }

    public VMwareConnection getConnection() {
        return connection;
    }
}
