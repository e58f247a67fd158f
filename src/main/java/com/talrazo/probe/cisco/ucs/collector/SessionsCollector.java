/*
 * Counts AAA sessions and reports how long ago the oldest and newest of them logged in, all under
 * one entity key in the JSON object passed to runCollection. Sessions come from aaaSession, and
 * the reference time comes from currentTime on the first topSystem object. Both the login times
 * and the reference time go through parseTimestamp, so their differences are in milliseconds.
 * Every exit path writes activeSessions first and source "1" last, and writes ages of "0" when no
 * session, clock or parsable login time exists.
 */
package com.talrazo.probe.cisco.ucs.collector;

import com.talrazo.probe.cisco.ucs.client.UcsXmlClient;
import com.talrazo.probe.cisco.ucs.client.UcsXmlHelper;
import com.talrazo.probe.netapp.ontap.collector.CollectorLineParser;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * SessionsCollector — collects active AAA session count and oldest/newest session ages.
 */
public final class SessionsCollector extends AbstractUcsCollector {

    /**
     * Sessions are summed rather than reported per DN, so every metric of this collector lands
     * under this single entity.
     */
    private static final String ENTITY_KEY = "_system";

    @Override
    public String name() {
        return "Cisco_UCS_Monitor";
    }

    @Override
    protected void runCollection(UcsXmlClient client, JSONObject outJson) throws Exception {
        // 1. Fetch active sessions
        String sessionXml = client.resolveClass("aaaSession");
        Document sessionDoc = UcsXmlHelper.parse(sessionXml);
        List<Element> sessions = UcsXmlHelper.getOutConfigs(sessionDoc);

        int sessionCount = sessions.size();
        CollectorLineParser.put(outJson, ENTITY_KEY, "activeSessions",
                String.valueOf(sessionCount));

        // With no sessions there is nothing to age, so both ages are "0" and topSystem is never
        // fetched.
        if (sessionCount <= 0) {
            CollectorLineParser.put(outJson, ENTITY_KEY, "oldestSession", "0");
            CollectorLineParser.put(outJson, ENTITY_KEY, "newestSession", "0");
            CollectorLineParser.put(outJson, ENTITY_KEY, "source", "1");
            return;
        }

        // 2. Fetch system current time (cached)
        long nowMs = 0;
        // A failure fetching or parsing topSystem is only logged at fine level and leaves nowMs at
        // 0, which the next check turns into zero ages instead of failing the collection.
        try {
            String sysXml = client.resolveClassCached("topSystem");
            Document sysDoc = UcsXmlHelper.parse(sysXml);
            List<Element> sysList = UcsXmlHelper.getOutConfigs(sysDoc);
            if (!sysList.isEmpty()) {
                String currentTime = UcsXmlHelper.attr(sysList.get(0), "currentTime");
                nowMs = parseTimestamp(currentTime);
            }
        } catch (Exception e) {
            LOG.fine("Could not fetch topSystem for currentTime: " + e.getMessage());
        }

        if (nowMs <= 0) {
            CollectorLineParser.put(outJson, ENTITY_KEY, "oldestSession", "0");
            CollectorLineParser.put(outJson, ENTITY_KEY, "newestSession", "0");
            CollectorLineParser.put(outJson, ENTITY_KEY, "source", "1");
            return;
        }

        // 3. Compute oldest/newest session ages (ms elapsed since login)
        long oldest = Long.MAX_VALUE;
        long newest = Long.MIN_VALUE;

        for (Element session : sessions) {
            try {
                String loginTime = UcsXmlHelper.attr(session, "loginTime");
                long loginMs = parseTimestamp(loginTime);
                // parseTimestamp returns 0 for missing or unparsable values, so those sessions are
                // left out rather than counted as very old.
                if (loginMs > 0) {
                    if (loginMs < oldest) oldest = loginMs;
                    if (loginMs > newest) newest = loginMs;
                }
            } catch (Exception e) {
                // skip malformed session
            }
        }

        // Convert to elapsed milliseconds from login
        if (oldest != Long.MAX_VALUE) {
            // Example: now at 10000 ms with logins at 4000 and 9000 gives oldestSession 6000 and
            // newestSession 1000.
            CollectorLineParser.put(outJson, ENTITY_KEY, "oldestSession",
                    String.valueOf(nowMs - oldest));
        } else {
            CollectorLineParser.put(outJson, ENTITY_KEY, "oldestSession", "0");
        }

        if (newest != Long.MIN_VALUE) {
            CollectorLineParser.put(outJson, ENTITY_KEY, "newestSession",
                    String.valueOf(nowMs - newest));
        } else {
            CollectorLineParser.put(outJson, ENTITY_KEY, "newestSession", "0");
        }

        CollectorLineParser.put(outJson, ENTITY_KEY, "source", "1");
    }

    /** Parse ISO 8601 timestamp to milliseconds. Tries two formats. */
    private static long parseTimestamp(String timestamp) {
        if (timestamp == null || timestamp.isEmpty()) return 0;
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
            Date d = sdf.parse(timestamp);
            return d.getTime();
        } catch (ParseException e) {
            // Try without milliseconds
            try {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                Date d = sdf.parse(timestamp);
                return d.getTime();
            } catch (ParseException e2) {
                return 0;
            }
        }
    }
}
