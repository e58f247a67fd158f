/*
 * Binds the shared FileUploader to the NETFLOW_UNIFIED_DC configuration, so the caller supplies
 * only the file type.
 */
package com.talrazo.probe.netflow.unified.uploader;

import com.talrazo.probe.network.file.uploader.FileUploader;
import com.talrazo.probe.network.file.uploader.config.FileUploaderConfig;

public class NetflowUnifiedDataFileUploader extends FileUploader
{
    public NetflowUnifiedDataFileUploader(FileUploaderConfig.FileType fileUploaderType)
    {
        super(FileUploaderConfig.NETFLOW_UNIFIED_DC, fileUploaderType);
    }
}
