/*
 * Holds one BGP neighbor's figures as a JAXB-mapped bean. Each getter carries an XmlAttribute
 * annotation, so each property is written as an XML attribute under the name given there. Each
 * setter pairs with its getter to fill the property back in on unmarshalling. The class only
 * stores and returns values.
 */
package com.talrazo.probe.nsx.gateway;

import jakarta.xml.bind.annotation.XmlAttribute;

public class BgpNeighborNode {
  /**
   * String properties start null, and JAXB leaves a null attribute out of the output, so an unset
   * identifier or address simply doesn't appear.
   */
  private String bgpNeighborId;
  private String displayName;
  private String sourceAddress;
  private String neighborAddress;
  private String remoteAsNum;
  /**
   * Numeric and boolean properties are primitives, so one that is never set is written as 0 or
   * false and can't be told apart from a real zero.
   */
  private int localPort;
  private int remotePort;
  private String neighborRouterId;
  private int connectionState;
  private int maximumHopLimit;
  private int keepAliveTime;
  private int holdDownTime;
  /**
   * The message counters are long rather than int, so totals above Integer.MAX_VALUE (2147483647)
   * still fit; the other counters here wrap past that value.
   */
  private long messagesReceived;
  private long messagesSent;
  private int timeSinceEstablished;
  private int totalInPrefixCount;
  private int totalOutPrefixCount;
  private int connectionDropCount;
  private int establishedConnectionCount;
  private boolean bfdEnabled;

  /**
   * Starts as an empty string rather than null, so the cid attribute is written even when setCid
   * is never called.
   */
  private String cid = "";
  /**
   * Primitive long, so the ct attribute is always written, as 0 until set.
   */
  private long ct;

  /**
   * The XML name comes from this string, not from the method name. Renaming the getter leaves the
   * output unchanged, but editing the string renames the attribute.
   */
  @XmlAttribute(name = "BgpNeighborId")
  public String getBgpNeighborId() {
    return bgpNeighborId;
  }

  /**
   * Setters carry no annotation; JAXB takes the mapping from the annotated getter of the same
   * property.
   */
  public void setBgpNeighborId(String bgpNeighborId) {
    this.bgpNeighborId = bgpNeighborId;
  }

  @XmlAttribute(name = "DisplayName")
  public String getDisplayName() {
    return displayName;
  }

  public void setDisplayName(String displayName) {
    this.displayName = displayName;
  }

  @XmlAttribute(name = "SourceAddress")
  public String getSourceAddress() {
    return sourceAddress;
  }

  public void setSourceAddress(String sourceAddress) {
    this.sourceAddress = sourceAddress;
  }

  @XmlAttribute(name = "NeighborAddress")
  public String getNeighborAddress() {
    return neighborAddress;
  }

  public void setNeighborAddress(String neighborAddress) {
    this.neighborAddress = neighborAddress;
  }

  @XmlAttribute(name = "RemoteAsNum")
  public String getRemoteAsNum() {
    return remoteAsNum;
  }

  public void setRemoteAsNum(String remoteAsNum) {
    this.remoteAsNum = remoteAsNum;
  }

  @XmlAttribute(name = "LocalPort")
  public int getLocalPort() {
    return localPort;
  }

  public void setLocalPort(int localPort) {
    this.localPort = localPort;
  }

  @XmlAttribute(name = "RemotePort")
  public int getRemotePort() {
    return remotePort;
  }

  public void setRemotePort(int remotePort) {
    this.remotePort = remotePort;
  }

  @XmlAttribute(name = "NeighborRouterId")
  public String getNeighborRouterId() {
    return neighborRouterId;
  }

  public void setNeighborRouterId(String neighborRouterId) {
    this.neighborRouterId = neighborRouterId;
  }

  /**
   * Stored and returned as given; nothing here checks the value against a range.
   */
  @XmlAttribute(name = "ConnectionState")
  public int getConnectionState() {
    return connectionState;
  }

  public void setConnectionState(int connectionState) {
    this.connectionState = connectionState;
  }

  @XmlAttribute(name = "MaximumHopLimit")
  public int getMaximumHopLimit() {
    return maximumHopLimit;
  }

  public void setMaximumHopLimit(int maximumHopLimit) {
    this.maximumHopLimit = maximumHopLimit;
  }

  @XmlAttribute(name = "KeepAliveTime")
  public int getKeepAliveTime() {
    return keepAliveTime;
  }

  public void setKeepAliveTime(int keepAliveTime) {
    this.keepAliveTime = keepAliveTime;
  }

  @XmlAttribute(name = "HoldDownTime")
  public int getHoldDownTime() {
    return holdDownTime;
  }

  public void setHoldDownTime(int holdDownTime) {
    this.holdDownTime = holdDownTime;
  }

  @XmlAttribute(name = "MessagesReceived")
  public long getMessagesReceived() {
    return messagesReceived;
  }

  public void setMessagesReceived(long messagesReceived) {
    this.messagesReceived = messagesReceived;
  }

  @XmlAttribute(name = "MessagesSent")
  public long getMessagesSent() {
    return messagesSent;
  }

  public void setMessagesSent(long messagesSent) {
    this.messagesSent = messagesSent;
  }

  @XmlAttribute(name = "TimeSinceEstablished")
  public int getTimeSinceEstablished() {
    return timeSinceEstablished;
  }

  public void setTimeSinceEstablished(int timeSinceEstablished) {
    this.timeSinceEstablished = timeSinceEstablished;
  }

  @XmlAttribute(name = "TotalInPrefixCount")
  public int getTotalInPrefixCount() {
    return totalInPrefixCount;
  }

  public void setTotalInPrefixCount(int totalInPrefixCount) {
    this.totalInPrefixCount = totalInPrefixCount;
  }

  @XmlAttribute(name = "TotalOutPrefixCount")
  public int getTotalOutPrefixCount() {
    return totalOutPrefixCount;
  }

  public void setTotalOutPrefixCount(int totalOutPrefixCount) {
    this.totalOutPrefixCount = totalOutPrefixCount;
  }

  @XmlAttribute(name = "ConnectionDropCount")
  public int getConnectionDropCount() {
    return connectionDropCount;
  }

  public void setConnectionDropCount(int connectionDropCount) {
    this.connectionDropCount = connectionDropCount;
  }

  @XmlAttribute(name = "EstablishedConnectionCount")
  public int getEstablishedConnectionCount() {
    return establishedConnectionCount;
  }

  public void setEstablishedConnectionCount(int establishedConnectionCount) {
    this.establishedConnectionCount = establishedConnectionCount;
  }

  /**
   * Unlike the capitalized names above, this attribute and ct are bound in lowercase, exactly as
   * the field names are spelled.
   */
  @XmlAttribute(name = "cid")
  public String getCid() {
    return cid;
  }

  public void setCid(String cid) {
    this.cid = cid;
  }

  @XmlAttribute(name = "ct")
  public long getCt() {
    return ct;
  }

  public void setCt(long ct) {
    this.ct = ct;
  }

  /**
   * The boolean property uses an is-prefixed getter, which JAXB accepts as the read side of
   * bfdEnabled, paired with setBfdEnabled.
   */
  @XmlAttribute(name = "BfdEnabled")
  public boolean isBfdEnabled() {
    return bfdEnabled;
  }

  public void setBfdEnabled(boolean bfdEnabled) {
    this.bfdEnabled = bfdEnabled;
  }
}
