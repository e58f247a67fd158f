/*
 * Maps each credential to its own ConnectionPool, created on first request, and turns the pool's
 * checked exceptions into a VMwareConnectionInfo result. getConnection does not throw for pool
 * failures. A creation failure yields a null connection with an error code chosen from the
 * exception's cause. Timeouts, interrupts and a full pool yield a null connection with ignoreDC
 * set and code 0. Returned or dropped connections are routed to the pool found from the
 * connection's own credential.
 */
package com.talrazo.poller.vmware.connection;

import com.manageengine.eum.datacollection.logger.ThreadLocalLogger;
import com.manageengine.eum.util.Util;
import com.manageengine.eum.vservers.vmware.credential.VMWareCredential;
import com.talrazo.poller.vmware.connection.exception.ConnectionCouldNotBeCreatedException;
import com.talrazo.poller.vmware.connection.exception.ConnectionLimitExceededException;
import com.talrazo.poller.vmware.connection.exception.DCThreadConnectionWaitTimeoutException;
import com.sun.xml.ws.fault.ServerSOAPFaultException;
import com.vmware.vim25.InvalidLocaleFaultMsg;
import com.vmware.vim25.InvalidLoginFaultMsg;
import com.vmware.vim25.RuntimeFaultFaultMsg;

import java.net.MalformedURLException;
import java.rmi.RemoteException;
import java.util.concurrent.ConcurrentHashMap;

/**
 * VMWare connection holder class holds all the connections
 */
public class VMwareConnectionHolder {
    /**
     * Static, so the pools are shared by all callers; pool lookup relies on VMWareCredential's
     * equals and hashCode.
     */
    private static final ConcurrentHashMap<VMWareCredential, ConnectionPool> VMWARE_CONNECTION_POOL = new ConcurrentHashMap<>();

    private VMwareConnectionHolder() {
    }

    /**
     * Holder idiom: the instance is built on the first getInstance call, and class initialisation
     * ensures only one is built even under concurrent first calls.
     */
    private static final class InstanceHolder {
        private static final VMwareConnectionHolder INSTANCE = new VMwareConnectionHolder();
    }

    public static VMwareConnectionHolder getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Returns VMware connection associated for vCenter credential
     *
     * @param credential credential of the vSphere host
     * @return VMwareConnection
     */
    public VMwareConnectionInfo getConnection(VMWareCredential credential) {
        // Error codes: 10001 -> invalid login, 10002 -> runtime/locale/remote/URL fault, 10005 -> other failures
        int errorCode = 0;
        // computeIfAbsent builds at most one pool per credential; because the ConnectionPool
        // constructor performs the session cleanup, concurrent first requests for the same
        // credential can wait for that cleanup to finish.
        ThreadLocalLogger.log(new StringBuilder().append("[CONNECTION-HOLDER] : ").append(credential.toString()));
        // Computes the required connection pool for the host if absent
        VMWARE_CONNECTION_POOL.computeIfAbsent(credential, key -> new ConnectionPool(credential));
        // gets the connection pool from the hashmap using credential
        ConnectionPool connectionPool = VMWARE_CONNECTION_POOL.get(credential);
        VMwareConnection connection = null;
        boolean ignoreDC = false;
        long fetchStartTime = System.currentTimeMillis();
        try {
            // gets the connection from the connection pool
            ThreadLocalLogger.log("[CONNECTION-HOLDER] Requesting connection from the pool");
            connection = connectionPool.getConnection();
        } catch (ConnectionCouldNotBeCreatedException exception) {
            // The pool wraps the server fault as the cause, so the cause's type picks the code: a
            // rejected login gives InvalidLoginFaultMsg and 10001, while the pool's ten-minute
            // block after it has a plain Exception cause and gives 10005.
            Throwable throwable = exception.getCause();
            if (throwable != null) {
                if (throwable instanceof InvalidLoginFaultMsg) {
                    errorCode = 10001;
                    ThreadLocalLogger.log(new StringBuilder().append("[CONNECTION-HOLDER] Invalid Login : ")
                            .append(Util.getStackTrace(exception)));
                } else if ((throwable instanceof RuntimeFaultFaultMsg) || (throwable instanceof InvalidLocaleFaultMsg)
                        || (throwable instanceof RemoteException) || (throwable instanceof MalformedURLException)) {
                    errorCode = 10002;
                    ThreadLocalLogger.log(new StringBuilder()
                            .append("[CONNECTION-HOLDER] RuntimeFaultFaultMsg | InvalidLocaleFaultMsg | RemoteException | MalformedURLException : ")
                            .append(Util.getStackTrace(exception)));
                } else if ((throwable instanceof ServerSOAPFaultException) || (throwable instanceof IllegalStateException)) {
                    errorCode = 10005;
                    ThreadLocalLogger.log(new StringBuilder()
                            .append("[CONNECTION-HOLDER] ServerSOAPFaultException | IllegalStateException : ")
                            .append(Util.getStackTrace(exception)));
                } else {
                    errorCode = 10005;
                    ThreadLocalLogger.log(new StringBuilder().append("[CONNECTION-HOLDER] Exception : ")
                            .append(Util.getStackTrace(exception)));
                }
            } else {
                errorCode = 10005;
                ThreadLocalLogger.log(new StringBuilder().append("[CONNECTION-HOLDER] Exception : ")
                        .append(Util.getStackTrace(exception)));
            }
        } catch (DCThreadConnectionWaitTimeoutException | InterruptedException | ConnectionLimitExceededException exception) {
            // These mean the pool was busy or a wait ran out, not that the host failed, so
            // errorCode stays 0 and the caller is told to skip through ignoreDC.
            ignoreDC = true;
            ThreadLocalLogger.log(new StringBuilder().append("[CONNECTION-HOLDER] DCIgnored"));
            ThreadLocalLogger.log(new StringBuilder().append("[CONNECTION-HOLDER] Exception : ")
                    .append(Util.getStackTrace(exception)));
        } catch (Exception exception) {
            // Any other failure, including a runtime exception from the pool itself, is reported
            // as 10005.
            errorCode = 10005;
            ThreadLocalLogger.log(new StringBuilder().append("[CONNECTION-HOLDER] Exception : ")
                    .append(Util.getStackTrace(exception)));
        }
        ThreadLocalLogger.log(new StringBuilder().append("[CONNECTION-HOLDER] Time to get connection : ")
                .append(System.currentTimeMillis()-fetchStartTime).append(" ms"));
        // The connection is null on every failure path, and VMwareConnectionInfo derives
        // isConnectionFailed from that.
        return new VMwareConnectionInfo(connection, errorCode, ignoreDC);
    }

    /**
     * Makes the connection to be available for other DC threads
     *
     * @param connectionInfo VMwareConnectionInfo
     */
    public void surrenderConnection(VMwareConnectionInfo connectionInfo) {
        // A null info or a failed result holds no connection to return, so it is ignored.
        if (connectionInfo != null && connectionInfo.getConnection() != null) {
            // The pool is looked up by the connection's credential, which must equal a key already
            // in the map.
            ConnectionPool connectionPool = VMWARE_CONNECTION_POOL.get(connectionInfo.getConnection().getCredential());
            connectionPool.surrenderConnection(connectionInfo.getConnection());
        }
    }

    public void updateInvalidConnection(VMwareConnectionInfo connectionInfo) {
        if (connectionInfo != null && connectionInfo.getConnection() != null) {
            // Drops the connection from its pool's handed-out queue without closing it.
            ConnectionPool connectionPool = VMWARE_CONNECTION_POOL.get(connectionInfo.getConnection().getCredential());
            connectionPool.updateInvalidConnection(connectionInfo.getConnection());
        }
    }
}
