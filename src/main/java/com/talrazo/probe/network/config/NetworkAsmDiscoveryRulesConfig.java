/*
 * Holds one discovery rule, parsed at construction. The types, admin_status and oper_status arrays
 * become lists, and the name filter and condition are kept only when both keys are present.
 */
package com.talrazo.probe.network.config;

import com.manageengine.eum.util.EUMLog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class NetworkAsmDiscoveryRulesConfig {

    private JSONObject discoveryRulesJson;
    private String disocveryRuleName;
    ArrayList<Integer> types;
    ArrayList<Integer> adminStatus;
    ArrayList<Integer> operStatus;
    String nameCondition;
    JSONArray nameFilter;

    public JSONObject getDiscoveryRulesJson() {
        return discoveryRulesJson;
    }

    public String getDisocveryRuleName() {
        return disocveryRuleName;
    }

    public ArrayList<Integer> getTypes() {
        return types;
    }

    public ArrayList<Integer> getAdminStatus() {
        return adminStatus;
    }

    public ArrayList<Integer> getOperStatus() {
        return operStatus;
    }

    public JSONArray getNameFilter() {
        return nameFilter;
    }

    public String getNameCondition() {
        return nameCondition;
    }

    public NetworkAsmDiscoveryRulesConfig(String disocveryRuleName, JSONObject discoveryRulesJson) {
        this.disocveryRuleName = disocveryRuleName;
        this.discoveryRulesJson = discoveryRulesJson;
        setConfigData();
    }

    private void setConfigData() {
        
        // getJSONArray throws if any of these three keys is missing or is not an array, so every
        // rule must carry all three.
        types = convertJSONArraytoArrayList(discoveryRulesJson.getJSONArray("types"));
        adminStatus = convertJSONArraytoArrayList(discoveryRulesJson.getJSONArray("admin_status"));
        operStatus = convertJSONArraytoArrayList(discoveryRulesJson.getJSONArray("oper_status"));
    
        // If only one of name_filter or name_condition is present, both stay null.
        if(discoveryRulesJson.has("name_filter") && discoveryRulesJson.has("name_condition")){
         nameFilter = discoveryRulesJson.getJSONArray("name_filter");
         nameCondition = discoveryRulesJson.getString("name_condition");
        }

    }

    /**
     * Copies each element unchanged into an untyped list, with no conversion to Integer. Null or
     * empty input gives an empty list. On an exception it logs the error and returns the elements
     * gathered so far.
     */
    private ArrayList convertJSONArraytoArrayList(JSONArray arrayToConvert){
      ArrayList convertedList = new ArrayList();
      try {
        if(arrayToConvert != null && arrayToConvert.length()>0)
        {
            for(int i=0;i<arrayToConvert.length();i++)
            {
                Object element = arrayToConvert.get(i);
                if(element!=null)
                {
                    convertedList.add(element);
                }
            }
        }
      } catch (Exception e) {
         EUMLog.log("NETWORKDC","DISCOVERYTRACE::NetworkDataSender convertJSONtoArrayList Exception In convertJSONtoArrayList");
         e.printStackTrace();
}
    return convertedList;
}
}
