/*
 * Uploads the zip files queued in a FileUploaderConfig for one file type to a servlet, overriding
 * hooks of FileUploaderHttpClient. transferData runs the upload loop either on the calling thread
 * or as several scheduler tasks. Each loop pulls file names from the shared config queue until the
 * queue empties, a count limit is reached, the thread is interrupted or the upload mode changes.
 * Before each request, a shared cooldown lock and a sliding-window throttle gate every upload
 * thread. handleResponse deletes files that uploaded, routes failures by file type, and collects
 * retry names that are pushed back to the config when the run ends.
 */
package com.talrazo.probe.network.file.uploader;

import com.manageengine.eum.agent.commframework.ProbeUpdator;
import com.manageengine.eum.network.util.NetworkPluginHeartBeat;
import com.manageengine.eum.url.httpclient.Response;
import com.manageengine.eum.util.EUMLog;
import com.manageengine.eum.util.TimerUtil;
import com.manageengine.eum.util.Util;
import com.talrazo.probe.netflow.http.HttpMethod;
import com.talrazo.probe.network.datacollection.NetUtils;
import com.talrazo.probe.network.datacollection.NetworkConstants;
import com.talrazo.probe.network.file.uploader.config.FileUploaderConfig;
import com.talrazo.probe.network.file.uploader.http.FileUploaderHttpClient;
import com.talrazo.probe.network.startup.NetworkObjectHolder;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONObject;

public class FileUploader extends FileUploaderHttpClient {

    protected final FileUploaderConfig config;
    protected final FileUploaderConfig.FileType fileType;

    /**
     * Names of files to upload again. The list is synchronized because parallel upload threads add
     * to it; addRetryFilesToConfigQueue drains it at the end of each transferData run.
     */
    private final List<String> retryZipFiles = Collections.synchronizedList(new LinkedList<>());
    /**
     * Counts upload attempts in the current run across all threads, failures included.
     * transferData resets it and canUpload compares it with the poller max count.
     */
    private final AtomicInteger fileUploadedCount = new AtomicInteger(0);

    /**
     * True only while one thread sleeps in coolDownUploader holding fileUploaderCoolDownLock.
     * Other threads that see it block on that lock until the sleep ends.
     */
    private volatile boolean fileUploaderCoolingDown = false;
    private final ReentrantLock fileUploaderCoolDownLock = new ReentrantLock();

    /**
     * Start times of requests inside the current throttle window, oldest first. It is read and
     * changed only while throttleLock is held.
     */
    private final LinkedList<Long> requestQueue = new LinkedList<>();
    private final ReentrantLock throttleLock = new ReentrantLock();
    private volatile boolean throttleReached = false;

    /**
     * The upload mode and thread count taken when the run starts. isUploadConfigChanged compares
     * them with the live config so a changed setting ends the run.
     */
    private volatile boolean parallelUpload = false;
    private volatile int parallelThreadCount = 0;

    public FileUploader(FileUploaderConfig config, FileUploaderConfig.FileType fileType) {
        super(config.getModule(), config.getServletUrl(fileType), HttpMethod.FILE);

        this.config = config;
        this.fileType = fileType;
    }

    @Override
    protected boolean isOldUrl() {
        return false;
    }

    @Override
    public void doBeforeInvokingUrl(String zipFile) {
        String zipFileName = new File(zipFile).getName();
        // The lagged check only feeds the log line here.
        boolean isLaggedFile = config.isLaggedFile(zipFileName, fileType);

        log("File To Upload : " + zipFile + " | lagged : " + isLaggedFile);
    }

    @Override
    public Map<String, String> getCustomHeaders() {
        // Sent on every request, so the server sees the queue size as it stands at that upload.
        return Collections.singletonMap("filesRemaining", String.valueOf(config.getZipFileSize(fileType)));
    }

    /**
     * Uploads the pending zip files, either serially or with parallel upload threads,
     * then requeues the files marked for retry
     */
    @Override
    protected void transferData() {
        try {
            if (!config.isZipFilesExist(fileType)) {
                // The finally block still runs on this early return, so retries are requeued and
                // the heartbeat is refreshed.
                return;
            }

            long start = System.currentTimeMillis();
            // Reset here so the max upload count limits each run rather than the uploader's
            // lifetime.
            fileUploadedCount.set(0);

            config.ensureZipFileSize(fileType);

            parallelUpload = config.isParallelUploadingEnabled(fileType);

            if (parallelUpload) {
                parallelThreadCount = config.getParallelThreadCount(fileType);

                log("Parallel File Uploading Started with thread count : " + parallelThreadCount);

                ArrayList<Future<?>> scheduledFutures = new ArrayList<>(parallelThreadCount);
                // Every task runs its own upload loop, and all of them draw from the same config
                // queue.
                for (int i = 0; i < parallelThreadCount; i++) {
                    scheduledFutures.add(scheduleUploadThread());
                }

                // Blocks this thread until every task is done, replacing finished tasks while
                // files remain.
                waitUntilParallelUploadCompletion(scheduledFutures);
            } else {
                log("Serial File Uploading Started");
                upload();
            }

            log("Total time taken " + (System.currentTimeMillis() - start));
        } catch (Throwable th) {
            log("Exception in transferData", th);
        } finally {
            // Placed in finally so retry names collected before an exception are still queued for
            // the next run.
            addRetryFilesToConfigQueue();
            doFinally();
        }
    }

    private void addRetryFilesToConfigQueue() {
        if (retryZipFiles.isEmpty()) {
            return;
        }

        log("Adding retry zipFiles to FileUploaderConfig Queue count : " + retryZipFiles.size());
        // Sorting by the data-collection time read from each file name requeues older files first.
        // Lagged files go to the lagged queue and the rest go to the retry queue.
        retryZipFiles.stream()
                .sorted(Comparator.comparingLong(config::getDcTimeFromFileName))
                .forEach(zipFileName -> {
                    if (config.isLaggedFile(zipFileName, fileType)) {
                        config.pushLaggedFile(zipFileName, fileType);
                    } else {
                        config.pushRetryFile(zipFileName, fileType);
                    }
                });
        retryZipFiles.clear();
    }

    /**
     * Submits the @See `FileUploader#upload` method to ExecutorService
     *
     * @return Future
     */
    private Future<?> scheduleUploadThread() {
        return config.getScheduler(fileType).submit(this::upload);
    }

    /**
     * File Uploading method which invokes the file upload servlet with DC file.
     * <p>
     * Runs in a `while` loop until
     * - Thread is interrupted
     * - Upload config changes
     * - No more file available for upload
     * - Reached poller max upload count
     */
    private void upload() {
        // Read once per loop, so a changed limit takes effect on the next loop.
        int maxCount = config.getPollerFileUploaderMaxCount(fileType);

        while (canUpload(maxCount)) {
            String zipFileName = config.getZipFileName(fileType);
            if (zipFileName == null) {
                log("ZipFileName is null. So stopping the current upload thread");
                break;
            }

            // Order matters: first wait out any cooldown, then take a throttle slot, which records
            // this request's time.
            waitIfFileUploaderCoolingDown();
            checkForThrottle();

            String zipFile = config.getReportFolder(fileType) + File.separator + zipFileName;

            invoke(zipFile);

            fileUploadedCount.incrementAndGet();
        }
    }

    // A maxCount of 0 means no upload count limit
    private boolean canUpload(int maxCount) {
        // The count check happens before each upload. With parallel threads it reads a counter
        // that all of them share.
        return !Thread.currentThread().isInterrupted()
                && config.isZipFilesExist(fileType)
                && (maxCount == 0 || fileUploadedCount.get() <= maxCount)
                && !isUploadConfigChanged();
    }

    private boolean isUploadConfigChanged() {
        // Compares the mode snapshot with the live config; it is called from every upload loop and
        // from the waiting loop.
        boolean uploadTypeChanged = parallelUpload != config.isParallelUploadingEnabled(fileType);
        if (uploadTypeChanged) {
            log("Upload Type changed : " + (parallelUpload ? "Parallel -> Serial" : "Serial -> Parallel")
                    + ". So ending the current upload run.");

            return true;
        }

        int currentThreadCount = config.getParallelThreadCount(fileType);
        // A changed thread count only ends the run in parallel mode.
        boolean threadCountChanged = parallelUpload && parallelThreadCount != currentThreadCount;
        if (threadCountChanged) {
            log("Parallel Thread count changed : " + parallelThreadCount + " -> " + currentThreadCount
                    + ". So ending the current upload run.");

            return true;
        }

        return false;
    }

    private void waitIfFileUploaderCoolingDown() {
        if (!fileUploaderCoolingDown) {
            return;
        }

        try {
            log("Waiting till file uploader cooldown");
            // The cooling thread holds this lock while it sleeps, so lock() blocks until the
            // cooldown is over. The lock is released at once because only the wait is needed.
            fileUploaderCoolDownLock.lock();
        } finally {
            fileUploaderCoolDownLock.unlock();
        }
    }

    private void checkForThrottle() {
        try {
            if (throttleReached) {
                log("Waiting till throttle unlock");
            }

            // Serializes all threads. A thread sleeping for the throttle keeps the lock, so the
            // others queue behind it; throttleReached only drives the log line above.
            throttleLock.lock();

            long throttleDuration = ServerFileUploaderConfig.getServletThrottleDuration(config.getServletUrl(fileType));
            long currentTimeMillis = System.currentTimeMillis();
            long windowStart = currentTimeMillis - throttleDuration;

            // Drops timestamps older than the window start.
            while (!requestQueue.isEmpty() && requestQueue.peek() < windowStart) {
                requestQueue.pop();
            }

            Long oldestRequestTime = requestQueue.peek();
            if (oldestRequestTime != null) {
                // For example, with threshold 10 and duration 60000 ms, if 9 requests remain and
                // the oldest is 50000 ms old, then 9 + 1 >= 10. The sleep is 60000 - 50000 =
                // 10000, plus 5000 gives 15000, capped at 60000, so it is 15000 ms. With an empty
                // queue there is never a wait.
                if (requestQueue.size() + 1 >= ServerFileUploaderConfig.getServletThrottleThreshold(config.getServletUrl(fileType))) {
                    throttleReached = true;

                    long sleepTime = throttleDuration - (currentTimeMillis - oldestRequestTime);
                    sleepTime = Math.min(sleepTime + 5000, throttleDuration);
                    log("Throttle limit reached waiting for " + TimeUnit.MILLISECONDS.toSeconds(sleepTime) + " seconds");

                    TimerUtil.sleep(sleepTime);

                    throttleReached = false;
                }
            }

            // Takes a fresh time after any sleep, so the request counts from when it is actually
            // let through.
            requestQueue.offer(System.currentTimeMillis());
        } finally {
            throttleLock.unlock();
        }
    }

    /**
     * Waits till all file upload threads have completed their upload
     *
     * @param scheduledFutures scheduled upload threads
     */
    private void waitUntilParallelUploadCompletion(ArrayList<Future<?>> scheduledFutures) {
        if (scheduledFutures.isEmpty()) {
            return;
        }

        log("Waiting for all file upload thread to complete");
        while (true) {
            // Polls once a second until no task is running.
            boolean anyRunning = scheduledFutures.stream().anyMatch(future -> !future.isDone());
            if (!anyRunning) {
                log("All File upload threads completed");
                break;
            }

            // Tasks are replaced only while the config is unchanged. After a change, the running
            // tasks end on their own checks and transferData returns.
            if (!isUploadConfigChanged()) {
                replaceCompletedThreads(scheduledFutures);
            }

            TimerUtil.sleep(1000);
        }
    }

    /**
     * Checks for completed upload threads and replaces them with new threads
     *
     * @param scheduledFutures scheduled upload threads
     */
    private void replaceCompletedThreads(ArrayList<Future<?>> scheduledFutures) {
        // With no files left, finished tasks are not replaced and the rest drain.
        if (!config.isZipFilesExist(fileType)) {
            return;
        }

        for (int i = 0; i < scheduledFutures.size(); i++) {
            Future<?> future = scheduledFutures.get(i);
            if (future.isDone()) {
                log("Replacing completed threads");

                scheduledFutures.set(i, scheduleUploadThread());
            }
        }
    }

    /**
     * Performs file deletion/handling `failed` cases
     *
     * @param response server servlet response
     * @param zipFile  file responsible for the response
     * @param thr      Throwable
     */
    @Override
    protected void handleResponse(Response response, String zipFile, Throwable thr) {
        // A server-sent config updates the throttle duration and threshold that checkForThrottle
        // reads by servlet URL.
        String fileUploaderConfigStr = response != null ? response.getHeader("file_uploader_config") : null;
        if (fileUploaderConfigStr != null && !fileUploaderConfigStr.isEmpty()) {
            ServerFileUploaderConfig.setFileUploaderConfig(fileUploaderConfigStr);
        }

        // The file leaves the current batch whether the upload succeeded or failed.
        config.removeFromCurrentDcBatch(new File(zipFile).getName(), fileType);

        if (isSuccess(response, thr)) {
            log("File Upload Success. Response code : " + response.getStatusCode());
            log("Response Time : " + response.getResponseTime() + "ms");

            handleSuccess0(response, zipFile);
        } else {
            log("File Upload failed. Response code : " + (response != null ? response.getStatusCode() : "NULL"));
            if (isExceptionOrError(thr)) {
                log("Exception in file Uploading", thr);
            }
            if (response != null) {
                log("Response Time : " + response.getResponseTime() + "ms");
            }

            handleFailure(response, zipFile);
        }

        log("Remaining Files Count : " + config.getZipFileSize(fileType));

        // A separate try, so a malformed global config header is only logged and the outcome
        // handling above stands.
        try {
            String networkGlobalConfig = response != null ? response.getHeader("network.global.config") : null;
            if (networkGlobalConfig != null && !networkGlobalConfig.isEmpty()) {
                log("GlobalConfig received in DC Response : " + networkGlobalConfig);

                JSONObject newGlobalConfigJson = new JSONObject(networkGlobalConfig);
                if (!newGlobalConfigJson.isEmpty()) {
                    NetUtils.changeNetworkModuleConfFile(NetUtils.jsonToMap(newGlobalConfigJson), NetworkConstants.GLOBAL_CONFIG_CONF_FILE_PATH);
                }
            }
        } catch (Exception e) {
            log("Exception while fetching and parsing globalConfig: ", e);
        }
    }

    private void handleSuccess0(Response response, String zipFile) {
        log("Deleting file : " + zipFile);
        // The local file is deleted and its batch id mapping dropped before the subclass hook
        // runs.
        ProbeUpdator.deleteIfFileExists(zipFile);
        config.removeDcBatchIdMapping(new File(zipFile).getName());

        handleSuccess(response, zipFile);
    }

    protected void handleSuccess(Response response, String zipFile) {
    }

    /**
     * Calls the corresponding handler method based on {@link FileUploaderConfig.FileType}
     *
     * @param response Response
     * @param zipFile  String
     */
    private void handleFailure(Response response, String zipFile) {
        // Other file types take no failure action in this class.
        switch (fileType) {
            case Normal:
                handleNormalFileFailure0(response, zipFile);
                break;
            case Failed:
                handleFailedFileFailure0(response, zipFile);
                break;
            default:
                break;
        }
    }

    /**
     * Moves file to failed folder
     * - Pushes the file to the failed file queue
     * <p>
     * If the failed servlet is not configured then the file is added to the retry queue and the uploader cools down
     *
     * @param response Response
     * @param zipFile  String
     */
    private void handleNormalFileFailure0(Response response, String zipFile) {
        File uploadedFile = new File(zipFile);

        if (config.isFailedServletExist()) {
            try {
                log("Moving file to failed folder");
                NetUtils.moveFile(uploadedFile, config.getFailedReportFolder());
                log("Pushing the file to Failed File Uploader queue");
                config.pushFailedFile(uploadedFile.getName());
            } catch (Exception e) {
                log("Exception while moving file to failed folder zipFile : " + zipFile, e);
                // A failed move leaves the file in place and queues it for retry under the same
                // type.
                addFileToRetryQueue(uploadedFile);
            }
        } else {
            log("Failed File uploader not configured");
            addFileToRetryQueue(uploadedFile);
            // Without a failed servlet, this thread sleeps through the cooldown while the other
            // upload threads block before their next request.
            coolDownUploader();
        }

        handleNormalFileFailure(response, zipFile);
    }

    protected void handleNormalFileFailure(Response response, String zipFile) {
    }

    /**
     * Checks for `400` response and deletes the file if so
     * `coolDownUploader` called for every failed response
     *
     * @param response Response
     * @param zipFile  String
     */
    private void handleFailedFileFailure0(Response response, String zipFile) {
        // A 400 response drops the file instead of retrying it. Every failure of this type still
        // triggers the cooldown below.
        if (response != null && response.getStatusCode() == 400) {
            log("Response is 400. So deleting the file " + zipFile);
            ProbeUpdator.deleteIfFileExists(zipFile);
        } else {
            addFileToRetryQueue(new File(zipFile));
        }

        coolDownUploader();

        handleFailedFileFailure(response, zipFile);
    }

    protected void handleFailedFileFailure(Response response, String zipFile) {
    }

    /**
     * Cools down the file uploader for `NetworkObjectHolder.failedFileUploaderCoolDown` seconds
     */
    private void coolDownUploader() {
        // A quick exit without taking the lock when another thread is already cooling down. The
        // flag is checked again under the lock because it may have changed while waiting.
        if (fileUploaderCoolingDown) {
            return;
        }

        try {
            fileUploaderCoolDownLock.lock();

            if (fileUploaderCoolingDown) {
                return;
            }

            log("File uploader cooling down");
            fileUploaderCoolingDown = true;
            TimerUtil.sleep(TimeUnit.SECONDS.toMillis(NetworkObjectHolder.failedFileUploaderCoolDown));
        } finally {
            // Runs on every exit from the try, including the early return, so the flag is cleared
            // and the lock released.
            fileUploaderCoolingDown = false;
            fileUploaderCoolDownLock.unlock();
        }
    }

    /**
     * Adds a valid zip file to the retry list
     *
     * @param uploadedFile uploaded File
     */
    private void addFileToRetryQueue(File uploadedFile) {
        // Files that fail the zip check are not queued for retry.
        if (Util.isValidZipFile(uploadedFile)) {
            log("Adding the file to Retry queue");
            retryZipFiles.add(uploadedFile.getName());
        }
    }

    @Override
    public void doFinally() {
        if (config.getThreadName(fileType) != null) {
            // Refreshes the heartbeat time for this uploader's thread name after each run.
            NetworkPluginHeartBeat.setNetworkThreadTime(config.getThreadName(fileType), System.currentTimeMillis());
        }
    }

    @Override
    protected String getContext() {
        return config.toString() + "_" + fileType.toString() + "@" + Integer.toHexString(hashCode());
    }

    @Override
    protected Integer getSocketTimeout() {
        return config.getSocketTimeOut(fileType);
    }

    @Override
    protected Integer getMaxConnectionsPerRoute() {
        // In parallel mode, connections per route match the thread count; null leaves the choice
        // to the base client.
        return parallelUpload ? parallelThreadCount : null;
    }

    public FileUploaderConfig getConfig() {
        return config;
    }

    public FileUploaderConfig.FileType getFileType() {
        return fileType;
    }

    protected void log(String message) {
        EUMLog.log(config.getLogger(), "[" + fileType + "] " + message);
    }

    protected void log(String message, Throwable th) {
        // Logs the message with the exception text, then prints the stack trace to standard error.
        log(message + " : " + th.getMessage());
        th.printStackTrace();
    }

}
