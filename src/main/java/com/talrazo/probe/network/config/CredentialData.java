/*
 * Builds an SNMP credential record from a JSON object. The constructor passes the object to
 * setCredentialData, which first works out the credential type. It then fills the version-specific
 * fields: protocol codes, passwords, security level and username for type 2, or community strings
 * for type 1. Last it sets port, retries and timeout, which apply to every type. The getters only
 * return what that parse stored and compute nothing.
 */
package com.talrazo.probe.network.config;

import org.json.JSONObject;

public class CredentialData {

    private String credentialName;
    private int credentialType;
    private String description;
    private int port;
    private byte secLevel;
    private int authProtocol;
    private String authPwd;
    private int privProtocol;
    private String privPwd;
    private String contextName;
    private int retries;
    private int timeout;
    private String readCommunity;
    private String writeCommunity;
    private String username;

    public CredentialData(JSONObject cred)
    {
        setCredentialData(cred);
    }

    /**
     * Can be called again on an existing instance. Fields of the branch not taken keep their
     * earlier values, and a null argument leaves every field unchanged.
     */
    public void setCredentialData(JSONObject cred)
    {
        if(cred != null) {
            this.credentialName = cred.optString("credentialName");

            // A single digit 1 to 5 is used as the type directly. The names "SNMPv3" and
            // "SNMPv1v2" give 2 and 1, ignoring case. Any other text, or a missing key, leaves
            // credentialType as it was (0 on a new object), so neither version branch below runs.
            String credType = cred.optString("credentialType");
            if(!credType.isEmpty()) {
                if(credType.matches(("[1-5]")))
                    this.credentialType = Integer.parseInt(credType);
                else if(credType.equalsIgnoreCase("SNMPv3"))
                    this.credentialType = 2;
                else if(credType.equalsIgnoreCase("SNMPv1v2"))
                    this.credentialType = 1;
            }

            // A non-empty "desc" wins. Otherwise "description" is used, and the result is "" when
            // both keys are absent.
            this.description = cred.optString("desc","").isEmpty()? cred.optString("description",""):cred.optString("desc");
            // The port falls back to 161 when the key is missing or not an int.
            this.port = cred.optInt("port",161);

            // SNMPv3
            if (this.credentialType == 2) {

                this.contextName = cred.optString("contextname");
                authPwd = cred.optString("authPwd");

                // An absent or "none" auth protocol leaves authProtocol at its previous value. sha
                // maps to 22, sha-256 to 23 and sha-512 to 24, and any other name falls to 21.
                if (!cred.optString("authProtocol").isEmpty() && !cred.optString("authProtocol").equalsIgnoreCase("none")) {
                    if (cred.optString("authProtocol").equalsIgnoreCase("sha")) {
                        authProtocol = 22;
                    } else if (cred.optString("authProtocol").equalsIgnoreCase("sha-512")) {
                        authProtocol = 24;
                    }else if(cred.optString("authProtocol").equalsIgnoreCase("sha-256")){
                        authProtocol = 23;
                    }else{
                        authProtocol = 21;
                    }
                }
                // Privacy follows the same pattern. "aes" and "aes-128" both give 49, "aes-192"
                // gives 48, "aes-256" gives 47, and any other non-"none" name gives 50.
                if(!cred.optString("privProtocol").isEmpty() && !cred.optString("privProtocol").equalsIgnoreCase("none")){
                    if(cred.optString("privProtocol").equalsIgnoreCase("aes") || cred.optString("privProtocol").equalsIgnoreCase("aes-128"))
                    {
                        privProtocol = 49;
                    }
                    else if(cred.optString("privProtocol").equalsIgnoreCase("aes-192"))
                    {
                        privProtocol = 48;
                    }
                    else if(cred.optString("privProtocol").equalsIgnoreCase("aes-256"))
                    {
                        privProtocol = 47;
                    }else{
                        privProtocol = 50;
                    }
                }
                privPwd = cred.optString("privPwd");

                // 3 = auth and priv, 1 = auth only, 0 = neither
                if(privPwd!=null && authPwd!=null && (!privPwd.isEmpty()) && (!authPwd.isEmpty())){
                    secLevel = 3;
                }else if(authPwd!=null && (!authPwd.isEmpty())) {
                    secLevel = 1;
                } else {
                    secLevel = 0;
                }

                this.username = cred.optString("username");

            }

            // SNMPv1/v2
            else if (credentialType == 1) {

                readCommunity = cred.optString("readCommunity");
                writeCommunity = cred.optString("writeCommunity");

            }

            // These defaults of 0 retries and a timeout of 5 apply to every credential type.
            retries = cred.optInt("retries",0);
            timeout = cred.optInt("timeout",5);
        }
    }

    public String getAuthPwd() {
        return authPwd;
    }

    public int getAuthProtocol() {
        return authProtocol;
    }

    public String getContextName() {
        return contextName;
    }

    public String getCredentialName() {
        return credentialName;
    }

    public int getCredentialType() {
        return credentialType;
    }

    public String getDescription() {
        return description;
    }

    public int getPort() {
        return port;
    }

    public int getPrivProtocol() {
        return privProtocol;
    }

    public String getPrivPwd() {
        return privPwd;
    }

    public int getRetries() {
        return retries;
    }

    public String getReadCommunity() {
        return readCommunity;
    }

    public int getTimeout() {
        return timeout;
    }
    
    public String getUsername() {
        return username;
    }

    public String getWriteCommunity() {
        return writeCommunity;
    }

    public byte getsecLevel(){
        return secLevel;
    }
}
