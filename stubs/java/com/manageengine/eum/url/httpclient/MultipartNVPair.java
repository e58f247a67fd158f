// Stand-in for the agent core's MultipartNVPair (a file part of a multipart upload).
package com.manageengine.eum.url.httpclient;

import java.io.File;

public class MultipartNVPair {

	private final String partName;
	private final File file;

	public MultipartNVPair(String partName, File file) {
		this.partName = partName;
		this.file = file;
	}

	public String getPartName() {
		return partName;
	}

	public File getFile() {
		return file;
	}
}
