/*
 * Describes one mid server endpoint and cannot be changed after construction. Identity and
 * ordering use host, port and protocol. The optional app log exporter port only affects the JSON
 * output.
 */
package com.talrazo.poller.midserver;

import java.util.Objects;

import org.json.JSONObject;

class MidServerInfo implements Comparable<MidServerInfo> {

  private final String host;
  private final int port;
  private final Integer appLogExporterPort;
  private final MidServer.HttpScheme protocol;

  public MidServerInfo(MidServer.HttpScheme protocol, String host, int port, Integer appLogExporterPort) {
    this.host = host;
    this.port = port;
    this.protocol = protocol;
    this.appLogExporterPort = appLogExporterPort;
  }

  public String getHost() {
    return host;
  }

  public int getPort() {
    return port;
  }

  public Integer getAppLogExporterPort() {
    return appLogExporterPort;
  }

  public MidServer.HttpScheme getProtocol() {
    return protocol;
  }

  /**
   * Orders by host text, then port, then protocol in enum order. So HTTP sorts before HTTPS on the
   * same host and port.
   */
  @Override
  public int compareTo(MidServerInfo other) {
    int hostComparison = this.host.compareTo(other.host);
    if (hostComparison != 0) {
      return hostComparison;
    }
    int portComparison = Integer.compare(this.port, other.port);
    if (portComparison != 0) {
      return portComparison;
    }
    return this.protocol.compareTo(other.protocol);
  }

  /**
   * appLogExporterPort is left out, so two entries that differ only in it are equal and share a
   * hash code.
   */
  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null || getClass() != obj.getClass())
      return false;
    MidServerInfo that = (MidServerInfo) obj;
    return protocol.equals(that.protocol) && port == that.port && host.equals(that.host);
  }
  @Override
  public int hashCode() {
    return Objects.hash(protocol, host, port);
  }

  /**
   * appLogExporterPort is written only when it is set, and protocol is written in lowercase as
   * "http" or "https".
   */
  public JSONObject getJSONObject() {
    JSONObject jsonObject = new JSONObject();
    jsonObject.put("host", this.host);
    jsonObject.put("port", this.port);
    jsonObject.put("protocol", this.protocol.toString());
    if (this.appLogExporterPort != null) {
      jsonObject.put("appLogExporterPort", this.appLogExporterPort);
    }
    return jsonObject;
  }
}
