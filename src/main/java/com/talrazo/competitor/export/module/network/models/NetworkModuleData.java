/*
 * Bundles every kind of network export record into one JSON document, with each list stored under
 * its own upper-case key such as "NETWORKDEVICE" or "IPAM". The class only holds the lists;
 * nothing here filters, merges or checks them. A list that is never assigned stays null and, under
 * the NON_NULL rule, is left out of the output entirely.
 */
package com.talrazo.competitor.export.module.network.models;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.talrazo.competitor.export.model.AbstractModuleData;
import com.talrazo.competitor.export.model.ThresholdProfile;

import java.util.List;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class NetworkModuleData extends AbstractModuleData {

  /**
   * Holds the same text as the JSON key used for the WLC device list.
   */
  public static final String WLC_DEVICE_FEATURE = "WLC";

  @JsonProperty("NETWORKDEVICE")
  private List<NetworkDevice> devices;

  @JsonProperty("NETWORK_CREDENTIALS")
  private List<NetworkCredential> credentials;

  @JsonProperty("NCM")
  private List<NCMDevice> ncmDevices;

  @JsonProperty("WLC")
  private List<WLCDevice> wlcDevices;

  /**
   * Threshold profiles use the shared ThresholdProfile type from the general model package rather
   * than a network-specific one.
   */
  @JsonProperty("THRESHOLD_PROFILES")
  private List<ThresholdProfile> thresholdProfileList;
  
  @JsonProperty("IPAM")
  private List<IPAMSubnet> subnets;

  @JsonProperty("DEVICE_TEMPLATE")
  private List<DeviceTemplate> deviceTemplates;

  @JsonProperty("NCM_DEVICE_TEMPLATE")
  private List<NCMDeviceTemplate> ncmDeviceTemplates;

  /**
   * Lets Jackson create an empty instance before binding the lists.
   */
  public NetworkModuleData() {}

  /**
   * Fills only devices and credentials, so the other six lists stay null and are omitted when the
   * object is written.
   */
  public NetworkModuleData(List<NetworkDevice> devices, List<NetworkCredential> credentials) {
    this.devices = devices;
    this.credentials = credentials;
  }

  public List<NetworkDevice> getDevices() {
    return devices;
  }

  /**
   * Stores the caller's list reference as is, so later changes the caller makes to that list show
   * up in the export.
   */
  public void setDevices(List<NetworkDevice> devices) {
    this.devices = devices;
  }

  public List<NetworkCredential> getCredentials() {
    return credentials;
  }

  public void setCredentials(List<NetworkCredential> credentials) {
    this.credentials = credentials;
  }

  public List<NCMDevice> getNcmDevices() {
    return ncmDevices;
  }

  public void setNcmDevices(List<NCMDevice> ncmDevices) {
    this.ncmDevices = ncmDevices;
  }

  public List<WLCDevice> getWlcDevices() {
    return wlcDevices;
  }

  public void setWlcDevices(List<WLCDevice> wlcDevices) {
    this.wlcDevices = wlcDevices;
  }

  public List<ThresholdProfile> getThresholdProfileList() {
    return thresholdProfileList;
  }

  public void setThresholdProfileList(List<ThresholdProfile> thresholdProfileList) {
    this.thresholdProfileList = thresholdProfileList;
  }

  public List<IPAMSubnet> getSubnets() {
    return subnets;
  }

  public void setSubnets(List<IPAMSubnet> subnets) {
    this.subnets = subnets;
  }

  public List<DeviceTemplate> getDeviceTemplates() {
    return deviceTemplates;
  }

  public void setDeviceTemplates(List<DeviceTemplate> deviceTemplates) {
    this.deviceTemplates = deviceTemplates;
  }

  public List<NCMDeviceTemplate> getNcmDeviceTemplates() {
    return ncmDeviceTemplates;
  }

  public void setNcmDeviceTemplates(List<NCMDeviceTemplate> ncmDeviceTemplates) {
    this.ncmDeviceTemplates = ncmDeviceTemplates;
  }

}
