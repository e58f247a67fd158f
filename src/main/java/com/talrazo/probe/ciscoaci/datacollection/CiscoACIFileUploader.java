/*
 * Binds the generic file uploader to the CISCOACI target, with the caller choosing the file type.
 */
package com.talrazo.probe.ciscoaci.datacollection;

import com.talrazo.probe.network.file.uploader.FileUploader;
import com.talrazo.probe.network.file.uploader.config.FileUploaderConfig;

public class CiscoACIFileUploader extends FileUploader {

    public CiscoACIFileUploader(FileUploaderConfig.FileType uploadType) {
        super(FileUploaderConfig.CISCOACI, uploadType);
    }
}
