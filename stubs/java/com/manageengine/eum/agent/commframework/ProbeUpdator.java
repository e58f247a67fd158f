// Stand-in for the agent core's ProbeUpdator: file clean-up and applying a patch downloaded from the central server.
package com.manageengine.eum.agent.commframework;

import java.io.File;

import com.manageengine.eum.util.EUMLog;

public class ProbeUpdator {

	public static void deleteIfFileExists(String path) {
		if (path == null) {
			return;
		}
		File file = new File(path);
		if (file.isFile() && !file.delete()) {
			EUMLog.log("stdout", "[ProbeUpdator] Unable to delete " + path);
		}
	}

	/** Downloads the patch of the given type and unzips it over <eum.home>; restart asks the agent to stop so that its service restarts it. */
	public static void updateAgent(String updateType, boolean restart) {
		DataDownloader downloader = new DataDownloader(updateType, true);
		downloader.run();
		EUMLog.log("stdout", "[ProbeUpdator] " + updateType + " applied : " + downloader.isFileDownloadedChecksumVerified());
		if (restart && downloader.isFileDownloadedChecksumVerified()) {
			System.exit(3);
		}
	}
}
