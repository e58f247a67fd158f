package com.talrazo.competitor.export.provider.generic.xml.config;

import com.talrazo.competitor.export.engine.CompetitorExportLog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Scans and caches Layer-1 provider descriptor XMLs from
 * {@code eum.home/conf/export-providers/<provider>-provider.xml}.
 *
 * <p>Keyed by provider type; lookups uppercase the requested type. Thread-safe.
 * Automatically reloads when a descriptor file changes (mtime/size) — editing a
 * provider XML is picked up on the next {@link #get} without a restart.
 * Unchanged descriptors stay cached.
 */
public final class ProviderDescriptorRegistry {

    private static final String DESCRIPTOR_DIR = "export-providers";
    private static final String DESCRIPTOR_SUFFIX = "-provider.xml";

    /** Double-checked-locking guarded read; writes only inside reload(). */
    private static volatile Map<String, ProviderDescriptor> cache = null;

    /** Last-seen (mtime, size) per absolute file path, used to detect edits. */
    private static volatile Map<String, FileState> fileStates = Collections.emptyMap();

    private ProviderDescriptorRegistry() {}

    /**
     * Returns the descriptor for the given provider type, or null if no
     * XML is registered for it. Reloads automatically when any provider
     * XML file has changed on disk.
     */
    public static ProviderDescriptor get(String provider) {
        if (provider == null) {
            return null;
        }
        // The map is keyed by each descriptor's type in uppercase, so the lookup ignores case.
        return descriptors().get(provider.toUpperCase());
    }

    /** @return true when a descriptor is registered for the given provider type. */
    public static boolean has(String provider) {
        return get(provider) != null;
    }

    /** @return an unmodifiable collection of all registered descriptors. */
    public static Collection<ProviderDescriptor> getAll() {
        return Collections.unmodifiableCollection(descriptors().values());
    }

    /**
     * Returns the current descriptor map, reloading first if the descriptor
     * directory has been modified since the last load.
     */
    private static Map<String, ProviderDescriptor> descriptors() {
        // This lock-free fast path still lists the directory and stats every descriptor file, so
        // each get() costs one directory scan.
        if (cache != null && !directoryChanged()) {
            return cache;
        }
        synchronized (ProviderDescriptorRegistry.class) {
            // Re-check under the lock, because another thread may have finished a reload while
            // this one waited.
            if (cache == null || directoryChanged()) {
                reload();
            }
            return cache;
        }
    }

    /**
     * True when the descriptor directory's file listing or any per-file
     * (mtime, size) differs from the last reload — i.e. a provider XML was
     * added, removed, or edited. A vanished/unreadable directory returns
     * true only if it previously had files (so deletion triggers a reload).
     */
    private static boolean directoryChanged() {
        File dir = descriptorDir();
        if (dir == null || !dir.isDirectory()) {
            // With no directory, it is a change only if files were loaded before. An unset
            // eum.home with no prior state therefore never triggers a reload on every call.
            return !fileStates.isEmpty();
        }
        File[] files = dir.listFiles((d, n) -> n.endsWith(DESCRIPTOR_SUFFIX));
        if (files == null) {
            return !fileStates.isEmpty();
        }
        // A different count means a file was added or removed, so this is caught before any
        // per-file stat.
        if (files.length != fileStates.size()) {
            return true;
        }
        for (File f : files) {
            FileState known = fileStates.get(f.getAbsolutePath());
            // A missing entry catches a file that was renamed or replaced while the count stayed
            // the same.
            if (known == null || !known.matches(f)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Re-scans the descriptor directory, reparsing <em>only</em> files whose
     * mtime/size changed since the last load. Unchanged providers keep their
     * prior descriptor (cache hit), edited ones are hot-swapped, deleted files
     * drop their provider, and a broken edit keeps the last good descriptor so
     * a single bad XML never strips a provider. Replaces the cache map wholesale.
     */
    private static void reload() {
        File dir = descriptorDir();
        // Both maps are built aside and assigned whole at the end, so readers never see a partly
        // filled map.
        Map<String, FileState> newStates = new HashMap<>();
        Map<String, ProviderDescriptor> newCache = new HashMap<>();
        if (dir != null && dir.isDirectory()) {
            File[] files = dir.listFiles((d, n) -> n.endsWith(DESCRIPTOR_SUFFIX));
            if (files != null) {
                ProviderDescriptorParser parser = new ProviderDescriptorParser();
                Map<String, FileState> prevStates = fileStates;
                for (File file : files) {
                    String path = file.getAbsolutePath();
                    FileState prev = prevStates.get(path);
                    FileState next = tryLoad(file, prev, parser);
                    // The state is recorded even when the descriptor is null. A broken file then
                    // counts as unchanged and is not reparsed until it is edited again.
                    newStates.put(path, next);
                    if (next.descriptor != null) {
                        // If two files declare the same type, the one listed later wins.
                        // File.listFiles guarantees no order.
                        newCache.put(next.descriptor.getType().toUpperCase(), next.descriptor);
                    }
                }
            }
        }
        fileStates = newStates;
        cache = newCache;
        CompetitorExportLog.log("ProviderDescriptorRegistry", "Provider XMLs reloaded");
    }

    /**
     * Per-file load result with change detection, so an unchanged descriptor
     * is reused without re-parsing. A FileState always carries a (mtime, size)
     * watermark; descriptor is null when the file never loaded successfully.
     */
    private static final class FileState {
        final long mtime;
        final long size;
        final ProviderDescriptor descriptor;

        FileState(long mtime, long size, ProviderDescriptor descriptor) {
            this.mtime = mtime;
            this.size = size;
            this.descriptor = descriptor;
        }

        boolean matches(File file) {
            return mtime == ProviderDescriptorRegistry.mtime(file)
                    && size == ProviderDescriptorRegistry.size(file);
        }
    }

    /**
     * Loads one descriptor, reusing {@code prev} when the file is unchanged
     * (no reparse). On a change, parses fresh; a parse failure or missing
     * type keeps the previous descriptor (if any) so a broken edit doesn't
     * drop a live provider.
     */
    private static FileState tryLoad(File file, FileState prev, ProviderDescriptorParser parser) {
        long mtime = mtime(file);
        long size = size(file);
        // Only mtime and size are compared. An edit that keeps both identical is treated as
        // unchanged.
        if (prev != null && prev.mtime == mtime && prev.size == size) {
            return prev; // unchanged — no reparse
        }
        try {
            ProviderDescriptor descriptor = parser.parse(file);
            if (descriptor.getType() == null || descriptor.getType().isEmpty()) {
                CompetitorExportLog.log("ProviderDescriptorRegistry",
                        "Skipping " + file.getName() + ": missing provider type");
                // The new watermark is stored with the old descriptor, so the untyped file is not
                // reparsed on every call.
                return new FileState(mtime, size, prev != null ? prev.descriptor : null);
            }
            CompetitorExportLog.log("ProviderDescriptorRegistry",
                    "Loaded provider descriptor: " + descriptor.getType() + " from " + file.getName());
            return new FileState(mtime, size, descriptor);
        } catch (Exception e) {
            // On a first-ever load failure prev is null, so the provider stays absent until the
            // file parses.
            ProviderDescriptor kept = (prev != null ? prev.descriptor : null);
            CompetitorExportLog.log("ProviderDescriptorRegistry",
                    "Failed to parse " + file.getName()
                    + " (keeping previous descriptor)"
                    + ": " + e.getMessage());
            return new FileState(mtime, size, kept);
        }
    }

    /** File mtime in millis, falling back to {@link File#lastModified()}. */
    private static long mtime(File file) {
        try {
            return Files.getLastModifiedTime(file.toPath()).toMillis();
        } catch (IOException e) {
            // File.lastModified() returns 0 when the file cannot be read, so such a file reports
            // mtime 0.
            return file.lastModified();
        }
    }

    /** File size in bytes, falling back to {@link File#length()}. */
    private static long size(File file) {
        try {
            return Files.size(file.toPath());
        } catch (IOException e) {
            // File.length() returns 0 for a missing or unreadable file.
            return file.length();
        }
    }

    /**
     * Descriptor directory under {@code eum.home/conf/export-providers}.
     * Returns null when {@code eum.home} is unset.
     */
    private static File descriptorDir() {
        String home = System.getProperty("eum.home");
        // An empty eum.home is treated like an unset one rather than resolving "conf" against the
        // working directory.
        if (home == null || home.isEmpty()) {
            return null;
        }
        return new File(home + File.separator + "conf" + File.separator + DESCRIPTOR_DIR);
    }
}
