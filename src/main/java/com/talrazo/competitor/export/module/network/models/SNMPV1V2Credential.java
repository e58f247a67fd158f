/*
 * Carries the settings of an SNMP v1/v2 credential, tagged with the type name "snmpv1v2" and the
 * fixed credential type 1 that is handed to the NetworkCredential base. Its JSON keys sit on the
 * getters and setters, with each pair naming the same key so that a value written out reads back
 * into the same field. Port, timeout and retry values are kept as strings and are not parsed or
 * checked here.
 */
package com.talrazo.competitor.export.module.network.models;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

/**
 * SNMP V1 V2 Credential
 */
@JsonTypeName("snmpv1v2")
public class SNMPV1V2Credential extends NetworkCredential {
  /**
   * Both constructors pass this to the base constructor, so every instance of this class carries
   * type 1.
   */
  public static final int CREDENTIAL_TYPE = 1;

  /**
   * PORT NUMBER
   */
  private String snmpPort;

  /**
   * RESPONSE WAIT TIME
   */
  private String snmpTimeout;

  /**
   * RETRY
   */
  private String snmpRetries;

  /**
   * READ COMMUNITY
   */
  private String readCommunity;

  /**
   * WRITE COMMUNITY
   */
  private String writeCommunity;

  /**
   * CREDENTIAL DESCRIPTION
   */
  private String description;

  /**
   * Leaves the credential name null, and every field of this class also starts null until it is
   * set.
   */
  protected SNMPV1V2Credential() {
    super(null, CREDENTIAL_TYPE);
  }

  public SNMPV1V2Credential(String credentialName, String snmpPort, String snmpTimeout,
      String snmpRetries, String readCommunity, String writeCommunity, String description) {
    super(credentialName, CREDENTIAL_TYPE);
    this.snmpPort = snmpPort;
    this.snmpTimeout = snmpTimeout;
    this.snmpRetries = snmpRetries;
    this.readCommunity = readCommunity;
    this.writeCommunity = writeCommunity;
    this.description = description;
  }

  @JsonProperty("snmp_port")
  public String getSnmpPort() {
    return snmpPort;
  }

  @JsonProperty("snmp_port")
  public void setSnmpPort(String snmpPort) {
    this.snmpPort = snmpPort;
  }

  @JsonProperty("snmp_timeout")
  public String getSnmpTimeout() {
    return snmpTimeout;
  }

  @JsonProperty("snmp_timeout")
  public void setSnmpTimeout(String snmpTimeout) {
    this.snmpTimeout = snmpTimeout;
  }

  /**
   * Getter and setter share this key, so a rename must change both to keep reads and writes
   * matched.
   */
  @JsonProperty("snmp_retires")
  public String getSnmpRetries() {
    return snmpRetries;
  }

  @JsonProperty("snmp_retires")
  public void setSnmpRetries(String snmpRetries) {
    this.snmpRetries = snmpRetries;
  }

  @JsonProperty("snmp_read")
  public String getReadCommunity() {
    return readCommunity;
  }

  @JsonProperty("snmp_read")
  public void setReadCommunity(String readCommunity) {
    this.readCommunity = readCommunity;
  }

  @JsonProperty("snmp_write")
  public String getWriteCommunity() {
    return writeCommunity;
  }

  @JsonProperty("snmp_write")
  public void setWriteCommunity(String writeCommunity) {
    this.writeCommunity = writeCommunity;
  }

  @JsonProperty("description")
  public String getDescription() {
    return description;
  }

  @JsonProperty("description")
  public void setDescription(String description) {
    this.description = description;
  }
}
