/*
 * Sends one FWA message to the server through the inherited HTTP client and re-sends it with
 * backoff when it was not delivered. getCustomParams carries the message type and, for methods
 * other than FILE, the message text. getZipFiles stages the text in a file, zips it and returns
 * the zip path. handleResponse logs a 200, passes any other status or a missing response to
 * scheduleRetryIfWorthwhile, and deletes the zip it was given. Each retry is a new sender with a
 * higher attempt number, queued on the shared scheduler, while doFinally clears only the mutable
 * message fields.
 */
package com.talrazo.probe.fwa.util;

import com.manageengine.eum.agent.commframework.ProbeUpdator;
import com.manageengine.eum.url.httpclient.Response;
import com.manageengine.eum.util.EUMLog;
import com.manageengine.eum.util.Util;
import com.talrazo.probe.netflow.http.HttpMethod;
import com.talrazo.probe.network.datacollection.NetUtils;
import com.talrazo.probe.network.datacollection.NetworkConstants;
import com.talrazo.probe.network.http.NetworkHttpClient;
import com.talrazo.probe.network.startup.NetworkObjectHolder;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class FwaMessageSender extends NetworkHttpClient{

	private static final String LOGTEXT = FwaConstants.logPrefix("MSG", "FwaMessageSender");	
	private String messageType = null;
	private String message = null;
	private String fwaMsgFilePath = FwaConstants.FWA_MSG_FILE_PATH;
	private HttpMethod method = null;
	/**
	 * Default log target; the logFile constructor overrides it, and each retry copies it from the
	 * sender that failed.
	 */
	protected String logFile="FWA_DISCOVERY_FLOW";

	// --- Bounded retry on undelivered messages ---
	// A copy of the payload and the attempt number are carried across retries. Retries are
	// scheduled on the scheduler (30s/2m/5m), never run on the thread that reported failure.
	// Only status 0 (no response), 5xx and 408 are retried.
	private final String retryMessageType;
	/**
	 * Final copies of the type and message: doFinally nulls messageType and message, but these
	 * stay intact for logging and for building the retry sender.
	 */
	private final String retryMessage;
	/**
	 * Number of earlier failed tries: 0 for the first send and 1 to 3 for retries; it indexes
	 * RETRY_DELAYS_MS when this send fails.
	 */
	private final int attempt;
	private static final int MAX_RETRIES = 3;
	/**
	 * Holds one delay per retry, indexed by attempt, so it needs at least MAX_RETRIES entries
	 * because attempt reaches the lookup only while below MAX_RETRIES.
	 */
	private static final long[] RETRY_DELAYS_MS = { 30000L, 120000L, 300000L };

	public FwaMessageSender(HttpMethod method, String messageType, String message) {
		this(method, messageType, message, 0);
	}

	/** Internal: carries the payload copy + attempt number across retries. */
	private FwaMessageSender(HttpMethod method, String messageType, String message, int attempt) {
		super("receive_message_from_poller", method);
		this.method = method;
		this.messageType = messageType;
		this.message = message;
		this.retryMessageType = messageType;
		this.retryMessage = message;
		this.attempt = attempt;
	}
	
	/**
	 * Builds a first-attempt sender like the three-argument constructor, then switches log output
	 * to the given log file.
	 */
	public FwaMessageSender(HttpMethod method, String messageType, String message, String logFile) {
		this(method, messageType, message);
		this.logFile = logFile;
	}

	/**
	 * Passes serverUrl to the base client in place of the name the other constructors use; the
	 * retry copies are filled the same way and attempt starts at 0.
	 */
	protected FwaMessageSender(String serverUrl, HttpMethod method, String messageType, String message) {
		super(serverUrl, method);
		this.method = method;
		this.messageType = messageType;
		this.message = message;
		this.retryMessageType = messageType;
		this.retryMessage = message;
		this.attempt = 0;
	}
	
	@Override
	protected String getModuleUrlPrefix() {
		return "fwa";
	}
	
	@Override
	public void doBeforeInvokingUrl(String zipFile) {
		if (NetworkObjectHolder.isFwaDebugLogsEnabled()) {
			EUMLog.log(logFile, LOGTEXT + "doBeforeInvokingUrl: called zipFile=" + zipFile);
			EUMLog.log(logFile, LOGTEXT + "doBeforeInvokingUrl: Going to send FWA message to Server" +
					" | MESSAGETYPE : "+ messageType +" | MESSAGE : "+FwaUtil.maskSensitiveJson(message) +
					" | FILE TO UPLOAD : "+zipFile);
		}
	}

	@Override
	public void handleResponse(Response resp, String zipFile, Throwable thr) {
		try {
			if(resp != null) {
				if (NetworkObjectHolder.isFwaDebugLogsEnabled()) {
					EUMLog.log(logFile, LOGTEXT + "handleResponse: Response Code : " +resp.getStatusCode());
				}
				
				// Only exactly 200 counts as success; any other status, including other 2xx codes,
				// goes to the failure branch.
				if (resp.getStatusCode() == 200) { 
					try{
						if (NetworkObjectHolder.isFwaDebugLogsEnabled()) {
							EUMLog.log(logFile, LOGTEXT + "handleResponse: Message Sent Successfully.");
						}
						// The body is read only so it can be logged; nothing in it changes state
						// here.
						String response = getResponse(resp);	
						if(response != null && !response.isEmpty() && NetworkObjectHolder.isFwaDebugLogsEnabled()){
							EUMLog.log(logFile, LOGTEXT + "handleResponse: Response : "+response);
						}
					} catch (Exception e) {
						EUMLog.log(logFile, LOGTEXT + "handleResponse: Exception while processing response : "+e.getMessage());
						EUMLog.printStackTrace(logFile, e);
					}
				}
				else {
					// Non-200 answer: retried only if the status is transient (5xx / 408)
					EUMLog.log(logFile, LOGTEXT + "handleResponse: FWA message send FAILED. Status code : "
							+resp.getStatusCode() + " | messageType : " + retryMessageType
							+ " | attempt : " + (attempt + 1));
					scheduleRetryIfWorthwhile(resp.getStatusCode());
				}
			}
			else {
				// resp == null: no server answer, so the message is eligible for retry.
				EUMLog.log(logFile, LOGTEXT + "handleResponse: Response is NULL - Failed"
						+ " | messageType : " + retryMessageType + " | attempt : " + (attempt + 1)
						+ (thr != null ? " | cause : " + thr.getMessage() : ""));
				scheduleRetryIfWorthwhile(0); // status 0 sorts with "never reached" => eligible
			}
		} catch (Exception e) {
			EUMLog.log(logFile, LOGTEXT + "handleResponse: Exception in FwaMessageSender::handleResponse : "+e.getMessage());
			EUMLog.printStackTrace(logFile, e);			
		} finally {
			// Runs on every path, so the zip is removed whether the send succeeded, failed or
			// threw.
			if (zipFile != null) {
				//deleting temp file			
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
		// For FILE sends the text is left out of the parameters, and getZipFiles packs it into the
		// upload zip instead.
		if (method != HttpMethod.FILE) {
			returnMap.put("message", message);
		}
		return returnMap;
	}

	@Override
	public ArrayList<String> getZipFiles() {
		if (NetworkObjectHolder.isFwaDebugLogsEnabled()) {
			EUMLog.log(logFile, LOGTEXT + "getZipFiles: called message="+FwaUtil.maskSensitiveJson(message));
		}
		boolean isZipFile = false;
		ArrayList<String> zipFileNames = null;
		try {
			// storing the message as text file
			boolean writeFlag = NetUtils.writeDataToFile("FWA MESSAGE SENDER", fwaMsgFilePath, message.getBytes("UTF-8"),
					logFile);
			// If the text file cannot be written there is nothing to zip, so null is returned
			// before any zip is attempted.
			if (!writeFlag) {
				EUMLog.log(logFile, LOGTEXT + "getZipFiles: Exception occurred creating the message temp file : " + fwaMsgFilePath);
				return null;
			}
			ArrayList<String> fileNames = new ArrayList<String>();
			fileNames.add(fwaMsgFilePath);
			// zipping the created file
			String zipFileName = NetworkConstants.LOGS_FOLDER + File.separator + "Fwa-Message-Data_" + System.currentTimeMillis() + ".zip";
			isZipFile = Util.createZipFile(fileNames, zipFileName);
			if (NetworkObjectHolder.isFwaDebugLogsEnabled()) {
				EUMLog.log(logFile, LOGTEXT + "getZipFiles: creating zips="+isZipFile);
			}
			if (isZipFile) {
				// deleting the staged txt file now that zip is created
				for (String file : fileNames) {
					ProbeUpdator.deleteIfFileExists(file);
				}
			}
			else {
				// When zipping fails, the staged text file is not deleted and null is returned.
				EUMLog.log(logFile,
						LOGTEXT + "getZipFiles: Error in zip file creation");
				return null;
			}
			zipFileNames = new ArrayList<String>();
			zipFileNames.add(zipFileName);
		} catch (Exception e) {
			EUMLog.log(logFile, LOGTEXT + "getZipFiles: Exception in getZipFiles method : " + e.getMessage());
			EUMLog.printStackTrace(logFile, e);
		}
		if (NetworkObjectHolder.isFwaDebugLogsEnabled()) {
			 EUMLog.log(logFile, LOGTEXT + "getZipFiles: return zip file names="+zipFileNames);
		}
		return zipFileNames;
	}

	/** Schedule a bounded-backoff re-send of THIS message if it is worth retrying:
	 *  status 0 (no response), 5xx, or 408. After 3 retries the message is dropped;
	 *  the next FWA sync re-reports it. */
	private void scheduleRetryIfWorthwhile(int statusCode) {
		// Example: 0 (no response), 503 and 408 pass this test, while 400, 404 and any 2xx other
		// than 200 do not.
		boolean transientOrUnreached = (statusCode == 0) || (statusCode >= 500) || (statusCode == 408);
		if (!transientOrUnreached) {
			EUMLog.log(logFile, LOGTEXT + "scheduleRetryIfWorthwhile: Not retrying - status " + statusCode
					+ " means the payload was rejected, not undelivered. messageType : "
					+ retryMessageType);
			return;
		}
		// Trace: the first send has attempt 0, and failures then schedule attempts 1, 2 and 3
		// after 30s, 120s and 300s; when attempt 3 fails, this check drops the message after four
		// sends in total.
		if (attempt >= MAX_RETRIES) {
			EUMLog.log(logFile, LOGTEXT + "scheduleRetryIfWorthwhile: GIVING UP after " + (attempt + 1)
					+ " attempts. messageType : " + retryMessageType
					+ " - message DROPPED. Run an FWA sync to re-report it. Payload : "
					+ FwaUtil.maskSensitiveJson(retryMessage));
			return;
		}
		long delay = RETRY_DELAYS_MS[attempt];
		EUMLog.log(logFile, LOGTEXT + "scheduleRetryIfWorthwhile: Scheduling retry "
				+ (attempt + 1) + " of " + MAX_RETRIES + " in " + (delay / 1000) + "s. messageType : "
				+ retryMessageType);
		try {
			// The new sender comes from the private constructor and then takes this sender's
			// endpoint and log file, whatever constructor built this one.
			FwaMessageSender retry = new FwaMessageSender(method, retryMessageType, retryMessage, attempt + 1);
			retry.url = url;
			retry.urlFile = urlFile;
			retry.logFile = logFile;
			// The retry is queued with the delay chosen above instead of being sent on this
			// thread; if scheduling throws, the failure is only logged and the message is not
			// retried.
			NetworkObjectHolder.getScheduler().scheduleTask(retry, delay, 0L);
		} catch (Exception e) {
			EUMLog.log(logFile, LOGTEXT + "scheduleRetryIfWorthwhile: Failed to schedule retry for messageType : "
					+ retryMessageType + " : " + e.getMessage());
		}
	}

	@Override
	public void doFinally() {
		// Clears only messageType and message, which is why the retry path reads the final copies
		// instead.
		messageType = null;
		message = null;
	}

}
