/*
 * Runs one of several maintenance jobs for the network module, chosen by the string tag given to
 * the constructor and dispatched in run() when a scheduler executes the instance. Jobs include
 * pruning old log and backup files, adding or removing per-device feature metrics, rediscovering
 * interfaces, stopping or starting the module, running configured queries, cleaning data tables,
 * checking folder sizes and writing an average flow rate to a properties file. Most jobs fetch the
 * device list fresh through RestAPIClient and act on each device. State shared with other runs
 * lives in NetworkObjectHolder static fields, and two JSON configs are read once and then cached
 * there.
 */
package com.talrazo.probe.network.datacollection;

import com.manageengine.eum.agent.util.ObjectHolder;
import com.manageengine.eum.util.EUMLog;
import com.manageengine.eum.util.Util;
import com.talrazo.probe.netflow.util.NetflowDcConstants;
import com.talrazo.probe.network.diagnostics.OpManagerUtil;
import com.talrazo.probe.network.migration.NetworkModuleMigrator;
import com.talrazo.probe.network.startup.NetworkModulePostStartupActions;
import com.talrazo.probe.network.startup.NetworkObjectHolder;
import com.talrazo.probe.network.util.OPMConfigModifier;
import com.talrazo.probe.server.util.ServerUtil;

import java.io.File;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.AgeFileFilter;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each instance carries one task tag fixed at construction, and the extra fields only matter to
 * the tasks that read them, so the constructor used must match the tag.
 */
public class NetworkSchedulers implements Runnable{

    /**
     * Compared in run() against exact, case-sensitive strings; a null value makes run() throw at
     * its first comparison.
     */
    String scheduleName = null;
    /**
     * Read only by the DEVICEFEATURELIST and REDISCOVERINTERFACESFORNEWDEVICES jobs; when null or
     * empty, both of those jobs do no per-device work.
     */
    Set<String> devicesList = null;
    /**
     * Both flags are passed unchanged to removePerfMonsFromDevice for every device, and they stay
     * false unless the three-argument constructor is used.
     */
    private boolean removeRouter = false;
    private boolean removeTunnel = false;

    public NetworkSchedulers(String scheduleType){
        this.scheduleName = scheduleType;
    }

    public NetworkSchedulers(String scheduleType, Set<String> devicesList){
        this(scheduleType);
        this.devicesList = devicesList;
    }

    public NetworkSchedulers(String scheduleType, boolean removeRouter, boolean removeTunnel){
        this(scheduleType);
        this.removeRouter = removeRouter;
        this.removeTunnel = removeTunnel;
    }


    //method for cleaning logs of network module parents
    private void cleanLogs(){
        // Two directories are pruned in turn, each with its own age limit. Each single delete has
        // its own try, so one failing file does not stop the rest, but an exception while building
        // a path or listing a directory skips everything after it in this method.
        try{
            File filesDir = new File(NetUtils.getOpManagerHome() + File.separator + "tomcat" + File.separator + "logs");
            if(filesDir.exists() && filesDir.isDirectory()){
                // 10 days
                long fileAge = System.currentTimeMillis() - 864000000L;

                // The third argument is the directory filter; passing null makes listFiles return
                // only files directly inside the folder, without descending into subdirectories.
                // The cutoff 864000000 ms is 10 × 86,400,000, so a file last modified 11 days ago
                // is selected and one from 9 days ago is kept.
                Collection<File> filesToDelete = FileUtils.listFiles(filesDir, new AgeFileFilter(fileAge), null);

                for(File file : filesToDelete){
                    try{
                        EUMLog.log("NETWORK", "[Network Scheduler] : Deleting old Tomcat log File " + file.getAbsolutePath());
                        file.delete();
                    } catch (Exception e1){
                        EUMLog.log("NETWORK", "[Network Scheduler] : Unable to delete old Tomcat log File " + file.getAbsolutePath() + " due to error : " + e1.getMessage());
                        e1.printStackTrace();
                    }
                }
            }

            // The second folder is resolved from the eum.home system property plus the OPM.homeDir
            // plugin property, then backup/history beneath it.
            filesDir = new File(System.getProperty("eum.home") + File.separator + ObjectHolder.getpluginModules().getProperty("OPM.homeDir") + File.separator + "backup" + File.separator + "history");
            if(filesDir.exists() && filesDir.isDirectory()){
                // 60 days
                long fileAge = System.currentTimeMillis() - 5184000000L;
                // 5184000000 ms is 60 × 86,400,000, so the cutoff is 60 days before now; the
                // listing again covers only the top level of the folder.
                Collection<File> filesToDelete = FileUtils.listFiles(filesDir, new AgeFileFilter(fileAge), null);

                for(File file : filesToDelete){
                    try{
                        EUMLog.log("NETWORK", "[Network Scheduler] : Deleting old Network backup history File " + file.getAbsolutePath());
                        file.delete();
                    } catch (Exception e1){
                        EUMLog.log("NETWORK", "[Network Scheduler] : Unable to delete old Network backup history File " + file.getAbsolutePath() + " due to error : " + e1.getMessage());
                        e1.printStackTrace();
                    }
                }
            }



        } catch (Exception e) {
            EUMLog.log("NETWORK","[Network Scheduler] : Exception occured in deleting Network Tomcat logs");
            e.printStackTrace();
        }
    }

    /**
     * Works only on the device names given to the constructor and builds a fresh
     * NetworkFeatureUtil for each one. A single try wraps the whole loop, so an exception for one
     * device also skips the devices after it.
     */
    private void checkAndAddMetricsForDevices(){
        try{
            if(devicesList != null && !devicesList.isEmpty()){
                //for each device
                for(String deviceName : devicesList){
                    //add perfmon for metrics
                    NetworkFeatureUtil nwFeatureUtil = new NetworkFeatureUtil(deviceName);
                    nwFeatureUtil.checkAndAddMetrics();
                }
            }
        } catch (Exception e) {
            EUMLog.log("NETWORK","[Network Scheduler] : Exception occured in checkandAddMetrics");
            e.printStackTrace();
        }
    }

    /**
     * Fetches the current device list and applies the same router and tunnel flags to every device
     * that passes the filter below. A failure for one device ends the loop for the devices after
     * it.
     */
    private void removeFeatureMetricsFromAllDevices(){
        try{
            RestAPIClient client = new RestAPIClient(10);
            JSONArray listdevices = client.getDevicesList();

            for (int index = 0; index < listdevices.length(); index++) {
                JSONObject deviceObj = listdevices.getJSONObject(index);
                // optString returns an empty string when the key is absent, so a device with no
                // numericStatus is still processed; only an explicit "7" is skipped.
                if (!deviceObj.optString("numericStatus").equals("7") && deviceObj.has("deviceName")) {
                    String deviceName = deviceObj.getString("deviceName");

                    EUMLog.log("NETWORK", "[Network Scheduler] : Removing router/tunnel perfmons for device: " + deviceName
                            + " | removeRouter: " + removeRouter + " | removeTunnel: " + removeTunnel);
                    NetworkFeatureUtil nwFeatureUtil = new NetworkFeatureUtil(deviceName);
                    nwFeatureUtil.removePerfMonsFromDevice(removeRouter, removeTunnel);
                }
            }
        } catch (Exception e) {
            EUMLog.log("NETWORK","[Network Scheduler] : Exception occured in removeFeatureMetricsFromAllDevices");
            e.printStackTrace();
        }
    }

    /**
     * Runs in two phases: first it refreshes the feature-list config, then it checks every device.
     * A failed refresh is logged and the device loop still runs with whatever config is already
     * loaded.
     */
    private void checkAndAddFeatureMetrics(){
        //refresh feature list config before running feature check
        try {
            EUMLog.log("NETWORK", "[Network Scheduler] : Refreshing network feature config before feature check");
            ConfigDataFetcher configDataFetcher = new ConfigDataFetcher(Arrays.asList(new String[]{"network-feature-list"}));
            // run() is called directly on the current thread, so the refresh finishes before the
            // device loop below starts.
            configDataFetcher.run();
        } catch (Exception e) {
            EUMLog.log("NETWORK", "[Network Scheduler] : Exception in refreshing network feature config, proceeding with existing config");
            e.printStackTrace();
        }


        try{
            RestAPIClient client = new RestAPIClient(10);
            JSONArray listdevices = client.getDevicesList();

            for(int index=0;index<listdevices.length();index++){

                JSONObject deviceObj = listdevices.getJSONObject(index);
                // A device must have both ipaddress and deviceName to be checked; the IP is used
                // here only in the log line.
                if (!deviceObj.optString("numericStatus").equals("7") && deviceObj.has("ipaddress") && deviceObj.has("deviceName")) {
                    String deviceIP = deviceObj.getString("ipaddress");
                    String deviceName = deviceObj.getString("deviceName");

                    String response = "Error In Operation";

                    EUMLog.log("NETWORK", "[Network Scheduler] : Starting TestFeature process for device: " + deviceIP);
                    NetworkFeatureUtil nwFeatureUtil = new NetworkFeatureUtil(deviceName);
                    nwFeatureUtil.checkAndAddMetrics();

                }
            }
        } catch (Exception e) {
            EUMLog.log("NETWORK","[Network Scheduler] : Exception occured in checkandAddMetrics");
            e.printStackTrace();
        }
    }

    /**
     * The NetApp table entry check and the optional NetApp rediscovery run before the
     * disabled-flag test, so they happen even when auto rediscovery of interfaces is turned off.
     */
    private void rediscoverInterfaces() {
        DeviceTemplatesUtil.checkAndAddNetAppMetricsTableEntry();
        
        if (NetworkObjectHolder.rediscoverNetAppDevicesEnabled) {
            NetUtils.rediscoverNetAppDevices();
        }
        
        if (NetworkObjectHolder.autoRediscoverInterfacesDisabled) {
            EUMLog.log("NETWORK", "[Network Scheduler] : Auto Rediscovery of Interfaces is Disabled, Hence Returning.");
            return;
        }
        EUMLog.log("NETWORK", "[Network Scheduler] : Auto Rediscovery of Interfaces is Enabled.");
        // The device list is fetched outside both try blocks, so an exception from getDevicesList
        // leaves this method and run() instead of being logged here.
        RestAPIClient client = new RestAPIClient(10);
        JSONArray listDevices = client.getDevicesList();
        try{
            for (int index=0;index<listDevices.length();index++) {
                JSONObject deviceObj = listDevices.getJSONObject(index);
                // A try for each device means an exception for one device is logged and the loop
                // continues with the next.
                try{
                    if (!deviceObj.optString("numericStatus").equals("7") && deviceObj.has("ipaddress") && deviceObj.has("deviceName")) {
                        String deviceIP = deviceObj.getString("ipaddress");
                        String deviceName = deviceObj.getString("deviceName");
                        String response = "Error In Operation";
                        EUMLog.log("NETWORK", "[Network Scheduler] : Starting rediscover interface process for device: " + deviceIP);
                        RediscoverInterfaceUtil rediscoverInterfaceObject = new RediscoverInterfaceUtil(deviceIP, deviceName, false);
                        boolean result = rediscoverInterfaceObject.startDiscovery();
                        // When startDiscovery returns false, the default "Error In Operation" text
                        // is what gets logged.
                        response = result ? "Interfaces Rediscoverd Sucessfuly" : response;
                        EUMLog.log("NETWORK", "[Network Scheduler] : Response: " + response);
                    }
                }catch(Exception e){
                    EUMLog.log("NETWORK","[Network Scheduler] : Exception occured in removing duplicates and discovering interfaces for device"+deviceObj);
                    e.printStackTrace();
                }
            }
        }catch (Exception e) {
            EUMLog.log("NETWORK","[Network Scheduler] : Exception occured in rediscovering interfaces");
            e.printStackTrace();
        }
    }

    /**
     * Builds a map from device name to its isSNMP flag from the full device list. Then, for each
     * name given to the constructor that has zero interfaces, it starts a rediscovery unless that
     * device is recorded as non-SNMP.
     */
    private void rediscoverInterfacesForDiscoveredDevices(){
        EUMLog.log("NETWORK","Starting Rediscover interfaces for discovered devices");
        RestAPIClient restAPIClient = new RestAPIClient();
        JSONArray deviceList = restAPIClient.getDevicesList();

        HashMap<String,Boolean> snmpStatusMap =new HashMap<>();
        if(!deviceList.isEmpty()){
            for(Object device : deviceList){
                JSONObject deviceJson = (JSONObject) device;
                // optBoolean returns false when isSNMP is missing, so a listed device without that
                // key counts as non-SNMP and is skipped below.
                snmpStatusMap.put(deviceJson.optString("deviceName"),deviceJson.optBoolean("isSNMP"));
            }
        }

        if(devicesList != null && !devicesList.isEmpty()){
            //for each device
            for(String deviceName : devicesList){

                // One REST call per device with no try around it, so an exception here ends the
                // loop and leaves run().
                int interfaceCount = (restAPIClient.getInterfacesList(deviceName).length());
                if(interfaceCount == 0){
                    // The default of true covers names absent from the fetched list. For example,
                    // "r1" listed with isSNMP false is skipped, while "r2" not in the list at all
                    // is rediscovered.
                    if(snmpStatusMap.getOrDefault(deviceName, true)){
                        EUMLog.log("NETWORK","Rediscovering interfaces for "+ deviceName + " after discovery");
                        // The device name is passed as both of the first two arguments, whereas
                        // rediscoverInterfaces passes the IP address first.
                        RediscoverInterfaceUtil rediscoverInterfaceObject = new RediscoverInterfaceUtil(deviceName, deviceName, false);
                        rediscoverInterfaceObject.startDiscovery();
                    }
                }
            }
        }
    }

    /**
     * Takes the status code from the command executor, then always sleeps 10 seconds before acting
     * on it. Module status is reloaded only when the code is 0. An interrupted sleep ends up in
     * the catch and skips the reload.
     */
    public void stopOpManager(){
    	try{
            int status = -1;
            CommandExecutor executor = NetUtils.getCommandObject();
            status = executor.stopOpManager();
            // Holds the calling thread for 10,000 ms whatever the stop result was.
            Thread.sleep(TimeUnit.SECONDS.toMillis(10));
            if(status == 0){
                NetworkObjectHolder.loadModuleStatus();
            }
            
        }catch (Exception e) {
            EUMLog.log("NETWORK","[Network Module Stopper] : Exception occured in stopping OpManager");
            e.printStackTrace();
        }
    }

    /**
     * Consults getModuleCurrentStatus, not the getModuleStatus used by the other jobs, and starts
     * the module only when that returns false.
     */
    public void startOpManager(){
        if(!NetworkObjectHolder.getModuleCurrentStatus()){
            EUMLog.log("NETWORK","[Network Scheduler] : Module is Down, so calling startOpManager method in Network Schedulers.");
            NetUtils.startOpManager();
        }else{
            EUMLog.log("NETWORK","[Network Scheduler] : Module is up. so not calling startOpManager method in Network Schedulers.");
        }
    }

    /**
     * Runs the configured insert queries when the module status is true. Otherwise it schedules a
     * fresh AUTOQUERYEXEC task, so attempts repeat every 300000 ms (5 × 60,000, i.e. five minutes)
     * until the status becomes true.
     */
    public void autoExecuteQueriesInOpmDB(){
        String output = "";
        if(NetworkObjectHolder.getModuleStatus()) {
            output  = OpManagerUtil.processInsertQueriesConf();
        } else {
            try{
                output  =  "OPM is not running will retry after 5 mins.";
                // A new instance is scheduled rather than this one, and each retry that finds the
                // module down schedules the next one in turn.
                NetworkObjectHolder.getScheduler().scheduleTask(new NetworkSchedulers("AUTOQUERYEXEC"), 300000L, 0L);
            } catch (Exception e){
                output += " Exception while re-scheduling the task";
                e.printStackTrace();
            }
        }
        EUMLog.log("NETWORK","[Network Scheduler] : Automatic Query Execution Output : " + output);
    }

    //method for running automigration
    public void runAutoMigration(){
        // Failures here are only printed as a stack trace, with no EUMLog entry.
        try{
            NetworkModuleMigrator.downloadAndMigrateNetworkModule();
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }
    
    //Method to clean the data tables listed per product in DataTables.json
    public void segregateDataTables(){
        // DataTables.json is read on the first call only and cached in a shared static field, so
        // later runs reuse that text even if the file changes afterwards.
        try{
            if(NetworkObjectHolder.dataTblsList == null) {
                NetworkObjectHolder.dataTblsList = NetUtils.readCollectedData(NetworkConstants.NETWORK_CONF_FOLDER_PATH + File.separator + "DataTables.json");
            }

            // The cached text is parsed again on each run. Only the OPM and NETFLOW keys are acted
            // on, any other key is ignored, and the processing order follows keys() iteration.
            JSONObject DataTblsJSON = new JSONObject(NetworkObjectHolder.dataTblsList);
            Iterator<String > itr = DataTblsJSON.keys();

            while(itr.hasNext()){
                String product = itr.next();
                // For example, {"OPM":["t1"],"NETFLOW":[]} cleans t1 for OPM and only logs that
                // NETFLOW has nothing to clean.
                if(product.equals("OPM")) {
                    JSONArray tableList = DataTblsJSON.getJSONArray("OPM");
                    if(tableList.length() != 0) {
                        NetUtils.CleanDataTables(tableList, "OPM");
                    }
                    else{
                        EUMLog.log("NETWORK", "[Network Scheduler] : segregateDataTables - no tables to clean in product : OPM");
                    }
                }
                else if(product.equals("NETFLOW")){
                    JSONArray tableList = DataTblsJSON.getJSONArray("NETFLOW");
                    if(tableList.length() != 0) {
                        NetUtils.CleanDataTables(tableList, "NETFLOW");
                    }
                    else {
                        EUMLog.log("NETWORK", "[Network Scheduler] : segregateDataTables - no tables to clean in product : NETFLOW");
                    }
                }
            }
        }
        catch(Exception e){
            EUMLog.log("NETWORK", "[Net Utils] : Exception occured in segregateDataTables method ");
            e.printStackTrace();
        }
    }



    /**
     * Divides the poller's total flow rate by the count of netflow interfaces and writes the
     * whole-number result as opm.avg.flows.per.netflow.interface. For example, 1200 flows/sec over
     * 5 interfaces gives 240.
     */
    private void updateNetflowRateInConfFile(){
        try{
            BigInteger flowRate = NetflowDcConstants.getTotalFlowRateOfPoller();
            // A null or non-positive total ends the job before the interface count is read or any
            // file is touched.
            if(flowRate == null || flowRate.compareTo(BigInteger.ZERO) <= 0){
                EUMLog.log("NETWORK","[Network Scheduler] : Skipping netflow rate update in OpmConfig.properties as computed flow rate is invalid: " + flowRate);
                return;
            }
            Map<String, String> configMap = new HashMap<>();
            // Long division below truncates; 3 flows/sec over 4 interfaces gives 0, which takes
            // the skip branch instead of writing.
            int netflowInterfaceCount = OPMConfigModifier.getTotalNetflowInterfaceCount();
            //calculate avg flowrate for each interface and write that value to conf
            long avgFlowRatePerIntf = flowRate.longValue() / netflowInterfaceCount;
            EUMLog.log("NETWORK","[Network Scheduler] : Current flowrate is " + flowRate + " and per interface flowrate is " + avgFlowRatePerIntf+ "(flows/sec)");
            if(avgFlowRatePerIntf > 0){
                File confFile = new File(NetworkConstants.OPM_CONFIG_PROPERTIES_FILE_PATH);
                // The properties file is created empty when missing, so the change below always
                // has a target file.
                if(!confFile.exists()) {
                    confFile.createNewFile();
                    EUMLog.log("NETWORK", "[NetUtils] : Created new config file : " + NetworkConstants.OPM_CONFIG_PROPERTIES_FILE_PATH);
                }

                configMap.put("opm.avg.flows.per.netflow.interface", String.valueOf(avgFlowRatePerIntf));

                //update the value in config file
                NetUtils.changeNetworkModuleConfFile(configMap, NetworkConstants.OPM_CONFIG_PROPERTIES_FILE_PATH);

                // Properties are reloaded right after the write, so the holder's fields reflect
                // the new file contents.
                NetworkObjectHolder.loadNetworkProps();

                EUMLog.log("NETWORK", "[Network Scheduler] : Updated opm.avg.flows.per.netflow.interface in OpmConfig.properties to " + flowRate + " (was " + NetworkObjectHolder.opmAvgFlowsPerNetflowInterface + "), will be applied on next restart.");
            } else {
                EUMLog.log("NETWORK","[Network Scheduler] : Skipping netflow rate update in OpmConfig.properties as computed average flow rate per interface is invalid: "
                        + avgFlowRatePerIntf + "flowrateofPoller(per sec) : " + flowRate.longValue());
            }
        } catch (Exception e){
            EUMLog.log("NETWORK", "[Network Scheduler] : Exception occured in updateNetflowRateInNetworkConf");
            e.printStackTrace();
        }
    }

    /**
     * Runs the post-startup actions again with the queries and APIs stored in NetworkObjectHolder.
     * It does nothing when the module is down or when that array is null or empty.
     */
    private void runDynamicPostStartupActions() {
        try{
            // Skip if OpManager is not up and running
            if(!NetworkObjectHolder.getModuleStatus()) {
                EUMLog.log("NETWORK", "[Network Scheduler] : Module is Down, skipping dynamic post startup actions.");
                return;
            }
            JSONArray dynamicQueriesAndApis = NetworkObjectHolder.dynamicQueriesAndApis;
            if(dynamicQueriesAndApis == null || dynamicQueriesAndApis.length() == 0){
                EUMLog.log("NETWORK", "[Network Scheduler] : No dynamic queries or APIs present, skipping dynamic post startup actions.");
                return;
            }
            // run() is called directly, so the actions execute on this scheduler thread before the
            // method returns.
            NetworkModulePostStartupActions postStartupActions = new NetworkModulePostStartupActions(true, dynamicQueriesAndApis);
            postStartupActions.run();
        } catch (Exception e){
            EUMLog.log("NETWORK", "[Network Scheduler] : Exception occured in runDynamicPostStartupActions method ");
            e.printStackTrace();
        }
    }

    /**
     * FolderSizeCheck.json is read on the first call and then cached in a shared static field. Its
     * "list" array must be present, and every entry needs path, threshold and unit; a missing key
     * throws, and the catch below logs it, which also ends the loop.
     */
    public void checkFolderSize(){
        try{
            if(NetworkObjectHolder.folderSizeCheckupList == null) {
                NetworkObjectHolder.folderSizeCheckupList = NetUtils.readCollectedData(NetworkConstants.NETWORK_CONF_FOLDER_PATH + File.separator + "FolderSizeCheck.json");
            }

            JSONObject FolderListJSON = new JSONObject(NetworkObjectHolder.folderSizeCheckupList);
            JSONArray folderListArray = FolderListJSON.getJSONArray("list");

            if(folderListArray.length() != 0) {
                for (int i = 0; i < folderListArray.length(); i++) {
                    JSONObject folderObj = folderListArray.getJSONObject(i);

                    String path = folderObj.getString("path");
                    // Commas in the configured path stand for directory separators and are
                    // replaced with separator text suited to the platform.
                    if (Util.isWindows()) {
                        path = path.replaceAll(",", File.separator + "\\" + File.separator + "\\");
                    }
                    else {
                        path = path.replaceAll(",", File.separator);
                    }
                    // Each path is resolved relative to the eum.home system property.
                    path = System.getProperty("eum.home") + File.separator +path;

                    File folder = new File(path);

                    int threshold = folderObj.getInt("threshold");

                    String unit = folderObj.getString("unit");

                    NetUtils.checkAndAlertFolderSize(folder, threshold, unit, false);
                }
            }
            else{
                EUMLog.log("NETWORK", "[Network Scheduler] : checkFolderSize - no folders in list for checking");
            }
        }
        catch(Exception e){
            EUMLog.log("NETWORK", "[Network Scheduler] : Exception occured in checkFolderSize method ");
            e.printStackTrace();
        }
    }

    /**
     * Every tag has its own if with no else. A known tag runs exactly one block, and an unknown
     * tag runs none. Exceptions that a job does not catch itself, such as those from
     * getDevicesList in rediscoverInterfaces, leave run().
     */
    @Override
    public void run(){
        if(scheduleName.equals("TOMCATLOGSCLEAN")) {
            EUMLog.log("NETWORK", "[Network Scheduler] : Clean tomcat logs scheduled method called");
            cleanLogs();
        }

        if(scheduleName.equals("REDISCOVERINTERFACES")) {
            EUMLog.log("NETWORK", "[Network Scheduler] : Rediscover interfaces scheduled method called");
            rediscoverInterfaces();
        }

        if(scheduleName.equals("REDISCOVERINTERFACESFORNEWDEVICES")) {
            EUMLog.log("NETWORK", "[Network Scheduler] : Rediscover interfaces for new devices scheduled method called");
            rediscoverInterfacesForDiscoveredDevices();
        }

        if(scheduleName.equals("STOPOPMANAGER")){
            EUMLog.log("NETWORK","[Network Module Stopper] : Stop OpManager method called");
            stopOpManager();
        }

        if(scheduleName.equals("STARTOPMANAGER")){
            EUMLog.log("NETWORK","[Network Module Starter] : Start OpManager method called");
            startOpManager();
        }

        if(scheduleName.equals("AUTOQUERYEXEC")){
            EUMLog.log("NETWORK","[Network Scheduler] : Automatic Query Execution Method Called");
            autoExecuteQueriesInOpmDB();
        }

        if(scheduleName.equals("RUNMIGRATION")){
            runAutoMigration();
        }

        if(scheduleName.equals("CLEANDATATABLES")){
            EUMLog.log("NETWORK","[Network Scheduler] : Segregate Data Tables Method Called");
            segregateDataTables();
        }

        if(scheduleName.equals("CHECKFOLDERSIZE")){
            EUMLog.log("NETWORK", "[Network Scheduler] : check Folder Size Method Called");
            checkFolderSize();
        }
        
        // This job logs under ASMLOG rather than NETWORK and hands all of its work to ServerUtil.
        if(scheduleName.equals("ASMREDISCOVERDISKS")){
            EUMLog.log("ASMLOG","[Network Scheduler] : Rediscover Disks Scheduler called");
            ServerUtil.rediscoverDisks();
        }

        // The log line is written after the device checks finish, not before they start.
        if(scheduleName.equals("ALLDEVICEFEATURELIST")){
            checkAndAddFeatureMetrics();
            EUMLog.log("NETWORK", "[Network Scheduler] : check Features for all devices.");
        }

        if(scheduleName.equals("DEVICEFEATURELIST")){
            checkAndAddMetricsForDevices();
            EUMLog.log("NETWORK", "[Network Scheduler] : check Features for a device");
        }

        // The removeRouter and removeTunnel flags only take effect when this tag is built with the
        // three-argument constructor; with any other constructor both stay false.
        if(scheduleName.equals("REMOVEFEATUREMETRICS")){
            removeFeatureMetricsFromAllDevices();
            EUMLog.log("NETWORK", "[Network Scheduler] : remove router/tunnel feature metrics for all devices.");
        }

        if(scheduleName.equals("UPDATEFLOWRATE")) {
            EUMLog.log("NETWORK", "[Network Scheduler] : Update Netflow Rate in OpmConfig.properties method called");
            updateNetflowRateInConfFile();
        }

        if(scheduleName.equals("DYNAMICPOSTSTARTUP")) {
            EUMLog.log("NETWORK", "[Network Scheduler] : Dynamic Post Startup Actions method called");
            runDynamicPostStartupActions();
        }
    }
}
