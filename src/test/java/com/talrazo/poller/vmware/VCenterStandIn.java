package com.talrazo.poller.vmware;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.stream.Stream;

import org.junit.jupiter.api.extension.AfterAllCallback;
import org.junit.jupiter.api.extension.BeforeAllCallback;
import org.junit.jupiter.api.extension.ExtensionContext;

import standin.HttpStandIn;

/**
 * Serves a copy of the vCenter inventory (stubs/vcenter) over HTTPS on a free local port, with the
 * poller home (logs) in the same temporary folder. A test class starts it for all its tests with
 * {@code @RegisterExtension static final VCenterStandIn vcenter = new VCenterStandIn();}
 */
public class VCenterStandIn implements BeforeAllCallback, AfterAllCallback {

	public static final String USER = "administrator@vsphere.local";
	public static final String PASSWORD = "StandIn-Secret-1";

	public HttpStandIn server;
	public Path dir;

	@Override
	public void beforeAll(ExtensionContext context) throws Exception {
		Path tempDir = Files.createTempDirectory("vcenter");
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

	@Override
	public void afterAll(ExtensionContext context) throws IOException {
		server.stop();
		try (Stream<Path> files = Files.walk(dir.getParent())) {
			files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
		}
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
