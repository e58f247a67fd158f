package com.talrazo.probe.network.diagnostics;

import com.talrazo.probe.network.config.CredentialData;
import com.talrazo.probe.network.snmp.SnmpDataFetcher;
import com.adventnet.snmp.snmp2.SnmpVarBind;

import java.util.List;
import java.util.Properties;

import org.json.JSONObject;

/**
 * SNMP get/walk for diagnostics and ad-hoc OID checks. The properties carry the device
 * ("hostName" for v1/v2c, "host" for v3), the port, the credential fields, "sysOID" and
 * "isScalar". The result maps each returned OID to its value, or holds "error" with the reason.
 */
public class DebugInfo
{
	public static JSONObject snmpWalkUtil(Properties prop)
	{
		JSONObject cred = new JSONObject();
		cred.put("credentialType", "1");
		cred.put("readCommunity", prop.getProperty("community", "public"));
		cred.put("port", prop.getProperty("port", "161"));
		return walk(cred, prop.getProperty("hostName"), prop);
	}

	public static JSONObject snmpV3WalkUtil(Properties prop)
	{
		JSONObject cred = new JSONObject();
		cred.put("credentialType", "2");
		cred.put("username", prop.getProperty("userName", ""));
		cred.put("contextname", prop.getProperty("contextName", ""));
		cred.put("authProtocol", prop.getProperty("authProtocol", ""));
		cred.put("authPwd", prop.getProperty("authPassword", ""));
		cred.put("privProtocol", prop.getProperty("privProtocol", ""));
		cred.put("privPwd", prop.getProperty("privPassword", ""));
		cred.put("port", prop.getProperty("port", "161"));
		return walk(cred, prop.getProperty("host"), prop);
	}

	private static JSONObject walk(JSONObject cred, String host, Properties prop)
	{
		JSONObject result = new JSONObject();
		String oid = String.valueOf(prop.get("sysOID")).trim();
		boolean isScalar = Boolean.parseBoolean(String.valueOf(prop.get("isScalar")));
		// targets are cached per host and credential name, so the name is made from the settings
		cred.put("credentialName", "DebugInfo-" + cred.toString().hashCode());
		SnmpDataFetcher fetcher = new SnmpDataFetcher(new CredentialData(cred), host);
		if (!fetcher.hasCredData || fetcher.getTarget() == null)
		{
			return result.put("error", "Device " + host + " does not respond to SNMP with the given credential");
		}
		if (isScalar)
		{
			SnmpVarBind varBind = fetcher.snmpGetPollForOid(oid);
			if (varBind == null || "NULL".equals(varBind.getVariable().toString()))
			{
				return result.put("error", varBind == null ? fetcher.getTarget().getErrorString() : "No such object " + oid);
			}
			return result.put(oid, varBind.getVariable().toString());
		}
		List<SnmpVarBind> rows = fetcher.snmpGetSubtree(oid);
		if (rows == null || rows.isEmpty())
		{
			return result.put("error", fetcher.getTarget().getErrorCode() != 0 ? fetcher.getTarget().getErrorString() : "No rows under " + oid);
		}
		for (SnmpVarBind row : rows)
		{
			result.put(row.getObjectID().toString(), row.getVariable().toString());
		}
		return result;
	}
}
