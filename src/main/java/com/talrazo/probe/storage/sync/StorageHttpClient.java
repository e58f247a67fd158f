/*
 * Base for the storage module's HTTP clients: passes the servlet name and method on unchanged and
 * supplies "storage" as the module URL prefix.
 */
package com.talrazo.probe.storage.sync;

import com.talrazo.probe.netflow.http.HttpMethod;
import com.talrazo.probe.network.http.NetworkHttpClient;

public abstract class StorageHttpClient extends NetworkHttpClient {

	public StorageHttpClient(String servletUrl, HttpMethod method) {
		super(servletUrl, method);
	}

	@Override
	protected String getModuleUrlPrefix() {
		return "storage";
	}
}
