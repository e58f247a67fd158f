/*
 * Works out the servlet path, envelope API version and cluster versus 7-Mode setting a ZAPI client
 * needs, by sending probe requests and checking whether each reply reports a passed results
 * status. resolve starts from the configured values and replaces only those whose probe flag is
 * set. The order is fixed: path first, then version using that path, then mode using both, so each
 * later probe runs against the values chosen before it. Every probe builds a fresh ZapiClient with
 * the version and path overridden.
 */
package com.talrazo.probe.netapp.ontap.client;

import com.talrazo.probe.netapp.config.NetAppConfig;
import com.talrazo.probe.netapp.util.StorageDcLogger;

import java.io.IOException;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Auto-discovers ZAPI servlet path, ONTAPI API version (via {@code ontapi-version-list}), and cluster vs 7-Mode mode.
 */
public final class OntapZapiBootstrap {
    private static final StorageDcLogger LOG = StorageDcLogger.getLogger("storagedc");

    /**
     * Tried in order; the first candidate whose system-get-version reply passes wins, so the full
     * servlet path takes precedence over the root.
     */
    private static final String[] ZAPI_PATH_CANDIDATES = {
            "/servlets/netapp.servlets.admin.XMLrequest_filer",
            "/"
    };

    /** Descending fallbacks (encoded major*100+minor) if ontapi-version-list fails. */
    private static final int[] API_VERSION_FALLBACKS_DESC = {
            200, 190, 180, 170, 160, 150, 140, 130, 120, 110, 100, 90
    };

    /**
     * Envelope version for probes sent before the real version is known; ZapiClient renders 100 as
     * version "1.00".
     */
    private static final int PROBE_ENVELOPE_VERSION = 100;

    private OntapZapiBootstrap() {}

    /**
     * Result of resolve; mode is "Cluster_Mode" or "7_Mode" when probed, otherwise whatever the
     * config supplied.
     */
    public static final class Resolved {
        public final String zapiPath;
        public final int apiVersion;
        public final String mode; // Cluster_Mode | 7_Mode

        public Resolved(String zapiPath, int apiVersion, String mode) {
            this.zapiPath = zapiPath;
            this.apiVersion = apiVersion;
            this.mode = mode;
        }
    }

    /**
     * @param base      connection settings; path/version may be auto if probe flags are true
     * @param probePath discover servlet path
     * @param probeApi  discover API major.minor via {@code ontapi-version-list}
     * @param probeMode discover mode via {@code system-node-get-iter} vs {@code system-get-info}
     */
    public static Resolved resolve(NetAppConfig base, boolean probePath, boolean probeApi, boolean probeMode)
            throws IOException {
        String path = base.getZapiPath();
        int apiVer = base.getApiVersion();
        String mode = base.getMode();

        if (probePath) {
            path = discoverZapiPath(base);
            LOG.info("ONTAP ZAPI path (auto): " + path);
        }
        if (probeApi) {
            apiVer = discoverApiVersion(base, path);
            // For example 121 is logged as "1.21" and 90 as "0.90", with the minor padded to two
            // digits.
            LOG.info("ONTAP API version (auto): " + apiVer + " ("
                    + (apiVer / 100) + "." + String.format("%02d", apiVer % 100) + ")");
        }
        if (probeMode) {
            mode = discoverMode(base, path, apiVer);
            LOG.info("ONTAP mode (auto): " + mode);
        }
        return new Resolved(path, apiVer, mode);
    }

    private static String discoverZapiPath(NetAppConfig base) throws IOException {
        IOException last = null;
        for (String candidate : ZAPI_PATH_CANDIDATES) {
            try {
                ZapiClient c = new ZapiClient(base, PROBE_ENVELOPE_VERSION, candidate);
                String xml = c.invoke("system-get-version", Map.of());
                // A reply that parses but has not passed skips the candidate without recording an
                // exception, so if every candidate answers this way the thrown IOException has no
                // cause.
                if (!isZapiResultsPassed(xml)) {
                    continue;
                }
                return normalizePath(candidate);
            } catch (IOException e) {
                last = e;
            }
        }
        String msg = "Could not discover ZAPI servlet path (tried "
                + String.join(", ", ZAPI_PATH_CANDIDATES) + ")";
        if (last != null) {
            throw new IOException(msg + ": " + last.getMessage(), last);
        }
        throw new IOException(msg);
    }

    private static int discoverApiVersion(NetAppConfig base, String path) throws IOException {
        // Preferred route: take the highest version the server lists. Any failure here, including
        // XML parse errors, is only logged so the fallback scan below still runs.
        try {
            ZapiClient c = new ZapiClient(base, PROBE_ENVELOPE_VERSION, path);
            String xml = c.invoke("ontapi-version-list", Map.of());
            if (isZapiResultsPassed(xml)) {
                int max = parseMaxOntapiVersion(xml);
                if (max > 0) {
                    return max;
                }
            }
        } catch (Exception e) {
            LOG.fine("ontapi-version-list not usable: " + e.getMessage());
        }

        IOException last = null;
        // Scans from 200 downward and returns the first version whose system-get-version reply
        // passes, so the highest accepted fallback wins.
        for (int v : API_VERSION_FALLBACKS_DESC) {
            try {
                ZapiClient c = new ZapiClient(base, v, path);
                String xml = c.invoke("system-get-version", Map.of());
                if (!isZapiResultsPassed(xml)) {
                    continue;
                }
                return v;
            } catch (IOException e) {
                last = e;
            }
        }
        throw new IOException("Could not discover ONTAP API version; set netapp.api.version in config.txt",
                last);
    }

    private static String discoverMode(NetAppConfig base, String path, int apiVer) throws IOException {
        try {
            ZapiClient c = new ZapiClient(base, apiVer, path);
            // Only one record is requested, since only a passed status matters.
            String xml = c.invoke("system-node-get-iter", Map.of("max-records", "1"));
            if (isZapiResultsPassed(xml)) {
                return "Cluster_Mode";
            }
        } catch (IOException e) {
            LOG.fine("system-node-get-iter probe failed (expected on 7-Mode): " + e.getMessage());
        }

        try {
            ZapiClient c = new ZapiClient(base, apiVer, path);
            String xml = c.invoke("system-get-info", Map.of());
            if (isZapiResultsPassed(xml)) {
                return "7_Mode";
            }
        } catch (IOException e) {
            LOG.fine("system-get-info probe failed: " + e.getMessage());
        }
        // When neither probe passes, cluster mode is assumed rather than failing.
        return "Cluster_Mode";
    }

    /**
     * True only when the root has a "results" child whose status equals "passed" ignoring case;
     * null, empty or unparsable XML and a missing results element give false instead of throwing.
     */
    static boolean isZapiResultsPassed(String xml) {
        if (xml == null || xml.isEmpty()) {
            return false;
        }
        try {
            Document doc = ZapiXmlHelper.parse(xml);
            Element root = doc.getDocumentElement();
            if (root == null) {
                return false;
            }
            Element results = ZapiXmlHelper.getFirstChild(root, "results");
            if (results == null) {
                return false;
            }
            return "passed".equalsIgnoreCase(results.getAttribute("status"));
        } catch (Exception e) {
            return false;
        }
    }

    private static int parseMaxOntapiVersion(String xml) throws Exception {
        Document doc = ZapiXmlHelper.parse(xml);
        // getElementsByTagName matches "version" elements at any depth; if none parse, -1 comes
        // back and the caller falls back.
        NodeList versions = doc.getElementsByTagName("version");
        int best = -1;
        for (int i = 0; i < versions.getLength(); i++) {
            if (!(versions.item(i) instanceof Element)) {
                continue;
            }
            String text = ZapiXmlHelper.text((Element) versions.item(i));
            int v = parseDottedVersionToInt(text);
            if (v > best) {
                best = v;
            }
        }
        return best;
    }

    /** Parses "1.21", "2", "2.10" into major*100+minor (minor capped at 99). */
    static int parseDottedVersionToInt(String s) {
        if (s == null) {
            return -1;
        }
        s = s.trim();
        int dot = s.indexOf('.');
        // Without a dot the whole string is the major: "2" gives 200, and non-numeric text gives
        // -1.
        if (dot < 0) {
            try {
                return Integer.parseInt(s) * 100;
            } catch (NumberFormatException e) {
                return -1;
            }
        }
        try {
            int major = Integer.parseInt(s.substring(0, dot).trim());
            String rest = s.substring(dot + 1).trim();
            // Only the leading digits of the minor are read, so "2.10P1" gives 210 and "1.x" gives
            // 100. The minor is read as a number, so "1.5" gives 105, and "1.100" is capped to
            // 199.
            int minorEnd = 0;
            while (minorEnd < rest.length() && Character.isDigit(rest.charAt(minorEnd))) {
                minorEnd++;
            }
            int minor = minorEnd > 0 ? Integer.parseInt(rest.substring(0, minorEnd)) : 0;
            return major * 100 + Math.min(minor, 99);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static String normalizePath(String p) {
        if (p == null || p.isEmpty()) {
            return "/";
        }
        return p.startsWith("/") ? p : "/" + p;
    }
}
