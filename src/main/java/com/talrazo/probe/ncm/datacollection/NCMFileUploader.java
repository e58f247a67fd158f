/*
 * Uploader bound to the NCM file-uploader config that wraps the base class's pre-request and final
 * hooks with thread-check log lines, so each upload's start and end appear in the thread log.
 */
package com.talrazo.probe.ncm.datacollection;

import com.talrazo.probe.network.file.uploader.FileUploader;
import com.talrazo.probe.network.file.uploader.config.FileUploaderConfig;

public class NCMFileUploader extends FileUploader {
    public NCMFileUploader(FileUploaderConfig.FileType uploadType) {
        super(FileUploaderConfig.NCM,uploadType);
    }

    @Override
    public void doBeforeInvokingUrl(String zipFile) {
        OpmThreadDumpCollector.printThreadCheckLog("NCM FileUploader begins");
        super.doBeforeInvokingUrl(zipFile);
    }

    @Override
    public void doFinally() {
        OpmThreadDumpCollector.printThreadCheckLog("NCM FileUploader ends");
        super.doFinally();
    }
}
