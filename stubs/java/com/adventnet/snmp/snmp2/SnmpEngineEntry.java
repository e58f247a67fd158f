// Stand-in for the SNMP library's engine entry (com.adventnet.snmp.snmp2.SnmpEngineEntry): a discovered v3 engine id.
package com.adventnet.snmp.snmp2;

public class SnmpEngineEntry {
	private final byte[] engineID;

	public SnmpEngineEntry(byte[] engineID) {
		this.engineID = engineID;
	}

	public byte[] getEngineID() {
		return engineID;
	}
}
