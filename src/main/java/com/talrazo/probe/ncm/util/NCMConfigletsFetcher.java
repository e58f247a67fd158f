/*
 * Fetches configlet details by posting the encrypted input as configlet_details, then decrypts the
 * reply and parses it as JSON. The overridden hooks supply the parameter, log before the call and
 * handle the response. getConfigletData returns the parsed object, or null if no 200 response was
 * parsed.
 */
package com.talrazo.probe.ncm.util;

import com.manageengine.eum.url.httpclient.Response;
import com.talrazo.probe.netflow.http.HttpMethod;
import com.talrazo.probe.netflow.util.NetflowUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class NCMConfigletsFetcher extends NCMHttpClient {
    String configletDetails = null;
    JSONObject configletJson = null;

    public NCMConfigletsFetcher( Map<String,String> inputMap) {
        super("getNCMConfigletData", HttpMethod.POST);
        // inputMap must hold encryptedData; if it is missing, toString throws NullPointerException
        // here.
        this.configletDetails = inputMap.get("encryptedData").toString();
    }

    @Override
    public Map<String, String> getCustomParams() {
        Map<String, String> params = new HashMap<String, String>() {{
            put("configlet_details", configletDetails);
        }};
        return params;
    }

    @Override
    public void doBeforeInvokingUrl(String url) {
        NCMLogger.log("[NCMConfigletsFetcher] : Going to fetch NCM configlet Data for : " + configletDetails);
    }

    @Override
    public void handleResponse(Response resp, String url, Throwable thr) {
        try {
            // A null response, an error or any status other than 200 leaves configletJson null.
            if (!isExceptionOrError(thr) && resp != null && resp.getStatusCode() == 200) {
                try {
                    String response = getResponse(resp);
                    response=NetflowUtil.decrypt(response);
                    NCMLogger.log("[NCMConfigletsFetcher] : NCM configlet Data received size : " + response.length());
                    configletJson =new JSONObject(response);

                } catch (Exception e) {
                    NCMLogger.log("[NCMConfigletsFetcher] : Exception while parsing the Backup data : ", e);
                }
            } else {
                NCMLogger.log("[NCMConfigletsFetcher] : Error while getting NCM configlet Data from server : " + resp);
            }
        } catch (Exception e) {
            NCMLogger.log("Exception in NCMConfigletsFetcher::handleResponse : ", e);
        }
    }

    public JSONObject getConfigletData()
    {
        return configletJson;
    }

}
