/*
 * Turns each SNMP get response into SnmpInterface records and merges them into a shared static
 * map. The merge runs under a lock on that map, and the map is keyed first by the poller's key and
 * then by interface index.
 */
package com.talrazo.probe.network.snmp;

import com.adventnet.snmp.beans.SnmpTarget;
import com.adventnet.snmp.snmp2.SnmpVarBind;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

@Deprecated
public class SnmpInterfaceRequestPoller extends SnmpRequestPoller{

    public static HashMap<String, HashMap<Integer, SnmpInterface>> allInterfaceStatusData = new HashMap<>();

    public SnmpInterfaceRequestPoller(SnmpTarget target, String[] oids, String key) {
        super(target, oids, key);
    }

    protected void getValues(Vector varbind){
        HashMap<Integer, SnmpInterface> temp = new HashMap<>();
        for(Iterator i = varbind.iterator(); i.hasNext();) {
        SnmpVarBind bind1 =(SnmpVarBind)(i.next());
        // Varbinds are read in pairs: the first is taken as the admin state and the second as the
        // operational state. An odd count makes the second next call throw NoSuchElementException.
        // The index comes from the last component of the first OID.
        SnmpVarBind bind2 =(SnmpVarBind)(i.next());
        int index = getIndexFromOid(""+bind1.getObjectID());
        temp.put(index, new SnmpInterface(index, getInt(bind1.getVariable()), getInt(bind2.getVariable())));
        }

        updateValue(temp);
    }
    
    private void updateValue(HashMap<Integer, SnmpInterface> temp) {
        synchronized (allInterfaceStatusData) {
        // Entries are merged rather than replaced, so an interface missing from this response
        // keeps its earlier record.
        HashMap<Integer,SnmpInterface> map = allInterfaceStatusData.get(getKey());
        if(map == null) {
            map = new HashMap<>();
        }
        for(Map.Entry<Integer, SnmpInterface> entry : temp.entrySet()){
            map.put(entry.getKey(), entry.getValue());
        }
        allInterfaceStatusData.put(getKey(), map);
        }
    }
    
}
