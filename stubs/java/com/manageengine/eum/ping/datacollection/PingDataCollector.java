// Stand-in for the agent core's PingDataCollector: runs the OS ping against config "a" and reports availability,
// round-trip times and packet loss (as getters and as the attributes of the xmlResponse root element).
package com.manageengine.eum.ping.datacollection;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.manageengine.eum.agent.dcframework.dcinterfaces.DiscoveryInterface;
import com.manageengine.eum.util.EUMLog;
import com.manageengine.eum.util.Util;

public class PingDataCollector implements DiscoveryInterface {

	private static final Pattern LOSS = Pattern.compile("(\\d+(?:\\.\\d+)?)% (?:packet )?loss");
	private static final Pattern RECEIVED = Pattern.compile("(\\d+) (?:packets )?received");
	private static final Pattern RTT = Pattern.compile("= ([\\d.]+)/([\\d.]+)/([\\d.]+)");
	private static final Pattern WIN_RTT = Pattern.compile("Minimum = (\\d+)ms, Maximum = (\\d+)ms, Average = (\\d+)ms");

	private String packetLoss = "-";
	private String minRTT = "0";
	private String maxRTT = "0";
	private String avgRTT = "0";
	private int availability = 0;
	private String pingOutput = "";

	public HashMap discover(Hashtable config) {
		return startDatacollection(config);
	}

	/**
	 * Keys (values may be String, Integer or Boolean): a = host, pc = packet count (3), t = reply timeout in
	 * seconds (2), deadline = whole run in seconds, pcinterval = seconds between packets, use_ipv6, retry
	 * ("false" = no second run after a total loss). Returns xmlResponse and errorCode ("0", or "-1" when
	 * ping could not be run).
	 */
	public HashMap startDatacollection(Hashtable config) {
		HashMap result = new HashMap();
		String errorCode = "0";
		try {
			ping(config);
			if (availability == 0 && Util.getBooleanValue(value(config, "retry"), true)) {
				ping(config);
			}
		} catch (Exception e) {
			errorCode = "-1";
			pingOutput = String.valueOf(e.getMessage());
			EUMLog.log("PING", "Ping of " + value(config, "a") + " failed : " + e);
		}
		String xml = "<PING mid=\"" + esc(value(config, "mid")) + "\" locid=\"" + esc(value(config, "locid")) + "\" host=\"" + esc(value(config, "a"))
				+ "\" availability=\"" + availability + "\" rtt_minimum=\"" + minRTT + "\" rtt_maximum=\"" + maxRTT + "\" rtt_avearage=\"" + avgRTT
				+ "\" pack_loss=\"" + packetLoss + "\"/>";
		result.put("xmlResponse", xml);
		result.put("errorCode", errorCode);
		return result;
	}

	private void ping(Hashtable config) throws Exception {
		String host = value(config, "a");
		if (host == null || host.trim().isEmpty()) {
			throw new IllegalArgumentException("No host to ping");
		}
		int count = Util.parseInt(value(config, "pc"), 3);
		int timeout = Util.parseInt(value(config, "t"), 2);
		List<String> cmd = new ArrayList<>();
		cmd.add("ping");
		if (Util.isWindows()) {
			cmd.add("-n");
			cmd.add(String.valueOf(count));
			cmd.add("-w");
			cmd.add(String.valueOf(timeout * 1000));
		} else {
			cmd.add("-c");
			cmd.add(String.valueOf(count));
			cmd.add("-W");
			cmd.add(String.valueOf(timeout));
			if (value(config, "deadline") != null) {
				cmd.add("-w");
				cmd.add(value(config, "deadline"));
			}
			if (value(config, "pcinterval") != null) {
				cmd.add("-i");
				cmd.add(value(config, "pcinterval"));
			}
		}
		if (Util.getBooleanValue(value(config, "use_ipv6"), false)) {
			cmd.add("-6");
		}
		cmd.add(host.trim());
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		List<String> lines = new ArrayList<>();
		try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
			String line;
			while ((line = r.readLine()) != null) {
				lines.add(line);
			}
		}
		p.waitFor(30, TimeUnit.SECONDS);
		parse(String.join("\n", lines));
		pingOutput = String.join("<BR>", lines);
	}

	void parse(String output) {
		Matcher loss = LOSS.matcher(output);
		Matcher received = RECEIVED.matcher(output);
		packetLoss = loss.find() ? loss.group(1) : "-";
		availability = received.find() ? (Integer.parseInt(received.group(1)) > 0 ? 1 : 0) : ("-".equals(packetLoss) || Double.parseDouble(packetLoss) >= 100 ? 0 : 1);
		Matcher rtt = RTT.matcher(output);
		Matcher winRtt = WIN_RTT.matcher(output);
		if (availability == 1 && rtt.find()) {
			minRTT = rtt.group(1);
			avgRTT = rtt.group(2);
			maxRTT = rtt.group(3);
		} else if (availability == 1 && winRtt.find()) {
			minRTT = winRtt.group(1);
			maxRTT = winRtt.group(2);
			avgRTT = winRtt.group(3);
		} else {
			minRTT = maxRTT = avgRTT = "0";
		}
	}

	private static String value(Hashtable config, String key) {
		Object v = config.get(key);
		return v == null ? null : String.valueOf(v);
	}

	private static String esc(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
	}

	public String getPacketLoss() {
		return packetLoss;
	}

	public String getAvgRTT() {
		return avgRTT;
	}

	public int getAvailability() {
		return availability;
	}

	public String getPingOutput() {
		return pingOutput;
	}
}
