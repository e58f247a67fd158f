/*
 * Runs the Linux lifecycle of a bundled nginx by launching shell scripts from the scripts folder
 * under NGINX_PATH through sh -c. Before each script runs, chmod sets it to mode 755. Start, stop
 * and reload pass NGINX_PATH as the script's argument, while the optimizer runs with no argument
 * during preStartSetup. The start script is judged only by whether its process is still alive
 * after a short wait. Every other script is read to the end of its output and judged by its exit
 * code. Liveness is checked by passing the pid from getPIdFromFile to ps.
 */
package com.talrazo.poller.midserver;

import com.manageengine.eum.util.Util;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

public class NginxLinux extends Nginx {

    /**
     * Script paths resolve to NGINX_PATH/scripts/<name>.sh. runScript compares its argument with
     * NGINX_START_SCRIPT by string equality to choose the long-running start path, so a caller
     * must pass this exact constant.
     */
    public static final String NGINX_START_SCRIPT = NGINX_PATH + File.separator + "scripts" + File.separator + "start_nginx.sh";
    public static final String NGINX_STOP_SCRIPT = NGINX_PATH + File.separator + "scripts" + File.separator + "stop_nginx.sh";
    public static final String NGINX_RELOAD_SCRIPT = NGINX_PATH + File.separator + "scripts" + File.separator + "reload_nginx.sh";
    public static final String NGINX_OPTIMIZER_SCRIPT = NGINX_PATH + File.separator + "scripts" + File.separator + "nginx_optimizer.sh";
    /**
     * Lazily created singleton, guarded by the synchronized getInstance.
     */
    private static Nginx instance;

    private NginxLinux() {
        // Hands the base class the path of the nginx binary inside NGINX_PATH.
        super(NGINX_PATH + File.separator + "nginx");
    }

    @Override
    protected void startNginxProcess() throws IOException {
        log("starting nginx");
        runScript(NGINX_START_SCRIPT);
    }

    @Override
    protected void stopNginxProcess() throws IOException {
        log("stopping Nginx");
        runScript(NGINX_STOP_SCRIPT);
    }

    @Override
    protected void preStartSetup() throws Exception {
        // An optimizer failure is logged with its stack trace and swallowed, so preStartSetup
        // never throws and start-up continues without the optimizer.
        try {
            runOptimizer();
        } catch (Exception e) {
            log("Failed to execute Nginx optimizer script: " + Util.getStackTrace(e));
        }
    }

    /**
     * Synchronized so that concurrent first calls create only one NginxLinux; every later call
     * returns the same object.
     */
    public static synchronized Nginx getInstance() {
        if(instance == null) {
            instance = new NginxLinux();
        }
        return instance;
    }

    @Override
    protected synchronized void reloadNginx() throws Exception {
        log("reloading nginx");
        runScript(NGINX_RELOAD_SCRIPT);
    }

    private void runOptimizer() throws Exception {
        log("Running nginx optimizer script");
        String command = NGINX_OPTIMIZER_SCRIPT;

        // Makes the optimizer executable first; a chmod failure surfaces here as IOException and
        // aborts the run.
        makeExecutable(NGINX_OPTIMIZER_SCRIPT);
        log("Executing optimizer script: " + command);
        // Unlike runScript, no NGINX_PATH argument is appended. Merging stderr into stdout lets
        // one reader collect all output.
        ProcessBuilder pb = new ProcessBuilder("sh", "-c", command);
        pb.redirectErrorStream(true);
        Process process = pb.start();

        // Read output for debugging
        BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
        String line;
        StringBuilder output = new StringBuilder();
        // Reading to end of stream before waitFor keeps the child from blocking on a full output
        // pipe; the loop ends only when the script closes its output.
        while ((line = reader.readLine()) != null) {
            output.append(line).append("\n");
        }

        log("[OPTIMIZER-OUTPUT] : " + output);

        int exitCode = process.waitFor();
        // A zero exit returns normally. Any other code is thrown as a plain Exception, which
        // preStartSetup catches.
        if (exitCode == 0) {
            log("Nginx optimizer script executed successfully");
            reader.close();
            return;
        } else {
            log("Nginx optimizer script failed with exit code: " + exitCode);
            throw new Exception("Nginx optimizer script failed with exit code: " + exitCode);
        }
    }

    private void runScript(String scriptPath) throws IOException {
        // Decides the mode: the start script is watched for liveness, while all other scripts are
        // run to completion.
        boolean isStartScript = scriptPath.equals(NGINX_START_SCRIPT);
        BufferedReader reader = null;
        
        try {
            // Ensure script is executable
            makeExecutable(scriptPath);
            
            // Build command with NGINX_PATH as argument
            String command = scriptPath + " " + NGINX_PATH;
            log("Executing script: " + command);
            
            // Use sh -c to execute the command properly
            ProcessBuilder pb = new ProcessBuilder("sh", "-c", command);
            pb.redirectErrorStream(true);
            Process process = pb.start();
            if(isStartScript){
                // the start script is running nginx in non-daemon mode. so the process do not return. We will wait for a few seconds and then return.
                log("Start script launched. Nginx is running in foreground mode.");

                // Three seconds is the grace period. A start script that exits within it is a
                // failure, and one still running after it is a success.
                Thread.sleep(3000);

                // A process still alive after the wait means success. Its output is then drained
                // in the background so a full pipe cannot block nginx.
                if (!process.isAlive()) {
                    // The process has ended, so reading stops at end of stream and exitValue does
                    // not throw. The exit code and the captured output go into the log before the
                    // IOException.
                    reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                    StringBuilder output = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        output.append(line).append("\n");
                    }
                    int exitCode = process.exitValue();
                    log("[START-SCRIPT-ERROR] Exit code: " + exitCode + ", Output: " + output);
                    throw new IOException("Start script failed immediately with exit code: " + exitCode);
                }
                log("Nginx start script is running successfully");
                // reader stays null on this path, so the finally block does not touch the stream
                // handed over with the process.
                drainStartScriptOutput(process);
                return;
            }

            // need to read the output for other-lifecycle scripts.
            reader = new BufferedReader(new InputStreamReader(process.getInputStream()));

            // Read output (stdout + stderr merged)
            StringBuilder output = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                output.append(line).append("\n");
            }
            
            // Log output
            if (output.length() > 0) {
                log("[SCRIPT-OUTPUT] " + scriptPath + ": " + output);
            }
            
            // Exit code 0 is the only success; any other code is logged with the script path and
            // thrown as IOException.
            int exitCode = process.waitFor();
            if (exitCode != 0) {
                log("Script failed with exit code: " + exitCode + ", Script: " + scriptPath);
                throw new IOException("Script execution failed: " + scriptPath + ", exit code: " + exitCode);
            }
            
            log("Script executed successfully: " + scriptPath);
            
        } catch (InterruptedException e) {
            // Interruption from the sleep or from waitFor restores the thread's interrupt flag and
            // is rewrapped as IOException to fit the method's signature.
            log("Interrupted while executing script: " + Util.getStackTrace(e));
            Thread.currentThread().interrupt();
            throw new IOException("Failed to execute script: " + scriptPath, e);
        } finally {
            // Always close the reader to release file handles
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    log("Error closing reader: " + e.getMessage());
                }
            }
        }
    }
    
    private void makeExecutable(String executablePath) throws IOException {
        try {
            // Mode 755 gives the owner read, write and execute, and everyone else read and
            // execute.
            String command = "chmod 755 " + executablePath;
            log("Making file executable: " + command);
            
            ProcessBuilder pb = new ProcessBuilder("sh", "-c", command);
            pb.redirectErrorStream(true);
            Process process = pb.start();
            
            // Read output to prevent blocking and release resources
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            StringBuilder output = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                output.append(line).append("\n");
            }
            
            // Output was drained first, so the exit code is read after chmod finishes; a nonzero
            // code carries chmod's output into the log.
            int exitCode = process.waitFor();
            if (exitCode != 0) {
                log("Failed to make file executable. Exit code: " + exitCode + ", Output: " + output);
                throw new IOException("Failed to make file executable: " + executablePath + ", exit code: " + exitCode);
            }
            
            log("Successfully made file executable: " + executablePath);
            reader.close();
            
        } catch (InterruptedException e) {
            log("Interrupted while making file executable: " + Util.getStackTrace(e));
            Thread.currentThread().interrupt();
            throw new IOException("Failed to make file executable: " + executablePath, e);
        }
    }

    @Override
    public boolean isNginxRunning() throws IOException, InterruptedException {
        log("checking nginx running status");
        // A pid of -1 from getPIdFromFile is taken as no pid, so not running is reported without
        // starting ps.
        int pid = getPIdFromFile();
        if(pid != -1) {
            // ps -p lists only the given pid. The loop returns true at the first output line
            // containing the pid's digits, and false if no line does.
            String command = "ps -p " + pid;
            Process process = Runtime.getRuntime().exec(command);

            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            while ((line = reader.readLine()) != null) {
                if(line.toLowerCase().contains(String.valueOf(pid))) {
                    log("isNginxRunning : true");
                    return true;
                }
            }
        }
        log("isNginxRunning : false");
        return false;
    }
}
