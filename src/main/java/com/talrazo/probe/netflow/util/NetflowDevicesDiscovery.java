/*
 * Reconciles the device and interface lists from NetflowAPIClient with NetflowModuleConfig, then
 * posts discovery results or flow-received times through NetflowMessageSender. The message type
 * given at construction picks one branch in run. The checker branch re-manages or unmanages
 * interfaces through the client, and runs discovery only for the router IPs it unmanaged. The
 * discovered-devices branch runs discovery with an empty IP list, and the flow-time branch gathers
 * router_ip to flowReceivedTime pairs. init resets filteredDevices and configMap before every run,
 * but managedDevices and devicesFlowRecivedTimeMap are never cleared and carry over between runs
 * of one instance.
 */
package com.talrazo.probe.netflow.util;

import com.talrazo.probe.netflow.config.NetflowDeviceConfig;
import com.talrazo.probe.netflow.config.NetflowInterfaceConfig;
import com.talrazo.probe.netflow.config.NetflowModuleConfig;
import com.talrazo.probe.netflow.config.NetflowOpmInterfaceData;
import com.talrazo.probe.netflow.http.HttpMethod;
import com.talrazo.probe.network.config.NetworkAsmModuleConfig;
import com.talrazo.probe.network.startup.NetworkObjectHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class NetflowDevicesDiscovery implements Runnable
{
    private String logText = "[NetflowDevicesDiscovery] : ";
    /**
     * Router ids that had a state 0 interface in a discovery result; these are used to drop the
     * same devices from results and are kept across runs.
     */
    private HashSet<Integer> managedDevices = new HashSet<>();
    /**
     * Router IPs whose interfaces the checker unmanaged; this set is passed as the IP list to
     * discovery, and when it is empty the results go through the managed-entry filtering instead.
     */
    private Set<String> filteredDevices = new HashSet<>();
    /**
     * Pairs of router IP and flowReceivedTime; entries from earlier runs stay in the map and are
     * sent again.
     */
    private JSONObject devicesFlowRecivedTimeMap = new JSONObject();
    /**
     * Branch taken when the no-argument constructor is used.
     */
    private String msgType = NetflowConstants.MSG_TYPE_NETFLOW_DISCOVERED_CHECKER;
    private Map<String, String> configMap = new HashMap<>();
    /**
     * Values of an interface's state field: this class treats 0 as managed and 2 as unmanaged.
     */
    private static final int OPM_INTERFACE_MANAGED = 0;
    private static final int OPM_INTERFACE_UNMANAGED = 2;
    private NetflowAPIClient client = new NetflowAPIClient();

    public NetflowDevicesDiscovery()
    {
    }

    public NetflowDevicesDiscovery(String requestType)
    {
        this();
        // A type that no case in run matches makes the task do nothing beyond init.
        this.msgType = requestType;
    }

    @Override
    public void run()
    {
        try
        {
            // Resetting here keeps one run's filtered IPs and discovery settings out of the next
            // run.
            init();

            switch (msgType)
            {
                case NetflowConstants.MSG_TYPE_NETFLOW_DISCOVERED_DEVICES:
                    checkAndHandleAllDiscoveredDevices();
                    break;
                case NetflowConstants.MSG_TYPE_NETFLOW_UPDATE_FLOW_RECEIVED_TIME:
                    handleFlowReceivedTime();
                    break;
                case NetflowConstants.MSG_TYPE_NETFLOW_DISCOVERED_CHECKER:
                    handleIfAnyNewDevicesDiscovered();
                    break;

                default:
                    break;
            }
        }
        catch (Exception e)
        {
            // Exceptions from any branch are logged here and not rethrown.
            NetflowLogger.log(logText + "Exception in run() method : ", e);
        }
    }

    private void init()
    {
        filteredDevices = new HashSet<>();
        configMap = new HashMap<>();
    }

    private void handleIfAnyNewDevicesDiscovered()
    {
        try{
            JSONArray allDevicesList = client.getAllDevicesData();
            JSONArray interfacesList = client.getAllInterfacesData();
            JSONArray filteredInterfaces = new JSONArray();

            // routerIdIpMap maps a Long router id to the IP of each router whose interfaces get
            // reported; deviceInterfacesMap holds each device's fields plus an interfaces map
            // keyed by interface id.
            HashMap<Long, String> routerIdIpMap=new HashMap<>();
            HashMap<Integer, HashMap> deviceInterfacesMap = new HashMap<>();
            //store all the devices profile in to the deviceInterfacesMap by router id
            for(int i=0;i < allDevicesList.length();i++)
            {
                JSONObject deviceObj = allDevicesList.getJSONObject(i);
                // router_id is parsed from a string, so a missing or non-numeric id throws and
                // ends the whole pass through the outer catch.
                Integer routerId = Integer.parseInt(deviceObj.getString("router_id"));
                HashMap deviceMap = new HashMap();
                Iterator<String> itr = deviceObj.keys();

                while(itr.hasNext()){
                    String key = itr.next();
                    deviceMap.put(key, (deviceObj.get(key)));
                }
                // Every device starts with an empty interfaces map, so a device with no interfaces
                // still has an entry.
                deviceMap.put("interfaces",new HashMap<Integer,JSONObject>());

                deviceInterfacesMap.put(routerId,deviceMap);
            }
            //store all the interfaces profile under router in deviceInterfacesMap
            for(int i=0;i < interfacesList.length();i++)
            {
                JSONObject intfObj = interfacesList.getJSONObject(i);
                Integer routerId = Integer.parseInt(intfObj.getString("router_id"));
                Integer interfaceId = Integer.parseInt(intfObj.getString("interface_id"));

                // Interfaces whose router is not in the device list are dropped here.
                if(deviceInterfacesMap.containsKey(routerId)){
                    HashMap deviceMap = deviceInterfacesMap.get(routerId);
                    HashMap<Integer,JSONObject> deviceintfList =  (HashMap)deviceMap.get("interfaces");
                    deviceintfList.put(interfaceId,intfObj);
                }
            }
            // gathering all the devices from opm and respective interface ids in to a hash map
            HashMap<Integer,JSONObject> deviceInterfacesList = null;
            for(int i=0;i < allDevicesList.length();i++)
            {
                JSONObject deviceObj = allDevicesList.getJSONObject(i);
                String deviceIp = deviceObj.has("router_ip") ? deviceObj.getString("router_ip") : "";
                Long  routerId = deviceObj.has("router_id") ? deviceObj.getLong("router_id") : 0L;
                // The map is keyed by Integer, so the Long id must be narrowed first; a Long key
                // never equals an Integer key, and get would return null.
                HashMap deviceMap = deviceInterfacesMap.get(routerId.intValue());
                deviceInterfacesList =  deviceMap.containsKey("interfaces") ? (HashMap)deviceMap.get("interfaces") : null;

                NetflowDeviceConfig  deviceConfig= NetflowModuleConfig.getDeviceConfig(deviceIp);

                // A device missing from the config has all of its interfaces reported; a device
                // with no interfaces is not reported at all.
                if(deviceConfig == null && deviceInterfacesList!=null && !deviceInterfacesList.isEmpty())
                {
                    routerIdIpMap.put(routerId,deviceIp);
                    for (JSONObject interfaceInfo : deviceInterfacesList.values())
                    {
                        filteredInterfaces.put(interfaceInfo);
                    }

                }
                else if(deviceConfig != null && deviceInterfacesList != null && deviceInterfacesMap.containsKey(routerId.intValue())){
                    // Devices whose OPM router is not resolved yet are left untouched until a
                    // later run.
                    if(deviceConfig.getOpmRouter(deviceIp) == null)
                    {
                        NetflowLogger.log(logText + "Skipping router " + deviceIp + " as the device config is not yet resolved from OPM");
                        continue;
                    }
                    //iterating all the interfaces of the respective device in interfaces configuration and remove in the deviceInterfacesMap
                    // of interface id and activating the interfaces which are still suspended in opm
                    boolean s247DeviceManaged = deviceConfig.isManaged();
                    NetflowInterfaceConfig ifConfig;
                    for(Iterator<NetflowInterfaceConfig> itr = deviceConfig.getInterfacesConfigList().iterator(); itr.hasNext(); ){
                        ifConfig = itr.next();
                        NetflowOpmInterfaceData opmInterfaceData = ifConfig.getOpmInterfaceData(routerId.intValue());
                        Integer ifId = opmInterfaceData != null ? opmInterfaceData.getInterfaceId() : null;

                        if(ifId == null)
                        {
                            continue;
                        }
                        // Removing each configured interface leaves only the ones the config does
                        // not know about; remove returns null when OPM has no interface with that
                        // id.
                        JSONObject opmInterface = deviceInterfacesList.remove(ifId);
                        // Re-manage only when OPM has the interface unmanaged (state 2) and both
                        // the device and this interface are managed in the config.
                        if(opmInterface != null && opmInterface.optInt("state") == OPM_INTERFACE_UNMANAGED && s247DeviceManaged && ifConfig.isManaged())
                        {
                            NetflowLogger.log(logText + ": Activating Interface : " + ifId +" (routerId=" + routerId +") as it is active in Site24x7");
                            client.manageNetflowInterface(ifId);
                        }
                    }

                    //remaining interfaces are not configured in Site24x7, collect them to report as newly discovered
                    if(!deviceInterfacesList.isEmpty())
                    {
                        for (JSONObject interfaceInfo : deviceInterfacesList.values())
                        {
                            filteredInterfaces.put(interfaceInfo);
                        }
                        routerIdIpMap.put(routerId,deviceIp);

                    }
                    NetflowLogger.log("[NetflowDevicesDiscovery] : Device is missing in site24X7 : " + deviceInterfacesList);

                }
            }
            for(int i=0;i< filteredInterfaces.length();i++)
            {
                JSONObject intfObj = filteredInterfaces.getJSONObject(i);
                Long   routerId = intfObj.getLong("router_id");
                Integer state = intfObj.optInt("state");
                Integer interfaceId   = Integer.parseInt(intfObj.getString("interface_id"));

                // unmanaging interfaces that are managed in OPM but not monitored in Site24x7
                if(state == 0)
                {
                    NetflowLogger.log(logText + ": Suspending Interface : " + interfaceId + " as the device is suspended in Site24x7");
                    client.unmanageNetflowInterface(interfaceId);
                    filteredDevices.add(routerIdIpMap.get(routerId));
                }
            }

            // Discovery runs only when at least one interface was unmanaged.
            if(isAnyDevicesFiltered())
            {
                handleFilteredDiscoveredDevices();
            }
        } catch (Exception e) {
            NetflowLogger.log(logText + "Exception in handleIfAnyNewDevicesDiscovered method : ", e);
        }
    }

    private boolean isAnyDevicesFiltered()
    {
        return filteredDevices != null && !filteredDevices.isEmpty();
    }

    private void checkAndHandleAllDiscoveredDevices()
    {
        handleFilteredDiscoveredDevices();
    }

    private void handleFilteredDiscoveredDevices()
    {

        try{
            // The SNMP credentials are passed as the string form of the credential map's values
            // collection.
            configMap.put("credentialList",NetworkAsmModuleConfig.getSnmpCredentialsMap().values().toString());
            // A copy of filteredDevices is passed as the IP list; in the discovered-devices branch
            // it is empty because init has just cleared it.
            JSONObject discoveredDevices = NetflowDiscoveryHandler.getNetflowDiscoveryData(configMap,Boolean.valueOf(true),new ArrayList(filteredDevices));

            if(discoveredDevices != null && !discoveredDevices.isEmpty())
            {
                //no devices were filtered, so drop the ones already managed
                if(filteredDevices == null || filteredDevices.isEmpty())
                {
                    // Interfaces are filtered first because that pass fills managedDevices, which
                    // the device pass then reads; in the other order, routers found only in this
                    // result would be missed.
                    removeAllManageInterfaces(discoveredDevices.getJSONArray("interfaces"));
                    if(!managedDevices.isEmpty())
                    {
                        removeAllManageDevices(discoveredDevices.getJSONArray("devices"));
                    }
                }

                // Consolidation runs after filtering, so duplicate IPs are merged only among the
                // entries that remain.
                consolidateDiscoveredDataUnderPrimaryIp(discoveredDevices);
                NetflowLogger.log(logText+"Discovered Devices : "+discoveredDevices);
                NetworkObjectHolder.getScheduler().scheduleTask(new NetflowMessageSender(HttpMethod.POST, NetflowConstants.MSG_TYPE_NETFLOW_DISCOVERED_DEVICES, discoveredDevices.toString()), 0, 0);
            }
        }catch (Exception e) {
            NetflowLogger.log(logText + "Exception in handleFilteredDiscoveredDevices method : ", e);
        }
    }

    private void handleFlowReceivedTime()
    {
        try{
            // This discovery call gets an empty settings map and a null IP list, unlike the
            // filtered call, which passes credentials and IPs.
            JSONObject discoveredDevices = NetflowDiscoveryHandler.getNetflowDiscoveryData(new HashMap(), Boolean.valueOf(true), null);

            if(discoveredDevices != null && !discoveredDevices.isEmpty())
            {
                updateFlowReceivedTimeMap(discoveredDevices.getJSONArray("devices"));

                // Because the map is never cleared, pairs from earlier runs are sent again even
                // when this run added none.
                if(devicesFlowRecivedTimeMap != null && !devicesFlowRecivedTimeMap.isEmpty())
                {
                    NetflowLogger.log(logText+"UPDATE_FLOW_RECEIVED_TIME"+devicesFlowRecivedTimeMap.toString());
                    NetworkObjectHolder.getScheduler().scheduleTask(new NetflowMessageSender(HttpMethod.POST, NetflowConstants.MSG_TYPE_NETFLOW_UPDATE_FLOW_RECEIVED_TIME, devicesFlowRecivedTimeMap.toString()), 0, 0);
                }
            }
        }catch (Exception e) {
            NetflowLogger.log(logText + "Exception in handleFlowReceivedTime method : ", e);
        }
    }

    private void removeAllManageInterfaces(JSONArray discoveredInterfaces)
    {
        try{
            // Entries are removed through the iterator while looping; an exception, such as a
            // non-object entry failing the cast, ends the loop and is only logged.
            for (Iterator<Object> iterator = discoveredInterfaces.iterator(); iterator.hasNext();)
            {
                JSONObject obj = (JSONObject) iterator.next();

                if(obj.getInt("state") == OPM_INTERFACE_MANAGED)
                {
                    iterator.remove();
                    // The router id is recorded so that removeAllManageDevices can drop that
                    // router's device entry.
                    managedDevices.add(obj.getInt("router_id"));
                }
            }
        }
        catch (Exception e) 
        {
            NetflowLogger.log(logText + "Exception in removeAllManageInterfaces method : ", e);
        }
    }

    private void removeAllManageDevices(JSONArray discoveredDevices)
    {
        try
        {
            for (Iterator<Object> iterator = discoveredDevices.iterator(); iterator.hasNext();)
            {
                JSONObject obj = (JSONObject) iterator.next();

                // Devices are matched by router_id only, against ids gathered in this run or any
                // earlier one.
                if(managedDevices.contains(obj.getInt("router_id")))
                {
                    iterator.remove();
                }
            }
        }
        catch (Exception e) 
        {
            NetflowLogger.log(logText + "Exception in removeAllManageDevices method : ", e);
        }
    }

    private void updateFlowReceivedTimeMap(JSONArray discoveredDevices)
    {
        try{
            for(int i=0; i<discoveredDevices.length(); i++)
            {
                JSONObject obj = discoveredDevices.getJSONObject(i);

                // Devices lacking either field are skipped; a later entry with the same router_ip
                // overwrites the earlier time.
                if(obj.has("router_ip") && obj.has("flowReceivedTime"))
                {
                    devicesFlowRecivedTimeMap.put(obj.getString("router_ip"), obj.getString("flowReceivedTime"));
                }
            }
        }
        catch (Exception e) 
        {
            NetflowLogger.log(logText + "Exception in updateFlowReceivedTimeMap method : ", e);
        }
    }

    /**
     * Re-keys every device and interface entry ({@code router_ip}) in the discovery
     * payload by the router's PRIMARY IP, so the same router discovered via multiple
     * IPs becomes a single device with all of its interfaces attached.
     * <p>
     * Per primary IP the best entry is kept (preferring one that returned an SNMP
     * result, then the one reported under its primary IP, then the first seen).
     */
    private void consolidateDiscoveredDataUnderPrimaryIp(JSONObject discoveredDevices)
    {
        try
        {
            // optJSONArray returns null when the key is missing or not an array, so either part
            // may be absent and is then left as it is.
            JSONArray devices = discoveredDevices.optJSONArray("devices");
            if(devices != null)
            {
                discoveredDevices.put("devices", consolidateByPrimaryIp(devices, true));
            }

            JSONArray interfaces = discoveredDevices.optJSONArray("interfaces");
            if(interfaces != null)
            {
                discoveredDevices.put("interfaces", consolidateByPrimaryIp(interfaces, false));
            }
        }
        catch (Exception e)
        {
            NetflowLogger.log(logText + "Exception in consolidateDiscoveredDataUnderPrimaryIp method : ", e);
        }
    }

    private JSONArray consolidateByPrimaryIp(JSONArray entries, boolean isDevice)
    {
        // LinkedHashMap keeps keys in first-seen order, and replacing the value for an existing
        // key keeps its position.
        LinkedHashMap<String, JSONObject> chosen = new LinkedHashMap<>();
        LinkedHashMap<String, Integer> chosenScore = new LinkedHashMap<>();

        try
        {
            for(int i = 0; i < entries.length(); i++)
            {
                JSONObject entry = entries.getJSONObject(i);
                String routerIp = entry.optString("router_ip");
                NetflowDeviceConfig deviceConfig = NetflowModuleConfig.getDeviceConfig(routerIp);
                // Without a device config, the entry's own router_ip counts as primary, so the
                // entry earns the primary-IP point.
                String primaryIp = (deviceConfig != null && deviceConfig.getDeviceIP() != null) ? deviceConfig.getDeviceIP() : routerIp;
                boolean primaryRouter = routerIp.equals(primaryIp);
                boolean snmpResolved = isDevice ? hasDeviceSnmpResult(entry) : entry.optBoolean("credentialPresent", false);

                entry.put("router_ip", primaryIp); // re-key every entry under its primary IP

                // Interfaces are keyed by primary IP plus interface_index, so the same index seen
                // under two IPs of one router collapses into one entry.
                String key = isDevice ? primaryIp : primaryIp + "_" + entry.optString("interface_index");
                int score = (snmpResolved ? 2 : 0) + (primaryRouter ? 1 : 0);

                // Replacement needs a strictly greater score, so on a tie the first entry seen is
                // kept.
                if(!chosen.containsKey(key) || score > chosenScore.get(key))
                {
                    chosen.put(key, entry);
                    chosenScore.put(key, score);
                }
            }
        }
        catch (Exception e)
        {
            // On an exception the entries chosen so far are returned, and the caller stores that
            // shorter array in place of the original.
            NetflowLogger.log(logText + "Exception in consolidateByPrimaryIp method : ", e);
        }
        return new JSONArray(chosen.values());
    }

    /**
     * Treats a discovered device entry as SNMP-resolved when it carries a non-empty
     * {@code credentialId}. Used to prefer the SNMP-resolved duplicate when several
     * IPs map to the same router.
     */
    private boolean hasDeviceSnmpResult(JSONObject deviceObj)
    {
        return deviceObj.has("credentialId") && !deviceObj.optString("credentialId").isEmpty();
    }

}
