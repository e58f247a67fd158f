// Stand-in for the SNMP library's UDP address options (com.adventnet.snmp.snmp2.UDPProtocolOptions).
package com.adventnet.snmp.snmp2;

import org.snmp4j.smi.UdpAddress;

public class UDPProtocolOptions {
	final UdpAddress address;

	public UDPProtocolOptions(String host, int port) {
		this.address = new UdpAddress(host + "/" + port);
	}
}
