package com.talrazo.probe.framework.runtime;

import com.manageengine.eum.util.EUMLog;

import java.util.Iterator;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Static connection pool for backup monitors.
 * Maintains a pool of connections per credential key, reusing up to 20 connections.
 * Each connection wraps an HTTP client session with a 10-minute expiry.
 * 
 * Poll Wait Mechanism:
 * - When all 20 connections are in use, pollers wait for up to POLL_WAIT_MS (7 seconds)
 *   for a connection to become available.
 */
public class BackupMonitorsConnectionHolder {

    // Pool holds connection sessions. Key -> ConnectionPool (queue + count + lock)
    private static final ConcurrentHashMap<String, ConnectionPool> POOLS = new ConcurrentHashMap<String, ConnectionPool>();

    private static final long CONNECTION_TIMEOUT_MS = TimeUnit.MINUTES.toMillis(10); // Connection expiry: 10 minutes
    private static final int LIMIT = 20; // Maximum connections in pool per credential

    // Poll wait time: When all 20 connections are in use, how long to wait for an available one (7 seconds)
    private static final long POLL_WAIT_MS = 7000;

    /**
     * One pool per key. The queue capacity equals LIMIT, and fairness hands waiting threads
     * connections in arrival order. Under the lock, created counts queued plus leased connections.
     * The reserve step keeps it at or below LIMIT.
     */
    private static class ConnectionPool {
        final ArrayBlockingQueue<BackupMonitorConnection> queue = new ArrayBlockingQueue<BackupMonitorConnection>(LIMIT, true); // fair
        // Total connections created for this pool (queued + leased out).
        // Only adjusted while holding {@link #lock}.
        int created = 0;
        // Per-pool lock guarding the created counter and the diagnostic counters.
        private final Lock lock = new ReentrantLock();
        // Diagnostic counters - incremented under {@link #lock}.
        long authenticatedReuseCount = 0;  // queue.poll() returned a connection with isAuthenticated() == true
        long freshConnectionCount    = 0;  // queue empty -> brand new connection created
        long unauthenticatedReuseCount = 0; // queue.poll() returned a connection with isAuthenticated() == false (still awaiting login)

        void lock()   { lock.lock(); }
        void unlock() { lock.unlock(); }
    }

    /**
     * Gets a connection for the given credential.
     * @param cred Backup monitor credential
     * @return BackupMonitorConnection or null if no connection is available
     * @throws Exception
     */
    public static BackupMonitorConnection createConnection(BackupMonitorCredential cred) throws Exception {
        // The key includes the password, so a changed password gets a separate pool. safeKey
        // leaves it out and is the only form written to logs.
        String key = cred.getCredentialType() + "_" + cred.getHostName() 
        		                              + "_" + cred.getUserName()
                                              + "_" + cred.getPassword();
        String safeKey = cred.getCredentialType() + "_" + cred.getHostName() 
								              + "_" + cred.getUserName();

        ConnectionPool pool = POOLS.get(key);

        // Two threads can both see null here. putIfAbsent lets only one pool win, and the loser
        // adopts the existing pool.
        if (pool == null) {
            ConnectionPool newPool = new ConnectionPool();
            ConnectionPool existing = POOLS.putIfAbsent(key, newPool);
            pool = (existing != null) ? existing : newPool;
            if (existing == null) {
                EUMLog.log("VEEAM", "BACKUP_CONNECTION_HOLDER createConnection: New pool created for key:" + safeKey);
            }
        }

        // Remove expired connections from the queue before handing one out
        pool.lock();
        try {
            // The purge runs under the lock because it decrements created for every expired
            // connection it drops.
            purge(pool);
        } finally {
            pool.unlock();
        }

        // Try to get an existing valid connection from the pool (non-blocking).
        // ArrayBlockingQueue.poll() is itself thread-safe, so no pool lock needed here.
        BackupMonitorConnection conn = pool.queue.poll();
        // A connection polled here is leased to this caller. If it has expired, it is dropped and
        // its slot is freed rather than returned to the queue.
        if (conn != null) {
            if (conn.isValid()) {
                return handleReusedConnection(conn, pool, safeKey);
            } else {
                pool.lock();
                try {
                    pool.created--;
                    EUMLog.log("VEEAM", "BACKUP_CONNECTION_HOLDER createConnection: Discarded expired connection from queue for key:" + safeKey 
                            + " totalCreated:" + pool.created + " limit:" + LIMIT);
                } finally {
                    pool.unlock();
                }
            }
        }
        
        // Check if we can create a new connection (increment created count)
        // IMPORTANT: Check the counter FIRST, then create. This prevents race conditions
        // under the per-pool lock so only one thread at a time can grow the pool.
        boolean canCreate = false;
        // The slot is reserved under the lock before the object is built. Two callers at created =
        // 19 therefore cannot both pass the LIMIT check.
        pool.lock();
        try {
            if (pool.created < LIMIT) {
                pool.created++; // Reserve the slot before creating
                pool.freshConnectionCount++;
                canCreate = true;
                EUMLog.log("VEEAM", "BACKUP_CONNECTION_HOLDER createConnection: New connection created (fresh, login required) for key:" + safeKey 
                        + " totalCreated:" + pool.created + " limit:" + LIMIT
                        + " [STATS fresh:" + pool.freshConnectionCount + " authReuse:" + pool.authenticatedReuseCount
                        + " unauthReuse:" + pool.unauthenticatedReuseCount + "]");
            }
        } finally {
            pool.unlock();
        }
        
        if (canCreate) {
            // Create a new connection if we have capacity (outside lock to avoid blocking)
            try {
                conn = new BackupMonitorConnection(cred);
                return conn;
            } catch (Exception e) {
                pool.lock();
                try {
                    pool.created--; // Undo the reservation on error
                    pool.freshConnectionCount--;
                    EUMLog.log("VEEAM", "BACKUP_CONNECTION_HOLDER createConnection: Connection constructor failed for key:" + safeKey 
                            + " totalCreated:" + pool.created + " error:" + e.getMessage());
                } finally {
                    pool.unlock();
                }
                throw e;
            }
        }

        // All 20 connections in use - wait up to POLL_WAIT_MS for one to be surrendered
        EUMLog.log("VEEAM", "BACKUP_CONNECTION_HOLDER createConnection: All " + LIMIT + " connections in use for key:" + safeKey 
                + ", waiting up to " + POLL_WAIT_MS + "ms for a free connection");

        // Only used to report the wait time in logs.
        long waitStart = System.currentTimeMillis();
        // Blocks for up to 7000 ms. It returns null if no connection is surrendered in that time.
        conn = pool.queue.poll(POLL_WAIT_MS, TimeUnit.MILLISECONDS);
        long waited = System.currentTimeMillis() - waitStart;

        if (conn != null) {
            if (conn.isValid()) {
                EUMLog.log("VEEAM", "BACKUP_CONNECTION_HOLDER createConnection: Got connection after waiting " + waited 
                        + "ms for key:" + safeKey);
                return handleReusedConnection(conn, pool, safeKey);
            } else {
                pool.lock();
                try {
                    pool.created--;
                    EUMLog.log("VEEAM", "BACKUP_CONNECTION_HOLDER createConnection: Discarded expired connection (after " + waited 
                            + "ms wait) for key:" + safeKey + " totalCreated:" + pool.created + " limit:" + LIMIT);
                } finally {
                    pool.unlock();
                }
                // There is no retry after an expired handout. The caller receives null and must
                // handle it the same as a timeout.
                return null;
            }
        }

        // No connection available after waiting.
        pool.lock();
        try {
            EUMLog.log("VEEAM", "BACKUP_CONNECTION_HOLDER createConnection: No connection available after " + POLL_WAIT_MS 
                    + "ms wait for key:" + safeKey + " availableInPool:" + pool.queue.size() + " totalCreated:" + pool.created + " limit:" + LIMIT
                    + " [STATS fresh:" + pool.freshConnectionCount + " authReuse:" + pool.authenticatedReuseCount
                    + " unauthReuse:" + pool.unauthenticatedReuseCount + "]");
        } finally {
            pool.unlock();
        }
        return null;
    }

    /**
     * Common handling when a connection is reused from the pool.
     */
    private static BackupMonitorConnection handleReusedConnection(BackupMonitorConnection conn, ConnectionPool pool, String safeKey) {
        // isAuthenticated() also checks expiry. It is read before the lock because only the
        // counters need guarding.
        boolean hasAuth = conn.isAuthenticated();
        pool.lock();
        try {
            if (hasAuth) {
                pool.authenticatedReuseCount++;
            } else {
                pool.unauthenticatedReuseCount++;
            }
            EUMLog.log("VEEAM", "BACKUP_CONNECTION_HOLDER createConnection: Reused connection from pool for key:" + safeKey 
                    + " authenticated:" + hasAuth + " availableInPool:" + pool.queue.size() + " totalCreated:" + pool.created + " limit:" + LIMIT
                    + " [STATS fresh:" + pool.freshConnectionCount + " authReuse:" + pool.authenticatedReuseCount
                    + " unauthReuse:" + pool.unauthenticatedReuseCount + "]");
        } finally {
            pool.unlock();
        }
        return conn;
    }

    /**
     * Surrenders a connection back to the pool so another poller can use it.
     */
    public static void surrenderConnection(BackupMonitorConnection conn, BackupMonitorCredential cred) {
        // A null conn is ignored. cred must produce the same key used in createConnection.
        // Otherwise no pool is found, the connection is not requeued, and created is not
        // decremented.
        if (conn == null) return;

        String key = cred.getCredentialType() + "_" + cred.getHostName() 
                                          + "_" + cred.getUserName()
				                          + "_" + cred.getPassword();
        String safeKey = cred.getCredentialType() + "_" + cred.getHostName() 
				                          + "_" + cred.getUserName();
        
        ConnectionPool pool = POOLS.get(key);
        if (pool != null) {
            pool.lock();
            try {
                // Only valid connections go back to the queue. Any connection that is dropped,
                // whether expired or rejected by a full queue, frees its slot in created.
                if (conn.isValid()) {
                    // Return the connection to the pool
                    boolean offered = pool.queue.offer(conn);
                    if (offered) {
                        EUMLog.log("VEEAM", "BACKUP_CONNECTION_HOLDER surrenderConnection: Connection returned to pool for key:" + safeKey 
                                + " authenticated:" + conn.isAuthenticated() + " availableInPool:" + pool.queue.size() + " totalCreated:" + pool.created
                                + " [STATS fresh:" + pool.freshConnectionCount + " authReuse:" + pool.authenticatedReuseCount
                                + " unauthReuse:" + pool.unauthenticatedReuseCount + "]");
                    } else {
                        // Pool is full, drop the connection
                        pool.created--;
                        EUMLog.log("VEEAM", "BACKUP_CONNECTION_HOLDER surrenderConnection: Queue full, discarded connection for key:" + safeKey 
                                + " availableInPool:" + pool.queue.size() + " totalCreated:" + pool.created);
                    }
                } else {
                    // Connection is no longer valid, decrement the count
                    pool.created--;
                    EUMLog.log("VEEAM", "BACKUP_CONNECTION_HOLDER surrenderConnection: Connection expired/invalid, discarded for key:" + safeKey 
                            + " authenticated:" + conn.isAuthenticated() + " availableInPool:" + pool.queue.size() + " totalCreated:" + pool.created
                            + " [STATS fresh:" + pool.freshConnectionCount + " authReuse:" + pool.authenticatedReuseCount
                            + " unauthReuse:" + pool.unauthenticatedReuseCount + "]");
                }
            } finally {
                pool.unlock();
            }
        } else {
            EUMLog.log("VEEAM", "BACKUP_CONNECTION_HOLDER surrenderConnection: Pool not found for key:" + safeKey);
        }
    }

    /**
     * Removes expired/invalid connections from the given pool.
     * Expects the caller to hold the pool lock.
     */
    private static void purge(ConnectionPool pool) {
        // The caller must hold the pool lock. The queue's iterator tolerates concurrent
        // poll/offer, and every connection it removes decrements created once.
        if (pool == null) return;
        int removedCount = 0;
        Iterator<BackupMonitorConnection> it = pool.queue.iterator();
        while (it.hasNext()) {
            BackupMonitorConnection c = it.next();
            if (!c.isValid() && pool.queue.remove(c)) {
                pool.created--;
                removedCount++;
            }
        }
        if (removedCount > 0) {
            EUMLog.log("VEEAM", "BACKUP_CONNECTION_HOLDER purge: Removed " + removedCount 
                    + " expired connections from pool. availableInPool:" + pool.queue.size() + " totalCreated:" + pool.created);
        }
    }
}
