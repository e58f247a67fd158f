// Stand-in for the agent core's HTTP Response.
package com.manageengine.eum.url.httpclient;

import java.util.Map;
import java.util.TreeMap;

public class Response {

	private final int statusCode;
	private final byte[] data;
	private final Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
	private final long responseTime;

	public Response(int statusCode, byte[] data, Map<String, String> headers, long responseTime) {
		this.statusCode = statusCode;
		this.data = data == null ? new byte[0] : data;
		if (headers != null) {
			this.headers.putAll(headers);
		}
		this.responseTime = responseTime;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public byte[] getData() {
		return data;
	}

	public String getHeader(String name) {
		return headers.get(name);
	}

	/** Milliseconds from sending the request to reading the whole reply. */
	public long getResponseTime() {
		return responseTime;
	}
}
