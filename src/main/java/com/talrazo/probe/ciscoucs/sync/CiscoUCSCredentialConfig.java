/*
 * Turns one decrypted credential entry into plain fields read through getters, filled once from
 * the constructor. Missing keys give empty strings or 0 through optString and optInt, and the
 * credential type is looked up in CREDENTIAL_TYPE_MAP.
 */
package com.talrazo.probe.ciscoucs.sync;

import com.talrazo.probe.ciscoucs.util.CiscoUCSConstants;
import com.talrazo.probe.ciscoucs.util.CiscoUCSLogger;

import org.json.JSONObject;

public class CiscoUCSCredentialConfig {

    private String credentialName;
    private JSONObject configJson;

    private String userName;
    private String password;
    private String credTypeString;
    private int portNo;
    private int timeOut;
    private String sslStatus;

    public String getCredentialName() {
        return credentialName;
    }

    public String getUserName() {
        return userName;
    }

    public String getPassword() {
        return password;
    }

    public String getCredTypeString() {
        return credTypeString;
    }

    public int getPortNo() {
        return portNo;
    }

    public int getTimeOut() {
        return timeOut;
    }

    public String getSslStatus() {
        return sslStatus;
    }

    public CiscoUCSCredentialConfig(String credName, JSONObject credJson) {
        this.credentialName = credName;
        this.configJson = credJson;
        populateCredentialDetails(credJson);
    }

    private void populateCredentialDetails(JSONObject credJson) {
        // Any exception, such as one from a null credJson, is caught so the object is still built
        // with whatever fields were set before the failure.
        try {
            userName = credJson.optString("user_name");
            password = credJson.optString("password");
            portNo = credJson.optInt("port");
            timeOut = credJson.optInt("timeout");
            // A credential_type with no entry in the map falls back to the label CiscoUCS.
            credTypeString = CiscoUCSConstants.CREDENTIAL_TYPE_MAP.getOrDefault(credJson.optString("credential_type"), "CiscoUCS");
            // The SSL status is read from the context_name key.
            sslStatus = credJson.optString("context_name");
        } catch (Exception ex) {
            // The config holds the password, so only the credential name is logged
            CiscoUCSLogger.log("[CiscoUCSCredentialConfig]: Exception in populateCredentialDetails. Credential: " + credentialName);
        }
    }
}
