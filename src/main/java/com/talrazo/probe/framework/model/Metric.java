/*
 * Describes one metric: where its value comes from (a source, a response key, a template with
 * parameters, or an embedded cdata script) and how it is treated. Treatment covers its data type,
 * default value, the mandatory and hidden flags, an update expression and an ordered list of
 * derived-value rules. Setters return this for chaining, and the list getters return the live
 * lists.
 */
package com.talrazo.probe.framework.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A metric block - sub-element of rootDcNode, childResourceType or childMOType in a
 * monitorDefinition. Describes how a single metric value is fetched, templated or derived.
 */
public class Metric {

    /**
     * A boxed Integer, so an id that was never set reads as null rather than 0. Unboxing it into
     * an int without checking would throw NullPointerException.
     */
    private Integer id;
    private String name;
    /**
     * Kept as free text; the expected values are the DATATYPE_ constants, but nothing here
     * enforces them.
     */
    private String datatype;
    private String source;
    private String keyToFetchFromResponse;
    private String defaultValue;
    /**
     * Both flags default to false, so a metric is optional and visible unless a setter says
     * otherwise.
     */
    private boolean mandatory;
    private String template;
    /**
     * Starts as an empty list so that addTemplateParam can append straight away.
     */
    private List<String> templateParams = new ArrayList<>();
    private boolean hidden;
    /**
     * The cdata body, its language and its name are three separate fields that are set
     * independently; nothing ties them together.
     */
    private String cdata;
    private String cdataLang;
    private String cdataName;
    private String expressionToUpdate;
    /**
     * Rules are kept in the order addDerivedValue appends them, and duplicates are not removed.
     */
    private List<DerivedValue> derivedValues = new ArrayList<>();

    public Metric() { }

    public Metric(String name) {
        this.name = name;
    }

    public Integer getId() {
        return id;
    }

    public Metric setId(Integer id) {
        this.id = id;
        return this;
    }

    public String getName() {
        return name;
    }

    public Metric setName(String n) {
        this.name = n;
        return this;
    }

    public String getDatatype() {
        return datatype;
    }

    public Metric setDatatype(String d) {
        this.datatype = d;
        return this;
    }

    public String getSource() {
        return source;
    }

    public Metric setSource(String s) {
        this.source = s;
        return this;
    }

    public String getKeyToFetchFromResponse() {
        return keyToFetchFromResponse;
    }

    public Metric setKeyToFetchFromResponse(String k) {
        this.keyToFetchFromResponse = k;
        return this;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public Metric setDefaultValue(String d) {
        this.defaultValue = d;
        return this;
    }

    public boolean isMandatory() {
        return mandatory;
    }

    public Metric setMandatory(boolean b) {
        this.mandatory = b;
        return this;
    }

    public List<DerivedValue> getDerivedValues() {
        return derivedValues;
    }

    public Metric addDerivedValue(DerivedValue d) {
        this.derivedValues.add(d);
        return this;
    }

    public String getTemplate() {
        return template;
    }

    public Metric setTemplate(String t) {
        this.template = t;
        return this;
    }

    public List<String> getTemplateParams() {
        return templateParams;
    }

    /**
     * Stores the caller's list itself, not a copy. Later changes on either side show up in both,
     * and passing null makes a later addTemplateParam throw NullPointerException.
     */
    public Metric setTemplateParams(List<String> p) {
        this.templateParams = p;
        return this;
    }

    public Metric addTemplateParam(String p) {
        this.templateParams.add(p);
        return this;
    }

    public boolean isHidden() {
        return hidden;
    }

    public Metric setHidden(boolean b) {
        this.hidden = b;
        return this;
    }

    public String getCdata() {
        return cdata;
    }

    public Metric setCdata(String c) {
        this.cdata = c;
        return this;
    }

    public String getCdataLang() {
        return cdataLang;
    }

    public Metric setCdataLang(String l) {
        this.cdataLang = l;
        return this;
    }

    public String getCdataName() {
        return cdataName;
    }

    public Metric setCdataName(String n) {
        this.cdataName = n;
        return this;
    }

    public String getExpressionToUpdate() {
        return expressionToUpdate;
    }

    public Metric setExpressionToUpdate(String e) {
        this.expressionToUpdate = e;
        return this;
    }
}
