package com.talrazo.probe.netflow.http;

/**
 * Enum class - HttpMethod
 **/
public enum HttpMethod {
	/**
	 * Request kinds a NetflowHttpClient hands to its NetworkHttpClient base.
	 */
	GET, POST, FILE
}
