/*
 * Starts and stops the network monitoring module for the agent. startServer first checks that the
 * module files are present and then runs the pre-start actions. It then creates thread pools,
 * initialises the submodules and starts the module process, and schedules the data collectors and
 * file uploaders. A finally block schedules the periodic maintenance tasks and starts the
 * submodules that are gated by version. All shared state, including the schedulers, the flags and
 * the intervals, lives in static fields of NetworkObjectHolder. initializeSchedulers must run
 * before any schedule method, because every schedule method reads its pool from that holder.
 * shutDown stops the process and the pools, then resets the holder.
 */
package com.talrazo.probe.network.startup;

import com.manageengine.eum.agent.commframework.NetworkFileDownloader;
import com.manageengine.eum.agent.schedulingframework.ScheduleManager;
import com.manageengine.eum.agent.startup.ServerInterface;
import com.manageengine.eum.agent.util.ObjectHolder;
import com.manageengine.eum.agent.util.ServerAgentConstants;
import com.manageengine.eum.network.util.NetworkPluginHeartBeat;
import com.manageengine.eum.util.EUMLog;
import com.manageengine.eum.util.Util;
import com.talrazo.probe.ciscoaci.datacollection.CiscoACIDataCollector;
import com.talrazo.probe.ciscoaci.datacollection.CiscoACIFileUploader;
import com.talrazo.probe.ciscoucs.datacollection.CiscoUCSMonitoringDataSender;
import com.talrazo.probe.ciscoucs.datacollection.CiscoUCSMonitoringFileUploader;
import com.talrazo.probe.ciscoucs.sync.CiscoUCSConfigDataFetcher;
import com.talrazo.probe.dhcp.startup.DhcpController;
import com.talrazo.probe.fwa.startup.FwaController;
import com.talrazo.probe.ipam.startup.IPAMController;
import com.talrazo.probe.ipsla.datacollection.IpslaDataSender;
import com.talrazo.probe.ipsla.datacollection.IpslaFileUploader;
import com.talrazo.probe.ncm.startup.NCMController;
import com.talrazo.probe.netflow.startup.NetflowController;
import com.talrazo.probe.network.config.NetworkAsmModuleConfig;
import com.talrazo.probe.network.datacollection.ConfigDataFetcher;
import com.talrazo.probe.network.datacollection.ContinuousPollingDCController;
import com.talrazo.probe.network.datacollection.DCController;
import com.talrazo.probe.network.datacollection.NetUtils;
import com.talrazo.probe.network.datacollection.NetworkDcValidator;
import com.talrazo.probe.network.datacollection.NetworkSchedulers;
import com.talrazo.probe.network.datacollection.OPMUsageCollector;
import com.talrazo.probe.network.datacollection.PollingValidator;
import com.talrazo.probe.network.datacollection.data.SystemUpTimePoller;
import com.talrazo.probe.network.datacollection.uploader.NetworkFileUploader;
import com.talrazo.probe.network.datacollection.uploader.NetworkImmediateFileUploader;
import com.talrazo.probe.network.discovery.DiscoveryManager;
import com.talrazo.probe.network.file.uploader.config.FileUploaderConfig;
import com.talrazo.probe.network.sync.NetworkSyncStarter;
import com.talrazo.probe.network.sync.ValidateDeviceConfigInOpm;
import com.talrazo.probe.network.syslog.SysLogController;
import com.talrazo.probe.network.trap.TrapConfigReceiver;
import com.talrazo.probe.network.trap.TrapDataCollector;
import com.talrazo.probe.network.trap.TrapDataSender;
import com.talrazo.probe.network.trap.TrapMonitorUtil;
import com.talrazo.probe.network.util.OPMConfigModifier;
import com.talrazo.probe.server.datacollection.ServerFileUploader;
import com.talrazo.probe.storage.datacollection.StorageMonitoringDataSender;
import com.talrazo.probe.storage.datacollection.StorageMonitoringFileUploader;
import com.talrazo.probe.storage.sync.StorageConfigDataFetcher;
import com.talrazo.probe.wlc.startup.WLCController;

import java.io.File;
import java.util.Arrays;
import java.util.Date;
import java.util.Properties;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Implements the agent's ServerInterface so that the agent can start, query and stop the network
 * module through startServer, isStarted and shutDown.
 */
public class MEOpmanagerController implements ServerInterface {
	
	/**
	 * Set to true as soon as the availability check passes, even if a later startup step throws.
	 * shutDown clears it first, so a caller sees false while teardown is still running.
	 */
	public boolean isStarted=false;
	
	/**
	 * Calls shutDownAllSchedulers first, so a restart does not leave the previous pools running
	 * beside the new ones. It then builds five pools with 20, 4, 1 and 2 threads, and dcThreads
	 * threads for the last one. If this throws, the holder may keep a mix of new and old pool
	 * references.
	 */
	private void initializeSchedulers(){
		try{
			shutDownAllSchedulers();
			EUMLog.log("NETWORK", "[MEOpmanagerController] : Initializing all Schedulers...");
			NetworkObjectHolder.scheduler = new ScheduleManager(20);
			NetworkObjectHolder.uploadScheduler = new ScheduleManager(4);
			NetworkObjectHolder.heartBeatScheduler = new ScheduleManager(1);
			NetworkObjectHolder.dcControlScheduler = new ScheduleManager(2);//Two worker threads for the network and server DCController.
			NetworkObjectHolder.dcScheduler = new ScheduleManager(NetworkObjectHolder.dcThreads);
		}catch(Exception e){
			EUMLog.log("NETWORK", "Exception occured in initializeSchedulers.");
			e.printStackTrace();
		}
	}
	
	/**
	 * Most schedule methods below use this 20-thread general pool. It only holds tasks after
	 * initializeSchedulers has replaced the holder's scheduler.
	 */
	public static ScheduleManager getNetworkScheduler() {
		return NetworkObjectHolder.getScheduler();
	}


	public boolean isStarted() {
		return isStarted;
	}

	
	/**
	 * The order matters. The flag is cleared, the module process is stopped, the holder's pools
	 * and the uploader config pools are shut down, and then the holder is reset. The
	 * is_API_Response_Changed_OPM check runs after reset(), so it sees whatever reset leaves in
	 * that field. Any Throwable skips the remaining steps, and the finally log runs either way.
	 */
	public void shutDown() {
		this.isStarted=false;
		EUMLog.log("NETWORK", "[MEOpmanagerController] : Network Module Shut Down called.");
		try {
			NetUtils.stopOpManager(true);
			shutDownAllSchedulers();
			FileUploaderConfig.shutdownAllSchedulers();
			NetworkObjectHolder.reset();
			EUMLog.log("NETWORK", "[MEOpmanagerController] : All Scheduled threads shutdowned with isStarted flag : "+isStarted());
			if(NetworkObjectHolder.is_API_Response_Changed_OPM) {
				NetflowController.stopModule();
				NCMController.stopModule();
				IPAMController.stopModule();
				DhcpController.stopModule();
				FwaController.stopModule();
			}
			SysLogController.shutdownModule();
		} catch (Throwable th) {
			EUMLog.log("NETWORK", "[MEOpmanagerController] : Some Error occurred in stopping Network Module : "+th.getMessage());
		}finally{
			EUMLog.log("NETWORK", "[MEOpmanagerController] : Network Module successfully shut down.");
		}
	}
	
	/**
	 * Returns -1 when startinitDB does not return 0, and in that case no further step runs.
	 * Otherwise it returns startOpManager's code, where 0 also logs the web port.
	 * changeMETrackProperties runs whenever DB init succeeded, whatever startOpManager returned.
	 * startServer ignores this return value.
	 */
	public static int startNetworkModule(){
		NetUtils.changeFilePermission();
		int errcode = -1;
		if (NetUtils.startinitDB() == 0) {// NO i18N
			NetUtils.modifyJREpathInEnvFiles();
			NetUtils.modifyServerXMLFile(false);
			errcode=NetUtils.startOpManager();
			changeMETrackProperties();
			if(errcode==0){
				EUMLog.log("NETWORK", "[MEOpmanagerController] : WEB_SERVER_PORT "+NetUtils.getWebServerPort());
			}
		}
		return errcode;
	}


	public void startServer(String[] arg0) throws Exception {
		
		// On a missing module, isStarted stays false and nothing is scheduled, not even the
		// finally block's tasks, because the try has not been entered.
		if(!NetUtils.checkAndUpdateIfOpmIsAvailable()){
			EUMLog.log("NETWORK","[MEOpmanagerController] : -------------Network Module not found or some files are missing so network module cannot be started-------------");
			return ;
		}

		isStarted=true;
		try {
			// Pre-start actions and scheduler creation come before every other step, because each
			// schedule call below reads its pool from NetworkObjectHolder.
			PreStartUpActions.doPreStartUpActions();
			initializeSchedulers();
			// This check can block the thread that is starting the module for five minutes before
			// a JRE download, which delays every step after it.
			checkJREFolderPresence();
			NetUtils.editOPMServerConfiguration();
			NetflowController.initializeModule();
			NCMController.initializeModule();
			IPAMController.initialiseModule();
			FwaController.initializeModule();
			NetworkAsmModuleConfig.getNetworkAsmConfigJson();
			OPMConfigModifier.autoScaleOPMConfig();
			EUMLog.log("NETWORK", "[MEOpmanagerController] : ConfigDataFetcher task scheduled to updated the Sit24x7 Ids" );
			// An interval of 0 is used in this class for tasks that run once. Here the fetch runs
			// once, 1000 ms after scheduling.
			NetworkObjectHolder.getScheduler().scheduleTask(new ConfigDataFetcher(true), 1000, 0);
			startNetworkModule();
			Properties prop = ServerAgentConstants.getAgentConfig();
			// A config with no NETWORKID key is treated as the module's first start. A null config
			// skips this branch.
			if((prop!=null) && (!prop.containsKey("NETWORKID"))) {
				EUMLog.log("NETWORK", "[MEOpmanagerController] : Started Network Module for the first time... associateDefaultMonitorToServerTemplate() called" );
				NetUtils.suspendDefaultMonitor();
			}
			// Data collection is scheduled only when the steps above did not throw. If they did
			// throw, control jumps to the catch block and these lines are skipped.
			scheduleAllDC();
			scheduleOPMUsageDC();
			
		} catch (Throwable th) {
			EUMLog.log("NETWORK", "[MEOPManagerController] : Exception while starting Network Module : "+th.getStackTrace());
			th.printStackTrace();
		}finally{
			// The finally block runs even when startup threw. The periodic tasks and the
			// version-gated submodules are therefore set up in both cases, on whatever pools
			// initializeSchedulers left in the holder.
			scheduleNetworkThreads();
			EUMLog.log("NETWORK","[MEOpmanagerController] : Network Module started with status : "+NetworkObjectHolder.getModuleStatus());
			// Services and WLC settings are managed only when the module version is not 10 and the
			// current status reports the module as up.
			if(!NetworkObjectHolder.isOPMVersion10() && NetworkObjectHolder.getModuleCurrentStatus()){
				NetworkModuleServices.manageServicesAndWLCSettings();
			}
			if(NetworkObjectHolder.is_API_Response_Changed_OPM) {
				NetflowController.startModule();
				NCMController.startModule();
				FwaController.startModule();
			}
			DiscoveryManager.checkForIncompleteDiscoveries();
			// IPAM is started only for the version flag is_OPM_Version_126. WLC and DHCP are
			// initialised and started only under isOPMVersion128.
			if(NetworkObjectHolder.is_OPM_Version_126){
				IPAMController.startModule();
			}
			if(NetworkObjectHolder.isOPMVersion128) {
				WLCController.initialiseModule();
				WLCController.startModule();
				DhcpController.initialiseModule();
				DhcpController.startModule();
			}
			if(NetworkObjectHolder.isSyslogMonitoringEnabled()) {
				EUMLog.log("NETWORK", "[MEOPManagerController] : Starting SysLog Module...");
				SysLogController.startModule();
			}
		}
	}
	
	/**
	 * Returns without any step when the module home is not empty and the JRE check with true
	 * passes. When the home path is not a directory, list() returns null, and the resulting
	 * exception is caught and logged.
	 */
	public static void checkJREFolderPresence(){
		try{
			if(new File(NetUtils.getOpManagerHome()).list().length != 0 && !NetUtils.isJREFolderPresent(true)){
				EUMLog.log("NETWORK","[NW_JRE_DOWNLOAD] JRE Folder is ABSENT. Hence checking if JREOLD Folder is PRESENT.");
				// Judging by the log lines, the false argument checks the old JRE folder. If that
				// folder exists, no download is attempted.
				if(!NetUtils.isJREFolderPresent(false)){
					EUMLog.log("NETWORK","[NW_JRE_DOWNLOAD] JREOLD Folder is ABSENT. Hence checking if it is possible to download folder.");
					if(ObjectHolder.checkCanDownloadOPMPlugin()){
						EUMLog.log("NETWORK","[NW_JRE_DOWNLOAD] Download will commence in 5 minutes.");
						Thread.sleep(300000);//Sleeping 5 minutes
						EUMLog.log("NETWORK","[NW_JRE_DOWNLOAD] Download started.");
						NetworkFileDownloader dd = new NetworkFileDownloader(true);
						// run() is called directly, so the download runs synchronously on the
						// caller's thread and not on a new thread.
						dd.run();
						// The JRE check is repeated after the download because run() returns no
						// result. A still-missing folder triggers the failure log and the mail.
						if(!NetUtils.isJREFolderPresent(true)){
							EUMLog.log("NETWORK","[NW_JRE_DOWNLOAD] Download failed.");
							NetUtils.sendMailToNetworkDevelopers("Network Module JRE Download Failed", "Network Module JRE Download failed at "+new Date());
						}
						else{
							EUMLog.log("NETWORK","[NW_JRE_DOWNLOAD] Download successful.");
						}
					}
					else{
						EUMLog.log("NETWORK","[NW_JRE_DOWNLOAD] JRE Folder cannot be downloaded.");
					}
				}
				else{
					EUMLog.log("NETWORK","[NW_JRE_DOWNLOAD] JREOLD Folder is present.");
				}
			}
			else{
				EUMLog.log("NETWORK","[NW_JRE_DOWNLOAD] JRE Folder is present.");
			}
			
		}
		catch(Exception e){
			EUMLog.log("NETWORK","[NW_JRE_DOWNLOAD] Exception occured in checkJREFolderPresence.");
			e.printStackTrace();
		}
		
	}
	

	/**
	 * Each callee catches its own Throwable, so one failing schedule does not stop the ones after
	 * it. All of them need the pools from initializeSchedulers.
	 */
	public static void scheduleAllDC(){
		scheduleDC();
		scheduleFileUploader();
		scheduleTrapDC();
		scheduleServerDC();
		scheduleIplsaDc();
		scheduleStorageMonitoringDC();
		scheduleCiscoACIDC();
		scheduleContinuousPollingDC();
		scheduleCiscoUCSDC();
	}
	
	
	/**
	 * Builds the path from the module home and its conf folder. It sets the property enabled to
	 * false in that file and writes the file back. A missing file leaves everything unchanged, and
	 * a read or write error is only logged.
	 */
	public static void changeMETrackProperties(){
		String zohoCreatorFilepath = NetUtils.getOpManagerHome()+File.separator+"conf"+File.separator+"ZohoCreator.properties";
        File file = new File(zohoCreatorFilepath);
        try{
        	if(file.exists()){
        		Properties creatorProperties = ObjectHolder.readProperties(zohoCreatorFilepath);
        		creatorProperties.setProperty("enabled", "false");
        		Util.updatePropertyFile(zohoCreatorFilepath, creatorProperties);
        		EUMLog.log("NETWORK", "[MEOPManagerController] : METrack Property changed");
        		}
        	}catch(Exception e){
        		EUMLog.log("NETWORK", "[MEOPManagerController] : Exception in updating zohocreator properties");
        		e.printStackTrace();
        	}
    }

	
	/**
	 * scheduleTask takes a task, an initial delay in ms and an interval in ms, and an interval of
	 * 0 runs the task once. A Throwable from any step, such as a null moduleVersion, skips every
	 * task after it in this method.
	 */
	private static void scheduleNetworkThreads() {
		try { 
			// Log cleaning and migration are scheduled only when the version string is exactly
			// 10.0.
			if(NetworkObjectHolder.moduleVersion.equals("10.0")){
				EUMLog.log("NETWORK", "[MEOpmanagerController] : Tomcat logs cleaner scheduled with 5 mins delay & one day interval" );
				NetworkObjectHolder.getScheduler().scheduleTask(new NetworkSchedulers("TOMCATLOGSCLEAN"),300000, 86400000);//Tomcat log cleaner with 5 mins delay and 1day interval
				EUMLog.log("NETWORK", "[MEOpmanagerController] : Network Module Migration is scheduled in 5 mins" );
				NetworkObjectHolder.getScheduler().scheduleTask(new NetworkSchedulers("RUNMIGRATION"),300000, 0);//Migration runs once after 5 mins delay
			}
			
			EUMLog.log("NETWORK", "[MEOpmanagerController] : Auto Interfaces Re-discovery task scheduled with initial delay 15 mins & 6 hours interval" );
			NetworkObjectHolder.getScheduler().scheduleTask(new NetworkSchedulers("REDISCOVERINTERFACES"), 900000, 21600000);//6 hours interval task with 15 minutes delay.
		
			if(NetworkObjectHolder.featureTemplateEnabled){
				EUMLog.log("NETWORK", "[MEOpmanagerController] : Check and add Feature perfMon Metrics with initial delay 1 mins and 6 hours interval" );
				// Both delay and interval come straight from the holder fields, so they must
				// already be in milliseconds.
				NetworkObjectHolder.getScheduler().scheduleTask(new NetworkSchedulers("ALLDEVICEFEATURELIST"), NetworkObjectHolder.featureDefaultInitialDelay, NetworkObjectHolder.featureDefaultSchedulerInterval);
			}else {
				EUMLog.log("NETWORK", "[MEOpmanagerController] : Feature perfMon Metrics scheduler is DISABLED");
			}
			
			if(NetworkObjectHolder.autoSync){
				EUMLog.log("NETWORK", "[MEOpmanagerController] : Auto Sync task scheduled with initial delay "+NetworkObjectHolder.autoSyncInititalDelay+"mins & interval - "+NetworkObjectHolder.autoSyncInterval+"mins" );
				// Both values are in minutes and are converted to ms. For example, a delay of 5
				// gives 5*60*1000 = 300,000 ms.
				NetworkObjectHolder.getScheduler().scheduleTask(new NetworkSyncStarter(true), NetworkObjectHolder.autoSyncInititalDelay*60*1000, NetworkObjectHolder.autoSyncInterval*60*1000);
			}
			
			if(NetworkObjectHolder.networkStatusUpdaterEnabled){
				NetworkPluginHeartBeat.setNetworkInterval("isNetworkStatusPollEnabled", 3600);
				EUMLog.log("NETWORK", "[MEOpmanagerController] : One min Status check task scheduled with initial delay "+NetworkObjectHolder.statusPollInititalDelay+"mins & interval - "+NetworkObjectHolder.statusPollInterval+"mins :: Status Poll enabled: "+NetworkObjectHolder.statusPollEnabled );
				// The status updater starts 30 s after the configured minute mark. For example, an
				// initial delay of 1 gives (1*60+30)*1000 = 90,000 ms.
				NetworkObjectHolder.getScheduler().scheduleTask(new NetworkStatusUpdater(), ((NetworkObjectHolder.statusPollInititalDelay*60+30)*1000), NetworkObjectHolder.statusPollInterval*60*1000,2);
			}
			if(NetworkObjectHolder.heartBeatEnabled){
				NetworkPluginHeartBeat.setNetworkInterval("isOPMHeartBeatEnabled", 3600);
				EUMLog.log("NETWORK", "[MEOpmanagerController] : Network Module HeartBeat task scheduled with initial delay "+NetworkObjectHolder.heartBeatInititalDelay+"mins & interval - "+NetworkObjectHolder.heartBeatInterval+"mins" );
				// The heartbeat runs on its own single-thread pool, so busy tasks on the general
				// pool cannot delay it.
				NetworkObjectHolder.getHeartBeatScheduler().scheduleTask(new NetworkModuleHeartBeat(), NetworkObjectHolder.heartBeatInititalDelay*60*1000, NetworkObjectHolder.heartBeatInterval*60*1000,2);
			}
			
			if(NetworkObjectHolder.isOPMVersionAbove10() && NetworkObjectHolder.moduleUpgradeEnabled){
				EUMLog.log("NETWORK", "[MEOpmanagerController] : Network Module Upgrade task scheduled with initial delay "+NetworkObjectHolder.moduleUpgradeInititalDelay+"mins & interval - "+NetworkObjectHolder.moduleUpgradeInterval+"days" );
				// Long literals keep the day count in range. For example, a 30-day interval gives
				// 30*24*60*60*1000 = 2,592,000,000 ms, which is above the int maximum of
				// 2,147,483,647.
				NetworkObjectHolder.getScheduler().scheduleTask(new NetworkModuleUpgradeProcessor(), (NetworkObjectHolder.moduleUpgradeInititalDelay*60L*1000L),(NetworkObjectHolder.moduleUpgradeInterval*24L*60L*60L*1000L));
			}
			
			if(NetworkObjectHolder.pollValidationEnabled){
				EUMLog.log("NETWORK", "[MEOpmanagerController] : Poll Validator scheduled with initial delay "+NetworkObjectHolder.pollValidationInititalDelay+"mins & interval - "+NetworkObjectHolder.pollValidationInterval+"mins" );
				NetworkObjectHolder.getScheduler().scheduleTask(new PollingValidator(), (NetworkObjectHolder.pollValidationInititalDelay*60L*1000L), (NetworkObjectHolder.pollValidationInterval*60L*1000L),2);
				// The first sync validation always runs after a fixed 5 minutes, and its interval
				// is given in hours. For example, 24 hours gives 86,400,000 ms.
				NetworkObjectHolder.getScheduler().scheduleTask(new NetworkDcValidator("MSG_TYPE_SYNC_NETWORK_DEVICE_POLL_VALIDATION"), 5*60*1000 , NetworkObjectHolder.pollValidationSyncTaskIntervalInHours*60*60*1000);
			}
			
			if(NetworkObjectHolder.dataTblsCleanUp_enabled){
				EUMLog.log("NETWORK", "[MEOpmanagerController] : Old Data Tables cleanup task scheduled with initial delay "+NetworkObjectHolder.dataTblsCleanUp_initialDelay+" mins & "+NetworkObjectHolder.dataTblsCleanUp_interval+" hour interval" );
				// The delay is in minutes and the interval in hours. For example, an interval of
				// 12 gives 12*60*60*1000 = 43,200,000 ms.
				NetworkObjectHolder.getScheduler().scheduleTask(new NetworkSchedulers("CLEANDATATABLES"), (NetworkObjectHolder.dataTblsCleanUp_initialDelay*60*1000), (NetworkObjectHolder.dataTblsCleanUp_interval*60*60*1000));
			}
			
			if(NetworkObjectHolder.folderSizeCheckup_enabled){
				EUMLog.log("NETWORK", "[MEOpmanagerController] : Folder size check up task scheduled with initial delay "+NetworkObjectHolder.folderSizeCheckup_initialDelay+" mins & "+NetworkObjectHolder.folderSizeCheckup_interval+" hour interval" );
				NetworkObjectHolder.getScheduler().scheduleTask(new NetworkSchedulers("CHECKFOLDERSIZE"), (NetworkObjectHolder.folderSizeCheckup_initialDelay*60*1000), (NetworkObjectHolder.folderSizeCheckup_interval*60*60*1000));
			}
			
			// This task is on by default and is skipped only when the disable flag is true. It
			// then runs every 3,600,000 ms after a 600,000 ms delay.
			if(!NetworkObjectHolder.disableASMScheduledDiskRediscovery){
				EUMLog.log("NETWORK", "[MEOpmanagerController] : ASM Rediscover Disk task scheduled with intial delay 10 mins & 1 hour interval" );
				NetworkObjectHolder.getScheduler().scheduleTask(new NetworkSchedulers("ASMREDISCOVERDISKS"), (10*60*1000), (60*60*1000));
			}else{
				EUMLog.log("NETWORK", "[MEOpmanagerController] : ASM Rediscover Disk task DISABLED " +
						"NetworkObjectHolder disableASMScheduledDiskRediscovery");
			}
			// This task has no feature flag. It always runs every 6 hours after 15 minutes.
			NetworkObjectHolder.getScheduler().scheduleTask(new NetworkSchedulers("UPDATEFLOWRATE"), TimeUnit.MINUTES.toMillis(15), TimeUnit.HOURS.toMillis(6));

			if(NetworkObjectHolder.dynamicPostStartupEnabled) {
				EUMLog.log("NETWORK", "[MEOpmanagerController] : Dynamic Post Startup Actions task scheduled with initial delay "+NetworkObjectHolder.dynamicPostStartupInitialDelay+" mins & "+NetworkObjectHolder.dynamicPostStartupInterval+" minutes interval" );
				NetworkObjectHolder.getScheduler().scheduleTask(new NetworkSchedulers("DYNAMICPOSTSTARTUP"), TimeUnit.MINUTES.toMillis(NetworkObjectHolder.dynamicPostStartupInitialDelay), TimeUnit.MINUTES.toMillis(NetworkObjectHolder.dynamicPostStartupInterval));
			}else {
				EUMLog.log("NETWORK", "[MEOpmanagerController] : Dynamic Post Startup Actions scheduler is DISABLED");
			}
			EUMLog.log("NETWORK", "[MEOpmanagerController] : OPM Device config validator task scheduled with initial delay 1 min & 1 day interval" );
			// Always scheduled. 24*60*60*1000L gives a daily interval of 86,400,000 ms, after a
			// 60,000 ms delay.
			NetworkObjectHolder.getScheduler().scheduleTask(new ValidateDeviceConfigInOpm(), (1*60*1000), (24*60*60*1000L));

			
			if(NetworkObjectHolder.fetchSysUpTimeDuringStatusChange){
				EUMLog.log("NETWORK", "[MEOpmanagerController] : Fetching SysUpTime during status change enabled. Hence scheduling the task with initial delay 1 min" );
				// The poller is stored in the holder before it is scheduled, so other code that
				// reads the holder reaches this same instance. It runs once after 1 minute.
				NetworkObjectHolder.systemUpTimePoller=new SystemUpTimePoller();
				NetworkObjectHolder.getScheduler().scheduleTask(NetworkObjectHolder.systemUpTimePoller, (1*60*1000), 0);
			}
		} catch (Throwable th) {
			EUMLog.log("NETWORK", "[MEOPManagerController] : Exception while starting Network Threads : "+th.getStackTrace());
			th.printStackTrace();
		}
	}
	
	/**
	 * The isFileUploaderStarted guard stops repeated calls from adding duplicate uploaders.
	 * shutDownAllSchedulers clears the flag when it stops the upload pool. Intervals are in
	 * seconds, so 60 gives 60,000 ms.
	 */
	private static void scheduleFileUploader(){
		try{
			if(!NetworkObjectHolder.isFileUploaderStarted){
				NetworkObjectHolder.getUploadScheduler().scheduleTask(new NetworkFileUploader(FileUploaderConfig.FileType.Normal),NetworkObjectHolder.fileUploaderInterval * 1000L,NetworkObjectHolder.fileUploaderInterval * 1000L);
				// Failed files have their own interval, failedFileInterval, which is separate from
				// the one used for normal files.
				NetworkObjectHolder.getUploadScheduler().scheduleTask(new NetworkFileUploader(FileUploaderConfig.FileType.Failed),NetworkObjectHolder.failedFileInterval * 1000L,NetworkObjectHolder.failedFileInterval * 1000L);
				NetworkObjectHolder.getUploadScheduler().scheduleTask(new NetworkImmediateFileUploader(),NetworkObjectHolder.fileUploaderInterval * 1000L,NetworkObjectHolder.fileUploaderInterval * 1000L);
				NetworkObjectHolder.isFileUploaderStarted = true;
				EUMLog.log("NETWORK", "[MEOpmanagerController] : Network File Uploader scheduled with Interval : "+NetworkObjectHolder.fileUploaderInterval+"seconds." );
			}else{
				EUMLog.log("NETWORK", "[MEOpmanagerController] : Network File Uploader already scheduled." );
			}
		} catch (Throwable th) {
			EUMLog.log("NETWORK", "[MEOPManagerController] : Exception while scheduling File Uploader Thread : "+th.getStackTrace());
			th.printStackTrace();
		}
	}
	
	/**
	 * getNetworkPollInterval is passed as-is as milliseconds for both the delay and the interval.
	 * A scheduling error is only logged, with no stack trace.
	 */
	private static void scheduleOPMUsageDC(){
		try{
			EUMLog.log("NETWORK", "[MEOpmanagerController] : OPMUsageCollector initial delay "+NetworkObjectHolder.getNetworkPollInterval()+"ms & interval - "+NetworkObjectHolder.getNetworkPollInterval()+"ms");	
			getNetworkScheduler().scheduleTask(new OPMUsageCollector(), NetworkObjectHolder.getNetworkPollInterval(), NetworkObjectHolder.getNetworkPollInterval(),2);
		}catch(Exception e){
			EUMLog.log("NETWORK", "Exception while scheduling opm usage dc");
		}
	}
	
	private static void scheduleDC(){
		try{
			// The network DCController (false) and the server DCController (true) share the
			// 2-thread dcControlScheduler. Each runs every 60,000 ms after a 60,000 ms delay.
			NetworkObjectHolder.getDcControlScheduler().scheduleTask(new DCController(false), TimeUnit.MINUTES.toMillis(1), TimeUnit.MINUTES.toMillis(1),2);
			NetworkPluginHeartBeat.setNetworkInterval("isNetworkDCStarted", 3600);
			EUMLog.log("NETWORK", "[MEOpmanagerController] : Network DCController scheduled for Complete Data Collection with 1 minute Interval." );
		}catch(Throwable th){
			EUMLog.log("NETWORK", "[MEOPManagerController] : Exception while scheduling DC Thread : "+th.getStackTrace());
			th.printStackTrace();
		}
	}

	private static void scheduleServerDC() {
		try{
			NetworkObjectHolder.getDcControlScheduler().scheduleTask(new DCController(true), TimeUnit.MINUTES.toMillis(1), TimeUnit.MINUTES.toMillis(1),2);
			EUMLog.log("NETWORK", "[MEOpmanagerController] : Server DCController scheduled for Complete Data Collection with 1 minute Interval." );
			// The server uploaders, both Normal and Failed, run on the general pool at
			// fileUploaderInterval. Unlike the network uploaders, the Failed one does not use
			// failedFileInterval.
			getNetworkScheduler().scheduleTask(new ServerFileUploader(FileUploaderConfig.FileType.Normal),NetworkObjectHolder.fileUploaderInterval * 1000L,NetworkObjectHolder.fileUploaderInterval * 1000L);
			EUMLog.log("NETWORK", "[MEOpmanagerController] : Server File Uploader scheduled with "+NetworkObjectHolder.fileUploaderInterval+" seconds Interval." );
			getNetworkScheduler().scheduleTask(new ServerFileUploader(FileUploaderConfig.FileType.Failed),NetworkObjectHolder.fileUploaderInterval * 1000L,NetworkObjectHolder.fileUploaderInterval * 1000L);
			EUMLog.log("NETWORK", "[MEOpmanagerController] : Server Failed File Uploader scheduled with "+NetworkObjectHolder.fileUploaderInterval+" seconds Interval." );
		}catch(Throwable th){
			EUMLog.log("NETWORK", "[MEOPManagerController] : Exception while scheduling Server DC : "+th.getStackTrace());
			th.printStackTrace();
		}
	}

	private static void scheduleIplsaDc() {
		try{
			// Fetches only the ipsla_dc_config section, once, 1 s after scheduling.
			getNetworkScheduler().scheduleTask(new ConfigDataFetcher(Arrays.asList("ipsla_dc_config")), 1000, 0);
			EUMLog.log("NETWORK", "[MEOpmanagerController] : IPSLA Config Data Fetcher Scheduled" );
			IpslaDataSender ipslaDCTaskThread = new IpslaDataSender(null, 2);
			getNetworkScheduler().scheduleTask(ipslaDCTaskThread, NetworkObjectHolder.getNetworkPollInterval(), NetworkObjectHolder.getNetworkPollInterval(), 2);
			// The log turns milliseconds into minutes with integer division. For example,
			// 300,000/60/1000 = 5, and any remainder below a minute is dropped.
			EUMLog.log("NETWORK", "[MEOpmanagerController] : IPSLA Data Sender scheduled for Complete Data Collection with "+(NetworkObjectHolder.getNetworkPollInterval()/60)/1000+"mins Interval." );
			getNetworkScheduler().scheduleTask(new IpslaFileUploader(),NetworkObjectHolder.fileUploaderInterval * 1000L,NetworkObjectHolder.fileUploaderInterval * 1000L);
			EUMLog.log("NETWORK", "[MEOpmanagerController] : IPSLA File Uploader scheduled with "+NetworkObjectHolder.fileUploaderInterval+" seconds Interval." );
		}catch(Throwable th){
			EUMLog.log("NETWORK", "[MEOPManagerController] : Exception while scheduling IPSLA DC : "+th.getMessage());
			th.printStackTrace();
		}
	}
	
	private static void scheduleStorageMonitoringDC() {
		try {
			// The config is fetched synchronously on this thread before anything is scheduled. If
			// it throws, the sender and both uploaders are not scheduled.
			StorageConfigDataFetcher.fetchConfigAndProcess(null, 5);
			EUMLog.log("NETWORK", "[MEOpmanagerController] : Storage Config Data Fetcher Scheduled" );
			StorageMonitoringDataSender storageMonitoringDCThread = new StorageMonitoringDataSender(null, 2);	
			long pollInterval = NetworkObjectHolder.getStoragePollInterval();
			// Storage has its own initial delay and poll interval, both in ms. This differs from
			// IPSLA, which uses the network poll interval for both.
			long initialDelay = NetworkObjectHolder.getStorageInitialDelayMs();
			getNetworkScheduler().scheduleTask(storageMonitoringDCThread, initialDelay, pollInterval, 2);
			EUMLog.log("NETWORK", "[MEOpmanagerController] : Storage Data Sender scheduled for Complete Data Collection with "+(pollInterval/60)/1000+"mins Interval." );
			getNetworkScheduler().scheduleTask(new StorageMonitoringFileUploader(FileUploaderConfig.FileType.Normal),NetworkObjectHolder.fileUploaderInterval * 1000L,NetworkObjectHolder.fileUploaderInterval * 1000L);
			EUMLog.log("NETWORK", "[MEOpmanagerController] : Storage Monitoring File Uploader scheduled with "+NetworkObjectHolder.fileUploaderInterval+" seconds Interval." );
			getNetworkScheduler().scheduleTask(new StorageMonitoringFileUploader(FileUploaderConfig.FileType.Failed),NetworkObjectHolder.fileUploaderInterval * 1000L,NetworkObjectHolder.fileUploaderInterval * 1000L);
			EUMLog.log("NETWORK", "[MEOpmanagerController] : Storage Monitoring Failed File Uploader scheduled with "+NetworkObjectHolder.fileUploaderInterval+" seconds Interval." );
		} catch (Throwable th) {
			EUMLog.log("NETWORK", "[MEOPManagerController] : Exception while scheduling VOIP DC : "+th.getMessage());
			th.printStackTrace();

		}
	}
	
	private static void scheduleCiscoUCSDC() {
		try {
			// The fetch is synchronous, as for storage. An exception here skips the UCS sender and
			// both UCS uploaders.
			CiscoUCSConfigDataFetcher.fetchConfigAndProcess(null, 5);
			EUMLog.log("NETWORK", "[MEOpmanagerController] : CiscoUCS Config Data Fetcher Scheduled" );
			CiscoUCSMonitoringDataSender CiscoUCSMonitoringDCThread = new CiscoUCSMonitoringDataSender(null, 2);	
			long pollInterval = NetworkObjectHolder.getCiscoUCSPollInterval();
			long initialDelay = NetworkObjectHolder.getCiscoUCSInitialDelayMs();
			getNetworkScheduler().scheduleTask(CiscoUCSMonitoringDCThread, initialDelay, pollInterval, 2);
			EUMLog.log("NETWORK", "[MEOpmanagerController] : CiscoUCS Data Sender scheduled for Complete Data Collection with "+(pollInterval/60)/1000+"mins Interval." );
			getNetworkScheduler().scheduleTask(new CiscoUCSMonitoringFileUploader(FileUploaderConfig.FileType.Normal),NetworkObjectHolder.fileUploaderInterval * 1000L,NetworkObjectHolder.fileUploaderInterval * 1000L);
			EUMLog.log("NETWORK", "[MEOpmanagerController] : CiscoUCS Monitoring File Uploader scheduled with "+NetworkObjectHolder.fileUploaderInterval+" seconds Interval." );
			getNetworkScheduler().scheduleTask(new CiscoUCSMonitoringFileUploader(FileUploaderConfig.FileType.Failed),NetworkObjectHolder.fileUploaderInterval * 1000L,NetworkObjectHolder.fileUploaderInterval * 1000L);
			EUMLog.log("NETWORK", "[MEOpmanagerController] : CiscoUCS Monitoring Failed File Uploader scheduled with "+NetworkObjectHolder.fileUploaderInterval+" seconds Interval." );
		} catch (Throwable th) {
			EUMLog.log("NETWORK", "[MEOPManagerController] : Exception while scheduling CiscoUCS DC : "+th.getMessage());
			th.printStackTrace();

		}
	}


	
	

	private static void scheduleCiscoACIDC() {
		try {
			// CiscoACI collection uses the network poll interval for both the delay and the
			// interval. Only a Normal uploader is scheduled, with no Failed uploader.
			getNetworkScheduler().scheduleTask(new CiscoACIDataCollector(), NetworkObjectHolder.getNetworkPollInterval(), NetworkObjectHolder.getNetworkPollInterval(), 2);
			EUMLog.log("NETWORK", "[MEOpmanagerController] : CiscoACI Data Collector scheduled for Complete Data Collection with "+(NetworkObjectHolder.getNetworkPollInterval()/60)/1000+"mins Interval." );
			getNetworkScheduler().scheduleTask(new CiscoACIFileUploader(FileUploaderConfig.FileType.Normal),NetworkObjectHolder.fileUploaderInterval * 1000L,NetworkObjectHolder.fileUploaderInterval * 1000L);
			EUMLog.log("NETWORK", "[MEOpmanagerController] : CISCOACI File Uploader scheduled with "+NetworkObjectHolder.fileUploaderInterval+" seconds Interval." );
		} catch (Throwable th) {
			EUMLog.log("NETWORK", "[MEOPManagerController] : Exception while scheduling CISCOACI DC : "+th.getMessage());
			th.printStackTrace();
		}
	}
	
	private static void scheduleContinuousPollingDC() {
		try {
			// Both pools are created only when they are null. shutDownAllSchedulers sets them back
			// to null, so every start after a shutdown gets fresh pools and not terminated ones.
			if (NetworkObjectHolder.continuousPollingScheduler == null) {
				NetworkObjectHolder.continuousPollingScheduler = new ScheduleManager(2);
			}
			if (NetworkObjectHolder.continuousPollingDeviceScheduler == null) {
				NetworkObjectHolder.continuousPollingDeviceScheduler = new ScheduledThreadPoolExecutor(1);
			}
			// The controller first runs after 60,000 ms and then every 30,000 ms.
			NetworkObjectHolder.continuousPollingScheduler
					.scheduleTask(new ContinuousPollingDCController(), 60 * 1000, 30 * 1000,
							2);
			EUMLog.log("NETWORK",
					"[MEOpmanagerController] : Continuous Polling DCController scheduled with 30 second interval.");
		} catch (Throwable th) {
			EUMLog.log("NETWORK",
					"[MEOPManagerController] : Exception while scheduling Continuous Polling DC : " + th.getMessage());
			th.printStackTrace();
		}
	}
	
	
	private static void scheduleTrapDC(){
		try{
			// When trap monitoring is disabled, the method returns before any trap task is
			// scheduled.
			if(!NetworkObjectHolder.isTrapMonitoringEnabled()){
				EUMLog.log("NETWORK", "[MEOpmanagerController] : Trap Monitoring is Disabled : TRAP_DISABLED");
				return;
			}
			// The trap conf is initialised only when the module reports itself up. The trap tasks
			// below are scheduled either way.
			if(NetworkObjectHolder.getModuleStatus()){
				TrapMonitorUtil.initializeTrapConf();
			}
			// The config receiver runs 1 s after scheduling and then every hour (3,600,000 ms).
			// The collector and sender values from the holder are in seconds and are multiplied by
			// 1000.
			NetworkObjectHolder.getScheduler().scheduleTask(new TrapConfigReceiver(), 1000, 60*60*1000);
			NetworkObjectHolder.getScheduler().scheduleTask(new TrapDataCollector(true), NetworkObjectHolder.getTrapDCInitialDelay()*1000,NetworkObjectHolder.getTrapDCInterval()*1000);
			// The halving here is integer division. For example, an interval of 60 gives
			// 60/2*1000 = 30,000 ms for this collector against 60,000 ms on the line above, and
			// an odd value such as 5 halves to 2.
			NetworkObjectHolder.getScheduler().scheduleTask(new TrapDataCollector(false), NetworkObjectHolder.getTrapDCInitialDelay()/2*1000,NetworkObjectHolder.getTrapDCInterval()/2*1000);
			NetworkObjectHolder.getScheduler().scheduleTask(new TrapDataSender(true), NetworkObjectHolder.getTrapUploadInitialDelay()*1000,NetworkObjectHolder.getTrapUploadInterval()*1000);
			// Three senders share the same upload delay and interval. They differ only in their
			// constructor argument: true, the UNSOLICITATED_TRAP tag, and no argument.
			NetworkObjectHolder.getScheduler().scheduleTask(new TrapDataSender("UNSOLICITATED_TRAP"), NetworkObjectHolder.getTrapUploadInitialDelay()*1000,NetworkObjectHolder.getTrapUploadInterval()*1000);//Unsolicitated
			NetworkObjectHolder.getScheduler().scheduleTask(new TrapDataSender(), NetworkObjectHolder.getTrapUploadInitialDelay()*1000,NetworkObjectHolder.getTrapUploadInterval()*1000);
			EUMLog.log("NETWORK", "[MEOpmanagerController] : Network Trap DC scheduled with Interval : " + NetworkObjectHolder.getTrapDCInterval()+"seconds.");
		}catch(Throwable th){
			EUMLog.log("NETWORK", "[MEOPManagerController] : Exception while scheduling File Uploader Thread : "+th.getStackTrace());
			th.printStackTrace();
		}
	}
	

	/**
	 * Every pool is null-checked, so this method is safe to call before the first
	 * initializeSchedulers, which calls it. A Throwable from any step skips the steps after it.
	 */
	private static void shutDownAllSchedulers() {
		try{
			if(NetworkObjectHolder.getScheduler()!=null){
				EUMLog.log("NETWORK", "[MEOPManagerController] : Stopping all the Schedulers....");
				NetworkObjectHolder.getScheduler().shutDownAllThreads();
				// The discovery upload flag is cleared with the general pool, so the next start
				// can schedule that upload again.
				DiscoveryManager.isDiscoveryFileUploadScheduled = false;
			}
			if(NetworkObjectHolder.getUploadScheduler()!=null){
				NetworkObjectHolder.getUploadScheduler().shutDownAllThreads();
				// Clearing this flag lets scheduleFileUploader schedule the uploaders again on the
				// new upload pool.
				NetworkObjectHolder.isFileUploaderStarted = false;
			}
			if(NetworkObjectHolder.getHeartBeatScheduler()!=null){
				NetworkObjectHolder.getHeartBeatScheduler().shutDownAllThreads();
			}
			
			if(NetworkObjectHolder.getDcControlScheduler()!=null){
				NetworkObjectHolder.getDcControlScheduler().shutDownAllThreads();
			}
			if(NetworkObjectHolder.getDcScheduler() != null){
				NetworkObjectHolder.getDcScheduler().shutDownAllThreads();
			}
			if(NetworkObjectHolder.continuousPollingScheduler != null){
				NetworkObjectHolder.continuousPollingScheduler.shutDownAllThreads();
				// The continuous-polling pools are set to null after shutdown. The other holder
				// pools keep their stopped instances until initializeSchedulers replaces them.
				NetworkObjectHolder.continuousPollingScheduler = null;
			}
			if(NetworkObjectHolder.continuousPollingDeviceScheduler != null){
				// shutdownNow cancels the queued tasks of this ScheduledThreadPoolExecutor and
				// interrupts the ones that are running.
				NetworkObjectHolder.continuousPollingDeviceScheduler.shutdownNow();
				NetworkObjectHolder.continuousPollingDeviceScheduler = null;
			}
			
			if(IPAMController.getScheduler()!=null){
				IPAMController.getScheduler().shutDownAllThreads();
			}
			
			// WLC is stopped whenever this method runs, with no null or version check, unlike the
			// IPAM and DHCP pools around it.
			WLCController.stopModule();
			
			if(DhcpController.getScheduler()!=null){
				DhcpController.getScheduler().shutDownAllThreads();
			}
		}
		catch(Throwable e){
			EUMLog.log("NETWORK", "[MEOPManagerController] : Exception while stopping Network Threads : "+e.getStackTrace());
			e.printStackTrace();
		}
	}
}
