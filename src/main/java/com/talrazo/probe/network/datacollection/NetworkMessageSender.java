/*
 * Sends one network message string to the PLUS_NETWORK data center as a zipped multipart upload.
 * The constructors store the message along with either a log-suppression flag or a response
 * callback. transferData takes an open connection and writes the message to a fixed text file in
 * the logs folder. It then zips that file under a timestamped name, deletes the text file and
 * posts the zip with identity headers and form fields. A 200 response body goes to the callback,
 * and the zip is deleted afterwards.
 */
package com.talrazo.probe.network.datacollection;

import com.manageengine.eum.agent.commframework.AbstractDataSender;
import com.manageengine.eum.agent.commframework.ProbeUpdator;
import com.manageengine.eum.agent.util.ServerAgentConstants;
import com.manageengine.eum.poller.datacenter.DataCenterHttpConnection;
import com.manageengine.eum.url.httpclient.HttpClientInterface;
import com.manageengine.eum.url.httpclient.MultipartNVPair;
import com.manageengine.eum.url.httpclient.NVPair;
import com.manageengine.eum.url.httpclient.Response;
import com.manageengine.eum.util.EUMLog;
import com.manageengine.eum.util.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.function.Consumer;

public class NetworkMessageSender extends AbstractDataSender {
    private String networkMsg = null;
    /**
     * When true, the log records only the message length instead of its content.
     */
    private boolean doNotLogPayLoad = false;
    /**
     * Every instance uses this same path, so each send overwrites the file before zipping it.
     */
    private String networkMsgFilePath = NetworkConstants.LOGS_FOLDER + File.separator + "networkMsg.txt";
    /**
     * Gets the response body only on HTTP 200; when null, the body is never read.
     */
    Consumer<String> callback = null;

    public NetworkMessageSender(String networkMsg) {
        super(DataCenterHttpConnection.DataCenter.PLUS_NETWORK, ServerAgentConstants.networl_msg_url);
        this.networkMsg = networkMsg;
    }

    /**
     * Delegates to the single-argument constructor so the data center and URL are always set; no
     * constructor sets both the flag and the callback.
     */
    public NetworkMessageSender(String networkMsg, boolean doNotLogPayLoad) {
        this(networkMsg);
        this.doNotLogPayLoad = doNotLogPayLoad;
    }

    public NetworkMessageSender(String networkMsg, Consumer<String> callback) {
        this(networkMsg);
        this.callback = callback;
    }

    protected int transferData(HttpClientInterface conn) throws Exception
    {
        Response rsp = null;
        MultipartNVPair[] multiPartEntity = null;
        // Rebuilt on every call, so values from ServerAgentConstants are read fresh for each send.
        headersPair = new NVPair[7];
        headersPair[0] = new NVPair("Pragma", "no-cache");
        headersPair[1] = new NVPair("Accept", "text/html,application/xhtml+xml,application/xml,application/zip;q=0.9,*/*;q=0.8");
        headersPair[2] = new NVPair("Connection", "Keep-Alive");
        headersPair[3] = new NVPair("Accept-Language", "en-us");
        headersPair[4] = new NVPair("custID", ServerAgentConstants.getCustomerID());
        headersPair[5] = new NVPair("agentUniqueID", ServerAgentConstants.getMonAgentID());
        headersPair[6] = new NVPair("category", ""+ServerAgentConstants.getCategory());

        // The agent ID here comes from getAgentUniqueID, while the header above uses
        // getMonAgentID.
        NVPair[] formPair = new NVPair[3];
        formPair[0] = new NVPair("custID", ServerAgentConstants.getCustomerID());
        formPair[1] = new NVPair("category", "" + ServerAgentConstants.getCategory());
        formPair[2] = new NVPair("agentUniqueID", "" + ServerAgentConstants.getAgentUniqueID());
        if (!doNotLogPayLoad) {
            EUMLog.log("NETWORK", "[Network Message Sender] : Sending data " + networkMsg + " with url "
                   + url );
        } else {
            // length() counts Java chars, not the UTF-8 bytes actually written.
            EUMLog.log("NETWORK", "[Network Message Sender] : Sending data of size " + networkMsg.length() +
                  " with url " + url);
        }
        // If the write fails, the method returns 0 without posting anything.
        boolean writeFlag = NetUtils.writeDataToFile("Network Message Sender", networkMsgFilePath, networkMsg.getBytes("UTF-8"));
        if (!writeFlag) {
            EUMLog.log("NETWORK", "[Network Message Sender] : Exception occured in creating file with name networkMsg.txt");
            return 0;
        }
        ArrayList<String> fileNames = new ArrayList<String>();
        fileNames.add(networkMsgFilePath);
        String zipFileName = NetworkConstants.LOGS_FOLDER + File.separator + "Network-Message-Data_"+System.currentTimeMillis()+".zip";
        boolean isZipFile = Util.createZipFile(fileNames, zipFileName);
        // If zipping fails, the text file is left on disk, because deletion only runs after a
        // successful zip.
        if (!isZipFile) {
            EUMLog.log("NETWORK", "[Network Message Sender] : Error in zip file creation");
            return 0;
        }
        for (String file : fileNames) {
            ProbeUpdator.deleteIfFileExists(file);
        }

        multiPartEntity = new MultipartNVPair[1];
        multiPartEntity[0] = new MultipartNVPair("ZIP_FILE", new File(zipFileName));
        EUMLog.log("NETWORK", "[Network Message Sender] zipFileName to be posted : "+zipFileName);
        // Posts to the path part of the configured URL.
        rsp = conn.PostMultipart(this.url.getFile(), formPair, multiPartEntity, headersPair);
        if (rsp != null) {
            EUMLog.log("NETWORK", "[Network Message Sender] : Response Code : "+rsp.getStatusCode());
            if (rsp.getStatusCode() == 200 && this.callback != null) {
                byte [] rspData = rsp.getData();
                // Decodes the body with the platform default charset.
                String jsonString              = new String(rspData);
                this.callback.accept(jsonString);
            }
        } else {
            EUMLog.log("NETWORK", "[Network Message Sender] : Response is NULL");
        }
        // Runs whether or not a response arrived, but an exception from PostMultipart skips it and
        // leaves the zip behind.
        ProbeUpdator.deleteIfFileExists(zipFileName);
        // Every path returns 0, so this value does not distinguish success from failure.
        return 0;
    }
}
