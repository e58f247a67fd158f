/*
 * Uploads under the immediate network config and, after a normal-type transfer, runs a failed-type
 * uploader at once on the same thread.
 */
package com.talrazo.probe.network.datacollection.uploader;

import com.talrazo.probe.network.file.uploader.config.FileUploaderConfig;

public class NetworkImmediateFileUploader extends NetworkFileUploader
{
    public NetworkImmediateFileUploader()
    {
        this(FileUploaderConfig.FileType.Normal);
    }

    private NetworkImmediateFileUploader(FileUploaderConfig.FileType fileType)
    {
        super(FileUploaderConfig.NETWORK_IMMEDIATE, fileType);
    }

    @Override
    protected void transferData()
    {
        super.transferData();

        // This check keeps the failed-type instance from starting another uploader.
        if (fileType != FileUploaderConfig.FileType.Normal)
            return;

        // Start Immediate Failed Files Uploader when Immediate Files Uploaded
        new NetworkImmediateFileUploader(FileUploaderConfig.FileType.Failed).run();
    }
}
