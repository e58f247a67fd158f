package com.talrazo.poller.dashboard.datacollection;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import com.manageengine.eum.agent.util.ServerAgentConstants;

import standin.HttpStandIn;

/** A poller home (copy of stubs/home/conf) pointed at a central stand-in on a free port, serving the given monitors. */
public class PollerHomeFixture implements AutoCloseable {

	public final File central;
	private final HttpStandIn standIn;

	public PollerHomeFixture(File tmp, String monitorsJson) throws Exception {
		central = new File(tmp, "central");
		write(new File(central, "GET/poller/monitors.reply"), monitorsJson);
		write(new File(central, "GET/poller/commands.reply"), "[]");
		write(new File(central, "POST/poller/data.reply"), "OK");
		write(new File(central, "POST/poller/reply.reply"), "OK");
		standIn = new HttpStandIn(central, 0, true).start();
		File conf = new File(tmp, "home/conf");
		conf.mkdirs();
		for (File f : new File("stubs/home/conf").listFiles()) {
			Files.copy(f.toPath(), new File(conf, f.getName()).toPath());
		}
		Files.writeString(new File(conf, "serveragent.properties").toPath(), "\nSERVER_URL=https://127.0.0.1:" + standIn.getPort() + "\n", java.nio.file.StandardOpenOption.APPEND);
		System.setProperty("eum.home", new File(tmp, "home").getPath());
		ServerAgentConstants.reload();
	}

	private static void write(File f, String text) throws Exception {
		f.getParentFile().mkdirs();
		Files.writeString(f.toPath(), text);
	}

	/** Bodies of the uploads received so far, oldest first. */
	public List<String> uploads() throws Exception {
		List<String> bodies = new ArrayList<>();
		File[] files = new File(central, "received").listFiles((d, n) -> n.contains("POST_poller_data"));
		if (files != null) {
			java.util.Arrays.sort(files);
			for (File f : files) {
				String text = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
				bodies.add(text.substring(text.indexOf("\n\n") + 2));
			}
		}
		return bodies;
	}

	@Override
	public void close() {
		standIn.stop();
	}
}
