/*
 * Abstract HTTP client that reuses the netflow client with the fixed module URL prefix "ncm";
 * subclasses pass the servlet URL and method.
 */
package com.talrazo.probe.ncm.util;

import com.talrazo.probe.netflow.http.HttpMethod;
import com.talrazo.probe.netflow.http.NetflowHttpClient;

public abstract class NCMHttpClient extends NetflowHttpClient {

	public NCMHttpClient(String servletUrl, HttpMethod method) {
		super(servletUrl, method);
	}

	@Override
	protected String getModuleUrlPrefix() {
		return "ncm";
	}

}
