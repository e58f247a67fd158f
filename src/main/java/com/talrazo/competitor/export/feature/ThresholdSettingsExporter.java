/*
 * Collects the threshold profiles that a subclass's monitors refer to, merges identical ones, and
 * gives both profiles and monitors short sequential reference ids. export() runs a fixed pipeline:
 * fetch one profile per distinct reference, strip empty attribute values and drop profiles left
 * with no attributes, merge profiles that share a name-plus-attributes key, fill blank names, then
 * renumber. The map from original reference to surviving profile, built while merging, is the
 * shared state that lets the last step repoint each monitor after its profile's id has changed.
 * Monitor objects are changed in place, so the subclass's monitors carry the new references
 * afterwards.
 */
package com.talrazo.competitor.export.feature;

import com.talrazo.competitor.export.core.ExportServiceProvider;
import com.talrazo.competitor.export.core.FeatureExporter;
import com.talrazo.competitor.export.core.ModuleExporter;
import com.talrazo.competitor.export.engine.CompetitorExportLog;
import com.talrazo.competitor.export.model.Site24x7Monitor;
import com.talrazo.competitor.export.model.ThresholdProfile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Exports Threshold Profiles referenced by other entities.
 * <p>
 * Concrete exporter implementations must provide:
 * - monitors whose {@link Site24x7Monitor#getThresholdRefId()} should be resolved
 * - provider-specific logic to fetch data and build a common ThresholdProfile
 */
public abstract class ThresholdSettingsExporter extends FeatureExporter {

    public static final String FEATURE_NAME = "THRESHOLD_PROFILES";


    public ThresholdSettingsExporter(ModuleExporter moduleExporter) {
        super(moduleExporter);
    }

    /**
     * Returns the feature name.
     */
    @Override
    public final String getFeatureName() {
        return FEATURE_NAME;
    }

    /**
     * Exports threshold profiles for all monitors that define a `threshold_ref_id`.
     * Steps:
     * 1) skip if there are no monitors to resolve
     * 2) fetch, sanitize + merge duplicate profiles
     * 3) assign incremental ref IDs (`1`, `2`, `3`, ...)
     * 4) update monitor `threshold_ref_id` fields to the new IDs
     */
    @Override
    public final List<ThresholdProfile> export() {
        List<Site24x7Monitor> monitors = getThresholdProfileRequireMonitors();
        // A null or empty monitor list returns an immutable empty list, and fetchProfileDetails is
        // never called.
        if (monitors == null || monitors.isEmpty()) {
            return Collections.emptyList();
        }

        List<ThresholdProfile> profiles = fetchProfiles(monitors);
        // Sanitizing runs before merging so dedup keys see only non-empty values, and profiles
        // removed here never enter the reference map, so their monitors later get a null
        // reference.
        sanitizeThresholdProfile(profiles);
        // Merge duplicates + track refId mapping (original ref -> canonical profile).
        Map<String, ThresholdProfile> canonicalByOriginalRef = new LinkedHashMap<>();
        List<ThresholdProfile> deduped = mergeDuplicateProfiles(profiles, canonicalByOriginalRef);

        // Names are filled after merging, so blank-named profiles are keyed by attributes alone,
        // and default numbering follows the merged order.
        applyDefaultDisplayNames(deduped);
        // Must run last: the map holds the same profile objects whose ids are overwritten here, so
        // each lookup yields the new id.
        assignIncrementalRefIds(deduped, monitors, canonicalByOriginalRef);

        return deduped;
    }

    private List<ThresholdProfile> fetchProfiles(List<Site24x7Monitor> monitors) {
        Set<String> requested = new HashSet<>();
        List<ThresholdProfile> profiles = new ArrayList<>();

        for (Site24x7Monitor monitor : monitors) {
            String refId = monitor.getThresholdRefId();
            // Set.add returns false for a repeat, so each distinct non-empty reference is fetched
            // once even when many monitors share it.
            if (refId == null || refId.isEmpty() || !requested.add(refId)) continue;

            try {
                ThresholdProfile settings = fetchProfileDetails(refId);
                if (settings != null) {
                    // The requested reference overwrites whatever the provider set, so the merge
                    // map is keyed by the exact values the monitors hold; a null result is dropped
                    // without logging.
                    settings.setThresholdRefId(refId);
                    profiles.add(settings);
                }
            } catch (Exception e) {
                // A failure for one reference is logged and the loop continues, so monitors using
                // that reference end with a null reference.
                CompetitorExportLog.log("ThresholdSettingsExporter", "Export failed for ref: " + refId + " - " + e.getMessage()
                );
            }
        }
        return profiles;
    }

    private List<ThresholdProfile> mergeDuplicateProfiles(List<ThresholdProfile> settings, Map<String, ThresholdProfile> canonicalByOriginalRef
    ) {
        Map<String, ThresholdProfile> uniqueByKey = new LinkedHashMap<>();

        for (ThresholdProfile setting : settings) {
            // Every original reference is recorded, including duplicates, so monitors pointing at
            // a merged-away profile follow it to the kept one.
            ThresholdProfile canonical = uniqueByKey.putIfAbsent(dedupKey(setting), setting);
            // putIfAbsent(..) returns the existing profile if key was already present; otherwise returns null and keeps `setting`.
            if (canonical == null) canonical = setting;
            // Always map original ref -> canonical deduped profile (works for both first-seen and duplicate cases).
            canonicalByOriginalRef.put(setting.getThresholdRefId(), canonical);
        }

        // LinkedHashMap keeps first-seen order, which decides which profile becomes "1", "2" and
        // so on.
        return new ArrayList<>(uniqueByKey.values());
    }

    private void assignIncrementalRefIds(List<ThresholdProfile> deduped, List<Site24x7Monitor> monitors,
                                         Map<String, ThresholdProfile> canonicalByOriginalRef) {

        // With three merged profiles the ids become "1", "2", "3"; a monitor whose original
        // reference "abc" merged into the second profile is given "2".
        int profileIndex = 1;
        for (ThresholdProfile profile : deduped) {
            profile.setThresholdRefId(String.valueOf(profileIndex));
            profileIndex++;
        }

        for (Site24x7Monitor monitor : monitors) {
            ThresholdProfile canonical = canonicalByOriginalRef.get(monitor.getThresholdRefId());
            // The lookup misses, and the monitor gets null, when its reference was null, empty,
            // not returned, failed, or removed during sanitizing.
            monitor.setThresholdRefId(canonical != null ? canonical.getThresholdRefId() : null);
        }
    }

    private String dedupKey(ThresholdProfile setting) {
        String attributesSignature = attributesSignature(setting.getAttributes());
        String displayName = setting.getDisplayName();

        // A blank name keys on attributes only, so it never merges with a named profile of the
        // same attributes; trimming makes "Gold " and "Gold" merge.
        if (displayName == null || displayName.trim().isEmpty()) {
            return attributesSignature;
        }
        return displayName.trim() + "-" + attributesSignature;
    }

    private String attributesSignature(Map<String, ThresholdProfile.AttributeConfiguration> attributes) {
        if (attributes == null || attributes.isEmpty()) return "";

        List<String> parts = new ArrayList<>();

        for (Map.Entry<String, ThresholdProfile.AttributeConfiguration> entry : attributes.entrySet()) {
            ThresholdProfile.AttributeConfiguration attribute = entry.getValue();

            // Each entry becomes mapKey|key|value|severity|operator|pollCount; sorting below makes
            // the signature independent of map iteration order before joining with ";".
            parts.add(entry.getKey() + "|" + attribute.getKey() + "|" + attribute.getValue() + "|" + attribute.getAlertSeverity() + "|" + attribute.getComparisonOperator() + "|" + attribute.getPollCount()
            );
        }

        Collections.sort(parts);
        return String.join(";", parts);
    }

    private void applyDefaultDisplayNames(List<ThresholdProfile> settings) {
        // Only blank-named profiles use up numbers: with one named profile between two blank ones,
        // the blank ones become "Provider Threshold Profile 1" and "Provider Threshold Profile 2"
        // when no provider type is set.
        String providerType = resolveProviderType();
        int profileIndex = 1;

        for (ThresholdProfile setting : settings) {
            String displayName = setting.getDisplayName();

            if (displayName != null && !displayName.trim().isEmpty()) {
                continue;
            }

            setting.setDisplayName(providerType + " Threshold Profile " + profileIndex);
            profileIndex++;
        }
    }

    private String resolveProviderType() {
        ExportServiceProvider esp = getExportServiceProvider();
        String type = (esp != null) ? esp.getProviderType() : null;

        // Falls back to "Provider" when there is no service provider or its type is null or blank.
        return (type != null && !type.trim().isEmpty()) ? type : "Provider";
    }

    /**
     * Returns monitors that may have threshold profiles associated
     * Called during export to get monitors that should be used for threshold profile discovery.
     */
    protected abstract List<Site24x7Monitor> getThresholdProfileRequireMonitors();

    /**
     * A null return skips the reference, a thrown exception is logged, and either way the export
     * goes on; the returned profile's reference id is replaced by the requested one.
     */
    protected abstract ThresholdProfile fetchProfileDetails(String refId) throws Exception;

    private void sanitizeThresholdProfile(List<ThresholdProfile> settings) {
        if (settings == null) return;

        Iterator<ThresholdProfile> settingsIterator = settings.iterator();

        while (settingsIterator.hasNext()) {
            ThresholdProfile setting = settingsIterator.next();

            if (setting.getAttributes() != null && !setting.getAttributes().isEmpty()) {
                Iterator<Map.Entry<String, ThresholdProfile.AttributeConfiguration>> itr = setting.getAttributes().entrySet().iterator();

                while (itr.hasNext()) {
                    Map.Entry<String, ThresholdProfile.AttributeConfiguration> entry = itr.next();
                    ThresholdProfile.AttributeConfiguration attributeConfiguration = entry.getValue();

                    // String.valueOf lets non-String values count as empty only when their text
                    // form is empty.
                    if (attributeConfiguration.getValue() == null || String.valueOf(attributeConfiguration.getValue()).isEmpty()) {
                        itr.remove();
                    }
                }
            }
            // A profile whose attributes were null, empty, or emptied above is removed from the
            // list.
            if (setting.getAttributes() == null || setting.getAttributes().isEmpty()) {
                settingsIterator.remove();

                continue;
            }
        }
    }

}
