/*
 * Checks for a newer network module version, downloads it into a numbered folder under the agent
 * home and optionally starts a migration to it, reporting each stage to the server. A GET through
 * transferData fills the static latestOpmVersion and opmDownloadCheckFiles fields, which
 * isMigrationAvailable and isOPMDownloadCompleted then read, so that GET has to run before them.
 * downloadNewNetworkModule chooses the folder, checks for an existing complete download, runs
 * NetworkFileDownloader and hands off to startMigration. Each stage sets the shared
 * currentMigrationStatus and posts it through updateNetworkMigrationStatus, which reuses this
 * sender in POST mode.
 */
package com.talrazo.probe.network.migration;

import com.manageengine.eum.agent.commframework.AbstractDataSender;
import com.manageengine.eum.agent.commframework.NetworkFileDownloader;
import com.manageengine.eum.agent.commframework.ServerCommunicationService;
import com.manageengine.eum.agent.schedulingframework.ScheduleManager;
import com.manageengine.eum.agent.util.ObjectHolder;
import com.manageengine.eum.agent.util.ServerAgentConstants;
import com.manageengine.eum.poller.datacenter.DataCenterHttpConnection;
import com.manageengine.eum.servermonitor.datacollection.CommandExecutor;
import com.manageengine.eum.url.httpclient.HttpClientInterface;
import com.manageengine.eum.url.httpclient.Response;
import com.manageengine.eum.util.EUMLog;
import com.manageengine.eum.util.Util;
import com.talrazo.probe.network.datacollection.FilePathConstants;
import com.talrazo.probe.network.startup.NetworkObjectHolder;
import com.sun.management.OperatingSystemMXBean;

import java.io.File;
import java.io.FilenameFilter;
import java.lang.management.ManagementFactory;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class NetworkModuleMigrator extends AbstractDataSender {

	private static ScheduleManager scheduler = ServerCommunicationService
			.getCommunicationScheduler();
	/**
	 * Folder name under eum.home that the current download or migration targets; set by
	 * downloadNewNetworkModule and used in log messages.
	 */
	public static String newNetworkPlusName = "";
	public static String oldNetworkPlusName = "";
	public static boolean isDownloadSuccess = false;
	public static String latestOpmVersion = null;
	/**
	 * Comma-separated relative paths, with '#' as the separator inside each path, that must all
	 * exist for a download to count as complete.
	 */
	public static String opmDownloadCheckFiles;
	public static JSONObject resourceJson = new JSONObject();
	/**
	 * Numeric stage reported to the server: 1 when a check starts, 2 once downloaded, 3 when
	 * resources suffice, 7 on a failed download, 8 when resources are short. Status 8 adds the
	 * resource figures to the report and status 9 adds sync results.
	 */
	public static int currentMigrationStatus = 0;
	private boolean isGetMethod = false;
	/**
	 * Last measured free memory in MB and free disk in GB, kept so a status-8 report can include
	 * them.
	 */
	private static Double freeMemory = 0.0;
	private static Double freeDisk = 0.0;
	String message = "";

	public NetworkModuleMigrator()
	{
		super(DataCenterHttpConnection.DataCenter.PLUS_NETWORK,"/network/NetworkModuleMigrator");
	}
	
	public NetworkModuleMigrator(String message) {
		this();
		this.message = message;
	}

	/**
	 * Switches this instance to GET mode so the following run() fetches version data instead of
	 * posting a message.
	 */
	public void getLatestVersionAndCheckFiles() {
		this.isGetMethod = true;
		run();
	}

	public static void setCurrentMigrationStatus(int status) {
		currentMigrationStatus = status;
	}

	protected int transferData(HttpClientInterface conn) throws Exception {
		
		// Every request carries customer, agent and category ids; only POST mode appends the
		// URL-encoded status message.
		params = new StringBuilder("");
		params.append("custID=").append(ServerAgentConstants.getCustomerID())
				.append("&");
		params.append("agentUniqueID=")
				.append(ServerAgentConstants.getAgentUniqueID()).append("&");
		params.append("category=").append(ServerAgentConstants.getCategory());

		if (!this.isGetMethod) {
			params.append("&").append("message=").append(URLEncoder.encode(this.message));
		}

		// Errors are logged and swallowed and the method always returns 0, so a failed GET leaves
		// the static version fields as they were.
		try {
			if (this.isGetMethod) {
				EUMLog.log("NETWORK_MIGRATION", "[NetworkModuleMigrator] : Getting Latest OPM Version for Migration...");
				Response rsp = conn.Get(url.getFile(), params.toString(), headersPair);
				String testForJSON = new String(rsp.getData());
				JSONObject json = new JSONObject(testForJSON);
				latestOpmVersion = json.getString("latestOpmVersion");
				opmDownloadCheckFiles = json.getString("opmDownloadCheckFiles");
				EUMLog.log("NETWORK_MIGRATION", "[NetworkModuleMigrator] : Response Code : " + rsp.getStatusCode()
						+ " data: " + json.toString());
			} else if (this.message != null && this.message != "") {
				EUMLog.log("NETWORK_MIGRATION",  "[NetworkModuleMigrator] : Sending Message : " + this.message);
				Response rsp = conn.Post(url.getFile(), params.toString(), headersPair);
		        EUMLog.log("NETWORK_MIGRATION", "[NetworkModuleMigrator] : Response Code : " + rsp.getStatusCode());
			}

		} catch (Exception e) {
			EUMLog.log("NETWORK_MIGRATION", "[NetworkModuleMigrator] : Exception occured.");
			e.printStackTrace();
		}

	return 0;
	}

	public static boolean isResourceAvailableForMigration() {
		try {
			boolean resAvailabe = false;
			// Windows reads free physical bytes from the MXBean; other systems take the seventh
			// column of the first "Mem:" or "cache:" line of `free -m`. Both give MB.
			OperatingSystemMXBean os = (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
			if (Util.isWindows()) {
				long freePhysicalMemory = os.getFreePhysicalMemorySize();
				freeMemory = (double) (freePhysicalMemory / (1024 * 1024));
			} else {
				String freeMemCommand = "/usr/bin/free -m | awk '/Mem:|cache:/ {print $7}'";
				List<String> freeMemOutput = CommandExecutor.executeCommand(freeMemCommand);
				freeMemory = Double.valueOf(freeMemOutput.get(0));
			}
			File file = new File(FilePathConstants.getOpManagerHomePath());
	        // Long division truncates to whole GB, so 2.9 GB becomes 2 and fails the "> 2" test;
	        // in practice at least 3 GB must be free.
	        freeDisk = (double) (new File(file.getAbsolutePath()).getFreeSpace() / (1024 * 1024 * 1024));
			// Needs at least 2000 MB of memory, for example 1999 MB fails. Any error, including
			// unparsable free output, returns false.
			if (freeMemory >= 2000 && freeDisk > 2) {
				resAvailabe = true;
			} else {
				resAvailabe = false;
			}
			EUMLog.log("NETWORK_MIGRATION",  "[DownloadNewNetworkModule] : ---Available resources---> Memory available: " + freeMemory + "MB  DiskSpace Available: " + freeDisk + "GB");
			return resAvailabe;
		} catch (Throwable e) {
			EUMLog.log("NETWORK_MIGRATION",  "[DownloadNewNetworkModule] : Exception in isResourceAvailableForMigration");
			e.printStackTrace();
			return false;
		}
	}

	public static void downloadAndMigrateNetworkModule() throws Exception {
		downloadNewNetworkModule(true, false);
	}

	/**
	 * A missing key makes Boolean.valueOf(null) return false, so absent startMigration or
	 * forceDownload flags mean "don't". fullMigration is changed only when its key is present.
	 */
	public static void downloadNewNetworkModule(Map<String, String> configMap) throws Exception {
		if(configMap.containsKey("fullMigration")) {
			Migration.fullMigration = Boolean.valueOf(configMap.get("fullMigration"));
		}
		downloadNewNetworkModule(Boolean.valueOf(configMap.get("startMigration")),
				Boolean.valueOf(configMap.get("forceDownload")));
	}

	public static void downloadNewNetworkModule( boolean migration, boolean forceDownload ) throws Exception {
		// Fetches the latest version first, because isMigrationAvailable and
		// isOPMDownloadCompleted both compare against it.
		setCurrentMigrationStatus(1);
		new NetworkModuleMigrator().getLatestVersionAndCheckFiles();
		EUMLog.log("NETWORK_MIGRATION", "[NetworkModuleMigrator] : NetworkModuleMigrator - NetworkPlus download initiated...");
		
		// A forced download stops a running migration, waits a fixed 120 seconds and clears the
		// running flags so the check below can proceed.
		if( forceDownload && Migration.isMigrationRunning ) {
			EUMLog.log("NETWORK_MIGRATION", "[DownloadNewNetworkModule] : Stopping Already Running Migration at "+newNetworkPlusName+" diectory." );
			Migration.stopMigrationOpm();
			Thread.sleep(120 * 1000);
			Migration.isMigrationRunning = false;
			Migration.migrationTaskThread = null;
		} 
		
		if(isMigrationAvailable() && !Migration.isMigrationRunning) {
			String latest = getLatestDirForNewOPM();
			ObjectHolder.readPluginModles();
			Properties opmPlusProperties = ObjectHolder.pluginModules;
            // This local shadows the static field of the same name; it holds the folder currently
            // configured as home.
            String oldNetworkPlusName = opmPlusProperties.get("OPM.homeDir").toString();
            
			// A new folder is needed when forced or when the newest NetworkPlus_ folder is the
			// live one, e.g. home NetworkPlus_3 gives NetworkPlus_4; otherwise the newest existing
			// folder is reused.
			if( forceDownload || latest.equals( oldNetworkPlusName ) ) {
				newNetworkPlusName=loadNetworkPlusNameForMigration(latest);
			} else {
				newNetworkPlusName=latest;
			}
			
			// An already complete download skips the transfer and goes straight to status 2 and,
			// if asked, migration.
			if( isOPMDownloadCompleted() ) {
				setCurrentMigrationStatus(2);
				EUMLog.log("NETWORK_MIGRATION", "Download completed and files stored in the "+newNetworkPlusName+" folder. Initiating Migration. " );
				updateNetworkMigrationStatus("downloaded.already");
				isDownloadSuccess=true;
				if(migration) {
					startMigration();
				}
			} else { 
				
				// If the reused folder holds an older version than the latest, the download moves
				// to the next numbered folder instead of overwriting it.
				if(new File(FilePathConstants.getMigrationUpdateConfPath()).exists() && Double.valueOf(getMigrationOPMVersion()) < Double.valueOf(latestOpmVersion)) {
					EUMLog.log("NETWORK_MIGRATION", "[NetworkModuleMigrator] :  OPM version available in "+newNetworkPlusName+" is "+getMigrationOPMVersion()+". So downloading OPM in new folder.");
					newNetworkPlusName=loadNetworkPlusNameForMigration( newNetworkPlusName );
				}
				try {
					EUMLog.log("NETWORK_MIGRATION", "[NetworkModuleMigrator] : New OPM Folder name : "+newNetworkPlusName);
					EUMLog.log("AGENT", "[DownloadNewNetworkModule] : Downloading New Network Module.");
					NetworkFileDownloader dataDownloader =  new NetworkFileDownloader(true, newNetworkPlusName);
					
					// Optional plugin setting in minutes, converted to seconds, e.g. "30" becomes
					// 1800.
					Object temp = ObjectHolder.getpluginModules().get("OPM.maxDownloadTime");			
					if(Objects.nonNull(temp)){
						int maxDownloadTime = Integer.parseInt((String) temp);
						dataDownloader.setMaxDownloadTimeInSeconds(TimeUnit.MINUTES.toSeconds(maxDownloadTime));
					}
					
					updateNetworkMigrationStatus("download.initiated");
					dataDownloader.run();
					// Success needs the downloader's own result, a valid checksum and all check
					// files with a current version.
					if(dataDownloader.isFileDownloaded() && dataDownloader.isValidCheckSum() && isOPMDownloadCompleted()){
						EUMLog.log("NETWORK_MIGRATION", "[DownloadNewNetworkModule] : Download successfully completed in "+newNetworkPlusName);
						isDownloadSuccess=true;
						setCurrentMigrationStatus(2);
						updateNetworkMigrationStatus("download.completed");
						if(migration) {
							startMigration();
						}
					} else {
						setCurrentMigrationStatus(7);
						updateNetworkMigrationStatus("download.failed");
						
						String networkHomePath = FilePathConstants.getMigrationOpManagerHome();
						File networkHome = new File(networkHomePath);
	                    // On failure the migration home is renamed to the next NetworkPlusOld_
	                    // name, e.g. NetworkPlusOld_2 becomes NetworkPlusOld_3, or
	                    // NetworkPlusOld_1 if none exists.
	                    String dirName=getLatestDirForOldOPM();
						File networkHomeRenamed = new File(System.getProperty("eum.home") + File.separator + loadNetworkPlusNameForMigration(dirName));
						boolean isRenameSuccess=false;
						if (networkHome.exists()) {
							isRenameSuccess = networkHome.renameTo(networkHomeRenamed);
							if (isRenameSuccess) {
								EUMLog.log("NETWORK_MIGRATION", " [ NetworkModuleMigrator ] : Renaming Partially Downloaded OPM to " + networkHomeRenamed + " succeeded.");
							}else {
								EUMLog.log("NETWORK_MIGRATION", " [ NetworkModuleMigrator ] : Renaming Partially Downloaded OPM failed");
							}
						} 
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} else {
			// No update is available, or a migration is running: only a status message is sent.
			if( Migration.isMigrationRunning ) {
				updateNetworkMigrationStatus("in.progress");
			} else {
				String curVersion = NetworkObjectHolder.loadModuleVersion(FilePathConstants.getUpdateConfFilePath());
				updateNetworkMigrationStatus("upto.date");
				EUMLog.log("NETWORK_MIGRATION", "[NetworkModuleMigrator] : Latest OPM Version is Already Running. Current version is : "+curVersion );
			}
		}
	}
	
	public static void startMigration() {
		try {
			// Only a full migration checks resources first; otherwise Migration runs without that
			// check. Migration.run() executes on the calling thread.
			if (Migration.fullMigration){
				if(isResourceAvailableForMigration()){
					setCurrentMigrationStatus(3);
					updateNetworkMigrationStatus("requirements.met");
					EUMLog.log("NETWORK_MIGRATION",  "[DownloadNewNetworkModule] : System Requirements check completed successfully.");
					new Migration().run();
				} else{
					setCurrentMigrationStatus(8);
					updateNetworkMigrationStatus("requirements.not.met");
					EUMLog.log("NETWORK_MIGRATION",  "[DownloadNewNetworkModule] : Migration paused due to insufficient resources.....Migration Stopped");
				}
			} else {
				EUMLog.log("NETWORK_MIGRATION", "[DownloadNewNetworkModule] : Starting Migration without sync");
				new Migration().run();
			}
		} catch( Exception e) {
			EUMLog.log("NETWORK_MIGRATION", "[NetworkModuleMigrator] : Exception occured in downloadAndMigrateNetworkModule");
		}
	}

	/**
	 * Synchronized so status reports from different threads build and send one at a time.
	 */
	public static synchronized void updateNetworkMigrationStatus(String message) {

		try {
			JSONObject log = new JSONObject();
			JSONArray arr = new JSONArray();
			// The message is a [timestamp in ms, text] pair.
			arr.put(System.currentTimeMillis());
			arr.put(message);
			log.put("message", arr);

			log.put("currentMigrationStatus", currentMigrationStatus);
			// The log line is written before the status-8 or status-9 extras are added, so it does
			// not show them.
			EUMLog.log("NETWORK_MIGRATION", "[NetworkModuleMigrator] : opmversion : " + log.toString());
			if (currentMigrationStatus == 8) {
				JSONObject resource =  new JSONObject();
				resource.put("memory", freeMemory);
				resource.put("freeDisk", freeDisk);
				log.put("availableResources", resource.toString());
			}
			if (currentMigrationStatus == 9) {
				log.put("syncResponse", Migration.devicesWithIssues != null ? Migration.devicesWithIssues : new JSONObject());
			}

			// Constructing with a message leaves GET mode off, so run() posts this JSON.
			new NetworkModuleMigrator(log.toString()).run();

		} catch (Exception e) {
			EUMLog.log("NETWORK_MIGRATION", "[NetworkModuleMigrator] : Exception in updateNetworkMigrationStatus with Message : "+ message);

		}

	}

	/**
	 * Increments the numeric suffix after the first underscore, e.g. NetworkPlus_7 gives
	 * NetworkPlus_8 and NetworkPlus gives NetworkPlus_1. With no update available the name is
	 * returned unchanged. A non-integer suffix or null input is caught and yields the empty
	 * string.
	 */
	public static String loadNetworkPlusNameForMigration(String oldName)
	{
		String newNetworkPlusName = "";
		try {
			if(isMigrationAvailable() ) {
				if( oldName.indexOf('_') != -1 ) {
					int ind = oldName.indexOf('_');
					int folderVersion = Integer.parseInt(oldName.substring(ind+1)) + 1;
					newNetworkPlusName = oldName.substring(0, ind)+"_"+folderVersion;
				} else {
					newNetworkPlusName = oldName+"_1";
				}
			} else {
				newNetworkPlusName = oldName;
			}
		} catch( Exception e) {
			e.printStackTrace();
		}
		return newNetworkPlusName;
	}

	public static String getLatestDirForNewOPM(){
		return getLatestOPMDir(true);
	}

	public static String getLatestDirForOldOPM(){
		return getLatestOPMDir(false);
	}

	public static String getLatestOPMDir( boolean isforNewOpm )
	{
		// Only entries in eum.home whose name is the prefix followed by digits are considered; a
		// bare "NetworkPlus_" is excluded because an empty suffix isn't numeric.
		File f = new File(System.getProperty("eum.home"));
		final String dirName = isforNewOpm? "NetworkPlus_" : "NetworkPlusOld_";
		
		File[] files = f.listFiles(new FilenameFilter() {

			@Override
			public boolean accept(File dir, String name) {
				// Only folders named prefix followed by a numeric suffix
				if (name.startsWith(dirName)) {
					return StringUtils.isNumeric(name.substring(dirName.length()));
				}
				return false;
			}

		});
		
		if(files.length>0)
		{
			EUMLog.log("NETWORK_MIGRATION", "[NetworkModuleMigrator] : All foldernames found: "+Arrays.toString(files));
			// The entry with the highest numeric suffix is taken as the latest folder.
			File latestFile = files[0];
			for (File file : files) {
				// Suffixes are compared as BigInteger, so ordering is numeric (10 beats 9) and
				// long digit strings can't overflow.
				if (new BigInteger(file.getName().substring(dirName.length())).compareTo(new BigInteger(latestFile.getName().substring(dirName.length()))) > 0) {
					latestFile = file;
				}
			}
			return latestFile.getName();
		}
		
		// With no numbered folder, the plain base name is returned, which
		// loadNetworkPlusNameForMigration turns into the "_1" folder.
		return isforNewOpm? "NetworkPlus" : "NetworkPlusOld";
	}

	public static boolean isOPMDownloadCompleted() {
		try {
			// Fetches the check-file list lazily when no earlier GET filled it.
			if( opmDownloadCheckFiles==null || opmDownloadCheckFiles.isEmpty()) {
				new NetworkModuleMigrator().getLatestVersionAndCheckFiles();
			}
			// Check paths are resolved against the migration OPM home, so each listed file must
			// exist there; the first missing one returns false.
			String opmDownloadCheckFilesArr[] = opmDownloadCheckFiles.replace('#', File.separatorChar).split(",");
			for(String path : opmDownloadCheckFilesArr) {
				File file = new File(FilePathConstants.getMigrationOpManagerHome()+File.separator+path);
				if( !file.exists() ) {
					EUMLog.log("NETWORK_MIGRATION", "[NetworkModuleMigrator] : "+path+" file not found in "+newNetworkPlusName);
					return false;
				}
			}
			// Files being present isn't enough: the version recorded in the migration folder must
			// not be older than the latest.
			if(Double.valueOf(getMigrationOPMVersion()) < Double.valueOf(latestOpmVersion)) {
				EUMLog.log("NETWORK_MIGRATION", "[NetworkModuleMigrator] :  OPM version available in "+newNetworkPlusName+" is "+getMigrationOPMVersion());
				return false;
			}
			return true;
		} catch (Exception e) {
			EUMLog.log("NETWORK_MIGRATION", "[NetworkModuleMigrator] : Exception in isOPMDownloadCompleted");
			e.printStackTrace();
		}
		return false;
	}
	
	public static String getMigrationOPMVersion() {
		return NetworkObjectHolder.loadModuleVersion(FilePathConstants.getMigrationUpdateConfPath());
	}

	public static boolean isMigrationAvailable() {
		try {
			String currentVersion = NetworkObjectHolder.loadModuleVersion(FilePathConstants.getUpdateConfFilePath());
			// A missing, empty or "-" current version means no installed module to migrate from.
			if (currentVersion == null || currentVersion.isEmpty() || currentVersion.equals("-")){
				return false;
			}
			// Versions are compared as doubles, e.g. 12.5 < 12.6 gives true. A null or unparsable
			// latest version throws and returns false.
			return Double.parseDouble( currentVersion ) < Double.parseDouble( latestOpmVersion );
		} catch (Exception e) {
			EUMLog.log("NETWORK_MIGRATION", "[NetworkModuleMigrator] : Exception in isMigrationAvailable");
			e.printStackTrace();
			return false;
		}
	}
}
