/*
 * Runs batches of device sync actions against a remote management API on several threads at once.
 * Each public entry point fills a shared ConcurrentLinkedQueue field with work items. It then
 * starts up to a configured number of threads running one inner Runnable and joins all of them
 * before returning. Workers keep taking items from the same queue until it is empty, so items are
 * not tied to any particular thread. addDevices also resolves a credential and template for each
 * device and afterwards schedules discovery, split into network and server groups.
 * bulkTestCredential is the only entry point that returns results.
 */
package com.talrazo.probe.network.sync;

import com.manageengine.eum.util.EUMLog;
import com.talrazo.probe.network.config.NetworkAsmDeviceConfig;
import com.talrazo.probe.network.config.NetworkAsmModuleConfig;
import com.talrazo.probe.network.datacollection.HighAvailabilityUtil;
import com.talrazo.probe.network.datacollection.NetUtils;
import com.talrazo.probe.network.datacollection.NetworkConstants;
import com.talrazo.probe.network.datacollection.NetworkDiscoveryManager;
import com.talrazo.probe.network.datacollection.RediscoverInterfaceUtil;
import com.talrazo.probe.network.datacollection.RestAPIClient;
import com.talrazo.probe.network.startup.NetworkObjectHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONObject;

/**
 * All worker threads of one instance share its queue fields. A call adds its items to whatever the
 * matching queue already holds, and its workers drain everything in that queue.
 */
public class NetworkAsmParallelSyncOperations {

    RestAPIClient apiClient;
    NetworkAsmSyncUtil syncUtil;
    /**
     * Only read by RediscoverInterfaces, which passes it on to RediscoverInterfaceUtil.
     */
    boolean isMigration = false;
    /**
     * Tag for every log line this class writes; the migration constructor switches it to
     * "NETWORK_MIGRATION".
     */
    private String logConstant = "NETWORK_SYNC";

    public NetworkAsmParallelSyncOperations(RestAPIClient apiClient){
        this.apiClient = apiClient;
        this.syncUtil = new NetworkAsmSyncUtil(this.apiClient);
    }

    /**
     * Delegates first, so with isMigration false the result is the same as the single-argument
     * constructor.
     */
    public NetworkAsmParallelSyncOperations(RestAPIClient apiClient, boolean isMigration){
        this(apiClient);
        if(isMigration){
            this.isMigration = true;
            // Replaces the helper built by the delegated constructor with one created in migration
            // mode.
            this.syncUtil = new NetworkAsmSyncUtil(this.apiClient, true);
            this.logConstant = "NETWORK_MIGRATION";
        }
    }

    Map<String, NetworkAsmDeviceConfig> devicesMap = new HashMap<>();
    /**
     * Each entry carries the keys deviceName, credentialName and type, built in addDevices and
     * handed as-is to apiClient.addDevice.
     */
    ConcurrentLinkedQueue<Map<String, String>> addDevicesQueue = new ConcurrentLinkedQueue<>();
    ConcurrentLinkedQueue<Map<String, String>> associateSnmpCredentialsQueue = new ConcurrentLinkedQueue<>();
    ConcurrentLinkedQueue<Map<String, String>> associateWmiCredentialsQueue = new ConcurrentLinkedQueue<>();
    ConcurrentLinkedQueue<Map<String, String>> associateTemplatesQueue = new ConcurrentLinkedQueue<>();
    ConcurrentLinkedQueue<Map<String, String>> editDevicesQueue = new ConcurrentLinkedQueue<>();
    /**
     * These two queues hold plain device names, not config maps.
     */
    ConcurrentLinkedQueue<String> rediscoverInterfacesDevicesQueue = new ConcurrentLinkedQueue<>();
    ConcurrentLinkedQueue<String> rediscoverDevicesQueue = new ConcurrentLinkedQueue<>();
    ConcurrentLinkedQueue<String> bulkTestCredentialQueue = new ConcurrentLinkedQueue<>();
    /**
     * Comma-joined names of every credential known to NetworkAsmModuleConfig, filled in by
     * addDevices and used as the fallback credential for devices that name none.
     */
    String allCredentials = null;

    /**
     * Blocks until every queued add has run, then schedules discovery for the added devices. The
     * discovery step sits in finally, so it still runs for devices classified before an exception.
     */
    public void addDevices(Map<String, NetworkAsmDeviceConfig> devicesMap){
        List<String> asmDeviceList = new ArrayList<>();
        List<String> networkDeviceList = new ArrayList<>();
        try{
            // The key set is copied into a HashSet, so the joined string follows hash iteration
            // order. For example, credentials a and b may give "a,b" or "b,a".
            Set<String> credentialsList = new HashSet<>(NetworkAsmModuleConfig.getCredentialsMap().keySet());
            if(!credentialsList.isEmpty()){
                this.allCredentials = String.join(",",credentialsList);
            }
            // Fetched once per call; getProperTemplateName only uses it to check whether a
            // template name exists remotely.
            Map<String, String> templatesInOPM = this.syncUtil.getTemplateVsTypeIdMap();
            devicesMap.forEach((deviceName, deviceConfig)->{
                String credentialName = deviceConfig.getCredential();
                // A null, empty or "-" credential all count as no credential.
                if(credentialName == null || credentialName.equals("-") || credentialName.isEmpty()){
                    // If the credential is not given then we use the entire list of available credentials, falling back to "Public".
                    if(this.allCredentials != null && !this.allCredentials.trim().isEmpty()){
                        credentialName = this.allCredentials;
                    }
                    else{
                        credentialName = "Public";
                    }
                }
                // This split decides which of the two discovery tasks scheduled in finally will
                // cover the device.
                if(deviceConfig.isNetworkDevice()){
                    networkDeviceList.add(deviceName);
                }
                else{
                    asmDeviceList.add(deviceName);
                }
                String templateName = getProperTemplateName(deviceConfig, templatesInOPM);
                Map<String,String> configMap = new HashMap<>();
                configMap.put("deviceName", deviceName);
                configMap.put("credentialName", credentialName);
                configMap.put("type",templateName);
                addDevicesQueue.add(configMap);
            });

            // When HighAvailabilityUtil.isDcHappening() is true the cap comes from
            // maxThreadsForAddDevicesSync, otherwise from maxThreadsForAddDevicesSyncforHA.
            int maxThreads = HighAvailabilityUtil.isDcHappening() ? NetworkObjectHolder.maxThreadsForAddDevicesSync : NetworkObjectHolder.maxThreadsForAddDevicesSyncforHA;
            // With a cap of 10 and 3 devices, 3 threads start. With 0 devices the array is empty,
            // no thread starts and the join loop does nothing.
            int noOfThreads = Math.min(maxThreads, devicesMap.size());
            Thread[] threads = new Thread[noOfThreads];
            for(int threadId = 0; threadId < noOfThreads; threadId++){
                threads[threadId] = new Thread(new AddDevices(threadId));
                threads[threadId].start();
            }
            // Joining every thread ensures that the finally block schedules discovery only after
            // the add calls have finished.
            for(Thread thread: threads){
                try {
                    thread.join();
                } catch (InterruptedException e) {
                    // An interrupt while waiting is only printed; the loop goes on to join the
                    // remaining threads.
                    e.printStackTrace();
                }
            }
        }
        catch (Exception e){
            // An exception here skips the rest of the setup. Devices already placed in the two
            // lists still get discovery scheduled below.
            EUMLog.log(logConstant, "[NetworkAsmParallelSyncOperations] addDevices Exception "+e);
        }
        finally {
            // Scheduling the discovery for all devices added
            try{
                // Network devices are discovered with server set to FALSE.
                if(networkDeviceList.size() > 0){
                    HashMap discoveryObj = new HashMap();
                    discoveryObj.put("type", "DEVICE");
                    discoveryObj.put("server", Boolean.FALSE);
                    discoveryObj.put("devices", convertDeviceNamesToProperDeviceNames(networkDeviceList));
                    // The task is handed to the shared scheduler with the arguments 30000 and 0
                    // instead of running on this thread.
                    NetworkObjectHolder.getScheduler().scheduleTask(new NetworkDiscoveryManager(discoveryObj), 30000, 0);
                }
            }
            catch(Exception e){
                EUMLog.log(logConstant, "[NetworkAsmParallelSyncOperations] addDevices callimng NetworkDiscoveryManager for NetworkDevices, Exception "+e);
            }
            // A separate try block, so a failure while scheduling network discovery does not stop
            // server discovery from being scheduled.
            try{
                if(asmDeviceList.size() > 0){
                    HashMap discoveryObj = new HashMap();
                    discoveryObj.put("type", "DEVICE");
                    // Devices that are not network devices are discovered with server set to TRUE.
                    discoveryObj.put("server", Boolean.TRUE);
                    discoveryObj.put("devices", convertDeviceNamesToProperDeviceNames(asmDeviceList));
                    NetworkObjectHolder.getScheduler().scheduleTask(new NetworkDiscoveryManager(discoveryObj), 30000, 0);
                }
            }
            catch (Exception e){
                EUMLog.log(logConstant, "[NetworkAsmParallelSyncOperations] addDevices callimng NetworkDiscoveryManager for ASMDevices, Exception "+e);
            }
        }
    }

    /**
     * Uses the device names known to OPM for discovery, keeping the given name where no proper name is found.
     */
    private List<String> convertDeviceNamesToProperDeviceNames(List<String> deviceList){
        // Keeps the input order. For each name, NetUtils.getProperDeviceName is used when it
        // returns something non-empty, and the given name otherwise. For example, if "host1"
        // resolves to nothing, "host1" is kept.
        List<String> convertedDeviceList = new ArrayList<>();
        for(String deviceName: deviceList){
            String properDeviceName = NetUtils.getProperDeviceName(deviceName);
            if(properDeviceName == null || properDeviceName.isEmpty()){
                convertedDeviceList.add(deviceName);
            }
            else{
                convertedDeviceList.add(properDeviceName);
            }
        }
        // The converted list can only be empty when the input is empty, and in that case the input
        // list itself is returned.
        if(convertedDeviceList.isEmpty()){
            return deviceList;
        }
        return convertedDeviceList;
    }

    /**
     * Each map is posted as-is to the updateDevicePassword endpoint by an AssociateCredentials
     * worker; the method returns once all workers end.
     */
    public void associateSnmpCredentials(List<Map<String, String >> associateSnmpCredentials){
        associateSnmpCredentialsQueue.addAll(associateSnmpCredentials);

        // The thread count follows the size of the given list, not the queue. An empty list starts
        // no threads, and any items already in the queue then stay there.
        int noOfThreads = Math.min(NetworkObjectHolder.maxThreadsForAddDevicesSync, associateSnmpCredentials.size());
        Thread[] threads = new Thread[noOfThreads];
        for(int threadId = 0; threadId < noOfThreads; threadId++){
            threads[threadId] = new Thread(new AssociateCredentials(threadId));
            threads[threadId].start();
        }
        for(Thread thread: threads){
            try {
                thread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    public void associateWmiCredentials(List<Map<String, String >> associateWmiCredentialsMap){
        // The AssociateCredentials workers drain the SNMP queue; both go through updateDevicePassword.
        associateSnmpCredentialsQueue.addAll(associateWmiCredentialsMap);

        // As with SNMP, the thread count is taken from the size of the given list.
        int noOfThreads = Math.min(NetworkObjectHolder.maxThreadsForAddDevicesSync, associateWmiCredentialsMap.size());
        Thread[] threads = new Thread[noOfThreads];
        for(int threadId = 0; threadId < noOfThreads; threadId++){
            threads[threadId] = new Thread(new AssociateCredentials(threadId));
            threads[threadId].start();
        }
        for(Thread thread: threads){
            try {
                thread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Swaps in the caller's own queue instead of copying it, so the workers remove items from the
     * caller's queue and leave it empty when they finish.
     */
    public void associateDeviceTemplates(ConcurrentLinkedQueue<Map<String, String>> associateTemplatesQueue){
        this.associateTemplatesQueue = associateTemplatesQueue;

        // ConcurrentLinkedQueue.size() walks the whole queue; it is called here once, before any
        // worker starts.
        int noOfThreads = Math.min(NetworkObjectHolder.maxThreadsForAddDevicesSync, this.associateTemplatesQueue.size());
        Thread[] threads = new Thread[noOfThreads];
        for(int threadId = 0; threadId < noOfThreads; threadId++){
            threads[threadId] = new Thread(new AssociateDeviceTemplates(threadId));
            threads[threadId].start();
        }
        for(Thread thread: threads){
            try {
                thread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Each map is handed to apiClient.editDeviceDetails by an EditDeviceDetails worker; nothing is
     * returned to the caller.
     */
    public void editDevices(List<Map<String,String>> editDevicesConfigMapList){
        this.editDevicesQueue.addAll(editDevicesConfigMapList);

        int noOfThreads = Math.min(NetworkObjectHolder.maxThreadsForAddDevicesSync, this.editDevicesQueue.size());
        Thread[] threads = new Thread[noOfThreads];
        for(int threadId = 0; threadId < noOfThreads; threadId++){
            threads[threadId] = new Thread(new EditDeviceDetails(threadId));
            threads[threadId].start();
        }
        for (Thread thread: threads){
            try {
                thread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Each name becomes its own RediscoverInterfaceUtil run inside a RediscoverInterfaces worker.
     */
    public void rediscoverInterfacesForDevices(List<String> deviceList){
        this.rediscoverInterfacesDevicesQueue.addAll(deviceList);

        int noOfThreads = Math.min(NetworkObjectHolder.maxThreadsForAddDevicesSync, this.rediscoverInterfacesDevicesQueue.size());
        Thread[] threads = new Thread[noOfThreads];
        for(int threadId = 0; threadId < noOfThreads; threadId++){
            threads[threadId] = new Thread(new RediscoverInterfaces(threadId));
            threads[threadId].start();
        }
        for(Thread thread: threads){
            try {
                thread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Only names found in NetworkAsmModuleConfig's device map are rediscovered; the workers log
     * and skip any others.
     */
    public void rediscoverDevices(List<String> devicesList){
        this.rediscoverDevicesQueue.addAll(devicesList);

        int noOfThreads = Math.min(NetworkObjectHolder.maxThreadsForAddDevicesSync, this.rediscoverDevicesQueue.size());
        Thread[] threads = new Thread[noOfThreads];
        for(int threadId = 0; threadId < noOfThreads; threadId++){
            threads[threadId] = new Thread(new RediscoverDevices(threadId));
            threads[threadId].start();
        }
        for(Thread thread: threads){
            try {
                thread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Falls back to a built-in template when the configured one is null, empty, "UNKNOWN" in any
     * letter case, or missing from templatesInOPM. For example, a network device set to "Linux"
     * with no "Linux" key gets "Custom SNMP Device", while a server gets "Custom Server".
     */
    private String getProperTemplateName(NetworkAsmDeviceConfig deviceConfig, Map<String, String> templatesInOPM) {
        String templateName = deviceConfig.getDeviceTemplateAssociated();
        if(templateName == null || templateName.isEmpty() || templateName.equalsIgnoreCase("UNKNOWN") || !templatesInOPM.containsKey(templateName)){
            templateName = deviceConfig.isNetworkDevice() ? "Custom SNMP Device" : "Custom Server";
        }
        return templateName;
    }

    /**
     * There is no try block around the loop, so an exception thrown by the API call ends this
     * worker while the others keep draining the queue.
     */
    private class AssociateDeviceTemplates implements Runnable{
        private int threadId = -1;

        private AssociateDeviceTemplates(int threadId){
            this.threadId = threadId;
        }

        @Override
        public void run() {
            while(!associateTemplatesQueue.isEmpty()){
                Map<String, String> configMap = associateTemplatesQueue.remove();
                long startTime = System.currentTimeMillis();
                String result = apiClient.associateDeviceTemplate(configMap);
                // The config map goes through NetworkConstants.sanitizeDO before it is logged
                // rather than being printed raw.
                EUMLog.log(logConstant,"[AssociateDeviceTemplates] Thread ID: "+threadId+" | Template associated: "+NetworkConstants.sanitizeDO(configMap)+" | result: "+result+" | timeTaken: "+(System.currentTimeMillis()-startTime));
            }
        }
    }

    /**
     * The catch wraps the whole loop, so the first exception ends this worker and leaves any
     * remaining items to the other workers.
     */
    private class AssociateCredentials implements Runnable{
        private int threadId = -1;

        private AssociateCredentials(int threadId){
            this.threadId = threadId;
        }

        @Override
        public void run() {
            try{
                while(!associateSnmpCredentialsQueue.isEmpty()){
                    Map<String,String> configMap = associateSnmpCredentialsQueue.remove();
                    long startTime  = System.currentTimeMillis();
                    // Sends the config map as the body of a POST to updateDevicePassword; the
                    // response text is only logged.
                    String result = apiClient.directQueryToOPM("/api/json/device/updateDevicePassword", configMap, "POST");
                    EUMLog.log(logConstant,"[AssociateCredentials] Thread ID: "+threadId+" | Credential associated: "+NetworkConstants.sanitizeDO(configMap)+
                                                                " | result: "+result+" | timeTaken: "+(System.currentTimeMillis()-startTime));
                }
            }
            catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns device name mapped to a JSON string of the form {"operation":2,"status":<response
     * object>}. If the same name appears twice, the later result overwrites the earlier one.
     * Devices whose worker stopped on an exception have no entry.
     */
    public Map<String,String> bulkTestCredential(List<String> deviceList, HashMap<String,String> credentialConfigMap){
        this.bulkTestCredentialQueue.addAll(deviceList);
        // A concurrent map, because every worker thread writes its results into this one map.
        ConcurrentHashMap<String,String> resultMap = new ConcurrentHashMap<>();

        int noOfThreads = Math.min(NetworkObjectHolder.maxThreadsForAddDevicesSync, this.bulkTestCredentialQueue.size());
        Thread[] threads = new Thread[noOfThreads];
        for(int threadId = 0; threadId < noOfThreads; threadId++){
            threads[threadId] = new Thread(new TestCredentialTask(credentialConfigMap, resultMap, threadId));
            threads[threadId].start();
        }
        for(Thread thread: threads){
            try {
                thread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // Returned only after all joins, so the map holds every result any worker produced.
        return resultMap;
    }

    /**
     * Every instance shares the same credentialConfigMap and resultMap; only the device name
     * differs per request.
     */
    private class TestCredentialTask implements Runnable {
        private HashMap<String,String> credentialConfigMap;
        private ConcurrentHashMap<String,String> resultMap;
        private int threadId;

        private TestCredentialTask(HashMap<String,String> credentialConfigMap, ConcurrentHashMap<String,String> resultMap, int threadId){
            this.credentialConfigMap = credentialConfigMap;
            this.resultMap = resultMap;
            this.threadId = threadId;
        }

        @Override
        public void run() {
            try {
                while (!bulkTestCredentialQueue.isEmpty()) {
                    String currentDevice = bulkTestCredentialQueue.remove();
                    long startTime = System.currentTimeMillis();
                    // A per-device copy, so adding deviceName never changes the template map that
                    // the other threads are copying at the same time.
                    HashMap<String,String> deviceCredentialConfig = new HashMap<>(credentialConfigMap);
                    deviceCredentialConfig.put("deviceName",currentDevice);
                    String result = apiClient.directQueryToOPM("/api/json/device/testCredential", deviceCredentialConfig, "POST");
                    // The response must parse as a JSON object. If it does not, the exception ends
                    // this worker and the device gets no result entry.
                    JSONObject jobj = new JSONObject(result);
                    JSONObject sendObj = new JSONObject();
                    sendObj.put("operation", 2);
                    sendObj.put("status", jobj);
                    resultMap.put(currentDevice,sendObj.toString());
                    EUMLog.log(logConstant,"[TestCredentialTask] Thread ID: "+threadId+" | Device: "+ currentDevice +" | result: "+result+" | timeTaken: "+(System.currentTimeMillis()-startTime));
                }
            } catch (Exception e) {
                EUMLog.log(logConstant, "[TestCredentialTask] Thread ID: "+threadId+" | Exception: "+e.getMessage());
                e.printStackTrace();
            }
        }
    }

    /**
     * Drains addDevicesQueue, which addDevices fills before starting these workers. An exception
     * ends this worker's loop after printing the stack trace.
     */
    private class AddDevices implements Runnable{
        private int threadId = -1;
        private AddDevices(int threadId){
            this.threadId = threadId;
        }
        @Override
        public void run() {
            try{
                while(!addDevicesQueue.isEmpty()){
                    Map<String,String> configMap = addDevicesQueue.remove();
                    long startTime  = System.currentTimeMillis();
                    // The response is only logged; nothing checks it or passes it back to
                    // addDevices.
                    String result = apiClient.addDevice(configMap);
                    EUMLog.log(logConstant,"[AddDevices] Thread ID: "+threadId+" | Device added: "+NetworkConstants.sanitizeDO(configMap)+
                                                                " | result: "+result+" | timeTaken: "+(System.currentTimeMillis()-startTime));
                }
            }
            catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Works like AddDevices, but sends each map to apiClient.editDeviceDetails.
     */
    private class EditDeviceDetails implements Runnable{
        private int threadId = -1;

        private EditDeviceDetails(int threadId){
            this.threadId = threadId;
        }

        @Override
        public void run() {
            try{
                while(!editDevicesQueue.isEmpty()){
                    Map<String,String> configMap = editDevicesQueue.remove();
                    long startTime  = System.currentTimeMillis();
                    String result = apiClient.editDeviceDetails(configMap);
                    EUMLog.log(logConstant,"[EditDeviceDetails] Thread ID: "+threadId+" | Device Edited: "+NetworkConstants.sanitizeDO(configMap)+
                                                                " | result: "+result+" | timeTaken: "+(System.currentTimeMillis()-startTime));
                }
            }
            catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Does its work on this worker thread and reports a failed run only through the log.
     */
    private class RediscoverInterfaces implements Runnable{
        private int threadId = -1;

        private RediscoverInterfaces(int threadId){
            this.threadId = threadId;
        }

        @Override
        public void run() {
            while(!rediscoverInterfacesDevicesQueue.isEmpty()){
                String deviceName = rediscoverInterfacesDevicesQueue.remove();
                long startTime  = System.currentTimeMillis();
                // The device name is passed as both of the first two arguments, along with this
                // instance's migration flag.
                RediscoverInterfaceUtil rediscoverInterfaceObject = new RediscoverInterfaceUtil(deviceName, deviceName, false, isMigration);
                boolean result = rediscoverInterfaceObject.startDiscovery();
                // A false result is logged without the thread id or the time taken.
                if(!result){
                    EUMLog.log(logConstant,"[RediscoverInterfaces] Something went wrong in interface rediscovery ??");
                }
                else{
                    EUMLog.log(logConstant,"[RediscoverInterfaces] Thread ID: "+threadId+" | Interface Rediscovery completed for device: "+deviceName+
                                                                " | result: "+result+" | timeTaken: "+(System.currentTimeMillis()-startTime));
                }
            }
        }
    }

    /**
     * Rebuilds each device from its stored configuration rather than from anything in the queue.
     */
    private class RediscoverDevices implements Runnable{
        private int threadId = -1;

        private RediscoverDevices(int threadId){
            this.threadId = threadId;
        }

        @Override
        public void run() {
            while(!rediscoverDevicesQueue.isEmpty()){
                String deviceName = rediscoverDevicesQueue.remove();
                long startTime = System.currentTimeMillis();
                // The queue holds only names, so the credential, template and WMI credential are
                // looked up from NetworkAsmModuleConfig at processing time.
                NetworkAsmDeviceConfig deviceConfig = NetworkAsmModuleConfig.getNetworkAsmDeviceConfigMap().get(deviceName);
                if (deviceConfig != null) {
                    // Hands the stored values to syncUtil, which in migration mode is the helper
                    // built for migration.
                    String result = syncUtil.rediscoverDevice(deviceConfig.getDeviceName(), deviceConfig.getCredential(), deviceConfig.getDeviceTemplateAssociated(), deviceConfig.getWmiCredential());
                    EUMLog.log(logConstant, "[RediscoverDevices] Thread ID: " + threadId + " | Device Rediscovery completed for device: " + deviceName + " | result: " + result + " | timeTaken: " + (System.currentTimeMillis() - startTime));
                }
                 else {
                    EUMLog.log(logConstant, "[RediscoverDevices] Device not present in NetworkAsmModuleConfig");
                }
            }
        }
    }

}
