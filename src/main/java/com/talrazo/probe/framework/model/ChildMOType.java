/*
 * Models one child managed-object block as a mutable bean whose setters return this, so a parser
 * can build it in one chained expression. A name, an endpoint reference, an ordering number, two
 * flags and an ordered list of metrics make up its state.
 */
package com.talrazo.probe.framework.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A childMOType block inside a monitorDefinition.
 */
public class ChildMOType {

    private String name;
    private String endpoint;
    private int orderId;
    private boolean multipleEntries;
    /**
     * Stored as isReused but exposed through isReused() and setReused(), so bean tooling that
     * expects a field named reused will not find one.
     */
    private boolean isReused;
    /**
     * Created with the object, so addMetric never sees a null list. getMetrics hands back this
     * same list, so edits made through it change the block.
     */
    private List<Metric> metrics = new ArrayList<>();

    /**
     * Leaves name and endpoint null, orderId at 0 and both flags false until the matching setters
     * run.
     */
    public ChildMOType() { }

    public ChildMOType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public ChildMOType setName(String n) {
        this.name = n;
        return this;
    }

    public String getEndpoint() {
        return endpoint;
    }

    public ChildMOType setEndpoint(String e) {
        this.endpoint = e;
        return this;
    }

    public int getOrderId() {
        return orderId;
    }

    public ChildMOType setOrderId(int i) {
        this.orderId = i;
        return this;
    }

    public boolean isMultipleEntries() {
        return multipleEntries;
    }

    public ChildMOType setMultipleEntries(boolean b) {
        this.multipleEntries = b;
        return this;
    }

    public boolean isReused() {
        return isReused;
    }

    public ChildMOType setReused(boolean b) {
        this.isReused = b;
        return this;
    }

    public List<Metric> getMetrics() {
        return metrics;
    }

    public ChildMOType addMetric(Metric m) {
        this.metrics.add(m);
        return this;
    }
}
