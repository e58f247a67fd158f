/*
 * Wraps one SNMP agent, identified by an IP address and a credential record, behind an SnmpTarget
 * and offers GET, GETNEXT, GETBULK and subtree-walk helpers over it. Construction resolves the
 * credential; then setTargetConfig either reuses a target from SnmpTargetUtil or builds one.
 * Building one means configuring v3 security or probing whether the agent answers v2c or v1, and
 * clearing hasCredData when that setup fails. Each poll method writes its OIDs onto the target
 * field just before sending, so a request sees only the OID list and repetition count set right
 * before it. Subtree walks choose GETNEXT or GETBULK from the target's version and stop once
 * returned OIDs leave the requested column, while poll failures are logged through SnmpLogger and
 * returned as null or empty results.
 */
package com.talrazo.probe.network.snmp;

import com.adventnet.snmp.beans.SnmpTarget;
import com.adventnet.snmp.snmp2.SnmpAPI;
import com.adventnet.snmp.snmp2.SnmpException;
import com.adventnet.snmp.snmp2.SnmpOID;
import com.adventnet.snmp.snmp2.SnmpPDU;
import com.adventnet.snmp.snmp2.SnmpSession;
import com.adventnet.snmp.snmp2.SnmpVarBind;
import com.adventnet.snmp.snmp2.UDPProtocolOptions;
import com.talrazo.probe.network.config.CredentialData;
import com.talrazo.probe.network.config.NetworkAsmDeviceConfig;
import com.talrazo.probe.network.config.NetworkAsmModuleConfig;
import com.talrazo.probe.network.startup.NetworkObjectHolder;
import com.talrazo.probe.network.statuspoll.interfaces.InterfaceStatusPollUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public class SnmpDataFetcher {


    public static final String LOGPREFIX = "[SnmpDataFetcher] ";

    /**
     * Null when no credential was supplied or found; in that case target is also null and
     * hasCredData is false.
     */
    private final CredentialData credData;
    private final String ipAddress;

    /**
     * Either an instance returned by SnmpTargetUtil.getTargetInstance, left unchanged, or one
     * built in setTargetConfig; every poll method overwrites its object IDs before sending.
     */
    public SnmpTarget target;

    /**
     * Used inside a regex character class by getIndexFromOid, since a bare "." would match any
     * character in split.
     */
    public static final String OID_DELIMITER = ".";


    /**
     * Starts true whenever credData is present and is cleared later if v3 user creation fails or
     * the v1/v2c probe gets no answer.
     */
    public boolean hasCredData = false;


    /**
     * Builds the target only when both credData and ipAddress are non-null; with a null ipAddress,
     * hasCredData is still true while target stays null.
     */
    public SnmpDataFetcher (CredentialData credData, String ipAddress) {
        this.credData = credData;
        this.ipAddress = ipAddress;
        if(this.credData == null) {
        	writeInDebugLog("SnmpDataFetcher constructor called with null credData for ipAddress::"+this.ipAddress);
        	target = null;
        	hasCredData = false;
        }else {
        	 hasCredData = true;
        	 writeInDebugLog("SnmpDataFetcher constructor called with ipAddress::"+this.ipAddress+" with hasCredData::"+hasCredData);
        	 if (credData != null && ipAddress != null) {
                 setTargetConfig();
             }
        }
    }

    /**
     * Resolves the credential by the device's credential name from NetworkAsmModuleConfig's map;
     * an unknown name gives null and the same no-target state as the other constructor.
     * deviceConfig itself must be non-null or the first line throws.
     */
    public SnmpDataFetcher (NetworkAsmDeviceConfig deviceConfig) {
        this.credData = NetworkAsmModuleConfig.getCredentialsObjectMap().getOrDefault(deviceConfig.getCredential(), null);
        this.ipAddress = deviceConfig.getDeviceIp();
        if(this.credData == null) {
        	writeInDebugLog(this.ipAddress+" SnmpDataFetcher constructor called where credData not present for ipAddress::"+this.ipAddress);
        	target = null;
        	hasCredData = false;
        }else {
        	hasCredData = true;
        	writeInDebugLog(this.ipAddress+" SnmpDataFetcher constructor called with deviceConfig::"+deviceConfig+" with hasCredData::"+hasCredData);
        	if (credData != null && ipAddress != null) {
                setTargetConfig();
            }
        }
    }

    public String getIpAddress() {
        return ipAddress;
    }


    public SnmpTarget getTarget() {
        return target;
    }


    /**
     * On a cache hit the existing target is returned untouched, so none of the settings below are
     * applied. On a miss a new target is configured and, if setup succeeded, stored back through
     * SnmpTargetUtil. The return value is ignored by both constructors, which read the field
     * instead.
     */
    private SnmpTarget setTargetConfig() {
        this.target = SnmpTargetUtil.getTargetInstance(ipAddress, credData.getCredentialName());
        if(this.target == null) {
            writeInDebugLog(this.ipAddress +" setTargetConfig Target Instance is null, creating new target instance for ipAddress::"+ipAddress);
            this.target = new SnmpTarget();
            this.target.setTargetHost(ipAddress);
            this.target.setTargetPort(credData.getPort());
            this.target.setTimeout(credData.getTimeout());
            // No retries, so a single unanswered request fails after one timeout of
            // credData.getTimeout().
            this.target.setRetries(0);
            // Credential type 2 is configured as SNMPv3 and type 1 as community-based; any other
            // type keeps only host, port and timeout and is still cached.
            if (credData.getCredentialType() == 2) {
                this.target.setSnmpVersion(3);
                this.target.setContextName(credData.getContextName());
                this.target.setPrincipal(credData.getUsername());
                this.target.setSecurityLevel(credData.getsecLevel());
                // Security levels 1 and 3 carry authentication settings, and only level 3 also
                // carries privacy settings.
                if (credData.getsecLevel() == 3 || credData.getsecLevel() == 1) {
                    this.target.setAuthProtocol(credData.getAuthProtocol());
                    this.target.setAuthPassword(credData.getAuthPwd());
                }
                if (credData.getsecLevel() == 3) {
                    this.target.setPrivProtocol(credData.getPrivProtocol());
                    this.target.setPrivPassword(credData.getPrivPwd());
                }
                // Codes 1 and -3 are both accepted as a usable v3 user. Any other code clears
                // hasCredData and returns null before caching, though the newly built target
                // remains in the field.
                int returnCode = this.target.create_v3_tables();
                if (returnCode == 1) {
                	writeInDebugLog(this.ipAddress +" setTargetConfig Snmp v3 user created for snmpTarget successfully");
                } else if(returnCode == -3) {
                	writeInDebugLog(this.ipAddress +" setTargetConfig Snmp v3 user already present for snmpTarget");
                } else {
                	writeInDebugLog(this.ipAddress +" setTargetConfig Snmp v3 user creation failed for SnmpTarget with error code "+returnCode);
                    writeInLog("Snmp v3 user creation failed for SnmpTarget with error code "+returnCode);
                    hasCredData = false;
                    return null;
                }
            }
            else if (credData.getCredentialType() == 1) {
                // The write community is set only when present, so a target built here keeps no
                // write community when credData has none.
                this.target.setCommunity(credData.getReadCommunity());
                if (credData.getWriteCommunity() != null) {
                    this.target.setWriteCommunity(credData.getWriteCommunity());
                }
                // Decides v2c or v1 by a live request to the agent and may clear hasCredData if
                // neither answers.
                setSnmpVersion(this.target);
            }

            // Only a target whose setup did not clear hasCredData reaches the cache, so a failed
            // probe is not stored.
            if (hasCredData) {
                SnmpTargetUtil.setTargetInstance(this.target.getTargetHost()+"$&#%&@%@"+ credData.getCredentialName(), this.target);
            } else {
                writeInDebugLog(this.ipAddress +" setTargetConfig Credential data is not proper or device not reachable for ipAddress::"+ipAddress);
                writeInLog(this.ipAddress+" setTargetConfig Credential data is not proper for or device not reachable ipAddress::"+ipAddress);
            }
        } else {
        	writeInDebugLog(this.ipAddress + " setTargetConfig Target Instance is not null, using existing target instance for ipAddress::"+ipAddress);
        }
        return this.target;
    }

    /**
     * Sends one GET for sysObjectID with its own session, first as version value 1 (logged as v2c)
     * and then as 0 (logged as v1). The first version that gets any response is written to the
     * target. When neither answers, or the session cannot open, the finally block clears
     * hasCredData; the session and API are then closed whatever the outcome.
     */
    private void setSnmpVersion(SnmpTarget target) {
        SnmpAPI api = null;
        SnmpSession session =null;
        boolean isVersionSet = false;
        try {
            api = new SnmpAPI();
            session = new SnmpSession(api);
            try {
                // A failed open is retried once before giving up.
                session.open();
            } catch (SnmpException snmpEx) {
                writeInLog("Exception occurred in opening session in try [1]."+snmpEx);
                try {
                    session.open();
                } catch (Exception e) {
                    writeInLog("Exception occurred in opening session in try [2]."+e);
                    // Version 0 is set here, but the return still runs the finally block, where
                    // isVersionSet is false, so hasCredData is cleared as well.
                    target.setSnmpVersion(0);
                    return;
                }
            }
            // Probe with a v2c request first, then fall back to v1
            SnmpPDU pdu = new SnmpPDU();
            pdu.setVersion(1);
            pdu.setProtocolOptions(new UDPProtocolOptions(target.getTargetHost(), target.getTargetPort()));
            pdu.setCommunity(target.getCommunity());
            pdu.setCommand((byte) -96); // snmp get request
            pdu.addNull(new SnmpOID(".1.3.6.1.2.1.1.2.0")); // sysObjectId Oid
            SnmpPDU result = null ;
            try {
                result = session.syncSend(pdu);
            } catch (SnmpException snmpEx) {
                writeInLog("Exception occurred during session sync for version 2/1 check"+snmpEx);
            }
            if (result != null) {
                isVersionSet = true;
                target.setSnmpVersion(1);
                writeInDebugLog(this.ipAddress+" setSnmpVersion Snmp version is set to version 2c for ipAddress::"+ipAddress);
            } else {
                // Reuses the same PDU with only the version lowered, so the community, destination
                // and requested OID stay the same.
                pdu.setVersion(0);
                result = null;
                try {
                    result = session.syncSend(pdu);
                } catch (SnmpException snmpEx) {
                    writeInLog("Exception occurred during session sync for version 1 check"+snmpEx);

                }
                if (result != null) {
                    isVersionSet = true;
                    target.setSnmpVersion(0);
                    writeInDebugLog(this.ipAddress+" setSnmpVersion Snmp version is set to version 1 for ipAddress::"+ipAddress);
                } else {
                    writeInLog("SNMP version is not set, try testing credential for ip: " + ipAddress);
                    hasCredData = false;
                }
            }
        } catch (Exception e) {
            writeInLog("Exception occurred in setSnmpVersion "+e);
        } finally {
            // Covers every path that did not get a response, including exceptions caught above, so
            // hasCredData ends false exactly when no version was confirmed.
            if(!isVersionSet) {
                writeInLog("Snmp version is not set, try testing credential");
                hasCredData = false;
            }
            try {
                if(session != null) {
                    session.close();
                }
                if (api != null) {
                    api.close();
                }
            } catch (Exception e1) {
                writeInLog("Exception occurred in finally block while closing snmp api or session of setSnmpVersion "+e1);
            }
        }
    }

    /**
     * Overwrites the target's community strings; target must be non-null, so this works only after
     * a target exists.
     */
    public void setPublicCredential() {
        this.target.setCommunity("public");
        this.target.setWriteCommunity("private");
    }


    /**
     * Clears the target's OID list with setObjectID(null) before adding each OID, so no OIDs from
     * an earlier call are sent. Any exception is logged and yields null.
     */
    public String[] snmpGetPollForArray (String[] oids) {
        String[] result = null;
        try {
            this.target.setObjectID(null);
            for (String oid : oids) {
                this.target.addObjectID(oid);
            }
            result = this.target.snmpGetList();
            writeInDebugLog(this.ipAddress +" snmpGetPollForArray Result for the Target set with oids::"+ Arrays.toString(oids) + " is::"+ Arrays.toString(result));
        } catch (Exception e) {
            writeInLog("Exception occurred in snmpGetPollForArray "+e);
        }
        return result;
    }
    
    /**
     * Same request as snmpGetPollForArray but returns the variable bindings, which keep each OID
     * with its value; null on any exception.
     */
    public SnmpVarBind[] snmpGetPollForArrayAsVarBind (String[] oids) {
        SnmpVarBind[] result = null;
        try {
            this.target.setObjectID(null);
            for (String oid : oids) {
                this.target.addObjectID(oid);
            }
            result = this.target.snmpGetVariableBindings();
            writeInDebugLog(this.ipAddress +" snmpGetPollForArray Result for the Target set with oids::"+ Arrays.toString(oids) + " is::"+ Arrays.toString(result));
        } catch (Exception e) {
            writeInLog("Exception occurred in snmpGetPollForArray "+e);
        }
        return result;
    }


    /**
     * The max-repetitions value set here stays on the target, and snmpGetSubtreeUsingGetBulk
     * relies on it for its follow-up requests. The outer array is indexed per requested OID, as
     * snmpGetSubtreeUsingGetBulk reads response[0] for its single OID.
     */
    public SnmpVarBind[][] snmpBulkPollForArray(String[] oids, int maxRep) {
        SnmpVarBind[][] resonse = null;
        try {
            this.target.setObjectIDList(oids);
            this.target.setMaxRepetitions(maxRep);
            resonse = this.target.snmpGetBulkVariableBindings();
            writeInDebugLog(this.ipAddress +" SnmpBulkPollForArray Result for the Target set with oids::"+ Arrays.toString(oids)+"  and max repition::"+maxRep+" is::"+ InterfaceStatusPollUtil.toStringForVarBind(resonse));
        } catch (Exception e) {
            writeInLog("Exception occurred in SnmpBulkPollForArray "+ e);
        }
        return resonse;
    }

    /**
     * Returns the last numeric arc of an OID, e.g. ".1.3.6.1.2.1.2.2.1.1.5" gives 5. With
     * isProperCheck it GETs the OID and parses the OID the agent echoes back; if that GET fails it
     * falls back to parsing the input and logs it as invalid. A non-numeric last arc throws
     * NumberFormatException, which is not caught here.
     */
    public int getIndexFromOid(String oid, boolean isProperCheck) {
        int index = -1;
        if(isProperCheck) {
            SnmpVarBind obj = this.snmpGetPollForOid(oid);
            if (obj != null) {
                // Split drops trailing empty strings, so an OID ending in "." still yields its
                // last numeric arc.
                index = Integer.parseInt(obj.getObjectID().toString().split("[" + OID_DELIMITER + "]")
                        [obj.getObjectID().toString().split("[" + OID_DELIMITER + "]").length - 1]);
                writeInDebugLog(this.ipAddress +" getIndexFromOid index for oid::"+obj.getObjectID().toString()+" is ["+index+"]");
                return index;
            }
            else {
                index =  Integer.parseInt(oid.split("[" + OID_DELIMITER + "]")[oid.split("[" + OID_DELIMITER + "]").length - 1]);
                writeInLog( "Invalid oid sent to getIndexFromOid oid::"+oid);
                return index;
            }
        }
        else{
            index = Integer.parseInt(oid.split("[" + OID_DELIMITER + "]")[oid.split("[" + OID_DELIMITER + "]").length - 1]);
            writeInDebugLog(this.ipAddress +" getIndexFromOid index for oid::"+oid+" is ["+index+"]");
            return index;
        }
    }

    /**
     * Walks maxRep rows across several columns at once. Each successful response's OIDs become the
     * next request, e.g. two column OIDs with maxRep 3 and type 0 return rows .1, .2 and .3 of
     * both columns. Type 1 first GETs the given OIDs themselves, then continues with GETNEXT. A
     * null response leaves lastResponse unchanged, so the next cycle repeats the same request.
     * With maxRep 0 the loop never runs and null is returned.
     */
    public SnmpVarBind[][] snmpGetPollForOidWIthCount(String[] oids, int maxRep, int type) {
        try {
        	
            boolean isFirstCycle = true;
            String[] lastResponse = oids;
            writeInDebugLog(this.ipAddress +" snmpGetPollForOidWIthCount called with oid::"+ Arrays.toString(oids)+" maxRep::"+maxRep+" type::"+type);
            List<SnmpVarBind[]> result = new ArrayList<>();
            SnmpVarBind[] temp = new SnmpVarBind[oids.length];
            for (int i = 0; i < maxRep; i++) {
                this.target.setObjectIDList(lastResponse);
                // On the first cycle a type other than 0 or 1 sends nothing, leaving temp as an
                // array of nulls that is then added as a row.
                if(type == 0 || !isFirstCycle) {
                    temp = this.target.snmpGetNextVariableBindings();
                } else {
                    if (type == 1) {
                        temp = this.target.snmpGetVariableBindings();
                    }
                }
                // With a single repetition only the first two bindings of the first response are
                // returned, as one row.
                if (maxRep == 1 ) {
                    if(temp == null) {
                    	writeInDebugLog(this.ipAddress +" snmpGetPollForOidWIthCount temp is null and maxRep is 1 so returning null");
                        return null;
                    }
                    else{
                    	writeInDebugLog(this.ipAddress +" snmpGetPollForOidWIthCount temp is not null and maxRep is 1 so returning::"+InterfaceStatusPollUtil.toStringForVarBind(new SnmpVarBind[][]{{temp[0], temp[1]}}));
                        return new SnmpVarBind[][]{{temp[0], temp[1]}};
                    }
                }
                if (temp != null) {
                	writeInDebugLog(this.ipAddress +" snmpGetPollForOidWIthCount response::"+ Arrays.toString(temp));
                    result.add(temp);
                    // Rebuilt per row so the next GETNEXT starts from exactly the OIDs just
                    // returned, in the same column order as oids.
                    lastResponse = new String[oids.length];
                    for (int j = 0; j < oids.length; j++) {
                        lastResponse[j] = ""+temp[j].getObjectID();
                    }
                    writeInDebugLog(this.ipAddress +" snmpGetPollForOidWIthCount setting lastResponse for next iteration with oids::"+ Arrays.toString(lastResponse));
                }
                isFirstCycle = false;
            }
            
            writeInDebugLog(this.ipAddress +" snmpGetPollForOidWIthCount returning result::"+InterfaceStatusPollUtil.toStringForVarBind(result.toArray(new  SnmpVarBind[result.size()][]))+"");
            // Null rather than an empty array tells callers that no cycle got a response.
            if (result.isEmpty()) {
            	writeInDebugLog(this.ipAddress +" snmpGetPollForOidWIthCount result is empty so returning null");
                return null;
            }
            return result.toArray(new SnmpVarBind[result.size()][]);
        } catch (Exception e) {
            writeInLog("Exception occurred in snmpGetPollForOidWIthCount "+e);
        }
        return null;
    }

    /**
     * Single GET; null on exception, which getIndexFromOid treats as an invalid OID.
     */
    public SnmpVarBind snmpGetPollForOid(String oid) {

        try {
            this.target.setObjectID(oid);
            return this.target.snmpGetVariableBinding();
        } catch (Exception e) {
            writeInLog("Exception occurred in SnmpGetPollForOid "+e);

        }
        return null;
    }

    /**
     * Single GETNEXT; null on exception. isColumnOid uses it to see what follows an OID.
     */
    public SnmpVarBind snmpGetNextPollForOid(String oid) {
        try {
            this.target.setObjectID(oid);
            return this.target.snmpGetNextVariableBinding();
        } catch (Exception e) {
            writeInLog("Exception occurred in SnmpGetPollForOid "+e);
        }
        return null;
    }

    /**
     * Null is returned only when this method itself throws, such as on a null target or a binding
     * with a null variable while building the log text; an empty list means the walk found nothing
     * in the subtree. Both helpers catch their own exceptions and return what they collected so
     * far.
     */
    public List<SnmpVarBind> snmpGetSubtree(String columnOid) {
        List<SnmpVarBind> varBindList = new ArrayList<>();
        try {
            // SNMP v1 has no GETBULK, so walk with GETNEXT
            if(this.target.getSnmpVersion() == 0) {
                varBindList = snmpGetSubtreeUsingGetNext(columnOid);
            } else {
                varBindList = snmpGetSubtreeUsingGetBulk(columnOid, NetworkObjectHolder.maxRepetitionCount);
            }

            writeInDebugLog(this.ipAddress +" snmpGetSubtree Oid::"+columnOid+" response : "+ varBindList.stream().map(vb -> vb.getObjectID() + "=" + vb.getVariable().toString()).collect(Collectors.joining(", ")));

            if(varBindList.isEmpty()) {
                writeInLog(this.ipAddress +" snmpGetSubtree Oid::"+columnOid+" is not a valid column oid");
                writeInDebugLog(this.ipAddress +" snmpGetSubtree Oid::"+columnOid+" is not a valid column oid");
            }
            return varBindList;
        } catch (Exception e) {
            writeInLog("Exception occurred in snmpGetSubtree for columnOid : " +( columnOid == null ? "null" : columnOid) + e);
        }
        return null;
    }




    /**
     * True when the OID text is already in the exact form SnmpOID prints it in and the agent's
     * next OID lies under it, i.e. the column has at least one row. A padded input is trimmed
     * first, so " .1.3 " is compared as ".1.3".
     */
    public boolean isColumnOid(String oid) {
        try {
            oid = oid.trim();
            SnmpVarBind varBind = snmpGetNextPollForOid(oid);
            SnmpOID snmpOID = new SnmpOID(oid);
            if(varBind != null && snmpOID.toString().equals(oid) && varBind.getObjectID() != null) {
                SnmpOID nextOid = varBind.getObjectID();
                if(SnmpTarget.isInSubTree(snmpOID, nextOid)){
                    return true;
                }
                else {
                    writeInLog(this.ipAddress +" isColumnOid Oid::"+oid+" initial response is out of subtree");
                    writeInDebugLog(this.ipAddress +" isColumnOid Oid::"+oid+" initial response is out of subtree");
                }
            } else {
                writeInDebugLog(this.ipAddress +" isColumnOid Oid::"+oid+" is not a valid column oid");
            }
        } catch (Exception e) {
            writeInLog("Exception occurred in isColumnOid "+e);
        }
        return false;
    }

    /**
     * Repeats GETNEXT from each returned OID until a response falls outside columnOid's subtree. A
     * null response mid-walk returns the rows gathered so far; an initial error code or null gives
     * an empty list.
     */
    public List<SnmpVarBind> snmpGetSubtreeUsingGetNext(String columnOid) {
        List<SnmpVarBind> varBindList = new ArrayList<>();
        try {
            writeInDebugLog(this.ipAddress +" snmpGetSubtreeUsingGetNext called for columnOid::"+columnOid);
            this.target.setObjectID(columnOid);
            SnmpVarBind response = this.target.snmpGetNextVariableBinding();
            // Only the first response is checked against the target's error code; later steps stop
            // only on null or on leaving the subtree.
            if(response != null && target.getErrorCode() == 0) {
                if(SnmpTarget.isInSubTree(new SnmpOID(columnOid), response.getObjectID())) {
                    do {
                        varBindList.add(response);
                        String responseOid = response.getObjectID().toString();
                        this.target.setObjectID(responseOid);
                        response = this.target.snmpGetNextVariableBinding();
                        if(response == null ) {
                            writeInDebugLog(this.ipAddress +" snmpGetSubtreeUsingGetNext response is null, breaking the loop for columnOid::"+columnOid +" for OID ::"+responseOid);
                            return varBindList;
                        }
                    } while (SnmpTarget.isInSubTree(new SnmpOID(columnOid), response.getObjectID()));
                } else {
                    writeInDebugLog(this.ipAddress +" snmpGetSubtreeUsingGetNext initial response oid::"+response.getObjectID().toString()+" is out of subtree for columnOid::"+columnOid);
                }
            }
            else {
                writeInDebugLog(this.ipAddress +" snmpGetSubtreeUsingGetNext response is null or errorCode is not zero for columnOid::"+columnOid +", Error code :"+ target.getErrorCode());
            }
        } catch (Exception e) {
            writeInLog("Exception occurred in snmpGetSubtreeUsingGetNext "+e);
        }
        return varBindList;
    }

    /**
     * Collects whole GETBULK blocks while the last OID of a block stays inside the column, then
     * keeps only the leading in-subtree bindings of the final block. For example, a 25-row column
     * with maxRepetition 10 adds rows 1-10 and 11-20 in the loop; the third block holds rows 21-25
     * plus five outside OIDs, ends the loop, and the filter below adds 21-25. A 3-row column skips
     * the loop and is filled by the filter alone.
     */
    public List<SnmpVarBind> snmpGetSubtreeUsingGetBulk(String columnOid,int maxRepetition) {
        List<SnmpVarBind> varBindList = new ArrayList<>();
        try{
            // This first call sets both the OID list and the max-repetition count on the target;
            // later requests in the loop change only the OID.
            SnmpVarBind[][] response = this.snmpBulkPollForArray(new String[]{columnOid}, maxRepetition);
            writeInDebugLog(this.ipAddress +" snmpGetSubtreeUsingGetBulk snmpBulkPollForArray response : "+ InterfaceStatusPollUtil.toStringForVarBind(response) +", with maxRep : "+maxRepetition);
            if(response != null && response.length > 0 && response[0].length > 0  && target.getErrorCode() == 0){
                SnmpOID lastOid = response[0][response[0].length - 1].getObjectID();
                writeInDebugLog(this.ipAddress +" getInterfaceIndexes snmpBulkPollForArray oid for next poll : "+ lastOid);
                if(SnmpTarget.isInSubTree(new SnmpOID(columnOid), lastOid)){
                    do{
                        for(SnmpVarBind varBind : response[0]){
                            varBindList.add(varBind);
                        }
                        // Continues from the last OID received, reusing the repetition count left
                        // on the target by snmpBulkPollForArray.
                        this.target.setObjectID(lastOid.toString());
                        response = this.target.snmpGetBulkVariableBindings();
                        // On a null response the filter below is skipped. On an error the last OID
                        // is still inside the subtree, so the filter is skipped as well and only
                        // complete blocks are returned.
                        if(response == null || target.getErrorCode() != 0){
                            writeInDebugLog(this.ipAddress +" snmpGetSubtreeUsingGetBulk snmpBulkPollForArray response is null or errorCode is not zero for next poll with oid : "+lastOid +", Error code :"+ target.getErrorCode());
                            break;
                        }
                        lastOid = response[0][response[0].length - 1].getObjectID();
                        writeInDebugLog(this.ipAddress +" snmpGetSubtreeUsingGetBulk snmpBulkPollForArray oid for next poll : "+ lastOid);
                    } while (SnmpTarget.isInSubTree(new SnmpOID(columnOid), lastOid));
                }
                // Runs only when the last response went past the column's end, whether that
                // happened on the first block or inside the loop.
                if(!SnmpTarget.isInSubTree(new SnmpOID(columnOid), lastOid) && response != null &&
                        response.length > 0 && response[0].length > 0){
                    writeInDebugLog(this.ipAddress +" snmpGetSubtreeUsingGetBulk snmpBulkPollForArray last response is not in subtree for oid : "+ lastOid + ", starting oid for the poll : "+ response[0][0].getObjectID());
                    for(SnmpVarBind varBind : response[0]){
                        if(SnmpTarget.isInSubTree(new SnmpOID(columnOid), varBind.getObjectID())){
                            varBindList.add(varBind);
                        } else {
                            // Bindings come back in OID order, so the first one outside the
                            // subtree ends the column.
                            break;
                        }
                    }
                }
            }
            else {
                writeInDebugLog(this.ipAddress +" snmpGetSubtreeUsingGetBulk response is null or errorCode is not zero for columnOid::"+columnOid +", Error code :"+ target.getErrorCode());
            }
        } catch (Exception e) {
            writeInLog("Exception occurred in snmpGetSubtreeUsingGetBulk "+e);
        }
        return varBindList;
    }

    /**
     * Passes the current target, OIDs and address to a new SnmpRequestPoller; the poller object is
     * not kept or returned here.
     */
    public void initiateSnmpRequestServer (String[] oids ) {
        new SnmpRequestPoller(this.target, oids, this.ipAddress);
    }

    /**
     * Every message is prefixed with LOGPREFIX so the normal and debug log lines from this class
     * share one tag.
     */
    public static void writeInLog(String  msg){
        SnmpLogger.log(LOGPREFIX+msg);
    }
    
    public static void writeInDebugLog(String  msg){
    	SnmpLogger.debugLog(LOGPREFIX+msg);
    }
}
