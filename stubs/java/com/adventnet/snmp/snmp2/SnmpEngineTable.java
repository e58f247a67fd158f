// Stand-in for the SNMP library's engine table (com.adventnet.snmp.snmp2.SnmpEngineTable): host:port -> discovered
// v3 engine id, kept in step with SNMP4J's cached context engine ids.
package com.adventnet.snmp.snmp2;

import java.util.concurrent.ConcurrentHashMap;
import org.snmp4j.smi.UdpAddress;

public class SnmpEngineTable {
	private static final SnmpEngineTable TABLE = new SnmpEngineTable();
	private final ConcurrentHashMap<String, SnmpEngineEntry> entries = new ConcurrentHashMap<>();

	public static SnmpEngineTable getInstance() {
		return TABLE;
	}

	public void addEntry(String host, int port, byte[] engineID) {
		entries.put(host + ":" + port, new SnmpEngineEntry(engineID));
	}

	public SnmpEngineEntry getEntry(String host, int port) {
		return entries.get(host + ":" + port);
	}

	public void removeEntry(String host, int port) {
		entries.remove(host + ":" + port);
		try {
			SnmpAPI.snmp().removeCachedContextEngineId(new UdpAddress(host + "/" + port));
		} catch (Exception e) {
			// nothing cached
		}
	}
}
