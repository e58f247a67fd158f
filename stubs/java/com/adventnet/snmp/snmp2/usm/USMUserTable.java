// Stand-in for the SNMP library's USM user table (com.adventnet.snmp.snmp2.usm.USMUserTable), over SNMP4J's USM.
package com.adventnet.snmp.snmp2.usm;

import com.adventnet.snmp.snmp2.SnmpAPI;
import org.snmp4j.smi.OctetString;

public class USMUserTable {
	/** Removes the user localized to the given engine; true when one was removed. */
	public boolean removeEntry(byte[] userName, byte[] engineID, String address) {
		try {
			return !SnmpAPI.snmp().getUSM().removeAllUsers(new OctetString(userName), new OctetString(engineID)).isEmpty();
		} catch (Exception e) {
			return false;
		}
	}
}
