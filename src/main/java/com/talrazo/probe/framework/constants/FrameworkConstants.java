/*
 * Defines the string constants shared by the parser and executor: XML element names for a monitor
 * definition, and the accepted names of metric data types. The fields are public static final
 * Strings, so callers read them directly from the class.
 */
package com.talrazo.probe.framework.constants;

/**
 * Constants used by the Framework parser / executor.
 */
public final class FrameworkConstants {

    /**
     * The private constructor stops anyone from creating an instance, because the class only
     * carries static values.
     */
    private FrameworkConstants() { }

    // Monitor-definition XML tags.
    public static final String TAG_ROOT_DC_NODE = "rootDcNode";
    public static final String TAG_CHILD_RESOURCE_TYPE = "childResourceType";
    public static final String TAG_CHILD_MO_TYPE = "childMOType";
    public static final String TAG_DEFAULT_API_ATTRS = "defaultApiAttributes";
    public static final String TAG_ENDPOINT = "endpoint";
    public static final String TAG_METRIC = "metric";
    public static final String TAG_HEADER = "header";
    public static final String TAG_RESPONSE_HEADER = "responseHeader";
    public static final String TAG_RESPONSE_BODY = "responseBody";
    /**
     * The value spells payLoad with a capital L, and XML element names are case-sensitive, so
     * documents must use exactly this spelling.
     */
    public static final String TAG_PAYLOAD = "payLoad";
    public static final String TAG_DERIVED_VALUES = "derivedValues";
    public static final String TAG_CDATA = "cdata";

    // Metric data types.
    public static final String DATATYPE_INTEGER = "INTEGER";
    /**
     * INT and INTEGER are separate values, so a plain string comparison against one will not match
     * the other.
     */
    public static final String DATATYPE_INT = "INT";
    public static final String DATATYPE_CHAR = "CHAR";
    public static final String DATATYPE_STRING = "STRING";
    public static final String DATATYPE_BIGINT = "BIGINT";
}
