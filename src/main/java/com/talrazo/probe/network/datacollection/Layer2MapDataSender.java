/*
 * Sends layer-2 map data to the server as a zipped multipart upload. transferData writes the
 * message to layer2Map.txt in the logs folder, zips it under a timestamped name, deletes the text
 * file, posts the zip with identity form fields and headers, then deletes the zip. Each path that
 * completes without an exception returns 0, so the HTTP status appears only in the log.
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

class Layer2MapDataSender extends AbstractDataSender{
	private String layer2MapData;
	private String layer2FilePath;
	
	public Layer2MapDataSender(String message){
        super(DataCenterHttpConnection.DataCenter.PLUS_NETWORK, "/network/NetworkLayer2MapDataCollector");
        // The text file path is fixed, while the zip name gets a millisecond timestamp on each
        // call.
        this.layer2FilePath = NetworkConstants.LOGS_FOLDER + File.separator + "layer2Map.txt";
        this.layer2MapData = message;
    }
	
	@Override
	protected int transferData(HttpClientInterface conn) throws Exception {
		
		MultipartNVPair[] multiPartEntity = null;
		headersPair = new NVPair[7];
		headersPair[0] = new NVPair("Pragma", "no-cache");
		headersPair[1] = new NVPair("Accept", "text/html,application/xhtml+xml,application/xml,application/zip;q=0.9,*/*;q=0.8");
		headersPair[2] = new NVPair("Connection", "Keep-Alive");
		headersPair[3] = new NVPair("Accept-Language", "en-us");
		headersPair[4] = new NVPair("custID", ServerAgentConstants.getCustomerID());
		headersPair[5] = new NVPair("agentUniqueID", ServerAgentConstants.getMonAgentID());
		headersPair[6] = new NVPair("category", ""+ServerAgentConstants.getCategory());
		
		// The form fields repeat the identity values from the headers; the agent field here comes
		// from getAgentUniqueID, while the header uses getMonAgentID.
		NVPair[] formPair = new NVPair[3];
        formPair[0] = new NVPair("custID", ServerAgentConstants.getCustomerID());
        formPair[1] = new NVPair("category", ""+ServerAgentConstants.getCategory());
        formPair[2] = new NVPair("agentUniqueID", ""+ ServerAgentConstants.getAgentUniqueID());
        
        // The message is encoded as UTF-8 before writing; a false result ends the transfer with 0
        // before any zip exists.
        boolean writtenFlag = NetUtils.writeDataToFile("Layer2 Map Data Sender", layer2FilePath, layer2MapData.getBytes("UTF-8"));
        if(!writtenFlag) {
        	EUMLog.log("NETWORK", "[Layer2 Map Data Sender] " + ": "+ "Exception occured in creating file with name layer2Map.txt");
        	return 0;
        }
        
        ArrayList<String> fileNames = new ArrayList<String>();
        fileNames.add(layer2FilePath);
        // For example, a call at millisecond time T produces Network-Layer2-Data_T.zip in the logs
        // folder.
        String zipFileName = NetworkConstants.LOGS_FOLDER + File.separator + "Network-Layer2-Data_" + System.currentTimeMillis() + ".zip";
        boolean isZipFileCreated = Util.createZipFile(fileNames, zipFileName);
        if (!isZipFileCreated) {
        	EUMLog.log("NETWORK", "[Layer2 Map Data Sender] " + ": "+ "Error in zip file creation");
            return 0;    
        }
        //deleting layer2File
        for(String file : fileNames){
        	ProbeUpdator.deleteIfFileExists(file);
        }
        multiPartEntity = new MultipartNVPair[1];
        // The zip is sent in the multipart part named ZIP_FILE.
        multiPartEntity[0] = new MultipartNVPair("ZIP_FILE",
        		new File(zipFileName));
        EUMLog.log("NETWORK", "[Layer2 Map Data Sender]" + " zipFileName to be posted : " + zipFileName);

        // Form fields, the file part and the headers go out together in one multipart request.
        Response rsp = conn.PostMultipart(url.getFile(), formPair, multiPartEntity,
                headersPair);
        if (null != rsp) {
        	EUMLog.log("NETWORK", "[Layer2 Map Data Sender]" + " : Response Code : " + rsp.getStatusCode());
        }else{
        	EUMLog.log("NETWORK", "[Layer2 Map Data Sender]" + " : Response is NULL");
        }
        //deleting zip file
        ProbeUpdator.deleteIfFileExists(zipFileName);
        // The status code is not returned; 0 is the result even after a successful upload.
        return 0;
	}

}
