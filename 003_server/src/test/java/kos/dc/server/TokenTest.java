/*
 * Starts the dev profile with the two tokens secret and other, and checks the token filter from
 * outside. Calls go either through the client, which sends its token, or through a raw HttpClient
 * that only looks at status codes. A wrong or empty token fails, any configured token passes, and
 * the root and .html pages need none.
 */
package kos.dc.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import kos.dc.client.DataCollectorClient;
import kos.dc.client.DataCollectorService;
import kos.dc.client.DataCollectorService.AuthenticationException;

import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.test.context.ActiveProfiles;

/**
 * With tokens configured, only requests with a valid token (header or parameter) pass; /, *.html stay open.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = "dc.auth.tokens=secret,other")
@ActiveProfiles("dev")
class TokenTest {

	@LocalServerPort
	int port;

	DataCollectorClient client(String token) {
		return new DataCollectorClient.Builder().setHost("http://localhost:" + port).setToken(token).build();
	}

	/**
	 * Sends a plain GET without any token and returns only the status, discarding the body.
	 */
	int status(String path) throws Exception {
		return HttpClient.newHttpClient().send(HttpRequest.newBuilder(new URI("http://localhost:" + port + path)).build(),
				HttpResponse.BodyHandlers.discarding()).statusCode();
	}

	@Test
	void wrongTokenIsDenied() {
		assertThrows(AuthenticationException.class, () -> client("wrong").getServiceImpl());
		// An empty token is denied just like a wrong one.
		assertThrows(AuthenticationException.class, () -> client("").findContexts(DataCollectorService.fromUserName("x")));
	}

	@Test
	void validTokenPassesAndReachesSelect2() {
		DataCollectorClient client = client("other");
		assertEquals("kos.dc.server.service.fake.FakeDataCollectorService", client.getServiceImpl());
		String html = client.findQuestion(DataCollectorService.fromUserName("x"), 12).getGroups().iterator().next().getInputs().get(0).getHtml();
		// The select input's data URL carries the caller's token, so its later data store requests
		// pass the filter.
		assertTrue(html.contains("data-url='/datastore?token=other'"), html);
	}

	@Test
	void tokenAsParameterAndOpenPages() throws Exception {
		assertEquals(200, status("/datastore?store=organizations&term=Ma&token=secret"));
		assertEquals(403, status("/datastore?store=organizations&term=Ma"));
		// A path ending in .html after a semicolon parameter is still denied, so only real .html
		// pages stay open.
		assertEquals(403, status("/serviceImpl;x.html"));
		// The root answers with a redirect, not with content.
		assertEquals(302, status("/"));
		assertEquals(200, status("/index.html"));
	}
}
