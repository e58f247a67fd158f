package com.talrazo.competitor.export.module.network.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * A device under configuration management (NCM section). Its credential is linked by
 * cred_ref_id like a network device's.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class NCMDevice extends NetworkDevice {

    public NCMDevice() {
        setMonitorType("NCM");
    }
}
