// Stand-in for the agent core's Http5Client: a classic httpclient5 client.
package com.manageengine.eum.agent.http5lite;

import org.apache.hc.client5.http.classic.methods.HttpUriRequestBase;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManager;
import org.apache.hc.client5.http.protocol.HttpClientContext;

public class Http5Client {

	private CloseableHttpClient client;

	public void build() {
		client = HttpClients.custom().build();
	}

	/** Rebuilds the client over the given connection manager (e.g. one with its own TLS settings). */
	public void setSSLVersion(PoolingHttpClientConnectionManager connectionManager) {
		client = HttpClients.custom().setConnectionManager(connectionManager).build();
	}

	public CloseableHttpResponse executeHttpRequest(HttpUriRequestBase request, HttpClientContext context) throws Exception {
		if (client == null) {
			build();
		}
		return client.execute(request, context);
	}
}
