/*
 * Holds a monitor run's settings, copied once from the constructor's map, beside a separate state
 * map that starts empty; put methods return this so calls chain.
 */
package com.talrazo.probe.framework.runtime;

import java.util.HashMap;
import java.util.Map;

public class MonitorExecutionContext {
    private final Map<String, Object> config = new HashMap<>();
    private final Map<String, Object> state = new HashMap<>();

    public MonitorExecutionContext(Map<String, Object> initialConfig) {
        if (initialConfig != null) this.config.putAll(initialConfig);
    }

    public Object getConfig(String key) { return config.get(key); }
    /**
     * Gives null both for a missing key and for a stored null; any other value goes through
     * toString.
     */
    public String getConfigString(String key) {
    	Object o = config.get(key);
	    return o == null ? null : o.toString();
	}
    public MonitorExecutionContext putConfig(String key, Object val) { config.put(key, val); return this; }
    public MonitorExecutionContext putState(String key, Object val) { state.put(key, val); return this; }
    public Object getState(String key) { return state.get(key); }
}
