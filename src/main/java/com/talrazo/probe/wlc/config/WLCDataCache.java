package com.talrazo.probe.wlc.config;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One cache per controller IP, shared through DEVICE_CACHE. AP entries are keyed by decimal MAC
 * and WLAN entries by WLAN ID. Expired entries are removed only when they are read or listed.
 */
public class WLCDataCache {

   private final Map<String, AccessPointConfigData> apConfigData;
   private final Map<Integer, WLanConfigData> wLanConfigData;

   private static final Map<String, WLCDataCache> DEVICE_CACHE = new ConcurrentHashMap<>();

   private WLCDataCache() {
      this.apConfigData = new ConcurrentHashMap<>();
      this.wLanConfigData = new ConcurrentHashMap<>();
   }

   public static WLCDataCache getInstance(String deviceIp) {
      // computeIfAbsent on a ConcurrentHashMap creates at most one cache per IP even under
      // concurrent calls. A null IP throws NullPointerException.
      return DEVICE_CACHE.computeIfAbsent(deviceIp, ip -> new WLCDataCache());
   }

   private static boolean isExpired(WLCCacheRetentionPolicy data) {
      Long ttl = data.getTTL();

      if (ttl == null) {
         return false;
      }

      // The comparison is strict. With the 15-minute TTL of 900000 ms, an entry aged exactly
      // 900000 ms is still live and one aged 900001 ms has expired.
      return (System.currentTimeMillis() - data.getLastUpdatedTime()) > ttl;
   }

   public boolean isAPCacheDataExpired(String macInDecimal) {
      AccessPointConfigData data = apConfigData.get(macInDecimal);

      // A missing entry reports true, the same as an expired one.
      return (data == null || isExpired(data));
   }

   /**
    * Returns the latest AccessPointData for a given MAC address.
    * 
    * @param macInDecimal MAC-address in decimal converted format
    * @return AccessPointData if the MAC-address exists and not expired, else null.
    */
   public AccessPointConfigData getAccessPointConfigData(String macInDecimal) {
      if (macInDecimal == null) {
         return null;
      }
      AccessPointConfigData data = apConfigData.get(macInDecimal);

      if (data == null) {
         return null;
      }

      if (isExpired(data)) {
         // The two-argument remove deletes only if the key still maps to this instance, so an
         // entry cached concurrently is kept.
         apConfigData.remove(macInDecimal, data);
         return null;
      }

      return data;
   }

   /**
    * Returns latest (non expired) data for all AccessPoints.
    * 
    * @return Map of key : MAC-address, value : AccessPointData.
    */
   public Map<String, AccessPointConfigData> getAllLatestAPConfigData() {
      // Prunes expired entries from the live map before copying it.
      apConfigData.values().removeIf(WLCDataCache::isExpired);

      // Immutable copy for callers
      return Map.copyOf(apConfigData);
   }

   public void cacheAPConfigData(String macInDecimal, AccessPointConfigData accessPointConfigData) {
      if (macInDecimal == null || accessPointConfigData == null) {
         return;
      }
      // Replaces any entry for this MAC, so the entry's age restarts from the new object's
      // timestamp.
      apConfigData.put(macInDecimal, accessPointConfigData);
   }

   /**
    * A null map leaves the cache as it is, and an empty map empties it. The lock orders bulk
    * replacements against each other only; the other methods do not take it.
    */
   public synchronized void cacheAllAPConfigData(Map<String, AccessPointConfigData> accessPointConfigData) {
      if (accessPointConfigData == null) {
         return;
      }
      apConfigData.clear();
      apConfigData.putAll(accessPointConfigData);
   }

   public boolean isWLanCacheDataExpired(int wLanId) {
      WLanConfigData data = wLanConfigData.get(wLanId);

      return (data == null || isExpired(data));
   }

   /**
    * Returns the latest WLANData for a given WLAN ID.
    * 
    * @param wLanId WLAN ID
    * @return WLanData if the WLAN ID exists and not expired, else null.
    */
   public WLanConfigData getWLanConfigData(int wLanId) {
      WLanConfigData data = wLanConfigData.get(wLanId);

      if (data == null) {
         return null;
      }

      if (isExpired(data)) {
         wLanConfigData.remove(wLanId, data);
         return null;
      }

      return data;
   }

   /**
    * Returns latest (non expired) data for all WLANs.
    * 
    * @return Map of key : WLAN ID, value : wLanConfigData.
    */
   public Map<Integer, WLanConfigData> getAllWLanConfigData() {
      wLanConfigData.values().removeIf(WLCDataCache::isExpired);

      // Immutable copy for callers
      return Map.copyOf(wLanConfigData);
   }

   public void cacheWLanConfigData(int wLanId, WLanConfigData wLanConfigData) {
      if (wLanConfigData == null) {
         return;
      }
      this.wLanConfigData.put(wLanId, wLanConfigData);
   }

   public synchronized void cacheAllWLanConfigData(Map<Integer, WLanConfigData> wLanConfigData) {
      if (wLanConfigData == null) {
         return;
      }
      this.wLanConfigData.clear();
      this.wLanConfigData.putAll(wLanConfigData);
   }

   /**
    * Returns the latest update time in the given map.
    * 
    * @param allCacheData Map whose values are of type WLCCacheRetentionPolicy
    * @return The latest update time
    */
   public long getLatestUpdatedTime(Map<String, ? extends WLCCacheRetentionPolicy> allCacheData) {
      // Returns 0 for an empty map; times of 1000 and 2500 give 2500. Nothing is pruned here, so
      // expired entries also count.
      return allCacheData.values().stream().mapToLong(WLCCacheRetentionPolicy::getLastUpdatedTime).max().orElse(0);
   }
}
