/*
 * Starts, runs and stops the syslog module, holding all of its parts in static fields. startModule
 * creates the listener and worker pool and registers a HierarchicalFileLogHandler with the
 * listener. It then starts listening on the configured ports and, if cleanup is enabled, builds a
 * LogFileCleanupManager around the same handler. Finally it installs a shutdown hook and blocks in
 * a one-second sleep loop. shutdownModule, run by that hook, clears the running flag to end the
 * loop, then stops the pool, listener, file handler and cleanup manager in that order.
 */
package com.talrazo.probe.network.syslog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

public class SysLogController {
    private static final Logger LOGGER = Logger.getLogger(SysLogConfiguration.LOGGER_NAME);
    private static ExecutorService executorService;
    /**
     * Volatile because the shutdown-hook thread clears it while the main thread polls it.
     */
    private static volatile boolean running = true;
    private static SysLogListener listener;
    private static HierarchicalFileLogHandler fileHandler;
    private static LogFileCleanupManager cleanupManager;

    /**
     * Creates each component only if it is absent, so a second startModule call reuses the
     * existing listener and pool.
     */
    private static void initializeModule() {
        if(listener == null) {
            listener = new SysLogListener();
        }
        if(executorService == null) {
            executorService = Executors.newCachedThreadPool();
        }
    }
    public static void main(String[] args) {
        new SysLogController();
        if (!startModule()) {
            System.exit(1);
        }
    }
    /**
     * Blocks the calling thread until running is cleared or the thread is interrupted, and only
     * then returns true. Any Throwable during startup is logged and reported as false.
     */
    public static boolean startModule() {
        try {
            initializeModule();
            List<Integer> ports = parseDefaultPorts();
            if (ports.isEmpty()) {
                LOGGER.severe("No valid ports specified. Using default port " + SysLogConfiguration.DEFAULT_SYSLOG_PORT);
                ports = Collections.singletonList(SysLogConfiguration.DEFAULT_SYSLOG_PORT);
            }
            // The same handler instance goes to the cleanup manager below, which asks it to
            // release writers before deleting files.
            fileHandler = new HierarchicalFileLogHandler();
            listener.addHandler(fileHandler);

            if (!listener.start(ports)) {
                LOGGER.severe("Failed to start SysLog Listener");
                return false;
            }

            LOGGER.info("SysLog Listener started successfully");
            LOGGER.info("Listening on ports: " + formatPorts(ports));
            LOGGER.info("Log files will be stored in: " + SysLogConfiguration.BASE_DIRECTORY);

            if (SysLogConfiguration.isCleanupEnabled()) {
                LOGGER.info("Log file cleanup is enabled");
                cleanupManager = new LogFileCleanupManager(fileHandler);
            } else {
                LOGGER.info("Log file cleanup is disabled");
            }

            // The hook runs shutdownModule when the JVM terminates normally, including after
            // System.exit or an interrupt signal.
            Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                LOGGER.info("Shutdown hook triggered, stopping listener...");
                shutdownModule();
            }));

            while (running) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    LOGGER.warning("Main thread interrupted");
                    // Restores the interrupt status before leaving the loop so that callers can
                    // still see it.
                    Thread.currentThread().interrupt();
                    break;
                }
            }

            return true;

        } catch (Throwable e) {
            LOGGER.log(Level.SEVERE, "Error starting SysLog Listener", e);
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Each step is null-checked so that it can run even when startup stopped part way through.
     */
    public static void shutdownModule() {
        try {
            running = false;

            if (executorService != null) {
                executorService.shutdown();
            }

            if (listener != null) {
                listener.stop();
            }

            if (fileHandler != null) {
                fileHandler.shutdown();
            }

            if (cleanupManager != null) {
                cleanupManager.shutdown();
            }

            LOGGER.info("Application shutdown complete.");
        } catch (Throwable e) {
            LOGGER.log(Level.SEVERE, "Error during shutdown", e);
            e.printStackTrace();
        }
    }

    /**
     * Example: "514, abc, 70000" yields [514], with warnings for " abc" (not a number) and "
     * 70000" (out of range). An empty string fails to parse, so the fallback returns [514].
     */
    private static List<Integer> parseDefaultPorts() {
        List<Integer> ports = new ArrayList<>();
        String[] defaultPorts = SysLogConfiguration.getDefaultPorts().split(",");

        for (String portStr : defaultPorts) {
            try {
                int port = Integer.parseInt(portStr.trim());
                if (isValidPort(port)) {
                    ports.add(port);
                } else {
                    LOGGER.warning("Invalid default port number: " + portStr + ". Skipping.");
                }
            } catch (NumberFormatException e) {
                LOGGER.warning("Invalid default port number: " + portStr + ". Skipping.");
            }
        }

        if (ports.isEmpty()) {
            ports.add(SysLogConfiguration.DEFAULT_SYSLOG_PORT); // Fallback to default
        }
        return ports;
    }

    /**
     * Joins with ", ", so [514, 1514] becomes "514, 1514".
     */
    private static String formatPorts(List<Integer> ports) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < ports.size(); i++) {
            if (i > 0) {
                sb.append(", ");
            }
            sb.append(ports.get(i));
        }
        return sb.toString();
    }

    /**
     * Replaces every root handler with an INFO-level console handler and a file handler that
     * appends to syslog-listener.log in the working directory.
     */
    private static void setupLogging() {
        try {
            Logger rootLogger = Logger.getLogger("");
            rootLogger.setLevel(Level.INFO);

            for (Handler handler : rootLogger.getHandlers()) {
                rootLogger.removeHandler(handler);
            }

            ConsoleHandler consoleHandler = new ConsoleHandler();
            consoleHandler.setLevel(Level.INFO);
            consoleHandler.setFormatter(new SimpleFormatter());
            rootLogger.addHandler(consoleHandler);

            FileHandler fileHandler = new FileHandler("syslog-listener.log", true);
            fileHandler.setFormatter(new SimpleFormatter());
            rootLogger.addHandler(fileHandler);

            LOGGER.info("Logging configured successfully");
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error configuring logging", e);
            e.printStackTrace();
        }
    }

    /**
     * Accepts 1 through 65535 and rejects 0 and negative values.
     */
    private static boolean isValidPort(int port) {
        return port > 0 && port <= 65535;
    }
}
