// Stand-in for the SNMP library's exception (com.adventnet.snmp.snmp2.SnmpException).
package com.adventnet.snmp.snmp2;

public class SnmpException extends Exception {
	public SnmpException(String msg) {
		super(msg);
	}
}
