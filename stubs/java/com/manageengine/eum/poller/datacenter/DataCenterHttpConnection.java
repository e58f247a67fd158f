// Stand-in for the agent core's DataCenterHttpConnection: an HttpConnection5 rooted at one of the central server's base URLs.
package com.manageengine.eum.poller.datacenter;

import com.manageengine.eum.agent.util.S247PollerCommunicationUtil;
import com.manageengine.eum.url.httpclient5.HttpConnection5;

public class DataCenterHttpConnection extends HttpConnection5 {

	public enum DataCenter {
		PLUS_NETWORK, PLUS_POLLER;

		public String getBaseUrl() {
			return this == PLUS_NETWORK ? S247PollerCommunicationUtil.getPlusNetworkUrl() : S247PollerCommunicationUtil.getPlusServerURL();
		}
	}

	private final String servletPath;

	public DataCenterHttpConnection(DataCenter dc, String servletPath) {
		super(dc.getBaseUrl() + servletPath);
		this.servletPath = servletPath;
		setContext(servletPath);
	}

	public String getServletPath() {
		return servletPath;
	}
}
