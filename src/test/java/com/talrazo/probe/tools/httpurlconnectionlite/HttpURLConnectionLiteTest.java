package com.talrazo.probe.tools.httpurlconnectionlite;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.talrazo.probe.tools.StandIns;

import standin.HttpStandIn;

class HttpURLConnectionLiteTest {

	@TempDir
	Path dir;

	@Test
	void trustsSelfSignedHttpsAndSendsFormParams() throws Exception {
		StandIns.once(dir, "POST/api/session/create", "HTTP 403\nX-XSRF-TOKEN: t1\n\n{\"error\":\"denied\"}");
		StandIns.once(dir, "GET/api/items", "{\"items\":[1,2]}");
		HttpStandIn standIn = new HttpStandIn(dir.toFile(), 0, true).start();
		try {
			HttpURLConnectionLite client = HttpURLConnectionLite.create();
			client.setDefaultHeader("Content-Type", "application/x-www-form-urlencoded");
			String base = "https://127.0.0.1:" + standIn.getPort();
			Response<JSONObject> denied = client.post(base + "/api/session/create").param("j_username", "a b").asJsonObject();
			assertEquals(403, denied.getStatusCode());
			assertNull(denied.getBody());
			assertTrue(denied.getErrorBody().contains("denied"));
			assertEquals("t1", denied.getHeaderField("x-xsrf-token"));
			Response<JSONObject> ok = client.get(base + "/api/items").param("cursor", "x=y").asJsonObject();
			assertEquals(2, ok.getBody().getJSONArray("items").length());
		} finally {
			standIn.stop();
		}
		String post = new String(Files.readAllBytes(Files.list(dir.resolve("received")).sorted().findFirst().get()));
		assertTrue(post.endsWith("j_username=a+b"), post);
		assertTrue(StandIns.received(dir).get(1).endsWith("/api/items?cursor=x%3Dy"));
	}
}
