/*
 * Polymorphic Jackson base for network credentials: the @type property picks one of four
 * subclasses by name, and input whose @type is absent or unmatched falls back to this class.
 * Display name, id and type map to snake_case JSON properties, and uniqueRefId builds a key from
 * id and name.
 */
package com.talrazo.competitor.export.module.network.models;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.talrazo.competitor.export.model.Credential;

@JsonTypeInfo(
    use = JsonTypeInfo.Id.NAME,
    include = JsonTypeInfo.As.PROPERTY,
    property = "@type",
    defaultImpl = NetworkCredential.class
)


@JsonSubTypes({
    @JsonSubTypes.Type(value = SNMPV1V2Credential.class, name = "snmpv1v2"),
    @JsonSubTypes.Type(value = SNMPV3Credential.class, name = "snmpv3"),
    @JsonSubTypes.Type(value = TelnetSSHCredential.class, name = "telnetssh"),
    @JsonSubTypes.Type(value = CiscoACICredential.class, name = "aci")
})
public class NetworkCredential implements Credential {
    
    @JsonProperty("display_name")
    private String credentialName;

    @JsonProperty("credential_id")
    private String credentialId;

    // Primitive, so it is 0 when never set; the Integer getter and setter box it, and the setter
    // turns null into 0.
    @JsonProperty("credential_type")
    private int credentialType;

    // Synthetic, export-assigned reference id linking a credential to the devices that
    // use it.
    @JsonProperty("cred_ref_id")
    private String credRefId;

    public NetworkCredential() {}
    
    public NetworkCredential(String credentialName, Integer credentialType) {
        this.credentialName = credentialName;
        this.credentialType = credentialType;
    }

    @Override
    public String getCredentialName() {
        return credentialName;
    }

    @Override
    public void setCredentialName(String credentialName) {
        this.credentialName = credentialName;
    }

    public Integer getCredentialType() {
        return credentialType;
    }

    public void setCredentialType(Integer credentialType) {
        this.credentialType = credentialType != null ? credentialType : 0;
    }

    public String getCredentialId() {
        return credentialId;
    }

    public void setCredentialId(String credentialId) {
        this.credentialId = credentialId;
    }

    public String getCredRefId() {
        return credRefId;
    }

    public void setCredRefId(String credRefId) {
        this.credRefId = credRefId;
    }

 @Override
    public String uniqueRefId() {
        // Missing parts become empty text, so id "7" with no name gives "7:" and both missing give
        // ":".
        return (credentialId != null ? credentialId : "") + ":" 
             + (credentialName != null ? credentialName : "");
    }
}
