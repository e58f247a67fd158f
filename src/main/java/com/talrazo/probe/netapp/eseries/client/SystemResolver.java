package com.talrazo.probe.netapp.eseries.client;

import com.talrazo.probe.netapp.util.StorageDcLogger;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Resolves the set of storage system identifiers to collect from.
 *
 * <ol>
 *   <li>If an ID was explicitly provided, use it directly.</li>
 *   <li>Otherwise fetch ALL registered systems; if {@code targetHost} matches
 *       one of the system's IPs, use only that system.</li>
 *   <li>If no system matches the host IP, fall back to ALL registered systems.</li>
 * </ol>
 */
public final class SystemResolver {

    private static final StorageDcLogger LOG = StorageDcLogger.getLogger("storagedc");

    /**
     * Returns one id when an explicit id is given or the target host matches a system, otherwise
     * every registered id. Never returns an empty list, because that case throws below.
     */
    public static List<String> resolveSystemIds(ESeriesRestClient client, String explicitId, String targetHost)
            throws Exception {
        // 1. Explicit ID always wins.
        if (explicitId != null && !explicitId.isEmpty()) {
            return List.of(explicitId);
        }

        String json = client.get("/storage-systems");
        // The proxy response must be a JSON array; anything else makes the JSONArray constructor
        // throw out of this method.
        JSONArray systems = new JSONArray(json);

        // 2. Try to match by management IP (optional targeting).
        if (targetHost != null && !targetHost.isEmpty()) {
            for (int i = 0; i < systems.length(); i++) {
                JSONObject system = systems.optJSONObject(i);
                if (system == null) {
                    continue;
                }
                Set<String> ips = collectSystemIps(system);
                // Exact string comparison, so the host must appear in the same textual form the
                // proxy reports. The first matching system wins and the rest are ignored.
                if (ips.contains(targetHost)) {
                    return List.of(JsonHelper.getString(system, "id"));
                }
            }
        }

        // 3. Fall back to ALL registered systems.
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < systems.length(); i++) {
            JSONObject system = systems.optJSONObject(i);
            if (system == null) {
                continue;
            }
            String id = JsonHelper.getString(system, "id");
            // Entries without an id are dropped so the fallback list holds only usable ids.
            if (!id.isEmpty()) {
                ids.add(id);
            }
        }

        // An empty list would leave the caller with nothing to collect, so this is treated as an
        // error.
        if (ids.isEmpty()) {
            throw new RuntimeException("No storage systems registered with the SANtricity Web Services Proxy at "
                    + client.getBaseUrl());
        }

        // Also reached when no target host was given at all.
        LOG.info("  No system matched host IP; collecting from ALL " + ids.size()
                + " registered system(s): " + ids);
        return ids;
    }

    /** Gathers all IP addresses associated with a storage system. */
    private static Set<String> collectSystemIps(JSONObject system) {
        // A set, so an address listed under several fields counts once. Empty strings are never
        // added, so an empty target host can never match.
        Set<String> ips = new HashSet<>();
        String ip1 = JsonHelper.getString(system, "ip1");
        String ip2 = JsonHelper.getString(system, "ip2");
        if (!ip1.isEmpty()) {
            ips.add(ip1);
        }
        if (!ip2.isEmpty()) {
            ips.add(ip2);
        }

        JSONArray mgmtPaths = JsonHelper.getArray(system, "managementPaths");
        for (int m = 0; m < mgmtPaths.length(); m++) {
            String path = mgmtPaths.optString(m, "");
            if (!path.isEmpty()) {
                ips.add(path);
            }
        }

        JSONArray controllers = JsonHelper.getArray(system, "controllers");
        for (int c = 0; c < controllers.length(); c++) {
            JSONObject ctrl = controllers.optJSONObject(c);
            if (ctrl == null) {
                continue;
            }
            JSONArray addrs = JsonHelper.getArray(ctrl, "ipAddresses");
            for (int a = 0; a < addrs.length(); a++) {
                String addr = addrs.optString(a, "");
                if (!addr.isEmpty()) {
                    ips.add(addr);
                }
            }
        }
        return ips;
    }
}
