/*
 * HTTP GET client for the devices' current monitor status. On a 200 reply it keeps the
 * currentMonitorStatus value as a string for getDeviceCurrentStatus and hands the whole reply JSON
 * to InterfaceStatusPollUtil as previous data. Any other status is only logged, leaving the last
 * stored value, which starts empty.
 */
package com.talrazo.probe.network.datacollection;

import com.manageengine.eum.url.httpclient.Response;
import com.manageengine.eum.util.EUMLog;
import com.talrazo.probe.netflow.http.HttpMethod;
import com.talrazo.probe.network.http.NetworkHttpClient;
import com.talrazo.probe.network.statuspoll.interfaces.InterfaceStatusPollUtil;

import org.json.JSONObject;

public class NetworkDeviceStatusCheckService extends NetworkHttpClient
{
    private String deviceCurrentStatusString = "";

    public NetworkDeviceStatusCheckService( ) {
        super("NetworkDeviceStatusCheck", HttpMethod. GET );
        EUMLog.log("NETWORK","[NetworkDeviceStatusCheckService]  Getting monitor Current Status for the devices");
    }


    public String getDeviceCurrentStatus() {
        return deviceCurrentStatusString;
    }

    @Override
    public void handleResponse(Response resp, String zipFile,Throwable thr){
        if( resp.getStatusCode() != 200 ){
            EUMLog.log("NETWORK","device current status api Status code != 200");
        }else{
            JSONObject jsonData=new JSONObject(new String(resp.getData()));
            // org.json's get throws when currentMonitorStatus is absent, in which case the
            // previous data is not updated either.
            deviceCurrentStatusString=jsonData.get("currentMonitorStatus").toString();
            InterfaceStatusPollUtil.setJsonToPrevData(jsonData.toString());
        }
    }
}
