/*
 * Packages one netflow message for upload through the NetflowHttpClient base class, which is given
 * the fixed name "receiveNetflowMessageFromPoller" and the chosen HTTP method. getZipFiles writes
 * the message text to a text file under the logs folder, zips it and returns the zip path.
 * getCustomParams returns the message type, plus the text itself unless the method is FILE.
 * handleResponse logs the outcome and deletes the zip, and doFinally clears the message fields.
 */
package com.talrazo.probe.netflow.util;

import com.manageengine.eum.agent.commframework.ProbeUpdator;
import com.manageengine.eum.url.httpclient.Response;
import com.manageengine.eum.util.EUMLog;
import com.manageengine.eum.util.Util;
import com.talrazo.probe.netflow.http.HttpMethod;
import com.talrazo.probe.netflow.http.NetflowHttpClient;
import com.talrazo.probe.network.datacollection.NetUtils;
import com.talrazo.probe.network.datacollection.NetworkConstants;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class NetflowMessageSender extends NetflowHttpClient {
	
	private String messageType = null ;
	private String message = null ;
	/**
	 * Fixed path reused by every sender instance; the file is deleted again right after zipping.
	 */
	private String netflowMsgFilePath = NetworkConstants.LOGS_FOLDER + File.separator + "netflowMsg.txt";
	private HttpMethod method = null;
	protected static String logText = "[NetflowMessageSender] : ";
	
	protected String logFile = "NETWORK";
	
	public NetflowMessageSender(HttpMethod method, String messageType, String message){
		super("receiveNetflowMessageFromPoller", method);
		this.method = method;
		this.messageType = messageType;
		this.message = message;
	}
	
	/**
	 * Same as the three-argument constructor but logs to the given log file instead of "NETWORK".
	 */
	public NetflowMessageSender(HttpMethod method, String messageType, String message, String logFile){
		this(method, messageType, message);
		this.logFile = logFile;
	}

	@Override
	public void doBeforeInvokingUrl(String zipFile) {
		EUMLog.log(logFile, logText+"doBeforeInvokingUrl called zipFile="+zipFile);
		EUMLog.log(logFile, logText+"Going to send netflow message to Server | MESSAGETYPE : "+messageType+" | MESSAGE : "+message+" | FILE TO UPLOAD : "+zipFile);
	}

	@Override
	public void handleResponse(Response resp, String zipFile, Throwable thr) {
		try {	
			if(resp != null) {	
				EUMLog.log(logFile,logText+"Response Code : "+resp.getStatusCode() );
				if(resp.getStatusCode() == 200) {
					try {
						EUMLog.log(logFile, logText+"Message Sent Successfully.");
						String response = getResponse(resp);
						if((response != null) && (!response.isEmpty())) {
							EUMLog.log(logFile,logText+"Response : "+getResponse(resp));
						}
					}catch(Exception e) {
						EUMLog.log(logFile, logText+"Exception while processing response : "+ e.getMessage());
						e.printStackTrace();
					}
				}
			}else{
				EUMLog.log(logFile, logText+"Response is NULL - Failed");
			}
		} catch (Exception e) {
			EUMLog.log(logFile, logText+"Exception in NetflowMessageSender::handleResponse : "+e.getMessage());
			e.printStackTrace();
		}finally{
			if(zipFile != null){
				ProbeUpdator.deleteIfFileExists(zipFile);
			}
		}
	}

	@Override
	public HashMap<String, String> getCustomHeaders() {
		return null;
	}

	@Override
	public HashMap<String, String> getCustomParams() {
		HashMap<String, String> returnMap = new HashMap<String, String>(); 
		returnMap.put("messageType", messageType);
		// With FILE the text already travels inside the zip built by getZipFiles, so it is left
		// out of the parameters.
		if(method != HttpMethod.FILE){
			returnMap.put("message", message);
		}
		return returnMap;
	}

	@Override
	public ArrayList<String> getZipFiles() {
		EUMLog.log(logFile, logText+"getZipFiles called message="+message);
		ArrayList<String> zipFileNames = null;
		try{
			boolean writeFlag = NetUtils.writeDataToFile("NETFLOW MESSAGE SENDER",netflowMsgFilePath, message.getBytes("UTF-8"), logFile);
			if(!writeFlag) {
				EUMLog.log(logFile, logText+"Exception occured in creating file with name netflowMsg.txt");
				return null;
			}
			EUMLog.log(logFile, logText+"FIles Created="+message);
			ArrayList<String> fileNames = new ArrayList<String>();
			fileNames.add(netflowMsgFilePath);
			// The millisecond timestamp keeps successive zip names apart unless two calls fall in
			// the same millisecond.
			String zipFileName = NetworkConstants.LOGS_FOLDER + File.separator + "Netflow-Message-Data_"+System.currentTimeMillis()+".zip";
			boolean isZipFile = Util.createZipFile(fileNames, zipFileName);
			EUMLog.log(logFile, logText+"getZipFiles creating zips="+isZipFile);
			if(!isZipFile){
				EUMLog.log(logFile, logText+"Error in zip file creation");
				return null;
			}
			
			// The plain text file is removed once zipped, leaving only the zip on disk.
			for (String file : fileNames) {
				ProbeUpdator.deleteIfFileExists(file);
			}
			zipFileNames = new ArrayList<String>();
			zipFileNames.add(zipFileName);
			
		}catch(Exception e){
			EUMLog.log(logFile, logText+"Exception is getZipFiles method"+e.getMessage());
			e.printStackTrace();
		}
		EUMLog.log(logFile, logText+"getZipFiles return zip file names="+zipFileNames);
		return zipFileNames;
	}

	@Override
	public void doFinally() {
		messageType = null ;
		message = null ;
	}
}
