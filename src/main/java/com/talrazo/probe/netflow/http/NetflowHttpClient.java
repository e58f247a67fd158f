/*
 * Base for netflow HTTP clients: passes the servlet URL and method up to NetworkHttpClient and
 * sets the module URL prefix to "netflow".
 */
package com.talrazo.probe.netflow.http;

import com.talrazo.probe.network.http.NetworkHttpClient;

public abstract class NetflowHttpClient extends NetworkHttpClient {

	public NetflowHttpClient(String servletUrl, HttpMethod method) {
		super(servletUrl, method);
	}

	@Override
	protected String getModuleUrlPrefix() {
		return "netflow";
	}
}
