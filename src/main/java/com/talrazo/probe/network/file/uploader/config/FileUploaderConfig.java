/*
 * Defines one upload channel per enum constant. Each channel pairs builder-made settings (servlet
 * names, report folder, file-name prefix and logger) with the runtime queues that feed its
 * uploader threads. Every per-channel structure is an array indexed by FileType ordinal, so Normal
 * and Failed keep separate deques, counters, locks, schedulers and batch state, and the Failed
 * side is set up only when a failed servlet name is given. Collectors call makeZipFile to zip
 * their output and queue it, and uploader threads call getZipFileName, which serves the retry
 * deque first, then the main deque, then the lag deque of files far behind the latest collection.
 * Callers must report finished names through removeFromCurrentDcBatch, or a thread waiting for a
 * batch change keeps sleeping.
 */
package com.talrazo.probe.network.file.uploader.config;

import com.manageengine.eum.agent.commframework.ProbeUpdator;
import com.manageengine.eum.util.EUMLog;
import com.manageengine.eum.util.TimerUtil;
import com.manageengine.eum.util.Util;
import com.talrazo.probe.ciscoucs.util.CiscoUCSConstants;
import com.talrazo.probe.dhcp.util.DhcpConstants;
import com.talrazo.probe.fwa.util.FwaConstants;
import com.talrazo.probe.ipam.util.IPAMConstants;
import com.talrazo.probe.ipsla.util.IpslaConstants;
import com.talrazo.probe.ncm.util.NCMConstants;
import com.talrazo.probe.netflow.util.NetflowConstants;
import com.talrazo.probe.network.datacollection.NetUtils;
import com.talrazo.probe.network.datacollection.NetworkConstants;
import com.talrazo.probe.network.file.uploader.ServerFileUploaderConfig;
import com.talrazo.probe.network.startup.NetworkObjectHolder;
import com.talrazo.probe.storage.util.StorageConstants;
import com.talrazo.probe.wlc.util.WLanControllerConstants;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

public enum FileUploaderConfig {

    /**
     * Parallel uploading is on in the builder for both file types here, but
     * isParallelUploadingEnabled still lets the global and per-servlet settings override it.
     */
    NETWORK(
            FileUploaderConfigBuilder.builder()
                    .module("network")
                    .servletUrl("NetworkDataReceiver")
                    .failedServletUrl("NetworkFailedDataReceiver")
                    .reportFolder(NetworkConstants.NETWORK_REPORT_FOLDER)
                    .filePrefix("network-data")
                    .logger("NETWORK_UPLOAD")
                    .threadName("isNetworkNormalFileUploaderEnabled")
                    .failedThreadName("isNetworkFailedFileUploaderEnabled")
                    .parallelUploadingEnabled(true)
                    .failedParallelUploadingEnabled(true)
    ),

    /**
     * The same servlet name serves both file types, so forEachServlet applies its action to Normal
     * and Failed on this constant. The folder is a subfolder of NETWORK's, and its Failed folder
     * becomes that subfolder plus Failed.
     */
    NETWORK_IMMEDIATE(
            FileUploaderConfigBuilder.builder()
                    .module("network")
                    .servletUrl("NetworkImmediateDataReceiver")
                    .failedServletUrl("NetworkImmediateDataReceiver")
                    .reportFolder(NetworkConstants.NETWORK_REPORT_FOLDER + File.separator + "Immediate")
                    .filePrefix("network-data")
                    .logger("NETWORKIMMEDIATEUPLOAD")
                    .threadName("isNetworkImmediateFileUploaderEnabled")
                    .failedThreadName("isNetworkImmediateFileUploaderEnabled")
    ),

    /**
     * No failed servlet is given, so only the Normal side is set up and every Failed slot stays
     * null. The validateFile pattern for the prefix trap-data also accepts ALERT_TRAP names,
     * because its optional infix group matches _alert.
     */
    LOG_TRAP(
            FileUploaderConfigBuilder.builder()
                    .module("network")
                    .servletUrl("NetworkTrapReceiver")
                    .reportFolder(NetworkConstants.TRAP_REPORT_FOLDER_FILE_PATH)
                    .filePrefix("trap-data")
                    .logger("TRAP_UPLOAD")
    ),

    /**
     * Shares servlet and folder with LOG_TRAP; only the longer prefix tells its files apart.
     */
    ALERT_TRAP(
            FileUploaderConfigBuilder.builder()
                    .module("network")
                    .servletUrl("NetworkTrapReceiver")
                    .reportFolder(NetworkConstants.TRAP_REPORT_FOLDER_FILE_PATH)
                    .filePrefix("trap-data_alert")
                    .logger("TRAP_UPLOAD")
    ),

    UNSOLICITATED_TRAP(
            FileUploaderConfigBuilder.builder()
                    .module("network")
                    .servletUrl("NetworkTrapReceiver")
                    .reportFolder(NetworkConstants.UNSOLICITATED_TRAP_REPORT_FOLDER_FILE_PATH)
                    .filePrefix("unsol_trap")
                    .logger("TRAP_UPLOAD")
    ),

    /**
     * Uses the same prefix as NETWORK and IPSLA; the separate report folder is what keeps their
     * files apart on reload.
     */
    SERVER(
            FileUploaderConfigBuilder.builder()
                    .module("network")
                    .servletUrl("ServerDataReceiver")
                    .failedServletUrl("ServerFailedDataReceiver")
                    .reportFolder(NetworkConstants.SERVER_REPORT_FOLDER_FILE_PATH)
                    .filePrefix("network-data")
                    .logger("SERVER_UPLOAD")
    ),

    IPSLA(
            FileUploaderConfigBuilder.builder()
                    .module("network")
                    .servletUrl("IpslaDataReceiver")
                    .reportFolder(IpslaConstants.IPSLA_REPORT_FOLDER_FILE_PATH)
                    .filePrefix("network-data")
                    .logger("IPSLA_UPLOAD")
    ),

    NETFLOW(
            FileUploaderConfigBuilder.builder()
                    .module("netflow")
                    .servletUrl("NetflowDataReceiver")
                    .failedServletUrl("NetflowFailedDataReceiver")
                    .reportFolder(NetflowConstants.NETFLOW_REPORT_FOLDER)
                    .filePrefix("netflow-data")
                    .logger("NETFLOW_UPLOAD")
                    .threadName("isNetflowNormalFileUploaderEnabled")
                    .failedThreadName("isNetflowFailedFileUploaderEnabled")
    ),

    NETFLOW_METRICS(
            FileUploaderConfigBuilder.builder()
                    .module("netflow")
                    .servletUrl("postNetflowMetricsData")
                    .failedServletUrl("postNetflowFailedMetricsData")
                    .reportFolder(NetflowConstants.METRICS_REPORT_FOLDER_PATH)
                    .filePrefix("netflow_metrics")
                    .logger("NETFLOW_METRICS_UPLOAD")
                    .threadName("isNetflowMetricsFileUploaderEnabled")
                    .failedThreadName("isNetflowMetricsFailedFileUploaderEnabled")
    ),

    /**
     * Both lag flags are false, so lagZipFiles stays null here and isLaggedFile always returns
     * false, leaving every name on the retry or main deque.
     */
    NETFLOW_UNIFIED_DC(
            FileUploaderConfigBuilder.builder()
                    .module("netflow")
                    .servletUrl("NetflowUnifiedDataReceiver")
                    .failedServletUrl("NetflowFailedUnifiedDataReceiver")
                    .reportFolder(NetflowConstants.NETFLOW_REPORT_FOLDER + File.separator + "UnifiedData")
                    .filePrefix("netflow_unified_data")
                    .logger("NETFLOW_UNIFIED_DC_UPLOAD")
                    .threadName("isNetflowUnifiedDataFileUploaderEnabled")
                    .failedThreadName("isNetflowUnifiedDataFailedFileUploaderEnabled")
                    .lagQueueSupported(false)
                    .failedLagQueueSupported(false)
    ),

    NCM(
            FileUploaderConfigBuilder.builder()
                    .module("ncm")
                    .servletUrl("postNCMData")
                    .failedServletUrl("postNCMFailedData")
                    .reportFolder(NCMConstants.BACKUP_FILE_FOLDER_PATH)
                    .filePrefix("ncm_backup")
                    .logger("NCM_UPLOAD")
                    .threadName("isNcmFileUploaderEnabled")
                    .failedThreadName("isNcmFailedFileUploaderEnabled")
    ),

    IPAM(
            FileUploaderConfigBuilder.builder()
                    .module("ipam")
                    .servletUrl("postIPAMData")
                    .reportFolder(IPAMConstants.IPAM_DC_FILE_FOLDER)
                    .filePrefix("subnet_data")
                    .logger("IPAMUPLOAD")
    ),

    DHCP(
            FileUploaderConfigBuilder.builder()
                    .module("dhcp")
                    .servletUrl("postDHCPData")
                    .reportFolder(DhcpConstants.DHCP_DC_FILE_FOLDER)
                    .filePrefix("dhcp_data")
                    .logger("DHCPUPLOAD")
    ),

    WLC(
            FileUploaderConfigBuilder.builder()
                    .module("wlc")
                    .servletUrl("postWLCData")
                    .failedServletUrl("postFailedWLCData")
                    .reportFolder(WLanControllerConstants.WLC_DC_FILE_FOLDER)
                    .filePrefix("wlc_data")
                    .logger("WLCUPLOAD")
    ),

    /**
     * The builder timeout of 300 is only a floor, because getSocketTimeOut returns the larger of
     * it and the poller-wide value. Shares WLC's folder but uses its own prefix.
     */
    MONITOR_APS(
            FileUploaderConfigBuilder.builder()
                    .module("wlc")
                    .servletUrl("monitorAccessPoint")
                    .failedServletUrl("monitorAccessPoint")
                    .reportFolder(WLanControllerConstants.WLC_DC_FILE_FOLDER)
                    .filePrefix("monitor_accesspoint")
                    .fileUploaderSocketTimeOut(300)
                    .logger("WLCUPLOAD")
    ),

    AP(
            FileUploaderConfigBuilder.builder()
                    .module("ap")
                    .servletUrl("postAPData")
                    .failedServletUrl("postFailedAPData")
                    .reportFolder(WLanControllerConstants.AP_DC_FILE_FOLDER)
                    .filePrefix("ap_data")
                    .logger("APUPLOAD")
                    .parallelUploadingEnabled(true)
                    .failedParallelUploadingEnabled(true)
    ),

    /**
     * The folder comes from the eum.home system property, read once when the enum class is
     * initialized.
     */
    CISCOACI(
            FileUploaderConfigBuilder.builder()
                    .module("network")
                    .servletUrl("postCiscoACIData")
                    .reportFolder(System.getProperty("eum.home") + File.separator + "ciscoaci_report")
                    .filePrefix("ciscoaci_data")
                    .logger("CISCOACI_UPLOAD")
    ),

    /**
     * Both file types post to the same servlet, and the folder sits under the logs folder rather
     * than a report folder.
     */
    DISCOVERY_RESPONSE(
            FileUploaderConfigBuilder.builder()
                    .module("network")
                    .servletUrl("NetworkDiscovery")
                    .failedServletUrl("NetworkDiscovery")
                    .reportFolder(NetworkConstants.LOGS_FOLDER + File.separator + "discovery_report")
                    .filePrefix("discovery_response_data")
                    .logger("NETWORK")
    ),

    /**
     * As with MONITOR_APS, 120 only raises the poller-wide timeout and never lowers it.
     */
    NETWORK_DEVICE_STATUS_CHECK(
            FileUploaderConfigBuilder.builder()
                    .module("network")
                    .servletUrl("NetworkDeviceStatusCheck")
                    .failedServletUrl("NetworkDeviceStatusCheck")
                    .reportFolder(NetworkConstants.NETWORK_REPORT_FOLDER + File.separator + "statusCheck")
                    .filePrefix("network_device_status_check")
                    .logger("NETWORK")
                    .fileUploaderSocketTimeOut(120)
    ),

    /**
     * The prefix ends in an underscore, so makeZipFile adds a second one, and validateFile expects
     * names such as storage_monitoring__T.zip, with T being the 13-digit collection time.
     */
    STORAGE(
            FileUploaderConfigBuilder.builder()
                    .module("storage")
                    .servletUrl("StorageDataReceiver")
                    .failedServletUrl("StorageFailedDataReceiver")
                    .reportFolder(StorageConstants.STORAGE_REPORT_FOLDER_FILE_PATH)
                    .filePrefix("storage_monitoring_")
                    .logger("STORAGE_UPLOAD")
    ),

    STORAGE_DISCOVERY(
            FileUploaderConfigBuilder.builder()
                    .module("storage")
                    .servletUrl("StorageDiscoveryHandler")
                    .reportFolder(StorageConstants.STORAGE_REPORT_FOLDER_FILE_PATH + File.separator + "discovery")
                    .filePrefix("storage_discovery_")
                    .logger("STORAGE_UPLOAD")
    ),

    /**
     * Only the Normal thread name is set; with no failed servlet the Failed side is never created.
     */
    FWA(
            FileUploaderConfigBuilder.builder()
                    .module("fwa")
                    .servletUrl("receive_message_from_poller")
                    .reportFolder(FwaConstants.FWA_REPORT_FOLDER)
                    .filePrefix("fwa_dc")
                    .logger("FWA_UPLOAD")
                    .threadName("FWA_FILE_UPLOADER")
    ),

    CISCOUCS(
            FileUploaderConfigBuilder.builder()
                    .module("ciscoucs")
                    .servletUrl("CiscoUCSDataReceiver")
                    .failedServletUrl("CiscoUCSFailedDataReceiver")
                    .reportFolder(CiscoUCSConstants.CISCOUCS_REPORT_FOLDER_FILE_PATH)
                    .filePrefix("ciscoucs_monitoring_")
                    .logger("CISCOUCS_UPLOAD")
    ),

    CISCOUCS_DISCOVERY(
            FileUploaderConfigBuilder.builder()
                    .module("ciscoucs")
                    .servletUrl("CiscoUCSDiscoveryHandler")
                    .reportFolder(CiscoUCSConstants.CISCOUCS_REPORTS_DISCOVERY_FOLDER)
                    .filePrefix("ciscoucs_discovery_")
                    .logger("CISCOUCS_UPLOAD")
    )
    ;

    /**
     * Indexes every per-channel array by ordinal: Normal is slot 0 and is fed by makeZipFile, and
     * Failed is slot 1 and is fed by pushFailedFile. The Failed report folder is always the Normal
     * folder plus Failed. Adding a constant grows every array built in the constructor.
     */
    public enum FileType {
        Normal,
        Failed
    }

    /**
     * Holds this constant's settings, most of them arrays indexed like FileType; init writes the
     * Failed report folder back into it.
     */
    private final FileUploaderConfigBuilder builder;
    /**
     * One pool per file type, created lazily. It stays null until parallel uploading is found
     * enabled, and shutDownScheduler sets it back to null.
     */
    private final ScheduledThreadPoolExecutor[] scheduler;
    /**
     * Main queues of names: pushes go to the head and takes come from the tail, so names leave in
     * the order they arrived.
     */
    private final ConcurrentLinkedDeque<String>[] zipFiles;
    /**
     * Names re-queued through pushRetryFile; they are served before the main deque, in the same
     * head-in, tail-out order.
     */
    private final ConcurrentLinkedDeque<String>[] retryZipFiles;
    /**
     * Names judged too old by isLaggedFile. This deque exists only when the builder allows a lag
     * queue, and it is read with poll, which takes the most recently pushed entry first.
     */
    private final ConcurrentLinkedDeque<String>[] lagZipFiles;
    /**
     * Set while getZipFileAfterReBalancing moves lagged names out; it is only read to log a
     * message, and the zip lock is what actually excludes other threads.
     */
    private final boolean[] reBalancing;
    /**
     * Counts names across the retry, main and lag deques. It is raised on each push except lag
     * moves, lowered once per name handed out, and rebuilt from the real sizes by
     * ensureZipFileSize.
     */
    private final AtomicInteger[] zipFilesSize;
    /**
     * Serializes takes from the retry and main deques, so one thread's lag moves are not
     * interleaved with another thread's poll.
     */
    private final ReentrantLock[] zipLock;
    /**
     * Collection time of the most recent valid zip made by makeZipFile, shared by both file types;
     * 0 means none yet, which turns lag detection off.
     */
    private final AtomicLong lastDcTime = new AtomicLong(0);
    /**
     * Batch id whose names are currently being handed out, per file type; it starts at 0.
     */
    private final AtomicLong[] currentDcBatchId;
    /**
     * Names handed out that have not yet been reported finished through removeFromCurrentDcBatch.
     */
    private final Set<String>[] currentDcBatch;
    /**
     * Maps each name made by makeZipFile to its uniqueDcId. Names with no entry, such as those
     * reloaded from disk, count as batch 0.
     */
    private final ConcurrentHashMap<String, Long> zipFileVsDcBatchId = new ConcurrentHashMap<>();
    /**
     * Held by a thread waiting for the current batch to drain, so only one thread at a time can
     * switch the current batch id.
     */
    private final ReentrantLock[] currentDcBatchLock;

    /**
     * Field initializers run before this body, so lastDcTime is 0 while init reloads files from
     * disk and none of them is routed to the lag deque.
     */
    FileUploaderConfig(FileUploaderConfigBuilder builder) {
        this.builder = builder;
        int fileTypeCount = FileType.values().length;
        scheduler = new ScheduledThreadPoolExecutor[fileTypeCount];
        zipFiles = new ConcurrentLinkedDeque[fileTypeCount];
        retryZipFiles = new ConcurrentLinkedDeque[fileTypeCount];
        lagZipFiles = new ConcurrentLinkedDeque[fileTypeCount];
        reBalancing = new boolean[fileTypeCount];
        zipFilesSize = new AtomicInteger[fileTypeCount];
        zipLock = new ReentrantLock[fileTypeCount];
        currentDcBatchId = new AtomicLong[fileTypeCount];
        currentDcBatch = new Set[fileTypeCount];
        currentDcBatchLock = new ReentrantLock[fileTypeCount];
        // The Normal side is always set up; the Failed side only when the test below finds a
        // failed servlet name.
        init(FileType.Normal);

        // init failed servlet if required
        String failedServletUrl = builder.servletUrl[FileType.Failed.ordinal()];
        if (failedServletUrl != null && !failedServletUrl.isEmpty()) {
            init(FileType.Failed);
        }
    }

    private void init(FileType fileType) {
        int fileTypeInt = asInt(fileType);

        // Set Failed Folder Name
        if (fileType == FileType.Failed) {
            // The Failed folder is always derived from the Normal one, for example NETWORK's
            // folder plus Failed, and this replaces whatever the builder held in that slot.
            builder.reportFolder[fileTypeInt] = getReportFolder() + File.separator + "Failed";
        }

        // Init Zip Deque
        zipFiles[fileTypeInt] = new ConcurrentLinkedDeque<>();
        retryZipFiles[fileTypeInt] = new ConcurrentLinkedDeque<>();
        // Without lag support this slot stays null, which is why every lag access first checks
        // isLagQueueSupported.
        if (builder.lagQueueSupported[fileTypeInt]) {
            lagZipFiles[fileTypeInt] = new ConcurrentLinkedDeque<>();
        }
        zipFilesSize[fileTypeInt] = new AtomicInteger();
        zipLock[fileTypeInt] = new ReentrantLock();
        // Loading runs before the batch structures below exist. This works because pushFile
        // touches only the deques and the counter.
        loadZipFiles(fileType);

        // Init DC Batch
        currentDcBatchId[fileTypeInt] = new AtomicLong();
        // A concurrent key set lets uploader threads add and remove names without holding the
        // batch lock.
        currentDcBatch[fileTypeInt] = ConcurrentHashMap.newKeySet();
        currentDcBatchLock[fileTypeInt] = new ReentrantLock();
    }

    private static int asInt(FileType fileType){
        return fileType.ordinal();
    }

    public String getModule() {
        return builder.module;
    }

    public String getServletUrl() {
        return getServletUrl(FileType.Normal);
    }

    public String getFailedServletUrl() {
        return getServletUrl(FileType.Failed);
    }

    /**
     * Uses the same null-or-empty test the constructor uses, so true means the Failed deques and
     * locks were created.
     */
    public boolean isFailedServletExist(){
        String failedServletUrl = getFailedServletUrl();
        return failedServletUrl != null && !failedServletUrl.isEmpty();
    }

    public String getServletUrl(FileType fileType) {
        int fileTypeInt = asInt(fileType);
        return builder.servletUrl[fileTypeInt];
    }

    public String getReportFolder(FileType fileType) {
        int fileTypeInt = asInt(fileType);
        return builder.reportFolder[fileTypeInt];
    }

    public String getReportFolder() {
        return getReportFolder(FileType.Normal);
    }

    public String getFailedReportFolder() {
        return getReportFolder(FileType.Failed);
    }

    public String getFilePrefix() {
        return builder.filePrefix;
    }

    public String getLogger() {
        return builder.logger;
    }

    public String getThreadName(FileType fileType) {
        int fileTypeInt = asInt(fileType);
        return builder.threadName[fileTypeInt];
    }

    /**
     * A builder value can only raise the timeout: a builder value of 300 with a poller value of
     * 120 gives 300, while a poller value of 600 wins. Without a builder value the poller value is
     * used as is.
     */
    public int getSocketTimeOut(FileType fileType) {
        int fileTypeInt = asInt(fileType);
        Integer socketTimeOut = builder.fileUploaderSocketTimeOut[fileTypeInt];
        int pollerSocketTimeOut = getPollerFileUploaderSocketTimeOut(fileType);
        return socketTimeOut != null ? Math.max(socketTimeOut, pollerSocketTimeOut) : pollerSocketTimeOut;
    }

    /**
     * Reads NetworkObjectHolder fields on each call, so later changes there apply to the next
     * call.
     */
    public int getPollerFileUploaderSocketTimeOut(FileType fileType) {
        return fileType == FileType.Normal ? NetworkObjectHolder.fileUploaderSocketTimeout : NetworkObjectHolder.failedFileUploaderSocketTimeout;
    }

    public int getPollerFileUploaderMaxCount(FileType fileType) {
        return fileType == FileType.Normal ? NetworkObjectHolder.fileUploaderMaxCount : NetworkObjectHolder.failedFileUploaderMaxCount;
    }

    private boolean isLagQueueSupported(FileType fileType) {
        int fileTypeInt = asInt(fileType);
        return builder.lagQueueSupported[fileTypeInt];
    }

    /**
     * Creates the pool on first call only while parallel uploading is enabled. When it is disabled
     * this returns whatever the slot holds, which is null unless an earlier pool has not yet been
     * shut down by resetScheduler.
     */
    public ScheduledThreadPoolExecutor getScheduler(FileType fileType) {
        if(isParallelUploadingEnabled(fileType)) {
            loadScheduler(fileType);
        }
        int fileTypeInt = asInt(fileType);
        return scheduler[fileTypeInt];
    }

    /**
     * Builds a pool with the current thread count only if none exists; an existing pool keeps its
     * size until resetThreadCount changes it.
     */
    private void loadScheduler(FileType fileType) {
        int fileTypeInt = asInt(fileType);
        if (scheduler[fileTypeInt] == null) {
            int threadCount = getParallelThreadCount(fileType);
            scheduler[fileTypeInt] = new ScheduledThreadPoolExecutor(threadCount);
            log(fileType, "Scheduler created | corePoolSize : " + threadCount);
        }
    }

    /**
     * Three levels decide. The global switch can only disable; a non-null per-servlet Boolean then
     * decides outright; otherwise the builder flag must agree with the per-file-type setting. For
     * example, NETWORK with no servlet override uploads in parallel only if the global switch and
     * the Normal-type setting are both on.
     */
    public boolean isParallelUploadingEnabled(FileType fileType) {
        if(!ServerFileUploaderConfig.isParallelUploadingEnabledGlobally()){
            return false;
        }
        Boolean parallelUploadingEnabled = ServerFileUploaderConfig.isParallelUploadingEnabledForServlet(getServletUrl(fileType));
        if(parallelUploadingEnabled != null){
            return parallelUploadingEnabled;
        }
        int fileTypeInt = asInt(fileType);
        return builder.parallelUploadingEnabled[fileTypeInt]
                && ServerFileUploaderConfig.isParallelUploadingEnabledForServlet(fileType);
    }

    /**
     * Precedence is servlet override, then builder value, then the per-file-type default from
     * ServerFileUploaderConfig.
     */
    public int getParallelThreadCount(FileType fileType) {
        Integer parallelThreadCount = ServerFileUploaderConfig.getServletParallelThreadCount(getServletUrl(fileType));
        if(parallelThreadCount != null){
            return parallelThreadCount;
        }
        int fileTypeInt = asInt(fileType);
        if(builder.parallelThreadCount[fileTypeInt] != null){
            return builder.parallelThreadCount[fileTypeInt];
        }
        return ServerFileUploaderConfig.getParallelThreadCount(fileType);
    }

    /**
     * getScheduler may build the pool here. A pool created this way already has the current count,
     * so the size check that follows finds nothing to change.
     */
    private void resetThreadCount(FileType fileType) {
        ScheduledThreadPoolExecutor scheduler = getScheduler(fileType);
        if(!isParallelUploadingEnabled(fileType) || scheduler == null){
            return;
        }
        int threadCount = getParallelThreadCount(fileType);
        if(scheduler.getCorePoolSize() != threadCount) {
            log(fileType, "Resizing scheduler | oldCorePoolSize : " + scheduler.getCorePoolSize() + " | newCorePoolSize : " + threadCount);
            // On a live pool, a smaller core size lets surplus threads end once they fall idle,
            // and a larger one starts threads as queued work needs them.
            scheduler.setCorePoolSize(threadCount);
        }
    }

    public static void resetAllThreadCount(FileType fileType) {
        for (FileUploaderConfig fileUploaderConfig : FileUploaderConfig.values()) {
            fileUploaderConfig.resetThreadCount(fileType);
        }
    }

    public static void resetThreadCountForServlet(String servletUrl) {
        forEachServlet(servletUrl, FileUploaderConfig::resetThreadCount);
    }

    public static void resetSchedulerForServlet(String servletUrl) {
        forEachServlet(servletUrl, FileUploaderConfig::resetScheduler);
    }

    /**
     * Matches the name against each constant's Normal and Failed servlet, so a name shared by
     * several constants, like NetworkTrapReceiver, or used for both types, like
     * NetworkImmediateDataReceiver, applies the action to every match. A null name does nothing,
     * and a constant without a failed servlet never matches a non-empty name on Failed.
     */
    private static void forEachServlet(String servletUrl, BiConsumer<FileUploaderConfig, FileType> action){
        if(servletUrl == null){
            return;
        }
        for (FileUploaderConfig fileUploaderConfig : FileUploaderConfig.values()) {
            for(FileType fileType: FileType.values()) {
                if(servletUrl.equals(fileUploaderConfig.getServletUrl(fileType))){
                    action.accept(fileUploaderConfig, fileType);
                }
            }
        }
    }

    /**
     * Brings the pool in line with current settings. Enabling creates a pool if none exists,
     * disabling shuts it down and clears the slot, and an existing pool is not resized here.
     */
    public void resetScheduler(FileType fileType) {
        if(isParallelUploadingEnabled(fileType)) {
            loadScheduler(fileType);
        } else {
            shutDownScheduler(fileType);
        }
    }

    public static void resetAllSchedulers() {
        resetAllSchedulers(FileType.Normal);
        resetAllSchedulers(FileType.Failed);
    }

    public static void resetAllSchedulers(FileType fileType) {
        EUMLog.log("NETWORK", "Resetting All the " + fileType + " FileUploader schedulers ");
        for (FileUploaderConfig fileUploaderConfig : FileUploaderConfig.values()) {
            fileUploaderConfig.resetScheduler(fileType);
        }
    }

    /**
     * shutdown refuses new submissions without interrupting running tasks. Clearing the slot lets
     * loadScheduler build a fresh pool if parallel uploading is enabled again.
     */
    private void shutDownScheduler(FileType fileType) {
        int fileTypeInt = asInt(fileType);
        if (scheduler[fileTypeInt] != null) {
            log(fileType, "Shutting down scheduler | corePoolSize : " + scheduler[fileTypeInt].getCorePoolSize());
            scheduler[fileTypeInt].shutdown();
            scheduler[fileTypeInt] = null;
        }
    }

    private void shutdownSchedulers(){
        shutDownScheduler(FileType.Normal);
        shutDownScheduler(FileType.Failed);
    }

    public static void shutdownAllSchedulers() {
        EUMLog.log("NETWORK", "Shutting Down All the FileUploader schedulers ");
        for (FileUploaderConfig fileUploaderConfig : FileUploaderConfig.values()) {
            fileUploaderConfig.shutdownSchedulers();
        }
    }

    private void log(FileType fileType, String message){
        EUMLog.log(builder.logger, ("[FileUploaderConfig] : " + name() + " | " + fileType + " | " + message));
    }

    /**
     * Rebuilds the queue from zips left in the report folder. validateFile deletes invalid names,
     * and the rest are sorted by the time in their names and pushed oldest first, so the oldest
     * ends at the tail and is taken first. An exception is logged, and names already pushed stay
     * queued.
     */
    private void loadZipFiles(FileType fileType) {
        try {
            File[] filesList = NetUtils.filterFiles(getReportFolder(fileType), builder.filePrefix, "zip");
            Arrays.stream(filesList)
                    .filter(this::validateFile)
                    .map(File::getName)
                    .sorted(Comparator.comparingLong(this::getDcTimeFromFileName))
                    .forEach(zipFile -> pushFile(zipFile, fileType));
        } catch (Exception e) {
            EUMLog.log(builder.logger, "Exception in loadZipFiles for module : " + getModule() + ": " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Accepts the prefix, an optional infix starting with an underscore, an underscore, exactly 13
     * digits, then .zip, as in wlc_data_site1_T.zip where T has 13 digits. Any other name is also
     * deleted from disk, not just rejected.
     */
    public boolean validateFile(File file) {
        String fileName = file.getName();
        String regex = "^" + getFilePrefix() + "(?:_.+)?_(\\d{13})\\.zip$";
        if (fileName.matches(regex)) {
            return true;
        }
        EUMLog.log(builder.logger, "Deleting invalid file name : " + fileName + " | module : " + getModule() + "| result : " + file.delete());
        return false;
    }

    /**
     * Cuts the extension at the last dot and takes the token after the last underscore, so
     * wlc_data_site1_0000000000042.zip gives 42. A name with no dot, or with a non-numeric last
     * token, throws.
     */
    public long getDcTimeFromFileName(String fileName) {
        String[] fileNameSplit = fileName.substring(0, fileName.lastIndexOf('.')).split("_");
        return Long.parseLong(fileNameSplit[fileNameSplit.length - 1]);
    }

    public boolean isZipFilesExist(FileType fileType) {
        return !getRetryZipFileDeQueue(fileType).isEmpty()
                || !getZipFileDeQueue(fileType).isEmpty()
                || (isLagQueueSupported(fileType) && !getLaggedZipFileDeQueue(fileType).isEmpty());
    }

    /**
     * Overwrites the counter with the summed deque sizes, for example 2 retry, 5 main and 1 lagged
     * gives 8. Pushes or takes during the sum can leave it off until the next call.
     */
    public void ensureZipFileSize(FileType fileType) {
        int retryFiles = getRetryZipFileDeQueue(fileType).size();
        int fileSize = getZipFileDeQueue(fileType).size();
        int laggedFileSize = isLagQueueSupported(fileType) ? getLaggedZipFileDeQueue(fileType).size() : 0;
        int size = retryFiles + fileSize + laggedFileSize;
        getZipFileSize(fileType).set(size);
    }

    public AtomicInteger getZipFileSize(FileType fileType) {
        return zipFilesSize[asInt(fileType)];
    }

    private void incrementZipFileSize(FileType fileType) {
        getZipFileSize(fileType).incrementAndGet();
    }

    private void decrementZipFileSize(FileType fileType) {
        getZipFileSize(fileType).decrementAndGet();
    }

    private void pushFile(String zipFileName) {
        pushFile(zipFileName, FileType.Normal);
    }

    public void pushFailedFile(String failedZipFileName) {
        pushFile(failedZipFileName, FileType.Failed);
    }

    /**
     * The counter is raised before the push, so a reader may briefly see one more name than is
     * queued. The target deque is chosen by lag age, so a name already older than the lag duration
     * goes straight to the lag deque.
     */
    private void pushFile(String zipFileName, FileType fileType) {
        incrementZipFileSize(fileType);
        getZipFileDeQueueByFileName(fileType, zipFileName).push(zipFileName);
    }

    /**
     * Retry names skip the lag test here; they are tested when taken through
     * getUnLaggedZipFileName.
     */
    public void pushRetryFile(String zipFileName, FileType fileType){
        incrementZipFileSize(fileType);
        getRetryZipFileDeQueue(fileType).push(zipFileName);
    }

    /**
     * Serves the retry deque, then the main deque, and takes a lagged name only when both others
     * yield nothing. Whenever a name is returned, the bookkeeping in finally has already counted
     * it and placed it in the current batch.
     */
    public String getZipFileName(FileType fileType) {
        String zipFileName = null;
        boolean laggedFile = false;
        try {
            if (!getRetryZipFileDeQueue(fileType).isEmpty()) {
                zipFileName = getUnLaggedZipFileName(getRetryZipFileDeQueue(fileType), fileType);
            }
            if (zipFileName == null && !getZipFileDeQueue(fileType).isEmpty()) {
                zipFileName = getUnLaggedZipFileName(getZipFileDeQueue(fileType), fileType);
            }
            if (zipFileName == null && isLagQueueSupported(fileType) && !getLaggedZipFileDeQueue(fileType).isEmpty()) {
                zipFileName = getLaggedZipFileDeQueue(fileType).poll();
                laggedFile = true;
            }
        } finally {
            if (zipFileName != null) {
                // One decrement per handed-out name matches the single increment made when it was
                // pushed.
                decrementZipFileSize(fileType);
                long dcBatchId = getDcBatchId(zipFileName);
                // Outside the lag deque, batch mode can make this thread wait. With current batch
                // 7 still holding a.zip and b.zip, a name from batch 8 blocks here until both are
                // removed, and then 8 becomes current.
                if (!laggedFile && ServerFileUploaderConfig.isDcBatchUploadEnabled(fileType, getServletUrl(fileType))
                        && !isCurrentDcBatch(dcBatchId, fileType)) {
                    waitUntilCurrentDcBatchCompletion(dcBatchId, fileType);
                }
                // Every handed-out name joins the current batch set, lagged or not, so the caller
                // must remove it when done for later batch switches to proceed.
                addToCurrentDcBatch(zipFileName, fileType);
            }
        }
        return zipFileName;
    }

    /**
     * Takes the tail name under the zip lock. A name that has fallen behind moves to the lag
     * deque, and the scan continues. The reBalancing check only logs, since the lock acquired next
     * is what makes this thread wait.
     */
    private String getUnLaggedZipFileName(ConcurrentLinkedDeque<String> zipFiles, FileType fileType) {
        try {
            if(isReBalancing(fileType)){
                EUMLog.log(builder.logger,"Waiting till reBalancing completion");
            }
            getZipLock(fileType).lock();
            String zipFileName = zipFiles.pollLast();
            if (zipFileName == null || !isLaggedFile(zipFileName, fileType)) {
                return zipFileName;
            }
            pushLaggedFile(zipFileName, fileType);
            return getZipFileAfterReBalancing(zipFiles, fileType);
        } finally {
            getZipLock(fileType).unlock();
        }
    }

    /**
     * Runs while the caller holds the zip lock. It keeps pulling from the tail and moving lagged
     * names until one is within the lag window, returning null if the deque empties. The flag is
     * cleared in finally, so an exception does not leave it set.
     */
    private String getZipFileAfterReBalancing(ConcurrentLinkedDeque<String> zipFiles, FileType fileType) {
        try {
            setReBalancing(true, fileType);
            EUMLog.log(builder.logger, "ReBalancing ZipFiles");
            while (!zipFiles.isEmpty()) {
                String zipFileName = zipFiles.removeLast();
                if (!isLaggedFile(zipFileName, fileType)) {
                    return zipFileName;
                }
                pushLaggedFile(zipFileName, fileType);
            }
            return null;
        } finally {
            setReBalancing(false, fileType);
        }
    }

    private boolean isReBalancing(FileType fileType) {
        int fileTypeInt = asInt(fileType);
        return reBalancing[fileTypeInt];
    }

    private void setReBalancing(boolean reBalancing, FileType fileType) {
        int fileTypeInt = asInt(fileType);
        this.reBalancing[fileTypeInt] = reBalancing;
    }

    /**
     * Checks once a second while another batch still has names in flight, and stops when the set
     * empties or another thread has already switched to this id. The id is set before unlocking,
     * so threads queued on the lock with the same id pass straight through the loop. Sleeping with
     * the lock held makes every other thread that needs a switch wait behind this one.
     */
    private void waitUntilCurrentDcBatchCompletion(long dcBatchId, FileType fileType) {
        try {
            lockCurrentDcBatchQueue(fileType);
            EUMLog.log(builder.logger, "Waiting for current DC Batch Completion : " + dcBatchId);
            while (!isCurrentDcBatch(dcBatchId, fileType) && !getCurrentDcBatch(fileType).isEmpty()) {
                TimerUtil.sleep(1000L);
            }
        } finally {
            if (!isCurrentDcBatch(dcBatchId, fileType)) {
                setCurrentDcBatchId(dcBatchId, fileType);
            }
            unlockCurrentDcBatchQueue(fileType);
        }
    }

    private boolean isCurrentDcBatch(long dcBatchId, FileType fileType) {
        return getCurrentDcBatchId(fileType).get() == dcBatchId;
    }

    private void setCurrentDcBatchId(long dcBatchId, FileType fileType) {
        getCurrentDcBatchId(fileType).set(dcBatchId);
    }

    private AtomicLong getCurrentDcBatchId(FileType fileType) {
        int fileTypeInt = asInt(fileType);
        return currentDcBatchId[fileTypeInt];
    }

    private long getDcBatchId(String zipFileName) {
        return zipFileVsDcBatchId.getOrDefault(zipFileName, 0L);
    }

    private void addToCurrentDcBatch(String zipFileName, FileType fileType) {
        getCurrentDcBatch(fileType).add(zipFileName);
    }

    /**
     * Must be called once an upload of the name ends; until the set is empty, a thread waiting to
     * switch batches keeps sleeping.
     */
    public void removeFromCurrentDcBatch(String zipFileName, FileType fileType) {
        getCurrentDcBatch(fileType).remove(zipFileName);
    }

    /**
     * Entries are only dropped here; a name taken again after its mapping is gone counts as batch
     * 0.
     */
    public void removeDcBatchIdMapping(String zipFileName) {
        zipFileVsDcBatchId.remove(zipFileName);
    }

    private Set<String> getCurrentDcBatch(FileType fileType) {
        int fileTypeInt = asInt(fileType);
        return currentDcBatch[fileTypeInt];
    }

    private void lockCurrentDcBatchQueue(FileType fileType) {
        getCurrentDcBatchLock(fileType).lock();
    }

    private void unlockCurrentDcBatchQueue(FileType fileType) {
        getCurrentDcBatchLock(fileType).unlock();
    }

    private ReentrantLock getCurrentDcBatchLock(FileType fileType) {
        int fileTypeInt = asInt(fileType);
        return currentDcBatchLock[fileTypeInt];
    }

    private ReentrantLock getZipLock(FileType fileType) {
        int fileTypeInt = asInt(fileType);
        return zipLock[fileTypeInt];
    }

    /**
     * Routing by lag age applies only to pushFile; retry names go straight to the retry deque.
     */
    private ConcurrentLinkedDeque<String> getZipFileDeQueueByFileName(FileType fileType, String zipFileName) {
        return isLaggedFile(zipFileName, fileType) ? getLaggedZipFileDeQueue(fileType) : getZipFileDeQueue(fileType);
    }

    private ConcurrentLinkedDeque<String> getZipFileDeQueue(FileType fileType) {
        int fileTypeInt = asInt(fileType);
        return zipFiles[fileTypeInt];
    }

    public ConcurrentLinkedDeque<String> getRetryZipFileDeQueue(FileType fileType) {
        int fileTypeInt = asInt(fileType);
        return retryZipFiles[fileTypeInt];
    }

    private ConcurrentLinkedDeque<String> getLaggedZipFileDeQueue(FileType fileType) {
        int fileTypeInt = asInt(fileType);
        return lagZipFiles[fileTypeInt];
    }

    public boolean makeZipFile(String fileName, long collectionTime, long uniqueDcId, String dcLogger, String logPrefix) {
        return makeZipFile(fileName, null, collectionTime, uniqueDcId, dcLogger, logPrefix);
    }

    /**
     * Wraps the single path in a mutable list, so one path and many paths share the same zip and
     * delete steps.
     */
    public boolean makeZipFile(String fileName, String infix, long collectionTime, long uniqueDcId, String dcLogger, String logPrefix) {
        ArrayList<String> fileNames = new ArrayList<String>() {{
            add(fileName);
        }};
        return makeZipFile(fileNames, infix, collectionTime, uniqueDcId, dcLogger, logPrefix);
    }

    public boolean makeZipFile(ArrayList<String> fileNames, long collectionTime, long uniqueDcId, String dcLogger, String logPrefix) {
        return makeZipFile(fileNames, null, collectionTime, uniqueDcId, dcLogger, logPrefix);
    }

    /**
     * Zips the files into the Normal report folder as prefix_[infix_]collectionTime.zip, so prefix
     * ap_data, infix site1 and time T give ap_data_site1_T.zip. Only a valid zip is mapped to
     * uniqueDcId, queued for the Normal uploader and made lastDcTime, and only then is the result
     * true. Names reload after a restart only if T has 13 digits. The source files are deleted in
     * finally whether zipping succeeded, failed or threw.
     */
    public boolean makeZipFile(ArrayList<String> fileNames, String infix, long collectionTime, long uniqueDcId, String dcLogger, String logPrefix) {
        try {
            // The separator is appended once here, so the delete log in finally carries it too.
            logPrefix += " : ";
            boolean infixExist = infix != null && !infix.isEmpty();
            String zipFileName;
            if (infixExist) {
                zipFileName = getFilePrefix() + "_" + infix + "_" + collectionTime + ".zip";
            } else {
                zipFileName = getFilePrefix() + "_" + collectionTime + ".zip";
            }
            String zipFilePath = getReportFolder() + File.separator + zipFileName;
            File zipFile = new File(zipFilePath);
            // The existing zip is kept as is and false is returned; the source files are still
            // deleted in finally.
            if (zipFile.exists()) {
                EUMLog.log(dcLogger, logPrefix + "Zip File already exists. Deleting it : " + zipFilePath);
                return false;
            }
            boolean zipFlag = Util.createZipFile(fileNames, zipFilePath);
            EUMLog.log(dcLogger, logPrefix + "Going to create ZipFile : " + zipFilePath);
            if (!zipFlag) {
                EUMLog.log(dcLogger, logPrefix + "Error in Zip File Creation : " + zipFilePath);
                return false;
            }
            zipFile = new File(zipFilePath);
            long zipFileSize = zipFile.length();
            // The size is checked first, so an oversized zip is rejected without being opened; any
            // rejected zip is deleted next.
            boolean isValidZipFile = (zipFileSize <= builder.maxZipFileSizeInBytes) && Util.isValidZipFile(zipFile);
            if (!isValidZipFile) {
                EUMLog.log(dcLogger, logPrefix + "Zip File is Invalid. Removing it : " + zipFilePath + " | Size : " + zipFileSize);
                ProbeUpdator.deleteIfFileExists(zipFilePath);
            } else {
                EUMLog.log(dcLogger, logPrefix + "Zip File Created Successfully. Going to push to file Uploader queue");
                // The mapping is stored before the push, so an uploader that takes the name at
                // once already sees its batch id.
                zipFileVsDcBatchId.put(zipFileName, uniqueDcId);
                pushFile(zipFileName);
                // The newest zip made, not the largest time, sets lastDcTime, so an older
                // collection zipped late moves it back.
                setLastDcTime(collectionTime);
            }
            return isValidZipFile;
        } catch (Exception e) {
            EUMLog.log(dcLogger, "Exception in makeZipFile : " + e.getMessage());
            e.printStackTrace();
            return false;
        } finally {
            deleteDcFiles(fileNames, dcLogger, logPrefix);
        }
    }

    /**
     * Failures are logged and swallowed, because an exception thrown from makeZipFile's finally
     * would replace the result it already chose.
     */
    private void deleteDcFiles(ArrayList<String> fileNames, String dcLogger, String logPrefix) {
        try {
            String fileNamesStr = fileNames.stream().map(fileName -> new File(fileName).getName()).collect(Collectors.joining(","));
            EUMLog.log(dcLogger, logPrefix + "Going to delete Files : " + fileNamesStr);
            fileNames.forEach(ProbeUpdator::deleteIfFileExists);
        } catch (Exception e) {
            EUMLog.log(dcLogger, "Exception in deleteDcFiles : " + e.getMessage());
            e.printStackTrace();
        }
    }

    private void setLastDcTime(long lastDcTime) {
        if (this.lastDcTime.get() != lastDcTime) {
            this.lastDcTime.set(lastDcTime);
        }
    }

    /**
     * Leaves the counter alone; within this class it only moves names already counted from another
     * deque.
     */
    public void pushLaggedFile(String zipFileName, FileType fileType) {
        getLaggedZipFileDeQueue(fileType).push(zipFileName);
    }

    /**
     * A name lags when lastDcTime minus its own time exceeds the servlet's lag duration, in the
     * units of the file-name time. With lastDcTime 10000, file time 4000 and duration 5000, the
     * difference of 6000 lags, while a difference of exactly 5000 does not. Returns false without
     * lag support or before any zip has been made.
     */
    public boolean isLaggedFile(String fileName, FileType fileType) {
        if (isLagQueueSupported(fileType) && lastDcTime.get() != 0) {
            long timeDiff = lastDcTime.get() - getDcTimeFromFileName(fileName);
            return timeDiff > ServerFileUploaderConfig.getLagDuration(getServletUrl(fileType));
        }
        return false;
    }
}
