package com.talrazo.probe.framework.runtime;

import com.talrazo.probe.framework.model.ChildMOType;
import com.talrazo.probe.framework.model.ChildResourceType;
import com.talrazo.probe.framework.model.Metric;
import com.talrazo.probe.framework.model.MonitorDefinition;

import java.util.Collection;
import java.util.Map;

/**
 * Generic formatter producing DC XML from a monitor definition and collected data, built with DOM.
 */
public class GenericJaxbFormatter {
    /**
     * Order of work: root metrics named in the definition come first, in definition order. Any
     * other non-list data entries follow. Then come child resources, then child monitors. Metrics
     * with null values are kept in the beans but left out of the XML.
     */
    public String format(MonitorDefinition def, Map<String, Object> data) throws Exception {
        GenericDcBeans.RootDcBean root = new GenericDcBeans.RootDcBean();
        // root metrics
        if (def.getRootDcNode()!=null) {
            for (Metric m: def.getRootDcNode().getMetrics()) {
                // A metric missing from data gets null here, so it never appears as an attribute.
                Object val = data.get(m.getName());
                root.addRootMetric(new GenericDcBeans.MetricBean(m.getName(), m.getDatatype(), val));
            }
        }
        // leftover data fields treat as root metrics if not lists
        for (Map.Entry<String,Object> e: data.entrySet()) {
            // Collections are skipped so child lists never become root attributes. A Map value is
            // not a Collection, so it ends up as its toString() text.
            if (e.getValue() instanceof Collection) continue;
            // Duplicates are found by a linear scan by name. Definition metrics win, and extra
            // data keys only add new names.
            boolean exists=false; for (GenericDcBeans.MetricBean mb: root.getRootMetrics()) if (mb.getName().equals(e.getKey())) { exists=true; break; }
            if (!exists) root.addRootMetric(new GenericDcBeans.MetricBean(e.getKey(), inferDatatype(e.getValue()), e.getValue()));
        }
        // child resources
        for (ChildResourceType crt: def.getChildResourceTypes()) {
            Object listObj = data.get(crt.getName());
            // A missing list or a non-collection value means no elements of this child type.
            // Entries that are not Maps are skipped silently.
            if (!(listObj instanceof Collection)) continue;
            Collection<?> coll = (Collection<?>)listObj;
            for (Object entryObj: coll) {
                if (!(entryObj instanceof Map)) continue;
                Map<String,Object> entry = (Map<String,Object>)entryObj;
                GenericDcBeans.ChildResourceBean bean = new GenericDcBeans.ChildResourceBean(crt.getName());
                for (Metric m: crt.getMetrics()) bean.addMetric(new GenericDcBeans.MetricBean(m.getName(), m.getDatatype(), entry.get(m.getName())));
                root.addChildResource(bean);
            }
        }
        // child monitors
        for (ChildMOType cmt: def.getChildMOTypes()) {
            Object listObj = data.get(cmt.getName());
            if (!(listObj instanceof Collection)) continue;
            Collection<?> coll = (Collection<?>)listObj;
            for (Object entryObj: coll) {
                if (!(entryObj instanceof Map)) continue;
                Map<String,Object> entry = (Map<String,Object>)entryObj;
                GenericDcBeans.ChildMonitorBean bean = new GenericDcBeans.ChildMonitorBean(cmt.getName());
                for (Metric m: cmt.getMetrics()) bean.addMetric(new GenericDcBeans.MetricBean(m.getName(), m.getDatatype(), entry.get(m.getName())));
                root.addChildMonitor(bean);
            }
        }
        root.finalizeAttributes();
        return toXml(root);
    }

    private String inferDatatype(Object v) {
        // Any Number, 1.5 included, is labelled BIGINT. Everything else, including Boolean and
        // null, is CHAR.
        if (v instanceof Number) return "BIGINT"; return "CHAR";
    }

    private String toXml(GenericDcBeans.RootDcBean root) throws Exception {
        javax.xml.parsers.DocumentBuilder db = javax.xml.parsers.DocumentBuilderFactory.newInstance().newDocumentBuilder();
        org.w3c.dom.Document doc = db.newDocument();
        org.w3c.dom.Element dcEl = doc.createElement("DC");
        doc.appendChild(dcEl);
        // root metrics as attributes to mimic container simplicity
        for (GenericDcBeans.MetricBean m: root.getRootMetrics()) {
            if (m.getValue()==null) continue;
            // A metric name that is not a legal XML name makes setAttribute throw DOMException.
            // Element names in appendChildren have the same limit.
            dcEl.setAttribute(m.getName(), String.valueOf(m.getValue()));
        }
        // Resources are always written before monitors, whatever order the data map has.
        appendChildren(dcEl, root.getChildResources(), true);
        appendChildren(dcEl, root.getChildMonitors(), false);
        javax.xml.transform.Transformer t = javax.xml.transform.TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(javax.xml.transform.OutputKeys.INDENT, "yes");
        // This namespaced output property sets two-space indentation with the JDK's built-in
        // transformer.
        t.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
        java.io.StringWriter sw = new java.io.StringWriter();
        t.transform(new javax.xml.transform.dom.DOMSource(doc), new javax.xml.transform.stream.StreamResult(sw));
        return sw.toString();
    }

    /**
     * The element type is chosen from each bean's class, and the element name is the child type's
     * name.
     */
    private void appendChildren(org.w3c.dom.Element parent, java.util.List<?> children, boolean isResource) {
        org.w3c.dom.Document doc = parent.getOwnerDocument();
        for (Object o: children) {
            if (o instanceof GenericDcBeans.ChildResourceBean) {
                GenericDcBeans.ChildResourceBean cr = (GenericDcBeans.ChildResourceBean)o;
                org.w3c.dom.Element el = doc.createElement(cr.getResourceName());
                for (GenericDcBeans.MetricBean m: cr.getMetrics()) if (m.getValue()!=null) el.setAttribute(m.getName(), String.valueOf(m.getValue()));
                parent.appendChild(el);
            } else if (o instanceof GenericDcBeans.ChildMonitorBean) {
                GenericDcBeans.ChildMonitorBean cm = (GenericDcBeans.ChildMonitorBean)o;
                org.w3c.dom.Element el = doc.createElement(cm.getMonitorName());
                for (GenericDcBeans.MetricBean m: cm.getMetrics()) if (m.getValue()!=null) el.setAttribute(m.getName(), String.valueOf(m.getValue()));
                parent.appendChild(el);
            }
        }
    }
}
