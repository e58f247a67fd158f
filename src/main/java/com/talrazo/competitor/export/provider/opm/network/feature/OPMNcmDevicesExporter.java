/*
 * Extends the generic NCM device exporter so that a device without a credential can get one built
 * from the record's "cred" step data. postProcess reads the selected protocol list from that data
 * and builds either an SSH/Telnet or an SNMP v1/v2 credential from prefixed keys, blanking any
 * "not_to_display" values. The credential is named after the feature and device. It is set on the
 * device and appended to the module's NETWORK_CREDENTIALS result list, so it is exported with the
 * other credentials.
 */
package com.talrazo.competitor.export.provider.opm.network.feature;

import com.talrazo.competitor.export.core.ModuleExporter;
import com.talrazo.competitor.export.module.network.NetworkModuleExporter;
import com.talrazo.competitor.export.module.network.models.NCMDevice;
import com.talrazo.competitor.export.module.network.models.NetworkCredential;
import com.talrazo.competitor.export.module.network.models.SNMPV1V2Credential;
import com.talrazo.competitor.export.module.network.models.TelnetSSHCredential;
import com.talrazo.competitor.export.provider.generic.network.NCMDevicesExporterImpl;
import com.talrazo.competitor.export.provider.generic.xml.config.FeatureConfig;
import com.talrazo.competitor.export.provider.generic.xml.pipeline.ItemRecord;

import java.util.List;

import org.json.JSONObject;

public class OPMNcmDevicesExporter extends NCMDevicesExporterImpl {
    private static final String CRED_STEP = "cred";
    private static final String NOT_TO_DISPLAY = "not_to_display";

    public OPMNcmDevicesExporter(ModuleExporter moduleExporter, FeatureConfig feature) {
        super(moduleExporter, feature);
    }

    /** Build and attach a generated inline credential when the row carries none. */
    @Override
    protected void postProcess(NCMDevice device, ItemRecord record) {
        // A credential already on the device is kept, and nothing is generated.
        if (device.getCredential() != null) {
            return;
        }
        JSONObject cred = record.findStepData(CRED_STEP);
        if (cred == null) {
            return;
        }
        String selected = cred.optString("SelectedProtocolList");
        // Example: feature "ncm" with device "core-sw1" gives the credential name "ncm_core-sw1".
        NetworkCredential inline = buildInline(selected, cred, getFeatureName() + "_" + device.getDeviceName());
        if (inline == null) {
            return;
        }
        device.setCredential(inline);
        addExportedCredential(inline);
    }

    private NetworkCredential buildInline(String selected, JSONObject cred, String name) {
        String protocol = selected == null ? "" : selected.toUpperCase();
        // SSH is tested before TELNET, so a list such as "ssh,telnet" yields an SSH credential
        // with the "ssh_" key prefix.
        if (protocol.contains("SSH") || protocol.contains("TELNET")) {
            String prefix = protocol.contains("SSH") ? "ssh" : "telnet";
            String displayProtocol = protocol.contains("SSH") ? "SSH" : "TELNET";
            return new TelnetSSHCredential(name,
                    value(cred, prefix + "_loginName"), value(cred, prefix + "_port"),
                    value(cred, prefix + "_loginPrompt"), value(cred, prefix + "_passwordPrompt"),
                    value(cred, prefix + "_prompt"), "", displayProtocol, "");
        }
        // SNMP is tried only when neither SSH nor TELNET matched; anything else returns null, and
        // the device is left without a credential.
        if (protocol.contains("SNMP")) {
            return new SNMPV1V2Credential(name,
                    value(cred, "snmp_port"), "", "",
                    value(cred, "snmp_readCommunity"), value(cred, "snmp_writeCommunity"), "");
        }
        return null;
    }

    private String value(JSONObject cred, String key) {
        String v = cred.optString(key, "");
        // A missing key gives "", and the placeholder is matched ignoring case, so
        // "NOT_TO_DISPLAY" is blanked too.
        return NOT_TO_DISPLAY.equalsIgnoreCase(v) ? "" : v;
    }

    private void addExportedCredential(NetworkCredential credential) {
        if (credential == null) {
            return;
        }
        // This needs the module exporter to be a NetworkModuleExporter. If the list is absent, the
        // credential stays on the device but is not added to the exported credentials.
        List credentials =
                ((NetworkModuleExporter) getModuleExporter()).getResultOf("NETWORK_CREDENTIALS");
        if (credentials != null) {
            credentials.add(credential);
        }
    }
}
