package com.talrazo.probe.tools.httpurlconnectionlite;

import java.util.Map;

/**
 * Result of one request. getBody() is the parsed body (for asString the text, also on error
 * statuses); getErrorBody() the error stream text of a non-2xx reply. Header lookup ignores case.
 */
public class Response<T> {

	private final int statusCode;
	private final String responseMessage;
	private final Map<String, String> headers;
	private final T body;
	private final String errorBody;

	@SuppressWarnings("unchecked")
	Response(int statusCode, String responseMessage, Map<String, String> headers, String body, String errorBody) {
		this.statusCode = statusCode;
		this.responseMessage = responseMessage;
		this.headers = headers;
		this.body = (T) body;
		this.errorBody = errorBody;
	}

	Response(Response<String> raw, T body) {
		this.statusCode = raw.statusCode;
		this.responseMessage = raw.responseMessage;
		this.headers = raw.headers;
		this.body = body;
		this.errorBody = raw.errorBody;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public T getBody() {
		return body;
	}

	public String getErrorBody() {
		return errorBody;
	}

	public String getResponseMessage() {
		return responseMessage;
	}

	public String getHeaderField(String name) {
		return headers.get(name);
	}

	public boolean isSuccess() {
		return statusCode >= 200 && statusCode < 300;
	}

	@Override
	public String toString() {
		return "Response[status=" + statusCode + ", message=" + responseMessage + ", body=" + body
				+ (errorBody != null ? ", errorBody=" + errorBody : "") + "]";
	}
}
