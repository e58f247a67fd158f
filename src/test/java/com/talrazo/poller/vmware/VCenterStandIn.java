package com.talrazo.poller.vmware;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

import standin.HttpStandIn;

/**
 * Serves a copy of the vCenter inventory (stubs/vcenter) over HTTPS on a free local port, with the
 * poller home (logs) in the same temporary folder.
 */
public class VCenterStandIn {

	public static final String USER = "administrator@vsphere.local";
	public static final String PASSWORD = "StandIn-Secret-1";

	public final HttpStandIn server;
	public final Path dir;

	public VCenterStandIn(Path tempDir) throws Exception {
		System.setProperty("eum.home", tempDir.toString());
		dir = tempDir.resolve("vcenter");
		try (Stream<Path> files = Files.walk(Path.of("stubs/vcenter"))) {
			for (Path source : (Iterable<Path>) files::iterator) {
				Path target = dir.resolve(Path.of("stubs/vcenter").relativize(source).toString());
				if (Files.isDirectory(source)) {
					Files.createDirectories(target);
				} else {
					Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
		server = new HttpStandIn(dir.toFile(), 0, true).start();
	}

	public String port() {
		return String.valueOf(server.getPort());
	}

	/** Number of requests the stand-in has received so far. */
	public int requests() throws IOException {
		File[] received = dir.resolve("received").toFile().listFiles();
		return received == null ? 0 : received.length;
	}
}
