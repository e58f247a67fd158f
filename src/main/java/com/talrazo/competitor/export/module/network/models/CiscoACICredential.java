package com.talrazo.competitor.export.module.network.models;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

/** Login of a Cisco ACI controller (APIC). */
@JsonTypeName("aci")
public class CiscoACICredential extends NetworkCredential {

    @JsonProperty("user_name")
    private String userName;

    @JsonProperty("password")
    private String password;

    @JsonProperty("port")
    private String port;

    @JsonProperty("protocol")
    private String protocol;
}
