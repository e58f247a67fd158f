/*
 * Asks the Plus Network server for IDs with a GET that carries the customer and agent identifiers
 * both as query parameters and as headers, and checks that a 200 reply parses as JSON.
 * transferData returns the HTTP status code, or 0 when no response or an exception occurs.
 */
package com.talrazo.probe.network.datacollection;

import com.manageengine.eum.agent.commframework.AbstractDataSender;
import com.manageengine.eum.agent.util.ServerAgentConstants;
import com.manageengine.eum.poller.datacenter.DataCenterHttpConnection;
import com.manageengine.eum.url.httpclient.HttpClientInterface;
import com.manageengine.eum.url.httpclient.NVPair;
import com.manageengine.eum.url.httpclient.Response;
import com.manageengine.eum.util.EUMLog;

import org.json.JSONObject;

public class IDUpdator extends AbstractDataSender {
	/**
	 * Query string built once in the constructor, in the form "custID=<id>&agentUniqueID=<id>&",
	 * trailing ampersand included.
	 */
	private StringBuffer params;
	private NVPair[] headersPair = null ;
	
	/**
	 * Initialize the url and the request parameters
	 */
	public IDUpdator() {
		super(DataCenterHttpConnection.DataCenter.PLUS_NETWORK, ServerAgentConstants.net_data_sender);
		params = new StringBuffer("");
		params.append("custID").append("="+ServerAgentConstants.getCustomerID()).append("&");
		params.append("agentUniqueID").append("=" + ServerAgentConstants.getMonAgentID()).append("&");
	}
	

	/*
	 * Requests the IDs from the server and checks that the response is JSON
	 */
	@Override
	protected int transferData(HttpClientInterface conn) {
		try {
			EUMLog.log("NETWORK","[ID Updator]"+ "  : Downloding Started - "+ NetUtils.removeIds(params.toString()));
			// The header array is rebuilt on each call, so changed identity values are picked up
			// on the next transfer.
			headersPair = new NVPair[7];
			headersPair[0] = new NVPair("Pragma", "no-cache");
			headersPair[1] = new NVPair("Accept", "text/html,application/xhtml+xml,application/xml,application/zip;q=0.9,*/*;q=0.8");
			headersPair[2] = new NVPair("Connection", "Keep-Alive");
			headersPair[3] = new NVPair("Accept-Language", "en-us");
			headersPair[4] = new NVPair("custID", ServerAgentConstants.getCustomerID());
			headersPair[5] = new NVPair("agentUniqueID", ServerAgentConstants.getMonAgentID());
			headersPair[6] = new NVPair("category", ""+ServerAgentConstants.getCategory());

			Response rsp = conn.Get(url.getFile(), params.toString(), headersPair);
			if(null != rsp){
				// A 200 whose body is not valid JSON throws in the check below and ends in the
				// catch, so the method returns 0 instead of 200.
				if (rsp.getStatusCode() == 200){
					byte[] rspData = rsp.getData();
					// Decoded with the platform default charset.
					String testForJSON = new String(rspData);
					// throws if the response is not valid JSON
					new JSONObject(testForJSON);
					EUMLog.log("NETWORK","[ID Updator]"+ "  : Downloded Successfully");
				}
				else{
					EUMLog.log("NETWORK","[ID Updator]"+ "  : Error in Response, Status Code "+ " : "+rsp.getStatusCode());
				}						
			}else{
				EUMLog.log("NETWORK","[ID Updator]"+ "  : Response is Null");
				return 0;
			}
			// Non-200 codes are returned as they are after logging, so a server error can be told
			// apart from the 0 used for no response.
			return rsp.getStatusCode();
		}
		catch (Exception e) {
			EUMLog.log("NETWORK","[ID Updator]"+ "  : Exception in ID Updator");
			e.printStackTrace();
		}
		return 0;
	}
}
