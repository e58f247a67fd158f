/*
 * Holds key-value pairs in a ConcurrentHashMap and empties the whole map once the clear interval
 * (milliseconds, one hour by default) has passed since construction or the last clear. Only get
 * checks this, so put never clears.
 */
package com.talrazo.poller.vmware.util;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Generic Cache implementation.
 */
public class Cache<K, V> {

    private final AtomicLong cacheClearedAt = new AtomicLong(System.currentTimeMillis());
    private final ConcurrentHashMap<K, V> cache = new ConcurrentHashMap<>();
    private long cacheClearInterval = java.util.concurrent.TimeUnit.HOURS.toMillis(1);

    public Cache() {
    }

    public Cache(long cacheClearInterval) {
        this.cacheClearInterval = cacheClearInterval;
    }

    /**
     * Method to get value for the key.
     */
    public V get(K key) {
        checkAndClearCache();
        return cache.get(key);
    }

    /**
     * Method to put value.
     */
    public void put(K key, V values) {
        // ConcurrentHashMap rejects null values, so a null put is ignored.
        if (values != null) {
            cache.put(key, values);
        }
    }

    /**
     * Method to clear cache.
     */
    private void checkAndClearCache() {
        // E.g. interval 1000, last clear at 5000: a get at 6000 clears, one at 5999 does not.
        if (System.currentTimeMillis() - cacheClearedAt.longValue() >= cacheClearInterval) {
            cacheClearedAt.set(System.currentTimeMillis());
            cache.clear();
        }
    }
}
