/*
 * Holds one access point's configuration snapshot, keyed by a MAC string in decimal form, built
 * either empty or from a JSON object in which every missing key falls back to a default. The
 * creation time is fixed in the constructor, and with the 15-minute TTL it lets WLCDataCache treat
 * the snapshot as expired and drop it on read. Traffic figures live in an owned AccessPointStats
 * that callers change in place. getAPConfigData writes a differently keyed JSON view of part of
 * the state.
 */
package com.talrazo.probe.wlc.config;

import java.time.Duration;

import org.json.JSONObject;

public class AccessPointConfigData implements WLCCacheRetentionPolicy {
   private final String macInDecimal;
   private String name;
   private String macAddress;
   private String ipAddress;
   private String channels;
   private String model;
   private String swVersion;
   private String hwVersion;
   private int apAdminStatus;
   /**
    * Only the one-argument constructor relies on this -1. There, admin status stays at the int
    * default 0 while operational status starts at -1, the same value the JSON constructor uses for
    * a missing key.
    */
   private int apOperationalStatus = -1;
   private String wlcDevName;
   private String serialNo;

   /**
    * Set once at construction; no setter touches it, so an entry's age always counts from when it
    * was built, and refreshing it means building a new instance.
    */
   private final long lastUpdatedTime;
   /**
    * 15 minutes is 900000 ms. WLCDataCache expires an entry only when now minus lastUpdatedTime is
    * strictly greater than this, so an entry exactly 900000 ms old is still returned and one
    * 900001 ms old is not.
    */
   private final static long TTL_MS = Duration.ofMinutes(15).toMillis();

   private final AccessPointStats stats = new AccessPointStats();

   public AccessPointConfigData(String macInDecimal) {
      this.macInDecimal = macInDecimal;
      this.lastUpdatedTime = System.currentTimeMillis();
   }

   public AccessPointConfigData(String macInDecimal, JSONObject apData) {
      this.macInDecimal = macInDecimal;

      // Input keys differ from those getAPConfigData writes (for example "mac_address" here,
      // "mac_addr" there). Missing strings become "" and missing statuses become -1.
      this.name = apData.optString("ap_name", "");
      this.macAddress = apData.optString("mac_address", "");
      this.ipAddress = apData.optString("ip_address", "");
      this.channels = apData.optString("channel", "");
      this.model = apData.optString("model", "");
      this.swVersion = apData.optString("sw_version", "");
      this.hwVersion = apData.optString("hw_version", "");
      this.apAdminStatus = apData.optInt("admin_status", -1);
      this.apOperationalStatus = apData.optInt("operational_status", -1);
      this.wlcDevName = apData.optString("wlc_dev_name", "");
      this.serialNo = apData.optString("serial_no", "");

      // The clearAndUpdate variants replace rather than add, so a fresh snapshot's usage equals
      // the JSON values, with 0.0 for a missing key.
      stats.clearAndUpdateTxUsage(apData.optDouble("tx_usage", 0.0));
      stats.clearAndUpdateRxUsage(apData.optDouble("rx_usage", 0.0));

      this.lastUpdatedTime = System.currentTimeMillis();
   }

   /**
    * Returns the live stats object, not a copy; updates made through it are visible to every
    * holder of this snapshot.
    */
   public AccessPointStats getStats() {
      return stats;
   }

   @Override
   public long getLastUpdatedTime() {
      return lastUpdatedTime;
   }

   @Override
   public Long getTTL() {
      return TTL_MS;
   }

   public String getName() {
      return name;
   }

   public void setName(String name) {
      this.name = name;
   }

   public String getMacAddress() {
      return macAddress;
   }

   public void setMacAddress(String macAddress) {
      this.macAddress = macAddress;
   }

   public String getIpAddress() {
      return ipAddress;
   }

   public void setIpAddress(String ipAddress) {
      this.ipAddress = ipAddress;
   }

   public String getChannels() {
      return channels;
   }

   public void setChannels(String channels) {
      this.channels = channels;
   }

   public String getModel() {
      return model;
   }

   public void setModel(String model) {
      this.model = model;
   }

   public String getSwVersion() {
      return swVersion;
   }

   public void setSwVersion(String swVersion) {
      this.swVersion = swVersion;
   }

   public String getHwVersion() {
      return hwVersion;
   }

   public void setHwVersion(String hwVersion) {
      this.hwVersion = hwVersion;
   }

   public int getApAdminStatus() {
      return apAdminStatus;
   }

   public void setApAdminStatus(int apAdminStatus) {
      this.apAdminStatus = apAdminStatus;
   }

   public int getApOperationalStatus() {
      return apOperationalStatus;
   }

   public void setApOperationalStatus(int apOperationalStatus) {
      this.apOperationalStatus = apOperationalStatus;
   }

   public String getMacInDecimal() {
      return macInDecimal;
   }

   public String getWLCDeviceName() {
      return wlcDevName;
   }

   public void setWLCDeviceName(String wlcDevName) {
      this.wlcDevName = wlcDevName;
   }

   public String getSerialNo() {
      return serialNo;
   }

   public void setSerialNo(String serialNo) {
      this.serialNo = serialNo;
   }

   /**
    * Only six keys are written, several renamed from the input JSON, and "sys_desc" is always an
    * empty string. With org.json, put with a null value leaves that key out, so a snapshot built
    * with the one-argument constructor yields only "sys_desc".
    */
   public JSONObject getAPConfigData() {
      JSONObject apConfig = new JSONObject();
      apConfig.put("mac_addr", macAddress);
      apConfig.put("serial_no", serialNo);
      apConfig.put("sw_ver", swVersion);
      apConfig.put("sys_desc", "");
      apConfig.put("channels", channels);
      apConfig.put("wlc_name", wlcDevName);
      return apConfig;
   }

   @Override
   public String toString() {
      return "[" + name + " - " + ipAddress + " - " + macAddress + "]";
   }
}
