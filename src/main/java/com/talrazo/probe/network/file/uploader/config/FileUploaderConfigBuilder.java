/*
 * Collects file-uploader settings for one module through chained setters. Per-file-type settings
 * live in arrays indexed by FileType.ordinal(). Unprefixed public setters write the Normal slot
 * and the "failed" setters write the Failed slot, each through a private two-argument setter. The
 * fields are package-private, so any class in this package can read the gathered values directly.
 */
package com.talrazo.probe.network.file.uploader.config;

import com.talrazo.probe.network.file.uploader.config.FileUploaderConfig.FileType;

import java.util.Arrays;

class FileUploaderConfigBuilder {

    /**
     * Length of every per-type array, one slot per FileType constant, so adding a constant widens
     * all of them at once.
     */
    private static final int FILE_TYPE_COUNT = FileType.values().length;

    String module;
    String filePrefix;
    String logger;

    // 1.5 MB
    long maxZipFileSizeInBytes = 1572864L;
    /**
     * Indexed by FileType.ordinal(); a slot that is never set stays null here and in the other
     * object arrays.
     */
    String[] reportFolder = new String[FILE_TYPE_COUNT];
    String[] servletUrl = new String[FILE_TYPE_COUNT];
    String[] threadName = new String[FILE_TYPE_COUNT];
    /**
     * Unset boolean slots default to false, unlike lagQueueSupported, which the constructor fills
     * with true.
     */
    boolean[] parallelUploadingEnabled = new boolean[FILE_TYPE_COUNT];
    /**
     * Boxed Integer rather than int, so a slot that was never set reads as null instead of 0.
     */
    Integer[] parallelThreadCount = new Integer[FILE_TYPE_COUNT];
    boolean[] lagQueueSupported = new boolean[FILE_TYPE_COUNT];
    Integer[] fileUploaderSocketTimeOut = new Integer[FILE_TYPE_COUNT];

    /**
     * Private, so instances come only from builder(); lagQueueSupported starts true for every file
     * type and stays true unless a setter turns it off.
     */
    private FileUploaderConfigBuilder() {
        Arrays.fill(lagQueueSupported, true);
    }
    public static FileUploaderConfigBuilder builder() {
        return new FileUploaderConfigBuilder();
    }

    public FileUploaderConfigBuilder module(String module) {
        this.module = module;
        return this;
    }

    public FileUploaderConfigBuilder filePrefix(String filePrefix) {
        this.filePrefix = filePrefix;
        return this;
    }

    public FileUploaderConfigBuilder logger(String logger) {
        this.logger = logger;
        return this;
    }

    public FileUploaderConfigBuilder maxZipFileSizeInBytes(long maxZipFileSizeInBytes) {
        this.maxZipFileSizeInBytes = maxZipFileSizeInBytes;
        return this;
    }

    /**
     * Each private setter writes only the slot at the type's ordinal and returns this, so the
     * public wrappers can chain.
     */
    private FileUploaderConfigBuilder reportFolder(FileType fileType, String reportFolder) {
        this.reportFolder[fileType.ordinal()] = reportFolder;
        return this;
    }

    private FileUploaderConfigBuilder servletUrl(FileType fileType, String servletUrl) {
        this.servletUrl[fileType.ordinal()] = servletUrl;
        return this;
    }

    private FileUploaderConfigBuilder threadName(FileType fileType, String threadName) {
        this.threadName[fileType.ordinal()] = threadName;
        return this;
    }

    private FileUploaderConfigBuilder parallelUploadingEnabled(FileType fileType, boolean parallelUploadingEnabled) {
        this.parallelUploadingEnabled[fileType.ordinal()] = parallelUploadingEnabled;
        return this;
    }

    private FileUploaderConfigBuilder parallelThreadCount(FileType fileType, Integer parallelThreadCount) {
        this.parallelThreadCount[fileType.ordinal()] = parallelThreadCount;
        return this;
    }

    private FileUploaderConfigBuilder lagQueueSupported(FileType fileType, boolean lagQueueSupported) {
        this.lagQueueSupported[fileType.ordinal()] = lagQueueSupported;
        return this;
    }

    private FileUploaderConfigBuilder fileUploaderSocketTimeOut(FileType fileType, Integer fileUploaderSocketTimeOut) {
        this.fileUploaderSocketTimeOut[fileType.ordinal()] = fileUploaderSocketTimeOut;
        return this;
    }

    /**
     * There is no Failed counterpart for the report folder, so reportFolder[Failed] stays null
     * unless the private setter is called.
     */
    public FileUploaderConfigBuilder reportFolder(String reportFolder) {
        return reportFolder(FileType.Normal, reportFolder);
    }

    public FileUploaderConfigBuilder servletUrl(String servletUrl) {
        return servletUrl(FileType.Normal, servletUrl);
    }

    /**
     * Same array as servletUrl(String), but it writes the Failed slot, so the two URLs are kept
     * separately.
     */
    public FileUploaderConfigBuilder failedServletUrl(String failedServletUrl) {
        return servletUrl(FileType.Failed, failedServletUrl);
    }

    public FileUploaderConfigBuilder threadName(String threadName) {
        return threadName(FileType.Normal, threadName);
    }

    public FileUploaderConfigBuilder failedThreadName(String failedThreadName) {
        return threadName(FileType.Failed, failedThreadName);
    }

    public FileUploaderConfigBuilder parallelUploadingEnabled(boolean parallelUploadingEnabled) {
        return parallelUploadingEnabled(FileType.Normal, parallelUploadingEnabled);
    }

    public FileUploaderConfigBuilder failedParallelUploadingEnabled(boolean failedParallelUploadingEnabled) {
        return parallelUploadingEnabled(FileType.Failed, failedParallelUploadingEnabled);
    }

    public FileUploaderConfigBuilder parallelThreadCount(Integer parallelThreadCount) {
        return parallelThreadCount(FileType.Normal, parallelThreadCount);
    }

    public FileUploaderConfigBuilder failedParallelThreadCount(Integer failedParallelThreadCount) {
        return parallelThreadCount(FileType.Failed, failedParallelThreadCount);
    }

    public FileUploaderConfigBuilder lagQueueSupported(boolean lagQueueSupported) {
        return lagQueueSupported(FileType.Normal, lagQueueSupported);
    }

    /**
     * With this set to false, only the Failed slot changes and the Normal slot keeps its
     * constructor default of true.
     */
    public FileUploaderConfigBuilder failedLagQueueSupported(boolean failedLagQueueSupported) {
        return lagQueueSupported(FileType.Failed, failedLagQueueSupported);
    }

    /**
     * The parameter is named for the Normal type, and the value goes to
     * fileUploaderSocketTimeOut[Normal.ordinal()].
     */
    public FileUploaderConfigBuilder fileUploaderSocketTimeOut(Integer normalFileUploaderSocketTimeout) {
        return fileUploaderSocketTimeOut(FileType.Normal, normalFileUploaderSocketTimeout);
    }

    public FileUploaderConfigBuilder failedFileUploaderSocketTimeOut(Integer failedFileUploaderSocketTimeout) {
        return fileUploaderSocketTimeOut(FileType.Failed, failedFileUploaderSocketTimeout);
    }

}
