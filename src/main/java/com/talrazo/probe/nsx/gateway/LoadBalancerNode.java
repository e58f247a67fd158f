/*
 * Holds one load balancer's capacity, usage and session figures as a JAXB-mapped bean. Each getter
 * carries an XmlAttribute annotation naming the attribute its property is written to, and the
 * matching setter fills the property back in. The session figures come in two parallel groups with
 * the same four shapes, one for L4 and one for L7. The class only stores and returns values.
 */
package com.talrazo.probe.nsx.gateway;

import jakarta.xml.bind.annotation.XmlAttribute;

public class LoadBalancerNode {
  private String loadBalancerId;
  private String displayName;
  /**
   * Primitive int properties default to 0 and are always written, so an unset capacity or count
   * reads as 0 in the output.
   */
  private int serviceStatus;
  private String size;
  /**
   * The IDs are single Strings, so any list of IDs has to be joined into one attribute value by
   * whoever sets it; this class does no splitting or joining.
   */
  private String virtualServerIds;
  private String lbPoolIds;
  private int virtualServerCapacity;
  private int poolCapacity;
  private int poolMemberCapacity;
  /**
   * The usage figures are doubles, so their fractional part is kept in the attribute text.
   */
  private double memoryUsage;
  private double cpuUsage;
  private int virtualServerCount;
  private int poolCount;
  private int poolMemberCount;
  /**
   * Held as usagePercent but written as the attribute UsagePercentage (see its getter).
   */
  private double usagePercent;
  private String severity;
  private int l4CurrentSessions;
  private int l4MaxSessions;
  /**
   * Total session counts are long, while current, maximum and rate figures are int.
   */
  private long l4TotalSessions;
  private int l4CurrentSessionRate;
  private int l7CurrentSessions;
  private int l7MaxSessions;
  private long l7TotalSessions;
  private int l7CurrentSessionRate;

  /**
   * Starts as an empty string rather than null, so the cid attribute is written even when setCid
   * is never called.
   */
  private String cid = "";
  /**
   * Primitive long, so ct is always written, as 0 until set.
   */
  private long ct;

  /**
   * Attribute names come from these annotation strings, and changing one renames the attribute in
   * the output.
   */
  @XmlAttribute(name = "LoadBalancerId")
  public String getLoadBalancerId() {
    return loadBalancerId;
  }

  public void setLoadBalancerId(String loadBalancerId) {
    this.loadBalancerId = loadBalancerId;
  }

  @XmlAttribute(name = "DisplayName")
  public String getDisplayName() {
    return displayName;
  }

  public void setDisplayName(String displayName) {
    this.displayName = displayName;
  }

  /**
   * Stored and returned as given; nothing here checks the value against a range.
   */
  @XmlAttribute(name = "ServiceStatus")
  public int getServiceStatus() {
    return serviceStatus;
  }

  public void setServiceStatus(int serviceStatus) {
    this.serviceStatus = serviceStatus;
  }

  /**
   * Getters are not in field order; the annotations alone decide each attribute's name.
   */
  @XmlAttribute(name = "VirtualServerIds")
  public String getVirtualServerIds() {
    return virtualServerIds;
  }

  public void setVirtualServerIds(String virtualServerIds) {
    this.virtualServerIds = virtualServerIds;
  }

  @XmlAttribute(name = "Size")
  public String getSize() {
    return size;
  }

  public void setSize(String size) {
    this.size = size;
  }

  @XmlAttribute(name = "LbPoolIds")
  public String getLbPoolIds() {
    return lbPoolIds;
  }

  public void setLbPoolIds(String lbPoolIds) {
    this.lbPoolIds = lbPoolIds;
  }

  @XmlAttribute(name = "VirtualServerCapacity")
  public int getVirtualServerCapacity() {
    return virtualServerCapacity;
  }

  public void setVirtualServerCapacity(int virtualServerCapacity) {
    this.virtualServerCapacity = virtualServerCapacity;
  }

  @XmlAttribute(name = "PoolCapacity")
  public int getPoolCapacity() {
    return poolCapacity;
  }

  public void setPoolCapacity(int poolCapacity) {
    this.poolCapacity = poolCapacity;
  }

  @XmlAttribute(name = "MemoryUsage")
  public double getMemoryUsage() {
    return memoryUsage;
  }

  public void setMemoryUsage(double memoryUsage) {
    this.memoryUsage = memoryUsage;
  }

  @XmlAttribute(name = "CpuUsage")
  public double getCpuUsage() {
    return cpuUsage;
  }

  public void setCpuUsage(double cpuUsage) {
    this.cpuUsage = cpuUsage;
  }

  @XmlAttribute(name = "VirtualServerCount")
  public int getVirtualServerCount() {
    return virtualServerCount;
  }

  public void setVirtualServerCount(int virtualServerCount) {
    this.virtualServerCount = virtualServerCount;
  }

  @XmlAttribute(name = "PoolCount")
  public int getPoolCount() {
    return poolCount;
  }

  public void setPoolCount(int poolCount) {
    this.poolCount = poolCount;
  }

  @XmlAttribute(name = "PoolMemberCount")
  public int getPoolMemberCount() {
    return poolMemberCount;
  }

  public void setPoolMemberCount(int poolMemberCount) {
    this.poolMemberCount = poolMemberCount;
  }

  /**
   * The property name and the attribute name differ here: the XML carries UsagePercentage, not
   * UsagePercent.
   */
  @XmlAttribute(name = "UsagePercentage")
  public double getUsagePercent() {
    return usagePercent;
  }

  public void setUsagePercent(double usagePercent) {
    this.usagePercent = usagePercent;
  }

  /**
   * Kept as free text; the class doesn't check it against any fixed set of values.
   */
  @XmlAttribute(name = "Severity")
  public String getSeverity() {
    return severity;
  }

  public void setSeverity(String severity) {
    this.severity = severity;
  }

  @XmlAttribute(name = "PoolMemberCapacity")
  public int getPoolMemberCapacity() {
    return poolMemberCapacity;
  }

  public void setPoolMemberCapacity(int poolMemberCapacity) {
    this.poolMemberCapacity = poolMemberCapacity;
  }

  /**
   * The four L4 getters mirror the four L7 getters below; a new session figure needs a field,
   * getter, annotated name and setter in each group.
   */
  @XmlAttribute(name = "L4CurrentSessions")
  public int getL4CurrentSessions() {
    return l4CurrentSessions;
  }

  public void setL4CurrentSessions(int l4CurrentSessions) {
    this.l4CurrentSessions = l4CurrentSessions;
  }

  @XmlAttribute(name = "L4MaxSessions")
  public int getL4MaxSessions() {
    return l4MaxSessions;
  }

  public void setL4MaxSessions(int l4MaxSessions) {
    this.l4MaxSessions = l4MaxSessions;
  }

  @XmlAttribute(name = "L4TotalSessions")
  public long getL4TotalSessions() {
    return l4TotalSessions;
  }

  public void setL4TotalSessions(long l4TotalSessions) {
    this.l4TotalSessions = l4TotalSessions;
  }

  @XmlAttribute(name = "L4CurrentSessionRate")
  public int getL4CurrentSessionRate() {
    return l4CurrentSessionRate;
  }

  public void setL4CurrentSessionRate(int l4CurrentSessionRate) {
    this.l4CurrentSessionRate = l4CurrentSessionRate;
  }

  @XmlAttribute(name = "L7CurrentSessions")
  public int getL7CurrentSessions() {
    return l7CurrentSessions;
  }

  public void setL7CurrentSessions(int l7CurrentSessions) {
    this.l7CurrentSessions = l7CurrentSessions;
  }

  @XmlAttribute(name = "L7MaxSessions")
  public int getL7MaxSessions() {
    return l7MaxSessions;
  }

  public void setL7MaxSessions(int l7MaxSessions) {
    this.l7MaxSessions = l7MaxSessions;
  }

  @XmlAttribute(name = "L7TotalSessions")
  public long getL7TotalSessions() {
    return l7TotalSessions;
  }

  public void setL7TotalSessions(long l7TotalSessions) {
    this.l7TotalSessions = l7TotalSessions;
  }

  @XmlAttribute(name = "L7CurrentSessionRate")
  public int getL7CurrentSessionRate() {
    return l7CurrentSessionRate;
  }

  public void setL7CurrentSessionRate(int l7CurrentSessionRate) {
    this.l7CurrentSessionRate = l7CurrentSessionRate;
  }

  /**
   * Lowercase attribute name, unlike the capitalized ones above.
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
}
