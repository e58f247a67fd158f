/*
 * Moves the probe's network module from its installed home to a newly downloaded home and switches
 * over to it. run() refuses to start while another migration is flagged or held by another thread,
 * then doMigration chooses between downloading, reporting up to date, a full migration and a
 * partial one. A full migration prepares the new home's database, ports and environment through a
 * platform-specific Migrator, starts it and runs doSync, which retries once and then hands off to
 * postMigrationTasks. That method stops the old module, renames both homes, points the module
 * configuration at the new home and restarts it. Static fields carry state between the steps:
 * retry counters, the running flag, the sync result JSON and the decrypted database credentials.
 */
package com.talrazo.probe.network.migration;

import com.manageengine.eum.agent.util.ObjectHolder;
import com.manageengine.eum.util.EUMLog;
import com.manageengine.eum.util.Util;
import com.talrazo.probe.ncm.config.NCMConfigFetcher;
import com.talrazo.probe.ncm.util.NCMSyncProcessor;
import com.talrazo.probe.netflow.config.NetflowConfigFetcher;
import com.talrazo.probe.netflow.util.NetflowUtil;
import com.talrazo.probe.network.datacollection.CommandExecutor;
import com.talrazo.probe.network.datacollection.ConfigDataFetcher;
import com.talrazo.probe.network.datacollection.DeviceTemplatesUtil;
import com.talrazo.probe.network.datacollection.FilePathConstants;
import com.talrazo.probe.network.datacollection.ModelSpecificPerfMonsHandler;
import com.talrazo.probe.network.datacollection.NetUtils;
import com.talrazo.probe.network.datacollection.OPMUsageCollector;
import com.talrazo.probe.network.datacollection.RestAPIClient;
import com.talrazo.probe.network.startup.NetworkModuleServices;
import com.talrazo.probe.network.startup.NetworkObjectHolder;
import com.talrazo.probe.network.sync.NetworkAsmSyncProcessor;
import com.talrazo.probe.network.trap.TrapMonitorUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

public class Migration implements Runnable {

    /**
     * Log category used for every log call in this class except those in killNetworkProcesses,
     * which log under "NETWORK".
     */
    private static final String NETWORK_MIGRATION = "NETWORK_MIGRATION";

    /**
     * Counts how many times doSync has restarted the whole setup because the new module gave no
     * REST API key; compared against maxTries and cleared by reset().
     */
    public static int migrationCount = 0;
    /**
     * Counts how many times doSync has retried a sync that reported missing devices; compared
     * against maxTries and cleared by reset().
     */
    public static int syncCount = 0;
    /**
     * Retry limit shared by both counters. With 1, each kind of failure gets one retry, so there
     * are at most two attempts before the status becomes 9.
     */
    public static int maxTries = 1;
    /**
     * This static flag is set and cleared by startNewOpManager and the partial path of
     * doMigration, and checked by run().
     */
    public static volatile boolean isMigrationRunning = false;
    /**
     * Thread that currently owns run(). It is set and cleared only inside run(), and the check and
     * the set happen under the class lock, so two threads cannot both claim it.
     */
    static volatile Thread migrationTaskThread = null;
    /**
     * Selects the path in doMigration and postMigrationTasks: true runs the full setup and sync
     * through startNewOpManager, while false skips the sync and goes straight to
     * postMigrationTasks with a reduced setup.
     */
    public static boolean fullMigration = true;
    /**
     * Database user name and decrypted password read by decrypt() from the new home's database
     * parameters; they are filled before doSync starts fetching data from the new module.
     */
    public static String postgresUsername = null;
    public static String postgresPassword = null;
    public static int pgSQLPort = 13306;
    /**
     * Raw JSON of the last sync result, stored through setSyncResultJson and parsed by
     * isNetworkAsmSyncSuccessful; null means no result has arrived, which counts as failure.
     */
    public static String syncResultJson = null;
    /**
     * Rebuilt on each successful parse of syncResultJson; holds a "missingDevices" array when the
     * sync result lists devices.
     */
    public static JSONObject devicesWithIssues = null;

    /**
     * Clears both retry counters and the stored sync result, so a fresh run starts with full
     * retries and cannot reuse an earlier sync outcome; run() calls it before doMigration.
     */
    public static void reset(){
        migrationCount = 0;
        syncCount = 0;
        syncResultJson = null;
    }

    public static void setSyncResultJson(String json){
        syncResultJson = json;
    }

    /**
     * Platform-specific steps on a module home, chosen by getMigrator. Apart from stopOpm(true)
     * and the module still installed, every method works on the home returned by
     * FilePathConstants.getMigrationOpManagerHome. The flag passed to stopOpm selects the
     * installed home when true and the migration home when false.
     */
    interface Migrator {
        void initPgSql();

        void changePgSqlPort();

        void changeWebServerPort();

        void startOpManagerServer();

        void stopOpm(boolean ifOldOpm);

        void changeNetflowPort();

        void decrypt();
    }

    /**
     * Windows steps: each script is a .bat file in the new home, launched directly by
     * ProcessBuilder with its output merged into stdout.
     */
    static final class WindowsMigrator implements Migrator {

        @Override
        public void initPgSql() {

            // The database init script lives under pgsql/scripts of the new home and receives that
            // home's absolute path as its only argument.
            String newNetworkHome = FilePathConstants.getMigrationOpManagerHome();
            String initDbScriptFilePath = newNetworkHome + File.separator + "pgsql" + File.separator + "scripts" + File.separator + "initDB.bat";
            File file = new File(initDbScriptFilePath);
            try {
                // A missing script is only logged; the migration goes on, and failure status is
                // set only when launching or reading the process throws.
                if (!file.exists()) {
                    EUMLog.log(NETWORK_MIGRATION, "[MIGRATION] : INIT PGSQL : InitDb.bat doesn't exist");
                } else {
                    EUMLog.log(NETWORK_MIGRATION, "[MIGRATION] : INIT PGSQL : InitDb.bat exists");
                    List<String> commandList = new ArrayList<String>();
                    commandList.add(file.getAbsolutePath());
                    commandList.add(new File(newNetworkHome).getAbsolutePath());

                    ProcessBuilder builder = new ProcessBuilder(commandList);
                    // Runs the script from its own folder so relative paths inside it resolve
                    // against pgsql/scripts.
                    builder.directory(new File(newNetworkHome + File.separator + "pgsql" + File.separator + "scripts").getAbsoluteFile());
                    builder.redirectErrorStream(true);
                    Process process = builder.start();
                    // Reading the merged output to its end returns once the script closes its
                    // output, which is what holds the next step back until init is done.
                    String result = NetUtils.windowsOutput(process.getInputStream());
                    EUMLog.log(NETWORK_MIGRATION, "[MIGRATION] : INIT PGSQL : The result of initdb is " + result);
                    process.destroy();
                }
            } catch (Exception e) {
                EUMLog.log(NETWORK_MIGRATION, "[MIGRATION] : INIT PGSQL : Exception while init db");
                NetworkModuleMigrator.updateNetworkMigrationStatus("InitDb Failed");
            }
        }

        @Override
        public void changePgSqlPort() {
            EUMLog.log(NETWORK_MIGRATION, "[MIGRATION] : CHANGING PGSQL PORT ");
            // The same port is written into two files: the database parameters file that
            // FilePathConstants resolves for the migration home and the POSTGRESQL
            // database_params.conf under conf/OpManager.
            String port = NetUtils.getMigrationPgSQLPort();
            changeSQLPort(FilePathConstants.getMigrationDatabaseParamsFilepath(), port);
            changeSQLPort(FilePathConstants.getMigrationOpManagerHome() + File.separator + "conf" + File.separator + "OpManager" + File.separator + "POSTGRESQL" + File.separator + "database_params.conf", port);
            EUMLog.log(NETWORK_MIGRATION, "[MIGRATION] : CHANGING PGSQL PORT : PGSQL port is changed to " + port);
        }


        @Override
        public void changeWebServerPort() {

            Process process = null;
            try {
                String newNetworkHome = FilePathConstants.getMigrationOpManagerHome();
                // The web port script takes the port type and the port number as two arguments;
                // here the type is fixed to "HTTPS" and the number comes from
                // NetUtils.getMigrationWebPort.
                String changeWebServerPortScript = newNetworkHome + File.separator + "bin" + File.separator + "ChangeWebServerPort.bat";
                File file = new File(changeWebServerPortScript);
                if (!file.exists()) {
                    EUMLog.log(NETWORK_MIGRATION, "[MIGRATION] : CHANGING WEB SERVER PORT : ChangeWebServerPort.bat does not exist");
                } else {
                    EUMLog.log(NETWORK_MIGRATION, "[MIGRATION] : CHANGING WEB SERVER PORT : ChangeWebServerPort exists");
                    ArrayList<String> commandList = new ArrayList<String>();
                    commandList.add(file.getAbsolutePath());
                    String portType = "HTTPS";
                    String port = NetUtils.getMigrationWebPort();
                    commandList.add(portType);
                    commandList.add("" + port);

                    ProcessBuilder builder = new ProcessBuilder(commandList);
                    builder.directory(new File(newNetworkHome + File.separator + "bin"));
                    builder.redirectErrorStream(true);
                    process = builder.start();
                    // The output is drained before waitFor, so the script cannot block on a full
                    // output pipe while this thread waits for it to exit.
                    NetUtils.windowsOutput(process.getInputStream());
                    process.waitFor();
                    process.destroy();

                    EUMLog.log(NETWORK_MIGRATION, "[MIGRATION] : CHANGING WEB SERVER PORT : Webserver port is changed to " + port);
                }
            } catch (Exception e) {
                EUMLog.log(NETWORK_MIGRATION, "[MIGRATION] : CHANGING WEB SERVER PORT : Exception while changing webserver port");
            }
        }

        @Override
        public void startOpManagerServer() {
            try {
                String newNetworkHome = FilePathConstants.getMigrationOpManagerHome();
                String startOpmFilePath = newNetworkHome + File.separator + "bin" + File.separator + "StartOpManagerServer.bat";
                File file = new File(startOpmFilePath);
                if (!file.exists()) {
                    EUMLog.log(NETWORK_MIGRATION, "[MIGRATION] : START OPMANAGER SERVER : StartOpManagerServer.bat doesnt exist");

                } else {
                    EUMLog.log(NETWORK_MIGRATION, "[MIGRATION] : START OPMANAGER SERVER : StartOpManagerServer.bat exists");
                    ArrayList<String> commandList = new ArrayList<String>();
                    commandList.add(file.getAbsolutePath());
                    ProcessBuilder builder = new ProcessBuilder(commandList);
                    builder.directory(new File(newNetworkHome + File.separator + "bin").getAbsoluteFile());
                    builder.redirectErrorStream(true);

                    // Truncates the new home's logs/wrapper.log before launch, so the file holds
                    // only output written after this start when readStartUpLogsFromFile reads it.
                    try (FileWriter writer = new FileWriter(FilePathConstants.getMigrationOpManagerHome() + File.separator + "logs" + File.separator + "wrapper.log")) {
                        writer.write(""); // Writing an empty string
                    }


                    Process p = builder.start();

                    // The start script's own process is not waited on; progress is judged from the
                    // startup log instead.
                    String result = NetUtils.readStartUpLogsFromFile(true);
                    EUMLog.log(NETWORK_MIGRATION, "[MIGRATION] : START OPMANAGER SERVER : the result of StartOpManagerServer.sh is " + result);

                    // clear bad login records and reactivate password status
                    NetUtils.executeQueryInOpmDB("delete from aaaaccbadloginstatus;", true);
                    NetUtils.executeQueryInOpmDB("update AaaPasswordStatus SET Status = 'ACTIVE';", true);

                    // reset password hash and salt, and skip the password change on login
                    NetUtils.executeQueryInOpmDB("update AAAPassword set PASSWORD='<PASSWORD_HASH>', SALT='<PASSWORD_SALT>', algorithm='MD5';", true);
                    NetUtils.executeQueryInOpmDB("update AAAPASSWORDSTATUS set CHANGE_PWD_ON_LOGIN=false;", true);

                    EUMLog.log(NETWORK_MIGRATION, "[MIGRATION] : START OPMANAGER SERVER : The result of StartOpManagerServer.bat is  " + result);
                }
            } catch (Exception e) {
                EUMLog.log(NETWORK_MIGRATION, "[MIGRATION] : START OPMANAGER SERVER : Exception while starting opm");
            }
        }

        @Override
        public void stopOpm(boolean isOldOPM) {
            int errCode = 0;
            try {
                // true targets the currently installed home from NetUtils.getOpManagerHome, false
                // the downloaded migration home.
                String oldNetworkHome = isOldOPM ? NetUtils.getOpManagerHome() : FilePathConstants.getMigrationOpManagerHome();
                String stopOpmFilePath = oldNetworkHome + File.separator + "bin" + File.separator + "ShutDownOpManager.bat";
                File file = new File(stopOpmFilePath);
                // A missing shutdown script is only logged; the command is still built and
                // started, and a failed start lands in the catch below with errCode 1.
                if (!file.exists() || !file.isFile()) {
                    EUMLog.log(NETWORK_MIGRATION, "[MIGRATION] : STOP OPM : ShutDownOpManager.bat doesnt not exist");
                }
                EUMLog.log(NETWORK_MIGRATION, "[MIGRATION] : STOP OPM : Stopping Network module");
                List<String> commandList = new ArrayList<String>();
                commandList.add(file.getAbsolutePath());
                // The shutdown script receives the literal "admin" twice as its two arguments.
                commandList.add("admin");
                commandList.add("admin");
                ProcessBuilder builder = new ProcessBuilder(commandList);
                builder.directory(new File(isOldOPM ? NetUtils.getOpManagerBinDir() : FilePathConstants.getMigrationOPMBinPath()).getAbsoluteFile());
                builder.redirectErrorStream(true);
                Process process = builder.start();
                String result = NetUtils.windowsOutput(process.getInputStream());
                // This output text is treated as the module already being down, and only the
                // logged message is replaced.
                if (result.contains("Could not Shutdown the server through TCP from the host")) {
                    result = "Opmanager is already stopped";
                }
                EUMLog.log(NETWORK_MIGRATION, "[MIGRATION] : STOP OPM : Stop Network module Result : " + result);
                // A nonzero exit is logged but does not stop the cleanup: killNetworkProcesses
                // runs for the same home whatever the exit code.
                errCode = process.waitFor();
                if (errCode != 0) {
                    EUMLog.log(NETWORK_MIGRATION, "[MIGRATION] : STOP OPM : Stop Network module Execution Result : " + result);
                }
                killNetworkProcesses(isOldOPM);
            } catch (Exception ie) {
                ie.printStackTrace();
                errCode = 1;
            }
            // YES is printed when the script exited with 0 and nothing threw; a nonzero exit or an
            // exception prints NO.
            EUMLog.log(NETWORK_MIGRATION, "[MIGRATION] : STOP OPM :" + (isOldOPM ? " Old " : " New ") + " Network module Stopped : " + (errCode == 0 ? "YES" : "NO"));
        }

        @Override
        public void changeNetflowPort() {
            EUMLog.log(NETWORK_MIGRATION, "[MIGRATION] : CHANGING NETFLOW PORT ");
            // The new home's netflow listener port is moved off its default while the old module
            // is still running; postMigrationTasks puts it back to 9996 after the switch.
            String port = NetUtils.getMigrationNetFlowPort();
            updateNetflowProps(port);
            EUMLog.log(NETWORK_MIGRATION, "[MIGRATION] : CHANGING NETFLOW PORT : NETFLOW port is changed to " + port);
        }

        @Override
        public void decrypt() {
            try {
                // Reads the user name and the encrypted password from the migration home's
                // database parameters file as properties.
                Properties prop = Util.getFileAsProperties(FilePathConstants.getMigrationDatabaseParamsFilepath());
                String userName = prop.getProperty("username");
                String encryptedPassword = prop.getProperty("password");
                List<String> commandList = new ArrayList<String>();
                commandList.add(new File(FilePathConstants.getMigrationOPMBinPath() + File.separator + "decrypt.bat").getAbsolutePath());
                commandList.add(encryptedPassword);
                ProcessBuilder builder = new ProcessBuilder(commandList);
                builder.directory(new File(FilePathConstants.getMigrationOPMBinPath()));
                builder.redirectErrorStream(true);
                Process process = builder.start();
                // The decrypt script prints its result after a "Decrypted=" marker; the text after
                // the last marker becomes the password. With no marker, lastIndexOf gives -1, so
                // the cut starts at index 9 of the whole response.
                String response = NetUtils.startOutPut(process.getInputStream(), false);
                String search = "Decrypted=";
                int length = search.length();

                String password = response.substring(response.lastIndexOf(search) + length);
                EUMLog.log(NETWORK_MIGRATION, "[Windows Command Executor] Encrypt Key :: " + NetflowUtil.encrypt(password));
                // Only the log message depends on this prefix check; setPostgresCred stores the
                // result either way.
                if (password.startsWith("ITOM")) {
                    EUMLog.log(NETWORK_MIGRATION, "[Windows Command Executor] password encryption successful");
                } else {
                    EUMLog.log(NETWORK_MIGRATION, "[Windows Command Executor] password encryption failed");
                }

                setPostgresCred(userName, password);
            } catch (Exception e) {
                // Any failure leaves postgresUsername and postgresPassword at their earlier
                // values, which are null until a decrypt succeeds.
                e.printStackTrace();
            }
        }
    }

    /**
     * Linux steps: scripts are .sh files run through "sh", so they do not need their own execute
     * bit, though changeWebServerPort still opens up permissions for what they call.
     */
    static class LinuxMigrator implements Migrator {

        @Override
        public void initPgSql() {
            try {
                String newOpmHome = FilePathConstants.getMigrationOpManagerHome();
                String scriptFilePath = newOpmHome + File.separator + "pgsql" + File.separator + "scripts" + File.separator + "initDB.sh";
                File file = new File(scriptFilePath);
                if (!file.exists()) {
                    EUMLog.log(NETWORK_MIGRATION, "[MIGRATION] : INIT PGSQL : Initdb.sh does not exist");
                } else {
                    EUMLog.log(NETWORK_MIGRATION, "[MIGRATION] : INIT PGSQL : Initdb.sh exists");
                    List<String> commandList = new ArrayList<String>();
                    // Launches the init script through sh with the new home as its argument, then
                    // waits for the exit code without reading output; a nonzero code is only
                    // logged.
                    commandList.add("sh");
                    commandList.add(scriptFilePath);
                    commandList.add(newOpmHome);
                    ProcessBuilder builder = new ProcessBuilder(commandList);
                    builder.directory(new File(newOpmHome + File.separator + "pgsql" + File.separator + "scripts"));
                    builder.redirectErrorStream(true);
                    Process p = builder.start();
                    int returnCode = p.waitFor();
                    if (returnCode != 0) {
                        EUMLog.log(NETWORK_MIGRATION, "[MIGRATION] : INIT PGSQL : Exception while init db");
                    }
                }
            } catch (Exception e) {
                EUMLog.log(NETWORK_MIGRATION, "[MIGRATION] : INIT PGSQL : Exception while init db");
                // Failure status here uses "db.init.failed", while the Windows path reports
                // "InitDb Failed".
                NetworkModuleMigrator.updateNetworkMigrationStatus("db.init.failed");
            }
        }

        @Override
        public void changePgSqlPort() {
            // Writes the same migration port into the same two database parameter files as the
            // Windows path.
            String port = NetUtils.getMigrationPgSQLPort();
            changeSQLPort(FilePathConstants.getMigrationDatabaseParamsFilepath(), port);
            changeSQLPort(FilePathConstants.getMigrationOpManagerHome() + File.separator + "conf" + File.separator + "OpManager" + File.separator + "POSTGRESQL" + File.separator + "database_params.conf", port);
            EUMLog.log(NETWORK_MIGRATION, "[MIGRATION] : CHANGING PGSQL PORT : PgSql port is changed to " + port);

        }

        @Override
        public void changeWebServerPort() {
            try {
                String newOpmHome = FilePathConstants.getMigrationOpManagerHome();
                // chmod -R 755 on bin, pgsql/scripts and pgsql/bin of the new home, so the web
                // port, init and start steps can run the binaries and scripts these folders hold.
                // This runs before the script-existence check, so it happens even when the web
                // port script is absent.
                changeFolderPermission(newOpmHome + File.separator + "bin");
                changeFolderPermission(newOpmHome + File.separator + "pgsql" + File.separator + "scripts");
                changeFolderPermission(newOpmHome + File.separator + "pgsql" + File.separator + "bin");

                File file = new File(newOpmHome + File.separator + "bin" + File.separator + "ChangeWebServerPort.sh");
                // Unlike the Windows path, a missing script produces no log line here; the method
                // just returns.
                if (file.exists()) {
                    EUMLog.log(NETWORK_MIGRATION, "[MIGRATION] : CHANGING WEB SERVER PORT : ChangeWebServerport.sh exists");
                    ArrayList<String> commandList = new ArrayList<String>();
                    commandList.add("sh");
                    String scriptFilePath = newOpmHome + File.separator + "bin" + File.separator + "ChangeWebServerPort.sh";
                    commandList.add(scriptFilePath);
                    String portType = "HTTPS";
                    String port = NetUtils.getMigrationWebPort();
                    commandList.add(portType);
                    commandList.add(port);

                    ProcessBuilder builder = new ProcessBuilder(commandList);
                    builder.directory(new File(newOpmHome + File.separator + "bin"));
                    builder.redirectErrorStream(true);
                    Process process = builder.start();

                    // NetUtils.output reads the merged output to its end, which returns once the
                    // script closes its output; only then is the port logged as changed.
                    String result = NetUtils.output(process.getInputStream());
                    EUMLog.log(NETWORK_MIGRATION, "[MIGRATION] : CHANGING WEB SERVER PORT : Webserver port is changed to " + port);
                    EUMLog.log(NETWORK_MIGRATION, "[MIGRATION] : CHANGING WEB SERVER PORT : The result of ChangeWebServerPort.sh is " + result);
                }
            } catch (Exception e) {
                EUMLog.log(NETWORK_MIGRATION, "[MIGRATION] : CHANGING WEB SERVER PORT : Exception while changing webserver port");
            }
        }


        @Override
        public void startOpManagerServer() {
            try {
                String newOpmHome = FilePathConstants.getMigrationOpManagerHome();
                // No existence check is made on the start script; a missing file makes sh fail
                // inside the launched process rather than here.
                String opmScript = newOpmHome + File.separator + "bin" + File.separator + "StartOpManagerServer.sh";

                ArrayList<String> commandList = new ArrayList<String>();
                commandList.add("sh");
                commandList.add(opmScript);

                ProcessBuilder builder = null;
                builder = new ProcessBuilder(commandList);
                builder.directory(new File(newOpmHome + File.separator + "bin"));
                builder.redirectErrorStream(true);
                // Truncates logs/wrapper.log first, as on Windows, so the log read after launch
                // sees only output from this start.
                try (FileWriter writer = new FileWriter(FilePathConstants.getMigrationOpManagerHome() + File.separator + "logs" + File.separator + "wrapper.log")) {
                    writer.write(""); // Writing an empty string
                }
                Process p = builder.start();
                // Gives the launched module five seconds to begin writing its startup log before
                // it is read.
                Thread.sleep(5000);
                String result = NetUtils.readStartUpLogsFromFile(true);
                EUMLog.log(NETWORK_MIGRATION, "[MIGRATION] : START OPMANAGER SERVER : the result of StartOpManagerServer.sh is " + result);

                // clear bad login records and reactivate password status
                NetUtils.executeQueryInOpmDB("delete from aaaaccbadloginstatus;", true);
                NetUtils.executeQueryInOpmDB("update AaaPasswordStatus SET Status = 'ACTIVE';", true);

                // reset password hash and salt, and skip the password change on login
                NetUtils.executeQueryInOpmDB("update AAAPassword set PASSWORD='<PASSWORD_HASH>', SALT='<PASSWORD_SALT>', algorithm='MD5';", true);
                NetUtils.executeQueryInOpmDB("update AAAPASSWORDSTATUS set CHANGE_PWD_ON_LOGIN=false;", true);
            } catch (Exception e) {
                EUMLog.log(NETWORK_MIGRATION, "[MIGRATION] : START OPMANAGER SERVER : Exception while starting opm");
            }
        }

        @Override
        public void stopOpm(boolean isOldOPM) {
            int errCode = 0;
            try {
                // true selects the installed home, false the migration home; the shutdown script
                // is taken from that home's bin folder.
                String oldNetworkHome = isOldOPM ? NetUtils.getOpManagerHome() : FilePathConstants.getMigrationOpManagerHome();
                String stopOpmFilePath = oldNetworkHome + File.separator + "bin" + File.separator + "ShutDownOpManager.sh";
                File file = new File(stopOpmFilePath);
                if (!file.exists() || !file.isFile()) {
                    EUMLog.log(NETWORK_MIGRATION, "[MIGRATION] : STOP OPM : ShutDownOpManager.sh doesnt not exist");
                }
                EUMLog.log(NETWORK_MIGRATION, "[MIGRATION] : STOP OPM : Stopping Network module");
                List<String> commandList = new ArrayList<String>();
                commandList.add("sh");
                commandList.add(stopOpmFilePath);
                commandList.add("admin");
                commandList.add("admin");
                ProcessBuilder builder = new ProcessBuilder(commandList);
                builder.directory(new File(isOldOPM ? NetUtils.getOpManagerBinDir() : FilePathConstants.getMigrationOPMBinPath()));
                builder.redirectErrorStream(true);
                Process process = builder.start();
                String result = NetUtils.output(process.getInputStream());
                // The exit code is collected before the output is interpreted, so both cases below
                // are logged after the script has ended.
                errCode = process.waitFor();
                // A refused connection means nothing was listening, so it is reported as already
                // stopped; an output equal to the string "null" is reported as a successful
                // shutdown.
                if (result.contains("java.net.ConnectException: Connection refused")) {
                    result = "Opmanager is already stopped";
                } else if ("null".equals(result)) {
                    result = "successfully shutdown";
                }
                EUMLog.log(NETWORK_MIGRATION, "[MIGRATION] : STOP OPM : Stop Network module Result : " + result);
                if (errCode != 0) {
                    EUMLog.log(NETWORK_MIGRATION, "[MIGRATION] : STOP OPM : Stop Network module Execution Result : " + result);
                }
                // Runs after the shutdown script whatever its exit code, passing the same home so
                // the process cleanup targets the same installation.
                killNetworkProcesses(isOldOPM);
            } catch (Exception ie) {
                ie.printStackTrace();
                errCode = 1;
            }
            EUMLog.log(NETWORK_MIGRATION, "[MIGRATION] : STOP OPM :" + (isOldOPM ? " Old " : " New ") + " Network module Stopped : " + (errCode == 0 ? "YES" : "NO"));

        }

        @Override
        public void changeNetflowPort() {
            EUMLog.log(NETWORK_MIGRATION, "[MIGRATION] : CHANGING NETFLOW PORT ");
            // Same netflow port change as on Windows, writing the migration port into the new
            // home's nfa.properties.
            String port = NetUtils.getMigrationNetFlowPort();
            updateNetflowProps(port);
            EUMLog.log(NETWORK_MIGRATION, "[MIGRATION] : CHANGING NETFLOW PORT : NETFLOW port is changed to " + port);
        }

        @Override
        public void decrypt() {
            try {
                Properties prop = Util.getFileAsProperties(FilePathConstants.getMigrationDatabaseParamsFilepath());
                String userName = prop.getProperty("username");
                String encryptedPassword = prop.getProperty("password");
                List<String> commandList = new ArrayList<String>();
                // Same flow as the Windows decrypt, using decrypt.sh from the migration bin
                // folder; the script path is launched directly rather than through sh.
                commandList.add(new File(FilePathConstants.getMigrationOPMBinPath() + File.separator + "decrypt.sh").getAbsolutePath());
                commandList.add(encryptedPassword);
                ProcessBuilder builder = new ProcessBuilder(commandList);
                builder.directory(new File(FilePathConstants.getMigrationOPMBinPath()));
                builder.redirectErrorStream(true);
                Process process = builder.start();
                String response = NetUtils.startOutPut(process.getInputStream(), false);
                String search = "Decrypted=";
                int length = search.length();
                // Takes the text after the last "Decrypted=" marker; with no marker the cut starts
                // at index 9 of the raw response.
                String password = response.substring(response.lastIndexOf(search) + length);
                EUMLog.log(NETWORK_MIGRATION, "[Linux Command Executor] Encrypt Key :: " + NetflowUtil.encrypt(password));
                if (password.startsWith("ITOM")) {
                    EUMLog.log(NETWORK_MIGRATION, "[Linux Command Executor] password encryption successful");
                } else {
                    EUMLog.log(NETWORK_MIGRATION, "[Linux Command Executor] password encryption failed");
                }
                setPostgresCred(userName, password);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Picks the implementation by the host platform on each call; both implementations hold no
     * fields, so a new instance per call carries no state.
     */
    public static Migrator getMigrator() {
        Migrator migrator = null;
        if (Util.isWindows()) {
            migrator = new WindowsMigrator();
        } else {
            migrator = new LinuxMigrator();
        }
        return migrator;
    }

    @Override
    public void run() {
        // A run nested on the same thread (download finished, then startMigration) goes ahead.
        boolean ownsTask;
        synchronized (Migration.class) {
            // Rejects the run when the flag is set or when another thread owns the task. The same
            // thread calling run() again, as when a finished download leads back into migration,
            // passes this check.
            if (isMigrationRunning || (migrationTaskThread != null && migrationTaskThread != Thread.currentThread())) {
                EUMLog.log(NETWORK_MIGRATION, "[MIGRATION] : There is a migration in progress. Please wait for the current process to complete.");
                NetworkModuleMigrator.updateNetworkMigrationStatus("in.progress");
                return;
            }
            // Only the outermost run on a thread owns the task. A nested run finds the field
            // already set to its own thread, so ownsTask is false and the finally below leaves the
            // field alone for the outer run to clear.
            ownsTask = migrationTaskThread == null;
            migrationTaskThread = Thread.currentThread();
        }
        try {
            // Sets migration status 4 and clears both retry counters and the stored sync result
            // before any work, so doSync's retry limits count from zero for this run.
            NetworkModuleMigrator.setCurrentMigrationStatus(4);
            reset();
            doMigration();
        } finally {
            // Clears ownership only if this run took it and the field still names this thread, so
            // a nested call cannot release the outer run's claim.
            if (ownsTask && migrationTaskThread == Thread.currentThread()) {
                migrationTaskThread = null;
            }
        }
    }

    public static void doMigration() {
        // Refreshes the newest available version and checks its files before any decision below
        // reads the download state or the target folder name.
        new NetworkModuleMigrator().getLatestVersionAndCheckFiles();
        String current = null;
        try {
            current = new File( "." ).getCanonicalPath();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // eum.home falls back to the canonical working directory; postMigrationTasks builds both
        // rename targets under this directory.
        if (System.getProperty("eum.home") == null) {
            System.setProperty("eum.home", current);
        }
        EUMLog.log(NETWORK_MIGRATION, "[MIGRATION] : The current directory is " + current);
        // Resolves the target folder name for the new module; startNewOpManager comes back here
        // when this name is null or empty.
        NetworkModuleMigrator.newNetworkPlusName = NetworkModuleMigrator.getLatestOPMDir(true);
        // Points the port file path at conf/OpManager/Ports.properties inside the new home.
        FilePathConstants.setPortMigrationFilePath(FilePathConstants.getMigrationOpManagerHome() + File.separator + "conf" + File.separator + "OpManager" + File.separator + "Ports.properties");

        // Reloads the plugin module properties so the comparison below uses the configured home
        // folder as currently stored.
        ObjectHolder.readPluginModles();
        Properties OPMPlusProperties = ObjectHolder.pluginModules;

        // Four outcomes: download not finished starts the download-and-migrate flow; configured
        // home equal to the newest folder means either up to date or a new version not yet
        // downloaded; otherwise fullMigration chooses the full or the partial path.
        if (!NetworkModuleMigrator.isOPMDownloadCompleted()) {
            EUMLog.log(NETWORK_MIGRATION, "[MIGRATION] : New OPM is not Downloaded . Try Downloading again");
            try {
                NetworkModuleMigrator.downloadAndMigrateNetworkModule();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (OPMPlusProperties.get("OPM.homeDir").equals(NetworkModuleMigrator.newNetworkPlusName)) {
            // When the configured home already is the newest folder and no migration is available,
            // the status becomes "upto.date"; if a migration is available, only a log line is
            // written and nothing else happens.
            if(!NetworkModuleMigrator.isMigrationAvailable()){
                NetworkModuleMigrator.updateNetworkMigrationStatus("upto.date");
                EUMLog.log(NETWORK_MIGRATION, "[MIGRATION] : Latest OPM Version is Already Running. Current version is : " + NetworkObjectHolder.loadModuleVersion(FilePathConstants.getUpdateConfFilePath()));
            } else {
                EUMLog.log(NETWORK_MIGRATION, "[MIGRATION] : New Network Module not downloaded");
            }
        } else {
            if (fullMigration) {
                startNewOpManager();
            } else {
                // The partial path sets the running flag itself because it skips
                // startNewOpManager, which normally sets and clears it.
                isMigrationRunning = true;
                postMigrationTasks();
                isMigrationRunning = false;
            }
        }
    }

    public static void startNewOpManager() {
        // With a migration already flagged, nothing is started. With no target folder name
        // resolved, control goes back to doMigration, which resolves newNetworkPlusName again.
        if (isMigrationRunning) {
            // Returns without starting anything when the flag is set. doSync clears it first
            // before calling back here on a retry.
            EUMLog.log(NETWORK_MIGRATION, "[MIGRATION] : There is a migration in progress. Please wait for the current process to complete.");
            return;
        }
        // Without a target folder name the setup cannot run, so control goes back to doMigration
        // to resolve it.
        if (NetworkModuleMigrator.newNetworkPlusName == null || NetworkModuleMigrator.newNetworkPlusName.isEmpty()) {
            doMigration();
            return;
        }
        isMigrationRunning = true;
        NetworkModuleMigrator.updateNetworkMigrationStatus("migration.initiated");
        EUMLog.log(NETWORK_MIGRATION, "[MIGRATION] : Migration OPM Home is \"" + NetworkModuleMigrator.newNetworkPlusName + "\"");
        // Stops any copy of the new module left running from an earlier attempt, then waits 30
        // seconds so its processes can end before the database is initialised and ports are
        // rewritten.
        stopMigrationOpm();
        try {
            Thread.sleep(30000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // Order matters: the database is initialised, then the database, web and netflow ports are
        // moved off their defaults while the old module still runs (stopOldOpm comes later in
        // postMigrationTasks), then the JRE paths and server XML are set before the start script
        // runs.
        Migrator migrator = getMigrator();
        migrator.initPgSql();
        migrator.changePgSqlPort();
        migrator.changeWebServerPort();
        migrator.changeNetflowPort();

        modifyJREpathInEnvFiles();

        NetUtils.modifyServerXMLFile(true);
        EUMLog.log(NETWORK_MIGRATION, "[MIGRATION] : Starting New network module...");
        migrator.startOpManagerServer();
        // doSync may loop back into startNewOpManager or go on to postMigrationTasks, so the flag
        // below is cleared only after all of that has returned.
        doSync();
        isMigrationRunning = false;
    }

    public static void doSync() {
        try {
            // The new module counts as running only if it hands out a non-empty REST API key.
            if (isMigrationOPMRunning()) {
                // Decrypts the new home's database credentials first, so the config fetch and sync
                // steps that follow can use postgresUsername and postgresPassword.
                decryptDbCred();
                new ConfigDataFetcher(Boolean.TRUE).run();
                NetworkModuleMigrator.updateNetworkMigrationStatus("sync.initiated");
                EUMLog.log(NETWORK_MIGRATION, "[MIGRATION] : Network Sync Inititated...");
                // Runs the sync inline on this thread; its result is expected in syncResultJson,
                // which isNetworkAsmSyncSuccessful reads further down.
                NetworkAsmSyncProcessor networkAsmSyncProcessor = new NetworkAsmSyncProcessor(true);
                networkAsmSyncProcessor.run();

                EUMLog.log(NETWORK_MIGRATION, "[MIGRATION] : Sync traps Inititated...");
                TrapMonitorUtil.updateTrapConfig(null, "ALL");

                EUMLog.log(NETWORK_MIGRATION, "[MIGRATION] : NCM Settings Sync Inititated...");
                NCMSyncProcessor ncmSyncProcessor = new NCMSyncProcessor(true);
                ncmSyncProcessor.syncServerSettingsForMigrationOPM();
                EUMLog.log(NETWORK_MIGRATION, "[MIGRATION] : NCM Settings Sync Completed...");

                EUMLog.log(NETWORK_MIGRATION, "[MIGRATION] : Enable or disable services Inititated for migration OPM...");

                String result = NetworkModuleServices.manageServicesAndWLCSettings(true);
                EUMLog.log(NETWORK_MIGRATION, "[MIGRATION] : Enable or disable services for migration OPM - result: " + result);

                // Success needs a sync result with an empty "devices" object. With maxTries 1, the
                // first failure sets syncCount to 1, waits 300000 ms (five minutes) and runs the
                // whole of doSync again; a second failure marks status 9 and stops the new module.
                if(isNetworkAsmSyncSuccessful()) {
                    EUMLog.log(NETWORK_MIGRATION, "[MIGRATION] : Sync Completed...");
                    NetworkModuleMigrator.setCurrentMigrationStatus(5);
                    NetworkModuleMigrator.updateNetworkMigrationStatus("sync.completed");
                    postMigrationTasks();
                } else if (syncCount < maxTries) {
                    syncCount++;
                    // The attempt number logged is syncCount + 1, so the first retry logs "2
                    // time".
                    EUMLog.log(NETWORK_MIGRATION, "[MIGRATION] : Sync unsuccessful. Attempting Sync for the " + (syncCount+1) + " time.");
                    NetworkModuleMigrator.updateNetworkMigrationStatus("sync.failed.retrying");
                    Thread.sleep(300000);
                    doSync();
                } else {
                    EUMLog.log(NETWORK_MIGRATION, "[MIGRATION] : Sync Failed...");
                    NetworkModuleMigrator.setCurrentMigrationStatus(9);
                    NetworkModuleMigrator.updateNetworkMigrationStatus("sync.failed");
                    stopMigrationOpm();
                }
            } else if (migrationCount < maxTries) {
                migrationCount++;
                EUMLog.log(NETWORK_MIGRATION,"[MIGRATION] :" + "Updated Network Module is not running. Retrying migration for the " + (migrationCount + 1) + " time.");
                NetworkModuleMigrator.updateNetworkMigrationStatus("new.opm.not.running");
                NetworkModuleMigrator.setCurrentMigrationStatus(4);
                Thread.sleep(300000);
                // Must be cleared before the call. With the flag still set, startNewOpManager
                // would not start the module.
                isMigrationRunning = false;
                startNewOpManager();
            } else {
                EUMLog.log(NETWORK_MIGRATION, "[MIGRATION] : New Network Module is not running.");
                EUMLog.log(NETWORK_MIGRATION, "[MIGRATION] : ********** Migration Failed **********");
                NetworkModuleMigrator.setCurrentMigrationStatus(9);
                NetworkModuleMigrator.updateNetworkMigrationStatus("sync.failed");
                stopMigrationOpm();
            }
        } catch (Exception e) {
            // Any exception in the steps above, including an interrupted sleep, marks status 9
            // with "sync.start.failed"; the new module is left as it is.
            EUMLog.log(NETWORK_MIGRATION, "[MIGRATION] : Exception while calling Sync.");
            e.printStackTrace();
            NetworkModuleMigrator.setCurrentMigrationStatus(9);
            NetworkModuleMigrator.updateNetworkMigrationStatus("sync.start.failed");
        }
    }

    /**
     * Parses syncResultJson; both "devices" and "devices_missing_interfaces" must be JSON objects,
     * or getJSONObject throws and the result is false. Example:
     * {"devices":{"12":"router-a"},"devices_missing_interfaces":{}} sets devicesWithIssues to
     * {"missingDevices":["router-a"]} and returns false; an empty "devices" object returns true.
     */
    private static boolean isNetworkAsmSyncSuccessful() {
        try {
            EUMLog.log(NETWORK_MIGRATION, "[MIGRATION] : -----------SYNC RESULT-----------");
            EUMLog.log(NETWORK_MIGRATION, "[MIGRATION] : " + syncResultJson);

            if (syncResultJson != null) {
                    boolean retFlag = true;
                    JSONObject result = new JSONObject(syncResultJson);
                    JSONObject devices = result.getJSONObject("devices");
                    JSONObject devicesWithMissingInterfaces = result.getJSONObject("devices_missing_interfaces");
                    // devicesWithIssues is replaced on every parse, so it never keeps entries from
                    // an earlier sync result.
                    devicesWithIssues = new JSONObject();
                    if (devices.length() > 0) {
                        Iterator<String> keys = devices.keys();
                        JSONArray devicesArr = new JSONArray();
                        while (keys.hasNext()) {
                            String key = keys.next();
                            // Collects the values, not the keys, of the "devices" object;
                            // getString throws if a value is not a string, which also makes the
                            // method return false.
                            devicesArr.put(devices.getString(key));
                        }
                        devicesWithIssues.put("missingDevices", devicesArr);
                        EUMLog.log(NETWORK_MIGRATION, "[MIGRATION] :" + "devices missing count : " + devices.length() + " " + result.getJSONObject("devices"));
                        retFlag = false;
                    }
                    return retFlag;
            }
            EUMLog.log(NETWORK_MIGRATION, "[MIGRATION] : Sync response has no data. So sync is not successful");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public static void main(String[] args) {
        // Runs doMigration directly, without run()'s thread guard, status update or reset of the
        // counters.
        doMigration();
    }

    /**
     * Returns true only when the path exists and chmod exits with 0; a missing path or a failure
     * to launch returns false. The callers shown ignore the result.
     */
    private static boolean changeFolderPermission(String filePath) {
        boolean errCode = false;
        try {
            File file = new File(filePath);
            if (file.exists()) {
                List<String> commandList = new ArrayList<String>();
                commandList.add("chmod");
                commandList.add("-R");
                commandList.add("755");
                commandList.add(filePath);
                ProcessBuilder builder = new ProcessBuilder(commandList);
                builder.redirectErrorStream(true);
                Process process = builder.start();
                errCode = (process.waitFor() == 0 ? true : false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return errCode;
    }

    private static int changeSQLPort(String filePath, String newPort) {
        int errCode = 0;
        File conFile = new File(filePath);
        if (!conFile.exists()) {
            EUMLog.log(NETWORK_MIGRATION, "[MIGRATION] : database_params.conf doesnt exists");
        } else {
            EUMLog.log(NETWORK_MIGRATION, "[MIGRATION] : database_params.conf exists");
        }
        BufferedReader paramreader = null;
        try {
            paramreader = new BufferedReader(new FileReader(conFile));
            String paramData = null;
            StringBuffer newConfData = new StringBuffer();
            try {
                while ((paramData = paramreader.readLine()) != null) {
                    if (paramData.indexOf("jdbc:postgresql://") != -1) {
                        paramData = replaceStringfordatabaseconf(paramData, newPort);
                    }
                    // The whole file is held in memory before the file is opened for writing,
                    // because the FileOutputStream below truncates it.
                    newConfData.append(paramData + "\n");
                }
            } catch (IOException e) {
                e.printStackTrace();
                paramreader.close();
                return 1;
            }
            byte[] modifiedContent = newConfData.toString().getBytes();
            FileOutputStream confData = null;
            try {
                confData = new FileOutputStream(conFile);
                confData.write(modifiedContent);
            } catch (Exception ee) {
                ee.printStackTrace();
                errCode = 1;
            } finally {
                try {
                    paramreader.close();
                    confData.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            errCode = 1;
        }
        // Both success messages are logged whatever errCode holds.
        EUMLog.log(NETWORK_MIGRATION, "[MIGRATION] : PostgreSQL port has been changed to " + newPort);
        EUMLog.log(NETWORK_MIGRATION, "[MIGRATION] : PostgreSQL Port has been changed to " + newPort + " since the default port is occupied.");
        return errCode;
    }

    private static String replaceStringfordatabaseconf(String dbUrl, String newPort) {
        int index = dbUrl.indexOf("//") + 2;
        StringBuffer buffer = new StringBuffer();
        buffer.append(dbUrl.substring(0, index));
        String subUrl = dbUrl.substring(index, dbUrl.length());
        buffer.append(subUrl.substring(0, subUrl.indexOf(":")));
        int slindex = subUrl.indexOf("/");
        buffer.append(":" + newPort);
        buffer.append(subUrl.substring(slindex, subUrl.length()));
        return buffer.toString();
    }

    public static void postMigrationTasks() {
        EUMLog.log(NETWORK_MIGRATION, "[MIGRATION] : Post Migration Tasks Called.");
        NetworkModuleMigrator.updateNetworkMigrationStatus("post.actions");
        try {
            // On the full path the new module must still answer with an API key here, or the
            // migration ends with status 10 before the old module is touched. The partial path
            // skips this check.
            if (fullMigration && !isMigrationOPMRunning()) {
                EUMLog.log(NETWORK_MIGRATION, "[MIGRATION] : New Network Module is not running.");
                EUMLog.log(NETWORK_MIGRATION, "[MIGRATION] : ********** Migration Failed **********");
                NetworkModuleMigrator.setCurrentMigrationStatus(10);
                NetworkModuleMigrator.updateNetworkMigrationStatus("migration.failed");
            } else {
                // The partial path never ran startNewOpManager, so it runs the database init, JRE
                // path and server XML steps here; the port changes are not applied on this path.
                if (!fullMigration) {
                    NetworkModuleMigrator.setCurrentMigrationStatus(5);
                    NetworkModuleMigrator.updateNetworkMigrationStatus("sync.skipped");
                    Migrator migrator = getMigrator();
                    migrator.initPgSql();
                    modifyJREpathInEnvFiles();
                    NetUtils.modifyServerXMLFile(true);
                }
                EUMLog.log(NETWORK_MIGRATION, "[MIGRATION] : " + (fullMigration ? " New Network Module is Running" : " Sync Skipped"));
                // Locks the network module with 20*60 = 1200 before stopping the old one; the lock
                // is taken again before the later stop and released only after status 6 is set.
                NetworkObjectHolder.lockNetworkModule(20*60);
                stopOldOpm();
                EUMLog.log(NETWORK_MIGRATION, "[MIGRATION] : Old Network Module Stopped.");
                Thread.sleep(60000);

                String networkHomePath = FilePathConstants.getOpManagerHomePath();
                File networkHome = new File(networkHomePath);
                // The old home is renamed to a folder name derived from the newest folder, inside
                // eum.home. OPM.homeDirOld records the renamed name when the rename worked, and
                // the previous OPM.homeDir value when it did not.
                String folderName = NetworkModuleMigrator.loadNetworkPlusNameForMigration(NetworkModuleMigrator.getLatestOPMDir(false));
                File networkHomeRenamed = new File(System.getProperty("eum.home") + File.separator + folderName);
                boolean isRenameSuccess = false;
                if (networkHome.exists()) {
                    isRenameSuccess = networkHome.renameTo(networkHomeRenamed);
                    if (isRenameSuccess) {
                        EUMLog.log(NETWORK_MIGRATION, " [ MIGRATION ] : Renaming old OPM succeeded.");
                    } else {
                        EUMLog.log(NETWORK_MIGRATION, " [ MIGRATION ] : Renaming old OPM failed");
                    }
                    ObjectHolder.pluginModules.setProperty("OPM.homeDirOld", isRenameSuccess? folderName: ObjectHolder.pluginModules.getProperty("OPM.homeDir"));
                }

                // Points the configuration at the new folder and writes it out.
                // FilePathConstants.reset() follows so the home-based paths read later resolve to
                // the new folder.
                ObjectHolder.pluginModules.setProperty("OPM.homeDir", NetworkModuleMigrator.newNetworkPlusName);
                NetUtils.changeNetworkModuleConfFile(NetUtils.propertiesToMap(ObjectHolder.pluginModules));
                FilePathConstants.reset();

                OPMUsageCollector.loadWidgetsJson();

                // Puts the netflow listener port back to 9996 through updateNetflowProps, undoing
                // changeNetflowPort.
                revertChangeNetflowPort();
                NetworkObjectHolder.reset();
                // The full path set up HTTPS on the new module, so the REST client switches to
                // HTTPS; the partial path keeps HTTP.
                if (fullMigration) {
                    EUMLog.log(NETWORK_MIGRATION, " [ MIGRATION ] : Enabling HTTPS");
                    NetUtils.enableHttpsNew(true);
                    RestAPIClient.setAsHttps();
                } else {
                    RestAPIClient.setAsHttp();
                }

                EUMLog.log(NETWORK_MIGRATION, " [ MIGRATION ] : Calling StopOpManager");
                NetworkObjectHolder.lockNetworkModule(20*60);
                NetUtils.stopOpManager();
                // After two minutes, the new home is renamed to the fixed folder name
                // "NetworkPlus" only if the new home exists, the old home's rename succeeded and
                // nothing is left at the old home path. If the rename works, the configuration is
                // reloaded, repointed to "NetworkPlus" and saved, and the path caches are reset.
                try {
                    Thread.sleep(120000);
                    String  newNetworkHomePath = FilePathConstants.getOpManagerHomePath();
                    File newNetworkHome = new File(newNetworkHomePath);
                    File newNetworkHomeRenamed = new File(System.getProperty("eum.home") + File.separator + "NetworkPlus");
                    boolean isMigrationRenameSuccess = false;
                    if (newNetworkHome.exists() && isRenameSuccess && !networkHome.exists()) {
                        isMigrationRenameSuccess = newNetworkHome.renameTo(newNetworkHomeRenamed);
                        if (isMigrationRenameSuccess == true) {
                            EUMLog.log(NETWORK_MIGRATION, " [ MIGRATION ] : Renaming Migration OPM to NetworkPlus success");
                            ObjectHolder.readPluginModles();
                            ObjectHolder.pluginModules.setProperty("OPM.homeDir", "NetworkPlus");
                            NetworkModuleMigrator.newNetworkPlusName = "NetworkPlus";
                            NetUtils.changeNetworkModuleConfFile(NetUtils.propertiesToMap(ObjectHolder.pluginModules));
                            FilePathConstants.reset();
                            NetworkObjectHolder.reset();
                        } else {
                            EUMLog.log(NETWORK_MIGRATION, " [ MIGRATION ] : Renaming Migration OPM to NetworkPlus failed");
                        }
                    }
                } catch (Exception e) {
                    EUMLog.log(NETWORK_MIGRATION, "[ MIGRATION ] : Exception in restartOpManager sleeping." + e.getMessage());
                    e.printStackTrace();
                }
                EUMLog.log(NETWORK_MIGRATION, "[MIGRATION] : NetworkPlus activated");
                EUMLog.log(NETWORK_MIGRATION, "[MIGRATION] : ********** Migration Success **********");
                // Success (status 6) is recorded before the module is started. A start that does
                // not come up within 30 seconds gets one restart, and this does not change the
                // status.
                NetworkModuleMigrator.setCurrentMigrationStatus(6);
                NetworkModuleMigrator.updateNetworkMigrationStatus("migration.success");
                NetworkObjectHolder.releaseNetworkModuleLock();
                EUMLog.log(NETWORK_MIGRATION, " [ MIGRATION ] : Calling startOpManager");
                NetUtils.startOpManager();
                Thread.sleep(30000);
                if(!NetworkObjectHolder.getModuleCurrentStatus()) {
                    EUMLog.log(NETWORK_MIGRATION, "[MIGRATION] : New Network Module is not running. Trying to start again...");
                    NetUtils.restartOpManager();
                }
                // The partial path did not sync NCM settings or services earlier in doSync, so it
                // does so here and restarts the module, then waits 60 seconds.
                if (!fullMigration){
                    EUMLog.log(NETWORK_MIGRATION, "[MIGRATION] : NCM Settings Sync Inititated...");
                    NCMSyncProcessor ncmSyncProcessor = new NCMSyncProcessor(true);
                    ncmSyncProcessor.syncServerSettingsForMigrationOPM();
                    EUMLog.log(NETWORK_MIGRATION, "[MIGRATION] : Enable or disable services Inititated for migration OPM...");
                    String result = NetworkModuleServices.manageServicesAndWLCSettings(true);
                    EUMLog.log(NETWORK_MIGRATION, "[MIGRATION] : Enable or disable services for migration OPM - result: " + result);
                    NetUtils.restartOpManager();
                    Thread.sleep(60000);
                }
                EUMLog.log(NETWORK_MIGRATION, "[MIGRATION] : Adding Internal Templates");
                DeviceTemplatesUtil.addInternalTemplates();

                EUMLog.log(NETWORK_MIGRATION, "[MIGRATION] : Going to add Model Specific Perfmons to device");
                ModelSpecificPerfMonsHandler.addModelSpecificPerfMonsToAllDevices();

                // Trap configuration is initialised only when trap monitoring is enabled;
                // otherwise only a log line is written.
                if (!NetworkObjectHolder.isTrapMonitoringEnabled()) {
                    EUMLog.log(NETWORK_MIGRATION, "[MIGRATION] : Trap Monitoring is Disabled : TRAP_DISABLED");
                } else {
                    EUMLog.log(NETWORK_MIGRATION, "[MIGRATION] : Updating Trap settings");
                    TrapMonitorUtil.initializeTrapConf();
                    EUMLog.log(NETWORK_MIGRATION, "[MIGRATION] : Updating Trap settings completed");
                }
                // Waits two minutes before the follow-up syncs so the restarted module can finish
                // coming up.
                Thread.sleep(120000);
                postMigrationSync();
            }
        } catch (Exception e) {
            NetworkModuleMigrator.updateNetworkMigrationStatus("post.actions.failed");
            EUMLog.log(NETWORK_MIGRATION, "[MIGRATION] : Excepion in Post Migration Tasks");
            e.printStackTrace();
        }
    }

    /**
     * Runs the config fetch on this thread, then hands the device, NCM and netflow syncs to the
     * module scheduler; the device sync is given a 5000 delay and the other two 0.
     */
    public static void postMigrationSync() {
        EUMLog.log(NETWORK_MIGRATION, "[MIGRATION] : Starting sync post Migration...");
        try {
            new ConfigDataFetcher(Boolean.TRUE).run();
            NetworkObjectHolder.getScheduler().scheduleTask(new NetworkAsmSyncProcessor(), 5000, 0);
            NetworkObjectHolder.getScheduler().scheduleTask(new NCMConfigFetcher(), 0, 0);
            NetworkObjectHolder.getScheduler().scheduleTask(new NetflowConfigFetcher(), 0, 0);
        } catch (Exception e) {
            EUMLog.log(NETWORK_MIGRATION, "[MIGRATION] : Exception in postMigrationSync ");
            e.printStackTrace();
        }
    }

    public static boolean isMigrationOPMRunning() {
        // Clears the stored migration API key first, so a key obtained here comes from the new
        // module now rather than from an earlier call.
        NetworkObjectHolder.setMigrationRestApiKey(null);
        RestAPIClient rs = new RestAPIClient(5);
        String key = rs.getApiKey();
        EUMLog.log(NETWORK_MIGRATION, "[MIGRATION] : Migration OPM Rest Api key obtained: " + (key != null && !key.isEmpty()));
        return key != null && !key.isEmpty() ? true : false;
    }

    /**
     * Works only when the migration home's conf/netflow/nfa.properties exists; otherwise it does
     * nothing. Properties.store rewrites the whole file, so existing comments are dropped, keys
     * may be reordered and a date line is added as the header comment.
     */
    private static void updateNetflowProps(String newPort) {
        FileInputStream fis = null;
        FileOutputStream fos = null;
        try {
            File netflowFile = new File(FilePathConstants.getMigrationOpManagerHome() + File.separator + "conf"
                    + File.separator + "netflow" + File.separator + "nfa.properties");
            if (netflowFile.exists()) {
                Properties prop = new Properties();
                fis = new FileInputStream(netflowFile);
                prop.load(fis);

                prop.setProperty("NETFLOW_LISTENER_PORT", newPort);

                // The file is opened for writing only after load has read it, because the
                // FileOutputStream truncates it.
                fos = new FileOutputStream(netflowFile);

                prop.store(fos, new Date().toString());

                EUMLog.log(NETWORK_MIGRATION, "[Net Utils] : NetFlow Port has been changed to " + newPort
                        + " since the default port is occupied.");
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (fis != null) {
                    fis.close();
                }
                if (fos != null) {
                    fos.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    private static void revertChangeNetflowPort() {
        EUMLog.log(NETWORK_MIGRATION, "[MIGRATION] : CHANGING NETFLOW PORT BACK TO 9996");
        updateNetflowProps("9996");
        EUMLog.log(NETWORK_MIGRATION, "[MIGRATION] : CHANGING NETFLOW PORT : NETFLOW port is changed to " + "9996");
    }

    /**
     * Calls the platform's command executor twice on the migration home, once with true and once
     * with false, so both variants of the environment files get the JRE path.
     */
    public static void modifyJREpathInEnvFiles() {
        String opmHomePath = FilePathConstants.getMigrationOpManagerHome();
        CommandExecutor executor = NetUtils.getCommandObject();
        executor.modifyJREpathInEnvFiles(true, opmHomePath);
        executor.modifyJREpathInEnvFiles(false, opmHomePath);

    }

    /**
     * stopOpm(false) targets the new home; exceptions that stopOpm does not catch itself are
     * logged here so callers continue.
     */
    public static void stopMigrationOpm() {
        try {
            Migrator migrator = getMigrator();
            migrator.stopOpm(false);
        } catch (Exception e) {
            EUMLog.log(NETWORK_MIGRATION, "[MIGRATION] : Exception While New Stopping OPM");
        }
    }
    /**
     * stopOpm(true) targets the currently installed home.
     */
    public static void stopOldOpm() {
        try {
            Migrator migrator = getMigrator();
            migrator.stopOpm(true);
        } catch (Exception e) {
            EUMLog.log(NETWORK_MIGRATION, "[MIGRATION] : Exception While old Stopping OPM");
        }
    }
    /**
     * Fills postgresUsername and postgresPassword through the platform's decrypt step; on failure
     * they stay as they were.
     */
    public static void decryptDbCred() {
        getMigrator().decrypt();
    }

    private static void setPostgresCred(String userName, String password) {
        postgresUsername = userName;
        postgresPassword = password;
    }
    /**
     * Runs the process kill script with the chosen home as its argument: the installed home path
     * when isOldOPM is true, the migration home otherwise. A missing script is logged and the
     * method returns; the output is read with windowsOutput on both platforms.
     */
    public static void killNetworkProcesses(boolean isOldOPM) {
        try {
            File file = new File(FilePathConstants.getKillNetworkPlusProcessFilePath());
            if (!file.exists() || !file.isFile()) {
                EUMLog.log("NETWORK", "[MIGRATION] : Kill Network Plus Process Script File does not Exist at Path : " + FilePathConstants.getKillNetworkPlusProcessFilePath());
                return;
            }
            EUMLog.log("NETWORK", "[MIGRATION] : Killing Network Plus Processes");
            List<String> commandList = new ArrayList<String>();
            commandList.add(new File(FilePathConstants.getKillNetworkPlusProcessFilePath()).getAbsolutePath());
            commandList.add(isOldOPM ? FilePathConstants.getOpManagerHomePath() : FilePathConstants.getMigrationOpManagerHome());
            ProcessBuilder builder = new ProcessBuilder(commandList);
            builder.directory(new File(FilePathConstants.getKillNetworkPlusProcessFileDir()).getAbsoluteFile());
            builder.redirectErrorStream(true);
            Process process = builder.start();
            String result = NetUtils.windowsOutput(process.getInputStream());
            EUMLog.log("NETWORK", "[MIGRATION] : Kill Network Plus Processes Result : " + result);
        } catch (IOException e1) {
            e1.printStackTrace();
        }
    }
}
