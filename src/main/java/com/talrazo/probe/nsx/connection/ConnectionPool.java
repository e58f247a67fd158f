/*
 * Holds a bounded, fair (FIFO) blocking queue of NSX connections sized from configuration, plus
 * counters that this class itself never updates.
 */
package com.talrazo.probe.nsx.connection;

import com.manageengine.eum.vservers.util.VMWareConfigUtil;

import java.util.concurrent.ArrayBlockingQueue;

class ConnectionPool {

    ArrayBlockingQueue<NSXConnection> connectionPool = new ArrayBlockingQueue<>(VMWareConfigUtil.getNsxConnectionPoolSize(), true);
    int avalailableConnections = 0;
    int connectionsCreated = 0;
}
