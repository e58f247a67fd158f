/*
 * Represents a Telnet or SSH login credential whose prompts and protocol live in a nested
 * AdditionalData object written under "additional_data". The credential type passed to the base is
 * chosen from the protocol at construction. getCredentialType works it out again from the current
 * protocol on each call, so the reported type follows later changes to additionalData.
 */
package com.talrazo.competitor.export.module.network.models;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

@JsonTypeName("telnetssh")
public class TelnetSSHCredential extends NetworkCredential {
  /**
   * Reported when the protocol equals "ssh" ignoring case; every other value, null included,
   * yields 4.
   */
  public static final int CREDENTIAL_SSH = 3;

  public static final int CREDENTIAL_TELNET = 4;
  /**
   * USER NAME
   */
  @JsonProperty("user_name")
  private String userName;

  /**
   * PORT NUMBER
   */
  @JsonProperty("port")
  private String portNumber;

  /**
   * RESPONSE WAIT TIME
   */
  @JsonProperty("timeout")
  private String cliTimeout;

  /**
   * CREDENTIAL DESCRIPTION
   */
  @JsonProperty("description")
  private String description;

  @JsonProperty("additional_data")
  private AdditionalData additionalData;

  /**
   * Passes the SSH type, but while additionalData is still null getCredentialType reports 4, so a
   * record read without a protocol counts as Telnet.
   */
  protected TelnetSSHCredential() {
    super(null, CREDENTIAL_SSH);
  }

  public TelnetSSHCredential(String credentialName, String userName, String portNumber,
      String loginPrompt, String passwordPrompt, String cliPrompt, String cliTimeout,
      String protocol, String description) {
    // Picks the type case-insensitively: "SSH" or "ssh" gives 3, while "telnet", any other text or
    // null gives 4.
    super(credentialName, "ssh".equalsIgnoreCase(protocol) ? CREDENTIAL_SSH : CREDENTIAL_TELNET);
    this.userName = userName;
    this.portNumber = portNumber;
    this.cliTimeout = cliTimeout;
    this.description = description;
    // The three prompts and the protocol are not kept as fields of this class; they exist only
    // inside this nested object.
    this.additionalData =
        new AdditionalData(loginPrompt, passwordPrompt, cliPrompt, protocol);
  }

  public String getUserName() {
    return userName;
  }

  public void setUserName(String userName) {
    this.userName = userName;
  }

  public String getPortNumber() {
    return portNumber;
  }

  public void setPortNumber(String portNumber) {
    this.portNumber = portNumber;
  }

  public String getCliTimeout() {
    return cliTimeout;
  }

  public void setCliTimeout(String cliTimeout) {
    this.cliTimeout = cliTimeout;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public AdditionalData getAdditionalData() {
    return additionalData;
  }

  public void setAdditionalData(AdditionalData additionalData) {
    this.additionalData = additionalData;
  }

  /**
   * Ignored for JSON so the protocol is written once, inside additional_data; returns null when
   * that object is missing.
   */
  @JsonIgnore
  public String getProtocol() {
    return additionalData != null ? additionalData.getProtocol() : null;
  }

  @Override
  public Integer getCredentialType() {
    // Derived on every call instead of returning the value given to the base constructor; for
    // example, setting the nested protocol to "ssh" later switches the result from 4 to 3.
    return "ssh".equalsIgnoreCase(getProtocol()) ? CREDENTIAL_SSH : CREDENTIAL_TELNET;
  }

  /**
   * Null prompts or protocol are left out of the nested JSON object.
   */
  @JsonInclude(JsonInclude.Include.NON_NULL)
  public static class AdditionalData {
    @JsonProperty("login_prompt")
    private String loginPrompt;

    @JsonProperty("password_prompt")
    private String passwordPrompt;

    @JsonProperty("prompt")
    private String prompt;

    @JsonProperty("protocol")
    private String protocol;

    /**
     * Lets Jackson build the nested object before filling it from the JSON.
     */
    public AdditionalData() {}

    public AdditionalData(String loginPrompt, String passwordPrompt, String prompt,
        String protocol) {
      this.loginPrompt = loginPrompt;
      this.passwordPrompt = passwordPrompt;
      this.prompt = prompt;
      this.protocol = protocol;
    }

    public String getLoginPrompt() {
      return loginPrompt;
    }

    public void setLoginPrompt(String loginPrompt) {
      this.loginPrompt = loginPrompt;
    }

    public String getPasswordPrompt() {
      return passwordPrompt;
    }

    public void setPasswordPrompt(String passwordPrompt) {
      this.passwordPrompt = passwordPrompt;
    }

    public String getPrompt() {
      return prompt;
    }

    public void setPrompt(String prompt) {
      this.prompt = prompt;
    }

    public String getProtocol() {
      return protocol;
    }

    public void setProtocol(String protocol) {
      this.protocol = protocol;
    }
  }
}
