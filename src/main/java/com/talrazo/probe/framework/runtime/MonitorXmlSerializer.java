/*
 * Turns a MonitorDefinition back into an indented XML document. toXml builds a DOM tree under one
 * monitor element, appending the root data-collection node, each child resource type, each child
 * MO type, the default API attributes and each endpoint in that order. It then writes the tree to
 * a string through a JAXP Transformer. Each serialize helper builds one element from a model
 * object and returns it for the caller to append. Every attribute passes through setAttr, so a
 * null or empty value leaves that attribute out instead of writing it empty.
 */
package com.talrazo.probe.framework.runtime;

import com.talrazo.probe.framework.model.ChildMOType;
import com.talrazo.probe.framework.model.ChildResourceType;
import com.talrazo.probe.framework.model.DefaultApiAttributes;
import com.talrazo.probe.framework.model.DerivedValue;
import com.talrazo.probe.framework.model.Endpoint;
import com.talrazo.probe.framework.model.Header;
import com.talrazo.probe.framework.model.Metric;
import com.talrazo.probe.framework.model.MonitorDefinition;
import com.talrazo.probe.framework.model.ResponseBodyMapping;
import com.talrazo.probe.framework.model.ResponseHeader;
import com.talrazo.probe.framework.model.RootDcNode;

import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Converts MonitorDefinition to XML string (stand-alone).
 */
public class MonitorXmlSerializer {

    /**
     * Parser-configuration and transformer errors are not caught here; they reach the caller
     * through the throws clause.
     */
    public String toXml(MonitorDefinition def) throws Exception {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        DocumentBuilder db = dbf.newDocumentBuilder();
        Document doc = db.newDocument();

        Element monitor = doc.createElement("monitor");
        setAttr(monitor, "type", def.getType());
        setAttr(monitor, "shortType", def.getShortType());
        setAttr(monitor, "groupName", def.getGroupName());
        setAttr(monitor, "monitorType", def.getMonitorType());
        setAttr(monitor, "loginApi", def.getLoginApi());
        setAttr(monitor, "connectionPoolName", def.getConnectionPoolName());
        doc.appendChild(monitor);

        if (def.getRootDcNode() != null)
            monitor.appendChild(serializeRootDcNode(doc, def.getRootDcNode()));

        for (ChildResourceType crt : def.getChildResourceTypes())
            monitor.appendChild(serializeChildResourceType(doc, crt));

        for (ChildMOType cmt : def.getChildMOTypes())
            monitor.appendChild(serializeChildMOType(doc, cmt));

        // Appended on every call, so an empty defaultApiAttributes element appears even when there
        // are no headers.
        monitor.appendChild(serializeDefaultApiAttributes(doc, def.getDefaultApiAttributes()));

        // Endpoints come from a map's values, so their order in the output follows that map's
        // iteration order.
        for (Endpoint ep : def.getEndpoints().values())
            monitor.appendChild(serializeEndpoint(doc, ep));

        Transformer t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(OutputKeys.INDENT, "yes");
        // This is a serializer-specific output key read by the Xalan-based transformer that the
        // JDK uses by default; other transformers may ignore it and indent differently.
        t.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
        StringWriter sw = new StringWriter();
        t.transform(new DOMSource(doc), new StreamResult(sw));
        return sw.toString();
    }

    // ---------- helper builders ----------
    private Element serializeRootDcNode(Document doc, RootDcNode node) {
        Element el = doc.createElement("rootDcNode");
        setAttr(el, "name", node.getName());
        setAttr(el, "endpoint", node.getEndpoint());
        // String.valueOf never yields null or an empty string, so orderId is always written, for
        // example orderId="0".
        setAttr(el, "orderId", String.valueOf(node.getOrderId()));
        for (Metric m : node.getMetrics()) el.appendChild(serializeMetric(doc, m));
        return el;
    }

    private Element serializeChildResourceType(Document doc, ChildResourceType crt) {
        Element el = doc.createElement("childResourceType");
        setAttr(el, "name", crt.getName());
        setAttr(el, "endpoint", crt.getEndpoint());
        setAttr(el, "orderId", String.valueOf(crt.getOrderId()));
        // Both flags are always written, as "true" or "false", because their string form is never
        // empty.
        setAttr(el, "multipleEntries", String.valueOf(crt.isMultipleEntries()));
        setAttr(el, "isReused", String.valueOf(crt.isReused()));
        for (Metric m : crt.getMetrics()) el.appendChild(serializeMetric(doc, m));
        return el;
    }

    private Element serializeChildMOType(Document doc, ChildMOType cmt) {
        Element el = doc.createElement("childMOType");
        setAttr(el, "name", cmt.getName());
        setAttr(el, "endpoint", cmt.getEndpoint());
        setAttr(el, "orderId", String.valueOf(cmt.getOrderId()));
        setAttr(el, "multipleEntries", String.valueOf(cmt.isMultipleEntries()));
        setAttr(el, "isReused", String.valueOf(cmt.isReused()));
        for (Metric m : cmt.getMetrics()) el.appendChild(serializeMetric(doc, m));
        return el;
    }

    private Element serializeMetric(Document doc, Metric m) {
        Element el = doc.createElement("metric");
        setAttr(el, "name", m.getName());
        // The null check keeps String.valueOf from writing the text "null" as the id.
        if (m.getId() != null) setAttr(el, "id", String.valueOf(m.getId()));
        setAttr(el, "datatype", m.getDatatype());
        setAttr(el, "source", m.getSource());
        setAttr(el, "keyToFetchFromResponse", m.getKeyToFetchFromResponse());
        // The null check and setAttr together leave the attribute out for a null or an empty
        // default.
        if (m.getDefaultValue() != null) setAttr(el, "default", m.getDefaultValue());
        // Unlike multipleEntries, mandatory is written only when true; a false value leaves the
        // attribute out.
        if (m.isMandatory()) setAttr(el, "mandatory", "true");
        // Each derived value becomes its own child element, all named derivedValues.
        for (DerivedValue dv : m.getDerivedValues()) {
            Element dvEl = doc.createElement("derivedValues");
            setAttr(dvEl, "name", dv.getName());
            setAttr(dvEl, "operation", dv.getOperation());
            setAttr(dvEl, "metricValue", dv.getMetricValue());
            el.appendChild(dvEl);
        }
        return el;
    }

    private Element serializeDefaultApiAttributes(Document doc, DefaultApiAttributes d) {
        Element el = doc.createElement("defaultApiAttributes");
        // value, loadFrom and mandatory are optional here, so a header with only a key serializes
        // as key alone.
        for (Header h : d.getHeaders()) {
            Element hEl = doc.createElement("header");
            setAttr(hEl, "key", h.getKey());
            if (h.getValue() != null) setAttr(hEl, "value", h.getValue());
            if (h.getLoadFrom() != null) setAttr(hEl, "loadFrom", h.getLoadFrom());
            if (h.isMandatory()) setAttr(hEl, "mandatory", "true");
            el.appendChild(hEl);
        }
        return el;
    }

    private Element serializeEndpoint(Document doc, Endpoint ep) {
        Element el = doc.createElement("endpoint");
        setAttr(el, "name", ep.getName());
        setAttr(el, "path", ep.getPath());
        setAttr(el, "method", ep.getMethod());
        setAttr(el, "baseUrl", ep.getBaseUrl());
        setAttr(el, "responseType", ep.getResponseType());
        setAttr(el, "paginationType", ep.getPaginationType());
        setAttr(el, "authType", ep.getAuthType());
        setAttr(el, "baseUrlParams", ep.getBaseUrlParams());

        for (Header h : ep.getHeaders()) {
            Element hEl = doc.createElement("header");
            setAttr(hEl, "key", h.getKey());
            // Endpoint headers carry only key and value, and the value goes under the attribute
            // name Value with a capital V, so anything reading this XML must match that case.
            if (h.getValue() != null) setAttr(hEl, "Value", h.getValue());
            el.appendChild(hEl);
        }
        for (ResponseHeader rh : ep.getResponseHeaders()) {
            Element rhEl = doc.createElement("responseHeader");
            setAttr(rhEl, "key", rh.getKey());
            if (rh.isUpdateDefaultApiAttributes()) setAttr(rhEl, "updateDefaultApiAttributes", "true");
            el.appendChild(rhEl);
        }
        for (ResponseBodyMapping rb : ep.getResponseBodyMappings()) {
            Element rbEl = doc.createElement("responseBody");
            setAttr(rbEl, "key", rb.getKey());
            if (rb.isUpdateDefaultApiAttributes()) setAttr(rbEl, "updateDefaultApiAttributes", "true");
            el.appendChild(rbEl);
        }
        return el;
    }

    /**
     * The one gate for attributes: both null and "" are dropped, so serialized output cannot tell
     * an empty value from a missing one.
     */
    private void setAttr(Element el, String key, String val) {
        if (val != null && !val.isEmpty()) el.setAttribute(key, val);
    }
}
