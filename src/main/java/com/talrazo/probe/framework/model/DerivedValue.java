/*
 * Holds one derived-value rule as four strings: a name, an operation, a metric value and the value
 * to set. Equality and hashing use all four fields, so two rules with the same text count as the
 * same rule in sets and maps.
 */
package com.talrazo.probe.framework.model;

import java.util.Objects;

/**
 * A derivedValue block - sub-element of a metric.
 * Declares an operation on a metric value and the value to set.
 */
public class DerivedValue {

    private String name;
    private String operation;
    private String metricValue;
    private String valueToSet;

    /**
     * Leaves all four fields null; the setters can fill them in one chain.
     */
    public DerivedValue() { }

    public DerivedValue(String name, String operation, String metricValue, String valueToSet) {
        this.name = name;
        this.operation = operation;
        this.metricValue = metricValue;
        this.valueToSet = valueToSet;
    }

    public String getName() {
        return name;
    }

    public DerivedValue setName(String n) {
        this.name = n;
        return this;
    }

    public String getOperation() {
        return operation;
    }

    public DerivedValue setOperation(String o) {
        this.operation = o;
        return this;
    }

    public String getMetricValue() {
        return metricValue;
    }

    public DerivedValue setMetricValue(String m) {
        this.metricValue = m;
        return this;
    }

    public String getValueToSet() {
        return valueToSet;
    }

    public DerivedValue setValueToSet(String v) {
        this.valueToSet = v;
        return this;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // The instanceof test also returns false when o is null, so equals never throws.
        if (!(o instanceof DerivedValue)) {
            return false;
        }
        DerivedValue d = (DerivedValue) o;
        // Objects.equals treats two nulls as equal, so two rules that leave the same fields unset
        // compare equal.
        return Objects.equals(name, d.name)
                && Objects.equals(operation, d.operation)
                && Objects.equals(metricValue, d.metricValue)
                && Objects.equals(valueToSet, d.valueToSet);
    }

    @Override
    public int hashCode() {
        // Hashes the same four fields that equals compares, so equal rules hash alike. Because
        // every field is mutable, changing one after the rule is placed in a HashSet or used as a
        // map key leaves the rule under a stale hash.
        return Objects.hash(name, operation, metricValue, valueToSet);
    }

    @Override
    public String toString() {
        // Fields that were never set print as the text null inside the quotes, for example
        // name='null'.
        return "DerivedValue{name='" + name + "', operation='" + operation
                + "', metricValue='" + metricValue + "', valueToSet='" + valueToSet + "'}";
    }
}
