/*
 * File uploader bound to the network-device-status-check upload config, with the file type chosen
 * by the caller.
 */
package com.talrazo.probe.network.datacollection;

import com.talrazo.probe.network.file.uploader.FileUploader;
import com.talrazo.probe.network.file.uploader.config.FileUploaderConfig;

public class NetworkDeviceStatusCheckUploader extends FileUploader
{
    public NetworkDeviceStatusCheckUploader ( FileUploaderConfig.FileType fileType )
    {
        super(FileUploaderConfig.NETWORK_DEVICE_STATUS_CHECK, fileType);
    }
}
