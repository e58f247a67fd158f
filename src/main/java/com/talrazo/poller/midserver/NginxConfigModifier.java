/*
 * Renders nginx.conf from nginx-template.conf by copying the template line by line into a
 * temporary file and then moving that file over the config. Outside exporter blocks, each @NAME@
 * placeholder is replaced with a value held by the instance. Each exporter block sits between
 * @<TYPE>_EXPORTER_START@ and @<TYPE>_EXPORTER_END@ marker lines; its lines are uncommented and
 * given their ports when an exporter of that type is held, and commented out when none is. The
 * setters and exporter methods only change in-memory state, and nothing is written until save is
 * called.
 */
package com.talrazo.poller.midserver;

import com.manageengine.eum.util.EUMLog;
import com.manageengine.eum.util.Util;
import com.talrazo.poller.midserver.nginx.exception.ConfigFileUpdateException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.LinkedList;
import java.util.List;

public class NginxConfigModifier {

    private String staticDownloadsCachePath;
    private int httpProxyPort;
    private MidServer.HttpScheme httpProtocol;
    private String resolver;
    private String localMidServerInfoPath;
    private String staticDownloadsDefaultDomain;
    /**
     * A list owned by this instance; setExporters copies its input, so later changes to the
     * caller's list are not seen here.
     */
    private List<ExporterInfo> exporters;

    /**
     * Static, so every instance in the JVM renders one at a time; they all write the same
     * temporary and config paths.
     */
    private static final Object FILE_WRITE_LOCK = new Object();

    // Placeholder constants for replacement
    private static final String STATIC_DOWNLOADS_CACHE_PATH_PLACEHOLDER = "@STATIC_DOWNLOADS_CACHE_PATH@";
    private static final String HTTP_PROXY_PORT_PLACEHOLDER = "@HTTP_PROXY_PORT@";
    private static final String HTTP_PROXY_PROTOCOL_PLACEHOLDER = "@HTTP_PROXY_PROTOCOL@";
    private static final String RESOLVER_PLACE_HOLDER = "@RESOLVER@";
    private static final String LOCAL_MID_SERVER_INFO_PATH_PLACEHOLDER = "@LOCAL_MID_SERVER_INFO_PATH@";
    private static final String STATIC_DOWNLOADS_DEFAULT_DOMAIN_PLACE_HOLDER = "@STATIC_DOWNLOADS_DEFAULT_DOMAIN@";

    public NginxConfigModifier(String staticDownloadsCachePath, int httpProxyPort, MidServer.HttpScheme httpProtocol,
            String resolver, String localMidServerInfoPath, String staticDownloadsDefaultDomain) {
        this(staticDownloadsCachePath, httpProxyPort, httpProtocol, resolver, localMidServerInfoPath, staticDownloadsDefaultDomain, null);
    }

    public NginxConfigModifier(String staticDownloadsCachePath, int httpProxyPort, MidServer.HttpScheme httpProtocol,
            String resolver, String localMidServerInfoPath, String staticDownloadsDefaultDomain, List<ExporterInfo> exporters) {
        setStaticDownloadsCachePath(staticDownloadsCachePath);
        setHttpProxyPort(httpProxyPort);
        setHttpProtocol(httpProtocol);
        setResolver(resolver);
        setLocalMidServerInfoPath(localMidServerInfoPath);
        setStaticDownloadsDefaultDomain(staticDownloadsDefaultDomain);
        setExporters(exporters);
    }

    public void setStaticDownloadsCachePath(String staticDownloadsCachePath) {
        // Stored with forward slashes because the value is written into nginx.conf.
        this.staticDownloadsCachePath = convertToLinuxPath(staticDownloadsCachePath);
    }

    public void setHttpProxyPort(int httpProxyPort) {
        this.httpProxyPort = httpProxyPort;
    }

    public void setHttpProtocol(MidServer.HttpScheme httpProtocol) {
        this.httpProtocol = httpProtocol;
    }

    public void setResolver(String resolver) {
        this.resolver = resolver;
    }

    public void setLocalMidServerInfoPath(String localMidServerInfoPath) {
        this.localMidServerInfoPath = convertToLinuxPath(localMidServerInfoPath);
    }

    public void setStaticDownloadsDefaultDomain(String staticDownloadsDefaultDomain) {
        this.staticDownloadsDefaultDomain = staticDownloadsDefaultDomain;
    }

    public void setExporters(List<ExporterInfo> exporters) {
        // A null argument gives an empty list, so the lookups below never see null.
        this.exporters = exporters != null ? new LinkedList<>(exporters) : new LinkedList<>();
    }

    public void addExporter(ExporterInfo exporter) {
        if (exporter == null) {
            throw new IllegalArgumentException("Exporter cannot be null");
        }
        
        // Any held exporter of the same type is dropped first, so after addExporter at most one
        // exporter of that type remains.
        exporters.removeIf(e -> e.getType() == exporter.getType());
        
        exporters.add(exporter);
        log("Added exporter: " + exporter.getType().getName() +
            " (Internal Port: " + exporter.getInternalPort() +
            ", External Port: " + exporter.getExternalPort() + ")");
    }

    public void removeExporter(ExporterInfo.exporterType exporterType) {
        if (exporterType == null) {
            throw new IllegalArgumentException("Exporter type cannot be null");
        }
        
        boolean removed = exporters.removeIf(e -> e.getType() == exporterType);
        
        if (removed) {
            log("Removed exporter: " + exporterType.getName());
        } else {
            log("Exporter not found for removal: " + exporterType.getName());
        }
    }

    public void clearExporters() {
        exporters.clear();
        log("Cleared all exporters");
    }

    public void save() throws ConfigFileUpdateException {
        loadAndSave();
    }

    /**
     * On Windows "C:\nginx\cache" becomes "C:/nginx/cache"; on Linux the separator is already "/",
     * so the path is returned unchanged.
     */
    private String convertToLinuxPath(String path) {
        if (path == null) {
            return null;
        }
        return path.replace(File.separator, "/");
    }

    private void loadAndSave() throws ConfigFileUpdateException {
        synchronized(FILE_WRITE_LOCK) {
            Path templatePath = Paths.get(Nginx.NGINX_CONFIG_TEMPLATE_FILE);
            Path configPath = Paths.get(Nginx.NGINX_CONFIG_FILE);
            // The temporary file sits next to the config file and is always named nginx.conf.tmp.
            Path tempPath = Paths.get(Nginx.NGINX_CONFIG_FILE + ".tmp");
            
            logConfigurationParameters();

            // The config is rendered into a temporary file that replaces the config file only once
            // it is complete, so an error partway leaves the previous config as it was. The
            // template is only read.
            try (
                BufferedReader reader = Files.newBufferedReader(templatePath);
                BufferedWriter writer = Files.newBufferedWriter(tempPath)
            ) {
                String line;
                ExporterInfo.exporterType currentExporterBlock = null;
                boolean insideExporterBlock = false;

                while ((line = reader.readLine()) != null) {
                    // The start marker is checked before the end marker, so a start line met
                    // inside a block switches rendering to the new type.
                    ExporterInfo.exporterType enteringBlock = getExporterBlockStart(line);

                    if (enteringBlock != null) {
                        currentExporterBlock = enteringBlock;
                        insideExporterBlock = true;
                        log("Entering exporter block: " + currentExporterBlock.getName());
                        // Marker lines are copied unchanged, so the markers stay in the rendered
                        // config.
                        writer.write(line);
                        writer.newLine();
                        continue;
                    }

                    // Only the end marker of the current block's own type closes it; end markers
                    // of other types are treated as ordinary block lines.
                    if (insideExporterBlock && getExporterBlockEnd(line, currentExporterBlock)) {
                        log("Exiting exporter block: " + currentExporterBlock.getName());
                        insideExporterBlock = false;
                        currentExporterBlock = null;
                        writer.write(line);
                        writer.newLine();
                        continue;
                    }

                    if (insideExporterBlock) {
                        line = processExporterBlockLine(line, currentExporterBlock);
                    } else {
                        line = processRegularLine(line);
                    }

                    writer.write(line);
                    writer.newLine();
                }
                // Closing flushes the buffered text and releases the file before the move; the
                // second close from try-with-resources then has no effect.
                writer.close();
                // REPLACE_EXISTING overwrites the previous nginx.conf; without it the move would
                // fail once a config exists.
                Files.move(tempPath, configPath, StandardCopyOption.REPLACE_EXISTING);
            }
            catch (Exception e) {
                log("Error while updating Nginx configuration", e);
                // Every failure, including runtime errors thrown while replacing placeholders,
                // reaches the caller as a ConfigFileUpdateException.
                throw new ConfigFileUpdateException("Failed to update Nginx configuration", e);
            }
        }
    }

    private void logConfigurationParameters() {
        StringBuilder logReplace = new StringBuilder();
        logReplace.append(STATIC_DOWNLOADS_CACHE_PATH_PLACEHOLDER)
            .append(":")
            .append(staticDownloadsCachePath)
            .append(System.lineSeparator())
            .append(HTTP_PROXY_PORT_PLACEHOLDER)
            .append(":")
            .append(httpProxyPort)
            .append(System.lineSeparator())
            .append(RESOLVER_PLACE_HOLDER)
            .append(":")
            .append(resolver)
            .append(System.lineSeparator())
            .append(LOCAL_MID_SERVER_INFO_PATH_PLACEHOLDER)
            .append(":")
            .append(localMidServerInfoPath)
            .append(System.lineSeparator())
            .append(STATIC_DOWNLOADS_DEFAULT_DOMAIN_PLACE_HOLDER)
            .append(":")
            .append(staticDownloadsDefaultDomain)
            .append(System.lineSeparator());
        log(logReplace.toString());
    }

    private ExporterInfo.exporterType getExporterBlockStart(String line) {
        for (ExporterInfo.exporterType type : ExporterInfo.exporterType.values()) {
            // For a type whose getName returns "abc", the marker searched for is
            // "@ABC_EXPORTER_START@" and can appear anywhere in the line.
            String startMarker = "@" + type.getName().toUpperCase() + "_EXPORTER_START@";
            if (line.contains(startMarker)) {
                return type;
            }
        }
        return null;
    }

    private boolean getExporterBlockEnd(String line, ExporterInfo.exporterType exporterType) {
        if (exporterType == null) return false;
        
        String endMarker = "@" + exporterType.getName().toUpperCase() + "_EXPORTER_END@";
        return line.contains(endMarker);
    }

    private boolean isExporterConfigured(ExporterInfo.exporterType type) {
        for (ExporterInfo exporter : exporters) {
            if (exporter.getType() == type) {
                return true;
            }
        }
        return false;
    }

    private ExporterInfo getConfiguredExporter(ExporterInfo.exporterType type) {
        for (ExporterInfo exporter : exporters) {
            // When the list holds more than one exporter of a type, the first one wins.
            if (exporter.getType() == type) {
                return exporter;
            }
        }
        return null;
    }

    private String processRegularLine(String line) {
        // The resolver, paths and domain must be non-null here because String.replace rejects a
        // null replacement. For example, with port 8443 and HTTPS, "listen @HTTP_PROXY_PORT@
        // @HTTP_PROXY_PROTOCOL@;" becomes "listen 8443 ssl;", while with any other scheme it
        // becomes "listen 8443 ;".
        return line
            .replace(STATIC_DOWNLOADS_CACHE_PATH_PLACEHOLDER, staticDownloadsCachePath)
            .replace(HTTP_PROXY_PORT_PLACEHOLDER, String.valueOf(httpProxyPort))
            .replace(RESOLVER_PLACE_HOLDER, resolver)
            .replace(LOCAL_MID_SERVER_INFO_PATH_PLACEHOLDER, localMidServerInfoPath)
            .replace(STATIC_DOWNLOADS_DEFAULT_DOMAIN_PLACE_HOLDER, staticDownloadsDefaultDomain)
            .replace(HTTP_PROXY_PROTOCOL_PLACEHOLDER, httpProtocol.equals(MidServer.HttpScheme.HTTPS) ? Nginx.SSL : "");
    }

    private String processExporterBlockLine(String line, ExporterInfo.exporterType exporterType) {
        if (exporterType == null) return line;

        String indentation = getIndentation(line);
        String trimmedLine = line.trim();
        boolean isCommented = trimmedLine.startsWith("#");
        
        if (isExporterConfigured(exporterType)) {
            if (isCommented) {
                // Only one leading '#' is removed, so "##x" becomes "#x".
                trimmedLine = trimmedLine.substring(1).trim();
            }

            ExporterInfo exporter = getConfiguredExporter(exporterType);
            if (exporter != null) {
                String internalPortPlaceholder = getExporterInternalPortPlaceholder(exporter.getType());
                String externalPortPlaceholder = getExporterExternalPortPlaceholder(exporter.getType());

                boolean hasInternalPort = trimmedLine.contains(internalPortPlaceholder);
                boolean hasExternalPort = trimmedLine.contains(externalPortPlaceholder);
                
                trimmedLine = trimmedLine
                    .replace(internalPortPlaceholder, String.valueOf(exporter.getInternalPort()))
                    .replace(externalPortPlaceholder, String.valueOf(exporter.getExternalPort()));

                if (hasInternalPort || hasExternalPort) {
                    logPortReplacements(hasInternalPort, hasExternalPort, exporter, exporterType);
                }
            }

            // The trimmed line is rejoined with its indentation, so trailing whitespace is
            // dropped.
            return indentation + trimmedLine;
                
        } else {
            // With no exporter of this type held, non-blank lines gain a "#" after their
            // indentation; lines already commented and blank lines are copied unchanged, so
            // rendering again never stacks comment signs.
            if (!isCommented && !trimmedLine.isEmpty()) {
                return indentation + "#" + trimmedLine;
            } else {
                return line;
            }
        }
    }

    private void logPortReplacements(boolean hasInternalPort, boolean hasExternalPort, ExporterInfo exporter, ExporterInfo.exporterType exporterType) {
        StringBuilder logMessage = new StringBuilder();
        logMessage.append(exporterType.getName()).append(" exporter - Replaced ports: ");
        if (hasInternalPort) {
            logMessage.append("Internal Port=").append(exporter.getInternalPort());
        }
        if (hasExternalPort) {
            if (hasInternalPort) {
                logMessage.append(", ");
            }
            logMessage.append("External Port=").append(exporter.getExternalPort());
        }
        log(logMessage.toString());
    }

    private String getExporterInternalPortPlaceholder(ExporterInfo.exporterType exporterType) {
        return "@" + exporterType.getName().toUpperCase() + "_EXPORTER_INTERNAL_PORT@";
    }

    private String getExporterExternalPortPlaceholder(ExporterInfo.exporterType exporterType) {
        return "@" + exporterType.getName().toUpperCase() + "_EXPORTER_EXTERNAL_PORT@";
    }

    /**
     * Counts leading characters that Character.isWhitespace accepts, tabs included; a line made
     * only of whitespace returns the whole line.
     */
    private String getIndentation(String line) {
        int i = 0;
        while (i < line.length() && Character.isWhitespace(line.charAt(i))) {
            i++;
        }
        return line.substring(0, i);
    }

    private void log(String message) {
        log(message, null);
    }

    private void log(String message, Throwable throwable) {
        if (throwable != null) {
            // The stack trace is appended to the message and written as a single log entry.
            message += "Exception : " + Util.getStackTrace(throwable);
        }
        EUMLog.log("MIDSERVER", "[Nginx Config Update] " + message);
    }
}
