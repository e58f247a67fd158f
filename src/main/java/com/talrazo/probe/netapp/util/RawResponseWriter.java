package com.talrazo.probe.netapp.util;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Writes raw XML response bodies to disk for offline validation.
 * Enabled only when JVM property {@value #PROP_DIR} is set (e.g. {@code -Dnetapp.raw.response.dir=/tmp/netapp-xml}).
 * Empty/missing property = no-op.
 *
 * <p>Output layout: {@code <dir>/<collectorClassName>/<command>_<index>.xml} (index per command per process).
 * Nothing is written into DCDATA JSON.
 */
public final class RawResponseWriter {

    private static final StorageDcLogger LOG = StorageDcLogger.getLogger("storagedc");
    private static final String PROP_DIR = "netapp.raw.response.dir";

    private static final Map<String, Integer> INDEX_BY_KEY = new ConcurrentHashMap<>();

    public static void write(String collectorClassName, String command, String xmlBody) {
        String dir = System.getProperty(PROP_DIR);
        // The property is read on every call, so setting or clearing it takes effect without a
        // restart.
        if (dir == null || dir.isEmpty() || xmlBody == null) {
            return;
        }
        String key = collectorClassName + ":" + command;
        // Indexes start at 0 per collector and command within the process. They advance even when
        // the write below fails, so a failed write leaves a gap.
        int index = INDEX_BY_KEY.getOrDefault(key, 0);
        INDEX_BY_KEY.put(key, index + 1);
        try {
            Path base = Paths.get(dir).resolve(collectorClassName);
            Files.createDirectories(base);
            // Characters outside letters, digits, '_' and '-' become '_', e.g. "a/b" gives "a_b",
            // which keeps the command from adding path segments.
            Path file = base.resolve(sanitize(command) + "_" + index + ".xml");
            Files.writeString(file, xmlBody, StandardCharsets.UTF_8);
        } catch (Exception e) {
            // Failures are logged and never thrown, so collection goes on.
            LOG.warning("RawResponseWriter: failed to write " + command + ": " + e.getMessage());
        }
    }

    private static String sanitize(String command) {
        if (command == null) return "unknown";
        return command.replaceAll("[^a-zA-Z0-9_-]", "_");
    }
}
