package com.talrazo.probe.tools;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Hashtable;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.json.JSONObject;

import standin.HttpStandIn;

/**
 * Test support: runs a product stand-in (stubs/<name>) from a copy in a temporary folder on a free
 * port.
 */
public final class StandIns {

	private StandIns() {
	}

	public static HttpStandIn start(String name, Path dir, boolean https) throws Exception {
		Path src = Paths.get("stubs", name);
		try (Stream<Path> files = Files.walk(src)) {
			for (Path p : files.filter(Files::isRegularFile).collect(Collectors.toList())) {
				Path target = dir.resolve(src.relativize(p).toString());
				Files.createDirectories(target.getParent());
				Files.copy(p, target);
			}
		}
		HttpStandIn standIn = new HttpStandIn(dir.toFile(), 0, https).start();
		return standIn;
	}

	/** Serves the given reply once, e.g. once(dir, "POST/api/sessions", "HTTP 401\n\n"). */
	public static void once(Path dir, String request, String reply) throws Exception {
		Path p = dir.resolve(request + ".once");
		Files.createDirectories(p.getParent());
		Files.write(p, reply.getBytes(StandardCharsets.UTF_8));
	}

	/** The request lines ("GET /path?query") the stand-in received, in arrival order. */
	public static List<String> received(Path dir) throws Exception {
		File[] files = dir.resolve("received").toFile().listFiles();
		List<String> lines = new ArrayList<>();
		if (files != null) {
			java.util.Arrays.sort(files);
			for (File f : files) {
				lines.add(Files.readAllLines(f.toPath()).get(0));
			}
		}
		return lines;
	}

	/** A monitor config as the core passes it: strings, CHILD_IDS as a JSONObject. */
	public static Hashtable<String, Object> config(String... keyValues) {
		Hashtable<String, Object> config = new Hashtable<>();
		config.put("locid", "1");
		config.put("ct", "1765700000000");
		config.put("CHILD_IDS", new JSONObject());
		for (int i = 0; i < keyValues.length; i += 2) {
			config.put(keyValues[i], keyValues[i].equals("CHILD_IDS") ? new JSONObject(keyValues[i + 1]) : keyValues[i + 1]);
		}
		return config;
	}

	public static String base64(String text) {
		return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
	}
}
