// Stand-in for the agent core's EUMLog: one log file per tag, <eum.home>/logs/<tag>.txt (rolled to <tag>.txt.1 at 5 MB).
package com.manageengine.eum.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public class EUMLog {

	private static final long MAX_SIZE = 5L * 1024 * 1024;
	private static final Map<String, Object> LOCKS = new ConcurrentHashMap<>();
	private static final Map<String, Logger> LOGGERS = new ConcurrentHashMap<>();

	/** <eum.home>/logs; without eum.home (library calls, tests) <java.io.tmpdir>/eum-logs. */
	public static String getLogDir() {
		String home = System.getProperty("eum.home");
		return home == null ? System.getProperty("java.io.tmpdir") + File.separator + "eum-logs" : home + File.separator + "logs";
	}

	private static String fileName(String tag) {
		return (tag == null || tag.isEmpty() ? "stdout" : tag).toLowerCase().replaceAll("[^a-z0-9_.-]", "_");
	}

	public static void log(String tag, String msg) {
		String name = fileName(tag);
		String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()) + " [" + Thread.currentThread().getName() + "] " + msg + System.lineSeparator();
		synchronized (LOCKS.computeIfAbsent(name, n -> new Object())) {
			File file = new File(getLogDir(), name + ".txt");
			try {
				file.getParentFile().mkdirs();
				if (file.length() > MAX_SIZE) {
					File old = new File(file.getPath() + ".1");
					old.delete();
					file.renameTo(old);
				}
				try (Writer w = new OutputStreamWriter(new FileOutputStream(file, true), StandardCharsets.UTF_8)) {
					w.write(line);
				}
			} catch (Exception e) {
				System.err.print(name + ": " + line);
			}
		}
	}

	public static void log(String msg) {
		log("stdout", msg);
	}

	public static void printStackTrace(String tag, Throwable t) {
		log(tag, Util.getStackTrace(t));
	}

	/** A java.util.logging Logger writing into the tag's file. */
	public static Logger getLogger(String tag) {
		return LOGGERS.computeIfAbsent(fileName(tag), name -> {
			Logger logger = Logger.getLogger("eum." + name);
			logger.setUseParentHandlers(false);
			logger.addHandler(new Handler() {
				@Override
				public void publish(LogRecord r) {
					String msg = r.getMessage() == null ? "" : r.getMessage();
					log(tag, r.getLevel() + " " + (r.getThrown() == null ? msg : msg + System.lineSeparator() + Util.getStackTrace(r.getThrown())));
				}

				@Override
				public void flush() {
				}

				@Override
				public void close() {
				}
			});
			return logger;
		});
	}
}
