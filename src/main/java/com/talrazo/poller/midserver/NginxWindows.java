/*
 * Runs the Windows lifecycle of a bundled nginx.exe by launching batch files from the scripts
 * folder under NGINX_PATH through cmd /c, with NGINX_PATH passed as their argument. The start file
 * is judged by whether its process is still alive after five seconds. Stop and reload are read to
 * the end of their output and judged by exit code. preStartSetup does nothing here, and liveness
 * is checked by filtering tasklist on the pid from getPIdFromFile.
 */
package com.talrazo.poller.midserver;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

public class NginxWindows extends Nginx {

    /**
     * runBatch chooses the long-running start path by string equality with NGINX_START_SCRIPT.
     */
    public static final String NGINX_START_SCRIPT = NGINX_PATH + File.separator + "scripts" + File.separator + "start_nginx.bat";
    public static final String NGINX_STOP_SCRIPT = NGINX_PATH + File.separator + "scripts" + File.separator + "stop_nginx.bat";
    public static final String NGINX_RELOAD_SCRIPT = NGINX_PATH + File.separator + "scripts" + File.separator + "reload_nginx.bat";
    /**
     * Lazily created singleton, guarded by the synchronized getInstance.
     */
    private static Nginx instance;

    private NginxWindows() {
        // Hands the base class the path of nginx.exe inside NGINX_PATH.
        super(NGINX_PATH + File.separator + "nginx.exe");
    }

    @Override
    protected void startNginxProcess() throws IOException {
        runBatch(NGINX_START_SCRIPT);
    }

    @Override
    protected void stopNginxProcess() throws IOException {
        runBatch(NGINX_STOP_SCRIPT);
    }

    /**
     * No setup runs before start on Windows.
     */
    @Override
    protected void preStartSetup() throws Exception {

    }

    public static synchronized Nginx getInstance() {
        if(instance == null) {
            instance = new NginxWindows();
        }
        return instance;
    }

    @Override
    protected synchronized void reloadNginx() throws Exception {
        log("reloading nginx");
        runBatch(NGINX_RELOAD_SCRIPT);
        log("reloaded nginx");
    }

    @Override
    public boolean isNginxRunning() throws IOException, InterruptedException {
        int pid = getPIdFromFile();
        // A pid of -1 from getPIdFromFile means no pid, so not running is reported without
        // starting tasklist.
        if(pid != -1) {
            try {
                String command = "cmd /c tasklist /FI \"PID eq " + pid + "\"";
                Process process = Runtime.getRuntime().exec(command);
                BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                String line;
                while ((line = reader.readLine()) != null) {
                    // The filter limits tasklist to the pid, and the loop returns true on the
                    // first line containing its digits.
                    if(line.contains(String.valueOf(pid))) {
                        log("isNginxRunning : true");
                        return true;
                    }
                }
            }catch (Exception exception){
                // Any failure running tasklist is logged and falls through to a false result
                // instead of being thrown.
                log("Error while executing command for nginx pid process check", exception);
            }
        }
        log("isNginxRunning : false");
        return false;
    }


    /**
     * Synchronized, so start, stop and reload batch runs on this instance never overlap.
     * reloadNginx already holds the same lock when it calls in.
     */
    private synchronized void runBatch(String batchFilePath) throws IOException {
        boolean isStartScript = batchFilePath.equals(NGINX_START_SCRIPT);
        BufferedReader reader = null;
        try {
            log("Executing batch file: " + batchFilePath);
            
            // The batch path and NGINX_PATH are given to ProcessBuilder as separate arguments, not
            // as one joined command string.
            ProcessBuilder pb = new ProcessBuilder("cmd", "/c", batchFilePath, NGINX_PATH);
            pb.redirectErrorStream(true);
            Process process = pb.start();
            
            if (isStartScript) {
                log("Start script launched. Nginx is running in foreground mode.");
                
                // Five seconds here against three on Linux. A start file that has exited by then
                // is a failure, and one still running is a success.
                Thread.sleep(5000);
                
                if (!process.isAlive()) {
                    reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                    StringBuilder output = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        output.append(line).append("\n");
                    }
                    // The process has ended, so exitValue is available; its code and output are
                    // logged before the IOException.
                    int exitCode = process.exitValue();
                    log("[START-SCRIPT-ERROR] Exit code: " + exitCode + ", Output: " + output);
                    throw new IOException("Start script failed immediately with exit code: " + exitCode);
                }
                
                log("Nginx start script is running successfully");
                drainStartScriptOutput(process);
                return;
            }
            
            reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            StringBuilder output = new StringBuilder();
            String line;
            // Output is read to end of stream before waitFor, so the batch file cannot stall on a
            // full pipe.
            while ((line = reader.readLine()) != null) {
                output.append(line).append("\n");
            }
            
            if (output.length() > 0) {
                log("[SCRIPT-OUTPUT] " + batchFilePath + ": " + output);
            }
            
            int exitCode = process.waitFor();
            if (exitCode != 0) {
                log("Batch file failed with exit code: " + exitCode + ", Script: " + batchFilePath);
                throw new IOException("Batch file execution failed: " + batchFilePath + ", exit code: " + exitCode);
            }
            
            log("Batch file executed successfully: " + batchFilePath);
            
        } catch (InterruptedException e) {
            // Interruption restores the interrupt flag and is rethrown as IOException to fit the
            // method's signature.
            log("Interrupted while executing batch file: " + batchFilePath, e);
            Thread.currentThread().interrupt();
            throw new IOException("Failed to execute batch file: " + batchFilePath, e);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    log("Error closing reader: " + e.getMessage());
                }
            }
        }
    }
}
