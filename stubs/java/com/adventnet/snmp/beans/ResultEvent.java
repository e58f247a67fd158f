// Stand-in for the SNMP library's result event (com.adventnet.snmp.beans.ResultEvent): the response PDU of an async request.
package com.adventnet.snmp.beans;

public class ResultEvent {
	private final Object response;
	private final boolean success;

	public ResultEvent(Object response, boolean success) {
		this.response = response;
		this.success = success;
	}

	/** A com.adventnet.snmp.snmp2.SnmpPDU, or null on timeout. */
	public Object getResponse() {
		return response;
	}

	public boolean isSuccess() {
		return success;
	}
}
