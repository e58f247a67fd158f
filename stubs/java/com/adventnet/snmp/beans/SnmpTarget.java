// Stand-in for the SNMP library's target bean (com.adventnet.snmp.beans.SnmpTarget): one agent (host, port, version,
// community or v3 user) plus an OID list; GET, GETNEXT and GETBULK are sent through SNMP4J.
package com.adventnet.snmp.beans;

import com.adventnet.snmp.snmp2.SnmpAPI;
import com.adventnet.snmp.snmp2.SnmpEngineTable;
import com.adventnet.snmp.snmp2.SnmpOID;
import com.adventnet.snmp.snmp2.SnmpVarBind;
import com.adventnet.snmp.snmp2.usm.USMUserTable;
import java.util.ArrayList;
import java.util.List;
import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.ScopedPDU;
import org.snmp4j.Snmp;
import org.snmp4j.Target;
import org.snmp4j.UserTarget;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.security.*;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.VariableBinding;

public class SnmpTarget {
	private String host = "localhost";
	private int port = 161;
	private int timeout = 5;
	private int retries = 0;
	private int version = 0;
	private String community = "public";
	private String writeCommunity = "private";
	private String contextName = "";
	private String principal = "";
	private byte securityLevel = 0;
	private int authProtocol = 0;
	private int privProtocol = 0;
	private String authPassword = "";
	private String privPassword = "";
	private int maxRepetitions = 50;
	private final List<String> oids = new ArrayList<>();
	private int errorCode = 0;
	private String errorString = "";

	public void setTargetHost(String host) { this.host = host; }
	public String getTargetHost() { return host; }
	public void setTargetPort(int port) { this.port = port; }
	public int getTargetPort() { return port; }
	/** Seconds. */
	public void setTimeout(int timeout) { this.timeout = timeout; }
	public int getTimeout() { return timeout; }
	public void setRetries(int retries) { this.retries = retries; }
	public int getRetries() { return retries; }
	/** 0 = v1, 1 = v2c, 3 = v3. */
	public void setSnmpVersion(int version) { this.version = version; }
	public int getSnmpVersion() { return version; }
	public void setCommunity(String community) { this.community = community; }
	public String getCommunity() { return community; }
	public void setWriteCommunity(String writeCommunity) { this.writeCommunity = writeCommunity; }
	public void setContextName(String contextName) { this.contextName = contextName; }
	public String getContextName() { return contextName; }
	public void setPrincipal(String principal) { this.principal = principal; }
	public String getPrincipal() { return principal; }
	/** 0 noAuthNoPriv, 1 authNoPriv, 3 authPriv. */
	public void setSecurityLevel(byte securityLevel) { this.securityLevel = securityLevel; }
	public byte getSecurityLevel() { return securityLevel; }
	/** 21 MD5, 22 SHA, 23 SHA-256, 24 SHA-512. */
	public void setAuthProtocol(int authProtocol) { this.authProtocol = authProtocol; }
	public int getAuthProtocol() { return authProtocol; }
	/** 50 DES, 49 AES-128, 48 AES-192, 47 AES-256. */
	public void setPrivProtocol(int privProtocol) { this.privProtocol = privProtocol; }
	public int getPrivProtocol() { return privProtocol; }
	public void setAuthPassword(String authPassword) { this.authPassword = authPassword; }
	public String getAuthPassword() { return authPassword; }
	public void setPrivPassword(String privPassword) { this.privPassword = privPassword; }
	public String getPrivPassword() { return privPassword; }
	public void setMaxRepetitions(int maxRepetitions) { this.maxRepetitions = maxRepetitions; }
	public int getErrorCode() { return errorCode; }
	public String getErrorString() { return errorString; }

	/** Replaces the OID list with one OID; null clears it. */
	public void setObjectID(String oid) {
		oids.clear();
		if (oid != null) {
			oids.add(oid);
		}
	}

	public void addObjectID(String oid) {
		oids.add(oid);
	}

	/** Null entries are skipped. */
	public void setObjectIDList(String[] list) {
		oids.clear();
		for (String oid : list) {
			if (oid != null) {
				oids.add(oid);
			}
		}
	}

	public static boolean isInSubTree(SnmpOID root, SnmpOID oid) {
		return root != null && oid != null && oid.toOID().size() > root.toOID().size() && oid.toOID().startsWith(root.toOID());
	}

	public SnmpEngineTable getSnmpEngineTable() {
		return SnmpEngineTable.getInstance();
	}

	public USMUserTable getUSMTable() {
		return new USMUserTable();
	}

	/** Discovers the agent's engine id and adds the USM user localized to it: 1 created, -3 already present, -1 agent unreachable, -2 error. */
	public int create_v3_tables() {
		try {
			Snmp snmp = SnmpAPI.snmp();
			UdpAddress address = new UdpAddress(host + "/" + port);
			byte[] engineID = snmp.discoverAuthoritativeEngineID(address, timeout * 1000L);
			if (engineID == null) {
				errorCode = -1;
				errorString = "Request Timed Out to " + host + ":" + port + " (engine discovery)";
				return -1;
			}
			getSnmpEngineTable().addEntry(host, port, engineID);
			OctetString user = new OctetString(principal);
			UsmUser existing = snmp.getUSM().getUserTable().getUser(new OctetString(engineID), user) == null ? null : snmp.getUSM().getUserTable().getUser(new OctetString(engineID), user).getUsmUser();
			UsmUser usmUser = new UsmUser(user, authOid(), securityLevel == 0 ? null : new OctetString(authPassword), privOid(), securityLevel == 3 ? new OctetString(privPassword) : null);
			if (existing != null && existing.toString().equals(usmUser.toString())) {
				return -3;
			}
			snmp.getUSM().addUser(user, new OctetString(engineID), usmUser);
			return 1;
		} catch (Exception e) {
			errorCode = -2;
			errorString = String.valueOf(e);
			return -2;
		}
	}

	private OID authOid() {
		if (securityLevel == 0) return null;
		switch (authProtocol) {
			case 21: return AuthMD5.ID;
			case 22: return AuthSHA.ID;
			case 23: return AuthHMAC192SHA256.ID;
			case 24: return AuthHMAC384SHA512.ID;
			default: return null;
		}
	}

	private OID privOid() {
		if (securityLevel != 3) return null;
		switch (privProtocol) {
			case 50: return PrivDES.ID;
			case 49: return PrivAES128.ID;
			case 48: return PrivAES192.ID;
			case 47: return PrivAES256.ID;
			default: return null;
		}
	}

	/** Sends one request for the current OID list; the reply's bindings, or null on timeout or error-status. */
	private List<VariableBinding> send(int type) {
		errorCode = 0;
		errorString = "";
		try {
			Snmp snmp = SnmpAPI.snmp();
			UdpAddress address = new UdpAddress(host + "/" + port);
			Target<UdpAddress> target;
			PDU pdu;
			if (version == 3) {
				UserTarget<UdpAddress> ut = new UserTarget<>(address, new OctetString(principal), SnmpEngineTable.getInstance().getEntry(host, port) == null ? new byte[0] : SnmpEngineTable.getInstance().getEntry(host, port).getEngineID());
				ut.setSecurityLevel(securityLevel == 3 ? SecurityLevel.AUTH_PRIV : securityLevel == 1 ? SecurityLevel.AUTH_NOPRIV : SecurityLevel.NOAUTH_NOPRIV);
				ut.setSecurityModel(SecurityModel.SECURITY_MODEL_USM);
				target = ut;
				ScopedPDU spdu = new ScopedPDU();
				spdu.setContextName(new OctetString(contextName == null ? "" : contextName));
				pdu = spdu;
			} else {
				target = new CommunityTarget<>(address, new OctetString(community == null ? "" : community));
				pdu = new PDU();
			}
			target.setVersion(version == 3 ? SnmpConstants.version3 : version == 1 ? SnmpConstants.version2c : SnmpConstants.version1);
			target.setTimeout(timeout * 1000L);
			target.setRetries(retries);
			pdu.setType(type);
			for (String oid : oids) {
				pdu.add(new VariableBinding(new SnmpOID(oid).toOID()));
			}
			if (type == PDU.GETBULK) {
				pdu.setNonRepeaters(0);
				pdu.setMaxRepetitions(maxRepetitions);
			}
			ResponseEvent<UdpAddress> ev = snmp.send(pdu, target);
			PDU resp = ev == null ? null : ev.getResponse();
			if (resp == null) {
				errorCode = -1;
				errorString = "Request Timed Out to " + host + ":" + port;
				return null;
			}
			if (resp.getType() == PDU.REPORT) {
				errorCode = -4;
				errorString = "Report PDU received: " + resp.getVariableBindings();
				return null;
			}
			if (resp.getErrorStatus() != 0) {
				errorCode = resp.getErrorStatus();
				errorString = resp.getErrorStatusText() + " (index " + resp.getErrorIndex() + ")";
				return null;
			}
			return new ArrayList<>(resp.getVariableBindings());
		} catch (Exception e) {
			errorCode = -2;
			errorString = String.valueOf(e);
			return null;
		}
	}

	private SnmpVarBind[] toVarBinds(List<VariableBinding> vbs) {
		if (vbs == null) {
			return null;
		}
		SnmpVarBind[] res = new SnmpVarBind[vbs.size()];
		for (int i = 0; i < res.length; i++) {
			res[i] = new SnmpVarBind(vbs.get(i));
		}
		return res;
	}

	/** The values of a GET in request order, or null on failure. */
	public String[] snmpGetList() {
		SnmpVarBind[] vbs = snmpGetVariableBindings();
		if (vbs == null) {
			return null;
		}
		String[] res = new String[vbs.length];
		for (int i = 0; i < vbs.length; i++) {
			res[i] = vbs[i].getVariable().toString();
		}
		return res;
	}

	public SnmpVarBind[] snmpGetVariableBindings() {
		return toVarBinds(send(PDU.GET));
	}

	public SnmpVarBind[] snmpGetNextVariableBindings() {
		return toVarBinds(send(PDU.GETNEXT));
	}

	/** GET of the first OID in the list. */
	public SnmpVarBind snmpGetVariableBinding() {
		SnmpVarBind[] vbs = first(PDU.GET);
		return vbs == null || vbs.length == 0 ? null : vbs[0];
	}

	/** GETNEXT of the first OID in the list. */
	public SnmpVarBind snmpGetNextVariableBinding() {
		SnmpVarBind[] vbs = first(PDU.GETNEXT);
		return vbs == null || vbs.length == 0 ? null : vbs[0];
	}

	private SnmpVarBind[] first(int type) {
		if (oids.size() <= 1) {
			return toVarBinds(send(type));
		}
		List<String> all = new ArrayList<>(oids);
		try {
			oids.clear();
			oids.add(all.get(0));
			return toVarBinds(send(type));
		} finally {
			oids.clear();
			oids.addAll(all);
		}
	}

	/** GETBULK (nonRepeaters 0) over the OID list: result[requested OID][repetition]. */
	public SnmpVarBind[][] snmpGetBulkVariableBindings() {
		SnmpVarBind[] vbs = toVarBinds(send(PDU.GETBULK));
		if (vbs == null || oids.isEmpty()) {
			return null;
		}
		int cols = oids.size();
		int rows = vbs.length / cols;
		SnmpVarBind[][] res = new SnmpVarBind[cols][rows];
		for (int r = 0; r < rows; r++) {
			for (int c = 0; c < cols; c++) {
				res[c][r] = vbs[r * cols + c];
			}
		}
		return res;
	}
}
