/*
 * Binds the shared network file uploader to the SERVER upload configuration, so callers choose
 * only the file type.
 */
package com.talrazo.probe.server.datacollection;

import com.talrazo.probe.network.datacollection.uploader.NetworkFileUploader;
import com.talrazo.probe.network.file.uploader.config.FileUploaderConfig;

public class ServerFileUploader extends NetworkFileUploader {

	public ServerFileUploader(FileUploaderConfig.FileType fileType) {
		super(FileUploaderConfig.SERVER, fileType);
	}
}
