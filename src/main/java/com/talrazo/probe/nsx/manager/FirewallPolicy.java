/*
 * Holds one firewall policy's identity and traffic statistics as a flat set of XML attributes for
 * JAXB. It has no root-element annotation, so it is written only as a child of whatever element
 * declares it. Each private field is bound through its annotated getter and plain setter. No value
 * is computed, compared or checked, so relations such as MaxSessionCount against SessionCount hold
 * only if the caller keeps them.
 */
package com.talrazo.probe.nsx.manager;

import jakarta.xml.bind.annotation.XmlAttribute;

public class FirewallPolicy {
    /**
     * The three text fields are omitted from output while null; the counters after them are
     * primitive longs that default to 0 and are always written.
     */
    private String policyType;
    private String displayName;
    private String category;
    /**
     * Example: a policy built with only setDisplayName("web") marshals DisplayName="web" plus
     * RuleCount="0", PacketCount="0" and every other counter as 0, with PolicyType and Category
     * left out.
     */
    private long ruleCount;
    private long sequenceNumber;
    private long packetCount;
    private long byteCount;
    private long sessionCount;
    /**
     * hitCount, sessionCount and the three L7 counts are separate inputs; nothing here adds the L7
     * accept and reject counts or checks them against hitCount.
     */
    private long hitCount;
    private long l7AcceptCount;
    private long l7RejectCount;
    private long l7RejectWithResponseCount;
    /**
     * popularityIndex and maxPopularityIndex are stored side by side with no bound, so a value
     * above the max is accepted as is.
     */
    private long popularityIndex;
    private long maxPopularityIndex;
    private long maxSessionCount;
    private long totalSessionCount;

    @XmlAttribute(name = "PolicyType")
    public String getPolicyType() {
        return policyType;
    }

    public void setPolicyType(String policyType) {
        this.policyType = policyType;
    }

    @XmlAttribute(name = "DisplayName")
    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    @XmlAttribute(name = "Category")
    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    @XmlAttribute(name = "RuleCount")
    public long getRuleCount() {
        return ruleCount;
    }

    public void setRuleCount(long ruleCount) {
        this.ruleCount = ruleCount;
    }

    @XmlAttribute(name = "SequenceNumber")
    public long getSequenceNumber() {
        return sequenceNumber;
    }

    public void setSequenceNumber(long sequenceNumber) {
        this.sequenceNumber = sequenceNumber;
    }

    @XmlAttribute(name = "PacketCount")
    public long getPacketCount() {
        return packetCount;
    }

    public void setPacketCount(long packetCount) {
        this.packetCount = packetCount;
    }

    @XmlAttribute(name = "ByteCount")
    public long getByteCount() {
        return byteCount;
    }

    public void setByteCount(long byteCount) {
        this.byteCount = byteCount;
    }

    @XmlAttribute(name = "SessionCount")
    public long getSessionCount() {
        return sessionCount;
    }

    public void setSessionCount(long sessionCount) {
        this.sessionCount = sessionCount;
    }

    @XmlAttribute(name = "HitCount")
    public long getHitCount() {
        return hitCount;
    }

    public void setHitCount(long hitCount) {
        this.hitCount = hitCount;
    }

    @XmlAttribute(name = "L7AcceptCount")
    public long getL7AcceptCount() {
        return l7AcceptCount;
    }

    public void setL7AcceptCount(long l7AcceptCount) {
        this.l7AcceptCount = l7AcceptCount;
    }

    @XmlAttribute(name = "L7RejectCount")
    public long getL7RejectCount() {
        return l7RejectCount;
    }

    public void setL7RejectCount(long l7RejectCount) {
        this.l7RejectCount = l7RejectCount;
    }

    @XmlAttribute(name = "L7RejectWithResponseCount")
    public long getL7RejectWithResponseCount() {
        return l7RejectWithResponseCount;
    }

    public void setL7RejectWithResponseCount(long l7RejectWithResponseCount) {
        this.l7RejectWithResponseCount = l7RejectWithResponseCount;
    }

    @XmlAttribute(name = "PopularityIndex")
    public long getPopularityIndex() {
        return popularityIndex;
    }

    public void setPopularityIndex(long popularityIndex) {
        this.popularityIndex = popularityIndex;
    }

    @XmlAttribute(name = "MaxPopularityIndex")
    public long getMaxPopularityIndex() {
        return maxPopularityIndex;
    }

    public void setMaxPopularityIndex(long maxPopularityIndex) {
        this.maxPopularityIndex = maxPopularityIndex;
    }

    @XmlAttribute(name = "MaxSessionCount")
    public long getMaxSessionCount() {
        return maxSessionCount;
    }

    public void setMaxSessionCount(long maxSessionCount) {
        this.maxSessionCount = maxSessionCount;
    }

    @XmlAttribute(name = "TotalSessionCount")
    public long getTotalSessionCount() {
        return totalSessionCount;
    }

    public void setTotalSessionCount(long totalSessionCount) {
        this.totalSessionCount = totalSessionCount;
    }

    /**
     * The XML name NsxPolicyId differs from the Java name policyId; editing the string changes
     * what readers must match, and renaming the getter does not.
     */
    private String policyId;

    @XmlAttribute(name = "NsxPolicyId")
    public String getPolicyId() {
        return policyId;
    }

    public void setPolicyId(String policyId) {
        this.policyId = policyId;
    }

    /**
     * cid defaults to an empty string, so cid="" is written even if setCid is never called;
     * passing null to setCid drops the attribute from the output instead.
     */
    private String cid = "";
    private long ct;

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
