// Stand-in for the agent core's AbstractDataSender: a Runnable that opens a connection to a central-server servlet and calls transferData.
package com.manageengine.eum.agent.commframework;

import java.net.URL;

import com.manageengine.eum.agent.util.ServerAgentConstants;
import com.manageengine.eum.poller.datacenter.DataCenterHttpConnection;
import com.manageengine.eum.url.httpclient.HttpClientInterface;
import com.manageengine.eum.url.httpclient.NVPair;
import com.manageengine.eum.util.EUMLog;
import com.manageengine.eum.util.Util;

public abstract class AbstractDataSender implements Runnable {

	protected URL url;
	protected NVPair[] headersPair;
	protected StringBuilder params;
	protected HttpClientInterface conn;
	private final DataCenterHttpConnection.DataCenter dc;
	private final String servletPath;

	protected AbstractDataSender(DataCenterHttpConnection.DataCenter dc, String servletPath) {
		this.dc = dc;
		this.servletPath = servletPath;
		try {
			url = new URL(dc.getBaseUrl() + servletPath);
		} catch (Exception e) {
			EUMLog.log("stdout", "Invalid central server URL for " + servletPath + " : " + e);
		}
		headersPair = new NVPair[] { new NVPair("Pragma", "no-cache"),
				new NVPair("Accept", "text/html,application/xhtml+xml,application/xml,application/zip;q=0.9,*/*;q=0.8"),
				new NVPair("Connection", "Keep-Alive"), new NVPair("Accept-Language", "en-us"),
				new NVPair("custID", ServerAgentConstants.getCustomerID()),
				new NVPair("agentUniqueID", ServerAgentConstants.getAgentUniqueID()),
				new NVPair("category", "" + ServerAgentConstants.getCategory()) };
		params = new StringBuilder();
	}

	protected abstract int transferData(HttpClientInterface conn) throws Exception;

	public void run() {
		DataCenterHttpConnection connection = new DataCenterHttpConnection(dc, servletPath);
		String context = getClass().getName() + "@" + Integer.toHexString(hashCode());
		connection.setContext(context);
		try {
			if (ServerAgentConstants.isProxyNeeded()) {
				connection.setProxyDetails(ServerAgentConstants.getProxyHost(), Integer.parseInt(ServerAgentConstants.getProxyPort()),
						ServerAgentConstants.getProxyUser(), ServerAgentConstants.getProxyPwd());
			}
			connection.setTimeout(60000);
			connection.setSOTimeOut(300);
			conn = connection;
			int status = transferData(connection);
			EUMLog.log("stdout", getClass().getSimpleName() + " " + servletPath + " returned " + status);
		} catch (Throwable t) {
			EUMLog.log("stdout", getClass().getSimpleName() + " " + servletPath + " failed : " + Util.getStackTrace(t));
		} finally {
			connection.shutdown(context);
		}
	}
}
