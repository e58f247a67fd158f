/*
 * Forms the root of the parsed model. It carries identifying strings, a login API and a connection
 * pool name, and links to the other blocks: one root data-collection node, ordered lists of child
 * resource types and child managed-object types, the default API attributes, and endpoints keyed
 * by name. Metric blocks refer to an endpoint by a string, which callers can look up in the
 * endpoint map. Every setter and add method returns this for chaining.
 */
package com.talrazo.probe.framework.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The root model object, mirroring the "monitorDefinition" element of the Framework XML.
 */
public class MonitorDefinition {

    private String type;
    private String shortType;
    private String groupName;
    private String monitorType;
    private String loginApi;
    private String connectionPoolName;
    /**
     * Unlike the collections, this starts as null, so code reading it must allow for a definition
     * that has no root node.
     */
    private RootDcNode rootDcNode;

    /**
     * Both child lists keep the order in which they are added, and they are returned live by their
     * getters.
     */
    private List<ChildResourceType> childResourceTypes = new ArrayList<>();
    private List<ChildMOType> childMOTypes = new ArrayList<>();
    /**
     * Created eagerly, so default headers can be added before any setter runs.
     */
    private DefaultApiAttributes defaultApiAttributes = new DefaultApiAttributes();
    /**
     * A LinkedHashMap, so iterating the endpoints follows the order in which names were first
     * added.
     */
    private Map<String, Endpoint> endpoints = new LinkedHashMap<>();

    public String getType() {
        return type;
    }

    public MonitorDefinition setType(String type) {
        this.type = type;
        return this;
    }

    public String getShortType() {
        return shortType;
    }

    public MonitorDefinition setShortType(String s) {
        this.shortType = s;
        return this;
    }

    public String getGroupName() {
        return groupName;
    }

    public MonitorDefinition setGroupName(String g) {
        this.groupName = g;
        return this;
    }

    public String getMonitorType() {
        return monitorType;
    }

    public MonitorDefinition setMonitorType(String m) {
        this.monitorType = m;
        return this;
    }

    public String getLoginApi() {
        return loginApi;
    }

    public MonitorDefinition setLoginApi(String l) {
        this.loginApi = l;
        return this;
    }

    public String getConnectionPoolName() {
        return connectionPoolName;
    }

    public MonitorDefinition setConnectionPoolName(String c) {
        this.connectionPoolName = c;
        return this;
    }

    public RootDcNode getRootDcNode() {
        return rootDcNode;
    }

    public MonitorDefinition setRootDcNode(RootDcNode r) {
        this.rootDcNode = r;
        return this;
    }

    public List<ChildResourceType> getChildResourceTypes() {
        return childResourceTypes;
    }

    public MonitorDefinition addChildResourceType(ChildResourceType c) {
        this.childResourceTypes.add(c);
        return this;
    }

    public List<ChildMOType> getChildMOTypes() {
        return childMOTypes;
    }

    public MonitorDefinition addChildMOType(ChildMOType c) {
        this.childMOTypes.add(c);
        return this;
    }

    public DefaultApiAttributes getDefaultApiAttributes() {
        return defaultApiAttributes;
    }

    /**
     * Replaces the whole object, so headers added to the earlier instance are no longer reachable
     * from this definition.
     */
    public MonitorDefinition setDefaultApiAttributes(DefaultApiAttributes d) {
        this.defaultApiAttributes = d;
        return this;
    }

    public Map<String, Endpoint> getEndpoints() {
        return endpoints;
    }

    public MonitorDefinition addEndpoint(Endpoint e) {
        // The key is read once, here. Adding a second endpoint with the same name replaces the
        // first but keeps the first one's place in iteration order. Passing a null endpoint throws
        // NullPointerException when getName is called.
        this.endpoints.put(e.getName(), e);
        return this;
    }
}
