/*
 * Binds the shared FileUploader to the CISCOUCS uploader config, leaving only the file type to the
 * caller.
 */
package com.talrazo.probe.ciscoucs.datacollection;

import com.talrazo.probe.network.file.uploader.FileUploader;
import com.talrazo.probe.network.file.uploader.config.FileUploaderConfig;

public class CiscoUCSMonitoringFileUploader extends FileUploader {

	public CiscoUCSMonitoringFileUploader(FileUploaderConfig.FileType fileType) {
		super(FileUploaderConfig.CISCOUCS, fileType);
	}
}
