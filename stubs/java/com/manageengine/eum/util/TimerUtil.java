// Stand-in for the agent core's TimerUtil.
package com.manageengine.eum.util;

public class TimerUtil {

	public static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
