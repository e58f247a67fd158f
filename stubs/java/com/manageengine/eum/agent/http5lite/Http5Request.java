// Stand-in for the agent core's Http5Request: builds an httpclient5 request (params go into the URL query, also for POST).
package com.manageengine.eum.agent.http5lite;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.hc.client5.http.classic.methods.HttpUriRequestBase;
import org.apache.hc.client5.http.config.RequestConfig;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.Header;
import org.apache.hc.core5.http.Method;
import org.apache.hc.core5.http.NameValuePair;
import org.apache.hc.core5.http.io.entity.StringEntity;
import org.apache.hc.core5.net.URIBuilder;
import org.apache.hc.core5.util.Timeout;

public class Http5Request {

	private final Method method;
	private final String url;
	private final List<Header> headers;
	private final List<NameValuePair> params;
	private String body;
	private ContentType contentType;
	private Timeout responseTimeout;

	public Http5Request(Method method, String url, List<Header> headers) {
		this(method, url, headers, null);
	}

	public Http5Request(Method method, String url, List<Header> headers, List<NameValuePair> params) {
		this.method = method;
		this.url = url;
		this.headers = headers;
		this.params = params;
	}

	public void attachString(String body, ContentType contentType) {
		this.body = body;
		this.contentType = contentType;
	}

	public void setResponseTimeout(long timeout, TimeUnit unit) {
		responseTimeout = Timeout.of(timeout, unit);
	}

	/** A new request on every call; null when the URL is invalid. */
	public HttpUriRequestBase build() {
		try {
			URIBuilder uri = new URIBuilder(url);
			if (params != null) {
				uri.addParameters(params);
			}
			HttpUriRequestBase request = new HttpUriRequestBase(method.name(), uri.build());
			if (headers != null) {
				for (Header h : headers) {
					request.addHeader(h);
				}
			}
			if (body != null) {
				request.setEntity(new StringEntity(body, contentType));
			}
			if (responseTimeout != null) {
				request.setConfig(RequestConfig.custom().setResponseTimeout(responseTimeout).build());
			}
			return request;
		} catch (Exception e) {
			return null;
		}
	}
}
