/*
 * Drives a local nginx install: it holds the install's file paths and runs the start, stop and
 * reload sequences, while OS-specific subclasses supply the actual process handling. start and
 * stop are synchronized on the instance and check isNginxRunning first, so a start on a running
 * server becomes a reload. Both start and reload rewrite nginx.conf from the template through
 * NginxConfigModifier before nginx is launched or told to reload, so the process always reads the
 * config built from the current MidServerConfig. getInstance picks the subclass once from the
 * os.name property and caches it.
 */
package com.talrazo.poller.midserver;

import com.manageengine.eum.poller.midserver.MidServerInterface;
import com.manageengine.eum.util.Util;
import com.talrazo.poller.midserver.nginx.exception.ConfigFileUpdateException;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;

public abstract class Nginx {
	public static final String NGINX_PATH = MidServerInterface.NGINX_PATH;
	public static final String NGINX_CONFIG_FILE = NGINX_PATH + File.separator + "conf" + File.separator + "nginx.conf";
	public static final String NGINX_CONFIG_TEMPLATE_FILE = NGINX_PATH + File.separator + "conf" + File.separator + "nginx-template.conf";
	public static final String NGINX_PID_FILE = NGINX_PATH + File.separator + "logs" + File.separator + "nginx.pid";
	public static final String NGINX_ERROR_LOG_FILE = NGINX_PATH + File.separator + "logs" + File.separator + "error.log";
	/**
	 * Unlike the four constants above, which keep NGINX_PATH as given, these three are resolved to
	 * absolute paths against the working directory when the class loads.
	 */
	public static final String NGINX_STATIC_DOWNLOAD_CACHE_FOLDER_PATH = new File(MidServerInterface.NGINX_PATH).getAbsolutePath()+File.separator+"cache";
	public static final String NGINX_CLIENT_CONFIG_FILE_LOCATION = new File(MidServerInterface.NGINX_PATH).getAbsolutePath()+File.separator+"client";
	public static final String WHITELIST_CONFIG_FILE = new File(MidServerInterface.NGINX_PATH).getAbsolutePath()+File.separator+"conf"+File.separator+"whitelist.conf";
	public static final String SEMI_COLON = ";";
	public static final String SPACE = " ";
    public static final String SSL = "ssl";
	/**
	 * Path of the nginx binary for this OS; isDeployed checks it exists and is executable.
	 */
	public final String nginxExecutable;
	protected Nginx(String nginxExecutable) {
		this.nginxExecutable = nginxExecutable;
	}

	public synchronized void start(MidServerConfig midServerConfig) throws Exception {
		log("Clearing Nginx error log before starting");
		// The log is truncated even when nginx turns out to be running already and only a reload
		// follows.
		clearErrorLog();
		log("starting nginx");
		if(!isNginxRunning()) {
			// Rendering happens outside the try below, so a ConfigFileUpdateException propagates
			// without this log line and before any process is started.
			updateConfigFile(midServerConfig);
			try {
				preStartSetup();
				startNginxProcess();
			} catch (Exception e) {
				// The failure is logged with its stack trace and rethrown unchanged, so callers
				// still see the original exception type.
				log("Failed to execute Nginx start script: " + Util.getStackTrace(e));
				throw e;
			}
		} else {
			log("nginx already running, so reloading the config");
			reload(midServerConfig);
		}
	}

	protected abstract void preStartSetup() throws Exception;

	protected abstract void startNginxProcess() throws IOException;

	protected abstract void stopNginxProcess() throws IOException;

	public synchronized void stop() throws Exception {
		log("stopping nginx");
		if(isNginxRunning()) {
			stopNginxProcess();
			log("nginx stopped");
		} else {
			log("nginx already stopped");
		}
	}

	private static Nginx instance;
	public static synchronized Nginx getInstance() {
		if(instance == null) {
			String osName = System.getProperty("os.name");
			// Matching is case-insensitive on a substring, so a value such as "Windows 10" selects
			// the Windows subclass.
			if (osName.toLowerCase().contains("windows")) {
				instance = NginxWindows.getInstance();
			} else if (osName.toLowerCase().contains("linux")) {
				instance = NginxLinux.getInstance();
			}
		}
		// Stays null when os.name names neither Windows nor Linux; a later call tries the
		// detection again.
		return instance;
	}

	public void reload(MidServerConfig midServerConfig) throws Exception {
		// The config file is rewritten before the reload signal so nginx picks up the new file.
		updateConfigFile(midServerConfig);
		reloadNginx();
	}

	protected abstract void reloadNginx() throws Exception;

	public abstract boolean isNginxRunning() throws IOException, InterruptedException;

	/**
	 * Returns -1 when the PID file is missing or its first line is not an integer; other I/O
	 * errors propagate to the caller.
	 */
	protected int getPIdFromFile() throws IOException {
		try {
			List<String> lines = Files
					.lines(Paths.get(NGINX_PID_FILE))
					.collect(Collectors.toList());
			// Only the first line is read and trimmed, so a file holding "1234" followed by a
			// newline yields 1234.
			return Integer.parseInt(lines.get(0).trim());
		} catch (NoSuchFileException exception) {
			log("Nginx PID file not found", exception);
			return -1; // Nginx maybe not started
		} catch (NumberFormatException exception) {
			log("Nginx PID file is empty or corrupted", exception);
			return -1;
		}
	}

	public void updateConfigFile(MidServerConfig midServerConfig) throws ConfigFileUpdateException {
		log("Updating nginx configuration NEW");
		NginxConfigModifier nginxConfigModifier = new NginxConfigModifier(NGINX_STATIC_DOWNLOAD_CACHE_FOLDER_PATH,
				midServerConfig.getPort(), midServerConfig.getProtocol(), midServerConfig.getResolver(),
				NGINX_CLIENT_CONFIG_FILE_LOCATION,
				midServerConfig.getDefaultStaticDownloadsDomain(), midServerConfig.getExporters());
		nginxConfigModifier.save();
	}

	public boolean isDeployed() {
		File nginxExecutable = new File(this.nginxExecutable);
		return nginxExecutable.exists() && nginxExecutable.canExecute();
	}

	protected void log(String message) {
		MidServer.log("[Nginx] " + message);
	}

	protected void log(String message, Throwable throwable) {
		MidServer.log("[Nginx] " + message + " Exception : " + Util.getStackTrace(throwable));
	}

	/**
	 * Clears the Nginx error log file by truncating it to empty.
	 * This method should be called before starting Nginx to ensure
	 * a fresh error log for the current session.
	 */
	protected void clearErrorLog() {
		try {
			// Truncate the error log file
			Files.newBufferedWriter(Paths.get(NGINX_ERROR_LOG_FILE)).close();
			log("Cleared Nginx error log");
		} catch (IOException e) {
			// A failure is only logged, so start continues with the old log contents.
			log("Failed to clear Nginx error log", e);
		}
	}

	/**
	 * Reads a foreground start script's merged output on a daemon thread, so a full pipe
	 * cannot stall nginx.
	 */
	protected void drainStartScriptOutput(Process process) {
		Thread drainer = new Thread(() -> {
			try (BufferedReader startReader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
				String startLine;
				// The loop ends when readLine returns null, which happens once the process closes
				// its output stream.
				while ((startLine = startReader.readLine()) != null) {
					log("[START-SCRIPT-OUTPUT] " + startLine);
				}
			} catch (IOException e) {
				log("Error reading start script output: " + e.getMessage());
			}
		});
		// As a daemon thread it does not keep the JVM alive after the other threads finish.
		drainer.setDaemon(true);
		drainer.start();
	}
}
