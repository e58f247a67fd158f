// Stand-in for the SNMP library's asynchronous request bean (com.adventnet.snmp.beans.SnmpRequestServer): the GET is
// sent on its own thread through an SnmpTarget and the reply handed to the listeners.
package com.adventnet.snmp.beans;

import com.adventnet.snmp.snmp2.SnmpPDU;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SnmpRequestServer extends SnmpTarget {
	private final List<ResultListener> listeners = new CopyOnWriteArrayList<>();

	public void addResultListener(ResultListener listener) {
		listeners.add(listener);
	}

	public void sendGetRequestList() {
		new Thread(() -> {
			com.adventnet.snmp.snmp2.SnmpVarBind[] vbs = snmpGetVariableBindings();
			ResultEvent event = new ResultEvent(vbs == null ? null : SnmpPDU.of(vbs, getErrorCode()), vbs != null);
			for (ResultListener l : listeners) {
				l.setResult(event);
			}
		}, "SnmpRequestServer-" + getTargetHost()).start();
	}
}
