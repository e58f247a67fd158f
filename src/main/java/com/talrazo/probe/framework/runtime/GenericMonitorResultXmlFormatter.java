package com.talrazo.probe.framework.runtime;

import com.talrazo.probe.framework.model.ChildMOType;
import com.talrazo.probe.framework.model.ChildResourceType;
import com.talrazo.probe.framework.model.Metric;
import com.talrazo.probe.framework.model.MonitorDefinition;
import com.talrazo.probe.framework.model.RootDcNode;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Serializes collected generic monitor data into an XML string.
 */
public class GenericMonitorResultXmlFormatter {

    /**
     * Format monitor results into XML string. Values are taken from the data map first;
     * metric default values are used when a value is absent.
     *
     * NOTE: monitor-level keys are placed as attributes on the root element.
     */
    public String format(MonitorDefinition def,
                         Map<String, Object> data,
                         Map<String, Object> config) {
        StringBuilder sb = new StringBuilder();

        RootDcNode root = def.getRootDcNode();
        // Without a root node the element is named "DC" and only data and config keys can become
        // attributes.
        String rootName = root != null ? safeName(root.getName()) : "DC";

        // Build root attributes: root metrics + monitor-level keys + top-level collected data (non-collection)
        Map<String, Object> rootAttrs = new LinkedHashMap<>();

        if (root != null) {
            for (Metric m : root.getMetrics()) {
                String key = m.getName();
                Object val = data.get(key);
                if (val == null) val = m.getDefaultValue();
                // If val is collection, store size as metric value; else if present, store it
                if (val instanceof Collection) {
                    rootAttrs.put(key, ((Collection) val).size());
                } else if (val != null) {
                    rootAttrs.put(key, val);
                }
            }
        }

        // Put any other top-level collected values (non collection)
        for (Map.Entry<String, Object> e : data.entrySet()) {
            Object v = e.getValue();
            if (v instanceof Collection) continue;
            // Values already set from a root metric are never replaced by the raw data entry.
            if (rootAttrs.containsKey(e.getKey())) continue;
            rootAttrs.put(e.getKey(), v);
        }

        // Add commonly expected metadata (from config) only if not already present
        addIfAbsentFromConfig(rootAttrs, "discovery", config);
        addIfAbsentFromConfig(rootAttrs, "mt", config);
        addIfAbsentFromConfig(rootAttrs, "mid", config);
        addIfAbsentFromConfig(rootAttrs, "locid", config);
        addIfAbsentFromConfig(rootAttrs, "uuid", config);
        addIfAbsentFromConfig(rootAttrs, "ct", config);
        addIfAbsentFromConfig(rootAttrs, "port", config);
        addIfAbsentFromConfig(rootAttrs, "availability", config);
        addIfAbsentFromConfig(rootAttrs, "error_code", config);

        sb.append('<').append(rootName);
        for (Map.Entry<String, Object> attr : rootAttrs.entrySet()) {
            // Null values can enter from the data loop or from config, so they are dropped here
            // rather than written.
            if (attr.getValue() == null) continue;
            sb.append(' ').append(safeName(attr.getKey())).append("=\"")
              .append(escape(attr.getValue())).append("\"");
        }
        sb.append('>');

        // Child resource types
        for (ChildResourceType crt : def.getChildResourceTypes()) {
            // Child data is looked up by the type's name; a missing or non-collection value emits
            // no elements.
            appendChildResourceList(sb, crt.getName(), crt.getMetrics(), data.get(crt.getName()));
        }

        // Child MO types
        for (ChildMOType cmt : def.getChildMOTypes()) {
            appendChildResourceList(sb, cmt.getName(), cmt.getMetrics(), data.get(cmt.getName()));
        }

        sb.append("</").append(rootName).append('>');
        return sb.toString();
    }

    /**
     * Append child list as multiple XML elements. expects listObj to be Collection<Map<String,Object>>
     */
    @SuppressWarnings("unchecked")
    private void appendChildResourceList(StringBuilder sb,
                                         String elementName,
                                         List<Metric> metrics,
                                         Object listObj) {
        if (!(listObj instanceof Collection)) return;

        Collection<?> coll = (Collection<?>) listObj;
        for (Object o : coll) {
            // Items that are not maps are skipped silently.
            if (!(o instanceof Map)) continue;
            Map<String, Object> entry = (Map<String, Object>) o;

            sb.append('<').append(safeName(elementName));
            Set<String> written = new HashSet<>(); // track keys already written as attributes

            // metrics defined in definition first (primary)
            for (Metric m : metrics) {
                Object val = entry.get(m.getName());
                if (val == null) val = m.getDefaultValue();
                if (val != null && !(val instanceof Collection)) {
                    sb.append(' ').append(safeName(m.getName()))
                      .append("=\"").append(escape(val)).append("\"");
                }
                // The name is marked even when nothing was written, so the second loop never
                // writes it from the raw entry.
                written.add(m.getName());
            }

            // Additional scalar fields in entry not covered by metrics
            for (Map.Entry<String, Object> e : entry.entrySet()) {
                if (written.contains(e.getKey())) continue;
                Object val = e.getValue();
                if (val == null) continue;
                if (val instanceof Collection) {
                    // nested collections inside a child are skipped
                    continue;
                }
                sb.append(' ').append(safeName(e.getKey())).append("=\"")
                  .append(escape(val)).append("\"");
            }

            // Each entry becomes one self-closing element; children carry attributes only, never
            // nested content.
            sb.append("/>");
        }
    }

    private void addIfAbsentFromConfig(Map<String, Object> target, String key, Map<String, Object> config) {
        // A null config is tolerated, and a key already present is kept even when its value is
        // null.
        if (!target.containsKey(key) && config != null && config.containsKey(key)) {
            target.put(key, config.get(key));
        }
    }

    private String safeName(String n) { return n == null ? "" : n.trim(); }

    /**
     * All five XML-special characters are replaced, so a value cannot end a double-quoted
     * attribute early.
     */
    private String escape(Object v) {
        String s = String.valueOf(v);
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': b.append("&amp;"); break;
                case '<': b.append("&lt;"); break;
                case '>': b.append("&gt;"); break;
                case '"': b.append("&quot;"); break;
                case '\'': b.append("&apos;"); break;
                default: b.append(c);
            }
        }
        return b.toString();
    }
}
