package com.talrazo.probe;

import com.talrazo.probe.network.startup.NetworkObjectHolder;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import standin.HttpStandIn;

/** Starts the HTTP stand-in on a copy of the OPM REST replies (stubs/opm/rest) and points the OPM client at it. */
public final class OpmStandIn {

	static {
		if (System.getProperty("eum.home") == null) {
			System.setProperty("eum.home", new File("target/test-home").getAbsolutePath());
		}
	}

	private OpmStandIn() {
	}

	public static HttpStandIn start(Path dir) throws Exception {
		Path src = Paths.get("stubs/opm/rest");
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
		HttpStandIn opm = new HttpStandIn(dir.toFile(), 0, false).start();
		NetworkObjectHolder.setWebServerPort(String.valueOf(opm.getPort()));
		return opm;
	}
}
