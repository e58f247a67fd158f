// Stand-in for the agent core's NetworkFileDownloader: downloads the network module (OPM), its JRE or an OPM upgrade
// from the central server, checks the checksum and unzips it under <eum.home>.
package com.manageengine.eum.agent.commframework;

public class NetworkFileDownloader extends DataDownloader {

	/** Download of the JRE the network module runs on (type NETWORK_JRE), unzipped into <eum.home>. */
	public NetworkFileDownloader(boolean extract) {
		super("NETWORK_JRE", extract, 1, "");
	}

	/** Download of the network module (type NETWORK_OPM) into <eum.home>/<homeDirName>. */
	public NetworkFileDownloader(boolean extract, String homeDirName) {
		super("NETWORK_OPM", extract, 1, homeDirName);
	}

	/** Download of a network-module upgrade of the given id into <eum.home>/<homeDir>. */
	public NetworkFileDownloader(String id, boolean extract, boolean upgrade, String homeDir) {
		super(id, extract, 1, homeDir);
	}

	public boolean isFileDownloaded() {
		return fileDownloaded;
	}

	public boolean isValidCheckSum() {
		return validCheckSum;
	}

	public boolean isUnzipCompleted() {
		return unzipCompleted;
	}
}
