/*
 * Adds upload-log lines marking the start of a FileUploader upload, with the zip file name, and
 * its end. Each hook then delegates to the FileUploader implementation, so its behaviour is
 * unchanged.
 */
package com.talrazo.probe.dhcp.dc;

import com.talrazo.probe.dhcp.util.DhcpLogger;
import com.talrazo.probe.network.file.uploader.FileUploader;
import com.talrazo.probe.network.file.uploader.config.FileUploaderConfig;

public class DhcpFileUploader extends FileUploader {
    private String logText = "[DhcpFileUploader] : ";
    public DhcpFileUploader(FileUploaderConfig config, FileUploaderConfig.FileType fileType) {
        super(config, fileType);
    }

    @Override
    public void doBeforeInvokingUrl(String zipFile) {
        DhcpLogger.uploadLog(logText + "FileUploader begins for fileName : " + zipFile);
        super.doBeforeInvokingUrl(zipFile);
    }

    @Override
    public void doFinally() {
        DhcpLogger.uploadLog(logText + "FileUploader ends");
        super.doFinally();
    }
}
