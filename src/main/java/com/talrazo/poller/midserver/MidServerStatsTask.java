package com.talrazo.poller.midserver;

import com.manageengine.eum.poller.midserver.ClientStatsCollector;
import com.manageengine.eum.poller.midserver.MidServerInterface;
import com.manageengine.eum.url.httpclient.HttpClientInterface;
import com.manageengine.eum.url.httpclient.NVPair;
import com.manageengine.eum.url.httpclient.Response;
import com.manageengine.eum.url.httpclient5.HttpConnection5;

import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Singleton poller that reads the local nginx status page every TASK_INTERVAL and records a
 * per-minute request rate and an up/down flag in MidServerStats.
 */
public class MidServerStatsTask implements Runnable {
    private static final long TASK_INTERVAL = 60000L;
    private String midServerStatsUrl;

    // Variables to manage the lifecycle of the task
    private volatile boolean isRunning = false;
    private Thread taskThread;
    private long lastRunTime;

    /**
     * Matches the stub status header followed by three numbers on the next line. Group 3 is the
     * total request count, so "  120 120 4500" gives 4500.
     */
    private static final String MID_SERVER_HANDLED_REQ_REGEX =
            "server accepts handled requests\\s*\\n\\s*(\\d+)\\s+(\\d+)\\s+(\\d+)";

    // Private constructor for the singleton
    private MidServerStatsTask() {
        // The URL is built from the MidServer config on the first getInstance(), so MidServer must
        // be initialised before that call.
        this.midServerStatsUrl = MidServer.getInstance().getMidServerConfig().getProtocol()+"://127.0.0.1:"+ MidServer.getInstance()
                .getMidServerConfig().getPort()+"/nginx_status";
    }

    // Schedule the task
    public synchronized void schedule() {
        log("Scheduling MidServerStatsTask task");
        // Only one worker thread exists at a time. A second call while running only logs.
        if (!isRunning) {
            isRunning = true;
            log("Scheduled MidServerStatsTask task");
            // The thread runs the singleton itself, so run() and shutdown() share the same
            // isRunning flag.
            taskThread = new Thread(InstanceHolder.INSTANCE);
            taskThread.start();
        }
    }

    // Shutdown the thread gracefully
    public synchronized void shutdown() {
        log("Shutting down MidServerStatsTask task");
        if (isRunning) {
            isRunning = false;
            log("Shutdown MidServerStatsTask task");
            // The interrupt wakes the sleep, so join does not wait up to a full interval.
            taskThread.interrupt(); // Interrupt the thread to unblock from any blocking operations

            // Join the thread to wait for it to finish
            try {
                // Blocks the caller until run() returns. The monitor is held throughout, so
                // schedule() cannot start a new thread meanwhile.
                taskThread.join();
            } catch (InterruptedException e) {
                log("Error while shutting down MidServerStatsTask task", e);
            }
        }
    }

    // Holder class for lazy initialization (Singleton pattern)
    private static final class InstanceHolder {
        private static final MidServerStatsTask INSTANCE = new MidServerStatsTask();
    }

    // Public method to get the singleton instance
    public static MidServerStatsTask getInstance() {
        return InstanceHolder.INSTANCE;
    }

    @Override
    public void run() {
        // Loop to run the task repeatedly at a fixed interval
        while (isRunning && !Thread.currentThread().isInterrupted()) {
            try {
              
                long currentTime = System.currentTimeMillis();
              
                log("Task started");
                // The URL is rebuilt on every pass, so a changed protocol or port takes effect on
                // the next run without rescheduling.
                this.midServerStatsUrl = MidServer.getInstance().getMidServerConfig().getProtocol()+"://127.0.0.1:"+ MidServer.getInstance()
                        .getMidServerConfig().getPort()+"/nginx_status";
                HttpClientInterface httpClient = new HttpConnection5(this.midServerStatsUrl);
                httpClient.setContext("probe");
                // Make the call
                try {
                    Response response = httpClient.Get("/nginx_status", "", new NVPair[]{});
                    if(response.getStatusCode() == 200){
                        String responseString = new String(response.getData());
                        Matcher matcher = Pattern.compile(MID_SERVER_HANDLED_REQ_REGEX).matcher(responseString);
                        // If the body does not match, the previous rate and status stay as they
                        // were.
                        if (matcher.find()) {
                            long reqPerMin = getReqPerMin(matcher, ClientStatsCollector.getInstance().getTcpAppLogRequestCount().longValue());
                          
                            MidServerStats.getInstance().setReqPerMin(reqPerMin);
                            MidServerStats.getInstance().setStatus(true);
                        }
                        log("MidServer stats: "+responseString );
                    }else{
                        MidServerStats.getInstance().setStatus(false);
                        log("Failed to get MidServer stats so making mid server as down. Status code: "+response.getStatusCode() );
                    }
                    log("Task completed successfully. Time : "+(System.currentTimeMillis() - currentTime)+" ms" );
                } catch (Exception exception) {
                    // Any request or parsing failure marks the mid server down for this cycle.
                    MidServerStats.getInstance().setStatus(false);
                    log("Request failed so making mid server as down. Time : "+(System.currentTimeMillis() - currentTime)+" ms", exception );
                }
               
                // Update the last run time
                lastRunTime = System.currentTimeMillis();
                log("Task ended. Time : "+(System.currentTimeMillis() - currentTime)+" ms" );
                // Wait for the specified interval before running the task again
                try {
                    // The interval is counted after the work, so runs are 60 s plus the request
                    // time apart.
                    Thread.sleep(TASK_INTERVAL);
                } catch (InterruptedException exception) {
                    // Catching the interrupt clears the thread's flag, so the resetMembers() call
                    // here is what ends the loop.
                    log("Task interrupted on sleep. Time : "+(System.currentTimeMillis() - currentTime)+" ms");
                    // Reset the state and exit
                    resetMembers();
                }
            } catch (Exception exception) {
                // Log unexpected exceptions
                log("Error in task", exception);
            } finally {
                // Update the last run time
                lastRunTime = System.currentTimeMillis();
            }
        }

        // Reset the state if the thread was interrupted
        if (Thread.currentThread().isInterrupted()) {
            resetMembers();
        }
    }

    // Method to get the no of request for per min
    private long getReqPerMin(Matcher matcher, long appLogReqCount) {

      long httpReqCount = Long.parseLong(matcher.group(3));
      log("Request Count [HTTP:"+httpReqCount+ "   APP LOG TCP:" +appLogReqCount);

      // The rate combines nginx HTTP requests with the TCP app-log requests counted by
      // ClientStatsCollector.
      long currentReqCount    = httpReqCount + appLogReqCount;
      long previousReqCount   = MidServerStats.getInstance().getLastReqCount(); // count stored on the previous run
      long reqPerMin          = 0L;
      if (previousReqCount < currentReqCount) {
        // TASK_INTERVAL converts to 1 minute, so this is the plain delta: previous 1500 and
        // current 1800 give 300. An interval under 60000 ms would make the divisor 0.
        reqPerMin = (currentReqCount - previousReqCount)
            / TimeUnit.MILLISECONDS.toMinutes(TASK_INTERVAL);
      } else {
        // count did not grow, so the current count is used as it is
        reqPerMin = (currentReqCount)
            / TimeUnit.MILLISECONDS.toMinutes(TASK_INTERVAL);
      }

      // The total is stored after use, so the next run measures from it.
      MidServerStats.getInstance().setLastReqCount(currentReqCount);
      return reqPerMin;
    }

    // Method to reset the state
    private void resetMembers() {
        isRunning = false;
        lastRunTime = 0;
    }

    // Check if the task is currently running
    public boolean isRunning() {
        return this.isRunning; // If the task is running, return true
    }

    private void log(String message) {
        log(message, null);
    }

    private void log(String message, Throwable throwable) {
        if (throwable == null) {
            MidServerInterface.logTask("[ MidServerStatsTask ] : " + message);
        } else {
            MidServerInterface.logTask("[ MidServerStatsTask ] : " + message, throwable);
        }
    }
}
