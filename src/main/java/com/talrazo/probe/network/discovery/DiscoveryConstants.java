/*
 * Shared constants for the discovery package: time spans in milliseconds, integer progress codes,
 * per-device result codes, and string codes for how devices are added and what kind they are.
 */
package com.talrazo.probe.network.discovery;

public class DiscoveryConstants {
	/**
	 * Ten minutes in ms, 1000 * 60 * 10 = 600000. The long suffix on the last factor makes the
	 * product a long before it is boxed to Long.
	 */
	public static final Long NETWORK_DISCOVERY_TOTAL_DURATION = 1000 * 60 * 10l;
	public static final Long NETWORK_DISCOVERY_SLEEP_DURATION = 1000 * 10l;
	public static final int NETWORK_DISCOVERY_IN_PROGRESS = 1;
	public static final int NETWORK_DISCOVERY_COMPLETED = 2;
	public static final int NETWORK_DISCOVERY_BULK_ACTION_IN_PROGRESS = 6;
	public static final int NETWORK_DISCOVERY_MODULE_DOWN_ERROR = -2;
	public static final int NETWORK_DISCOVERY_FAILED_ERROR = -5;
	/**
	 * The add-mode, range-format and IP-type codes reuse the same strings, so "1" means different
	 * things depending on which field it is compared against.
	 */
	public static final String ADD_DEVICE = "1";
	public static final String ADD_NETWORK = "2";
	public static final String ADD_VIA_CSV = "3";
	public static final String IP_RANGE = "1";
	public static final String CIDR = "2";
	public static final String IPV4_TYPE = "1";
	public static final String DEVICE_TYPE_NCM = "NCM";
	public static final String DEVICE_TYPE_NETFLOW = "NETFLOW";
	public static final String DEVICE_TYPE_NETWORK = "NETWORK";
	public static final int DISCOVERY_NO_ERROR = 0;
	public static final int DISCOVERY_TEMPLATE_NOT_FOUND = 1;
	public static final int DISCOVERY_CREDENTIAL_FAILURE = 2;
	public static final int DISCOVERY_DEVICE_EXISTS = 3;
	public static final int DISCOVERY_ERROR = 4;
	public static final int DISCOVERY_DEVICE_UNREACHABLE = 5;
	public static final String NETWORKDEVICE = "NETWORKDEVICE";
	public static final String AGENTLESSSERVER = "AGENTLESSSERVER";
	public static final String NCM_ONLY = "NCM_ONLY";
}
