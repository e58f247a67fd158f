package com.talrazo.competitor.export.module.network.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

/** A wireless LAN controller (WLC section), linked to its credential by cred_ref_id. */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class WLCDevice extends NetworkDevice {

    public WLCDevice() {
        setMonitorType(NetworkModuleData.WLC_DEVICE_FEATURE);
    }
}
