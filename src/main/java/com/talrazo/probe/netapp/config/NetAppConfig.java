/*
 * Holds one immutable set of connection, API and retry settings for a storage endpoint. Values are
 * gathered through Builder, whose setters only store, and build() hands them to the private
 * constructor, which replaces null, empty or out-of-range values with defaults. toBuilder reopens
 * an instance for copying with changes. A per-thread slot lets code bind the active config with
 * bindActiveResolved and read it back with getActiveResolved, while applyToSystemProperties
 * separately publishes the values as JVM-wide system properties.
 */
package com.talrazo.probe.netapp.config;

import com.talrazo.probe.netapp.util.StorageDcLogger;

public final class NetAppConfig {

    private static final StorageDcLogger LOG = StorageDcLogger.getLogger("storagedc");
    
    /**
     * Each thread sees only its own bound config; pooled threads keep a value until
     * clearActiveResolved, so a bind should be paired with a clear once the work ends.
     */
    private static final ThreadLocal<NetAppConfig> ACTIVE = new ThreadLocal<>();

    private final String host;
    private final int port;
    private final boolean ssl;
    private final String user;
    private final String password;

    /**
     * Stored as major times 100 plus minor, which applyToSystemProperties turns back into dotted
     * text.
     */
    private final int apiVersion;       // e.g. 120 == ONTAPI 1.20
    private final String zapiPath;
    private final String topoNamespace;
    private final String topoBlacklist;

    private final String mode;

    private final boolean debug;

    private final int connectTimeoutMs;
    private final int readTimeoutMs;
    private final int retryMax;
    private final int retryDelayMs;

    private NetAppConfig(Builder b) {
        this.host = b.host != null ? b.host : "";
        // A port of zero or below picks the default from ssl, 443 with ssl on and 80 with it off;
        // since the builder port starts at 0, an unset port always takes this path.
        this.port = b.port > 0 ? b.port : (b.ssl ? 443 : 80);
        this.ssl = b.ssl;
        this.user = b.user != null ? b.user : "";
        this.password = b.password != null ? b.password : "";
        this.apiVersion = b.apiVersion > 0 ? b.apiVersion : 120;
        // Null or empty becomes "/", and a missing leading slash is added, so "servlet/x" becomes
        // "/servlet/x".
        this.zapiPath = (b.zapiPath == null || b.zapiPath.isEmpty()) ? "/" :
            (b.zapiPath.startsWith("/") ? b.zapiPath : "/" + b.zapiPath);
        this.topoNamespace = b.topoNamespace != null ? b.topoNamespace : "";
        this.topoBlacklist = b.topoBlacklist != null ? b.topoBlacklist : "";
        this.mode = b.mode != null ? b.mode : "";

        this.debug = b.debug;
        this.connectTimeoutMs = b.connectTimeoutMs > 0 ? b.connectTimeoutMs : 15_000;
        this.readTimeoutMs = b.readTimeoutMs > 0 ? b.readTimeoutMs : 60_000;
        // Zero is a valid retry count and is kept; only a negative value falls back to 2, whereas
        // the timeouts and the delay treat zero as unset too.
        this.retryMax = b.retryMax >= 0 ? b.retryMax : 2;
        this.retryDelayMs = b.retryDelayMs > 0 ? b.retryDelayMs : 1_000;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static void bindActiveResolved(NetAppConfig c) {
        ACTIVE.set(c);
    }
    
    public static NetAppConfig getActiveResolved() {
        // Returns null when nothing is bound on the calling thread.
        return ACTIVE.get();
    }
    
    public static void clearActiveResolved() {
    	ACTIVE.remove();
    }

    // --------- getters ---------
    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public boolean isSsl() {
        return ssl;
    }

    public String getUser() {
        return user;
    }

    public String getPassword() {
        return password;
    } // never log this

    public int getApiVersion() {
        return apiVersion;
    }

    public String getZapiPath() {
        return zapiPath;
    }

    public String getTopoNamespace() {
        return topoNamespace;
    }

    public String getTopoBlacklist() {
        return topoBlacklist;
    }

    public String getMode() {
        return mode;
    }

    public boolean isDebug() {
        return debug;
    }

    public int getConnectTimeoutMs() {
        return connectTimeoutMs;
    }

    public int getReadTimeoutMs() {
        return readTimeoutMs;
    }

    public int getRetryMax() {
        return retryMax;
    }

    public int getRetryDelayMs() {
        return retryDelayMs;
    }

    // --------- builder ---------
    public static final class Builder {
        private String host;
        private int port;
        /**
         * The builder defaults ssl and debug to true; host, user and password stay null until set
         * and become empty strings in build.
         */
        private boolean ssl = true;
        private String user;
        private String password;

        private int apiVersion = 120;
        private String zapiPath = "/";
        private String topoNamespace = "";
        private String topoBlacklist = "";
        private String mode = "";

        private boolean debug = true;
        private int connectTimeoutMs = 15_000;
        private int readTimeoutMs = 60_000;
        private int retryMax = 2;
        private int retryDelayMs = 1_000;

        public Builder host(String v) {
            this.host = v;
            return this;
        }

        public Builder port(int v) {
            this.port = v;
            return this;
        }

        public Builder ssl(boolean v) {
            this.ssl = v;
            return this;
        }

        public Builder user(String v) {
            this.user = v;
            return this;
        }

        public Builder password(String v) {
            this.password = v;
            return this;
        }

        public Builder apiVersion(int v) {
            this.apiVersion = v;
            return this;
        }

        public Builder zapiPath(String v) {
            this.zapiPath = v;
            return this;
        }

        public Builder topoNamespace(String v) {
            this.topoNamespace = v;
            return this;
        }

        public Builder topoBlacklist(String v) {
            this.topoBlacklist = v;
            return this;
        }

        public Builder mode(String v) {
            this.mode = v;
            return this;
        }

        public Builder debug(boolean v) {
            this.debug = v;
            return this;
        }

        public Builder connectTimeoutMs(int v) {
            this.connectTimeoutMs = v;
            return this;
        }

        public Builder readTimeoutMs(int v) {
            this.readTimeoutMs = v;
            return this;
        }

        public Builder retryMax(int v) {
            this.retryMax = v;
            return this;
        }

        public Builder retryDelayMs(int v) {
            this.retryDelayMs = v;
            return this;
        }

        /**
         * Each call builds a new instance from the builder's current values, so one builder can
         * produce several configs.
         */
        public NetAppConfig build() {
            return new NetAppConfig(this);
        }
    }

    // Re-open builder with current values as defaults.
    public Builder toBuilder() {
        // Values copied here are already normalized, so the port is explicit; for example, a
        // config built with ssl on and no port has 443, and toBuilder().ssl(false).build() keeps
        // 443 rather than switching to 80.
        return new Builder()
            .host(this.host).port(this.port).ssl(this.ssl)
            .user(this.user).password(this.password)
            .apiVersion(this.apiVersion).zapiPath(this.zapiPath)
            .topoNamespace(this.topoNamespace).topoBlacklist(this.topoBlacklist)
            .mode(this.mode)
            .debug(this.debug)
            .connectTimeoutMs(this.connectTimeoutMs).readTimeoutMs(this.readTimeoutMs)
            .retryMax(this.retryMax).retryDelayMs(this.retryDelayMs);
    }
    
    public void applyToSystemProperties() {
        // These properties are global to the JVM, so unlike the per-thread slot, the last config
        // applied wins for every thread.
        System.setProperty("netapp.host",          this.host);
        System.setProperty("netapp.port",          String.valueOf(this.port));
        System.setProperty("netapp.ssl",           String.valueOf(this.ssl));
        System.setProperty("netapp.user",          this.user);
        System.setProperty("netapp.pass",          this.password);
        // Splits the encoded version into two parts and pads the minor to two digits: 120 gives
        // "1.20" and 905 gives "9.05".
        System.setProperty("netapp.ontapi.version",String.format("%d.%02d", apiVersion/100, apiVersion%100));
        System.setProperty("netapp.zapi.path",     this.zapiPath);
        System.setProperty("topo.namespace",       this.topoNamespace);
        System.setProperty("topo.blacklist",       this.topoBlacklist);
        // An empty mode leaves netapp.mode untouched, so a value set by an earlier call stays in
        // place.
        if (this.mode != null && !this.mode.isEmpty())
            System.setProperty("netapp.mode",       this.mode);
    }

}
