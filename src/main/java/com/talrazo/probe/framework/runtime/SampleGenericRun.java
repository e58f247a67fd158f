/*
 * Runs one collection by hand: if a definition file exists at a fixed path, it fills a Hashtable
 * with monitor metadata, credentials and per-child ids, then passes it to
 * GenericMonitorDataCollector.startDatacollection. Hashtable rejects null keys and values, so
 * every entry put here must be non-null.
 */
package com.talrazo.probe.framework.runtime;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

public class SampleGenericRun {
    public static void main(String[] args) throws Exception {
        String DEF_PATH = "/home/sampleuser/workspace/commvault_backupserver_sample.xml";

        File f = new File(DEF_PATH);
        // Returns silently when the file is absent, so nothing is collected or printed.
        if (!f.exists()) {
            return;
        }

        Hashtable<String, Object> config = new Hashtable<>();

        // Monitor-level metadata
        config.put("definitionPath", ""); // monitor xml path
        config.put("mid", 123L);
        config.put("locid", 321L);
        config.put("ct", System.currentTimeMillis());
        config.put("availability", 1L);
        config.put("uuid", "00000000-0000-0000-0000-000000000000");
        config.put("mt", "ZERTO_ANALYTICS");

        // Credentials
        config.put("Port", "9398");
        config.put("UserName", "sample.user@example.com");
        config.put("Password", "-");

        // CHILD_IDS for the backupJob child type
        Map<String, Object> childIds = new HashMap<>();
        Map<String, Object> backupJobValues = new HashMap<>();
        backupJobValues.put("mid", 123L);
        backupJobValues.put("cid", 999L);
        // CHILD_IDS maps a child type name to a map whose Values entry holds that child's ids;
        // singletonMap makes that wrapper map unmodifiable.
        childIds.put("backupJob", Collections.singletonMap("Values", backupJobValues));

        config.put("CHILD_IDS", childIds);

        // Run collection
        GenericMonitorDataCollector collector = new GenericMonitorDataCollector();
        collector.startDatacollection(config);
    }
}
