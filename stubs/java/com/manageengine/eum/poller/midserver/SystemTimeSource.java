// Stand-in for the agent core's SystemTimeSource: the time zone of this machine.
package com.manageengine.eum.poller.midserver;

import java.util.TimeZone;

public class SystemTimeSource {

	private static final SystemTimeSource INSTANCE = new SystemTimeSource();

	public static SystemTimeSource getInstance() {
		return INSTANCE;
	}

	public TimeZone getTimeZone() {
		return TimeZone.getDefault();
	}
}
