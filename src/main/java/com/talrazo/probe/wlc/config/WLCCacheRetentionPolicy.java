package com.talrazo.probe.wlc.config;

/**
 * Implemented by cached entries. WLCDataCache treats a null TTL as never expiring.
 */
public interface WLCCacheRetentionPolicy {
   public long getLastUpdatedTime();

   /**
    * Time-To-Live for the data in milliseconds.
    * 
    * @return Number of milliseconds the data should be retained.
    */
   public Long getTTL();
}
