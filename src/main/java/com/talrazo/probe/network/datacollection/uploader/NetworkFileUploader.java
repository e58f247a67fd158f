/*
 * Uploads under the network config by default and adds the file type as a request header on top of
 * those OldFileUploader supplies.
 */
package com.talrazo.probe.network.datacollection.uploader;

import com.talrazo.probe.network.file.uploader.OldFileUploader;
import com.talrazo.probe.network.file.uploader.config.FileUploaderConfig;

import java.util.HashMap;
import java.util.Map;

public class NetworkFileUploader extends OldFileUploader
{
    public NetworkFileUploader(FileUploaderConfig.FileType fileType)
    {
        super(FileUploaderConfig.NETWORK, fileType);
    }

    public NetworkFileUploader(FileUploaderConfig fileUploaderConfig, FileUploaderConfig.FileType fileType)
    {
        super(fileUploaderConfig, fileType);
    }

    @Override
    public Map<String, String> getCustomHeaders()
    {
        // A new map is built on each call; the superclass headers are copied first so that a
        // "fileType" key among them is replaced by this one, since the later put wins.
        return new HashMap<String, String>()
        {
            {
                // NOTE: Make sure Call to Superclass is added before custom Header
                putAll(NetworkFileUploader.super.getCustomHeaders());
                put("fileType", getFileType().toString());
            }
        };
    }
}
