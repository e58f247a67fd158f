// Stand-in for the SNMP library's value type (com.adventnet.snmp.snmp2.SnmpVar), over SNMP4J's Variable.
package com.adventnet.snmp.snmp2;

import org.snmp4j.smi.Null;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.SMIConstants;
import org.snmp4j.smi.Variable;

public class SnmpVar {
	private final Variable var;

	public SnmpVar(Variable var) {
		this.var = var;
	}

	/** The ASN.1 tag as a signed byte (noSuchObject -128, noSuchInstance -127, endOfMibView -126). */
	public byte getType() {
		return (byte) var.getSyntax();
	}

	public String getTypeString() {
		return var.getSyntaxString();
	}

	/**
	 * Integers, counters and gauges as plain decimal, TimeTicks as "[d days, ]h:mm:ss.cc" (not a plain number, so
	 * column walks that run into a TimeTicks column do not read it as a status), OCTET STRING as text, OIDs with a
	 * leading dot, Null and the noSuchObject/noSuchInstance/endOfMibView exceptions as "NULL".
	 */
	public String toString() {
		if (var instanceof Null || var.isException()) {
			return "NULL";
		}
		if (var instanceof OID) {
			return "." + ((OID) var).toDottedString();
		}
		if (var instanceof OctetString) {
			OctetString s = (OctetString) var;
			return s.isPrintable() ? new String(s.getValue()) : s.toHexString();
		}
		if (var.getSyntax() == SMIConstants.SYNTAX_IPADDRESS || var.getSyntax() == SMIConstants.SYNTAX_TIMETICKS) {
			return var.toString();
		}
		try {
			return Long.toString(var.toLong());
		} catch (UnsupportedOperationException e) {
			return var.toString();
		}
	}
}
