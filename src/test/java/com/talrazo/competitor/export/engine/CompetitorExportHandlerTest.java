package com.talrazo.competitor.export.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.net.BindException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.HttpStandIn;

/** The server's EXPORT_FROM_OTHER_PROVIDER request run against the competitor stand-ins. */
class CompetitorExportHandlerTest {

    @TempDir
    static Path home;
    @TempDir
    Path data;
    private final List<HttpStandIn> standIns = new ArrayList<>();

    @BeforeAll
    static void descriptors() throws Exception {
        copy(Path.of("stubs/home/conf/export-providers"), home.resolve("conf/export-providers"));
        System.setProperty("eum.home", home.toString());
    }

    @AfterEach
    void stop() {
        standIns.forEach(HttpStandIn::stop);
    }

    @Test
    void opmExportsDevicesInterfacesCredentialsAndThresholds() throws Exception {
        JsonNode net = export("OPM", serve("competitor-opm"), "").path("NETWORK");
        JsonNode core = net.path("NETWORKDEVICE").get(0);
        assertEquals("core-sw1", core.path("deviceName").asText());
        assertEquals(2, core.path("interfaces").size());
        assertEquals("1000", core.path("interfaces").get(0).path("inSpeed").asText());
        // device -> credential "public-v2" (1st), NCM inline credentials appended as 4 and 5
        assertEquals("1", core.path("cred_ref_id").asText());
        assertEquals(5, net.path("NETWORK_CREDENTIALS").size());
        assertEquals("5", net.path("NCM").get(1).path("cred_ref_id").asText());
        // only the two referenced profiles, renumbered; "max" -> 1, severity "1" -> 3
        assertEquals(2, net.path("THRESHOLD_PROFILES").size());
        assertEquals(1, net.path("THRESHOLD_PROFILES").get(0).path("attributes").path("cpu").path("comparison_operator").asInt());
        assertEquals(3, net.path("THRESHOLD_PROFILES").get(0).path("attributes").path("cpu").path("alert_severity").asInt());
    }

    @Test
    void numericLookingCredentialValuesAreExportedAsWritten() throws Exception {
        int port = serve("competitor-opm");
        Path list = data.resolve("GET/client/api/json/credential/list.reply");
        Files.writeString(list, Files.readString(list).replace("\"public\"", "\"00123\"")
                .replace("\"authpass123\"", "\"12345678901\""));
        JsonNode creds = export("OPM", port, "").path("NETWORK").path("NETWORK_CREDENTIALS");
        assertEquals("00123", creds.get(0).path("snmp_read").asText());
        assertEquals("12345678901", creds.get(1).path("auth_password").asText());
    }

    @Test
    void solarWindsUserPathsBecomeScripts() throws Exception {
        JsonNode wts = export("solarwinds", serve("solarwinds"), "").path("SYNTHETIC").path("WEB_TRANSACTION");
        assertEquals(3, wts.size());
        assertTrue(wts.get(0).path("script").asText().startsWith("begin_step(\"Step - 1 : Open portal\""));
        assertEquals(2, wts.get(0).path("step_thresholds").size());
        // the encrypted one cannot be decrypted here: thresholds but no script
        assertTrue(wts.get(2).path("script").isMissingNode());
        assertEquals(1, wts.get(2).path("step_thresholds").size());
    }

    @Test
    void mspListsCustomersThenExportsTwoOfThem() throws Exception {
        int port = serveWithAgent();
        JsonNode listed = export("OPM", port, "").path("CUSTOMERS");
        assertEquals(2, listed.size());
        assertEquals("Beta Clinics", listed.get(1).path("customer_name").asText());

        JsonNode result = export("OPM", port, ",\"selected_customers\":" + listed);
        assertEquals("msp_cx_wise_result", result.path("@type").asText());
        JsonNode alpha = result.path("CUSTOMER_RESULTS").get(0).path("result").path("NETWORK").path("NETWORKDEVICE");
        JsonNode beta = result.path("CUSTOMER_RESULTS").get(1).path("result").path("NETWORK").path("NETWORKDEVICE");
        assertEquals(2, alpha.size());
        assertEquals("beta-sw1", beta.get(0).path("deviceName").asText());
    }

    @Test
    void wrongPasswordIsReportedAsAuthenticationFailure() throws Exception {
        JsonNode result = export("OPM", serve("competitor-opm/denied"), "");
        assertEquals(5502, result.path("ERROR").path("error_code").asInt());
        assertEquals(0, result.path("NETWORK").path("NETWORKDEVICE").size());
    }

    @Test
    void unreachableServerIsReportedAsConnectionFailure() throws Exception {
        int closed;
        try (ServerSocket s = new ServerSocket(0)) {
            closed = s.getLocalPort();
        }
        assertEquals(5301, export("OPM", closed, "").path("ERROR").path("error_code").asInt());
    }

    @Test
    void engineFailureStillReturnsToTheServer() throws Exception {
        Files.writeString(home.resolve("conf/export-providers/bad-provider.xml"), "<provider type=\"BAD\">"
                + "<connection baseUrl=\"http://127.0.0.1:1\"/><module name=\"NETWORK\">"
                + "<feature name=\"IPAM\" handler=\"no.such.Handler\"/></module></provider>");
        // the handler cannot be made: the error is sent instead of a result, nothing is thrown
        assertTrue(CompetitorExportHandler.doExportFromOtherProvider(request("bad", 1, "")).isEmpty());
    }

    private JsonNode export(String provider, int port, String extra) throws Exception {
        Properties p = CompetitorExportHandler.doExportFromOtherProvider(request(provider, port, extra));
        return new ObjectMapper().valueToTree(p.get("export_result"));
    }

    private static String request(String provider, int port, String extra) {
        return "{\"requestId\":\"t1\",\"provider\":\"" + provider + "\",\"connection_params\":{\"host\":\"127.0.0.1\","
                + "\"port\":\"" + port + "\",\"username\":\"admin\",\"password\":\"secret\"}" + extra + "}";
    }

    private int serve(String name) throws Exception {
        copy(Path.of("stubs", name), data);
        HttpStandIn s = new HttpStandIn(data.toFile(), 0, true).start();
        standIns.add(s);
        return s.getPort();
    }

    /** The RMM server on a port P and its OPM API on P + 20. */
    private int serveWithAgent() throws Exception {
        copy(Path.of("stubs/msp"), data);
        for (int port = 20000 + (int) (Math.random() * 20000); ; port++) {
            try {
                standIns.add(new HttpStandIn(data.toFile(), port, true).start());
                standIns.add(new HttpStandIn(new File(data.toFile(), "agent"), port + 20, true).start());
                return port;
            } catch (BindException e) {
                standIns.forEach(HttpStandIn::stop);
                standIns.clear();
            }
        }
    }

    private static void copy(Path from, Path to) throws Exception {
        try (Stream<Path> files = Files.walk(from)) {
            for (Path f : (Iterable<Path>) files::iterator) {
                Path target = to.resolve(from.relativize(f).toString());
                if (Files.isDirectory(f)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(f, target);
                }
            }
        }
    }
}
