/*
 * Drives the network module's lifecycle and upkeep on Linux by launching shell scripts and system
 * tools through ProcessBuilder and reading their merged stdout/stderr text. Most methods follow
 * one pattern: confirm the script file exists, build an "sh <script> [args]" command, set the
 * working directory (usually the module's bin directory), read the output through NetUtils, then
 * take the exit status as the result (0 for success, nonzero for failure). startOpManager scans
 * startup text for known messages and reacts to them. reinitOPMDB chains stopPgSQL, stopOpManager,
 * a reinit script, startOpManager and a sync while it holds the network module lock. Shared state
 * lives in static NetworkObjectHolder fields, and exceptions are caught and turned into error
 * codes or log lines rather than passed to callers.
 */
package com.talrazo.probe.network.datacollection;

import com.manageengine.eum.agent.util.ObjectHolder;
import com.manageengine.eum.util.EUMLog;
import com.manageengine.eum.util.Util;
import com.talrazo.probe.netflow.util.NetflowUtil;
import com.talrazo.probe.network.startup.MEOpmanagerController;
import com.talrazo.probe.network.startup.NetworkObjectHolder;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.json.JSONObject;

/**
 * Has no fields of its own, so every method's outcome depends only on its arguments, the script
 * files on disk and static state in NetworkObjectHolder.
 */
public class LinuxCommandExecutor implements CommandExecutor {

    /**
     * Sets both owner and group to the same name through chown -R, so owner "postgres" becomes
     * "postgres:postgres" for the whole tree. Returns true only when the path exists and chown
     * exits with 0. A missing path runs nothing and returns false, and any exception is printed
     * and also gives false.
     */
    public static boolean changeFileOwner(String filePath, String owner) {
        boolean errCode = false;
        try {

            File file = new File(filePath);
            if (file.exists()) {
                List<String> commandList = new ArrayList<>();
                commandList.add("chown");
                commandList.add("-R");
                commandList.add(owner + ":" + owner);
                commandList.add(filePath);

                ProcessBuilder builder = new ProcessBuilder(commandList);
                // Merges stderr into stdout, so the process has only one output pipe.
                builder.redirectErrorStream(true);
                Process process = builder.start();

                // errCode is a success flag here: exit status 0 maps to true, and anything else to
                // false.
                errCode = process.waitFor() == 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return errCode;
    }

    /**
     * Works like changeFileOwner but runs chmod -R. The permission string goes to chmod unchanged
     * as one argument, such as "755", and applies to the file or to the whole directory tree.
     * Returns true only when the path exists and chmod exits with 0.
     */
    public static boolean changeFolderPermission(String filePath, String permission) {
        boolean errCode = false;
        try {

            File file = new File(filePath);
            if (file.exists()) {
                List<String> commandList = new ArrayList<>();
                commandList.add("chmod");
                commandList.add("-R");
                commandList.add(permission);
                commandList.add(filePath);

                ProcessBuilder builder = new ProcessBuilder(commandList);
                builder.redirectErrorStream(true);
                Process process = builder.start();

                errCode = process.waitFor() == 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return errCode;
    }

    /**
     * Disables password expiry for postgres user by setting max days to -1,
     * unless it is already disabled.
     */
    public static void disablePostgresPasswordExpiry() {
        try {
            String postgresUser = "postgres";
            // First, check current expiry rules
            List<String> checkCommandList = new ArrayList<>();
            checkCommandList.add("chage");
            checkCommandList.add("-l");
            checkCommandList.add(postgresUser);

            ProcessBuilder checkBuilder = new ProcessBuilder(checkCommandList);
            checkBuilder.redirectErrorStream(true);
            Process checkProcess = checkBuilder.start();
            // Reads the output before calling waitFor, so the child cannot stall on a full pipe
            // while this thread waits for it to exit.
            String result = NetUtils.output(checkProcess.getInputStream());
            int checkExitCode = checkProcess.waitFor();
            // When the read-only check fails, the method logs the output and stops without trying
            // the change.
            if (checkExitCode != 0) {
                EUMLog.log("NETWORK", "[Linux Command Executor] : Unable to check password expiry for postgres user. chage -l output : " + result);
                return;
            }

            // Skips the change when max days is already -1, so calling this again only runs the
            // read-only chage -l check.
            if (isPostgresPasswordExpiryDisabled(result)) {
                EUMLog.log("NETWORK", "[Linux Command Executor] : Password expiry for postgres user is already disabled (max days = -1).");
                return;
            }

            EUMLog.log("NETWORK", "[Linux Command Executor] : Password expiry is set for postgres user. Setting it to never expire.");
            List<String> commandList = new ArrayList<>();
            commandList.add("chage");
            commandList.add("-M");
            // A max-days value of -1 removes the maximum password age in chage.
            commandList.add("-1");
            commandList.add(postgresUser);

            ProcessBuilder builder = new ProcessBuilder(commandList);
            builder.redirectErrorStream(true);
            Process process = builder.start();
            String changeResult = NetUtils.output(process.getInputStream());
            int exitCode = process.waitFor();
            // The exit status is only logged. The method returns void, so callers cannot tell
            // whether the change worked.
            EUMLog.log("NETWORK", "[Linux Command Executor] : Disable postgres password expiry (chage -M -1 postgres) "
                    + (exitCode == 0 ? "succeeded" : "failed with exit code : " + exitCode + " | output : " + changeResult));
        } catch (Exception e) {
            EUMLog.log("NETWORK", "[Linux Command Executor] : Exception in disablePostgresPasswordExpiry");
            e.printStackTrace();
        }
    }

    /**
     * Parses the output of "chage -l postgres" to determine whether
     * the maximum password age is already disabled (-1).
     *
     * @param chageListOutput output of chage -l
     * @return true if max days is already -1, false otherwise
     */
    private static boolean isPostgresPasswordExpiryDisabled(String chageListOutput) {
        try {
            if (chageListOutput == null) {
                return false;
            }

            // \R matches any line break sequence, so both \n and \r\n output split into the same
            // lines.
            String[] lines = chageListOutput.split("\\R");
            for (String line : lines) {
                String trimmedLine = line.trim();
                // Only the first line that starts with this exact label decides the result. If no
                // line carries the label, the loop ends and false is returned.
                if (trimmedLine.startsWith("Maximum number of days between password change")) {
                    // Example: "Maximum number of days between password change : 99999"
                    String value = trimmedLine.substring(trimmedLine.indexOf(':') + 1).trim();
                    return "-1".equals(value);
                }
            }
        } catch (Exception e) {
            EUMLog.log("NETWORK", "[Linux Command Executor] : Exception while parsing chage -l output");
        }
        // If we can't confirm, assume it's not disabled
        return false;
    }

    @Override
    public int startOpManager() {
        int errCode = 0;
        try {

            File file = new File(FilePathConstants.getStartOPMScriptFilePath());
            if (!(file.exists() && file.isFile())) {
                EUMLog.log("NETWORK",
                        "[Linux Command Executor] : Start Script File does not Exist at Path : "
                                + FilePathConstants.getStartOPMScriptFilePath());
                return 1;
            }

            EUMLog.log("NETWORK", "[Linux Command Executor] : Starting Network module");

            List<String> commandList = new ArrayList<>();
            commandList.add("sh");
            commandList.add(FilePathConstants.getStartOPMScriptFilePath());

            ProcessBuilder builder = new ProcessBuilder(commandList);

            builder.directory(new File(NetUtils.getOpManagerBinDir()));

            builder.redirectErrorStream(true);

            // For this version flag, the file at WRAPPER_FILE_PATH is truncated to empty before
            // the script starts. Other versions leave it untouched.
            if (NetworkObjectHolder.isOPMVersion128) {
                try (FileWriter writer = new FileWriter(NetworkConstants.WRAPPER_FILE_PATH)) {
                    writer.write("");
                    writer.close();
                }
            }

            Process process = builder.start();
            // Waits five seconds after launch before reading the script's output.
            Thread.sleep(5000);
            String result = NetUtils.startOutPut(process.getInputStream());

            if (NetworkObjectHolder.isOPMVersion128) {
                // For this version flag, the process output is replaced by startup logs read from
                // a file, so every message check below looks at that file text instead.
                result = NetUtils.readStartUpLogsFromFile();
                // isColdStart is set on every start: true only when the log text contains the
                // table-creation message.
                if (result.contains("Creating Tables and schemas")) {
                    NetworkObjectHolder.isColdStart = true;
                } else {
                    NetworkObjectHolder.isColdStart = false;
                }

                // When loadModuleStatus(false) reports false, a debug reason is read from the
                // startup logs. The module status is updated only for a non-empty reason, but the
                // reason is logged even when it is null.
                if (!NetworkObjectHolder.loadModuleStatus(false)) {
                    String downReason = NetUtils.readStartuplogsForDebug();
                    if (downReason != null && !downReason.isEmpty()) {
                        NetworkObjectHolder.setModuleStatus(false, downReason);
                    }
                    EUMLog.log("NETWORK", "NetworkModule is down due to :: " + downReason);
                }
            }

            // Error 1 (non-root) and error 2 (postgres daemon) are sent as a small JSON object,
            // such as {"error":1}. A NetworkMessageSender carries it, and the network scheduler
            // runs it rather than this thread sending it inline.
            if (result.contains("You must be a root user to start the OpManager server.")) {
                errCode = 1;
                JSONObject sendObj = new JSONObject();
                sendObj.put("error", 1);
                EUMLog.log("NETWORK",
                        "[Linux Command Executor] : Sending message to the server regarding non root user");
                MEOpmanagerController.getNetworkScheduler().scheduleTask(new NetworkMessageSender(sendObj.toString()),
                        5000, 0);
            } else if (result.contains("Unable to start POSTGRESQL daemon")) {
                errCode = 1;
                JSONObject sendObj = new JSONObject();
                sendObj.put("error", 2);
                EUMLog.log("NETWORK",
                        "[Linux Command Executor] : Sending message to the server regarding unable to start postgres db");
                MEOpmanagerController.getNetworkScheduler().scheduleTask(new NetworkMessageSender(sendObj.toString()),
                        5000, 0);
            } else if (result.contains("Previous start failed. Please, Reinitialize DB and restart server")
                    || result.contains("Please check whether the Postgres data directory is initialized")) {
                errCode = 1;
                // reinitOPMDB itself calls stopOpManager and startOpManager, so this branch nests
                // a full restart inside the current call. canReinit is the only gate on it here.
                if (NetworkObjectHolder.canReinit()) {
                    EUMLog.log("NETWORK",
                            "[Linux Command Executor] : Failure due to pgsql. Reinitializing db");
                    reinitOPMDB();
                }
            } else if (result.contains("Already Server seems to be running")) {
                errCode = 1;
                EUMLog.log("NETWORK",
                        "[Linux Command Executor] : Failure due to already running server. Stopping old OPM");
                // The result stays 1 even after the old instance is stopped, so the caller still
                // has to start the module again.
                stopOpManager();
            } else if (result.contains("Trying to start PostgresSQL server failed")) {
                errCode = 1;
            } else if (Pattern.compile("ServerStartupNotify[ \\t]+\\[[ \\t*]STARTED[ \\t*]\\]").matcher(result).find()
                    && Pattern.compile("NetFlowService[ \\t]+\\[[ \\t*]FAILED[ \\t*]\\]").matcher(result).find()) {
                EUMLog.log("NETWORK",
                        "[Linux Command Executor] : Failure due to netflowservice. Setting the Locale.txt");
                NetUtils.setLocale();
            } else if (result.contains("ERROR CODE") && (result.contains("license") || result.contains("509"))) {
                NetUtils.reStoreBackUpLicenseFile();
                stopOpManager();
            } else if (result.contains("Exception") && result.contains("server.xml")) {
                EUMLog.log("NETWORK",
                        "[Linux Command Executor] : Failure Due to server.xml file issue. So Restoring the file from the backup folder.");
                NetUtils.restoreServerXMLFile();
                // Both paths stop the module. When heartbeat is off, three STARTOPMANAGER tasks
                // are also queued with delays of 120000, 300000 and 600000 (2, 5 and 10 times 60 *
                // 1000).
                if (NetworkObjectHolder.heartBeatEnabled) {
                    EUMLog.log("NETWORK",
                            "[Linux Command Executor] : Network HeartBeat is enabled, so Stopping the Network Module");
                    stopOpManager();
                } else {
                    EUMLog.log("NETWORK",
                            "[Linux Command Executor] : Network HeartBeat is not enabled, so Starting the Network Module");
                    stopOpManager();
                    NetworkObjectHolder.getScheduler()
                            .scheduleTask(new NetworkSchedulers("STARTOPMANAGER"), 2 * 60 * 1000, 0);
                    NetworkObjectHolder.getScheduler()
                            .scheduleTask(new NetworkSchedulers("STARTOPMANAGER"), 5 * 60 * 1000, 0);
                    NetworkObjectHolder.getScheduler()
                            .scheduleTask(new NetworkSchedulers("STARTOPMANAGER"), 10 * 60 * 1000, 0);
                }
            } else if (result.contains(
                    "DiskSpaceMonitor :: disk space is too low [Shutting down server]..free up disk and start again")) {
                // Stops the module first and only then removes the hprof files, with the result
                // still 0.
                stopOpManager();
                NetUtils.removeHProfFiles();
            }
        } catch (Exception ie) {
            // Any exception, including an interrupt during the five-second sleep, makes the result
            // 1.
            ie.printStackTrace();
            errCode = 1;
        }
        EUMLog.log("NETWORK",
                "[Linux Command Executor] : Network module Started :" + ((errCode == 0) ? "YES" : "NO"));
        return errCode;
    }

    @Override
    public int stopOpManager() {
        int errCode = 0;
        try {

            File file = new File(FilePathConstants.getStopOPMScriptFIlePath());
            if (!(file.exists() && file.isFile())) {
                EUMLog.log("NETWORK",
                        "[Linux Command Executor] : Stop Script File does not Exist at Path : "
                                + FilePathConstants.getStopOPMScriptFIlePath());
                return 1;
            }

            EUMLog.log("NETWORK", "[Linux Command Executor] : Stopping Network module");

            List<String> commandList = new ArrayList<>();
            commandList.add("sh");
            commandList.add(FilePathConstants.getStopOPMScriptFIlePath());

            ProcessBuilder builder = new ProcessBuilder(commandList);

            builder.directory(new File(NetUtils.getOpManagerBinDir()));

            builder.redirectErrorStream(true);
            Process process = builder.start();
            String result = NetUtils.output(process.getInputStream());
            errCode = process.waitFor();
            // Rewriting the output only changes what is logged. The exit status from waitFor still
            // decides the return value.
            if (result.contains("java.net.ConnectException: Connection refused")) {
                result = "Opmanager is already stopped";
            } else if (("null").equals(result)) {
                result = "successfully shutdown";
            }
            EUMLog.log("NETWORK", "[Linux Command Executor] : Stop Network module Result : " + result);
            if (errCode != 0) {
                EUMLog.log("NETWORK",
                        "[Linux Command Executor] : Stop Network module Execution Result : " + result);
            }
            // This runs after a completed script run even when the exit status is nonzero. It is
            // skipped only when the script is missing or an earlier step throws.
            killNetworkProcesses(FilePathConstants.getOpManagerHomePath());
        } catch (Exception ie) {
            ie.printStackTrace();
            errCode = 1;
        }

        EUMLog.log("NETWORK",
                "[Linux Command Executor] : Network module Stopped : " + ((errCode == 0) ? "YES" : "NO"));

        return errCode;
    }

    @Override
    public int restoreConfiguration(String opmBackupFile) {
        int errCode = 0;
        try {
            File file = new File(opmBackupFile);
            if (!(file.exists() && Util.isValidZipFile(file))) {
                EUMLog.log("NETWORK",
                        "[Linux Command Executor] : File does not Exist or Error in zip file, Path : " + opmBackupFile);
                return 1;
            }

            file = new File(FilePathConstants.getRestoreOPMScriptFilePath());
            if (!(file.exists() && file.isFile())) {
                EUMLog.log("NETWORK",
                        "[Linux Command Executor] : Restore Script File does not Exist at Path : "
                                + FilePathConstants.getRestoreOPMScriptFilePath());
                return 1;
            }

            EUMLog.log("NETWORK", "[Linux Command Executor] : Restoring Network module configuration data");

            List<String> commandList = new ArrayList<>();
            commandList.add("sh");
            commandList.add(FilePathConstants.getRestoreOPMScriptFilePath());
            commandList.add(opmBackupFile);

            ProcessBuilder builder = new ProcessBuilder(commandList);

            builder.directory(new File(NetUtils.getOpManagerBackupDir()));

            builder.redirectErrorStream(true);
            Process process = builder.start();
            // Writes "y" and a newline to the script's standard input before reading any output.
            // The flush pushes that answer to the process at once.
            OutputStream out = process.getOutputStream();
            out.write("y\n".getBytes());
            out.flush();
            // The output is read only to drain the pipe. Its text is dropped, so a failure log
            // line does not include it.
            NetUtils.output(process.getInputStream());

            errCode = process.waitFor();
            if (errCode != 0) {
                EUMLog.log("NETWORK",
                        "[Linux Command Executor] : Restore Network module Command Execution failed.");
            }
        } catch (Exception ie) {
            errCode = 1;
            ie.printStackTrace();
        }

        EUMLog.log("NETWORK",
                "[Linux Command Executor] : Network module Restored :" + ((errCode == 0) ? "YES" : "NO"));

        return errCode;
    }

    @Override
    public int getConfiguratonBackup() {
        int errCode = 0;
        try {

            File file = new File(FilePathConstants.getBackupOPMFilePath());
            if (!(file.exists() && file.isFile())) {
                EUMLog.log("NETWORK",
                        "[Linux Command Executor] : Configuration Backup Script File does not Exist at Path : "
                                + FilePathConstants.getBackupOPMFilePath());
                return 1;
            }

            EUMLog.log("NETWORK",
                    "[Linux Command Executor] : Network module configuration backup started");

            List<String> commandList = new ArrayList<>();
            commandList.add("sh");
            commandList.add(FilePathConstants.getBackupOPMFilePath());
            commandList.add("-mode");
            commandList.add("configdata");

            ProcessBuilder builder = new ProcessBuilder(commandList);

            builder.directory(new File(NetUtils.getOpManagerBackupDir()));

            builder.redirectErrorStream(true);
            Process process = builder.start();
            String result = NetUtils.output(process.getInputStream());
            errCode = process.waitFor();
            if (errCode != 0) {
                EUMLog.log("NETWORK",
                        "[Linux Command Executor] : Network module configuration backup result : " + result);
            }
        } catch (Exception e) {
            e.printStackTrace();
            errCode = 1;
        }

        EUMLog.log("NETWORK",
                "[Linux Command Executor] : Network module configuration backup Created : "
                        + ((errCode == 0) ? "YES" : "NO"));
        return errCode;
    }

    @Override
    public int initDB() {

        int errCode = 0;
        try {
            // For this version flag, initialization is skipped entirely and 0 is returned without
            // checking for the script.
            if (NetworkObjectHolder.isOPMVersion128) {
                return errCode;
            }
            File file = new File(FilePathConstants.getInitDbScriptFilePath());
            if (!(file.exists() && file.isFile())) {
                EUMLog.log("NETWORK",
                        "[Linux Command Executor] : initDB Script File does not Exist at Path : "
                                + FilePathConstants.getInitDbScriptFilePath());
                return 1;
            }

            EUMLog.log("NETWORK", "[Linux Command Executor] : Initializing Network module");

            List<String> commandList = new ArrayList<>();
            commandList.add("sh");
            commandList.add(FilePathConstants.getInitDbScriptFilePath());
            // The module home is passed to the script as its only argument. The working directory
            // is set to <home>/pgsql/scripts.
            commandList.add(NetUtils.getOpManagerHome());

            ProcessBuilder builder = new ProcessBuilder(commandList);

            builder.directory(new File(NetUtils.getOpManagerHome() + File.separator + "pgsql" + File.separator + "scripts"));

            builder.redirectErrorStream(true);
            Process process = builder.start();
            NetUtils.output(process.getInputStream());
            errCode = process.waitFor();
        } catch (Exception e) {
            // Only the exception message is logged here, with no stack trace, and the result
            // becomes 1.
            EUMLog.log("NETWORK",
                    "[Linux Command Executor] : Error Initializing Network module: " + e.getMessage());
            errCode = 1;
        }
        return errCode;
    }

    @Override
    public int startPgSQL() {
        int errCode = 0;
        try {

            File file = new File(FilePathConstants.getStartPgsqlFilePath());
            if (!(file.exists() && file.isFile())) {
                EUMLog.log("NETWORK",
                        "[Linux Command Executor] : Start PgSql Script File does not Exist at Path : "
                                + FilePathConstants.getStartPgsqlFilePath());
                return 1;
            }

            EUMLog.log("NETWORK", "[Linux Command Executor] : Starting Pgsql");

            List<String> commandList = new ArrayList<>();
            commandList.add("sh");
            commandList.add(FilePathConstants.getStartPgsqlFilePath());

            ProcessBuilder builder = new ProcessBuilder(commandList);

            builder.directory(new File(NetUtils.getOpManagerBinDir()));

            builder.redirectErrorStream(true);
            Process process = builder.start();
            EUMLog.log("NETWORK", "[Linux Command Executor] : Sleeping for 5 seconds");
            // The output is read only after a fixed five-second pause.
            Thread.sleep(5000);
            String result = NetUtils.output(process.getInputStream());
            errCode = process.waitFor();
            EUMLog.log("NETWORK", "[Linux Command Executor] : start PgSql Output Result : " + result);
            if (result.contains("Unable to start POSTGRESQL daemon")) {
                JSONObject sendObj = new JSONObject();
                sendObj.put("error", 2);
                EUMLog.log("NETWORK",
                        " Sending message to the server regarding unable to start postgres db");
                MEOpmanagerController.getNetworkScheduler().scheduleTask(new NetworkMessageSender(sendObj.toString()),
                        5000, 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
            errCode = 1;
        }
        return errCode;
    }

    @Override
    public int stopPgSQL() {
        int errCode = 0;
        try {

            File file = new File(FilePathConstants.getStopPgsqlFilePath());
            if (!(file.exists() && file.isFile())) {
                EUMLog.log("NETWORK",
                        "[Linux Command Executor] : Stop PgSql Script File does not Exist at Path : "
                                + FilePathConstants.getStopPgsqlFilePath());
                return 1;
            }

            EUMLog.log("NETWORK", "[Linux Command Executor] : Stopping Pgsql");

            List<String> commandList = new ArrayList<>();
            commandList.add("sh");
            commandList.add(FilePathConstants.getStopPgsqlFilePath());

            ProcessBuilder builder = new ProcessBuilder(commandList);

            builder.directory(new File(NetUtils.getOpManagerBinDir()));

            builder.redirectErrorStream(true);
            Process process = builder.start();
            String result = NetUtils.output(process.getInputStream());
            errCode = process.waitFor();
            // Output containing "Is server running?" forces a result of 0 whatever the exit status
            // was.
            if (result.contains("Is server running?")) {
                errCode = 0;
            }
            EUMLog.log("NETWORK", "[Linux Command Executor] : stop PgSql Output Result : " + result);

        } catch (Exception e) {
            e.printStackTrace();
            errCode = 1;
        }
        return errCode;
    }

    @Override
    public int killPgSQL() {
        int errCode = 0;
        try {

            File file = new File(FilePathConstants.getKillPgsqlFilePath());
            if (!(file.exists() && file.isFile())) {
                EUMLog.log("NETWORK",
                        "[Linux Command Executor] : Kill PGSQL Script File does not Exist at Path : "
                                + FilePathConstants.getKillPgsqlFilePath());
                return 1;
            }

            EUMLog.log("NETWORK", "[Linux Command Executor] : Killing PGSQL");

            List<String> commandList = new ArrayList<>();
            commandList.add("sh");
            commandList.add(FilePathConstants.getKillPgsqlFilePath());

            ProcessBuilder builder = new ProcessBuilder(commandList);

            builder.directory(new File(NetUtils.getOpManagerBinDir()));

            builder.redirectErrorStream(true);
            Process process = builder.start();

            String result = NetUtils.output(process.getInputStream());

            errCode = process.waitFor();
            EUMLog.log("NETWORK", "[Linux Command Executor] : Killing PGSQL Output Result : " + result);

        } catch (Exception e) {
            EUMLog.log("NETWORK", "[Linux Command Executor] : Exception Occured");
            e.printStackTrace();
            errCode = 1;
        }
        return errCode;
    }

    @Override
    public int changeWebServerPort() {

        int errCode = 0;

        try {

            File file = new File(FilePathConstants.getChangePortFilePath());
            if (!file.isFile()) {
                return 1;
            }

            EUMLog.log("NETWORK", "[Linux Command Executor] : Changing Network module Port");

            List<String> commandList = new ArrayList<>();
            commandList.add("sh");
            commandList.add(FilePathConstants.getChangePortFilePath());
            commandList.add("HTTPS");
            commandList.add(NetUtils.getUnusedPort());

            ProcessBuilder builder = new ProcessBuilder(commandList);

            builder.directory(new File(NetUtils.getOpManagerBinDir()));

            builder.redirectErrorStream(true);
            Process process = builder.start();

            String result = NetUtils.output(process.getInputStream());
            EUMLog.log("NETWORK",
                    "[Linux Command Executor] : Change Network module Port Output Result : " + result);
        } catch (Exception e) {
            EUMLog.log("NETWORK",
                    "[Linux Command Executor] : Change Network module Port has Exception : " + e.getMessage());
            errCode = 1;
        }
        return errCode;
    }

    @Override
    public String executePatchFile(String filePath, String fileName, String[] args) {

        String resp = "";
        String fullFilePath = "";
        // The working directory starts as the eum.home system property. A non-empty filePath is
        // appended to it below.
        String directoryPath = System.getProperty("eum.home");
        Process process = null;

        if (filePath != null && !filePath.isEmpty()) {
            // Commas act as folder separators: "patches,v2" becomes "patches/v2". That gives the
            // full path "patches/v2/<fileName>" and a working directory of
            // "<eum.home>/patches/v2".
            filePath = filePath.replaceAll(",", File.separator);
            fullFilePath = filePath + File.separator + fileName;
            directoryPath = directoryPath.concat(File.separator + filePath);
        } else {
            fullFilePath = fileName;
        }

        EUMLog.log("NETWORK", "[Linux Command Executor] : Patch FilePath : " + filePath + " Executing Patch File : " + fileName);

        try {

            List<String> commandList = new ArrayList<>();

            // The existence check uses fullFilePath as written, so a relative path is resolved
            // against this JVM's working directory. sh receives only fileName, which resolves
            // against the directory set on the builder below.
            if (new File(fullFilePath).isFile() == true) {
                commandList.add("sh");
                commandList.add(fileName);
            } else {
                EUMLog.log("NETWORK", "[Linux Command Executor] : Patch File Not Exists. So executing as a command");
            }

            // When the file was not found, args alone make up the command, so args[0] is the
            // program to run.
            for (int i = 0; i < args.length; i++) {
                commandList.add(args[i]);
            }

            ProcessBuilder builder = new ProcessBuilder(commandList);

            builder.directory(new File(directoryPath));

            builder.redirectErrorStream(true);
            process = builder.start();

            // The full output is read before the finally block destroys the process.
            resp = NetUtils.output(process.getInputStream());
            EUMLog.log("NETWORK", "[Linux Command Executor] : Patch File Execution Completed.");

        } catch (Exception e) {
            resp = "Error : Exception";
            EUMLog.log("NETWORK", "[Linux Command Executor] : Exception in Patch File Execution.");
            e.printStackTrace();
        } finally {
            if (null != process) {
                // destroy runs on both the success path and the exception path, for whatever
                // process was started.
                process.destroy();
            }
        }
        return resp;

    }

    @Override
    public int reinitOPMDB() {
        NetworkObjectHolder.lockNetworkModule(600);
        int errCode = 0;
        int startResult = 1;
        // Postgres is stopped before the module. Either failure ends the run before the reinit
        // script is touched.
        int pgResult = stopPgSQL();
        if (pgResult != 0) {
            errCode = 4;
            EUMLog.log("NETWORK", "[Linux Command Executor] : PgSQL Stop failed : ");
            NetworkObjectHolder.releaseNetworkModuleLock();
            return errCode;
        }
        int stopResult = stopOpManager();
        if (stopResult != 0) {
            errCode = 1;
            EUMLog.log("NETWORK",
                    "[Linux Command Executor] : Network Module Stop failed : ");
            NetworkObjectHolder.releaseNetworkModuleLock();
            return errCode;
        }
        String result = null;
        try {

            File file = new File(FilePathConstants.getNewReinitScriptFilePath());
            if (!(file.exists() && file.isFile())) {
                EUMLog.log("NETWORK",
                        "[Linux Command Executor] : Re-initialise Script File does not Exist at Path : "
                                + FilePathConstants.getNewReinitScriptFilePath());
                errCode = 7;
                NetworkObjectHolder.releaseNetworkModuleLock();
                return errCode;
            }

            List<String> commandList = new ArrayList<>();
            commandList.add("sh");
            commandList.add(FilePathConstants.getNewReinitScriptFilePath());
            // "-force" is passed to the reinit script, which runs in the bin directory.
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
            EUMLog.log("NETWORK",
                    "[Linux Command Executor] : Reinitialise Network module failed : " + result);
            NetworkObjectHolder.releaseNetworkModuleLock();
            return errCode;
        }
        // Empty script output with exit status 0 leaves startResult at 1, so the method returns 3
        // without starting the module.
        if (!result.isEmpty() && errCode == 0) {
            startResult = startOpManager();
        }
        if (startResult != 0) {
            EUMLog.log("NETWORK", "[Linux Command Executor] : Network Module start failed : " + result);
            errCode = 3;
            NetworkObjectHolder.releaseNetworkModuleLock();
            return errCode;
        }
        // The sync with argument 14 runs only when the module reports itself up after the start.
        // Otherwise the method returns 0 without syncing.
        if (startResult == 0 && NetworkObjectHolder.getModuleCurrentStatus()) {
            try {
                NetworkSyncProcessor.doNetworkSync(14);
            } catch (Exception e) {
                errCode = 6;
                NetworkObjectHolder.releaseNetworkModuleLock();
                return errCode;
            }
        }
        NetworkObjectHolder.releaseNetworkModuleLock();
        return errCode;
    }

    @Override
    public void enableHttps() {
        try {
            Path filePath = Paths.get(NetUtils.getOpManagerBinDir() + File.separator + "ssl_gen.sh");
            NetUtils.replaceInFile(filePath, (String str) -> str.replaceAll("==", "="));

            List<String> commandList = new ArrayList<>();
            commandList.add("sh");
            commandList.add(filePath.toString());
            // "-f Enable" is passed as one argument that contains a space, not as two separate
            // arguments.
            commandList.add("-f Enable");

            ProcessBuilder builder = new ProcessBuilder(commandList);

            builder.directory(new File(NetUtils.getOpManagerBinDir()));

            builder.redirectErrorStream(true);
            Process process = builder.start();
            NetUtils.output(process.getInputStream());

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the memory share of the module's Java process as reported by ps, not a byte count.
     * The pipeline keeps ps aux lines that contain "<OPM.homeDir>/bin" and "java". awk then prints
     * column 4 (%MEM) and column 11 (the command) joined by "#!#".
     */
    public static double getNetworkModuleJavaMemory() {
        List<String> commandList = new ArrayList<>();
        commandList.add("/bin/sh");
        commandList.add("-c");
        // The home directory is placed inside a single-quoted grep pattern that /bin/sh -c runs.
        commandList.add("ps aux | grep '" + ObjectHolder.getpluginModules().getProperty("OPM.homeDir") + File.separator + "bin' | grep 'java' | awk '{print $4 \"#!#\" $11}'");

        ProcessBuilder builder = new ProcessBuilder(commandList);
        builder.directory(new File(NetUtils.getOpManagerBinDir()));
        builder.redirectErrorStream(true);
        String result = "0";
        double memUsage = 0;
        try {
            Process process = builder.start();
            result = NetUtils.output(process.getInputStream());
            // Of the matching lines, only those that contain the poller name string are kept, and
            // only the first of them is used.
            ArrayList<String> resultList = (ArrayList<String>) Arrays.asList(result.split("\n")).stream().filter(res -> res.contains("Site24x7OnPremisePoller")).collect(Collectors.toList());
            if (!resultList.isEmpty()) {
                // The text before "#!#" is parsed as the value. For example, "3.1#!#<path>/java"
                // gives 3.1. It stays 0 when no line matches or an IOException occurs.
                memUsage = Double.parseDouble(resultList.get(0).substring(0, resultList.get(0).indexOf("#!#")));
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return memUsage;

    }

    @Override
    public void modifyJREpathInEnvFiles(boolean isEnvFile, String filePath) {
        String fileContent = "";
        String tempFileContent = "";
        boolean fileContentChanged = false;

        filePath += isEnvFile ? File.separator + "setEnv.sh" : File.separator + "bin" + File.separator + "setCommonEnv.sh";
        File file = new File(filePath);

        fileContent = NetUtils.readCollectedData(filePath);
        if (fileContent != null && !fileContent.isEmpty()) {
            tempFileContent = fileContent;
            try {
                // \h matches horizontal whitespace. Old setEnv shape: NMS_HOME=`pwd`, one or more
                // newlines, then JAVA_HOME pointing at $NMS_HOME/../jre. The next pattern is the
                // same shape with $NMS_HOME/jre.
                String sEnv_oldLine1_reg = "NMS_HOME=`pwd`\\h*\\n+\\h*JAVA_HOME=\\$NMS_HOME/\\.\\./jre";
                String sEnv_oldLine2_reg = "NMS_HOME=`pwd`\\h*\\n+\\h*JAVA_HOME=\\$NMS_HOME/jre";

                // The new block tests $NMS_HOME/jre first, then $NMS_HOME/../jreold, then
                // $NMS_HOME/../jre, so the first folder that exists wins.
                String sEnv_newLine = "NMS_HOME=`pwd`\n\nif test -d $NMS_HOME/jre\nthen\n        JAVA_HOME=$NMS_HOME/jre\nelif test -d $NMS_HOME/../jreold\nthen\n        JAVA_HOME=$NMS_HOME/../jreold\nelif test -d $NMS_HOME/../jre\nthen\n        JAVA_HOME=$NMS_HOME/../jre\nfi\n";
                // Matches the new setEnv block with flexible trailing spaces. It is used only to
                // tell whether an unmatched file already holds the new layout.
                String sEnv_newLine_reg = "(if test -d \\$NMS_HOME\\/jre\\h*\\nthen\\h*\\n\\h*JAVA_HOME=\\$NMS_HOME\\/jre\\h*\\nelif test -d \\$NMS_HOME\\/\\.\\.\\/jreold\\h*\\nthen\\h*\\n\\h*JAVA_HOME=\\$NMS_HOME\\/\\.\\.\\/jreold\\h*\\nelif test -d \\$NMS_HOME\\/\\.\\.\\/jre\\h*\\nthen\\h*\\n\\h*JAVA_HOME=\\$NMS_HOME\\/\\.\\.\\/jre\\h*\\nfi)";

                // The three old setCommonEnv shapes are: ../jre with export JAVA_HOME; jre with
                // both export JAVA_HOME and export JAVA; and jre with only export JAVA_HOME. Each
                // must end in fi.
                String sCEnv_oldLine1_reg = "(if test -d \\$SERVER_HOME/\\.\\./jre\\h*\\nthen\\h*\\n\\h*JAVA_HOME=\\$SERVER_HOME/\\.\\./jre\\h*\\n\\h*export JAVA_HOME\\h*\\n\\h*fi)";
                String sCEnv_oldLine2_reg = "(if test -d \\$SERVER_HOME/jre\\h*\\nthen\\h*\\n\\h*JAVA_HOME=\\$SERVER_HOME/jre\\h*\\n\\h*export JAVA_HOME\\h*\\n\\h*export JAVA=\\$JAVA_HOME/bin/java\\h*\\n\\h*fi)";

                String sCEnv_oldLine3_reg = "(if test -d \\$SERVER_HOME/jre\\h*\\nthen\\h*\\n\\h*JAVA_HOME=\\$SERVER_HOME/jre\\h*\\n\\h*export JAVA_HOME\\h*\\n\\h*fi)";
                // Same three-step fallback as the setEnv block, and each branch also exports JAVA.
                // It begins with a newline.
                String sCEnv_newLine = "\nif test -d $SERVER_HOME/jre\nthen\n        JAVA_HOME=$SERVER_HOME/jre\n        export JAVA_HOME\n        export JAVA=$JAVA_HOME/bin/java\nelif test -d $SERVER_HOME/../jreold\nthen\n        JAVA_HOME=$SERVER_HOME/../jreold\n        export JAVA_HOME\n        export JAVA=$JAVA_HOME/bin/java\nelif test -d $SERVER_HOME/../jre\nthen\n        JAVA_HOME=$SERVER_HOME/../jre\n        export JAVA_HOME\n        export JAVA=$JAVA_HOME/bin/java\nfi";
                String sCEnv_newLine_reg = "(if test -d \\$SERVER_HOME/jre\\h*\\nthen\\h*\\n\\h*JAVA_HOME=\\$SERVER_HOME/jre\\h*\\n\\h*export JAVA_HOME\\h*\\n\\h*export JAVA=\\$JAVA_HOME/bin/java\\h*\\nelif test -d \\$SERVER_HOME/\\.\\./jreold\\h*\\nthen\\h*\\n\\h*JAVA_HOME=\\$SERVER_HOME/\\.\\./jreold\\h*\\n\\h*export JAVA_HOME\\h*\\n\\h*export JAVA=\\$JAVA_HOME/bin/java\\h*\\nelif test -d \\$SERVER_HOME/\\.\\./jre\\h*\\nthen\\h*\\n\\h*JAVA_HOME=\\$SERVER_HOME/\\.\\./jre\\h*\\n\\h*export JAVA_HOME\\h*\\n\\h*export JAVA=\\$JAVA_HOME/bin/java\\h*\\n\\h*fi)";

                String oldString1 = "";
                String newString1 = "";
                boolean noMatchFound = false;

                Matcher matcher = null;

                matcher = Pattern.compile((isEnvFile ? sEnv_oldLine1_reg : sCEnv_oldLine1_reg), Pattern.MULTILINE).matcher(fileContent);
                if (matcher.find()) {
                    oldString1 = matcher.group();
                    newString1 = (isEnvFile ? sEnv_newLine : sCEnv_newLine);
                } else {
                    matcher = Pattern.compile((isEnvFile ? sEnv_oldLine2_reg : sCEnv_oldLine2_reg), Pattern.MULTILINE).matcher(fileContent);
                    if (matcher.find()) {
                        oldString1 = matcher.group();
                        newString1 = (isEnvFile ? sEnv_newLine : sCEnv_newLine);
                    } else if (!isEnvFile) // only for setCommonEnv.sh
                    {
                        matcher = Pattern.compile(sCEnv_oldLine3_reg, Pattern.MULTILINE).matcher(fileContent);
                        if (matcher.find()) {
                            oldString1 = matcher.group();
                            newString1 = sCEnv_newLine;
                        } else {
                            noMatchFound = true;
                        }
                    } else {
                        noMatchFound = true;
                    }
                }

                // noMatchFound only chooses the log message. With no match, oldString1 stays
                // empty, so nothing is replaced or written.
                if (noMatchFound) {
                    matcher = Pattern.compile((isEnvFile ? sEnv_newLine_reg : sCEnv_newLine_reg), Pattern.MULTILINE).matcher(fileContent);
                    if (matcher.find()) {
                        EUMLog.log("NETWORK", "[Net Utils] : " + file.getName() + " file is already modified.");
                    } else {
                        EUMLog.log("NETWORK",
                                "[Net Utils] : The " + file.getName()
                                        + " file might be corrupted or empty or the formatting may not be proper.");
                    }
                }

                if (!oldString1.isEmpty() && !newString1.isEmpty()) {
                    // String.replace swaps every literal occurrence of the matched text, not just
                    // the first match.
                    fileContent = fileContent.replace(oldString1, newString1);
                    fileContentChanged = true;
                    EUMLog.log("NETWORK",
                            "[Net Utils] : " + file.getName() + " file modification was successful.");
                    // tempFileContent keeps the last good text, so the catch below can roll
                    // fileContent back.
                    tempFileContent = fileContent;
                }
            } catch (Exception e) {
                EUMLog.log("NETWORK",
                        "[Net Utils] : Exception occured while modifying the file : " + file.getName());
                e.printStackTrace();
                fileContentChanged = false;
                // After an exception, the original text is restored and fileContentChanged is
                // false, so nothing is written.
                fileContent = tempFileContent;
            }

            if (fileContentChanged) {
                // writeCollectedData reports success as a boolean, and that value only chooses
                // which line is logged.
                if (!NetUtils.writeCollectedData(filePath, fileContent))// writing it back to file
                {
                    EUMLog.log("NETWORK",
                            "[Net Utils] : Problem while writing the contents to the file : " + file.getName());
                } else {
                    EUMLog.log("NETWORK", "[Net Utils] : " + file.getName() + " file was successfully written.");
                }
            } else {
                EUMLog.log("NETWORK", "[Net Utils] : " + file.getName() + " file is Unchanged.");
            }
        } else {
            EUMLog.log("NETWORK",
                    "[Net Utils] : file : " + file.getName() + " | file contents is null or empty, hence returning.");
        }
    }

    @Override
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
            String response = NetUtils.startOutPut(process.getInputStream(), false);

            String search = "Decrypted=";
            int length = search.length();
            // Takes everything after the last "Decrypted=". When the marker is absent, lastIndexOf
            // gives -1, so substring(-1 + 10) drops the first nine characters of the response
            // instead.
            String password = response.substring(response.lastIndexOf(search) + length);
            EUMLog.log("NETWORK",
                    "[Linux Command Executor] Encrypt Key :: " + NetflowUtil.encrypt(password));

            // Only the log line depends on the "ITOM" prefix. The credential is stored whether or
            // not the text starts with it.
            if (password.startsWith("ITOM")) {
                EUMLog.log("NETWORK", "[Linux Command Executor] password encryption successful");
            } else {
                EUMLog.log("NETWORK", "[Linux Command Executor] password encryption failed");
            }
            NetworkObjectHolder.setPostgresCred(userName, password);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void killNetworkProcesses(String networkPlusPath) {
        try {
            File file = new File(FilePathConstants.getKillNetworkPlusProcessFilePath());
            if (!(file.exists() && file.isFile())) {
                EUMLog.log("NETWORK",
                        "[LinuxCommandExecutor] : Kill Network Plus Process Script File does not Exist at Path : "
                                + FilePathConstants.getKillNetworkPlusProcessFilePath());
                return;
            }

            EUMLog.log("NETWORK", "[LinuxCommandExecutor] : Killing Network Plus Processes");

            List<String> commandList = new ArrayList<>();
            commandList.add("sh");
            commandList.add(new File(FilePathConstants.getKillNetworkPlusProcessFilePath()).getAbsolutePath());
            commandList.add(networkPlusPath);

            ProcessBuilder builder = new ProcessBuilder(commandList);
            builder.directory(new File(FilePathConstants.getKillNetworkPlusProcessFileDir()).getAbsoluteFile());
            builder.redirectErrorStream(true);

            Process process = builder.start();
            String result = NetUtils.windowsOutput(process.getInputStream());

            EUMLog.log("NETWORK", "[LinuxCommandExecutor] : Kill Network Plus Processes Result : " + result);
        } catch (Exception e) {
            e.printStackTrace();
            EUMLog.log("NETWORK", "[LinuxCommandExecutor] : Exception while Killing Network Plus Processes");
        }
    }
}
