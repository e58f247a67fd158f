/*
 * Posts JSON bodies, gzip-compressed, to a path on the server URL using Apache HttpClient 5. All
 * instances share one static client, built on first construction with connect and response
 * timeouts from NetworkObjectHolder, an optional proxy with credentials, and an optional SSL
 * socket factory. Each instance owns one HttpPost carrying customer, agent and category headers.
 * sendData sets a fresh gzip entity on that post, logs the raw and compressed sizes, and executes
 * it. It returns the response body for status 200 and null otherwise.
 */
package com.talrazo.probe.network.datacollection.data;

import com.manageengine.eum.agent.util.S247PollerCommunicationUtil;
import com.manageengine.eum.agent.util.ServerAgentConstants;
import com.manageengine.eum.url.httpclient.NVPair;
import com.manageengine.eum.util.EUMLog;
import com.talrazo.probe.network.startup.NetworkObjectHolder;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;

import org.apache.hc.client5.http.auth.AuthScope;
import org.apache.hc.client5.http.auth.NTCredentials;
import org.apache.hc.client5.http.auth.UsernamePasswordCredentials;
import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.config.RequestConfig;
import org.apache.hc.client5.http.entity.GzipCompressingEntity;
import org.apache.hc.client5.http.impl.auth.BasicCredentialsProvider;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.apache.hc.client5.http.impl.classic.HttpClientBuilder;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManagerBuilder;
import org.apache.hc.client5.http.ssl.SSLConnectionSocketFactoryBuilder;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.HttpEntity;
import org.apache.hc.core5.http.HttpHost;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.apache.hc.core5.http.io.entity.StringEntity;
import org.apache.hc.core5.ssl.SSLContexts;
import org.apache.hc.core5.util.Timeout;

public class Http5GzippedDataSender {
	
	protected String url = "";
	protected HttpPost httpPost = null;
	protected NVPair[] headersPair = null;
	private String logPrefix = "[Network Http5GzippedDataSender] : ";
	private String logModule = "HTTP5LOGS";
	/**
	 * Once built, the client is never replaced, so timeout, proxy or SSL settings changed after
	 * the first construction are not picked up.
	 */
	private static CloseableHttpClient httpClient = null;

	/**
	 * Failures here are only logged. If httpPost stays null, sendData later hits a
	 * NullPointerException, catches it and returns null. The same happens if the shared client was
	 * never built.
	 */
	public Http5GzippedDataSender(String path) {
		try {
			getHttpClient();
			httpPost = new HttpPost(S247PollerCommunicationUtil.getPlusServerURL() + path);
			httpPost.setHeader("custID", ServerAgentConstants.getCustomerID());
			httpPost.setHeader("agentUniqueID", ServerAgentConstants.getMonAgentID());
			httpPost.setHeader("category", ServerAgentConstants.getCategory());
		} catch (Exception e) {
			EUMLog.log(logModule, logPrefix + "HTTP5:: run" + " Exception in constructor");
			e.printStackTrace();
		}
	}
	
	/**
	 * Unlike the one-argument constructor, nothing here is caught: if the delegated constructor
	 * left httpPost null, setHeader throws to the caller.
	 */
	public Http5GzippedDataSender(String path, boolean isASM, String discoveryType) {
		this(path);
		httpPost.setHeader("isASM", isASM);
		if (discoveryType != null) {
			httpPost.setHeader("discoveryType", discoveryType);
		}
	}
	
	public String sendData(String requestBody) {
		String result = null;
		try {
			// StringEntity encodes the body as JSON; the gzip wrapper compresses it while it is
			// being written.
			HttpEntity gzipEntity = new GzipCompressingEntity(new StringEntity(requestBody, ContentType.APPLICATION_JSON));
			httpPost.setEntity(gzipEntity);
			
			// The body is compressed once into memory only to measure it, and again when the
			// request is sent. For example, a 10,000-byte body logs 10000 next to its gzip size.
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			gzipEntity.writeTo(baos);
			
			EUMLog.log(logModule, logPrefix + "Http5GzippedDataSender:: sendData" 
			+ " and length is " + requestBody.getBytes(StandardCharsets.UTF_8).length
			+ ", length after compression is " + baos.toByteArray().length);
			
			// try-with-resources closes the response after use, so its connection goes back to the
			// pool.
			try(CloseableHttpResponse response = httpClient.execute(httpPost) ) {
				if(response != null) {
					if(response.getCode() == 200) {
						// toString reads the whole body; consume afterwards makes sure the entity
						// is fully released.
						result = EntityUtils.toString(response.getEntity());
						EntityUtils.consume(response.getEntity());
						EUMLog.log(logModule, logPrefix + "Http5GzippedDataSender:: sendData"+" run result " + result);
					} else {
						EUMLog.log(logModule, logPrefix + "Http5GzippedDataSender:: sendData" 
						+ " response code != 200 " + response.getCode());
					}
				} else {
					EUMLog.log(logModule, logPrefix + "Http5GzippedDataSender:: sendData"
						+ " run response is null => " + response);
				}
			}
		} catch (Exception e) {
			EUMLog.log(logModule, logPrefix + "Http5GzippedDataSender:: sendData" + " exception => ");
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Builds the shared client only while the field is null. If building fails the field stays
	 * null, so the next construction tries again.
	 */
	private synchronized void getHttpClient() {
		 try {
			 if (httpClient == null) {
				 RequestConfig.Builder requestConfigBuilder = RequestConfig.custom();
				 // Both timeouts are given in seconds.
				 requestConfigBuilder.setConnectTimeout(Timeout.ofSeconds(NetworkObjectHolder.getHttp5ConnectTimeout()));
				 requestConfigBuilder.setResponseTimeout(Timeout.ofSeconds(NetworkObjectHolder.getHttp5SocketTimeout()));
				 // The proxy port is parsed from a string. A non-numeric value throws
				 // NumberFormatException, which is caught below and leaves the client unbuilt.
				 if (ServerAgentConstants.isProxyNeeded()) {
						requestConfigBuilder.setProxy(
								new HttpHost(ServerAgentConstants.getProxyHost(), Integer.parseInt(ServerAgentConstants.getProxyPort())));
				 }
				 RequestConfig requestConfig = requestConfigBuilder.build();
				 HttpClientBuilder httpClientBuilder = HttpClients.custom();
				 httpClientBuilder.setDefaultRequestConfig(requestConfig);
				 PoolingHttpClientConnectionManagerBuilder connectionManagerBuilder = PoolingHttpClientConnectionManagerBuilder.create(); 
				 // The credentials are attached only when a proxy is configured; the SSL factory
				 // is replaced only when isHttp5TrustAll is set.
				 if (ServerAgentConstants.isProxyNeeded()) {
					 httpClientBuilder = setCredentialsProvider(httpClientBuilder); 
				 }
				 if (NetworkObjectHolder.isHttp5TrustAll()) {
					 connectionManagerBuilder = setTrustAllStrategy(connectionManagerBuilder);
				 }
				 httpClientBuilder.setConnectionManager(connectionManagerBuilder.build());
				 httpClient = httpClientBuilder.build();
			 }
		 } catch (Exception e) {
			 EUMLog.log(logModule, logPrefix + "HTTP5:: run" + " Exception in createHttpClient ");
			 e.printStackTrace();
		 }
	}
	
	/**
	 * Installs a socket factory built on the JVM's system default SSLContext into the pool builder
	 * and returns that same builder.
	 */
	private PoolingHttpClientConnectionManagerBuilder setTrustAllStrategy(PoolingHttpClientConnectionManagerBuilder connectionManagerBuilder)
			throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException {
		SSLContext sslContext = SSLContexts.createSystemDefault();
		SSLConnectionSocketFactoryBuilder sslConnectionSocketFactoryBuilder = SSLConnectionSocketFactoryBuilder.create();
		sslConnectionSocketFactoryBuilder.setSslContext(sslContext);
		connectionManagerBuilder.setSSLSocketFactory(sslConnectionSocketFactoryBuilder.build());
		return connectionManagerBuilder;
	}

	private HttpClientBuilder setCredentialsProvider(HttpClientBuilder httpClientBuilder) {
		String host = ServerAgentConstants.getProxyHost();
		int port = Integer.parseInt(ServerAgentConstants.getProxyPort());
		String proxyUser = ServerAgentConstants.getProxyUser();
		String proxyPassWord = ServerAgentConstants.getProxyPwd();
		// If either the proxy user or the password is null or empty, no credentials provider is
		// set and the builder comes back unchanged.
		if ((proxyUser == null) || proxyUser.isEmpty() || (proxyPassWord == null) || proxyPassWord.isEmpty()) {
			return httpClientBuilder;
		} else {
			String domain = System.getProperty("proxy.ntlm.domain");
			if ((proxyUser != null) && (proxyUser.indexOf("\\") != -1)) {
				String[] userdomainName = proxyUser.split("\\\\");
				domain = userdomainName[0];
				proxyUser = userdomainName[1];
			}
			BasicCredentialsProvider credsProvider = new BasicCredentialsProvider();
			UsernamePasswordCredentials creds = new UsernamePasswordCredentials(proxyUser,
					proxyPassWord.toCharArray());
			// Both credentials use the same AuthScope, so the NTCredentials set below replace
			// these in the provider.
			credsProvider.setCredentials(new AuthScope(host, port), creds);
			if (domain == null) {
				domain = "";
			}
			// An absent domain or workstation property is passed as an empty string.
			String wkStat = System.getProperty("proxy.ntlm.workstation");
			if (wkStat == null) {
				wkStat = "";
			}
			NTCredentials ntcreds = new NTCredentials(proxyUser, proxyPassWord.toCharArray(), wkStat, domain);
			credsProvider.setCredentials(new AuthScope(host, port), ntcreds);

			httpClientBuilder.setDefaultCredentialsProvider(credsProvider);
		}
		return httpClientBuilder;
	}
}
