package com.talrazo.probe.cisco.ucs;

/** Connection settings of one UCS Manager (after ESeriesConfig). */
public final class UcsConfig {

    private final String host;
    private final int    port;
    private final boolean ssl;
    private final String user;
    private final String password;
    private final boolean debug;

    private UcsConfig(Builder b) {
        this.host     = b.host     != null ? b.host     : "";
        // A port of zero or below picks the scheme default: 443 with SSL, 80 without.
        this.port     = b.port > 0 ? b.port : (b.ssl ? 443 : 80);
        this.ssl      = b.ssl;
        this.user     = b.user     != null ? b.user     : "";
        this.password = b.password != null ? b.password : "";
        this.debug    = b.debug;
    }

    public static Builder builder() { return new Builder(); }

    /** Summary line for the collection log. */
    public static String configSummary() {
        return "UCS Config: connection settings from the device configuration";
    }

    /** scheme://host:port; the client appends /nuova. */
    public String getBaseUrl() {
        return (ssl ? "https" : "http") + "://" + host + ":" + port;
    }

    public String  getHost()     { return host; }
    public int     getPort()     { return port; }
    public boolean isSsl()       { return ssl; }
    public String  getUser()     { return user; }
    public String  getPassword() { return password; }
    public boolean isDebug()     { return debug; }

    public static final class Builder {
        private String  host;
        private int     port;
        private boolean ssl;
        private String  user;
        private String  password;
        private boolean debug;

        public Builder host(String h)     { this.host     = h; return this; }
        public Builder port(int p)        { this.port     = p; return this; }
        public Builder ssl(boolean s)     { this.ssl      = s; return this; }
        public Builder user(String u)     { this.user     = u; return this; }
        public Builder password(String p) { this.password = p; return this; }
        public Builder debug(boolean d)   { this.debug    = d; return this; }

        public UcsConfig build() { return new UcsConfig(this); }
    }
}
