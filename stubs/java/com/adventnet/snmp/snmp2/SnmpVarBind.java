// Stand-in for the SNMP library's variable binding (com.adventnet.snmp.snmp2.SnmpVarBind), over SNMP4J's VariableBinding.
package com.adventnet.snmp.snmp2;

import org.snmp4j.smi.VariableBinding;

public class SnmpVarBind {
	private final SnmpOID oid;
	private final SnmpVar var;
	final VariableBinding vb;

	public SnmpVarBind(VariableBinding vb) {
		this.oid = new SnmpOID(vb.getOid());
		this.var = new SnmpVar(vb.getVariable());
		this.vb = vb;
	}

	public SnmpOID getObjectID() {
		return oid;
	}

	public SnmpVar getVariable() {
		return var;
	}

	public String toString() {
		return oid + ": " + var;
	}
}
