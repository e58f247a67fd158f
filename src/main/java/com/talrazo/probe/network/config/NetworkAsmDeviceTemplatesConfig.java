/*
 * Parses one device template's JSON into its vendor, category, set of sysoids and perfmon array,
 * all at construction. The category is resolved through NetworkAsmModuleConfig's custom-category
 * map, so that map is read while each template is built.
 */
package com.talrazo.probe.network.config;

import com.talrazo.probe.network.datacollection.NetworkConstants;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class NetworkAsmDeviceTemplatesConfig {

    private String templateName;
    private String vendorName;
    private String category;
    private String parentCategory;
    private String sysOid;
    private boolean isNetworkTemplate;
    private JSONArray perfCountersArray;
    private JSONObject templateJson;
    private Set<String> sysOidsList= new HashSet<>();


    private NetworkAsmDeviceTemplatesConfig() {}

    public NetworkAsmDeviceTemplatesConfig(String templateName, JSONObject templateJson) {
        this.templateName = templateName;
        this.templateJson = templateJson;

        setConfigData();
    }

    public String getTemplateName() {
        return templateName;
    }

    public String getVendorName() {
        return vendorName;
    }

    public String getCategory() {
        return category;
    }

    public String getParentCategory() {
        return parentCategory;
    }

    public String getSysOid() {
        return sysOid;
    }
    public boolean isNetworkTemplate() {
        return isNetworkTemplate;
    }

    public JSONArray getPerfCountersArray() {
        return perfCountersArray;
    }

    public JSONObject getTemplateJson() {
        return templateJson;
    }

    public Set<String> getSysOidsList() {
        return sysOidsList;
    }

    private void setConfigData() {
        vendorName = templateJson.optString("vendor");
        category = templateJson.optString("category");
        // A custom category resolves to its mapped parent; any other category stands for itself.
        parentCategory = NetworkAsmModuleConfig.getCustomCategoryMap().getOrDefault(category, category);
        // The lowercased parent category must match NetworkConstants.SERVER_CATEGORY as a
        // whole-string regex.
        isNetworkTemplate = parentCategory.toLowerCase().matches(NetworkConstants.SERVER_CATEGORY);
        sysOid = templateJson.optString("sysoid");
        // Splits on commas without trimming, so "a, b" gives "a" and " b". Duplicate entries
        // collapse into one.
        sysOidsList=new HashSet<>(Arrays.asList(sysOid.split(",")));
        perfCountersArray = templateJson.optJSONArray("perfmons");
    }
}
