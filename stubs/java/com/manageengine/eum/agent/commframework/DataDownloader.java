// Stand-in for the agent core's DataDownloader: downloads a file of a given type from the central server
// (GET /poller/download?type=..), verifies its SHA-256 "checksum" reply header, and unzips it under <eum.home>.
package com.manageengine.eum.agent.commframework;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import com.manageengine.eum.url.httpclient.Response;
import com.manageengine.eum.util.EUMLog;
import com.manageengine.eum.util.Util;

public class DataDownloader implements Runnable {

	protected final String type;
	protected final boolean extract;
	protected final String relDestPath;
	protected long maxDownloadTimeInSeconds = 1800;
	protected boolean fileDownloaded;
	protected boolean validCheckSum;
	protected boolean unzipCompleted;
	protected File downloadedFile;

	public DataDownloader(String type, boolean extract) {
		this(type, extract, 1, "");
	}

	/** relDestPath: folder under <eum.home> that receives the (extracted) file. */
	public DataDownloader(String type, boolean extract, int n, String relDestPath) {
		this.type = type;
		this.extract = extract;
		this.relDestPath = relDestPath == null ? "" : relDestPath;
	}

	public void setMaxDownloadTimeInSeconds(long seconds) {
		maxDownloadTimeInSeconds = seconds;
	}

	protected File getDestination() {
		return new File(System.getProperty("eum.home", "."), relDestPath);
	}

	public void run() {
		try {
			com.manageengine.eum.poller.datacenter.DataCenterHttpConnection conn = new com.manageengine.eum.poller.datacenter.DataCenterHttpConnection(
					com.manageengine.eum.poller.datacenter.DataCenterHttpConnection.DataCenter.PLUS_POLLER, ServerCommunicationService.DOWNLOAD_PATH);
			conn.setContext("DataDownloader-" + type);
			conn.setSOTimeOut((int) Math.min(Integer.MAX_VALUE, maxDownloadTimeInSeconds));
			Response rsp;
			try {
				rsp = conn.Get(ServerCommunicationService.DOWNLOAD_PATH, ServerCommunicationService.query(Collections.singletonMap("type", type)),
						ServerCommunicationService.headers("text/plain"));
			} finally {
				conn.shutdown("DataDownloader-" + type);
			}
			if (rsp.getStatusCode() != 200) {
				EUMLog.log("stdout", "[DataDownloader] " + type + " download answered " + rsp.getStatusCode());
				return;
			}
			File temp = new File(System.getProperty("eum.home", "."), "temp" + File.separator + type + ".zip");
			temp.getParentFile().mkdirs();
			Files.write(temp.toPath(), rsp.getData());
			downloadedFile = temp;
			fileDownloaded = true;
			StringBuilder sha = new StringBuilder();
			for (byte b : MessageDigest.getInstance("SHA-256").digest(rsp.getData())) {
				sha.append(String.format("%02x", b));
			}
			String expected = rsp.getHeader("checksum");
			validCheckSum = expected != null && expected.trim().equalsIgnoreCase(sha.toString());
			EUMLog.log("stdout", "[DataDownloader] " + type + " downloaded " + rsp.getData().length + " bytes, checksum valid : " + validCheckSum);
			if (!validCheckSum) {
				return;
			}
			File dest = getDestination();
			dest.mkdirs();
			if (extract) {
				unzip(temp, dest);
				unzipCompleted = true;
				ProbeUpdator.deleteIfFileExists(temp.getPath());
			} else {
				downloadedFile = new File(dest, temp.getName());
				Files.move(temp.toPath(), downloadedFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
		} catch (Exception e) {
			EUMLog.log("stdout", "[DataDownloader] " + type + " download failed : " + Util.getStackTrace(e));
		}
	}

	static void unzip(File zip, File dest) throws Exception {
		String root = dest.getCanonicalPath() + File.separator;
		try (ZipFile zipFile = new ZipFile(zip)) {
			Enumeration<? extends ZipEntry> entries = zipFile.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				File out = new File(dest, entry.getName());
				if (!(out.getCanonicalPath() + File.separator).startsWith(root)) {
					throw new IllegalStateException("Zip entry outside the target folder : " + entry.getName());
				}
				if (entry.isDirectory()) {
					out.mkdirs();
					continue;
				}
				out.getParentFile().mkdirs();
				try (InputStream in = zipFile.getInputStream(entry); FileOutputStream fos = new FileOutputStream(out)) {
					in.transferTo(fos);
				}
				// java.util.zip keeps no Unix modes: scripts (#!) are made executable again
				byte[] head = new byte[2];
				try (InputStream check = new java.io.FileInputStream(out)) {
					if (check.read(head) == 2 && head[0] == '#' && head[1] == '!') {
						out.setExecutable(true);
					}
				}
			}
		}
	}

	public boolean isFileDownloadedChecksumVerified() {
		return fileDownloaded && validCheckSum && (!extract || unzipCompleted);
	}
}
