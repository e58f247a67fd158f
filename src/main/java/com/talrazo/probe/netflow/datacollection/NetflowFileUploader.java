/*
 * Binds the legacy uploader to the NETFLOW upload configuration, leaving only the file type for
 * callers to choose.
 */
package com.talrazo.probe.netflow.datacollection;

import com.talrazo.probe.network.file.uploader.OldFileUploader;
import com.talrazo.probe.network.file.uploader.config.FileUploaderConfig;

public class NetflowFileUploader extends OldFileUploader {
    public NetflowFileUploader(FileUploaderConfig.FileType fileType) {
        super(FileUploaderConfig.NETFLOW, fileType);
    }
}
