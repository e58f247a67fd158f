// Stand-in for the agent core's MidServerDownloadFailedException.
package com.manageengine.eum.poller.midserver.exception;

public class MidServerDownloadFailedException extends Exception {

	public MidServerDownloadFailedException(String message) {
		super(message);
	}
}
