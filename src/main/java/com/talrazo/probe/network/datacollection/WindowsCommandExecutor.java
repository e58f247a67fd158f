/*
 * Drives the Windows network module and its bundled database by running batch scripts through
 * ProcessBuilder, each with stderr merged into stdout and a working directory under the module's
 * bin or backup folder. Most methods check that the script exists, build an absolute command list,
 * start the process, drain its output through NetUtils helpers and return an int where 0 means
 * success. startOpManager can call stopOpManager or reinitOPMDB, and reinitOPMDB calls
 * startOpManager again, all under a module lock. Shared state lives in static NetworkObjectHolder
 * flags such as isOPMVersion128, isColdStart and heartBeatEnabled, which are read and written
 * here.
 */
package com.talrazo.probe.network.datacollection;

import com.manageengine.eum.util.EUMLog;
import com.manageengine.eum.util.Util;
import com.talrazo.probe.netflow.util.NetflowUtil;
import com.talrazo.probe.network.startup.NetworkObjectHolder;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Implements CommandExecutor for Windows and has no fields, so all shared state sits in
 * NetworkObjectHolder and the path helpers.
 */
public class WindowsCommandExecutor implements CommandExecutor 
{
	
	/**
	 * Starts the module and returns 0 or 1. The result comes only from the exception path and from
	 * text matched in the output, because the start process's exit code is never waited for. The
	 * branches below are tried in order and only the first matching text acts. The NetFlow locale,
	 * server.xml and low-disk branches leave the result at 0.
	 */
	public int startOpManager()
	{
		int errCode = 0;
		try
		{
			// A missing script ends the call at once with 1, before any process is started.
			File file = new File(FilePathConstants.getStartOPMScriptFilePath());
			if (!file.exists() || !file.isFile())
			{
				EUMLog.log("NETWORK", "[WindowsCommandExecutor] : Start Script File does not Exist at Path : " + FilePathConstants.getStartOPMScriptFilePath());
				return 1;
			}
			EUMLog.log("NETWORK","[WindowsCommandExecutor] : Starting Network module");
			List<String> commandList = new ArrayList<String>();
			commandList.add(new File(FilePathConstants.getStartOPMScriptFilePath()).getAbsolutePath());
			ProcessBuilder builder = new ProcessBuilder(commandList);
			// Scripts run from the bin directory, so relative paths inside them resolve there.
			builder.directory(new File(NetUtils.getOpManagerBinDir()).getAbsoluteFile());
			builder.redirectErrorStream(true);
			// When isOPMVersion128 is set, the wrapper file is truncated to empty before the
			// start, so the startup log read afterwards holds only this run's lines.
			if(NetworkObjectHolder.isOPMVersion128) {
				try (FileWriter writer = new FileWriter(NetworkConstants.WRAPPER_FILE_PATH);) {
					writer.write("");
					writer.close();
				}
			}
			
			Process process = builder.start();
			// startOutPut drains the merged output. Under the flag that text is replaced by the
			// startup log file, and isColdStart becomes true only when the log contains the
			// table-creation message.
			String result = NetUtils.startOutPut(process.getInputStream());
			if(NetworkObjectHolder.isOPMVersion128) {
				result = NetUtils.readStartUpLogsFromFile();
				if(result.contains("Creating Tables and schemas")) {
					NetworkObjectHolder.isColdStart = true;
				}else {
					NetworkObjectHolder.isColdStart = false;
				}
			}
			// loadModuleStatus(false) is checked only under the flag; a down module just logs the
			// reason found in the startup logs and leaves errCode unchanged.
			if(NetworkObjectHolder.isOPMVersion128 && !NetworkObjectHolder.loadModuleStatus(false)) {
				String downReason = NetUtils.readStartuplogsForDebug();	
				EUMLog.log("NETWORK", "NetworkModule is down due to :: "+downReason);
			}
			// A database start failure sets 1, and reinitOPMDB runs only when canReinit() allows
			// it. reinitOPMDB calls startOpManager itself, so this gate is what limits the
			// repetition.
			if(result.contains("Previous start failed. Please, Reinitialize DB and restart server") || result.contains("Please check whether the Postgres data directory is initialized")){
				errCode = 1;
				EUMLog.log("NETWORK", "[WindowsCommandExecutor] : Failure due to pgsql. Reinitializing db");
				if(NetworkObjectHolder.canReinit()){
					reinitOPMDB();
				}
			}else
				if(result.contains("Already Server seems to be running"))
				{
					errCode = 1;
					EUMLog.log("NETWORK", "[WindowsCommandExecutor] : Failure due to already running server. Stopping old OPM");
					stopOpManager();
				}else
					if(result.contains("Trying to start PostgresSQL server failed")){
						errCode = 1;			
					}else
						if(Pattern.compile("ServerStartupNotify[ \\t]+\\[[ \\t*]STARTED[ \\t*]\\]").matcher(result).find() && Pattern.compile("NetFlowService[ \\t]+\\[[ \\t*]FAILED[ \\t*]\\]").matcher(result).find()){
							EUMLog.log("NETWORK","[WindowsCommandExecutor] : Failure due to netflowservice. Setting the Locale.txt");
							NetUtils.setLocale();			
						}else
							if (result.contains("ERROR CODE") && (result.contains("license") || result.contains("509"))){
								errCode = 1;
								NetUtils.reStoreBackUpLicenseFile();
								stopOpManager();
							}else
								if(result.contains("Exception") && result.contains("server.xml")) {
									EUMLog.log("NETWORK","[WindowsCommandExecutor] : Failure Due to server.xml file issue. So Restoring the file from the backup folder.");
									NetUtils.restoreServerXMLFile();
									// With heartbeat enabled the module is only stopped. Otherwise
									// it is stopped and three STARTOPMANAGER tasks are scheduled
									// with the values 120000, 300000 and 600000.
									if(NetworkObjectHolder.heartBeatEnabled) {
									EUMLog.log("NETWORK","[WindowsCommandExecutor] : Network HeartBeat is enabled, so Stopping the Network Module");
									stopOpManager();
									}else {
										EUMLog.log("NETWORK","[WindowsCommandExecutor] : Network HeartBeat is not enabled, so Starting the Network Module");
										stopOpManager();
										NetworkObjectHolder.getScheduler().scheduleTask(new NetworkSchedulers("STARTOPMANAGER"), 2 * 60 * 1000l, 0);
										NetworkObjectHolder.getScheduler().scheduleTask(new NetworkSchedulers("STARTOPMANAGER"), 5 * 60 * 1000l, 0);
										NetworkObjectHolder.getScheduler().scheduleTask(new NetworkSchedulers("STARTOPMANAGER"), 10 * 60 * 1000l, 0);
									}
								} else if(result.contains("DiskSpaceMonitor :: disk space is too low [Shutting down server]..free up disk and start again")) {
									stopOpManager();
									NetUtils.removeHProfFiles();
								}
		}
		catch (Exception ie)
		{
			ie.printStackTrace();
			errCode = 1;
		}
		EUMLog.log("NETWORK","[WindowsCommandExecutor] : Network module Started :"+(errCode == 0 ? "YES" : "NO"));
		return errCode;
	}
	
	/**
	 * Runs the stop script with two fixed arguments. The result is the script's exit code, or 1
	 * when the script is missing or an exception occurs.
	 */
	public int stopOpManager() 
	{
		int errCode = 0;
		try
		{
			File file = new File(FilePathConstants.getStopOPMScriptFIlePath());
			if (!file.exists() || !file.isFile()) 
			{
				EUMLog.log("NETWORK", "[WindowsCommandExecutor] : Stop Script File does not Exist at Path : " + FilePathConstants.getStopOPMScriptFIlePath());
				return 1;
			}
			EUMLog.log("NETWORK","[WindowsCommandExecutor] : Stopping Network module");
			List<String> commandList = new ArrayList<String>();
			commandList.add(new File(FilePathConstants.getStopOPMScriptFIlePath()).getAbsolutePath());
			commandList.add("admin");
			commandList.add("admin");
			ProcessBuilder builder = new ProcessBuilder(commandList);
			builder.directory(new File(NetUtils.getOpManagerBinDir()).getAbsoluteFile());
			builder.redirectErrorStream(true);
			Process process = builder.start();
			// Output is drained before waitFor, since a child process whose output pipe is not
			// read can block.
			String result = NetUtils.windowsOutput(process.getInputStream());
			// This text is rewritten only for the log line; errCode still comes from the exit
			// code.
			if (result.contains("Could not Shutdown the server through TCP from the host")) 
			{
				result = "Opmanager is already stopped";
			}
			EUMLog.log("NETWORK","[WindowsCommandExecutor] : Stop Network module Result : " + result);
			errCode = process.waitFor();
			if (errCode != 0) 
			{
				EUMLog.log("NETWORK","[WindowsCommandExecutor] : Stop Network module Execution Result : " + result);
			}
		}
		catch (Exception ie)
		{
			ie.printStackTrace();
			errCode = 1;
		}
		EUMLog.log("NETWORK","[WindowsCommandExecutor] : Network module Stopped : "+(errCode == 0 ? "YES" : "NO"));
		return errCode;
	}
	  
	/**
	 * Restores configuration from a backup zip. The archive must exist and pass
	 * Util.isValidZipFile, and the restore script must exist; otherwise 1 is returned before any
	 * process runs.
	 */
	public int restoreConfiguration(String opmBackupFile)
	{
		int errCode = 0;
		try
		{

			File file = new File(opmBackupFile);
			if ((!file.exists()) || (!Util.isValidZipFile(file))) 
			{
				EUMLog.log("NETWORK","[WindowsCommandExecutor] : File does not Exist or Error in zip file, Path : "+opmBackupFile);
				return 1;
			}
			file = new File(FilePathConstants.getRestoreOPMScriptFilePath());
			if (!file.exists() || !file.isFile()) 
			{
				EUMLog.log("NETWORK","[WindowsCommandExecutor] : Restore Script File does not Exist at Path : "+FilePathConstants.getRestoreOPMScriptFilePath());
				return 1;
			}
			EUMLog.log("NETWORK","[WindowsCommandExecutor] : Restoring Network module configuration data");
			List<String> commandList = new ArrayList<String>();
			commandList.add(new File(FilePathConstants.getRestoreOPMScriptFilePath()).getAbsolutePath());
			// The backup is passed by absolute path, so the backup-directory working directory
			// below does not change which file is used.
			commandList.add(new File(opmBackupFile).getAbsolutePath());
			ProcessBuilder builder = new ProcessBuilder(commandList);
			builder.directory(new File(NetUtils.getOpManagerBackupDir()).getAbsoluteFile());
			builder.redirectErrorStream(true);
			Process process = builder.start();
			OutputStream out = process.getOutputStream();
			// Answers "y" on stdin before the output is drained, so a confirmation prompt from the
			// script receives its reply.
			out.write("y\n".getBytes());
			out.flush();
			NetUtils.windowsOutput(process.getInputStream());
			errCode = process.waitFor();
			if (errCode != 0) 
			{
				EUMLog.log("NETWORK","[WindowsCommandExecutor] : Restore Network module Command Execution failed ");
			}
		}
		catch (Exception ie)
		{
			errCode = 1;
			ie.printStackTrace();
		}
		EUMLog.log("NETWORK","[WindowsCommandExecutor] : Network module Restored :" +(errCode == 0 ? "YES" : "NO"));
		return errCode;
	}
	
	/**
	 * Runs the backup script with "-mode configdata" from the backup directory. The exit code is
	 * the result, and the output is logged only when that code is non-zero.
	 */
	public int getConfiguratonBackup() 
	{
		int errCode = 0;

		try
		{
			File file = new File(FilePathConstants.getBackupOPMFilePath());
			if (!file.exists() || !file.isFile()) 
			{
				EUMLog.log("NETWORK","[WindowsCommandExecutor] : Configuration Backup Script File does not Exist at Path : "+FilePathConstants.getBackupOPMFilePath());
				return 1;
			}
			EUMLog.log("NETWORK","[WindowsCommandExecutor] :  Network module configuration backup started");
			List<String> commandList = new ArrayList<String>();
			commandList.add(new File(FilePathConstants.getBackupOPMFilePath()).getAbsolutePath());
			commandList.add("-mode");
			commandList.add("configdata");
			ProcessBuilder builder = new ProcessBuilder(commandList);
			builder.directory(new File(NetUtils.getOpManagerBackupDir()).getAbsoluteFile());
			builder.redirectErrorStream(true);
			Process process = builder.start();
			String result = NetUtils.windowsOutput(process.getInputStream());
			errCode = process.waitFor();
			if (errCode != 0) 
			{
				EUMLog.log("NETWORK","[WindowsCommandExecutor] : Network module configuration backup result : "+result);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			errCode = 1;
		}
		EUMLog.log("NETWORK","[WindowsCommandExecutor] : Network module configuration backup Created : "+(errCode == 0 ? "YES" : "NO"));
		return errCode;
	}
	
	public int initDB() 
	{
		int errCode = 0;
		try 
		{
			// Returns 0 without running anything when isOPMVersion128 is set.
			if (NetworkObjectHolder.isOPMVersion128) {
				return errCode;
			}
			File file = new File(FilePathConstants.getInitDbScriptFilePath());
			if (!file.exists() || !file.isFile()) 
			{
				EUMLog.log("NETWORK","[WindowsCommandExecutor] : initDB Script File does not Exist at Path : " + FilePathConstants.getInitDbScriptFilePath());
				return 1;
			}
			EUMLog.log("NETWORK","[WindowsCommandExecutor] : Initializing Network module");
			List<String> commandList = new ArrayList<String>();
			commandList.add(new File(FilePathConstants.getInitDbScriptFilePath()).getAbsolutePath());
			// The module home is passed as the script's argument, and the script runs from
			// pgsql\scripts under that same home.
			commandList.add(new File(NetUtils.getOpManagerHome()).getAbsolutePath());
			ProcessBuilder builder = new ProcessBuilder(commandList);
			builder.directory(new File(NetUtils.getOpManagerHome() + File.separator + "pgsql" + File.separator + "scripts").getAbsoluteFile());
			builder.redirectErrorStream(true);
			Process process = builder.start();
			// Output is drained but the exit code is never read, so only a missing script or an
			// exception reports 1.
			NetUtils.windowsOutput(process.getInputStream());
		}
		catch (Exception e)
		{
			EUMLog.log("NETWORK","[WindowsCommandExecutor] : Error Initializing Network module: " + e.getMessage());
			errCode = 1;
		}
		return errCode;
	}
	
	/**
	 * Runs the database start script from the bin directory and returns its exit code; the output
	 * is not read here.
	 */
	public int startPgSQL() 
	{
		int errCode = 0;
		try
		{
			File file = new File(FilePathConstants.getStartPgsqlFilePath());
			if (!file.exists() || !file.isFile())
			{
				EUMLog.log("NETWORK","[WindowsCommandExecutor] : Start PgSql Script File does not Exist at Path : "+FilePathConstants.getStartPgsqlFilePath());
				return 1;
			}
			EUMLog.log("NETWORK","[WindowsCommandExecutor] : Starting Pgsql");
			List<String> commandList = new ArrayList<String>();
			commandList.add(new File(FilePathConstants.getStartPgsqlFilePath()).getAbsolutePath());
			ProcessBuilder builder = new ProcessBuilder(commandList);
			builder.directory(new File(NetUtils.getOpManagerBinDir()).getAbsoluteFile());
			builder.redirectErrorStream(true);
			Process process = builder.start();
			errCode = process.waitFor();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			errCode = 1;
		}
		return errCode;
	}
	
	/**
	 * Drains and logs the stop script's output, then returns its exit code. reinitOPMDB goes on
	 * only when this returns 0.
	 */
	public int stopPgSQL() 
	{
		int errCode = 0;
		try {
			File file = new File(FilePathConstants.getStopPgsqlFilePath());
			if (!file.exists() || !file.isFile())
			{
				EUMLog.log("NETWORK","[WindowsCommandExecutor] : Stop PgSql Script File does not Exist at Path : "+FilePathConstants.getStopPgsqlFilePath());
				return 1;
			}
			EUMLog.log("NETWORK","[WindowsCommandExecutor] : Stopping Pgsql");
			List<String> commandList = new ArrayList<String>();
			commandList.add(new File(FilePathConstants.getStopPgsqlFilePath()).getAbsolutePath());
			ProcessBuilder builder = new ProcessBuilder(commandList);
			builder.directory(new File(NetUtils.getOpManagerBinDir()).getAbsoluteFile());
			builder.redirectErrorStream(true);
			Process process = builder.start();
			String result = NetUtils.windowsOutput(process.getInputStream());
			errCode = process.waitFor();
			EUMLog.log("NETWORK","[WindowsCommandExecutor] : stopPgSql Output Result : "+result);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			errCode = 1;
		}
		return errCode;
	}
	
	/**
	 * Runs the kill script and logs its output. The result is its exit code, or 1 on a missing
	 * script or an exception.
	 */
	public int killPgSQL() {
		int errCode = 0;
		try {
			File file = new File(FilePathConstants.getKillPgsqlFilePath());
			if (!file.exists() || !file.isFile()) 
			{
				EUMLog.log("NETWORK","[WindowsCommandExecutor] : Kill PGSQL Script File does not Exist at Path : "+FilePathConstants.getKillPgsqlFilePath());
				return 1;
			}
			EUMLog.log("NETWORK","[WindowsCommandExecutor] : Killing PGSQL");
			List<String> commandList = new ArrayList<String>();
			commandList.add(new File(FilePathConstants.getKillPgsqlFilePath()).getAbsolutePath());
			ProcessBuilder builder = new ProcessBuilder(commandList);
			builder.directory(new File(NetUtils.getOpManagerBinDir()).getAbsoluteFile());
			builder.redirectErrorStream(true);
			Process process = builder.start();
			String result = NetUtils.windowsOutput(process.getInputStream());
			errCode = process.waitFor();
			EUMLog.log("NETWORK","[WindowsCommandExecutor] : Killing PGSQL Output Result : "+result);
		}
		catch (Exception e)
		{
			EUMLog.log("NETWORK","[WindowsCommandExecutor] : Exception Occured ");
			e.printStackTrace();
			errCode = 1;
		}
		return errCode;
	}
	
	/**
	 * Moves the module's HTTPS port to NetUtils.getUnusedPort(), passing "HTTPS" and that number
	 * as script arguments. It checks only isFile and returns 1 when the script is absent. Once a
	 * process has started it is always destroyed in finally.
	 */
	public int changeWebServerPort()
	{
		int errCode = 0;
		Process process = null;
		try {
			File file = new File(FilePathConstants.getChangePortFilePath());
			if (file.isFile()) {
				EUMLog.log("NETWORK","[WindowsCommandExecutor] : Changing Network module Port");
				List<String> commandList = new ArrayList<String>();
				commandList.add(new File(FilePathConstants.getChangePortFilePath()).getAbsolutePath());
				commandList.add("HTTPS");
				commandList.add("" + NetUtils.getUnusedPort());
				ProcessBuilder builder = new ProcessBuilder(commandList);
				builder.directory(new File(NetUtils.getOpManagerBinDir()));
				builder.redirectErrorStream(true);
				process = builder.start();
				NetUtils.windowsOutput(process.getInputStream());
				errCode = process.waitFor();
			}else {
				errCode = 1;
			}
			
		} catch (Exception e) {
			EUMLog.log("NETWORK","[WindowsCommandExecutor] : Change Network module Port has Exception : "+e.getMessage());
			errCode = 1;
		}finally {
			if(process != null) {
				process.destroy();
			}
		}
		return errCode;
	}
	
	/**
	 * Runs a patch script or a bare command and returns its output, or "Error : Exception" on
	 * failure. The process is destroyed in finally.
	 */
	public String executePatchFile(String filePath, String fileName, String[] args ) 
	{
		String resp = "";
		String fullFilePath = "";
		String directoryPath=System.getProperty("eum.home");
		Process process = null;
		// filePath is a comma-separated relative folder list. On Windows each comma becomes two
		// backslashes, because replacement escapes halve the four given, so "a,b" becomes a, two
		// backslashes, b. The same folder path is appended to eum.home to form the working
		// directory.
		if(filePath != null && !filePath.isEmpty()) {
			filePath = filePath.replaceAll(",", File.separator + "\\" + File.separator + "\\");
			fullFilePath = filePath + File.separator + "\\" + File.separator + "\\" + fileName;
			directoryPath = directoryPath.concat(File.separator + "\\" + File.separator + "\\" + filePath);
		}else {
			// With no folder, fileName resolves against the JVM's current directory, while the
			// process still runs from eum.home.
			fullFilePath = fileName;
		}
		EUMLog.log("NETWORK","[WindowsCommandExecutor] : Patch File Path : " + filePath + " Executing Patch File : "+fileName);
		try {
			File file = new File(fullFilePath);
			List<String> commandList = new ArrayList<String>();
			// If no file exists at that path, only args form the command, so args[0] then names
			// the program to run.
			if(file.isFile()) {
				commandList.add(file.getAbsolutePath());
			}else {
				EUMLog.log("NETWORK","[WindowsCommandExecutor] : Patch File Not Exists. So executing as a command");
			}
			for(int i=0;i<args.length;i++) {
				commandList.add(args[i]);
			}
			ProcessBuilder builder = new ProcessBuilder(commandList);
			builder.directory(new File(directoryPath).getAbsoluteFile());
			builder.redirectErrorStream(true);
			process = builder.start();
			resp = NetUtils.windowsOutput(process.getInputStream());
			EUMLog.log("NETWORK","[WindowsCommandExecutor] : Patch File Execution Completed.");
		}catch (Exception e) {
			resp = "Error : Exception"; 
			EUMLog.log("NETWORK","[WindowsCommandExecutor] : Exception in Patch File Execution.");
			e.printStackTrace();
		}finally {
			if(process != null) {
				process.destroy();
			}
		}
		return resp;
	}
	
	/**
	 * Reinitialises the module database while holding a module lock set with 10 * 60, and every
	 * return path releases that lock. It returns 4 if the database stop fails, 1 if the module
	 * stop fails, 7 if the script is missing, and 2 on an exception while running it. Otherwise it
	 * returns the script's own non-zero exit code, 3 if the start fails, 6 if the sync throws, and
	 * 0 on success.
	 */
	@Override
	public int reinitOPMDB() {
		NetworkObjectHolder.lockNetworkModule(10 * 60);
		int errCode = 0;
		int startResult = 1;
		int pgResult = stopPgSQL();
		if (pgResult != 0) {
			errCode = 4;
			EUMLog.log("NETWORK", "[Windows Command Executor] : PgSQL Stop failed : ");
			NetworkObjectHolder.releaseNetworkModuleLock();
			return errCode;
		}
		int stopResult=stopOpManager();
		if (stopResult!= 0) {
			errCode = 1;
			EUMLog.log("NETWORK", "[Windows Command Executor] : Network Module Stop failed : ");
			NetworkObjectHolder.releaseNetworkModuleLock();
			return errCode;
		}
		String result = null;
		try {
			File file = new File(FilePathConstants.getNewReinitScriptFilePath());
			if (!file.exists() || !file.isFile()) {
				EUMLog.log("NETWORK", "[Windows Command Executor] : Re-initialise Script File does not Exist at Path : "
						+ FilePathConstants.getNewReinitScriptFilePath());
				errCode = 7;
				NetworkObjectHolder.releaseNetworkModuleLock();
				return errCode;
			}

			List<String> commandList = new ArrayList<String>();
			// The script path is passed as given, not made absolute, with "-force", from the bin
			// directory.
			commandList.add(FilePathConstants.getNewReinitScriptFilePath());
			commandList.add("-force");
			ProcessBuilder builder = new ProcessBuilder(commandList);
			builder.directory(new File(NetUtils.getOpManagerBinDir()));
			builder.redirectErrorStream(true);
			Process process = builder.start();
			result = NetUtils.output(process.getInputStream());
			errCode = process.waitFor();
		} catch (Exception e) {
			errCode = 2;
			NetworkObjectHolder.releaseNetworkModuleLock();
			return errCode;
		}
		if (errCode != 0) {
			EUMLog.log("NETWORK", "[Windows Command Executor] : Reinitialise Network module failed : " + result);
			NetworkObjectHolder.releaseNetworkModuleLock();
			return errCode;
		}
		// Empty script output leaves startResult at 1, so a silent reinit with exit code 0 still
		// returns 3.
		if (!result.isEmpty() && errCode == 0) {
			startResult = startOpManager();
		}
		if (startResult != 0) {
			EUMLog.log("NETWORK", "[Windows Command Executor] : Network Module start failed : " + result);
			errCode = 3;
			NetworkObjectHolder.releaseNetworkModuleLock();
			return errCode;
		}
		// The sync with argument 14 runs only when the module reports itself running after the
		// start.
		if(startResult == 0 && NetworkObjectHolder.getModuleCurrentStatus()) {
			try {
				NetworkSyncProcessor.doNetworkSync(14);
			}catch(Exception e) {
				errCode = 6;
				NetworkObjectHolder.releaseNetworkModuleLock();
				return errCode;
			}
		}
		NetworkObjectHolder.releaseNetworkModuleLock();
		return errCode;
	}
	
	/**
	 * Runs ssl_gen.bat with "-f Enable" from the bin directory and logs its path and output. The
	 * exit code is not read and only IOException is caught.
	 */
	public void enableHttps() {
		try {
			List<String> commandList = new ArrayList<String>();
			commandList.add(new File(NetUtils.getOpManagerBinDir()+File.separator+"ssl_gen.bat").getAbsolutePath());
			EUMLog.log("NETWORK",new File(NetUtils.getOpManagerBinDir()+File.separator+"ssl_gen.bat").getAbsolutePath());
			commandList.add("-f");
			commandList.add("Enable");
			ProcessBuilder builder = new ProcessBuilder(commandList);
			builder.directory(new File(NetUtils.getOpManagerBinDir()));
			builder.redirectErrorStream(true);
			Process process = builder.start();
			String output = NetUtils.windowsOutput(process.getInputStream());
			EUMLog.log("NETWORK","[Windows Command Executor] enabling https output");
			EUMLog.log("NETWORK",output);
		}catch (IOException e) {
			e.printStackTrace();
		}
}
	
	/**
	 * Rewrites the JAVA_HOME line in setEnv.bat (when isEnvFile is true) or in
	 * bin\setcommonenv.bat under filePath into an if/else block. The block prefers the jre folder
	 * under the home, then ..\jreold, then ..\jre. Null or empty content leaves the file
	 * untouched.
	 */
	public void modifyJREpathInEnvFiles(boolean isEnvFile, String filePath) {
		String fileContent = "";
		String tempFileContent = "";
		boolean fileContentChanged = false;
		filePath += isEnvFile ? File.separator + "setEnv.bat" : File.separator + "bin" + File.separator +  "setcommonenv.bat";
		File file = new File(filePath);
		fileContent = NetUtils.readCollectedData(filePath);
		if(fileContent!=null && !fileContent.isEmpty()) {
			tempFileContent=fileContent;
			try {
				// These patterns match literal text: the first matches "set
				// JAVA_HOME=%NMS_HOME%\..\jre" and the second "set JAVA_HOME=%NMS_HOME%\jre". The
				// new block quotes the assignment, so neither pattern matches it on a later run.
				String sEnv_oldLine1_reg = "(set JAVA_HOME=%NMS_HOME%\\\\\\.\\.\\\\jre)";
				String sEnv_oldLine2_reg = "(set JAVA_HOME=%NMS_HOME%\\\\jre)";
				String sEnv_newLine = "\nif EXIST \"%NMS_HOME%\\jre\" (\n" + 
						"	set \"JAVA_HOME=%NMS_HOME%\\jre\"\n" + 
						") else (\n" + 
						"	if EXIST \"%NMS_HOME%\\..\\jreold\" (\n" + 
						"		set \"JAVA_HOME=%NMS_HOME%\\..\\jreold\"\n" + 
						"	) else (\n" + 
						"		if EXIST \"%NMS_HOME%\\..\\jre\" (\n" + 
						"			set \"JAVA_HOME=%NMS_HOME%\\..\\jre\"\n" + 
						"		)\n" + 
						"	)\n" + 
						")";
				// Detects an already converted file by the same block with CRLF line ends and tab
				// indents. This one uses regex \r\n escapes while the setcommonenv pattern uses
				// literal CR LF characters; both match the same text.
				String sEnv_newLine_reg = "(if EXIST \\\"%NMS_HOME%\\\\jre\\\" \\(\\r\\n" + 
						"\\tset \\\"JAVA_HOME=%NMS_HOME%\\\\jre\\\"\\r\\n" + 
						"\\) else \\(\\r\\n" + 
						"\\tif EXIST \\\"%NMS_HOME%\\\\\\.\\.\\\\jreold\\\" \\(\\r\\n" + 
						"\\t\\tset \\\"JAVA_HOME=%NMS_HOME%\\\\\\.\\.\\\\jreold\\\"\\r\\n" + 
						"\\t\\) else \\(\\r\\n" + 
						"\\t\\tif EXIST \\\"%NMS_HOME%\\\\\\.\\.\\\\jre\\\" \\(\\r\\n" + 
						"\\t\\t\\tset \\\"JAVA_HOME=%NMS_HOME%\\\\\\.\\.\\\\jre\\\"\\r\\n" + 
						"\\t\\t\\)\\r\\n" + 
						"\\t\\)\\r\\n" + 
						"\\))";
				
				// The setcommonenv old lines test EXIST before a plain set; the ..\jre form is
				// tried first.
				String sCEnv_oldLine1_reg = "(if EXIST \\\"%SERVER_HOME%\\\\\\.\\.\\\\jre\\\" set JAVA_HOME=%SERVER_HOME%\\\\\\.\\.\\\\jre)";
				String sCEnv_oldLine2_reg = "(if EXIST \\\"%SERVER_HOME%\\\\jre\\\" set JAVA_HOME=%SERVER_HOME%\\\\jre)";
				String sCEnv_newLine = "\nif EXIST \"%SERVER_HOME%\\jre\" (\n" + 
						"	set \"JAVA_HOME=%SERVER_HOME%\\jre\"\n" + 
						") else (\n" + 
						"	if EXIST \"%SERVER_HOME%\\..\\jreold\" (\n" + 
						"		set \"JAVA_HOME=%SERVER_HOME%\\..\\jreold\"\n" + 
						"	) else (\n" + 
						"		if EXIST \"%SERVER_HOME%\\..\\jre\" (\n" + 
						"			set \"JAVA_HOME=%SERVER_HOME%\\..\\jre\"\n" + 
						"		)\n" + 
						"	)\n" + 
						")";
				String sCEnv_newLine_reg = "(if EXIST \\\"%SERVER_HOME%\\\\jre\\\" \\(\r\n" + 
						"\\tset \\\"JAVA_HOME=%SERVER_HOME%\\\\jre\\\"\r\n" + 
						"\\) else \\(\r\n" + 
						"\\tif EXIST \\\"%SERVER_HOME%\\\\\\.\\.\\\\jreold\\\" \\(\r\n" + 
						"\\t\\tset \\\"JAVA_HOME=%SERVER_HOME%\\\\\\.\\.\\\\jreold\\\"\r\n" + 
						"\\t\\) else \\(\r\n" + 
						"\\t\\tif EXIST \\\"%SERVER_HOME%\\\\\\.\\.\\\\jre\\\" \\(\r\n" + 
						"\\t\\t\\tset \\\"JAVA_HOME=%SERVER_HOME%\\\\\\.\\.\\\\jre\\\"\r\n" + 
						"\\t\\t\\)\r\n" + 
						"\\t\\)\r\n" + 
						"\\))";
				String oldString1 = "";
				String newString1 = "";
				Matcher matcher = null;
				// The patterns are tried in order and the first hit wins. A hit on the new-block
				// pattern, or no hit at all, only logs and leaves oldString1 empty, so nothing is
				// written.
				matcher = Pattern.compile(isEnvFile ? sEnv_oldLine1_reg : sCEnv_oldLine1_reg, Pattern.MULTILINE).matcher(fileContent);
				if(matcher.find()) {
					oldString1 = matcher.group();
					newString1 = isEnvFile ? sEnv_newLine : sCEnv_newLine;
				}else {
					matcher = Pattern.compile(isEnvFile ? sEnv_oldLine2_reg : sCEnv_oldLine2_reg, Pattern.MULTILINE).matcher(fileContent);
					if(matcher.find()) {
						oldString1 = matcher.group();
						newString1 = isEnvFile ? sEnv_newLine : sCEnv_newLine;
					}else {
						matcher = Pattern.compile(isEnvFile ? sEnv_newLine_reg : sCEnv_newLine_reg, Pattern.MULTILINE).matcher(fileContent);
						if(matcher.find()) {
							EUMLog.log("NETWORK", "[Net Utils] : " + file.getName() + " file is already modified.");
						}else {
							EUMLog.log("NETWORK", "[Net Utils] : " + "The " + file.getName() + " file might be corrupted or empty or the if clause may not be formatted properly.");
							EUMLog.log("NETWORK", fileContent);
						}
					}
				}
				
				if(!oldString1.isEmpty() && !newString1.isEmpty()) {
					// String.replace swaps every occurrence of the matched text, not just the
					// first.
					fileContent = fileContent.replace(oldString1, newString1);
					fileContentChanged = true;
					EUMLog.log("NETWORK", "[Net Utils] : " + file.getName() + " file modification was successful.");
					tempFileContent=fileContent;
				}
			}catch(Exception e) {
				EUMLog.log("NETWORK", "[Net Utils] : Exception occured while modifying the file : " + file.getName());
				e.printStackTrace();
				fileContentChanged = false;
				// On any exception the content reverts to the last good copy and the write is
				// skipped.
				fileContent=tempFileContent;
			}
			if(fileContentChanged) {
				if(!NetUtils.writeCollectedData(filePath, fileContent)) {
					EUMLog.log("NETWORK", "[Net Utils] : " + "Problem while writing the contents to the file : " + file.getName());
				}else {
					EUMLog.log("NETWORK", "[Net Utils] : " + file.getName() + " file was successfully written.");
				}
			}else {
				EUMLog.log("NETWORK", "[Net Utils] : " + file.getName() + " file is Unchanged.");				
			}
		}else {
			EUMLog.log("NETWORK", "[Net Utils] : file : " + file.getName() + " | file contents is null or empty, hence returning.");				
		}
	}
	
	/**
	 * Runs the decrypt script on the password from the database params file. It stores the user
	 * name, together with the text after the last "Decrypted=", in NetworkObjectHolder.
	 */
	public void decrypt() {
		try {
		Properties prop = Util.getFileAsProperties(FilePathConstants.getDatabaseParamsFilePath());
		String userName = prop.getProperty("username");
		String encryptedPassword = prop.getProperty("password");
		List<String> commandList = new ArrayList<String>();
		commandList.add(new File(FilePathConstants.getDecryptFilePath()).getAbsolutePath());
		commandList.add(encryptedPassword);
		ProcessBuilder builder = new ProcessBuilder(commandList);
		builder.directory(new File(NetUtils.getOpManagerBinDir()));
		builder.redirectErrorStream(true);
		Process process = builder.start();
		String response = NetUtils.startOutPut(process.getInputStream(),false);
		String search = "Decrypted=";
		int length = search.length();
		// If "Decrypted=" is absent, lastIndexOf gives -1, and adding the search length 10 gives
		// index 9. The password then becomes the response from its tenth character on.
		String password = response.substring(response.lastIndexOf(search)+length);
		EUMLog.log("NETWORK","[Windows Command Executor] Encrypt Key :: "+NetflowUtil.encrypt(password));
		// The fixed prefix check only picks which log line is written; the credential is stored
		// either way.
		if(password.startsWith("ITOM")) {
			EUMLog.log("NETWORK","[Windows Command Executor] password encryption successful");
		}else {
			EUMLog.log("NETWORK","[Windows Command Executor] password encryption failed");
		}
		NetworkObjectHolder.setPostgresCred(userName,password);
		}catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Runs the kill script with networkPlusPath as its argument, from the script's own directory.
	 * It returns nothing, so callers see no outcome beyond the log.
	 */
	public void killNetworkProcesses(String networkPlusPath) {
		try
		{
			File file = new File(FilePathConstants.getKillNetworkPlusProcessFilePath());
			if (!file.exists() || !file.isFile())
			{
				EUMLog.log("NETWORK","[WindowsCommandExecutor] : Kill Network Plus Process Script File does not Exist at Path : "+FilePathConstants.getKillNetworkPlusProcessFilePath());
				return ;
			}
			EUMLog.log("NETWORK","[WindowsCommandExecutor] : Killing Network Plus Processes");
			List<String> commandList = new ArrayList<String>();
			commandList.add(new File(FilePathConstants.getKillNetworkPlusProcessFilePath()).getAbsolutePath());
			commandList.add(networkPlusPath);
			ProcessBuilder builder = new ProcessBuilder(commandList);
			builder.directory(new File(FilePathConstants.getKillNetworkPlusProcessFileDir()).getAbsoluteFile());
			builder.redirectErrorStream(true);
			Process process = builder.start();
			String result = NetUtils.windowsOutput(process.getInputStream());
			EUMLog.log("NETWORK","[WindowsCommandExecutor] : Kill Network Plus Processes Result : "+result);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			EUMLog.log("NETWORK","[WindowsCommandExecutor] : Exception while Killing Network Plus Processes");
		}
	}
}
