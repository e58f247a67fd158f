/*
 * Binds the generic FileUploader to the STORAGE upload config; callers choose only the file type.
 */
package com.talrazo.probe.storage.datacollection;

import com.talrazo.probe.network.file.uploader.FileUploader;
import com.talrazo.probe.network.file.uploader.config.FileUploaderConfig;

public class StorageMonitoringFileUploader extends FileUploader {

	public StorageMonitoringFileUploader(FileUploaderConfig.FileType fileType) {
		super(FileUploaderConfig.STORAGE, fileType);
	}
}
