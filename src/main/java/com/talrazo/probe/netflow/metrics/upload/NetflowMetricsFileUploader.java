package com.talrazo.probe.netflow.metrics.upload;

import com.talrazo.probe.network.file.uploader.FileUploader;
import com.talrazo.probe.network.file.uploader.config.FileUploaderConfig;

/* Uploader service for Netflow metrics files of the given upload type (normal or failed).
 */
public class NetflowMetricsFileUploader extends FileUploader {

    /**
     * The upload category is always NETFLOW_METRICS; only the file type varies between instances.
     */
    public NetflowMetricsFileUploader(FileUploaderConfig.FileType uploadType) {
        super(FileUploaderConfig.NETFLOW_METRICS, uploadType);
    }
}
