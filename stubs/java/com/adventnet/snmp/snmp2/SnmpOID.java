// Stand-in for the SNMP library's OID type (com.adventnet.snmp.snmp2.SnmpOID), over SNMP4J's OID.
package com.adventnet.snmp.snmp2;

import org.snmp4j.smi.OID;

public class SnmpOID {
	private final OID oid;

	public SnmpOID(String oid) {
		this.oid = new OID(oid.startsWith(".") ? oid.substring(1) : oid);
	}

	public SnmpOID(OID oid) {
		this.oid = oid;
	}

	public OID toOID() {
		return oid;
	}

	/** Dotted form with a leading dot, e.g. ".1.3.6.1.2.1.1.2.0". */
	public String toString() {
		return "." + oid.toDottedString();
	}
}
