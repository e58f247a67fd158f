// Stand-in for the agent core's Http5Response.
package com.manageengine.eum.agent.http5lite;

import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.apache.hc.core5.http.io.entity.EntityUtils;

public class Http5Response {

	private final CloseableHttpResponse response;

	public Http5Response(CloseableHttpResponse response) {
		this.response = response;
	}

	/** The reply body as text; the response is closed afterwards. */
	public String getContentString() throws Exception {
		try {
			return response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity());
		} finally {
			response.close();
		}
	}
}
