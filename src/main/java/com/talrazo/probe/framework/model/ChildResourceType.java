/*
 * Models one child resource-type block as a mutable bean with chained setters. It holds the same
 * name, endpoint, ordering, flag and metric-list state as a child managed-object block, plus an
 * optional condition string. The code stores the condition but never reads or evaluates it.
 */
package com.talrazo.probe.framework.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A childResourceType block inside a monitorDefinition, with an optional condition.
 */
public class ChildResourceType {

    private String name;
    private String endpoint;
    private int orderId;
    private boolean multipleEntries;
    private boolean isReused;
    /**
     * Stays null unless setCondition is called, so a reader must treat null as "no condition
     * given".
     */
    private String condition;
    /**
     * Metrics keep the order in which addMetric appends them. Duplicates are kept, and getMetrics
     * returns this live list.
     */
    private List<Metric> metrics = new ArrayList<>();

    public ChildResourceType() { }

    /**
     * Only the name is set; orderId defaults to 0, which callers cannot tell apart from an
     * explicit 0.
     */
    public ChildResourceType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public ChildResourceType setName(String n) {
        this.name = n;
        return this;
    }

    public String getEndpoint() {
        return endpoint;
    }

    public ChildResourceType setEndpoint(String e) {
        this.endpoint = e;
        return this;
    }

    public int getOrderId() {
        return orderId;
    }

    public ChildResourceType setOrderId(int i) {
        this.orderId = i;
        return this;
    }

    public boolean isMultipleEntries() {
        return multipleEntries;
    }

    public ChildResourceType setMultipleEntries(boolean b) {
        this.multipleEntries = b;
        return this;
    }

    public boolean isReused() {
        return isReused;
    }

    public ChildResourceType setReused(boolean b) {
        this.isReused = b;
        return this;
    }

    public List<Metric> getMetrics() {
        return metrics;
    }

    public ChildResourceType addMetric(Metric m) {
        this.metrics.add(m);
        return this;
    }

    public String getCondition() {
        return condition;
    }

    public ChildResourceType setCondition(String c) {
        this.condition = c;
        return this;
    }
}
