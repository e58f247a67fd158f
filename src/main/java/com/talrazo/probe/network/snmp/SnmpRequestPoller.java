/*
 * Builds an asynchronous SNMP get request from a target's connection and security settings,
 * registers a listener, and sends the request as soon as the object is constructed. The listener
 * passes the varbinds of each successful PDU with error status 0 to getValues. Subclasses override
 * getValues to interpret them, using getIndexFromOid and getInt to parse OIDs and values.
 */
package com.talrazo.probe.network.snmp;

import com.adventnet.snmp.beans.ResultEvent;
import com.adventnet.snmp.beans.ResultListener;
import com.adventnet.snmp.beans.SnmpRequestServer;
import com.adventnet.snmp.beans.SnmpTarget;
import com.adventnet.snmp.snmp2.SnmpPDU;
import com.adventnet.snmp.snmp2.SnmpVar;
import com.adventnet.snmp.snmp2.SnmpVarBind;
import com.manageengine.eum.util.EUMLog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

@Deprecated
public class SnmpRequestPoller{

    public SnmpRequestServer server;
    public ResultListener listener;
    private String key;
   

    public SnmpRequestPoller(SnmpTarget target, String[] oids, String key) {
        this.key = key;
        // Order matters here: the server must exist before the listener is attached, and the
        // listener must be attached before the request is sent.
        setRequestServerDetails(target, oids);
        startListerner();
        server.sendGetRequestList();
       
    }
    
    private void startListerner(){
        listener = new ResultListener() {
            @Override
            public void setResult(ResultEvent evnt) {
                SnmpPDU pdu = (SnmpPDU) evnt.getResponse();
                // A response is ignored unless the event reports success and the PDU error status
                // is 0.
                if ((evnt.isSuccess()) && (pdu.getErrstat() == 0)) {
                    if (pdu != null) {
                        Vector<SnmpVarBind> varbind = pdu.getVariableBindings();
                        getValues(varbind);
                    }
                }
            }

            @Override
            public void setStringResult(String string) {
            }

            @Override
            public void setNumericResult(long l) {
            }
        };
        server.addResultListener(listener);
    }
    
    protected void getValues(Vector varbind) {
        List<SnmpVarBind> temp = new ArrayList<>();
        for (Iterator i = varbind.iterator(); i.hasNext();) {
            SnmpVarBind bind1 = (SnmpVarBind) (i.next());
            temp.add(bind1);
        }
    }

    public int getIndexFromOid(String oid) {
        String ans = oid.split("[.]")[(oid.split("[.]")).length - 1];
        return Integer.parseInt(ans);
    }

    public int getInt(SnmpVar variable) {
        // Parses the variable's string form, so only values that print as a plain integer work.
        // Anything else throws NumberFormatException.
        return Integer.parseInt("" + variable);
    }
    
    private void setRequestServerDetails(SnmpTarget target, String[] oids){
        server = new SnmpRequestServer();
        server.setTargetHost(target.getTargetHost());
        server.setTargetPort(target.getTargetPort());
        server.setTimeout(target.getTimeout());
        server.setRetries(target.getRetries());
        server.setObjectIDList(oids);
        // Version 3 copies the USM user, authentication, privacy and security-level settings and
        // then creates the v3 tables. Other versions need only the community string.
        if (target.getSnmpVersion() == 3) {

            server.setSnmpVersion(3);
            server.setContextName(target.getContextName());
            server.setPrincipal(target.getPrincipal());
            server.setAuthProtocol(target.getAuthProtocol());
            server.setAuthPassword(target.getAuthPassword());

            server.setPrivProtocol(target.getPrivProtocol());
            server.setPrivPassword(target.getPrivPassword());

            server.setSecurityLevel(target.getSecurityLevel());
            int code = server.create_v3_tables();
            // Going by the log messages, 1 means the user was created and -3 that it was already
            // present. Every other code is logged as a failure, and construction carries on either
            // way.
            if (code == 1) {
                EUMLog.log("NETWORK","Snmp v3 user created for SnmpRequestServer successfully");
            } else if (code == -3) {
                EUMLog.log("NETWORK","Snmp v3 user already present for SnmpRequestServer");
            } else {
                EUMLog.log("NETWORK","Snmp v3 user creation failed for SnmpRequestServer with error code " + code);
            }

        } else {
            server.setCommunity(target.getCommunity());
            server.setSnmpVersion(target.getSnmpVersion());
        }
    }

    public String getKey() {
        return key;
    }
    
    
}
