// Stand-in for the SNMP library's API handle (com.adventnet.snmp.snmp2.SnmpAPI); holds the one SNMP4J
// Snmp instance (UDP transport, USM with the MD5/SHA/SHA-2 and DES/AES protocols) that all requests use.
package com.adventnet.snmp.snmp2;

import java.io.IOException;
import org.snmp4j.Snmp;
import org.snmp4j.mp.MPv3;
import org.snmp4j.security.*;
import org.snmp4j.smi.OctetString;
import org.snmp4j.transport.DefaultUdpTransportMapping;

public class SnmpAPI {
	private static Snmp snmp;

	public static synchronized Snmp snmp() throws IOException {
		if (snmp == null) {
			SecurityProtocols sp = SecurityProtocols.getInstance();
			sp.addAuthenticationProtocol(new AuthMD5());
			sp.addAuthenticationProtocol(new AuthSHA());
			sp.addAuthenticationProtocol(new AuthHMAC192SHA256());
			sp.addAuthenticationProtocol(new AuthHMAC384SHA512());
			sp.addPrivacyProtocol(new PrivDES());
			sp.addPrivacyProtocol(new PrivAES128());
			sp.addPrivacyProtocol(new PrivAES192());
			sp.addPrivacyProtocol(new PrivAES256());
			Snmp s = new Snmp(new DefaultUdpTransportMapping());
			USM usm = new USM(sp, new OctetString(MPv3.createLocalEngineID()), 0);
			SecurityModels.getInstance().addSecurityModel(usm);
			s.getMessageDispatcher().addMessageProcessingModel(new MPv3(usm));
			s.listen();
			snmp = s;
		}
		return snmp;
	}

	public SnmpAPI() {
	}

	/** The shared transport stays open for other users. */
	public void close() {
	}
}
