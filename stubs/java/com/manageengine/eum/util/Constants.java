// Stand-in for the agent core's Constants.
package com.manageengine.eum.util;

public class Constants {

	/** Comma list of files (path parts joined by '#') that must exist in a downloaded OPM home; empty = no check. */
	public static String opmDownloadCheckFiles = "";
}
