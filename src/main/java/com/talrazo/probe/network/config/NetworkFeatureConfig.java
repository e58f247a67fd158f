/*
 * Holds the network feature configuration as process-wide static state: one JSON document whose
 * "templates", "checkJson", "templateFeatureMap", "conditions", "ignoreDcPdNames" and
 * "customTemplates" sections are split into static fields and lookup maps. setFeatureCofig loads a
 * whole document. It then rebuilds the ignore list, the filter criteria and the two-way
 * template/pdname maps, registers custom template pdnames with the Router or Tunnel constants, and
 * writes the document to the backup file. addCustomTemplate and removeCustomTemplate edit the
 * split fields and featureJson together, rebuild the pdname maps and rewrite the backup file.
 * Getters hand out the live objects, so callers share this state.
 */
package com.talrazo.probe.network.config;

import com.manageengine.eum.util.EUMLog;
import com.talrazo.probe.network.datacollection.NetUtils;
import com.talrazo.probe.network.datacollection.NetworkConstants;
import com.talrazo.probe.network.router.RouterPerformanceConstants;
import com.talrazo.probe.network.tunnel.TunnelPerformanceConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class NetworkFeatureConfig {

    /**
     * Template name to template object; a template may hold a "perfmons" array whose entries carry
     * graphName, displayName and an optional "string" flag.
     */
    private static JSONObject templatesJson = new JSONObject();

    /**
     * OID key to either one template name or an array of template names;
     * getTemplateNamesForCheckOid reads both forms.
     */
    private static JSONObject checkOidJSon = new JSONObject();
	/**
	 * Template name to feature category; only "Router" and "Firewall" lead to pdname registration.
	 */
	private static JSONObject templateFeatureMap = new JSONObject();

    /**
     * The whole document that is written to the backup file; the split fields above are its
     * section objects, or new ones that are put back into it.
     */
    private static JSONObject featureJson = new JSONObject();

    /**
     * Null until setTemplateNametoPdNames first runs, so getPdNamesOfTemplate needs a loaded
     * config before use.
     */
    private static HashMap<String, Set<String>> templateNametoPdNames = null;

    /**
     * When two templates list the same graphName, the template visited last in key order wins.
     */
    private static HashMap<String, String> pdNameToTemplateName = new HashMap<>();

    private static ArrayList<String> ignoreDcPdNameList = new ArrayList<>();

    private static HashMap<String, JSONObject> templateFilterCriteria = new HashMap<>();

    
    /**
     * An empty config is ignored and the previous state is kept. The three sections must be
     * assigned before the parse and register steps, because those steps read templatesJson,
     * templateFeatureMap and featureJson.
     */
    public static void setFeatureCofig(JSONObject configJson) {
        if (configJson.isEmpty()) {
            return;
        }
        featureJson = configJson;

        // A missing section is replaced by an empty object so that later lookups never meet null.
        templatesJson = featureJson.optJSONObject("templates");
        if (templatesJson == null) {
            EUMLog.log("NETWORKDC", "[NetworkFeatureListConfig] templates absent from the feature config - no feature template will be collected");
            templatesJson = new JSONObject();
        }

        checkOidJSon = featureJson.optJSONObject("checkJson");
        if (checkOidJSon == null) {
            EUMLog.log("NETWORKDC", "[NetworkFeatureListConfig] checkJson absent from the feature config - no feature template will be matched to a device");
            checkOidJSon = new JSONObject();
        }

        templateFeatureMap = featureJson.optJSONObject("templateFeatureMap");
        if (templateFeatureMap == null) {
            EUMLog.log("NETWORKDC", "[NetworkFeatureListConfig] templateFeatureMap absent from the feature config - no template will be categorised");
            templateFeatureMap = new JSONObject();
        }

        parseIgnoreDcPdNames(featureJson.optJSONArray("ignoreDcPdNames"));
        parseTemplateFilterCriteria();
        setTemplateNametoPdNames();
        registerCustomTemplatePdNamesWithConstants();
        writeStaticConfigJsonToBackupFile();
    }

    public static boolean isIgnoreDcPdName(String pdName){
        try{
            if(!ignoreDcPdNameList.contains(pdName)) {
                return false;
            }
            return true;
       } catch(Exception e){
            EUMLog.log("NETWORK","Exception in isIgnoreDcPdName");
       }
        return false;
    }

    /**
     * The list is rebuilt on every load. Each element is stored by its toString, so a number is
     * stored as its text. An exception stops the loop and leaves the entries added so far.
     */
    private static void parseIgnoreDcPdNames(JSONArray ignoreDc){
        try{
            ignoreDcPdNameList = new ArrayList<>();
            if(ignoreDc != null){
                for(int i = 0; i < ignoreDc.length(); i++){
                    ignoreDcPdNameList.add(ignoreDc.get(i).toString());
                }
            }
        } catch(Exception e){
            EUMLog.log("NETWORK","Exception in parseIgnoreDcPdNames");
        }
    }

    /**
     * Every value under "conditions" must be a JSON object. getJSONObject throws on any other
     * value, and the map then keeps only the templates read before it.
     */
    private static void parseTemplateFilterCriteria() {
        try {
            templateFilterCriteria = new HashMap<>();
            JSONObject conditions = featureJson.optJSONObject("conditions");
            if (conditions != null) {
                for (String templateName : conditions.keySet()) {
                    templateFilterCriteria.put(templateName, conditions.getJSONObject(templateName));
                }
            }
        } catch (Exception e) {
            EUMLog.log("NETWORK", "[NetworkFeatureConfig] Exception in parseTemplateFilterCriteria: " + e.getMessage());
        }
    }
    
    /**
     * Both maps are rebuilt from scratch from templatesJson. A perfmon without graphName makes
     * getString throw, which ends the rebuild with partial maps.
     */
    private static void setTemplateNametoPdNames() {
        try {
            
            templateNametoPdNames = new HashMap<>();
            pdNameToTemplateName = new HashMap<>();

            Set<String> templateNames = templatesJson.keySet();
            for (String templateName : templateNames) {
                JSONObject templateJson = templatesJson.getJSONObject(templateName);
                JSONArray perfMonArray = templateJson.optJSONArray("perfmons");
                if (perfMonArray == null) {
                    continue;
                }
                
                // A template with a "perfmons" array gets a set even when the array is empty. A
                // template without the array gets no entry.
                templateNametoPdNames.computeIfAbsent(templateName, k -> new HashSet<>());
        
                for (int i = 0; i < perfMonArray.length(); i++) {
                    JSONObject perfmonObj = perfMonArray.getJSONObject(i);
                    String pdName = perfmonObj.getString("graphName");
                    templateNametoPdNames.get(templateName).add(pdName);
                    pdNameToTemplateName.put(pdName,templateName);
                }
            }
         
        } catch (Exception e) {
            EUMLog.log("NETWORK", "Exception in setTemplateNametoPDMap");
        }
    }

    /**
     * Returns the live set stored in the map, so changes to it alter the map; an unknown template
     * gets a new empty set.
     */
    public static Set<String> getPdNamesOfTemplate(String templateName){
		return templateNametoPdNames.containsKey(templateName) ? templateNametoPdNames.get(templateName) : new HashSet<>();
    }

    public static JSONObject getTemplateConfig() {
        return templatesJson;
    }

    public static JSONObject getFeatureConfig() {
        return featureJson;
    }

    public static JSONObject getCheckOidJSon() {
        return checkOidJSon;
    }

    /**
     * Accepts both checkJson forms. {"oid": ["T1","T2"]} returns the stored array itself, so a put
     * on the result changes checkJson. {"oid": "T1"} returns a new array ["T1"]. A missing OID
     * returns an empty array.
     */
    public static JSONArray getTemplateNamesForCheckOid(String oid) {
        JSONArray templateNames = new JSONArray();
        if (checkOidJSon == null) {
            return templateNames;
        }
        JSONArray oidTemplateNames = checkOidJSon.optJSONArray(oid);
        if (oidTemplateNames != null) {
            return oidTemplateNames;
        }
        String templateName = checkOidJSon.optString(oid, "");
        if (!templateName.isEmpty()) {
            EUMLog.log("NETWORKDC", "[NetworkFeatureListConfig] checkJson holds a single template name for OID " + oid + " - reading it as a list of one");
            templateNames.put(templateName);
        }
        return templateNames;
    }

    public static JSONObject getTemplateFeatureMap() {
        return templateFeatureMap;
    }

    /**
     * Returns null when the template has no entry under "conditions".
     */
    public static JSONObject getFilterCriteria(String templateName) {
        return templateFilterCriteria.get(templateName);
    }

    public static String getTemplateNameForPdName(String pdName) {
        return pdNameToTemplateName.get(pdName);
    }

    /**
     * The live map; it is replaced, not cleared, on each rebuild, so a reference held earlier goes
     * stale.
     */
    public static HashMap<String, String> getPdNameToTemplateNameMap() {
        return pdNameToTemplateName;
    }

    /**
     * Writes the whole of featureJson as it is now; synchronized on the class, the same lock as
     * addCustomTemplate and removeCustomTemplate.
     */
    public static synchronized void writeStaticConfigJsonToBackupFile() {
        EUMLog.log("NETWORKDC","[NetworkFeatureListConfig] Config JSON written to file path: " + NetworkConstants.NETWORK_FEATURE_JSON_FILE_PATH);
        NetUtils.writeDataToFile("NETWORK", NetworkConstants.NETWORK_FEATURE_JSON_FILE_PATH, featureJson.toString());
    }

    /**
     * For templates listed in customTemplates, looks up pdname -> XML perfcounter name via the
     * constants of the template's feature category (templateFeatureMap) and registers them with the
     * matching constants class. Uses displayName as the bridge between custom template graphNames
     * and the default template graphNames. Perfcounters without the "string" flag are registered
     * as integer pdnames.
     */
    private static void registerCustomTemplatePdNamesWithConstants() {
        try {
            JSONArray customTemplateKeys = featureJson.optJSONArray("customTemplates");
            // With no customTemplates list there is nothing to register.
            if (customTemplateKeys == null || templatesJson == null || templateFeatureMap == null) {
                return;
            }
            Map<String, Map<String, String>> displayNameToXmlNameByCategory = new HashMap<>();
            for (int i = 0; i < customTemplateKeys.length(); i++) {
                String key = customTemplateKeys.optString(i);
                // A key listed in customTemplates but missing from templates is skipped.
                if (!templatesJson.has(key)) {
                    continue;
                }
                JSONObject tmpl = templatesJson.getJSONObject(key);
                JSONArray perfmons = tmpl.optJSONArray("perfmons");
                String category = templateFeatureMap.optString(key, "");
                if (perfmons == null) {
                    continue;
                }
                if (!"Router".equals(category) && !"Firewall".equals(category)) {
                    EUMLog.log("NETWORK", "[NetworkFeatureConfig] Feature category '" + category + "' of the custom template " + key + " has no constants - its perfcounters are not registered");
                    continue;
                }
                // Each category's displayName map is built only once per call and reused for every
                // custom template of that category.
                Map<String, String> displayNameToXmlName = displayNameToXmlNameByCategory.computeIfAbsent(category, k -> buildDisplayNameToXmlNameMap(k));
                Map<String, String> pdNameToXmlName = buildCustomPdNameToXmlNameMap(perfmons, displayNameToXmlName);
                Set<String> integerPdNames = buildCustomIntegerFormatPdNames(perfmons);
                if ("Router".equals(category)) {
                    RouterPerformanceConstants.addCustomTemplatePdNames(pdNameToXmlName, integerPdNames);
                } else {
                    TunnelPerformanceConstants.addCustomTemplatePdNames(pdNameToXmlName, integerPdNames);
                }
            }
        } catch (Exception e) {
            EUMLog.log("NETWORK", "[NetworkFeatureConfig] Exception in registerCustomTemplatePdNamesWithConstants: " + e.getMessage());
        }
    }

    /**
     * Adds or updates a template in the feature config: its filterCriteria (stored under
     * "conditions"), its feature category (featureCategory, falling back to category), the
     * checkJson OID mapping and, for custom templates, the template itself with its pdnames
     * registered with the Router / Firewall constants. The config is then written to the backup file.
     */
    public static synchronized void addCustomTemplate(String templateKey, JSONObject templateData, String checkJsonOid) {
        try {
            // A template counts as custom unless it sets isCustom to false.
            boolean isCustom = templateData.optBoolean("isCustom", true);
            JSONObject filterCriteria = templateData.optJSONObject("filterCriteria");

            // Criteria are kept both in the lookup map and under "conditions" in featureJson, so
            // the backup file holds them too.
            if (filterCriteria != null) {
                templateFilterCriteria.put(templateKey, filterCriteria);
                JSONObject conditions = featureJson.optJSONObject("conditions");
                if (conditions == null) {
                    conditions = new JSONObject();
                }
                conditions.put(templateKey, filterCriteria);
                featureJson.put("conditions", conditions);
            } else {
                // An update that carries no filterCriteria clears any criteria stored for this
                // key.
                templateFilterCriteria.remove(templateKey);
                JSONObject conditions = featureJson.optJSONObject("conditions");
                if (conditions != null) {
                    conditions.remove(templateKey);
                }
            }

            String category = templateData.optString("category", "");
            // featureCategory falls back to category; {"category":"Router"} gives "Router", and
            // {"featureCategory":"Firewall","category":"Router"} gives "Firewall".
            String featureCategory = templateData.optString("featureCategory", category);
            if (!featureCategory.isEmpty()) {
                if (templateFeatureMap == null) {
                    templateFeatureMap = new JSONObject();
                }
                templateFeatureMap.put(templateKey, featureCategory);
                featureJson.put("templateFeatureMap", templateFeatureMap);
            }

            // Map the checkJson OID to this template, without adding it twice.
            if (checkJsonOid != null && !checkJsonOid.isEmpty()) {
                if (checkOidJSon == null) {
                    checkOidJSon = new JSONObject();
                }
                // When the OID holds an array, the live array is returned and modified in place. A
                // single name comes back as a new array, which the put below stores, so the entry
                // becomes an array.
                JSONArray oidTemplateNames = getTemplateNamesForCheckOid(checkJsonOid);
                if (!oidTemplateNames.toList().contains(templateKey)) {
                    oidTemplateNames.put(templateKey);
                }
                checkOidJSon.put(checkJsonOid, oidTemplateNames);
                featureJson.put("checkJson", checkOidJSon);
            }

            if (isCustom) {
                if (templatesJson == null) {
                    templatesJson = new JSONObject();
                }
                // A deep copy made through the string form, so removing filterCriteria and
                // featureCategory leaves the caller's templateData unchanged.
                JSONObject templateToStore = new JSONObject(templateData.toString());
                templateToStore.remove("filterCriteria");
                templateToStore.remove("featureCategory");
                templatesJson.put(templateKey, templateToStore);
                featureJson.put("templates", templatesJson);

                JSONArray customTemplates = featureJson.optJSONArray("customTemplates");
                if (customTemplates == null) {
                    customTemplates = new JSONArray();
                }
                boolean exists = false;
                // Linear scan so that the key is listed only once in customTemplates.
                for (int i = 0; i < customTemplates.length(); i++) {
                    if (templateKey.equals(customTemplates.optString(i))) {
                        exists = true;
                        break;
                    }
                }
                if (!exists) {
                    customTemplates.put(templateKey);
                }
                featureJson.put("customTemplates", customTemplates);

                // Rebuilds the pdname maps so the new or changed perfmons are known to
                // getPdNamesOfTemplate and getTemplateNameForPdName.
                setTemplateNametoPdNames();

                JSONArray perfmons = templateData.optJSONArray("perfmons");
                if (perfmons != null) {
                    if (!"Router".equals(featureCategory) && !"Firewall".equals(featureCategory)) {
                        EUMLog.log("NETWORK", "[NetworkFeatureConfig] Feature category '" + featureCategory + "' of the custom template " + templateKey + " has no constants - its perfcounters are not registered");
                    } else {
                        // templateKey is already in customTemplates here, so
                        // buildDisplayNameToXmlNameMap leaves it out and only the default
                        // templates supply displayNames.
                        Map<String, String> pdNameToXmlName = buildCustomPdNameToXmlNameMap(perfmons, buildDisplayNameToXmlNameMap(featureCategory));
                        Set<String> integerPdNames = buildCustomIntegerFormatPdNames(perfmons);
                        if ("Router".equals(featureCategory)) {
                            RouterPerformanceConstants.addCustomTemplatePdNames(pdNameToXmlName, integerPdNames);
                        } else {
                            TunnelPerformanceConstants.addCustomTemplatePdNames(pdNameToXmlName, integerPdNames);
                        }
                    }
                }
            } else if (!category.isEmpty()) {
                // Non-custom template: keep only a minimal entry holding its category.
                if (templatesJson == null) {
                    templatesJson = new JSONObject();
                }
                // An existing entry is kept as is; only a missing template gets the minimal entry.
                // This path does not rebuild the pdname maps.
                if (!templatesJson.has(templateKey)) {
                    JSONObject minimalEntry = new JSONObject();
                    minimalEntry.put("category", category);
                    templatesJson.put(templateKey, minimalEntry);
                    featureJson.put("templates", templatesJson);
                }
            }

            // Reached after either branch, so the backup file reflects the criteria, category and
            // OID changes even for non-custom templates.
            writeStaticConfigJsonToBackupFile();
            EUMLog.log("NETWORK", "[NetworkFeatureConfig] Template added/updated: " + templateKey);
        } catch (Exception e) {
            EUMLog.log("NETWORK", "[NetworkFeatureConfig] Exception in addCustomTemplate: " + e.getMessage());
        }
    }

    /**
     * Builds a reverse map: displayName -> XML perfcounter name from the default templates of
     * this category. Templates listed in customTemplates are excluded.
     */
    private static Map<String, String> buildDisplayNameToXmlNameMap(String category) {
        Map<String, String> displayNameToXmlName = new HashMap<>();
        // Any category other than "Firewall" reads the router name map.
        HashMap<String, String> xmlNameMap = "Firewall".equals(category) ? TunnelPerformanceConstants.tunnelPerfmonXmlNames : RouterPerformanceConstants.routerPerfmonXmlNames;
        JSONArray customTemplateKeys = featureJson.optJSONArray("customTemplates");
        Set<String> customKeys = new HashSet<>();
        if (customTemplateKeys != null) {
            for (int i = 0; i < customTemplateKeys.length(); i++) {
                customKeys.add(customTemplateKeys.optString(i));
            }
        }
        // Example: a default perfmon {displayName "CPU", graphName "cpu_g"} with
        // routerPerfmonXmlNames mapping "cpu_g" to "X" adds "CPU" -> "X". When two defaults share
        // a displayName, the one visited last wins.
        for (String templateName : templatesJson.keySet()) {
            if (customKeys.contains(templateName)) {
                continue;
            }
            JSONObject tmpl = templatesJson.optJSONObject(templateName);
            if (tmpl == null) {
                continue;
            }
            JSONArray perfmons = tmpl.optJSONArray("perfmons");
            if (perfmons == null) {
                continue;
            }
            for (int j = 0; j < perfmons.length(); j++) {
                JSONObject perfmon = perfmons.getJSONObject(j);
                String displayName = perfmon.optString("displayName", "");
                String graphName = perfmon.optString("graphName", "");
                // Perfmons missing either name, or whose graphName the constants do not know, add
                // nothing.
                if (!displayName.isEmpty() && !graphName.isEmpty() && xmlNameMap.containsKey(graphName)) {
                    displayNameToXmlName.put(displayName, xmlNameMap.get(graphName));
                }
            }
        }
        return displayNameToXmlName;
    }

    /**
     * Maps each custom template perfmon's graphName to the XML perfcounter name via displayName.
     */
    private static Map<String, String> buildCustomPdNameToXmlNameMap(JSONArray customPerfmons, Map<String, String> displayNameToXmlName) {
        // Continuing the example, a custom perfmon {graphName "c1", displayName "CPU"} adds "c1"
        // -> "X". Perfmons whose displayName has no default match are left out and stay
        // unregistered.
        Map<String, String> pdNameToXmlName = new HashMap<>();
        for (int i = 0; i < customPerfmons.length(); i++) {
            JSONObject perfmon = customPerfmons.getJSONObject(i);
            String customGraphName = perfmon.optString("graphName", "");
            String displayName = perfmon.optString("displayName", "");
            if (!customGraphName.isEmpty() && !displayName.isEmpty() && displayNameToXmlName.containsKey(displayName)) {
                pdNameToXmlName.put(customGraphName, displayNameToXmlName.get(displayName));
            }
        }
        return pdNameToXmlName;
    }

    /**
     * Collects the graphNames of perfmons without the "string" flag.
     */
    private static Set<String> buildCustomIntegerFormatPdNames(JSONArray customPerfmons) {
        // A perfmon without the flag counts as integer. The set can hold graphNames that have no
        // entry in the name map.
        Set<String> integerPdNames = new HashSet<>();
        for (int i = 0; i < customPerfmons.length(); i++) {
            JSONObject perfmon = customPerfmons.getJSONObject(i);
            String graphName = perfmon.optString("graphName", "");
            // optBoolean also reads the text "true" or "false"; any other value gives false.
            boolean isString = perfmon.optBoolean("string", false);
            if (!graphName.isEmpty() && !isString) {
                integerPdNames.add(graphName);
            }
        }
        return integerPdNames;
    }

    /**
     * Removes a template from the feature config: unregisters its pdnames from the Router /
     * Firewall constants and drops it from templates, checkJson, templateFeatureMap,
     * customTemplates and conditions, then writes the config to the backup file.
     */
    public static synchronized void removeCustomTemplate(String templateKey) {
        try {
            // Category and pdnames must be read before the map entry is removed and the maps are
            // rebuilt below, or there would be nothing to unregister.
            String category = templateFeatureMap != null ? templateFeatureMap.optString(templateKey, "") : "";
            Set<String> pdNames = getPdNamesOfTemplate(templateKey);
            if (!pdNames.isEmpty() && !category.isEmpty()) {
                if ("Router".equals(category)) {
                    RouterPerformanceConstants.removeCustomTemplatePdNames(pdNames);
                } else if ("Firewall".equals(category)) {
                    TunnelPerformanceConstants.removeCustomTemplatePdNames(pdNames);
                }
            }

            if (templatesJson != null && templatesJson.has(templateKey)) {
                templatesJson.remove(templateKey);
                featureJson.put("templates", templatesJson);
            }
            if (checkOidJSon != null) {
                // Iterates over a copy of the keys because the loop removes keys from
                // checkOidJSon.
                for (String oid : new ArrayList<>(checkOidJSon.keySet())) {
                    // Entries are normalised to arrays, so a single-name entry that names this
                    // template is removed too.
                    JSONArray oidTemplateNames = getTemplateNamesForCheckOid(oid);
                    JSONArray remaining = new JSONArray();
                    for (int i = 0; i < oidTemplateNames.length(); i++) {
                        if (!templateKey.equals(oidTemplateNames.optString(i))) {
                            remaining.put(oidTemplateNames.optString(i));
                        }
                    }
                    // Entries that never named this template are left as stored, including the
                    // single-name form.
                    if (remaining.length() == oidTemplateNames.length()) {
                        continue;
                    }
                    // An OID left with no templates is dropped instead of keeping an empty array.
                    if (remaining.length() == 0) {
                        checkOidJSon.remove(oid);
                    } else {
                        checkOidJSon.put(oid, remaining);
                    }
                    featureJson.put("checkJson", checkOidJSon);
                }
            }
            if (templateFeatureMap != null && templateFeatureMap.has(templateKey)) {
                templateFeatureMap.remove(templateKey);
                featureJson.put("templateFeatureMap", templateFeatureMap);
            }
            JSONArray customTemplates = featureJson.optJSONArray("customTemplates");
            if (customTemplates != null) {
                JSONArray updated = new JSONArray();
                for (int i = 0; i < customTemplates.length(); i++) {
                    if (!templateKey.equals(customTemplates.optString(i))) {
                        updated.put(customTemplates.optString(i));
                    }
                }
                // The filtered array is put back even when it equals the old one.
                featureJson.put("customTemplates", updated);
            }
            templateFilterCriteria.remove(templateKey);
            JSONObject conditions = featureJson.optJSONObject("conditions");
            if (conditions != null) {
                conditions.remove(templateKey);
            }
            // The rebuild drops the removed template's pdnames from both lookup maps.
            setTemplateNametoPdNames();
            writeStaticConfigJsonToBackupFile();
            EUMLog.log("NETWORK", "[NetworkFeatureConfig] Custom template removed: " + templateKey);
        } catch (Exception e) {
            EUMLog.log("NETWORK", "[NetworkFeatureConfig] Exception in removeCustomTemplate: " + e.getMessage());
        }
    }
}
