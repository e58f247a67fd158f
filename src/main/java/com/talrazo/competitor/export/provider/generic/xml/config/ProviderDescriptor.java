/*
 * Holds the parsed parts of a provider descriptor in final fields set once by a constructor,
 * exposes them through getters, and offers a lookup of a module by its name.
 */
package com.talrazo.competitor.export.provider.generic.xml.config;

import java.util.List;

/**
 * Top-level parsed representation of a provider XML descriptor file.
 */
public class ProviderDescriptor {

    private final String type;
    private final String displayname;
    private final boolean beta;
    private final ConnectionConfig connection;
    private final AuthConfig auth;
    private final SessionExpiryConfig sessionExpiry;
    private final ThrottleConfig throttle;
    private final RmmConfig rmm;
    private final List<ModuleConfig> modules;
    private final FetchRegistry fetchRegistry;
    /**
     * The only field the shorter constructor leaves unset, so it stays null for descriptors built
     * that way.
     */
    private final FormConfig form;

    public ProviderDescriptor(String type, String displayname, boolean beta,
                              ConnectionConfig connection,
                              AuthConfig auth, SessionExpiryConfig sessionExpiry,
                              ThrottleConfig throttle, RmmConfig rmm,
                              List<ModuleConfig> modules, FetchRegistry fetchRegistry) {
        // Delegates to the full constructor with a null form, so getForm returns null for
        // descriptors made here.
        this(type, displayname, beta, connection, auth, sessionExpiry,
             throttle, rmm, modules, fetchRegistry, null);
    }

    public ProviderDescriptor(String type, String displayname, boolean beta,
                              ConnectionConfig connection,
                              AuthConfig auth, SessionExpiryConfig sessionExpiry,
                              ThrottleConfig throttle, RmmConfig rmm,
                              List<ModuleConfig> modules, FetchRegistry fetchRegistry,
                              FormConfig form) {
        this.type = type;
        this.displayname = displayname;
        this.beta = beta;
        this.connection = connection;
        this.auth = auth;
        this.sessionExpiry = sessionExpiry;
        this.throttle = throttle;
        this.rmm = rmm;
        // The list reference is stored as passed, not copied, so changes made through it by the
        // caller or by getModules show up in getModule; a null list makes getModule throw.
        this.modules = modules;
        this.fetchRegistry = fetchRegistry;
        this.form = form;
    }

    public String getType() {
        return type;
    }

    public String getDisplayname() {
        return displayname;
    }

    public boolean isBeta() {
        return beta;
    }

    public ConnectionConfig getConnection() {
        return connection;
    }

    public AuthConfig getAuth() {
        return auth;
    }

    public SessionExpiryConfig getSessionExpiry() {
        return sessionExpiry;
    }

    public ThrottleConfig getThrottle() {
        return throttle;
    }

    public RmmConfig getRmm() {
        return rmm;
    }

    public List<ModuleConfig> getModules() {
        return modules;
    }

    public FetchRegistry getFetchRegistry() {
        return fetchRegistry;
    }

    /** Descriptor-level form spec; null when constructed without one. */
    public FormConfig getForm() {
        return form;
    }

    public ModuleConfig getModule(String moduleName) {
        // Scans in list order and returns the first module whose name equals moduleName, so with
        // duplicate names the later entries are never returned; a module whose getName returns
        // null throws here.
        for (ModuleConfig m : modules) {
            if (m.getName().equals(moduleName)) {
                return m;
            }
        }
        // Reached when nothing matches, including an empty list, so callers must handle a null
        // module.
        return null;
    }
}
