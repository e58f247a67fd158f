/*
 * Wraps a new HTTP client whose default Authorization header holds Basic credentials built from a
 * user name and password.
 */
package com.talrazo.probe.nutanix.util;

import com.talrazo.probe.tools.httpurlconnectionlite.HttpURLConnectionLite;

import java.text.MessageFormat;

import org.apache.commons.codec.binary.Base64;

public class NutanixConnectionBean {
	
	private HttpURLConnectionLite urlConnection;
	private String credential;
	public NutanixConnectionBean(String userName,String password) {
		
		// Must run before createURLConnection, which reads credential; getBytes uses the platform
		// charset, e.g. user "a" and password "b" give "Basic YTpi".
		this.credential=MessageFormat.format("Basic {0}",new String(Base64.encodeBase64(MessageFormat.format("{0}:{1}",userName,password).getBytes())));
		createURLConnection();
	}
	private void createURLConnection() {
		
		urlConnection=HttpURLConnectionLite.create();
		urlConnection.setDefaultHeader("Authorization", credential);
		
	}
	
	public HttpURLConnectionLite getUrlConnection() {
		return this.urlConnection;
	}

}
