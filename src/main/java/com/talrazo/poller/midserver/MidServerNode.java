/*
 * Value object for a mid server node that holds host, port and master sequence. Equality and
 * hashing use all three fields.
 */
package com.talrazo.poller.midserver;

import java.util.Objects;

public class MidServerNode implements Comparable<MidServerNode> {
  private final String host;
  private final int port;
  private int masterSequence;

  public MidServerNode(String host, int port, int masterSequence) {
    this.host = host;
    this.port = port;
    this.masterSequence = masterSequence;
  }

  public String getHost() {
    return host;
  }

  public int getPort() {
    return port;
  }

  public int getMasterSequence() {
    return masterSequence;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null || getClass() != obj.getClass())
      return false;
    MidServerNode that = (MidServerNode) obj;
    return port == that.port && Objects.equals(host, that.host) && masterSequence == that.masterSequence;
  }

  @Override
  public int hashCode() {
    return Objects.hash(host, port, masterSequence);
  }

  /**
   * Orders by masterSequence alone, so nodes with equal sequences compare as 0 even when host or
   * port differ.
   */
  @Override
  public int compareTo(MidServerNode other) {
    return Integer.compare(this.masterSequence, other.masterSequence);
  }
}
