package com.talrazo.probe.ipsla.datacollection;

import com.talrazo.probe.network.file.uploader.OldFileUploader;
import com.talrazo.probe.network.file.uploader.config.FileUploaderConfig;

/**
 * File uploader for the IPSLA data files.
 */
public class IpslaFileUploader extends OldFileUploader {

    /**
     * Constructor of Ipsla uploader. Initialize the super class with the type constants
     */
    public IpslaFileUploader() {
        // Registers this uploader for IPSLA files of the normal type; upload behaviour comes from
        // OldFileUploader.
        super(FileUploaderConfig.IPSLA, FileUploaderConfig.FileType.Normal);
    }
}
