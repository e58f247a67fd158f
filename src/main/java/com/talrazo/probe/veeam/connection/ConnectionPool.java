/*
 * Per-credential pool state: a fair queue holding up to ten idle connections, plus a creation
 * count.
 */
package com.talrazo.probe.veeam.connection;

import java.util.concurrent.ArrayBlockingQueue;

class ConnectionPool {
	ArrayBlockingQueue<VeeamConnection> connectionPool = new ArrayBlockingQueue<>(10, true);
	int connectionsCreated = 0;
}
