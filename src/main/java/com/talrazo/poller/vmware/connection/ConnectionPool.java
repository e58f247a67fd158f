/*
 * Keeps a bounded pool of VMwareConnection objects for one credential, split between a queue of
 * idle connections and a queue of connections handed out to callers. The combined size of the two
 * queues is the count checked against the configured maximum. Construction first ends earlier
 * vCenter sessions that share this client's IP address, user name and user agent. Each
 * getConnection call flushes stale or inactive connections, then polls the idle queue. If that
 * yields nothing, it either waits longer at the limit or creates a new connection under a lock,
 * remembering the outcome so a rejected login blocks new attempts for ten minutes. Callers return
 * connections with surrenderConnection or drop them with updateInvalidConnection.
 */
package com.talrazo.poller.vmware.connection;

import com.manageengine.eum.datacollection.logger.ThreadLocalLogger;
import com.manageengine.eum.util.Util;
import com.manageengine.eum.vservers.util.VMWareConfigUtil;
import com.manageengine.eum.vservers.vmware.credential.VMWareCredential;
import com.talrazo.poller.vmware.connection.exception.ConnectionCouldNotBeCreatedException;
import com.talrazo.poller.vmware.connection.exception.ConnectionLimitExceededException;
import com.talrazo.poller.vmware.connection.exception.DCThreadConnectionWaitTimeoutException;
import com.sun.xml.ws.client.ClientTransportException;
import com.vmware.vim25.ArrayOfUserSession;
import com.vmware.vim25.InvalidLocaleFaultMsg;
import com.vmware.vim25.InvalidLoginFaultMsg;
import com.vmware.vim25.RuntimeFaultFaultMsg;
import com.vmware.vim25.UserSession;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * ConnectionPool for each unique vSphere host
 */
public class ConnectionPool {

    /**
     * Credential used to open every connection of this pool, including the temporary one in
     * terminateOldSessions.
     */
    private final VMWareCredential credential;
    /**
     * Idle connections ready to hand out; capacity equals the configured maximum, and the fairness
     * flag makes blocked pollers receive connections in arrival order.
     */
    private final ArrayBlockingQueue<VMwareConnection> availableConnections =
            new ArrayBlockingQueue<>(VMWareConfigUtil.getMaximumvCenterConnectionCount(), true);
    /**
     * Connections handed out by getConnection and not yet surrendered, dropped or flushed; counted
     * together with the idle queue against the limit.
     */
    private final ArrayBlockingQueue<VMwareConnection> dcAllocatedConnections =
            new ArrayBlockingQueue<>(VMWareConfigUtil.getMaximumvCenterConnectionCount(), true);

    /**
     * Idle limit: a pooled idle connection whose last server access is 25 minutes or more ago is
     * removed and closed on the next flush.
     */
    private static final long CONNECTION_IDLE_TIMEOUT = TimeUnit.MINUTES.toMillis(25L);
    /**
     * Lifetime limit from configuration: a connection whose login is at least this old is flushed
     * even if recently used; with a 60-minute setting, a connection logged in 61 minutes ago is
     * closed on the next flush.
     */
    private static final long CONNECTION_REFRESH_TIMEOUT = TimeUnit.MINUTES.toMillis(VMWareConfigUtil.getConnectionRefreshTimeInMinutes());
    /**
     * Serialises connection creation, so only one thread logs in at a time and the limit recheck
     * after acquiring the lock sees the other threads' results; also guards lastConnectionState.
     */
    private final Lock creationConnectionLock = new ReentrantLock();
    /**
     * Outcome and time of the most recent creation attempt; it starts as NO_CONNECTION_CREATED, so
     * the invalid-login block cannot apply until a login has actually failed.
     */
    private final ConnectionState lastConnectionState = new ConnectionState(State.NO_CONNECTION_CREATED);

    /**
     * Outcome categories for creation attempts; only INVALID_LOGIN_ISSUE is checked later, the
     * others are just stored.
     */
    private enum State {
        NO_CONNECTION_CREATED,
        INVALID_LOGIN_ISSUE,
        INVALID_LOCALE_ISSUE,
        RUNTIME_FAULT_ISSUE,
        CLIENT_TRANSPORT_ISSUE,
        ILLEGAL_STATE_ISSUE,
        FAILED_WITH_UNKNOWN_ISSUE,
        SUCCESSFUL
    }

    /**
     * Counts the connections the pool tracks, idle plus handed out; one removed by
     * updateInvalidConnection or by flushing no longer counts, which frees a slot for creation.
     */
    public int getCreatedConnections() {
        return availableConnections.size() + dcAllocatedConnections.size();
    }

    /**
     * A state plus the clock time of its last change; setState restamps the time, and the
     * ten-minute invalid-login window is measured from that time.
     */
    private static class ConnectionState {
        private State state;
        private long time;

        public ConnectionState(State state) {
            this.state = state;
            time = System.currentTimeMillis();
        }

        public void setState(State state) {
            this.state = state;
            time = System.currentTimeMillis();
        }

        public State getState() {
            return state;
        }

        public long getTime() {
            return time;
        }
    }

    /**
     * The old-session cleanup runs synchronously, so building a pool can take as long as one login
     * plus the session listing and termination calls.
     */
    public ConnectionPool(VMWareCredential credential) {
        this.credential = credential;
        terminateOldSessions();
    }

    /**
     * Remove stale connections based on the last login time and last server access time
     */
    private synchronized void flushStaleConnections() {
        // Only this method takes the pool monitor. Idle victims are taken out of the idle queue
        // before they are closed, so a thread polling that queue cannot receive one.
        LinkedList<VMwareConnection> connectionsToBeRemoved = new LinkedList<>();
        // ArrayBlockingQueue iterators are weakly consistent, so removing the current element
        // inside this loop does not throw, and connections surrendered meanwhile may or may not be
        // visited.
        for (VMwareConnection connection : availableConnections) {
            // If the connection is neither expired nor idle for too long
            if (System.currentTimeMillis() - connection.getLoginTime() < CONNECTION_REFRESH_TIMEOUT &&
                    System.currentTimeMillis() - connection.getLastServerAccessTime() < CONNECTION_IDLE_TIMEOUT) {
                // Check whether connection is active
                if (!connection.isActive() && availableConnections.remove(connection)) {
                    // Only a connection this thread actually removed is closed; if remove returns
                    // false, another thread polled it first and now holds it.
                    connectionsToBeRemoved.add(connection);
                }
                // A healthy, recent connection stays, and the continue keeps the expiry removal
                // below from running for it.
                continue;
            }
            // Expired or idle-too-long connections reach here; the same remove check keeps one
            // that another thread has just polled from being closed.
            if (availableConnections.remove(connection)) {
                connectionsToBeRemoved.add(connection);
            }
        }
        Iterator<VMwareConnection> allocatedConnectionsIterator = dcAllocatedConnections.iterator();
        while (allocatedConnectionsIterator.hasNext()){
            VMwareConnection connection = allocatedConnectionsIterator.next();
            // A handed-out connection is removed and closed once 30 minutes have passed since it
            // was given out, whether or not its holder is done with it; one given at minute 0 is
            // removed by any flush from minute 30 on.
            if (System.currentTimeMillis() - connection.getLastConnectionGivenTime() >= TimeUnit.MINUTES.toMillis(30L)){
                connectionsToBeRemoved.add(connection);
                allocatedConnectionsIterator.remove();
            }
        }
        if (!connectionsToBeRemoved.isEmpty()) {
            for (VMwareConnection connection : connectionsToBeRemoved) {
                try {
                    // A close failure is logged for that connection and does not stop the
                    // remaining ones from closing.
                    connection.close();
                } catch (Exception exception) {
                    ThreadLocalLogger.log(new StringBuilder().append("[CONNECTION-POOL] Issue in closing connection [ key : ")
                            .append(connection.getSession().getKey()).append(" ]"), exception, true);
                }
            }
            // Handed-out victims were already taken out through the iterator, and idle victims in
            // the first loop; removeAll repeats this for the idle queue.
            availableConnections.removeAll(connectionsToBeRemoved);
        }
        // Logged on every flush, reporting 0 when nothing was removed.
        ThreadLocalLogger.log(new StringBuilder().append("[CONNECTION-POOL] Removed stale connections count : ")
                .append(connectionsToBeRemoved.size()));
    }

    /**
     * For vCenter credentials with cleanup enabled, logs in once, lists all server sessions, and
     * ends in one terminateSession call every other session whose IP address, user name and user
     * agent equal those of the new session. A leftover session from the same client on the same
     * host matches, while one with a different user agent does not. All output is collected into
     * one log block written in the finally, and failures while fetching or terminating are logged
     * rather than thrown.
     */
    private void terminateOldSessions() {
        String hostName = credential.getHostname();
        VMwareConnection vmwareConnection = null;
        StringBuilder log = new StringBuilder();
        if (credential.isVCenterCredential()) {
            if (VMWareConfigUtil.isTerminateVCenterOldSessions()) {
                try {
                    ArrayList<String> terminateSessionIds = new ArrayList<>();
                    log.append("[CONNECTION-POOL] [VCENTER SESSION CLEAN UP STARTED] HOST:")
                            .append(hostName).append(System.lineSeparator());
                    log.append("Trying to fetch all the vcenter sessions").append(System.lineSeparator());
                    // A dedicated connection that is never added to the pool; the finally closes
                    // it whatever happens.
                    vmwareConnection = new VMwareConnection(credential);
                    UserSession currentSession = vmwareConnection.getSession();
                    ArrayOfUserSession allUserSessions = vmwareConnection.fetchAllUserSessions();
                    log.append("Fetched and listing all tha vcenter sessions").append(System.lineSeparator());
                    for (UserSession userSession : allUserSessions.getUserSession()) {
                        boolean teminateSession = false;
                        // The key check excludes the session just opened, so that session is never
                        // terminated.
                        if (!userSession.getKey().equals(currentSession.getKey())) {
                            if (userSession.getIpAddress().equals(currentSession.getIpAddress())) {
                                if (userSession.getUserName().equals(currentSession.getUserName())) {
                                    if (userSession.getUserAgent().equals(currentSession.getUserAgent())) {
                                        // The key is queued before the details are logged, so a
                                        // failure while formatting those details below still
                                        // leaves the session marked for termination.
                                        terminateSessionIds.add(userSession.getKey());
                                        teminateSession = true;
                                    }
                                }
                            }
                        }
                        if (teminateSession) {
                            try {
                                log.append("[ ");
                                log.append("IP=").append(userSession.getIpAddress());
                                log.append(" [Termination in progress]");
                                log.append(" USER_NAME=").append(userSession.getUserName());
                                log.append(" USER_AGENT=").append(userSession.getUserAgent());
                                log.append(" API_COUNT=")
                                        .append(String.valueOf(userSession.getCallCount()));
                                log.append(" LOGIN_AT=").append(userSession.getLoginTime()
                                        .toGregorianCalendar().getTime().toString());
                                log.append(" LAST_ACTIVE=").append(userSession.getLastActiveTime()
                                        .toGregorianCalendar().getTime().toString());
                                log.append(" KEY=").append(userSession.getKey());
                                log.append(" ]")
                                        .append(System.lineSeparator());
                            } catch (Exception exception) {
                                log.append("Exception while appending session info in string buffer for log print")
                                        .append(Util.getStackTrace(exception))
                                        .append(System.lineSeparator());
                            }
                        }
                    }
                    if (!terminateSessionIds.isEmpty()) {
                        log.append("Terminating ").append(terminateSessionIds.size()).append(" sessions")
                                .append(System.lineSeparator());
                        try {
                            // All matched sessions are ended in a single call, so a failure here
                            // leaves all of them running, and it is logged with their count.
                            vmwareConnection.getVimPort().terminateSession(vmwareConnection.getServiceContent().getSessionManager(), terminateSessionIds);
                            log.append("Successfully terminated ").append(terminateSessionIds.size()).append(" sessions")
                                    .append(System.lineSeparator());
                        } catch (Exception exception) {
                            log.append("Exception while terminating ").append(terminateSessionIds.size()).append(" sessions")
                                    .append(System.lineSeparator());
                            log.append("Trace : ").append(Util.getStackTrace(exception));
                        }
                    } else {
                        log.append("There is no old sessions to terminate")
                                .append(System.lineSeparator());
                    }
                } catch (Exception exception) {
                    log.append("Exception while fetching all user sessions")
                            .append(System.lineSeparator());
                    log.append("Trace : ").append(Util.getStackTrace(exception))
                            .append(System.lineSeparator());
                } finally {
                    if (vmwareConnection != null) {
                        vmwareConnection.close();
                    }
                    log.append("[VCENTER SESSION CLEAN UP ENDED]")
                            .append(System.lineSeparator());
                    ThreadLocalLogger.log(log);
                }
            } else {
                ThreadLocalLogger.log("vCenter old session terminate process is turned off by the user");
            }
        } else {
            ThreadLocalLogger.log("ESX old sessions are not terminated");
        }
    }

    /**
     * ArrayBlockingQueue.add throws IllegalStateException when the queue is full instead of
     * blocking.
     */
    private void addToDCAllocatedConnections(VMwareConnection connection) {
        dcAllocatedConnections.add(connection);
    }

    /**
     * Returns a connection from connection pool
     *
     * @return VMwareConnection
     */
    public VMwareConnection getConnection() throws ConnectionLimitExceededException, ConnectionCouldNotBeCreatedException,
            DCThreadConnectionWaitTimeoutException, InterruptedException {
        ThreadLocalLogger.log(new StringBuilder().append("[CONNECTION-POOL] Fetching connection from the connection pool")
                .append(", [connection count = ").append(getCreatedConnections())
                .append("] [available connections = ").append(availableConnections.size())
                .append("] [used connections = ").append(dcAllocatedConnections.size()).append("]"));
        // Flushing runs on every request before polling, so stale idle connections are closed
        // rather than handed out, and the slots they free count before the limit check below.
        long fetchStartTime = System.currentTimeMillis();
        flushStaleConnections();
        ThreadLocalLogger.log(new StringBuilder().append("[CONNECTION-POOL] Time to flush stale connections : ")
                .append(System.currentTimeMillis() - fetchStartTime).append(" ms"));
        VMwareConnection connection = null;
        try {
            // A short wait for a surrendered connection; an interrupt here is only logged, which
            // leaves connection null, so the thread falls through to the limit or creation path.
            connection = availableConnections.poll(1500, TimeUnit.MILLISECONDS);
        } catch (InterruptedException exception) {
            ThreadLocalLogger.log("[CONNECTION-POOL] InterruptedException while connection retrieved through polling from the connection pool ", exception);
        }
        if (connection == null) {
            ThreadLocalLogger.log("[CONNECTION-POOL] Waiting to get connection");
            long threadWaitStartTime = System.currentTimeMillis();
            // At the limit no new connection may be made, so the thread waits up to 10 more
            // seconds for one to be surrendered and otherwise fails with
            // ConnectionLimitExceededException.
            if (getCreatedConnections() >= VMWareConfigUtil.getMaximumvCenterConnectionCount()) {
                try {
                    ThreadLocalLogger.log("[CONNECTION-POOL] Connection limit exceeded, polling from the connection pool");
                    VMwareConnection retryConnection = availableConnections.poll(10, TimeUnit.SECONDS);
                    ThreadLocalLogger.log(new StringBuilder()
                            .append("[CONNECTION-POOL] Connection retrieved through polling from the connection pool : ")
                            .append(System.currentTimeMillis() - fetchStartTime).append(" ms"));
                    if (retryConnection == null) {
                        throw new ConnectionLimitExceededException("All connections are busy in data collection " + credential);
                    } else {
                        addToDCAllocatedConnections(retryConnection);
                        retryConnection.setLastConnectionGivenTime(System.currentTimeMillis());
                        return retryConnection;
                    }
                } catch (InterruptedException exception) {
                    // An interrupt during this longer wait is reported as a limit failure, with
                    // the interrupt kept as the cause.
                    throw new ConnectionLimitExceededException("AvailableConnections poll interrupted " + credential, exception);
                }
            } else {
                // Waits up to 5 minutes for the creation lock while another thread may be logging
                // in; an interrupt during this wait propagates as InterruptedException, and a
                // timeout becomes DCThreadConnectionWaitTimeoutException.
                if (creationConnectionLock.tryLock(5, TimeUnit.MINUTES)) {
                    ThreadLocalLogger.log(new StringBuilder().append("[CONNECTION-POOL] Connection thread wait time : ")
                            .append(TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis() - threadWaitStartTime))
                            .append(" sec"));
                    long connectionCreateStartTime = System.currentTimeMillis();
                    try {
                        // After a rejected login, creation is refused for ten minutes without
                        // contacting the server: with a failure at minute 0, a call at minute 9 is
                        // refused and a call at minute 11 tries to log in again. The exception's
                        // cause here is a plain Exception, not InvalidLoginFaultMsg.
                        if (lastConnectionState.getState() == State.INVALID_LOGIN_ISSUE &&
                                (System.currentTimeMillis() - lastConnectionState.getTime()) <= TimeUnit.MINUTES.toMillis(10L)) {
                            ThreadLocalLogger.log(new StringBuilder().append("[CONNECTION-POOL] Last connection state : ")
                                    .append(lastConnectionState.state).append(" time : ")
                                    .append(lastConnectionState.getTime()));
                            throw new ConnectionCouldNotBeCreatedException("Invalid login happened in last connection creation",
                                    new Exception("Invalid login happened in last connection creation"));
                        }
                        // Other threads may have created connections while this one waited for the lock.
                        if (getCreatedConnections() >= VMWareConfigUtil.getMaximumvCenterConnectionCount()) {
                            throw new ConnectionLimitExceededException("All connections are busy in data collection " + credential);
                        }
                        // The new connection goes straight into the handed-out queue and never
                        // passes through the idle queue.
                        VMwareConnection newConnection = new VMwareConnection(credential);
                        addToDCAllocatedConnections(newConnection);
                        newConnection.setLastConnectionGivenTime(System.currentTimeMillis());
                        // Success overwrites whatever failure state was recorded before.
                        lastConnectionState.setState(State.SUCCESSFUL);
                        return newConnection;
                    } catch (InvalidLoginFaultMsg exception) {
                        // A rejected login starts the ten-minute block and closes every pooled
                        // connection, idle or handed out.
                        lastConnectionState.setState(State.INVALID_LOGIN_ISSUE);
                        closeAllConnectionsForcefully();
                        throw new ConnectionCouldNotBeCreatedException("Invalid login", exception);
                    } catch (InvalidLocaleFaultMsg exception) {
                        lastConnectionState.setState(State.INVALID_LOCALE_ISSUE);
                        throw new ConnectionCouldNotBeCreatedException("Invalid locale", exception);
                    } catch (RuntimeFaultFaultMsg exception) {
                        lastConnectionState.setState(State.RUNTIME_FAULT_ISSUE);
                        throw new ConnectionCouldNotBeCreatedException("Runtime fault", exception);
                    } catch (ClientTransportException exception) {
                        lastConnectionState.setState(State.CLIENT_TRANSPORT_ISSUE);
                        throw new ConnectionCouldNotBeCreatedException("ClientTransportException", exception);
                    } catch (IllegalStateException exception) {
                        lastConnectionState.setState(State.ILLEGAL_STATE_ISSUE);
                        throw new ConnectionCouldNotBeCreatedException("IllegalStateException", exception);
                    } catch (ConnectionCouldNotBeCreatedException | ConnectionLimitExceededException exception) {
                        throw exception;
                    } catch (Exception exception) {
                        lastConnectionState.setState(State.FAILED_WITH_UNKNOWN_ISSUE);
                        throw new ConnectionCouldNotBeCreatedException("Exception", exception);
                    } finally {
                        // The lock is released on every exit from the try, including each of the
                        // throws above.
                        creationConnectionLock.unlock();
                        ThreadLocalLogger.log(new StringBuilder().append("Creating new connection, time : ")
                                .append(System.currentTimeMillis() - connectionCreateStartTime).append(" ms"));
                    }
                } else {
                    throw new DCThreadConnectionWaitTimeoutException("Time limit exceeded in try lock while getting connection : " + credential);
                }
            }
        } else {
            // The polled connection moves to the handed-out queue and is stamped, which starts its
            // 30-minute allocation window in flushStaleConnections.
            addToDCAllocatedConnections(connection);
            connection.setLastConnectionGivenTime(System.currentTimeMillis());
            ThreadLocalLogger.log(new StringBuilder()
                    .append("[CONNECTION-POOL] Connection retrieved through polling from the connection pool : ")
                    .append(System.currentTimeMillis() - fetchStartTime).append(" ms"));
            return connection;
        }
    }

    /**
     * Closes the connections of both queues, handed-out ones first; each is removed only after
     * close succeeds, so one whose close throws stays in its queue and is still counted.
     */
    private void closeAllConnectionsForcefully(){
        Iterator<VMwareConnection> allocatedConnectionsIterator = dcAllocatedConnections.iterator();
        while (allocatedConnectionsIterator.hasNext()){
            VMwareConnection connection = allocatedConnectionsIterator.next();
            try {
                connection.close();
                allocatedConnectionsIterator.remove();
            } catch (Exception exception) {
                ThreadLocalLogger.log(new StringBuilder()
                        .append("[CONNECTION-POOL] Issue in closing allocated connection forcefully [ key : ")
                        .append(connection.getSession().getKey()).append(" ]"), exception, true);
            }
        }
        Iterator<VMwareConnection> availableConnectionsIterator = availableConnections.iterator();
        while (availableConnectionsIterator.hasNext()){
            VMwareConnection connection = availableConnectionsIterator.next();
            try {
                connection.close();
                availableConnectionsIterator.remove();
            } catch (Exception exception) {
                ThreadLocalLogger.log(new StringBuilder()
                        .append("[CONNECTION-POOL] Issue in closing available connection forcefully [ key : ")
                        .append(connection.getSession().getKey()).append(" ]"), exception, true);
            }
        }
    }

    /**
     * Makes the connection available for other DC threads
     *
     * @param connection connection
     */
    public void surrenderConnection(VMwareConnection connection) {
        ThreadLocalLogger.log("[CONNECTION-POOL] surrender connection");
        // Only connections still recorded as handed out are returned, so a second surrender, or
        // one for a connection already flushed or dropped, is ignored. Adding to the idle queue
        // before removing keeps the connection counted throughout, so a concurrent creation check
        // never sees its slot as free.
        if (dcAllocatedConnections.contains(connection)) {
            availableConnections.add(connection);
            dcAllocatedConnections.remove(connection);
        }

    }

    public void updateInvalidConnection(VMwareConnection connection) {
        ThreadLocalLogger.log("[CONNECTION-POOL] update invalid connection");
        // Forgets the connection without closing it or returning it to the idle queue, so its slot
        // becomes free for a new connection.
        dcAllocatedConnections.remove(connection);
    }
}
