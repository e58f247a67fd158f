package com.talrazo.probe.framework.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.talrazo.probe.framework.model.Endpoint;
import com.talrazo.probe.framework.model.MonitorDefinition;
import com.talrazo.probe.framework.runtime.MonitorXmlSerializer;

class MonitorXmlParserTest {

	@TempDir
	Path dir;

	@Test
	void readsBackWhatTheSerializerWrites() throws Exception {
		Path file = dir.resolve("def.xml");
		Files.write(file, ("<monitor type=\"T\" loginApi=\"login\"><defaultApiAttributes><header key=\"Accept\" value=\"application/json\"/></defaultApiAttributes>"
				+ "<endpoint name=\"login\" path=\"/auth\" method=\"POST\"><header key=\"X-Api\" Value=\"v{0}\" valueParams=\"ApiVersion\"/>"
				+ "<responseBody key=\"token\" updateDefaultApiAttributes=\"true\" updateDefaultApiAttributeKey=\"Authorization\" prefix=\"\"/></endpoint></monitor>").getBytes());
		MonitorDefinition def = new MonitorXmlParser().parse(file.toFile());
		Files.write(file, new MonitorXmlSerializer().toXml(def).getBytes());
		MonitorDefinition again = new MonitorXmlParser().parse(file.toFile());
		Endpoint login = again.getEndpoints().get("login");
		assertEquals("v{0}", login.getHeaders().get(0).getValue());
		assertEquals("application/json", again.getDefaultApiAttributes().getHeaders().get(0).getValue());
		assertEquals("ApiVersion", def.getEndpoints().get("login").getHeaders().get(0).getValueParams());
		assertEquals("Authorization", def.getEndpoints().get("login").getResponseBodies().get(0).getUpdateDefaultApiAttributeKey());
	}
}
