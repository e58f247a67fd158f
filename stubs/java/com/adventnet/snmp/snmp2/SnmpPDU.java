// Stand-in for the SNMP library's PDU (com.adventnet.snmp.snmp2.SnmpPDU) for v1/v2c requests sent through SnmpSession.
package com.adventnet.snmp.snmp2;

import java.util.Vector;
import org.snmp4j.PDU;
import org.snmp4j.smi.VariableBinding;

public class SnmpPDU {
	int version;
	UDPProtocolOptions options;
	String community;
	PDU pdu = new PDU();

	public SnmpPDU() {
	}

	SnmpPDU(PDU pdu) {
		this.pdu = pdu;
	}

	/** A response PDU holding the given bindings, for the asynchronous request bean. */
	public static SnmpPDU of(SnmpVarBind[] vbs, int errstat) {
		PDU pdu = new PDU();
		for (SnmpVarBind vb : vbs) {
			pdu.add(vb.vb);
		}
		pdu.setErrorStatus(errstat);
		return new SnmpPDU(pdu);
	}

	/** 0 = v1, 1 = v2c. */
	public void setVersion(int version) {
		this.version = version;
	}

	public void setProtocolOptions(UDPProtocolOptions options) {
		this.options = options;
	}

	public void setCommunity(String community) {
		this.community = community;
	}

	/** The command as its PDU tag byte (-96 = GET). */
	public void setCommand(byte command) {
		pdu.setType(command);
	}

	public void addNull(SnmpOID oid) {
		pdu.add(new VariableBinding(oid.toOID()));
	}

	public int getErrstat() {
		return pdu.getErrorStatus();
	}

	public Vector getVariableBindings() {
		Vector<SnmpVarBind> v = new Vector<>();
		for (VariableBinding vb : pdu.getVariableBindings()) {
			v.add(new SnmpVarBind(vb));
		}
		return v;
	}
}
