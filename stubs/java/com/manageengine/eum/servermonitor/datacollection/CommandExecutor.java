// Stand-in for the agent core's CommandExecutor: runs a shell command and returns its output lines.
package com.manageengine.eum.servermonitor.datacollection;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import com.manageengine.eum.util.Util;

public class CommandExecutor {

	public static List<String> executeCommand(String shellCmd) throws Exception {
		ProcessBuilder pb = Util.isWindows() ? new ProcessBuilder("cmd", "/c", shellCmd) : new ProcessBuilder("sh", "-c", shellCmd);
		pb.redirectErrorStream(true);
		Process p = pb.start();
		List<String> lines = new ArrayList<>();
		try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
			String line;
			while ((line = r.readLine()) != null) {
				lines.add(line);
			}
		}
		if (!p.waitFor(5, TimeUnit.MINUTES)) {
			p.destroyForcibly();
		}
		return lines;
	}
}
