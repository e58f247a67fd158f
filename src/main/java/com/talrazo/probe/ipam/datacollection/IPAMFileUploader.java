/*
 * Sets up a FileUploader for IPAM, using the IPAM config and the Normal file type, and logs its
 * creation.
 */
package com.talrazo.probe.ipam.datacollection;

import com.talrazo.probe.network.file.uploader.FileUploader;
import com.talrazo.probe.network.file.uploader.config.FileUploaderConfig;

public class IPAMFileUploader extends FileUploader {

	public IPAMFileUploader() {
		super(FileUploaderConfig.IPAM, FileUploaderConfig.FileType.Normal);
		log("IPAMFileUploader initiated.");
	}
}
