/*
 * Sends requests to the Plus Network server through one Apache HttpClient 5 client that every
 * instance shares, and returns the response body as a string. Each constructor call puts the
 * server base URL in front of the given path, builds the shared client on first use, and prepares
 * either a GET or a POST request according to the method type. The get method and the post methods
 * then run that request. Every post variant goes through postandGetResponseAsObject, which
 * attaches the body, logs its size and executes the request; returnResponseAsString then reads,
 * logs and closes the response. Failures come back as a null return, not as an exception.
 */
package com.talrazo.probe.network.datacollection;

import com.manageengine.eum.agent.util.PollerConfigUtil;
import com.manageengine.eum.agent.util.S247PollerCommunicationUtil;
import com.manageengine.eum.agent.util.ServerAgentConstants;
import com.manageengine.eum.util.EUMLog;
import com.talrazo.probe.network.startup.NetworkObjectHolder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLContext;

import org.apache.hc.client5.http.auth.AuthScope;
import org.apache.hc.client5.http.auth.NTCredentials;
import org.apache.hc.client5.http.auth.UsernamePasswordCredentials;
import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.config.RequestConfig;
import org.apache.hc.client5.http.entity.GzipCompressingEntity;
import org.apache.hc.client5.http.entity.mime.MultipartEntityBuilder;
import org.apache.hc.client5.http.impl.auth.BasicCredentialsProvider;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.apache.hc.client5.http.impl.classic.HttpClientBuilder;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManagerBuilder;
import org.apache.hc.client5.http.ssl.SSLConnectionSocketFactoryBuilder;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.Header;
import org.apache.hc.core5.http.HttpEntity;
import org.apache.hc.core5.http.HttpHost;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.apache.hc.core5.http.io.entity.StringEntity;
import org.apache.hc.core5.http.message.BasicHeader;
import org.apache.hc.core5.ssl.SSLContexts;
import org.apache.hc.core5.util.Timeout;

/********************************************************************************************************
 *   Class name         : HttpDataTransceiver                                                       *
 *                                                                                                      *
 *   Purpose           : Sends Get/Post Request to server and response is returned                      *
 ********************************************************************************************************/
public class HttpDataTransceiver {
	/**
	 * Full request URL: the server base URL from S247PollerCommunicationUtil followed by the path
	 * given to the constructor.
	 */
	private String url;
	/**
	 * Last JSON body handed to postJsonData or postGzipData; printPayloadSize reads it to report
	 * the uncompressed length.
	 */
	private String requestBody;
	/**
	 * Static, so all instances share it; initHttpClient builds it once with the timeouts, proxy,
	 * credentials, connection manager and default headers, and those settings are read only at
	 * that first build.
	 */
	private static CloseableHttpClient httpClient = null;	// Http 5 client;
	private String logPrefix = "[Network] :HttpDataTransceiver: "+ " ";
	private String logModule = "HTTP5LOGS";
	/**
	 * The constructor sets httpGet for "GET" and httpPost for "POST", and the match is case
	 * sensitive; for any other method type both stay null, and every call logs an "Uninitiated"
	 * message and returns null.
	 */
	private HttpGet httpGet = null;
	private HttpPost httpPost = null;

	/********************************************************************************************************
	 * Method name     : HttpDataTransceiver                                                               *
	 *                                                                                                      *
	 *               Parameters      : url <Url eg., /network/layer2data>                                   *
	 *               				methodType< GET or POST>                                                *
	 *               Return Value    : void                                                                 *
	 *               Purpose         : Initialize Http Client                                    			*
	 *******************************************************************************************************/
	public HttpDataTransceiver(String url, String methodType) {

		// Calling initHttpClient here means the first instance pays the setup cost; later
		// instances skip it because httpClient is no longer null.
		this.url = S247PollerCommunicationUtil.getPlusNetworkUrl() + url;
		initHttpClient();

		// create get method Object
		if("GET".equals(methodType)) {
			httpGet = new HttpGet(this.url);
		}

		// create post method Object
		if("POST".equals(methodType)) {
			httpPost = new HttpPost(this.url);
		}
	}

	/********************************************************************************************************
	 * Method name     : HttpDataTransceiver                                                               *
	 *                                                                                                      *
	 *               Parameters      : url <Url eg., /network/layer2data>                                   *
	 *               				methodType< GET or POST>                                                *
	 *                					httpHeaders Contains list of headers which need to be added        *
	 *               Return Value    : void                                                                 *
	 *****************************************************************************************************/
	public HttpDataTransceiver(String url, String methodType, List<Header> httpHeaders) {
		// Headers go only to the request object that the method type selected; with a method type
		// other than GET or POST they are dropped.
		this(url, methodType);

		// Add Headers for get method Object
		if(httpHeaders != null && !httpHeaders.isEmpty()) {
			for(Header header: httpHeaders) {
				if("GET".equals(methodType)) {
					httpGet.addHeader(header);
				}
				// Add Headers for post method Object
				else if("POST".equals(methodType)) {
					httpPost.addHeader(header);
				}
			}
		}

		//setting cluster ID header if present
		String s247CnHeader = PollerConfigUtil.getClusterName();
		// When a cluster name is configured it is sent as the s247cn header, after the caller's
		// headers; the two-argument constructor never adds it.
		if(s247CnHeader != null && !s247CnHeader.isEmpty()) {
			Header s247cn = new BasicHeader("s247cn", s247CnHeader);
			if("GET".equals(methodType)) {
				httpGet.addHeader(s247cn);
			}else if("POST".equals(methodType)){
				httpPost.addHeader(s247cn);
			}

		}

	}

	/********************************************************************************************************
	 * Method name     : get                                                                                 *
	 *                                                                                                      *
	 *               Parameters      : None	                                                                *
	 *               Return Value    : String                                                               *
	 *               Purpose         : Http Get Call                                							*
	 ********************************************************************************************************/
	public String get() {
		// The try-with-resources closes the response after returnResponseAsString has read it; any
		// exception, including the one raised when the shared client was never built, is swallowed
		// without logging and yields null.
		try {
			// Get Method
			if(httpGet != null) {
				try (CloseableHttpResponse response = httpClient.execute(httpGet)) {
					return returnResponseAsString(response);
				}
			}else {
				EUMLog.log(logModule, logPrefix + "Uninitiated Get, aborting get call " + url);
			}
		}  catch (Exception e) {
			//Ignoring, returning null
		}
		return null;
	}


	/********************************************************************************************************
	 * Method name     : postJsonData                                                                       *
	 *                                                                                                      *
	 *               Parameters      : requestBody <JSON String>	                                        *
	 *               Return Value    : String                                                               *
	 *               Purpose         : Http Post <JSON string in String format>                 			*
	 ********************************************************************************************************/
	public String postJsonData(String requestBody) {
		try {
			// Post Method
			if(httpPost != null) {
				// Stored so that printPayloadSize can log the uncompressed length; the body is
				// sent as application/json.
				this.requestBody = requestBody;
				return postandGetResponseAsString(new StringEntity(requestBody, ContentType.APPLICATION_JSON));
			}else {
				EUMLog.log(logModule, logPrefix + "Uninitiated Post, aborting postJson call " + url);
			}
		}  catch (Exception e) {
			EUMLog.log(logModule, logPrefix + " Exception in postJsonData");
			e.printStackTrace();
		}
		return null;
	}


	/********************************************************************************************************
	 * Method name     : postZipData                                                                       *
	 *                                                                                                      *
	 *               Parameters      : filePath <zipfile path>                                              *
	 *									fileName <zipfile name>                                              *
	 *               Return Value    : String                                                               *
	 *               Purpose         : Http Post <zip file>                                                 *
	 ********************************************************************************************************/
	public String postZipData(String filePath, String fileName) {
		try {
			// Post Method
			if(httpPost != null) {
				MultipartEntityBuilder builder = MultipartEntityBuilder.create();
				// The file is sent as a binary multipart part whose field name is fileName, not as
				// the raw request body.
				builder.addBinaryBody(fileName, new File(filePath));
				HttpEntity multipart = builder.build();
				return postandGetResponseAsString(multipart);
			}else {
				EUMLog.log(logModule, logPrefix + "Uninitiated Post, aborting postZip call " + url);
			}
		}  catch (Exception e) {
			EUMLog.log(logModule, logPrefix + "Exception in postZipData");
			e.printStackTrace();
		}
		return null;
	}


	/********************************************************************************************************
	 * Method name     : postGzipData                                                                       *
	 *                                                                                                      *
	 *               Parameters      : requestBody <JSON String>	                                        *
	 *               Return Value    : String                                                               *
	 *               Purpose         : Http Post <JSON string in gzip format>                 			*
	 ********************************************************************************************************/
	public String postGzipData(String requestBody) {
		try {
			// Post Method
			if(httpPost != null) {
				this.requestBody = requestBody;
				// GzipCompressingEntity compresses the JSON as it is written, so printPayloadSize
				// can compare the plain length with the gzip length.
				return postandGetResponseAsString(new GzipCompressingEntity(new StringEntity(requestBody,ContentType.APPLICATION_JSON)));
			}else {
				EUMLog.log(logModule, logPrefix + "Uninitiated Post, aborting postGzip call " + url);
			}
		}  catch (Exception e) {
			EUMLog.log(logModule, logPrefix + "Exception in postGzipData");
			e.printStackTrace();
		}
		return null;
	}

	/********************************************************************************************************
	 * Method name     : postandGetResponseAsString                                                         *
	 *                                                                                                      *
	 *               Parameters      : <HttpEntity> entity                                                  *
	 *               Return Value    : String                                                               *
	 *               Purpose         : Http Post, returns response as String	                            *
	 *                                and releases Response object                              			*
	 ********************************************************************************************************/
	public String postandGetResponseAsString(HttpEntity entity) {
		// Runs the request and reads the reply in one step; a null from postandGetResponseAsObject
		// is passed on, and returnResponseAsString logs it and returns null.
		return returnResponseAsString(postandGetResponseAsObject(entity));
	}


	/********************************************************************************************************
	 * Method name     : postandGetResponseAsObject                                                         *
	 *                                                                                                      *
	 *               Parameters      : <HttpEntity> entity                                                  *
	 *               Return Value    : CloseableHttpResponse                                                *
	 *               Purpose         : Http Post Call, returns response as Object                 			*
	 ********************************************************************************************************/
	public CloseableHttpResponse postandGetResponseAsObject(HttpEntity entity) {
		try {
			if(httpPost != null) {
				// The entity replaces any body set by an earlier post on this instance, so one
				// instance can be reused for several posts in sequence.
				httpPost.setEntity(entity);
				// Logging the size writes the whole entity into memory once before it is sent, so
				// the body is produced twice for each post.
				printPayloadSize(entity);
				// The response is returned open, and the caller must close it;
				// returnResponseAsString does this when the call comes through
				// postandGetResponseAsString.
				return httpClient.execute(httpPost);
			}else {
				EUMLog.log(logModule, logPrefix + "Uninitiated Post, aborting post call " + url);
			}
		}  catch (Exception e) {
			EUMLog.log(logModule, logPrefix + "Exception in post");
			e.printStackTrace();
		}
		return null;
	}


	/********************************************************************************************************
	 * Method name     : printPayloadSize                                                                   *
	 *                                                                                                      *
	 *               Parameters      : httpEntity <Http Entity>                                             *
	 *               Return Value    : void		                                                            *
	 *               Purpose         : Prints Size of request payload before and after	compression		*
	 ********************************************************************************************************/
	private void printPayloadSize(HttpEntity httpEntity) {
		try {
			// The entity is written into a buffer only to count its bytes; for a gzip entity that
			// count is the compressed size, for other entities it is the plain size.
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			httpEntity.writeTo(baos);
			// The first figure is the UTF-8 byte length of requestBody, so it describes the last
			// JSON body stored on this instance.
			EUMLog.log(logModule, logPrefix +"Payload length is "+requestBody.getBytes(StandardCharsets.UTF_8).length+", length after compression is "+ baos.toByteArray().length);
		}catch(Exception e) {
			EUMLog.log(logModule, logPrefix + "Exception while printing PayloadSize");
			e.printStackTrace();
		}
	}



	/********************************************************************************************************
	 * Method name     : returnResponseAsString                                                             *
	 *                                                                                                      *
	 *               Parameters      : response <CloseableHttpResponse>	                                    *
	 *               Return Value    : String		                                                        *
	 *               Purpose         : Returns Response in String format, Basis of all return method			*
	 ********************************************************************************************************/

	private String returnResponseAsString(CloseableHttpResponse response) {
		// Stays null when the response is null or reading fails; an empty string means a response
		// without an entity.
		String result = null;
		try {
			if(response != null) {
				int code = response.getCode();
				// EntityUtils.toString consumes the body, so the response cannot be read again
				// afterwards.
				result = response.getEntity() != null ? EntityUtils.toString(response.getEntity()) : "";
				EUMLog.log(logModule, logPrefix + "Response is => Url: "+url+", RespCode: "+code+", result :"+result);
				// Closing the response here releases its connection.
				response.close();
			}else {
				EUMLog.log(logModule, logPrefix + "Response is => null");
			}
		} catch (Exception e) {
			EUMLog.log(logModule, logPrefix + "Exception processing response => " + response);
			e.printStackTrace();
		}
		return result;
	}




	/********************************************************************************************************
    *   Method name     : initHttpClient                                                                        *
    *                                                                                                      *
    *   Parameters      : null  						                                                       *
    *   Return Value    : void                                                                                 *
    *   Purpose         : This function do initialization for Http Client.           	                       *
    ********************************************************************************************************/
     
	public synchronized void initHttpClient(){
		try {
			// Only the first successful call builds the client; if an exception escapes below,
			// httpClient stays null and the next constructed instance tries again.
			if (httpClient==null) {
				org.apache.hc.client5.http.config.RequestConfig.Builder requestConfigBuilder = RequestConfig.custom();
				// Both timeouts are given in seconds; the response timeout limits how long the
				// client waits for data once connected.
				requestConfigBuilder.setConnectTimeout(Timeout.ofSeconds(NetworkObjectHolder.getHttp5ConnectTimeout()));
				requestConfigBuilder.setResponseTimeout(Timeout.ofSeconds(NetworkObjectHolder.getHttp5SocketTimeout())); //setSocketTimeout as response timeout in HTTP5
				//setProxy

				if (ServerAgentConstants.isProxyNeeded()) {
					// The proxy port is parsed from a string, so a non-numeric value throws here
					// and leaves the client unbuilt.
					requestConfigBuilder.setProxy(new HttpHost(ServerAgentConstants.getProxyHost(),Integer.parseInt(ServerAgentConstants.getProxyPort())));
				}

				RequestConfig requestConfig  = requestConfigBuilder.build();

				HttpClientBuilder httpClientBuilder = HttpClients.custom();

				httpClientBuilder.setDefaultRequestConfig(requestConfig);

				// connection manager
				PoolingHttpClientConnectionManagerBuilder connectionManagerBuilder = PoolingHttpClientConnectionManagerBuilder.create();
				//Set proxy credentials if proxy is used
				if (ServerAgentConstants.isProxyNeeded()) {
					// Credentials are registered only for the proxy host and port, and only when
					// both a user and a password are configured.
					httpClientBuilder = setCredentialsProvider(httpClientBuilder);
				}

				//Use the system default SSL context for Https Communication
				if(NetworkObjectHolder.isHttp5TrustAll()) {
					// Installs an SSL socket factory built from the JVM's system default SSL
					// context.
					connectionManagerBuilder = setTrustAllStrategy(connectionManagerBuilder);
				}

				httpClientBuilder.setConnectionManager(connectionManagerBuilder.build());

				// The shared client sends these three identity headers on every request, in
				// addition to any headers set on the request itself.
				List<Header> headers = new ArrayList<Header>();
				headers.add(new BasicHeader("custID",ServerAgentConstants.getCustomerID()));
				headers.add(new BasicHeader("agentUniqueID",ServerAgentConstants.getMonAgentID()));
				headers.add(new BasicHeader("category",ServerAgentConstants.getCategory()));

				httpClientBuilder.setDefaultHeaders(headers);
				// Assigned last, so a failure anywhere above leaves httpClient null rather than
				// half-configured.
				httpClient = httpClientBuilder.build();
			}
		} catch (Exception e) {
			EUMLog.log(logModule, logPrefix + "Exception while initHttpclient");
			e.printStackTrace();
		}
	}


	/**
	 * Gives the connection manager an SSL socket factory backed by
	 * SSLContexts.createSystemDefault(); if that fails, the builder is logged and returned without
	 * the factory.
	 */
	private PoolingHttpClientConnectionManagerBuilder setTrustAllStrategy(PoolingHttpClientConnectionManagerBuilder connectionManagerBuilder) {
		try{

			SSLContext sslContext;
			sslContext = SSLContexts.createSystemDefault();
			SSLConnectionSocketFactoryBuilder sslConnectionSocketFactoryBuilder = SSLConnectionSocketFactoryBuilder.create();

			sslConnectionSocketFactoryBuilder.setSslContext(sslContext);
			connectionManagerBuilder.setSSLSocketFactory(sslConnectionSocketFactoryBuilder.build());

		} catch (Exception e) {
			EUMLog.log(logModule, logPrefix + "Exception in setTrustAllStrategy");
			e.printStackTrace();
		}
		return connectionManagerBuilder;
	}

	/**
	 * Builds proxy credentials and attaches them to the client builder; the builder is returned
	 * without credentials when the user or password is empty, or when anything throws, such as a
	 * non-numeric proxy port.
	 */
	private HttpClientBuilder setCredentialsProvider(HttpClientBuilder httpClientBuilder) {
		try {
			String host = ServerAgentConstants.getProxyHost();
			int port = Integer.parseInt(ServerAgentConstants.getProxyPort());
			String proxyUser = ServerAgentConstants.getProxyUser();
			String proxyPassWord = ServerAgentConstants.getProxyPwd();
			if(proxyUser != null && !proxyUser.isEmpty() && proxyPassWord != null && !proxyPassWord.isEmpty()) {
				// The NTLM domain defaults to the proxy.ntlm.domain system property and is
				// replaced when the user name carries a domain prefix.
				String domain = System.getProperty("proxy.ntlm.domain");
				if (proxyUser != null && proxyUser.indexOf("\\") != -1) {
					String userdomainName[] = proxyUser.split("\\\\");
					domain = userdomainName[0];
					proxyUser = userdomainName[1];
				}
				BasicCredentialsProvider credsProvider = new BasicCredentialsProvider();
				UsernamePasswordCredentials creds = new UsernamePasswordCredentials(proxyUser, proxyPassWord.toCharArray());
				credsProvider.setCredentials(new AuthScope(host, port), creds);
				if (domain==null) {
					domain = "";
				}
				// A missing domain or workstation is passed as an empty string rather than null.
				String wkStat = System.getProperty("proxy.ntlm.workstation");
				if (wkStat == null) {
					wkStat = "";
				}
				NTCredentials ntcreds = new NTCredentials(proxyUser , proxyPassWord.toCharArray(), wkStat, domain);
				// Setting the same AuthScope again replaces the basic credentials set above, so
				// the provider ends up holding the NTLM credentials for the proxy.
				credsProvider.setCredentials(new AuthScope(host, port), ntcreds);
				httpClientBuilder.setDefaultCredentialsProvider(credsProvider);
			}
		} catch (Exception e) {
			EUMLog.log(logModule, logPrefix + "Exception in setCredentialsProvider");
			e.printStackTrace();
		}
		return httpClientBuilder;
	}
}
