package com.talrazo.probe.tools.httpurlconnectionlite;

import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Small fluent HTTP client over java.net.HttpURLConnection. Default headers set on an instance go out
 * with every request made from it. HTTPS targets are appliances with self-signed certificates, so
 * certificates and host names are not verified.
 */
public class HttpURLConnectionLite {

	static final int CONNECT_TIMEOUT = 30000;
	static final int READ_TIMEOUT = 60000;

	static final SSLSocketFactory TRUST_ALL_FACTORY;
	static final HostnameVerifier ANY_HOST = (host, session) -> true;

	static {
		SSLSocketFactory factory = null;
		try {
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(null, new TrustManager[] { new X509TrustManager() {
				public void checkClientTrusted(X509Certificate[] chain, String authType) {
				}

				public void checkServerTrusted(X509Certificate[] chain, String authType) {
				}

				public X509Certificate[] getAcceptedIssuers() {
					return new X509Certificate[0];
				}
			} }, new SecureRandom());
			factory = context.getSocketFactory();
		} catch (Exception e) {
			throw new ExceptionInInitializerError(e);
		}
		TRUST_ALL_FACTORY = factory;
	}

	private final Map<String, String> defaultHeaders = new LinkedHashMap<>();

	public static HttpURLConnectionLite create() {
		return new HttpURLConnectionLite();
	}

	/**
	 * A null value removes the default header.
	 */
	public HttpURLConnectionLite setDefaultHeader(String key, String value) {
		if (value == null) {
			defaultHeaders.remove(key);
		} else {
			defaultHeaders.put(key, value);
		}
		return this;
	}

	public Request get(String url) {
		return new Request("GET", url, defaultHeaders);
	}

	public Request post(String url) {
		return new Request("POST", url, defaultHeaders);
	}

	public Request delete(String url) {
		return new Request("DELETE", url, defaultHeaders);
	}
}
