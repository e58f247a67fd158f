/*
 * Scheduled upload task that wraps each run of the parent uploader with a start log line and an
 * end log line, tagged by its config.
 */
package com.talrazo.probe.wlc.dc;

import com.talrazo.probe.network.file.uploader.FileUploader;
import com.talrazo.probe.network.file.uploader.config.FileUploaderConfig;

public class WLCFileUploader extends FileUploader{

    private final String logText;
    
    public WLCFileUploader(FileUploaderConfig uploaderConfig, FileUploaderConfig.FileType uploadType) {
        super(uploaderConfig, uploadType);
        // Compares by identity against the AP constant, so only AP configs log as APFileUploader;
        // every other config, MONITOR_APS included, logs as WLCFileUploader.
        logText = (uploaderConfig == FileUploaderConfig.AP) ? "[APFileUploader] : " : "[WLCFileUploader] : ";
    }

    @Override
    public void doBeforeInvokingUrl(String fileName) {
        log(logText + "FileUploader begins for fileName : "+fileName);
        super.doBeforeInvokingUrl(fileName);
    }

    @Override
    public void doFinally(){
        log(logText + "FileUploader ends");
        super.doFinally();
    }
    
}
