/*
 * Lazily builds one java.util.logging Logger that writes bare messages to
 * eum.home/networkconfig/networkaudit%g.log, rotating across ten files of about 10 MB each and
 * appending on restart. getLogger triggers setup on first use. If the file handler cannot be
 * created, the fallback logger gets no handler here and keeps its parent handlers.
 */
package com.talrazo.probe.network.startup;

import java.io.File;
import java.io.IOException;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;

class NetworkAuditLogger {
	private static Logger logger = null;
	private static FileHandler fileHandler;
	private static NetworkAuditFormatter formatter;

	public static Logger getLogger() {
		if (logger == null) {
			setUpLogger();
		}
		return logger;
	}

	private static void setUpLogger() {
		try {
			File networkLoggerFolder = new File(System.getProperty("eum.home") + File.separator + "networkconfig");
			if (!networkLoggerFolder.exists()) {
				networkLoggerFolder.mkdir();
			}
			formatter = new NetworkAuditFormatter();
			fileHandler = new FileHandler(
					networkLoggerFolder.getAbsolutePath() + File.separator + "networkaudit%g.log", 10 * 1000 * 1000, 10, true);
			logger = Logger.getLogger(NetworkAuditLogger.class.getName());
			logger.setLevel(Level.FINE);
			logger.setUseParentHandlers(false);
			fileHandler.setFormatter(formatter);	
			logger.addHandler(fileHandler);
		} catch (SecurityException | IOException e) {
			e.printStackTrace();
			logger = Logger.getLogger(NetworkAuditLogger.class.getName());
		}
	}
}
