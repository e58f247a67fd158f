package com.talrazo.probe.framework.runtime;

import javax.xml.namespace.QName;

/**
 * Simple bean models mirroring the generic DC XML structure: RootDcBean -> MetricBean*, ChildResourceBean*, ChildMonitorBean*
 */
public class GenericDcBeans {

    /**
     * Null or unrecognised type names map to OTHER.
     */
    public static enum DataType { CHAR, BIGINT, INTEGER, OTHER }

    public static class MetricBean {
        private String name; private DataType datatype; private Object value;
        public MetricBean() {}
        public MetricBean(String name, String datatype, Object value) {
            this.name = name; this.datatype = parseType(datatype); this.value = value;
        }
        /**
         * Matching ignores case and uses Locale.ROOT, so "bigint" becomes BIGINT under any default
         * locale. Unknown names such as "float" fall back to OTHER instead of throwing.
         */
        private DataType parseType(String t) { if (t==null) return DataType.OTHER; try { return DataType.valueOf(t.toUpperCase(java.util.Locale.ROOT)); } catch(Exception e){ return DataType.OTHER; } }
        public String getName() { return name; } public DataType getDatatype() { return datatype; } public Object getValue() { return value; }
    }

    public static class ChildResourceBean {
        /**
         * The metric list is returned live, so callers can change it directly.
         */
        private String resourceName; private java.util.List<MetricBean> metrics = new java.util.ArrayList<MetricBean>();
        public ChildResourceBean() {}
        public ChildResourceBean(String resourceName) { this.resourceName = resourceName; }
        public String getResourceName() { return resourceName; } public java.util.List<MetricBean> getMetrics() { return metrics; }
        public ChildResourceBean addMetric(MetricBean m) { metrics.add(m); return this; }
    }

    public static class ChildMonitorBean {
        private String monitorName; private java.util.List<MetricBean> metrics = new java.util.ArrayList<MetricBean>();
        public ChildMonitorBean() {}
        public ChildMonitorBean(String monitorName) { this.monitorName = monitorName; }
        public String getMonitorName() { return monitorName; } public java.util.List<MetricBean> getMetrics() { return metrics; }
        public ChildMonitorBean addMetric(MetricBean m) { metrics.add(m); return this; }
    }

    public static class RootDcBean {
        private java.util.List<MetricBean> rootMetrics = new java.util.ArrayList<MetricBean>();
        private java.util.List<ChildResourceBean> childResources = new java.util.ArrayList<ChildResourceBean>();
        private java.util.List<ChildMonitorBean> childMonitors = new java.util.ArrayList<ChildMonitorBean>();
        private java.util.Map<QName,String> dynamicAttributes = new java.util.LinkedHashMap<QName,String>();
        public java.util.List<MetricBean> getRootMetrics() { return rootMetrics; }
        public java.util.List<ChildResourceBean> getChildResources() { return childResources; }
        public java.util.List<ChildMonitorBean> getChildMonitors() { return childMonitors; }
        public java.util.Map<QName,String> getDynamicAttributes() { return dynamicAttributes; }
        public RootDcBean addRootMetric(MetricBean m) { rootMetrics.add(m); return this; }
        public RootDcBean addChildResource(ChildResourceBean c) { childResources.add(c); return this; }
        public RootDcBean addChildMonitor(ChildMonitorBean c) { childMonitors.add(c); return this; }
        /**
         * Each non-null root metric becomes a string attribute keyed by its name. A later metric
         * with the same name overwrites an earlier one. A null metric name makes the QName
         * constructor throw IllegalArgumentException.
         */
        public void finalizeAttributes() {
            for (MetricBean m: rootMetrics) {
                if (m.getValue()==null) continue;
                dynamicAttributes.put(new QName(m.getName()), String.valueOf(m.getValue()));
            }
        }
    }
}
