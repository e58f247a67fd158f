/*
 * Shared constants for VMware Cloud Director monitoring: config-type keys, the preferred API
 * version, token cache lifetime, header names and values, and monitor type identifiers.
 */
package com.talrazo.probe.vclouddirector;

/**
 * Constants for VMware Cloud Director monitoring
 */
public class VCDConstants {

    // Configuration types
    public static final String PVDC_CONFIG_DETAILS = "pvdc_config_details";
    public static final String ORG_VDC_CONFIG_DETAILS = "orgvdc_config_details";
    public static final String VM_CONFIG_DETAILS = "vm_config_details";

    // VCD API Version
    public static final String PREFERRED_API_VERSION = "36.0";

    /**
     * 28 * 60 * 1000 = 1,680,000 milliseconds, that is 28 minutes.
     */
    public static final long TOKEN_CACHE_DURATION = 28 * 60 * 1000;

    // HTTP Headers
    public static final String HEADER_ACCEPT = "Accept";
    public static final String HEADER_AUTHORIZATION = "Authorization";
    /**
     * The value already holds the Accept name and colon, so appending a version such as 36.0 gives
     * a whole header line ending in version=36.0.
     */
    public static final String HEADER_API_VERSION = "Accept: application/*+xml;version=";
    public static final String CONTENT_TYPE_XML = "application/vnd.vmware.vcloud.session+xml";

    // Monitor types
    public static final String MONITOR_TYPE_VCD_INSTANCE = "VMWARE_CLOUD_DIRECTOR";
    public static final String MONITOR_TYPE_VCD_TENANT = "VMWARE_CLOUD_DIRECTOR_TENANT";
    public static final String MONITOR_TYPE_VCD_VAPP = "VMWARE_CLOUD_DIRECTOR_VAPPS";
}
