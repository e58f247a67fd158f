package com.talrazo.probe.netapp;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import standin.HttpStandIn;

/** Poller home with the DC metadata, and the HTTP stand-in on a copy of a device folder under stubs/. */
public final class StorageStandIns {

	static {
		try {
			for (String[] m : new String[][] {{"storage", "ontap"}, {"storage", "eseries"}, {"ucs", "ucs"}}) {
				Path target = Paths.get(System.getProperty("eum.home"), "conf", m[0], "dc-config-metadata-" + m[1] + ".json");
				if (!Files.exists(target)) {
					Files.createDirectories(target.getParent());
					Files.copy(Paths.get("stubs/home/conf", m[0], "dc-config-metadata-" + m[1] + ".json"), target);
				}
			}
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private StorageStandIns() {
	}

	/** The poller home (target/test-home unless eum.home is set), holding the DC metadata. */
	public static String home() {
		return System.getProperty("eum.home");
	}

	public static HttpStandIn start(String stub, boolean https) throws Exception {
		Path src = Paths.get("stubs", stub);
		Path dir = Files.createTempDirectory("standin");
		try (Stream<Path> files = Files.walk(src)) {
			for (Path p : (Iterable<Path>) files::iterator) {
				Path target = dir.resolve(src.relativize(p).toString());
				if (Files.isDirectory(p)) {
					Files.createDirectories(target);
				} else if (!p.toString().contains("received")) {
					Files.copy(p, target);
				}
			}
		}
		return new HttpStandIn(dir.toFile(), 0, https).start();
	}
}
