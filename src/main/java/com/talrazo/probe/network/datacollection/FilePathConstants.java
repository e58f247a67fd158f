/*
 * Builds and caches absolute paths to the scripts, configuration files and directories of the OPM
 * installation that the probe controls. On Windows it picks .bat names and elsewhere .sh names.
 * The static block calls reset when the class first loads, so every public field is set before any
 * getter runs. Calling reset again rebuilds all of them from the current home directory and
 * properties. The getMigration* and getOpManager* methods do not cache: each call builds its path
 * from the eum.home system property plus a directory name, so those paths follow changes without a
 * reset.
 */
package com.talrazo.probe.network.datacollection;

import com.manageengine.eum.agent.util.ObjectHolder;
import com.manageengine.eum.util.Util;
import com.talrazo.probe.network.migration.NetworkModuleMigrator;

import java.io.File;

public class FilePathConstants {
	/**
	 * The fields are public and non-final, so any caller may overwrite one, but the next reset
	 * call replaces such a value.
	 */
	public static String startOPMScriptFilePath=null;
	public static String stopOPMScriptFIlePath=null;
	public static String restoreOPMScriptFilePath=null;
	public static String backupOPMFilePath=null;
	public static String initDbScriptFilePath=null;
	public static String startPgsqlFilePath=null;
	public static String stopPgsqlFilePath=null;
	public static String killPgsqlFilePath=null;
	public static String changePortFilePath=null;
	public static String newReinitScriptFilePath=null;
	public static String decryptFilePath=null;
	public static String discoveryDataFilePath = null;
	public static String portPropertiesNewFilePath=null;
	public static String portPropertiesFilePath=null;
	public static String databaseParamsFilePath=null;
	public static String portMigrationFilePath=null;
	public static String netflowPropertiesFilePath=null;
	public static String opmLicenseFileBackupPath=null;
	public static String opmServerXmlFileBackupPath=null;
	public static String opmLibPath=null;
	public static String opmBinPath=null;
	public static String opmConfPath=null;
	public static String updateConfFilePath=null;
	public static String s247ChangelogFilePath=null;
	public static String opmUsageWidgetsJsonPath=null;
	public static String pingPropertiesFilePath=null;
	public static String postgresHbaFilePath=null;
	public static String postgresqlConfFilePath=null;
	public static String opmStartupLogFile=null;

	static{
		// Runs once when the class is first used, so the cached paths reflect the home directory
		// and plugin settings at that moment, not later changes.
		reset();
	}
	
	/**
	 * Each migration path is rebuilt per call as eum.home plus
	 * NetworkModuleMigrator.newNetworkPlusName, e.g. eum.home /opt/agent and name N give
	 * /opt/agent/N on Unix, independent of NetUtils.getOpManagerHome() used by reset.
	 */
	public static String getMigrationOpManagerHome() {
		return System.getProperty("eum.home") + File.separator + NetworkModuleMigrator.newNetworkPlusName;
	}
	public static String getMigrationUpdateConfPath() {
		return System.getProperty("eum.home") + File.separator + NetworkModuleMigrator.newNetworkPlusName + File.separator + "conf" + File.separator + "update_conf.xml";
	}
	public static String getMigrationOPMConfPath() {
		return System.getProperty("eum.home") + File.separator + NetworkModuleMigrator.newNetworkPlusName + File.separator + "conf";
	}
	public static String getMigrationOPMBinPath() {
		return System.getProperty("eum.home") + File.separator + NetworkModuleMigrator.newNetworkPlusName + File.separator + "bin";
	}
	public static String getMigrationOpmServerXmlFileBackupPath() {
		return System.getProperty("eum.home") + File.separator + NetworkModuleMigrator.newNetworkPlusName + File.separator + "server_xml_bkp";
	}
	public static String getMigrationDatabaseParamsFilepath() {
		return System.getProperty("eum.home") + File.separator + NetworkModuleMigrator.newNetworkPlusName + File.separator + "conf" + File.separator + "database_params.conf";
	}
	/**
	 * Builds on getMigrationOPMBinPath; the Windows and Unix file names differ in case as well as
	 * extension, so both literals must stay as written.
	 */
	public static String getMigrationOpmEnvironmentsVarFilePath() {
		return getMigrationOPMBinPath() + File.separator + (Util.isWindows() ? "setcommonenv.bat" : "setCommonEnv.sh");
	}
	
	public static void reset() {
		// Most script paths sit directly in the directory from NetUtils.getOpManagerBinDir; some
		// Windows and Unix names differ in case (killpgsql.bat versus killPgSQL.sh), so each pair
		// is kept separately.
		startOPMScriptFilePath = NetUtils.getOpManagerBinDir() + File.separator + (Util.isWindows()? "StartOpManagerServer.bat" : "StartOpManagerServer.sh");
		stopOPMScriptFIlePath = NetUtils.getOpManagerBinDir() + File.separator + (Util.isWindows()? "ShutDownOpManager.bat" : "ShutDownOpManager.sh");
		// The restore and backup scripts come from getOpManagerBackupDir, which reads the
		// OPM.homeDir plugin property under eum.home rather than the NetUtils home used by most
		// other lines.
		restoreOPMScriptFilePath = getOpManagerBackupDir() + File.separator + (Util.isWindows()? "RestoreDB.bat" : "RestoreDB.sh");
		backupOPMFilePath = getOpManagerBackupDir() + File.separator + (Util.isWindows()? "BackupDB.bat" : "BackupDB.sh");
		// The database init script lives under pgsql/scripts of the home directory, not in bin.
		initDbScriptFilePath = NetUtils.getOpManagerHome() + File.separator + "pgsql" + File.separator + "scripts"+File.separator+ (Util.isWindows()? "initDB.bat" : "initDB.sh");
		startPgsqlFilePath = NetUtils.getOpManagerBinDir() + File.separator + (Util.isWindows()? "startPgSQL.bat" : "startPgSQL.sh");
		stopPgsqlFilePath = NetUtils.getOpManagerBinDir() + File.separator + (Util.isWindows()? "stopPgSQL.bat" : "stopPgSQL.sh");
		killPgsqlFilePath = NetUtils.getOpManagerBinDir() + File.separator + (Util.isWindows()? "killpgsql.bat" : "killPgSQL.sh");
		changePortFilePath = NetUtils.getOpManagerBinDir() + File.separator + (Util.isWindows()? "ChangeWebServerPort.bat" : "ChangeWebServerPort.sh");
		newReinitScriptFilePath = NetUtils.getOpManagerBinDir() + File.separator + (Util.isWindows()? "reinitDB.bat" : "reinitDB.sh");
		decryptFilePath = NetUtils.getOpManagerBinDir() + File.separator + (Util.isWindows()? "decrypt.bat" : "decrypt.sh");
		databaseParamsFilePath = NetUtils.getOpManagerHome() + File.separator + "conf" + File.separator + "database_params.conf";

		// Unlike the other paths this one ends with a separator, so callers can append a file name
		// directly.
		discoveryDataFilePath = NetUtils.getOpManagerHome() + File.separator + "reports" + File.separator + "discovery" + File.separator;
		portPropertiesNewFilePath = NetUtils.getOpManagerHome() + File.separator + "conf" + File.separator + "OpManager" + File.separator + "Ports.properties";
		// When the OPM.homeDir plugin module value is exactly Network, the ports file is
		// conf/Ports.properties under the home; any other value uses
		// conf/OpManager/Ports.properties from the line above, so that line must run first.
		portPropertiesFilePath = (ObjectHolder.pluginModules.get("OPM.homeDir").toString().equals("Network")?NetUtils.getOpManagerHome() + File.separator + "conf" + File.separator + "Ports.properties":portPropertiesNewFilePath);
		pingPropertiesFilePath = NetUtils.getOpManagerHome() + File.separator + "conf" + File.separator + "OpManager" + File.separator + "Ping.properties";
		postgresHbaFilePath = NetUtils.getOpManagerHome() + File.separator + "pgsql" + File.separator + "data" + File.separator + "pg_hba.conf";
		postgresqlConfFilePath = NetUtils.getOpManagerHome() + File.separator + "pgsql" + File.separator + "data" + File.separator + "postgresql.conf";
		// Built from eum.home and the migration directory name like the getMigration* methods, so
		// it does not depend on NetUtils; setPortMigrationFilePath can override it, but the next
		// reset restores this value.
		portMigrationFilePath = System.getProperty("eum.home") + File.separator + NetworkModuleMigrator.newNetworkPlusName + File.separator + "conf" + File.separator + "OpManager" + File.separator + "Ports.properties";
		netflowPropertiesFilePath = NetUtils.getOpManagerHome() + File.separator + "conf" + File.separator + "netflow" + File.separator + "nfa.properties";
		opmLicenseFileBackupPath = NetUtils.getOpManagerHome() + File.separator + "lib" + File.separator + "backup";
		opmServerXmlFileBackupPath = NetUtils.getOpManagerHome() + File.separator + "server_xml_bkp";
		opmLibPath = NetUtils.getOpManagerHome() + File.separator + "lib";
		opmBinPath = NetUtils.getOpManagerHome() + File.separator + "bin";
		opmConfPath = NetUtils.getOpManagerHome() + File.separator + "conf";
		updateConfFilePath = NetUtils.getOpManagerHome() + File.separator +"conf"+ File.separator +"update_conf.xml";
		s247ChangelogFilePath = NetUtils.getOpManagerHome() + File.separator +"conf"+File.separator +"Site24x7"+ File.separator +"s247changelog.xml";
		opmUsageWidgetsJsonPath = NetUtils.getOpManagerHome() + File.separator +"conf" + File.separator +"Site24x7"+ File.separator +"OPM_USAGE_WIDGETS.json";
		opmStartupLogFile = NetUtils.getOpManagerHome() + File.separator + "StartupLogs.txt";
	}
	
	/**
	 * @return the startOPMScriptFilePath
	 */
	public static String getStartOPMScriptFilePath() {
		return startOPMScriptFilePath;
	}
	/**
	 * @return the stopOPMScriptFIlePath
	 */
	public static String getStopOPMScriptFIlePath() {
		return stopOPMScriptFIlePath;
	}
	/**
	 * @return the restoreOPMScriptFilePath
	 */
	public static String getRestoreOPMScriptFilePath() {
		return restoreOPMScriptFilePath;
	}
	/**
	 * @return the backupOPMFilePath
	 */
	public static String getBackupOPMFilePath() {
		return backupOPMFilePath;
	}
	/**
	 * @return the initDbScriptFilePath
	 */
	public static String getInitDbScriptFilePath() {
		return initDbScriptFilePath;
	}
	/**
	 * @return the startPgsqlFilePath
	 */
	public static String getStartPgsqlFilePath() {
		return startPgsqlFilePath;
	}
	/**
	 * @return the stopPgsqlFilePath
	 */
	public static String getStopPgsqlFilePath() {
		return stopPgsqlFilePath;
	}
	/**
	 * @return the killPgsqlFilePath
	 */
	public static String getKillPgsqlFilePath() {
		return killPgsqlFilePath;
	}
	/**
	 * @return the changePortFilePath
	 */
	public static String getChangePortFilePath() {
		return changePortFilePath;
	}
	/**
	 * @return the newReinitScriptFilePath
	 */
	public static String getNewReinitScriptFilePath() {
		return newReinitScriptFilePath;
	}
	/**
	 * @return the decryptFilePath
	 */
	public static String getDecryptFilePath() {
		return decryptFilePath;
	}

	/**
	 * @return the portPropertiesNewFilePath
	 */
	public static String getPortPropertiesNewFilePath() {
		return portPropertiesNewFilePath;
	}
	
	/**
	 * @return the portPropertiesFilePath
	 */
	public static String getPortPropertiesFilePath() {
		return portPropertiesFilePath;
	}

	/**
	 * @return the databaseParamsFilePath
	 */
	public static String getDatabaseParamsFilePath() {
		return databaseParamsFilePath;
	}

	/**
	 * @return the portMigrationFilePath
	 */
	public static String getPortMigrationFilePath() {
		return portMigrationFilePath;
	}
	
	

	/**
	 * @param portMigrationFilePath the portMigrationFilePath to set
	 */
	public static void setPortMigrationFilePath(String portMigrationFilePath) {
		// Replaces the value set by reset until reset runs again; no other field here has a
		// setter.
		FilePathConstants.portMigrationFilePath = portMigrationFilePath;
	}

	/**
	 * @return the netflowPropertiesFilePath
	 */
	public static String getNetflowPropertiesFilePath() {
		return netflowPropertiesFilePath;
	}
	
	/**
	 * @return the opmLicenseFileBackupPath
	 */
	public static String getOpmLicenseFileBackupPath() {
		return opmLicenseFileBackupPath;
	}

	/**
	 * @return the opmServerXmlFileBackupPath
	 */
	public static String getOpmServerXmlFileBackupPath() {
		return opmServerXmlFileBackupPath;
	}

	/**
	 * @return the opmLibPath
	 */
	public static String getOpmLibPath() {
		return opmLibPath;
	}

	/**
	 * @return the opmBinPath
	 */
	public static String getOpmBinPath() {
		return opmBinPath;
	}

	/**
	 * @return the opmConfPath
	 */
	public static String getOpmConfPath() {
		return opmConfPath;
	}
	
	/**
	 * Like getOpManagerBinPath and getOpManagerBackupDir, reads eum.home and the OPM.homeDir
	 * plugin property on every call, e.g. /opt/agent with OPM.homeDir Network gives
	 * /opt/agent/Network, and /opt/agent/Network/bin for the bin variant.
	 */
	public static String getOpManagerHomePath() {
		return System.getProperty("eum.home") + File.separator + ObjectHolder.getpluginModules().getProperty("OPM.homeDir");
	}

	public static String getOpManagerBinPath() {
		return System.getProperty("eum.home") + File.separator + ObjectHolder.getpluginModules().getProperty("OPM.homeDir")+File.separator+"bin";
	}

	/**
	 * @return backup dir of opmanager
	 */
	public static String getOpManagerBackupDir() {
		// Resolves to bin/backup under that home; reset uses it for the restore and backup script
		// paths.
		return System.getProperty("eum.home") + File.separator + ObjectHolder.getpluginModules().getProperty("OPM.homeDir") + File.separator + "bin" + File.separator + "backup";
	}
	
	/**
	 * The network stop script lives under eum.home/bin/network, independent of OPM.homeDir;
	 * getKillNetworkPlusProcessFilePath appends the platform file name to this same directory.
	 */
	public static String getKillNetworkPlusProcessFileDir() {
		return System.getProperty("eum.home") + File.separator + "bin" + File.separator + "network"; 
	}
	
	public static String getKillNetworkPlusProcessFilePath() {
		return System.getProperty("eum.home") + File.separator + "bin" + File.separator + "network" + File.separator + (Util.isWindows()? "stopNetworkplus.bat" : "stopNetworkplus.sh"); 
	}

	public static String getUpdateConfFilePath() {
		return updateConfFilePath;
	}

	public static String getS247ChangelogFilePath() {
		return s247ChangelogFilePath;
	}
	
	 public static String getOpmUsageWidgetsJsonPath() {
		 return opmUsageWidgetsJsonPath;
	 }
}
