/*
 * Reads objects stored under fixed keys in a per-object config Hashtable, and compares host names.
 * The typed fetchMorFromConfig builds a ManagedObjectReference from the morId entry and stores it
 * under mor. isMORChanged then compares that stored reference with the current morId, so it
 * reports false until some reference has been stored.
 */
package com.talrazo.poller.vmware.util;

import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.ObjectContent;
import com.vmware.vim25.PerfEntityMetricBase;

import java.util.Hashtable;
import java.util.List;

/**
 * VMwareUtil helps in fetching Managed object reference, ObjectContent and list of PerfEntityMetricBase from the config (Hashtable).
 * It also helps in comparing the host address with registered ESX address.
 */
public class VMwareUtil {


    public static boolean compareESXDetailsWithRegisterHostAddress(String esxHostName, String registeredESXAddress) {
        // Case-insensitive match that tolerates one trailing dot on either side: esx1.lab. matches
        // ESX1.lab, but esx1.. does not match esx1.
        return (registeredESXAddress + ".").toLowerCase().equalsIgnoreCase(esxHostName.toLowerCase()) || registeredESXAddress.toLowerCase().equalsIgnoreCase(esxHostName.toLowerCase() + ".") || esxHostName.equalsIgnoreCase(registeredESXAddress) || esxHostName.equalsIgnoreCase(registeredESXAddress + ".") || (esxHostName + ".").equalsIgnoreCase(registeredESXAddress);
    }

    public static ManagedObjectReference fetchMorFromConfig(Hashtable config) {
        return(ManagedObjectReference) config.get("mor");
    }


    /**
     * A non-empty morId yields a fresh reference on every call, replacing mor; otherwise the
     * stored mor, possibly null, is returned.
     */
    public static ManagedObjectReference fetchMorFromConfig(Hashtable config, String morType){
        String morId = "";
        ManagedObjectReference morRef;
        if (config.containsKey(VMwareSDKDataCollectionConstants.MOR_ID)) {
            morId = (String)config.getOrDefault(VMwareSDKDataCollectionConstants.MOR_ID, "");
            if (!morId.isEmpty()){
                morRef = new ManagedObjectReference();
                morRef.setType(morType);
                morRef.setValue(morId);
                config.put("mor", morRef);
                return morRef;
            }
        }
        return fetchMorFromConfig(config);
    }

    public static boolean isMORChanged(Hashtable config){

        boolean isMORChanged;
        // A missing morId reads as empty, which differs from any stored value, so it counts as
        // changed once a reference exists.
        String morId  = (String)config.getOrDefault(VMwareSDKDataCollectionConstants.MOR_ID, "");
        ManagedObjectReference cachedMOR  = (ManagedObjectReference) config.get("mor");
        if (cachedMOR != null) {
            isMORChanged = !morId.equals(cachedMOR.getValue());
        } else {
            isMORChanged = false;
        }
        return isMORChanged;
    }


    public static ObjectContent fetchObjContentFromConfig(Hashtable config) {
        return(ObjectContent) config.get("esxMetricsFetched");
    }


    public static List<PerfEntityMetricBase> fetchPerfObjectfromConfig(Hashtable config) {
            // Raw cast: element types are not checked here, only when callers use the elements.
            return (List) config.get("retrievedStats");
    }

}
