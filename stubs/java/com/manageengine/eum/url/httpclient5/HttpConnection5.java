// Stand-in for the agent core's HttpConnection5: HttpClientInterface over Apache httpclient5 (classic), one pooled client per context.
// TLS accepts the central stand-in's self-signed certificate.
package com.manageengine.eum.url.httpclient5;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.hc.client5.http.auth.AuthScope;
import org.apache.hc.client5.http.auth.UsernamePasswordCredentials;
import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.classic.methods.HttpUriRequestBase;
import org.apache.hc.client5.http.config.RequestConfig;
import org.apache.hc.client5.http.entity.UrlEncodedFormEntity;
import org.apache.hc.client5.http.entity.mime.MultipartEntityBuilder;
import org.apache.hc.client5.http.impl.auth.BasicCredentialsProvider;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManagerBuilder;
import org.apache.hc.client5.http.protocol.HttpClientContext;
import org.apache.hc.client5.http.ssl.NoopHostnameVerifier;
import org.apache.hc.client5.http.ssl.SSLConnectionSocketFactoryBuilder;
import org.apache.hc.client5.http.ssl.TrustAllStrategy;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.Header;
import org.apache.hc.core5.http.HttpHost;
import org.apache.hc.core5.http.NameValuePair;
import org.apache.hc.core5.http.io.entity.ByteArrayEntity;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.apache.hc.core5.http.io.entity.StringEntity;
import org.apache.hc.core5.http.message.BasicNameValuePair;
import org.apache.hc.core5.ssl.SSLContextBuilder;
import org.apache.hc.core5.util.Timeout;

import com.manageengine.eum.url.httpclient.HttpClientInterface;
import com.manageengine.eum.url.httpclient.MultipartNVPair;
import com.manageengine.eum.url.httpclient.NVPair;
import com.manageengine.eum.url.httpclient.Response;
import com.manageengine.eum.util.EUMLog;

public class HttpConnection5 implements HttpClientInterface {

	private static final Map<String, CloseableHttpClient> CLIENTS = new ConcurrentHashMap<>();

	protected String baseUrl;
	private long connectTimeoutMs = 60000;
	private int soTimeoutSec = 120;
	private int maxConnPerRoute = 5;
	private String context = "default";
	private HttpHost proxy;
	private String proxyUser;
	private String proxyPwd;
	private final List<String> eventTimeLine = Collections.synchronizedList(new ArrayList<>());

	/** Only scheme, host and port of the URL are kept; every call gives its own path. */
	public HttpConnection5(String absoluteUrl) {
		try {
			URL u = new URL(absoluteUrl);
			baseUrl = u.getProtocol() + "://" + u.getHost() + (u.getPort() > 0 ? ":" + u.getPort() : "");
		} catch (Exception e) {
			throw new IllegalArgumentException("Invalid URL : " + absoluteUrl, e);
		}
	}

	public static CloseableHttpClient createClient(int maxPerRoute) throws Exception {
		return HttpClients.custom()
				.setConnectionManager(PoolingHttpClientConnectionManagerBuilder.create()
						.setSSLSocketFactory(SSLConnectionSocketFactoryBuilder.create()
								.setSslContext(SSLContextBuilder.create().loadTrustMaterial(TrustAllStrategy.INSTANCE).build())
								.setHostnameVerifier(NoopHostnameVerifier.INSTANCE).build())
						.setMaxConnPerRoute(maxPerRoute).setMaxConnTotal(Math.max(20, maxPerRoute))
						.build())
				.disableAutomaticRetries()
				.build();
	}

	private CloseableHttpClient client() {
		return CLIENTS.computeIfAbsent(context, c -> {
			try {
				return createClient(maxConnPerRoute);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
	}

	private String url(String path, String query) {
		String url = path.startsWith("http://") || path.startsWith("https://") ? path : baseUrl + (path.startsWith("/") ? "" : "/") + path;
		return query == null || query.isEmpty() ? url : url + (url.contains("?") ? "&" : "?") + query;
	}

	private Response execute(HttpUriRequestBase request, NVPair[] headers) throws Exception {
		if (headers != null) {
			for (NVPair h : headers) {
				if (h != null && h.getValue() != null) {
					request.setHeader(h.getName(), h.getValue());
				}
			}
		}
		RequestConfig.Builder config = RequestConfig.custom()
				.setConnectTimeout(Timeout.ofMilliseconds(connectTimeoutMs))
				.setConnectionRequestTimeout(Timeout.ofMilliseconds(connectTimeoutMs))
				.setResponseTimeout(Timeout.ofSeconds(soTimeoutSec));
		HttpClientContext ctx = HttpClientContext.create();
		if (proxy != null) {
			config.setProxy(proxy);
			if (proxyUser != null && !proxyUser.isEmpty()) {
				BasicCredentialsProvider credentials = new BasicCredentialsProvider();
				credentials.setCredentials(new AuthScope(proxy), new UsernamePasswordCredentials(proxyUser, (proxyPwd == null ? "" : proxyPwd).toCharArray()));
				ctx.setCredentialsProvider(credentials);
			}
		}
		request.setConfig(config.build());
		long start = System.currentTimeMillis();
		eventTimeLine.add(start + " " + request.getMethod() + " " + request.getRequestUri() + " started");
		try {
			return client().execute(request, ctx, rsp -> {
				byte[] data = rsp.getEntity() == null ? new byte[0] : EntityUtils.toByteArray(rsp.getEntity());
				Map<String, String> headerMap = new HashMap<>();
				for (Header h : rsp.getHeaders()) {
					headerMap.put(h.getName(), h.getValue());
				}
				long time = System.currentTimeMillis() - start;
				eventTimeLine.add(System.currentTimeMillis() + " status " + rsp.getCode() + " in " + time + " ms");
				return new Response(rsp.getCode(), data, headerMap, time);
			});
		} catch (Exception e) {
			eventTimeLine.add(System.currentTimeMillis() + " failed : " + e);
			throw e;
		}
	}

	public Response Get(String path, String query, NVPair[] headers) throws Exception {
		return execute(new HttpGet(url(path, query)), headers);
	}

	public Response Post(String path, String urlEncodedBody, NVPair[] headers) throws Exception {
		HttpPost post = new HttpPost(url(path, null));
		post.setEntity(new StringEntity(urlEncodedBody == null ? "" : urlEncodedBody, ContentType.APPLICATION_FORM_URLENCODED));
		return execute(post, headers);
	}

	public Response Post(String path, NVPair[] form, NVPair[] headers) throws Exception {
		HttpPost post = new HttpPost(url(path, null));
		post.setEntity(new UrlEncodedFormEntity(toPairs(form), StandardCharsets.UTF_8));
		return execute(post, headers);
	}

	public Response PostMultipart(String path, NVPair[] form, MultipartNVPair[] files, NVPair[] headers) throws Exception {
		HttpPost post = new HttpPost(url(path, null));
		MultipartEntityBuilder builder = MultipartEntityBuilder.create();
		for (NameValuePair p : toPairs(form)) {
			builder.addTextBody(p.getName(), p.getValue() == null ? "" : p.getValue(), ContentType.TEXT_PLAIN.withCharset(StandardCharsets.UTF_8));
		}
		if (files != null) {
			for (MultipartNVPair f : files) {
				builder.addBinaryBody(f.getPartName(), f.getFile(), ContentType.APPLICATION_OCTET_STREAM, f.getFile().getName());
			}
		}
		post.setEntity(builder.build());
		return execute(post, headers);
	}

	public Response PostBytes(String path, byte[] body, NVPair[] headers) throws Exception {
		HttpPost post = new HttpPost(url(path, null));
		post.setEntity(new ByteArrayEntity(body == null ? new byte[0] : body, ContentType.APPLICATION_OCTET_STREAM));
		return execute(post, headers);
	}

	private static List<NameValuePair> toPairs(NVPair[] pairs) {
		List<NameValuePair> list = new ArrayList<>();
		if (pairs != null) {
			for (NVPair p : pairs) {
				if (p != null) {
					list.add(new BasicNameValuePair(p.getName(), p.getValue()));
				}
			}
		}
		return list;
	}

	public void setTimeout(long ms) {
		connectTimeoutMs = ms;
	}

	public void setSOTimeOut(int seconds) {
		soTimeoutSec = seconds;
	}

	public void setConnectionProperties(Properties props) {
		Object max = props.get("maxConnPerRoute");
		if (max != null) {
			maxConnPerRoute = Integer.parseInt(max.toString());
		}
		if ("h2".equals(props.get("httpversion"))) {
			EUMLog.log("HTTP5LOGS", "HTTP/2 requested for context " + context + "; this connection speaks HTTP/1.1");
		}
	}

	public void setContext(String context) {
		this.context = context == null ? "default" : context;
	}

	/** Closes the pooled client of the context. */
	public void shutdown(String context) {
		CloseableHttpClient client = CLIENTS.remove(context == null ? this.context : context);
		if (client != null) {
			try {
				client.close();
			} catch (Exception e) {
				EUMLog.log("HTTP5LOGS", "Closing client of context " + context + " failed : " + e);
			}
		}
	}

	public void setProxyDetails(String host, int port, String user, String pwd) {
		proxy = new HttpHost(host, port);
		proxyUser = user;
		proxyPwd = pwd;
	}

	public List<String> getEventTimeLine() {
		return new ArrayList<>(eventTimeLine);
	}
}
