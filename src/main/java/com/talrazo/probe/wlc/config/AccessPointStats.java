/*
 * Accumulates per-access-point traffic figures: transmit and receive totals, the set of
 * broadcasting SSIDs, and per-SSID client counts and usage. The set and both maps are created
 * lazily on first write, and a read before any write returns an empty set or zero instead of
 * failing. The update methods add to a running total, and the clearAndUpdate methods overwrite it.
 */
package com.talrazo.probe.wlc.config;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class AccessPointStats {
   /**
    * Boxed totals start at 0.0, and every mutator turns a null argument into 0.0, so these fields
    * never become null.
    */
   private Double txUsage = 0.0;
   private Double rxUsage = 0.0;
   private Set<String> ssidList;
   // Key : SSID name, Number of clients for that SSID.
   private Map<String, Integer> wLanClientCountMap;
   // Key : SSID name, Usage for that SSID.
   private Map<String, Double> wLanUsageMap;

   public Double getTxUsage() {
      return txUsage;
   }

   /**
    * Adds to the running total, so updateTxUsage(2.5) followed by updateTxUsage(1.5) leaves 4.0.
    */
   public void updateTxUsage(Double txUsage) {
      if (txUsage == null) {
         txUsage = 0.0;
      }

      this.txUsage += txUsage;
   }

   public void clearAndUpdateTxUsage(Double txUsage) {
      if (txUsage == null) {
         txUsage = 0.0;
      }

      this.txUsage = txUsage;
   }

   public Double getRxUsage() {
      return rxUsage;
   }

   public void updateRxUsage(Double rxUsage) {
      if (rxUsage == null) {
         rxUsage = 0.0;
      }

      this.rxUsage += rxUsage;
   }

   public void clearAndUpdateRxUsage(Double rxUsage) {
      if (rxUsage == null) {
         rxUsage = 0.0;
      }

      this.rxUsage = rxUsage;
   }

   /**
    * Returns a read-only view, not a copy, so later additions through
    * addWLanNameToBroadcastingSSIDList show up in a view already handed out.
    */
   public Set<String> getBroadcastingSSIDList() {
      if (this.ssidList == null) {
         this.ssidList = new HashSet<>();
      }

      return Collections.unmodifiableSet(this.ssidList);
   }

   /**
    * Stores the caller's set itself, so later adds write into that set. A null argument is
    * allowed; the next get or add creates a new empty set.
    */
   public void setBroadcastingSSIDList(Set<String> ssidList) {
      this.ssidList = ssidList;
   }

   public void addWLanNameToBroadcastingSSIDList(String ssid) {
      if (this.ssidList == null) {
         this.ssidList = new HashSet<>();
      }

      this.ssidList.add(ssid);
   }

   /**
    * merge with Integer::sum accumulates, so incrementing "guest" by 3 and then by 2 gives 5 for
    * "guest".
    */
   public void incrementWLanClientCount(String ssidName, int clientCount) {
      if (this.wLanClientCountMap == null) {
         this.wLanClientCountMap = new HashMap<>();
      }

      wLanClientCountMap.merge(ssidName, clientCount, Integer::sum);
   }

   public int getWLanClientCount(String ssidName) {
      if (this.wLanClientCountMap == null) {
         return 0;
      }

      return wLanClientCountMap.getOrDefault(ssidName, 0);
   }

   /**
    * Total across all SSIDs, for example 5 on "guest" and 4 on "corp" gives 9.
    */
   public int getClientCount() {
      if (wLanClientCountMap == null) {
         return 0;
      }

      return wLanClientCountMap.values().stream().mapToInt(Integer::intValue).sum();
   }

   /**
    * Same accumulation as the client counts, using Double::sum per SSID name.
    */
   public void incrementWLanUsage(String ssidName, double usage) {
      if (this.wLanUsageMap == null) {
         this.wLanUsageMap = new HashMap<>();
      }

      wLanUsageMap.merge(ssidName, usage, Double::sum);
   }

   public double getWLanUsage(String ssidName) {
      if (this.wLanUsageMap == null) {
         return 0.0;
      }

      return wLanUsageMap.getOrDefault(ssidName, 0.0);
   }
}
