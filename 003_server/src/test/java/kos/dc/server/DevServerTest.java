/*
 * Starts the whole web application on a random port under the dev profile and talks to it only
 * through DataCollectorClient. Each test therefore checks the fake service's canned data and how
 * the client maps HTTP responses back to model objects, results and DataCollectorException. A
 * fresh client is built before each test from the injected port. All calls use one test principal
 * unless a test creates another.
 */
package kos.dc.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.security.Principal;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kos.dc.client.DataCollectorClient;
import kos.dc.client.DataCollectorService;
import kos.dc.client.DataCollectorService.DataCollectorException;
import kos.dc.client.model.Answer;
import kos.dc.client.model.ContextID;
import kos.dc.client.model.DataStoreResults;
import kos.dc.client.model.Input;
import kos.dc.client.model.Question;
import kos.dc.client.model.QuestionBase;
import kos.dc.client.model.ValidatorDescriptor;
import kos.dc.client.results.FollowupResult;
import kos.dc.client.results.Result;
import kos.dc.client.results.ValidationResult;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.test.context.ActiveProfiles;

/**
 * The dev profile (FakeDataCollectorService) over HTTP, driven through DataCollectorClient.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@ActiveProfiles("dev")
class DevServerTest {

	@LocalServerPort
	int port;

	DataCollectorClient client;
	/**
	 * Answers are kept per user name; answeredQuestions shows that another name sees no answers
	 * for question 10.
	 */
	Principal tester = DataCollectorService.fromUserName("testnutzer");

	@BeforeEach
	void setUp() {
		// Built here and not in a field initializer because the port field is injected only after
		// the test instance exists.
		client = new DataCollectorClient.Builder().setHost("http://localhost:" + port).build();
	}

	@Test
	void serviceImpl() {
		assertEquals("kos.dc.server.service.fake.FakeDataCollectorService", client.getServiceImpl());
	}

	@Test
	void contexts() {
		assertEquals(99, client.findContexts(tester).size());
		assertEquals("Universität Heidelberg", client.findContext(tester, new ContextID("organization", 2)).getTitle());
	}

	@Test
	void questionsOfAContextKeepTheirGroups() {
		List<QuestionBase> questions = client.findQuestions(tester, new ContextID("organization", 2));
		assertEquals(List.of(10, 11, 12), questions.stream().map(QuestionBase::getId).collect(Collectors.toList()));
		// Only the first question is checked to be a full Question; its two groups survive the
		// round trip.
		assertEquals(2, assertInstanceOf(Question.class, questions.get(0)).getGroups().size());
	}

	@Test
	void allQuestionsWithoutContext() {
		// With a null context the result holds base questions rather than full Question objects,
		// and each lists who answered it.
		List<QuestionBase> questions = client.findQuestions(tester, null);
		assertEquals(5, questions.size());
		assertFalse(questions.get(0) instanceof Question);
		assertEquals("testnutzer", questions.get(0).getAnsweredBy().get(0).getPrincipalName());
	}

	@Test
	void questionsErrorBecomesException() {
		// Context id -1 makes the server fail; the client turns that into an exception whose
		// message holds the server's text and whose detail names the exception type.
		DataCollectorException e = assertThrows(DataCollectorException.class,
				() -> client.findQuestions(tester, new ContextID("organization", -1)));
		assertTrue(e.getMessage().contains("Kontext.ID == -1"));
		assertTrue(e.getDetail().contains("RuntimeException"));
	}

	@Test
	void answeredQuestions() {
		assertEquals(1, client.findAnsweredQuestions(tester, 10).get(0).getId());
		assertTrue(client.findAnsweredQuestions(DataCollectorService.fromUserName("other"), 10).isEmpty());
	}

	@Test
	void questionWithGroupsOfInputs() {
		Question q = client.findQuestion(tester, 1);
		assertEquals("Wann wurde die Universität Mannheim gegründet?", q.getTitle());
		// Picks group 1 by its id rather than by list position, then that group's second input.
		Input foundation = q.getGroups().stream().filter(g -> g.getId() == 1).findFirst().get().getInputs().get(1);
		assertEquals("foundation", foundation.getName());
		assertTrue(foundation.getHtml().contains("type='number'"));
		assertTrue(foundation.getValidatorDescriptor().isRequired());
		assertEquals(ValidatorDescriptor.IntValidator.class, foundation.getValidatorDescriptor().getValidator());
		// An unknown question id gives null, not an exception.
		assertNull(client.findQuestion(tester, 999));
	}

	@Test
	void validateReportsRequiredAndValidatorErrors() {
		Answer a = new Answer(1, 1);
		a.set("foundation", new String[] { "neunzehnhundert" });
		a.set("source", new String[] { "" });
		ValidationResult res = client.validate(tester, a);
		assertEquals("Bitte korrigieren Sie folgende Fehler.", res.getMessage());
		// Each field fails for its own reason, a value that is no whole number and a required
		// value left empty, and the errors are keyed by field name.
		assertEquals(Map.of("foundation", "Das Feld \"foundation\" muss eine ganze Zahl sein!",
				"source", "Das Feld \"Quelle (source)\" darf nicht leer sein!"), res.getErrors());

		a.set("foundation", new String[] { "1907" });
		a.set("source", new String[] { "Chronik" });
		assertTrue(client.validate(tester, a).getErrors().isEmpty());
	}

	@Test
	void validateErrorBecomesException() {
		Answer a = new Answer(1, 1);
		// The createException field makes the fake service throw, and the client raises that as
		// DataCollectorException.
		a.set("createException", new String[] { "true" });
		assertThrows(DataCollectorException.class, () -> client.validate(tester, a));
	}

	@Test
	void postGivesFollowupQuestion() {
		// An answer to question 10 yields a FollowupResult pointing to question 11, while question
		// 1 yields a plain Result.
		FollowupResult res = assertInstanceOf(FollowupResult.class, client.post(tester, new Answer(10, 3)));
		assertEquals(11, res.getQuestionId());

		Result plain = client.post(tester, new Answer(1, 1));
		assertEquals(Result.class, plain.getClass());
		assertEquals("Answer wurde nicht verarbeitet da FakeServer!", plain.getMessage());
	}

	@Test
	void postErrorBecomesException() {
		Answer a = new Answer(1, 1);
		a.set("createException", new String[] { "true" });
		DataCollectorException e = assertThrows(DataCollectorException.class, () -> client.post(tester, a));
		assertEquals("Eine erzeugte Exception!", e.getMessage());
	}

	@Test
	void answersWithValues() {
		Answer a = client.findAnswers(tester, 1000).get(0);
		assertEquals("PrincipalForFindAnswers", a.getPrincipalName());
		assertEquals("Die Quelle!", a.getValue("source"));
		// foundation comes back as an empty string rather than null.
		assertEquals("", a.getValue("foundation"));
	}

	@Test
	void deleteAnswerOfPrincipal() {
		// Passes as long as no exception is thrown; nothing else is checked.
		client.deleteAnswerOfPrincipal(tester, 1);
	}

	@Test
	void widget() {
		assertEquals("<div class='DC-Widget DC-Widget-Level-0 DC-Widget-dashboard mb-3'></div>", client.getWidget(tester, "dashboard"));
	}

	@Test
	void dataStorePages() {
		Map<String, String[]> params = Map.of("store-context-oid", new String[] { "2" });
		DataStoreResults first = client.queryDataStore("organizations", "Ma", 1, params);
		// Pages hold 25 results each; with page 4 the last at 23 results, the query matches 3 × 25
		// + 23 = 98 entries.
		assertEquals(25, first.getResults().size());
		assertEquals("Universität Mannheim - ID: 1", first.getResults().get(0).getText());
		assertTrue(first.getPagination().isMore());

		DataStoreResults last = client.queryDataStore("organizations", "Ma", 4, params);
		assertEquals(23, last.getResults().size());
		assertEquals(99, last.getResults().get(22).getId());
		assertFalse(last.getPagination().isMore());
	}

	@Test
	void unknownDataStore() {
		// An unknown store name comes back from the client as an exception.
		assertThrows(DataCollectorException.class, () -> client.queryDataStore("nothing", "x", 1, Map.of()));
	}

	@Test
	void rootRedirectsToIndex() throws Exception {
		// A plain HttpClient does not follow redirects by default, so the 302 and its Location
		// header stay visible.
		HttpResponse<String> res = HttpClient.newHttpClient().send(
				HttpRequest.newBuilder(new URI("http://localhost:" + port + "/")).build(), HttpResponse.BodyHandlers.ofString());
		assertEquals(302, res.statusCode());
		assertEquals("http://localhost:" + port + "/index.html", res.headers().firstValue("Location").get());
	}
}
