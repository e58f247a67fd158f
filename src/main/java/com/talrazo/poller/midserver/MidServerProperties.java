/*
 * Reads module.properties once per construction. Exposes the module version plus the primary and
 * fallback DNS resolver lists, which MidServerConfig joins into Nginx's resolver setting.
 */
package com.talrazo.poller.midserver;

import com.manageengine.eum.util.Util;

import java.util.List;
import java.util.Optional;
import java.util.Properties;

class MidServerProperties {

  private final String version;
  private final List<String> fallbackDNSResolver;
  private final List<String> dnsResolver;

  /**
   * module.version and nginx.dns.resolver.fallback.ip must be present, because trim on a missing
   * value throws. The lists split on commas without trimming each entry. A missing or empty
   * nginx.dns.resolver.ip leaves dnsResolver null, reported as an empty Optional.
   */
  public MidServerProperties() {
    Properties moduleProperties = getProperties();
    this.version = moduleProperties.getProperty("module.version").trim();
    String fallbackDnsIP = moduleProperties.getProperty("nginx.dns.resolver.fallback.ip").trim();
    fallbackDNSResolver = List.of(fallbackDnsIP.split(","));
    String dnsResolverIP = moduleProperties.getProperty("nginx.dns.resolver.ip");
    if(dnsResolverIP != null && !dnsResolverIP.isEmpty())
      dnsResolver = List.of(dnsResolverIP.trim().split(","));
    else
      dnsResolver = null;
    
  }

  private Properties getProperties() {
    return Util.getFileAsProperties(MidServer.MODULE_PROPS_PATH);
  }

  public String getVersion() {
    return version;
  }

  public Optional<List<String>> getDnsResolver() {
    return Optional.ofNullable(dnsResolver);
  }

  public List<String> getFallbackDNSResolver() {
    return fallbackDNSResolver;
  }
}
