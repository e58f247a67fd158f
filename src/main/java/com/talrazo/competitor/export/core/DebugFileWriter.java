package com.talrazo.competitor.export.core;

import com.talrazo.competitor.export.engine.CompetitorExportLog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Writes debug-mode output files. */
public final class DebugFileWriter {

    private DebugFileWriter() {
    }

    /** Writes {@code content} to {@code dir/fileName}, creating the folder; null on failure. */
    public static File write(File dir, String fileName, String content) {
        try {
            dir.mkdirs();
            File file = new File(dir, fileName);
            Files.write(file.toPath(), (content != null ? content : "").getBytes(StandardCharsets.UTF_8));
            return file;
        } catch (Exception e) {
            CompetitorExportLog.log("DebugFileWriter", "Cannot write " + fileName + ": " + e.getMessage());
            return null;
        }
    }
}
