/*
 * Wraps the shared file-upload cycle with timing and diagnostic logging for FWA data, and tags
 * each upload with a messageType of FWA_DC_DATA. transferData runs the base cycle between begin
 * and end log lines. The three handler overrides each log a file's outcome and then delegate to
 * the base method of the same name, so whatever the base class does with the file is left
 * unchanged. No state is kept beyond a fixed log prefix, so one instance can serve repeated
 * cycles.
 */
package com.talrazo.probe.fwa.datacollection;

import com.manageengine.eum.url.httpclient.Response;
import com.talrazo.probe.fwa.util.FwaLogger;
import com.talrazo.probe.network.file.uploader.FileUploader;
import com.talrazo.probe.network.file.uploader.config.FileUploaderConfig;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * FWA-specific file uploader that extends the base FileUploader.
 * Adds detailed upload logging around the base upload cycle.
 */
public class FwaFileUploader extends FileUploader {

    private final String logText = "[FwaFileUploader] : ";

    /**
     * Always uses the FWA uploader config with the caller's file type; FwaController creates one
     * instance with FileType.Normal.
     */
    public FwaFileUploader(FileUploaderConfig.FileType toUpload) {
        super(FileUploaderConfig.FWA, toUpload);
    }

    @Override
    public Map<String, String> getCustomParams() {
        // A new single-entry map is built on every call, so a caller that changes it does not
        // affect later uploads.
        Map<String, String> map = new HashMap<>();
        map.put("messageType", "FWA_DC_DATA");
        return map;
    }

    @Override
    protected void transferData() {
        // The start time is taken before any logging, so the reported total covers the whole
        // cycle, including these log writes.
        long startTime = System.currentTimeMillis();
        FwaLogger.uploadLog(logText + "========== FileUploader cycle begins ==========");
        FwaLogger.uploadLog(logText + "Cycle start timestamp: " + startTime);
        FwaLogger.uploadLog(logText + "Checking if zip files exist...");
        FwaLogger.uploadLog(logText + "HTTP Connection Pool Monitor:");
        FwaLogger.uploadLog(logText + "  - If 3+ uploads hang, likely connection pool exhaustion");
        FwaLogger.uploadLog(logText + "  - Look for long delays to find bottleneck");
        
        // The end lines and the elapsed time sit in a finally block, so they are logged even when
        // the base cycle throws, and the exception still propagates to the caller.
        try {
            super.transferData();
        } finally {
            long endTime = System.currentTimeMillis();
            FwaLogger.uploadLog(logText + "========== FileUploader cycle ends ==========");
            FwaLogger.uploadLog(logText + "Cycle end timestamp: " + endTime);
            FwaLogger.uploadLog(logText + "Total cycle time: " + (endTime - startTime) + "ms");
            // Example: a start of 1000 and an end of 62000 give 61000 ms, which is over the limit
            // and logs the warning. Exactly 60000 ms does not.
            if ((endTime - startTime) > 60000) {
                FwaLogger.uploadLog(logText + "⚠️ CYCLE TOOK > 60 SECONDS - Investigate connection pool or server bottleneck");
            }
        }
    }
    
    @Override
    public void doFinally() {
        long finallyTime = System.currentTimeMillis();
        FwaLogger.uploadLog(logText + "Upload process finalized at: " + finallyTime);
        // The finalize timestamp is logged before the base doFinally runs, not after it.
        super.doFinally();
    }

    @Override
    protected void handleSuccess(Response response, String s) {
        // A null response skips only the detail lines; the base handler is still called below.
        if(response != null) {
            long responseTime = response.getResponseTime();
            FwaLogger.uploadLog(logText + "--- FILE UPLOAD SUCCESS ---");
            FwaLogger.uploadLog(logText + "Response Code: " + response.getStatusCode());
            FwaLogger.uploadLog(logText + "Response Time: " + responseTime + "ms");
            // The division by 1000.0 keeps the fraction, so 7250 ms is logged as 7.25s. A time of
            // exactly 5000 ms is not flagged.
            if(responseTime > 5000) {
                FwaLogger.uploadLog(logText + "⚠️ SLOW: Server took " + responseTime + "ms (" + (responseTime/1000.0) + "s) to respond");
            }
            FwaLogger.uploadLog(logText + "File: " + new File(s).getName());
            // This status text is fixed. The code actually received is the one logged a few lines
            // above.
            FwaLogger.uploadLog(logText + "Status: HTTP 200 - File accepted by server");
        }
        super.handleSuccess(response, s);
        // This line is reached only when the base handler returns without throwing.
        FwaLogger.uploadLog(logText + "Deleting file: " + s);
    }

    @Override
    protected void handleNormalFileFailure(Response response, String s) {
        // A null response is reported as status 0. The chain below tests exact codes before the
        // 4xx and 5xx ranges: 503 gets "Service Unavailable", 502 falls to "Server Error", and a
        // code such as 302 matches nothing, so it stays UNKNOWN.
        int statusCode = (response != null) ? response.getStatusCode() : 0;
        String errorMsg = "UNKNOWN";
        // A timeout marker is set only for 0, 408, 504 and 613; for every other code the header
        // line gets nothing appended.
        String timeoutIndicator = "";
        
        // Detect timeout and specific HTTP error codes
        if(statusCode == 0) {
            errorMsg = "Connection Error or Timeout";
            timeoutIndicator = " ⏱️ TIMEOUT/CONNECTION FAILURE";
        } else if(statusCode == 408) {
            errorMsg = "Request Timeout - Server processing took too long";
            timeoutIndicator = " ⏱️ HTTP 408 TIMEOUT";
        } else if(statusCode == 504) {
            errorMsg = "Gateway Timeout";
            timeoutIndicator = " ⏱️ HTTP 504 GATEWAY TIMEOUT";
        } else if(statusCode == 613) {
            errorMsg = "Custom Error - Likely Server Timeout or Connection Reset";
            timeoutIndicator = " ⏱️ CODE 613 - PROBABLE TIMEOUT";
        } else if(statusCode == 400) {
            errorMsg = "Bad Request - Invalid file format or parameters";
        } else if(statusCode == 403) {
            errorMsg = "Forbidden - Authentication/Authorization failed";
        } else if(statusCode == 404) {
            errorMsg = "Not Found - Server endpoint not available";
        } else if(statusCode == 500) {
            errorMsg = "Internal Server Error";
        } else if(statusCode == 503) {
            errorMsg = "Service Unavailable";
        } else if(statusCode >= 400 && statusCode < 500) {
            errorMsg = "Client Error";
        } else if(statusCode >= 500) {
            errorMsg = "Server Error";
        }
        
        FwaLogger.uploadLog(logText + "--- FILE UPLOAD FAILED ---" + timeoutIndicator);
        FwaLogger.uploadLog(logText + "File: " + new File(s).getName());
        FwaLogger.uploadLog(logText + "Response Code: " + statusCode + " (" + errorMsg + ")");
        FwaLogger.uploadLog(logText + "Reason: File upload to server was not successful");
        
        // Log response time if available
        if(response != null && response.getResponseTime() > 0) {
            long responseTime = response.getResponseTime();
            FwaLogger.uploadLog(logText + "Response Time: " + responseTime + "ms");
            
            // A very fast server error suggests the connection pool rather than the server
            if(responseTime < 100 && statusCode >= 500) {
                FwaLogger.uploadLog(logText + "⚠️ ALERT: Very fast error response (" + responseTime + "ms) after long wait");
                FwaLogger.uploadLog(logText + "         Probable cause: HTTP Connection pool exhaustion at file #3+");
                FwaLogger.uploadLog(logText + "         Solution: Check HTTP connection pool size settings");
            }
        }
        
        FwaLogger.uploadLog(logText + "Action: File will be added to retry queue for next upload attempt");
        FwaLogger.uploadLog(logText + "Recommendation: Check server endpoint reachability and response time");
        // The base failure handling runs after all the diagnostics have been written.
        super.handleNormalFileFailure(response, s);
    }

    @Override
    protected void handleFailedFileFailure(Response response, String s) {
        // As in the normal-failure path, a null response is logged as status 0.
        int statusCode = (response != null) ? response.getStatusCode() : 0;
        FwaLogger.uploadLog(logText + "--- FAILED FILE UPLOAD ATTEMPT ---");
        FwaLogger.uploadLog(logText + "File: " + new File(s).getName());
        FwaLogger.uploadLog(logText + "Response Code: " + statusCode);
        FwaLogger.uploadLog(logText + "Note: This file was already in Failed queue and failed again");
        
        // Only 400 gets the delete message. This branch writes log text only; what happens to the
        // file is left to the base handler.
        if(statusCode == 400) {
            FwaLogger.uploadLog(logText + "Action: Response code is 400 - Deleting file (invalid format)");
        } else {
            FwaLogger.uploadLog(logText + "Action: File will be retried again");
        }
        super.handleFailedFileFailure(response, s);
    }
}
