/*
 * Behaves like FileUploader in every way, except that isOldUrl reports true to the base HTTP
 * client.
 */
package com.talrazo.probe.network.file.uploader;

import com.talrazo.probe.network.file.uploader.config.FileUploaderConfig;

@Deprecated
public class OldFileUploader extends FileUploader {

    public OldFileUploader(FileUploaderConfig config, FileUploaderConfig.FileType fileType) {
        super(config, fileType);
    }

    @Override
    protected boolean isOldUrl() {
        return true;
    }

}
