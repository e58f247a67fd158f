/*
 * Holds immutable connection settings for an OPM server: where to connect, which credentials and
 * tenant identifiers to log in with, and whether self-signed certificates are accepted. Every
 * constructor chains to the eight-argument one and fills an absent customer or region with null.
 * The map constructor fixes the scheme to https and trust to true.
 */
package com.talrazo.competitor.export.provider.opm;

import com.manageengine.eum.util.Util;

import java.util.Map;

/**
 * Connection configuration for the OPM provider.
 */
public class OPMProviderConfig {

  private final String host;
  private final int port;
  private final String scheme;
  private final String username;
  private final String password;
  private final boolean trustSelfSigned;
  private final String customerId;
  private final String regionId;

  /**
   * Map-based constructor (keys: host, port, username, password, opmCustomerId/customerId,
   * opmRegionId/regionId); uses https and trusts self-signed certificates.
   */
  public OPMProviderConfig(Map<String, String> providerConfig) {
    // A null map throws NullPointerException, while missing host or credential entries just become
    // null fields. 8061 is the default handed to Util.parseInt. getOrDefault prefers opmCustomerId
    // only when that key is present: {opmCustomerId: A, customerId: B} gives A, {customerId: B}
    // gives B, and a present opmCustomerId mapped to null still gives null.
    this(
        providerConfig.get("host"),
        Util.parseInt(providerConfig.get("port"), 8061),
        "https",
        providerConfig.get("username"),
        providerConfig.get("password"),
        true,
        providerConfig.getOrDefault("opmCustomerId", providerConfig.get("customerId")),
        providerConfig.getOrDefault("opmRegionId", providerConfig.get("regionId")));
  }

  public OPMProviderConfig(String host, int port, String scheme,
      String username, String password, boolean trustSelfSigned) {
    // Customer and region stay null, for callers that do not use tenant identifiers.
    this(host, port, scheme, username, password, trustSelfSigned, null, null);
  }

  /** Single-customerId constructor (region null). */
  public OPMProviderConfig(String host, int port, String scheme,
      String username, String password, boolean trustSelfSigned, String customerId) {
    this(host, port, scheme, username, password, trustSelfSigned, customerId, null);
  }

  public OPMProviderConfig(String host, int port, String scheme,
      String username, String password, boolean trustSelfSigned, String customerId, String regionId) {
    // Values are not validated here. A null host or scheme is accepted and later concatenates as
    // the text "null" when OPMProviderClient builds its base URL.
    this.host = host;
    this.port = port;
    this.scheme = scheme;
    this.username = username;
    this.password = password;
    this.trustSelfSigned = trustSelfSigned;
    this.customerId = customerId;
    this.regionId = regionId;
  }

  public String getHost() { return host; }
  public int getPort() { return port; }
  public String getScheme() { return scheme; }
  public String getUsername() { return username; }
  public String getPassword() { return password; }
  public boolean isTrustSelfSigned() { return trustSelfSigned; }
  
  public String getCustomerId() { return customerId; }

  public String getRegionId() { return regionId; }
}
