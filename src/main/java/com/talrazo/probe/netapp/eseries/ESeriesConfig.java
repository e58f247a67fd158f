/*
 * Holds the connection settings for an E-Series management REST endpoint (host, port, TLS flag,
 * credentials, base path and system id) as an immutable object built through a nested builder.
 * Settings come either from flat key=value lines in config.txt, read by readConfigFile, or from
 * any pre-loaded map via buildFromPrefix; both paths parse port and TLS strings leniently and pass
 * the results to the builder. The private constructor then replaces nulls and non-positive ports
 * with defaults, so getters never return null and getBaseUrl can join the fields directly.
 */
package com.talrazo.probe.netapp.eseries;

import com.talrazo.probe.netapp.util.StorageDcLogger;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;

public final class ESeriesConfig {

    private static final StorageDcLogger LOG = StorageDcLogger.getLogger("storagedc");
    /**
     * Relative path, so it resolves against the process working directory, not the class or jar
     * location.
     */
    private static final String CONFIG_FILE = "config.txt";

    private final String host;
    private final int    port;
    private final boolean ssl;
    private final String user;
    private final String password;
    private final String basePath;
    private final String systemId;
    private final boolean debug;

    /**
     * Port defaults depend on ssl: port 0 with ssl=true gives 8443, with ssl=false gives 80;
     * negative ports from the file also land here and get the same substitution.
     */
    private ESeriesConfig(Builder b) {
        this.host     = b.host      != null ? b.host      : "";
        this.port     = b.port > 0  ? b.port              : (b.ssl ? 8443 : 80);
        this.ssl      = b.ssl;
        this.user     = b.user      != null ? b.user      : "";
        this.password = b.password  != null ? b.password  : "";
        this.basePath = b.basePath  != null ? b.basePath  : "/devmgr/v2";
        this.systemId = b.systemId  != null ? b.systemId  : "";
        this.debug    = b.debug;
    }

    public static Builder builder() { return new Builder(); }

    /**
     * Loads E-Series connection config from config.txt flat properties:
     *   eseries.host, eseries.port, eseries.ssl, eseries.user,
     *   eseries.password, eseries.base.path, eseries.system.id
     */
    public static ESeriesConfig fromConfigFile() {
        Map<String, String> file = readConfigFile();

        String host     = file.getOrDefault("eseries.host",      "");
        // 0 lets the constructor pick the default port for the chosen scheme
        int    port     = parseInt(file.get("eseries.port"),     0);
        boolean ssl     = parseBool(file.get("eseries.ssl"),     false);
        // Unlike the constructor, which falls back to an empty user, a missing key here yields
        // "admin".
        String user     = file.getOrDefault("eseries.user",      "admin");
        String password = file.getOrDefault("eseries.password",  "");
        String basePath = file.getOrDefault("eseries.base.path", "/devmgr/v2");
        String systemId = file.getOrDefault("eseries.system.id", "");

        return builder()
                .host(host)
                .port(port)
                .ssl(ssl)
                .user(user)
                .password(password)
                .basePath(basePath)
                .systemId(systemId)
                .build();
    }

    /**
     * Returns a summary string suitable for startup logging.
     */
    public static String configSummary() {
        // Only counts keys with the "eseries." prefix, so a file holding only other settings still
        // reports "loaded 0 value(s)".
        java.nio.file.Path path = java.nio.file.Paths.get(CONFIG_FILE);
        if (java.nio.file.Files.exists(path)) {
            Map<String, String> file = readConfigFile();
            long eseriesKeys = file.keySet().stream()
                    .filter(k -> k.startsWith("eseries."))
                    .count();
            return "E-Series Config: loaded " + eseriesKeys + " value(s) from " + path.toAbsolutePath();
        }
        return "E-Series Config: no config.txt found, using hardcoded defaults";
    }

    public String getBaseUrl() {
        String scheme = ssl ? "https" : "http";
        return scheme + "://" + host + ":" + port + basePath;
    }

    /**
     * Reads flat key=value pairs from config.txt.
     * Lines starting with {@code #} or blank lines are skipped.
     * Returns an empty map — never null — if the file does not exist.
     */
    public static Map<String, String> readConfigFile() {
        Map<String, String> props = new LinkedHashMap<>();
        java.nio.file.Path path = java.nio.file.Paths.get(CONFIG_FILE);
        // A missing file is not an error; callers then get every default.
        if (!java.nio.file.Files.exists(path)) return props;
        try (BufferedReader br = java.nio.file.Files.newBufferedReader(path, java.nio.charset.StandardCharsets.UTF_8)) {
            String line;
            while ((line = br.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) continue;
                int eq = line.indexOf('=');
                // Skips lines with no '=' (eq == -1) and lines with an empty key such as "=x" (eq
                // == 0).
                if (eq <= 0) continue;
                // Splits on the first '=' only, so "eseries.password=a=b" stores "a=b"; a repeated
                // key keeps the later value, while the LinkedHashMap keeps the first occurrence's
                // position.
                props.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
            }
        } catch (java.io.IOException e) {
            // On a read error the map holds whatever lines were parsed before the failure and is
            // still returned.
            LOG.warning("Failed to read " + CONFIG_FILE + ": " + e.getMessage());
        }
        return props;
    }

    private static int parseInt(String s, int fallback) {
        if (s == null || s.isEmpty()) return fallback;
        // Non-numeric text such as "8443x" falls back silently rather than failing the load.
        try { return Integer.parseInt(s); } catch (NumberFormatException e) { return fallback; }
    }

    private static boolean parseBool(String s, boolean fallback) {
        if (s == null || s.isEmpty()) return fallback;
        // Fallback applies only to absent or empty input; any other text not matching true/yes/1
        // (case-insensitive for the words) yields false, e.g. "on" or "Y" give false even if
        // fallback were true.
        return "true".equalsIgnoreCase(s) || "yes".equalsIgnoreCase(s) || "1".equals(s);
    }

    /**
     * Builds an ESeriesConfig from an already-loaded props map using the given key
     * prefix, which is prepended to each key ({@code host}, {@code port}, etc.).
     */
    public static ESeriesConfig buildFromPrefix(Map<String, String> props, String prefix) {
        // With prefix "eseries." and the map from readConfigFile this reproduces fromConfigFile
        // exactly; any other prefix lets one map hold several arrays' settings.
        String  host     = props.getOrDefault(prefix + "host",      "");
        // 0 lets the constructor pick the default port for the chosen scheme
        int     port     = parseInt(props.get(prefix + "port"),     0);
        boolean ssl      = parseBool(props.get(prefix + "ssl"),     false);
        String  user     = props.getOrDefault(prefix + "user",      "admin");
        String  password = props.getOrDefault(prefix + "password",  "");
        String  basePath = props.getOrDefault(prefix + "base.path", "/devmgr/v2");
        String  systemId = props.getOrDefault(prefix + "system.id", "");
        return builder()
                .host(host).port(port).ssl(ssl)
                .user(user).password(password)
                .basePath(basePath).systemId(systemId)
                .build();
    }

    public String  getHost()     { return host; }
    public int     getPort()     { return port; }
    public boolean isSsl()       { return ssl; }
    public String  getUser()     { return user; }
    public String  getPassword() { return password; }
    public String  getBasePath() { return basePath; }
    public String  getSystemId() { return systemId; }
    public boolean isDebug()     { return debug; }

    public static final class Builder {
        private String  host;
        private int     port;
        private boolean ssl;
        private String  user;
        private String  password;
        /**
         * Preset so a builder that never calls basePath still targets the default path; passing
         * null later is also covered by the constructor fallback.
         */
        private String  basePath = "/devmgr/v2";
        private String  systemId;
        private boolean debug;

        public Builder host(String h)      { this.host     = h; return this; }
        public Builder port(int p)         { this.port     = p; return this; }
        public Builder ssl(boolean s)      { this.ssl      = s; return this; }
        public Builder user(String u)      { this.user     = u; return this; }
        public Builder password(String p)  { this.password = p; return this; }
        public Builder basePath(String b)  { this.basePath = b; return this; }
        public Builder systemId(String s)  { this.systemId = s; return this; }
        public Builder debug(boolean d)    { this.debug    = d; return this; }

        /**
         * Each call creates a new config from the builder's current values, so one builder can
         * produce several configs.
         */
        public ESeriesConfig build() { return new ESeriesConfig(this); }
    }
}
