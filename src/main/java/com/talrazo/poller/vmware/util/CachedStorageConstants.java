package com.talrazo.poller.vmware.util;

/**
 * Constants for cached storage.
 */
public class CachedStorageConstants {
    /**
     * Key under which CachedStorage registers its host IP cache at class load.
     */
    public static final String ESX_HOST_IP_CACHE = "ESX_HOST_IP_CACHE";
}
