/*
 * A file uploader bound to the discovery-response upload config. The file type given, Normal or
 * Failed, is passed through to FileUploader.
 */
package com.talrazo.probe.network.discovery;

import com.talrazo.probe.network.file.uploader.FileUploader;
import com.talrazo.probe.network.file.uploader.config.FileUploaderConfig;

public class DiscoveryResponseUploader extends FileUploader{
	public DiscoveryResponseUploader(FileUploaderConfig.FileType fileType) {
		super(FileUploaderConfig.DISCOVERY_RESPONSE, fileType);
	}
}
