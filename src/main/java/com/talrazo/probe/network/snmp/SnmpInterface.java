/*
 * Holds one SNMP interface's index, its admin and operational state codes, and a status string.
 * The status is derived from the two codes at construction and can be replaced later through
 * setStatus. Static helpers turn state names into the integer codes, decide whether a newer
 * reading differs from an older one, and render the record as JSON text.
 */
package com.talrazo.probe.network.snmp;

import com.talrazo.probe.network.statuspoll.interfaces.InterfaceStatusPollUtil;

import org.json.JSONObject;

public class SnmpInterface {
    
    private final int index;
    private int operState;
    private int adminState;
    
    private String status;

    public SnmpInterface(int index, int adminState, int operState) {
        this.index = index;
        this.operState = operState;
        this.adminState = adminState;
        // Status is computed once here from the two codes, so a later setStatus call can leave it
        // out of step with adminState and operState.
        this.status = InterfaceStatusPollUtil.setStatus(adminState, operState);
    }

    public int getIndex() {
        return index;
    }

    public int getAdminState() {
        return adminState;
    }

    public String getStatus() {
        return status;
    }

    public int getOperState() {
        return operState;
    }

    public void setStatus(String status) {
        this.status = status;
    }
    
    /**
     * Names match case-insensitively, so "up" and "Up" both give 1. Any unlisted name gives 0, and
     * a null name throws NullPointerException on the equalsIgnoreCase call.
     */
    public static int getIntAdminState(String stat){
        if(stat.equalsIgnoreCase("UP")){
            return 1;
        }
        else if(stat.equalsIgnoreCase("DOWN")){
            return 2;
        }
        else if(stat.equalsIgnoreCase("TESTING")){
            return 3;
        }
        return 0;
    }
    
    /**
     * Matching works as in getIntAdminState but accepts four more names, giving codes 1 to 7. For
     * example, "dormant" returns 5 and an empty string returns 0.
     */
    public static int getIntOperState(String stat){
        if(stat.equalsIgnoreCase("UP")){
            return 1;
        }
        else if(stat.equalsIgnoreCase("DOWN")){
            return 2;
        }
        else if(stat.equalsIgnoreCase("TESTING")){
            return 3;
        }
        else if(stat.equalsIgnoreCase("UNKNOWN")){
            return 4;
        }
        else if(stat.equalsIgnoreCase("DORMANT")){
            return 5;
        }
        else if(stat.equalsIgnoreCase("NOTPRESENT")){
            return 6;
        }
        else if(stat.equalsIgnoreCase("LOWERLAYERDOWN")){
            return 7;
        }
        return 0;
    }
    
    /**
     * To compare two objects of type SnmpInterface to check if they are same or not
     * @param a First SnmpInterface object
     * @param b Second SnmpInterface object
     * @return true if the second object has no status or the admin/oper states differ, else false
     */
    public static boolean compareSnmpInterface(SnmpInterface a, SnmpInterface b){
        // The status check comes first, so a b with a null status reports a change even when both
        // codes match. A null argument throws NullPointerException.
        return b.status == null || a.adminState != b.adminState || a.operState != b.operState;
    }
    
    @Override
    public String toString(){
        JSONObject jsonObj = new JSONObject();
        jsonObj.put("index", index);
        jsonObj.put("adminState", adminState);
        jsonObj.put("operState", operState);
        // With org.json, putting a null value removes the key, so a record without a status prints
        // only index, adminState and operState.
        jsonObj.put("status", status);
        return jsonObj.toString();
    }
    
}
