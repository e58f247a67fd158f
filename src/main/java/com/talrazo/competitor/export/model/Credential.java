/*
 * Contract for credentials exposing a unique reference id and a renamable name.
 */
package com.talrazo.competitor.export.model;

public interface Credential {

    String uniqueRefId();

    String getCredentialName();

    void setCredentialName(String credentialName);
}
