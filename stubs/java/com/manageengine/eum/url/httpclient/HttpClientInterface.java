// Stand-in for the agent core's HttpClientInterface. path is the URL path (may carry its own query), query is appended after '?'.
package com.manageengine.eum.url.httpclient;

import java.util.List;
import java.util.Properties;

public interface HttpClientInterface {

	Response Get(String path, String query, NVPair[] headers) throws Exception;

	Response Post(String path, String urlEncodedBody, NVPair[] headers) throws Exception;

	Response Post(String path, NVPair[] form, NVPair[] headers) throws Exception;

	Response PostMultipart(String path, NVPair[] form, MultipartNVPair[] files, NVPair[] headers) throws Exception;

	Response PostBytes(String path, byte[] body, NVPair[] headers) throws Exception;

	/** Connect timeout in milliseconds. */
	void setTimeout(long ms);

	/** Socket (response) timeout in seconds. */
	void setSOTimeOut(int seconds);

	/** Keys: httpversion ("h2"), maxConnPerRoute (Integer). */
	void setConnectionProperties(Properties props);

	void setContext(String context);

	void shutdown(String context);

	void setProxyDetails(String host, int port, String user, String pwd);

	List<String> getEventTimeLine();
}
