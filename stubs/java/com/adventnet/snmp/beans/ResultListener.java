// Stand-in for the SNMP library's result listener interface (com.adventnet.snmp.beans.ResultListener).
package com.adventnet.snmp.beans;

public interface ResultListener {
	void setResult(ResultEvent event);

	void setStringResult(String result);

	void setNumericResult(long result);
}
