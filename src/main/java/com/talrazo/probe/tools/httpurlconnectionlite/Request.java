package com.talrazo.probe.tools.httpurlconnectionlite;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/**
 * One request. Params become the query string on GET/DELETE and a urlencoded form body on POST
 * (unless a body is set). A request may be sent more than once; each send returns a new Response.
 * Network failures (connect refused, timeouts, no route) are thrown unchanged.
 */
public class Request {

	private final String method;
	private final String url;
	private final Map<String, String> headers = new LinkedHashMap<>();
	private final Map<String, String> params = new LinkedHashMap<>();
	private byte[] body;

	Request(String method, String url, Map<String, String> defaultHeaders) {
		this.method = method;
		this.url = url;
		this.headers.putAll(defaultHeaders);
	}

	public Request header(String key, String value) {
		if (value == null) {
			headers.remove(key);
		} else {
			headers.put(key, value);
		}
		return this;
	}

	public Request param(String key, String value) {
		params.put(key, value);
		return this;
	}

	public Request body(JSONObject json) {
		if (!hasHeader("Content-Type")) {
			headers.put("Content-Type", "application/json");
		}
		return body(json.toString());
	}

	public Request body(String text) {
		return body(text.getBytes(StandardCharsets.UTF_8));
	}

	public Request body(byte[] bytes) {
		this.body = bytes;
		return this;
	}

	public Response<JSONObject> asJsonObject() {
		Response<String> raw = send();
		JSONObject json = null;
		if (raw.isSuccess() && raw.getBody() != null && !raw.getBody().trim().isEmpty()) {
			try {
				json = new JSONObject(raw.getBody());
			} catch (Exception e) {
				json = null;
			}
		}
		return new Response<>(raw, json);
	}

	public Response<String> asString() {
		return send();
	}

	public Response<Void> asVoid() {
		return new Response<>(send(), null);
	}

	private boolean hasHeader(String key) {
		for (String k : headers.keySet()) {
			if (k.equalsIgnoreCase(key)) {
				return true;
			}
		}
		return false;
	}

	private String encodedParams() {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> e : params.entrySet()) {
			if (sb.length() > 0) {
				sb.append('&');
			}
			sb.append(URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8)).append('=')
					.append(URLEncoder.encode(e.getValue() == null ? "" : e.getValue(), StandardCharsets.UTF_8));
		}
		return sb.toString();
	}

	private Response<String> send() {
		try {
			String target = url.replace(" ", "%20");
			byte[] payload = body;
			if (!params.isEmpty()) {
				if ("POST".equals(method) && payload == null) {
					payload = encodedParams().getBytes(StandardCharsets.UTF_8);
				} else {
					target += (target.contains("?") ? "&" : "?") + encodedParams();
				}
			}
			HttpURLConnection con = (HttpURLConnection) new URL(target).openConnection();
			if (con instanceof HttpsURLConnection) {
				((HttpsURLConnection) con).setSSLSocketFactory(HttpURLConnectionLite.TRUST_ALL_FACTORY);
				((HttpsURLConnection) con).setHostnameVerifier(HttpURLConnectionLite.ANY_HOST);
			}
			con.setConnectTimeout(HttpURLConnectionLite.CONNECT_TIMEOUT);
			con.setReadTimeout(HttpURLConnectionLite.READ_TIMEOUT);
			con.setInstanceFollowRedirects(true);
			con.setRequestMethod(method);
			for (Map.Entry<String, String> h : headers.entrySet()) {
				con.setRequestProperty(h.getKey(), h.getValue());
			}
			if (payload != null || "POST".equals(method)) {
				con.setDoOutput(true);
				try (OutputStream out = con.getOutputStream()) {
					out.write(payload == null ? new byte[0] : payload);
				}
			}
			int status = con.getResponseCode();
			String message = con.getResponseMessage();
			Map<String, String> responseHeaders = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
			for (int i = 1; con.getHeaderFieldKey(i) != null; i++) {
				// the first value wins, e.g. the first of several Set-Cookie headers
				responseHeaders.putIfAbsent(con.getHeaderFieldKey(i), con.getHeaderField(i));
			}
			String text = null;
			String errorText = null;
			if (status >= 200 && status < 300) {
				text = read(con.getInputStream());
			} else {
				errorText = read(con.getErrorStream());
				text = errorText;
			}
			con.disconnect();
			return new Response<>(status, message, responseHeaders, text, errorText);
		} catch (IOException e) {
			throw Request.<RuntimeException>sneaky(e);
		}
	}

	@SuppressWarnings("unchecked")
	private static <E extends Throwable> E sneaky(Throwable t) throws E {
		throw (E) t;
	}

	private static String read(InputStream in) throws IOException {
		if (in == null) {
			return null;
		}
		try (InputStream is = in) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			is.transferTo(out);
			return out.toString(StandardCharsets.UTF_8);
		}
	}
}
