/*
 * Carries the settings of an SNMP v3 credential: user and context names, authentication and
 * encryption protocols with their passwords, plus port, timeout, retries and a description. It
 * registers under the type name "snmpv3" and always passes credential type 2 to the
 * NetworkCredential base. As in the v1/v2 class, JSON keys sit on paired getters and setters, and
 * every value, numeric ones included, is held as an unchecked string.
 */
package com.talrazo.competitor.export.module.network.models;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

/**
 * SNMPV3Credential
 */
@JsonTypeName("snmpv3")
public class SNMPV3Credential extends NetworkCredential {

  /**
   * Both constructors give this to the base class, so the type of any instance is fixed at 2.
   */
  public static final int CREDENTIAL_TYPE = 2;

  /**
   * USER NAME
   */
  private String userName;

  /**
   * CONTEXT NAME
   */
  private String contextName;

  /**
   * AUTHENTICATION PROTOCOL
   */
  private String authProtocol;

  /**
   * AUTHENTICATION PASSWORD
   */
  private String authPassword;

  /**
   * ENCRYPTION PROTOCOL
   */
  private String privProtocol;

  /**
   * ENCRYPTION PASSWORD
   */
  private String privPassword;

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
   * CREDENTIAL DESCRIPTION
   */
  private String description;

  /**
   * Sets only the base type, so the name and all ten fields here start null.
   */
  protected SNMPV3Credential() {
    super(null, CREDENTIAL_TYPE);
  }

  /**
   * Arguments are taken by position and stored directly; because all but the first share the
   * String type, swapping two of them, such as authPassword and privPassword, still compiles and
   * goes unnoticed.
   */
  public SNMPV3Credential(String credentialName, String userName, String contextName,
      String authProtocol, String authPassword, String privProtocol, String privPassword,
      String snmpPort, String snmpTimeout, String snmpRetries, String description) {
    super(credentialName, CREDENTIAL_TYPE);
    this.userName = userName;
    this.contextName = contextName;
    this.authProtocol = authProtocol;
    this.authPassword = authPassword;
    this.privProtocol = privProtocol;
    this.privPassword = privPassword;
    this.snmpPort = snmpPort;
    this.snmpTimeout = snmpTimeout;
    this.snmpRetries = snmpRetries;
    this.description = description;
  }

  /**
   * The user name goes under "user_name", the same key TelnetSSHCredential uses for its user.
   */
  @JsonProperty("user_name")
  public String getUserName() {
    return userName;
  }

  @JsonProperty("user_name")
  public void setUserName(String userName) {
    this.userName = userName;
  }

  @JsonProperty("context_name")
  public String getContextName() {
    return contextName;
  }

  @JsonProperty("context_name")
  public void setContextName(String contextName) {
    this.contextName = contextName;
  }

  @JsonProperty("auth_protocol")
  public String getAuthProtocol() {
    return authProtocol;
  }

  @JsonProperty("auth_protocol")
  public void setAuthProtocol(String authProtocol) {
    this.authProtocol = authProtocol;
  }

  @JsonProperty("auth_password")
  public String getAuthPassword() {
    return authPassword;
  }

  @JsonProperty("auth_password")
  public void setAuthPassword(String authPassword) {
    this.authPassword = authPassword;
  }

  /**
   * The Java names use priv while the JSON keys say encryption, both for the protocol here and for
   * the password below.
   */
  @JsonProperty("encryption_protocol")
  public String getPrivProtocol() {
    return privProtocol;
  }

  @JsonProperty("encryption_protocol")
  public void setPrivProtocol(String privProtocol) {
    this.privProtocol = privProtocol;
  }

  @JsonProperty("encryption_password")
  public String getPrivPassword() {
    return privPassword;
  }

  @JsonProperty("encryption_password")
  public void setPrivPassword(String privPassword) {
    this.privPassword = privPassword;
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
   * Uses the same key text as the v1/v2 class, so both credential kinds share the retry key.
   */
  @JsonProperty("snmp_retires")
  public String getSnmpRetries() {
    return snmpRetries;
  }

  @JsonProperty("snmp_retires")
  public void setSnmpRetries(String snmpRetries) {
    this.snmpRetries = snmpRetries;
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
