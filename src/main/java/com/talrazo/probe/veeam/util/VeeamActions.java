/*
 * Runs actions that are triggered for a Veeam backup-server monitor. The constructor resolves the
 * monitor id and merges its cached properties into its cached configuration. It then builds the
 * Enterprise Manager credential from the merged credentials entry. actionExecutor borrows a pooled
 * connection for that credential, and for the backupjobretry operation posts one retry request per
 * job id, logging each outcome. It then hands the connection back. Exceptions inside
 * actionExecutor are logged and printed, never thrown to the caller.
 */
package com.talrazo.probe.veeam.util;

import com.manageengine.eum.agent.util.ObjectHolder;
import com.manageengine.eum.util.EUMLog;
import com.manageengine.eum.util.Util;
import com.talrazo.probe.tools.httpurlconnectionlite.HttpURLConnectionLite;
import com.talrazo.probe.tools.httpurlconnectionlite.Response;
import com.talrazo.probe.veeam.connection.VeeamConnectionHolder;
import com.talrazo.probe.veeam.connection.VeeamEnterpriseConnection;
import com.talrazo.probe.veeam.connection.VeeamEnterpriseCredential;
import com.talrazo.probe.veeam.exception.InvalidLoginException;
import com.talrazo.probe.veeam.exception.LoginExceedException;

import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONObject;

public class VeeamActions {
    VeeamEnterpriseCredential veeamEnterpriseCredential;
    public VeeamActions(String monitorId) throws InvalidLoginException, LoginExceedException, Exception {
        // Converts the supplied id into the form under which VEEAM_BACKUPSERVER monitors are
        // cached. Both lookups below use this converted id.
        monitorId = Util.getMonitorId(monitorId, "VEEAM_BACKUPSERVER");
        Hashtable<String, String> prop = ObjectHolder.getInstance().getMonitorConfDetails().getCacheProperties().get(monitorId);
        Hashtable<String, Object> config = ObjectHolder.getInstance().getMonitorConfDetails().getCacheConfiguration().get(monitorId);
        // Properties are applied after configuration, so a property wins whenever both tables hold
        // the same key.
        config.putAll(prop);
        veeamEnterpriseCredential=new VeeamEnterpriseCredential((String)config.get("credentials"));
    }
    public void actionExecutor(JSONArray resourceIds, String operation){
        try{
            VeeamEnterpriseConnection veeamEnterpriseConnection= (VeeamEnterpriseConnection) VeeamConnectionHolder.createConnection(veeamEnterpriseCredential);
            HttpURLConnectionLite connection=veeamEnterpriseConnection.getConnection();
            // Only this operation name does anything. For any other string, a connection is still
            // borrowed and returned, but no request is sent.
            if(operation.equals("backupjobretry")){
                for(int i=0; i<resourceIds.length();i++){
                    String jobUUID=resourceIds.getString(i);
                    // Example: a job id of abc becomes the base URL followed by
                    // /api/jobs/abc?action=retry.
                    String retryUrl=veeamEnterpriseConnection.getUrl()+ "/api/jobs/" + jobUUID +"?action=retry";
                    // The retry request carries an empty JSON object as its body.
                    Response<JSONObject> response = connection.post(retryUrl).body(new JSONObject()).asJsonObject();
                    // Only HTTP 202 Accepted is logged as an initiated retry. Every other status
                    // is logged with its code, and the loop moves on to the next id.
                    if(response.getStatusCode()==202){
                        EUMLog.log("VEEAM","VEEAM_FAILED_BACKUP_RETRY : RETRY INITIATED SUCCESSFULLY FOR JOB ID:"+jobUUID+"Response : "+response.toString());
                    }
                    else{
                        EUMLog.log("VEEAM","VEEAM_FAILED_BACKUP_RETRY : RETRY FAILED FOR JOB ID:"+jobUUID+ " Response code :"+response.getStatusCode());
                    }
                }
            }
            // Hands the borrowed connection back to the holder once every id has been handled.
            VeeamConnectionHolder.surrenderConnection(veeamEnterpriseConnection,veeamEnterpriseCredential);
        }catch(Exception e){
            EUMLog.log("VEEAM","VEEAM_FAILED_BACKUP_RETRY : EXCEPTION OCCURED");
            e.printStackTrace();
        }
    }

}
