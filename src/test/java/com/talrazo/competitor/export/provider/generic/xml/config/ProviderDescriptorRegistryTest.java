package com.talrazo.competitor.export.provider.generic.xml.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ProviderDescriptorRegistryTest {

    @Test
    void descriptorIsFoundWhateverTheCaseOfItsType(@TempDir Path home) throws Exception {
        Path dir = Files.createDirectories(home.resolve("conf/export-providers"));
        Files.writeString(dir.resolve("acme-provider.xml"), "<provider type=\"acme\">"
                + "<connection baseUrl=\"http://${host}\"/><auth strategy=\"basic\"/>"
                + "<fetch id=\"hosts\"><step id=\"list\" endpoint=\"hosts\"/></fetch>"
                + "<module name=\"NETWORK\"><feature name=\"NETWORKDEVICE\"><items fetch=\"hosts\" step=\"list\"/></feature></module>"
                + "</provider>");
        Files.writeString(dir.resolve("broken-provider.xml"), "<provider type=\"broken\"><module/></provider>");
        System.setProperty("eum.home", home.toString());

        ProviderDescriptor acme = ProviderDescriptorRegistry.get("Acme");
        assertNotNull(acme);
        assertEquals("", acme.getConnection().getParentPath());
        assertEquals("hosts", acme.getModule("NETWORK").getFeatures().get(0).getItemSources().get(0).getFetchId());
        // no <connection>: the file is skipped
        assertNull(ProviderDescriptorRegistry.get("broken"));
    }
}
