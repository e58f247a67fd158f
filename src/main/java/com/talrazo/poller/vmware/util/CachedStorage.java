package com.talrazo.poller.vmware.util;

import java.util.concurrent.ConcurrentHashMap;

/**
 * CachedStorage class to access cache base on method.
 */
public class CachedStorage {

    /**
     * Raw Cache type, so callers cast keys and values to the types the cache was built with.
     */
    private static final ConcurrentHashMap<String, Cache> CACHED_STORAGE = new ConcurrentHashMap<>();

    static {
        // Runs at class load with the default one-hour interval, so getCache for this key is never
        // null.
        CachedStorage.putCache(CachedStorageConstants.ESX_HOST_IP_CACHE, new Cache<String, String>());
    }

    /**
     * Method to get Cache implementation.
     */
    public static Cache getCache(String key) {
        return CACHED_STORAGE.get(key);
    }

    /**
     * Method for wrapping up of the cache in CACHED_STORAGE.
     */
    public static void putCache(String key, Cache cache) {
        // A null cache is ignored. Putting again under an existing key replaces the earlier cache.
        if (cache != null) {
            CACHED_STORAGE.put(key, cache);
        }
    }
}
