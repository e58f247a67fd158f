/*
 * Models the root data-collection node: a name, an endpoint reference, an ordering number and an
 * ordered list of metrics. It has chaining setters and a live metrics list.
 */
package com.talrazo.probe.framework.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A rootDcNode block inside a monitorDefinition.
 * Holds the root node's metrics.
 */
public class RootDcNode {

    private String name;
    private String endpoint;
    /**
     * A primitive int, so it reads 0 when never set.
     */
    private int orderId;
    /**
     * Created eagerly; addMetric appends in call order, and getMetrics exposes this same list to
     * callers.
     */
    private List<Metric> metrics = new ArrayList<>();

    public RootDcNode() { }

    public RootDcNode(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public RootDcNode setName(String name) {
        this.name = name;
        return this;
    }

    public String getEndpoint() {
        return endpoint;
    }

    public RootDcNode setEndpoint(String endpoint) {
        this.endpoint = endpoint;
        return this;
    }

    public int getOrderId() {
        return orderId;
    }

    public RootDcNode setOrderId(int orderId) {
        this.orderId = orderId;
        return this;
    }

    public List<Metric> getMetrics() {
        return metrics;
    }

    public RootDcNode addMetric(Metric m) {
        this.metrics.add(m);
        return this;
    }
}
