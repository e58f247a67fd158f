/*
 * A changeable node in the fetch tree. It holds each step's raw JSON, a flat string view of all
 * fields, and tags added later by the loader. A child links to its parent and copies the parent's
 * merged fields when created, and step lookups can walk up that chain.
 */
package com.talrazo.competitor.export.provider.generic.xml.pipeline;

import com.talrazo.competitor.export.provider.generic.xml.config.TypeConfig;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * One fetched entity: the raw response JSON per step-id plus the flat merged fields
 * (for config matching/params).
 */
public class ItemRecord {

    // raw per-step JSON, keyed by step id
    private final Map<String, JSONObject> stepData = new HashMap<>();
    // every field flattened/merged across steps for entity params + equality match
    private final Map<String, String> mergedFields = new HashMap<>();

    // The record's own step payload (first step to deliver it).
    private JSONObject primaryJson;
    // response-object key this record came from (type-marker matching)
    private String responseKey;
    // resolved type for this record (null when none matched)
    private TypeConfig resolvedType;
    // fetch this record was fetched under
    private String fetchId;
    // execution-tree parent (null at the root)
    private ItemRecord parent;
    // id of the item source this record was emitted for, set in the load phase
    private String itemsId;

    /**
     * Example: step A delivers {"id":1} and step B then delivers {"id":2,"name":"x"}. The merged
     * fields become id="2" and name="x", while primaryJson stays A's object.
     */
    public void putStepData(String stepId, JSONObject json) {
        // A null payload is ignored entirely, so it never becomes primaryJson and never touches
        // the merged fields.
        if (json == null) return;
        if (primaryJson == null) primaryJson = json;   // first deliverer = the node's own object
        stepData.put(stepId, json);
        for (String k : json.keySet()) {
            // Every value is stored as a string via optString, so nested objects and arrays end up
            // in the merged fields as their JSON text.
            mergedFields.put(k, json.optString(k, ""));
        }
    }

    /**
     * The raw JSON payload delivered by the given step, or null. This is an exact match on this
     * record only; see {@link #findStepData(String)} for the ancestor walk.
     */
    public JSONObject stepData(String stepId) {
        // A null step id returns null without looking in the map.
        return (stepId != null && stepData.containsKey(stepId)) ? stepData.get(stepId) : null;
    }

    /** True if this record carries a payload for the given step. */
    public boolean hasStepData(String stepId) {
        return stepData.containsKey(stepId);
    }

    /** This record's own payload, or its merged fields as JSON when it has none. */
    public JSONObject primaryJson() {
        // The fallback is a new object on each call, so changes made to it are not kept on the
        // record.
        return primaryJson != null ? primaryJson : new JSONObject(mergedFields);
    }

    /**
     * Returns the live map, so callers that write to it change the record's matching and param
     * values.
     */
    public Map<String, String> getMergedFields() { return mergedFields; }

    public String getResponseKey() { return responseKey; }
    public void setResponseKey(String k) { this.responseKey = k; }

    public TypeConfig getResolvedType() { return resolvedType; }
    public void setResolvedType(TypeConfig t) { this.resolvedType = t; }

    public String getFetchId() { return fetchId; }
    public void setFetchId(String f) { this.fetchId = f; }

    public ItemRecord getParent() { return parent; }
    public void setParent(ItemRecord p) { this.parent = p; }

    public String getItemsId() { return itemsId; }
    public void setItemsId(String itemsId) { this.itemsId = itemsId; }

    /** Inherit parent's resolved fields so child params can reference parent fields. */
    public void inheritMergedFrom(ItemRecord ancestor) {
        // putAll overwrites existing keys; the executor calls this before the child's own
        // putStepData so that the child's fields win.
        if (ancestor != null) mergedFields.putAll(ancestor.getMergedFields());
    }

    /**
     * Walks the parent chain to find the nearest ancestor (or self) carrying
     * step data for a given step ID.
     */
    public JSONObject findStepData(String stepId) {
        // Example: if a child lacks step "s" but its parent has it, the parent's payload is
        // returned; the nearest carrier always wins.
        ItemRecord cursor = this;
        while (cursor != null) {
            JSONObject sd = cursor.stepData(stepId);
            if (sd != null) return sd;
            cursor = cursor.parent;
        }
        return null;
    }
}
