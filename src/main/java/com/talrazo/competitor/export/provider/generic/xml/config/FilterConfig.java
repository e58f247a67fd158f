package com.talrazo.competitor.export.provider.generic.xml.config;

import java.util.Map;
import java.util.Set;

public class FilterConfig {

    public static final String OP_GT = "gt";
    public static final String OP_GTE = "gte";
    public static final String OP_EQ = "eq";
    public static final String OP_NE = "ne";
    public static final String OP_PRESENT = "present";
    /** Membership: keep when the field value is (or, with notIn, isn't) in the value set. */
    public static final String OP_IN = "in";
    public static final String OP_NOT_IN = "notIn";

    private final String field;
    private final String op;
    private final String value;
    private final String refFetch;
    private final String refStep;
    private final String refKey;

    private FilterConfig(String field, String op, String value,
                         String refFetch, String refStep, String refKey) {
        this.field = field;
        this.op = op;
        this.value = value;
        this.refFetch = refFetch;
        this.refStep = refStep;
        this.refKey = refKey;
    }

    /**
     * Builds a filter from XML attributes.
     *
     * @param field filter field name (may be null when only a ref filter is present)
     * @param op    one of the OP_* constants; defaults to {@code present} when null
     * @param value value to compare against (may be null)
     * @param ref   cross-feature reference {@code fetch.step.key}, or null
     * @return the filter, or null when neither a field nor a valid ref is present
     */
    public static FilterConfig of(String field, String op, String value, String ref) {
        String refFetch = null;
        String refStep = null;
        String refKey = null;
        if (ref != null) {
            // The limit of 3 keeps any further dots in the key. Example: a.b.c.d gives fetch a,
            // step b, key c.d.
            String[] parts = ref.split("\\.", 3);
            if (parts.length == 3) {
                refFetch = parts[0];
                refStep = parts[1];
                refKey = parts[2];
            }
        }
        // A ref with fewer than three parts counts as absent, so a filter with no field and a
        // short ref yields null.
        if (field == null && refFetch == null) {
            return null;
        }
        return new FilterConfig(field, op, value, refFetch, refStep, refKey);
    }

    public String getField() {
        return field;
    }

    public boolean hasRefFilter() {
        return refFetch != null && refStep != null && refKey != null;
    }

    public String getRefFetch() {
        return refFetch;
    }

    public String getRefStep() {
        return refStep;
    }

    public String getRefKey() {
        return refKey;
    }

    /**
     * Evaluates this filter's field condition against a record's field values. An
     * unparseable numeric value fails; unknown ops accept.
     *
     * @param fields field name to value map of the record under evaluation (may be null)
     * @return true when the record satisfies the condition
     */
    public boolean accepts(Map<String, String> fields) {
        // A null fields map behaves the same as a missing field.
        String actual = fields != null ? fields.get(field) : null;
        String resolvedOp = op != null ? op : OP_PRESENT;
        switch (resolvedOp) {
            case OP_PRESENT:
                return actual != null && !actual.isEmpty();
            case OP_EQ:
                // eq never accepts when the compare value is null, even if the field is also
                // missing.
                return value != null && value.equals(actual);
            case OP_NE:
                // A null compare value makes ne accept every record.
                return value == null || !value.equals(actual);
            case OP_GT:
            case OP_GTE:
                return compareNumeric(actual, resolvedOp);
            // Unknown ops land here and accept, including in and notIn. Membership is checked only
            // by acceptsMembership.
            default:
                return true;
        }
    }

    /**
     * Evaluates membership of a field value in a value set: keep when the value is in the
     * set ({@code in}) or, for any other op, when it is not.
     */
    public boolean acceptsMembership(String fieldValue, Set<String> set) {
        // set must be non-null. A null field value never counts as contained, so notIn keeps it
        // and in drops it.
        boolean contains = fieldValue != null && set.contains(fieldValue);
        // Any op other than in, including a null op, behaves as notIn.
        return OP_IN.equals(op) ? contains : !contains;
    }

    private boolean compareNumeric(String actual, String resolvedOp) {
        // A missing or empty field, or a null compare value, fails both gt and gte.
        if (actual == null || actual.isEmpty() || value == null) {
            return false;
        }
        try {
            // Both sides are trimmed before parsing. Example: " 5 " against "3" passes gt, while
            // "3" against "3" passes only gte.
            double lhs = Double.parseDouble(actual.trim());
            double rhs = Double.parseDouble(value.trim());
            return OP_GTE.equals(resolvedOp) ? lhs >= rhs : lhs > rhs;
        } catch (NumberFormatException e) {
            return false;
        }
    }

}
