/*
 * Hands out NSX connections from per-credential pools kept in a static map, and creates new ones
 * only while a pool's count of created connections is below a configured limit. createConnection
 * looks up or registers the pool, drops idle connections that no longer report valid, waits up to
 * 7 seconds for an idle one, and otherwise builds a new one. surrenderConnection puts a valid
 * connection back on its pool's queue, or decrements the pool's count for an invalid one. Both
 * calls must get credentials with the same hostname, username and password so that they build the
 * same key.
 */
package com.talrazo.probe.nsx.connection;

import com.manageengine.eum.util.EUMLog;
import com.manageengine.eum.vservers.util.VMWareConfigUtil;
import com.manageengine.eum.vservers.vmware.credential.VMWareCredential;
import com.talrazo.probe.nsx.exception.InvalidLoginException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class NSXConnectionHolder {

  /**
   * Keyed by hostname, username and password joined with underscores, so credentials that differ
   * in any of the three get separate pools, each with its own limit.
   */
  private static final ConcurrentHashMap<String, ConnectionPool> NSX_CONNECTION = new ConcurrentHashMap<>();

  /**
   * Read once when the class loads; it caps how many connections each pool counts as created at a
   * time.
   */
  private static final long CONNECTION_LIMIT = VMWareConfigUtil.getNsxConnectionPoolSize();

  /**
   * Held for the whole of createConnection, including the wait for an idle connection, so only one
   * thread creates or takes a connection at a time.
   */
  private static Lock creationConnectionLock = new ReentrantLock();

  /**
   * This lock is separate from the creation lock, so a connection can be returned while another
   * thread waits in createConnection, and that return is what lets the wait succeed.
   */
  private static Lock surrenderConnectionLock = new ReentrantLock();
  

  /**
   * Returns a pooled or newly built connection, or null. Null means none became idle within 7
   * seconds and the pool already counts CONNECTION_LIMIT connections; with a limit of 5 and 5
   * counted, a caller whose pool stays empty for the whole wait gets null.
   */
  public static NSXConnection createConnection(VMWareCredential nsxCredentials) throws Exception {
    NSXConnection nsxConnection = null;
    try {
      creationConnectionLock.lock();
      String credentialKey = nsxCredentials.getHostname() + "_" + nsxCredentials.getUsername() + "_" + nsxCredentials.getPassword();

      ConnectionPool nsxConnectionPool = NSX_CONNECTION.get(credentialKey);
      // Runs before the null check on purpose; purgeDormantConnections does nothing for a pool
      // that doesn't exist yet.
      purgeDormantConnections(nsxConnectionPool, nsxCredentials.getHostname());

      if (nsxConnectionPool == null) {
        nsxConnectionPool = new ConnectionPool();
        EUMLog.log("DEBUG", "CREATING NEW CONNECTION POOL - Host:" + nsxCredentials.getHostname() + " - Username:" + nsxCredentials.getUsername());
        try {
          NSX_CONNECTION.put(credentialKey, nsxConnectionPool);
        } catch (Exception e) {
          EUMLog.log("DEBUG", "CREATING NEW CONNECTION POOL -Exception while creating new connection pool - Host:" + nsxCredentials.getHostname() + " - Username:" + nsxCredentials.getUsername());
          e.printStackTrace();
        }
      }

      // Wait up to 7 seconds for a pooled connection before creating a new one
      nsxConnection = nsxConnectionPool.connectionPool.poll(7000, TimeUnit.MILLISECONDS);
      // avalailableConnections mirrors the idle-queue size after this take.
      nsxConnectionPool.avalailableConnections = nsxConnectionPool.connectionPool.size();

      if (nsxConnection == null) {
        // Only threads holding creationConnectionLock increment the count, so two creators can't
        // both pass this check for the same last free slot.
        if (nsxConnectionPool.connectionsCreated < CONNECTION_LIMIT) {
          long timeBeforeConnectionCreation = System.currentTimeMillis();
          nsxConnection = new NSXConnection(nsxCredentials);
          synchronized (nsxConnectionPool) {
            nsxConnectionPool.connectionsCreated++;
          }

          EUMLog.log("DEBUG", "CONNECTION ADDED IN POOL - Host:" + nsxCredentials.getHostname() + " - Username:" + nsxCredentials.getUsername() + " - connectionpool count=" + nsxConnectionPool.connectionsCreated + " --- timeTaken = " + (System.currentTimeMillis() - timeBeforeConnectionCreation) + " ms");
        } else {
          EUMLog.log("DEBUG", "CONNECTION POOL LIMIT REACHED - Host:" + nsxCredentials.getHostname() + " - Username:" + nsxCredentials.getUsername() + " - connectionpool count=" + nsxConnectionPool.connectionsCreated);
        }
      }
      // This return is inside the try, so the finally block still releases the lock.
      if (nsxConnection == null) {
        return null;
      }
    } catch (InvalidLoginException exception) {
      EUMLog.log("DEBUG", "nsxConnection - INVALID LOGIN - NSX HOSTNAME:" + nsxCredentials.getHostname());
      throw exception;
    } catch (Exception exception) {
      EUMLog.log("DEBUG", "nsxConnection - Exception while creating connection for NSX HOSTNAME:" + nsxCredentials.getHostname() + "\nException : " + exception.getStackTrace());
      throw exception;
    } finally {
      creationConnectionLock.unlock();
    }
    return nsxConnection;
  }

  /**
   * Builds a connection outside any pool, so it is not counted against CONNECTION_LIMIT.
   */
  public static NSXConnection createBasicAuthConnection(VMWareCredential nsxCredentials) throws Exception {
    return new NSXConnection(nsxCredentials, true);
  }

  /**
   * Exceptions are logged and never reach the caller, so a failed return gives the caller no
   * signal.
   */
  public static void surrenderConnection(NSXConnection nsxConnection, VMWareCredential nsxCredentials) {
    try {
      surrenderConnectionLock.lock();
      String credentialKey = nsxCredentials.getHostname() + "_" + nsxCredentials.getUsername() + "_" + nsxCredentials.getPassword();
      ConnectionPool nsxConnectionPool = NSX_CONNECTION.get(credentialKey);
      if (nsxConnection.isValid()) {
        nsxConnectionPool.connectionPool.put(nsxConnection);
        nsxConnectionPool.avalailableConnections = nsxConnectionPool.connectionPool.size();
        int totalConnectionCount = nsxConnectionPool.connectionPool.size();
      } else {
        // An invalid connection is dropped rather than queued, and decrementing the count frees a
        // slot for createConnection to build a replacement.
        synchronized (nsxConnectionPool) {
          nsxConnectionPool.connectionsCreated--;
        }
      }

    } catch (Exception e) {
      EUMLog.log("DEBUG", "nsxConnection - Exception while surrendering connection NSX HOSTNAME:" + nsxCredentials.getHostname() + e);
      e.printStackTrace();
    } finally {
      surrenderConnectionLock.unlock();
    }
  }

  /**
   * Works in two passes: it collects invalid connections first and removes them afterwards, so the
   * queue isn't changed while it is being iterated.
   */
  private static void purgeDormantConnections(ConnectionPool nsxConnectionPool, String host) {
    if (nsxConnectionPool != null) {
      try {
        Iterator nsxConnectionPoolIterator = nsxConnectionPool.connectionPool.iterator();
        ArrayList<NSXConnection> connectionsToRemove = new ArrayList<NSXConnection>();

        while (nsxConnectionPoolIterator.hasNext()) {
          NSXConnection nsxConnection = (NSXConnection) nsxConnectionPoolIterator.next();
          if (!nsxConnection.isValid()) {
            connectionsToRemove.add(nsxConnection);
          }
        }
        EUMLog.log("DEBUG", "NSXConnection - no of connections to purge = " + connectionsToRemove.size() + " NSX HOSTNAME: " + host);
        if (connectionsToRemove.size() > 0) {
          for (NSXConnection nsxConnection : connectionsToRemove) {
            // The count drops only when remove succeeds, so a connection another thread already
            // took from the queue isn't subtracted twice.
            if (nsxConnectionPool.connectionPool.remove(nsxConnection)) {
              synchronized (nsxConnectionPool) {
                nsxConnectionPool.connectionsCreated--;
              }
              EUMLog.log("DEBUG", "NSXConnection - Removed old connection and current connection count=" + nsxConnectionPool.connectionsCreated);
            }
          }
        }
      } catch (Exception e) {
        EUMLog.log("DEBUG", "NSXConnection - NSX HOSTNAME: " + host + "\nExceptions in purge connections method" + e);
        e.printStackTrace();
      }
    }

  }
}
