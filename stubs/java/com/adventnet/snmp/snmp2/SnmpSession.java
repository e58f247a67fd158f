// Stand-in for the SNMP library's session (com.adventnet.snmp.snmp2.SnmpSession): synchronous v1/v2c send over SNMP4J.
package com.adventnet.snmp.snmp2;

import org.snmp4j.CommunityTarget;
import org.snmp4j.Snmp;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.OctetString;

public class SnmpSession {
	private Snmp snmp;
	private int timeoutMs = 5000;
	private int retries = 0;

	public SnmpSession(SnmpAPI api) {
	}

	public void open() throws SnmpException {
		try {
			snmp = SnmpAPI.snmp();
		} catch (Exception e) {
			throw new SnmpException("Session open failed: " + e.getMessage());
		}
	}

	/** Returns the response PDU, or null when no reply came in time. */
	public SnmpPDU syncSend(SnmpPDU request) throws SnmpException {
		if (snmp == null) {
			throw new SnmpException("Session not open");
		}
		CommunityTarget<org.snmp4j.smi.UdpAddress> target = new CommunityTarget<>(request.options.address, new OctetString(request.community == null ? "public" : request.community));
		target.setVersion(request.version == 0 ? SnmpConstants.version1 : SnmpConstants.version2c);
		target.setTimeout(timeoutMs);
		target.setRetries(retries);
		try {
			ResponseEvent<?> ev = snmp.send(request.pdu, target);
			return ev == null || ev.getResponse() == null ? null : new SnmpPDU(ev.getResponse());
		} catch (Exception e) {
			throw new SnmpException(e.getMessage());
		}
	}

	public void close() {
		snmp = null;
	}
}
