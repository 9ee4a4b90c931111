/*
 * Starts the server with the qknow profile on a random port over a MariaDB that loadDatabase
 * rebuilds once for the whole class, then drives it through DataCollectorClient as the users anna,
 * ben and carl. Tests check contexts, questions and the HTML of their inputs, validation, stored
 * answers, data stores, the dashboard widget and a graph source. Effects the client cannot see are
 * read back as rows through the injected JdbcTemplate. Since the database is loaded only once,
 * answers posted by one test stay visible to the others, so counting assertions are lower bounds
 * or are recomputed from the live tables.
 */
package kos.dc.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.Principal;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kos.dc.client.DataCollectorClient;
import kos.dc.client.DataCollectorService;
import kos.dc.client.DataCollectorService.DataCollectorException;
import kos.dc.client.model.Answer;
import kos.dc.client.model.Context;
import kos.dc.client.model.ContextID;
import kos.dc.client.model.DataStoreResults;
import kos.dc.client.model.Group;
import kos.dc.client.model.Question;
import kos.dc.client.model.QuestionBase;
import kos.dc.netapi.NetAPIController.GraphQueryRequest;
import kos.dc.netapi.NetAPIController.GraphQueryRequest.Source;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.ActiveProfiles;

/**
 * The qknow profile (QKnowDataCollectorService) on MariaDB with the test data, over HTTP.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@ActiveProfiles("qknow")
class QKnowServerTest {

	/**
	 * Filled with the random port that the web environment picks; setUp builds the client's base
	 * URL from it.
	 */
	@LocalServerPort
	int port;

	/**
	 * Reads the server's tables directly, to check rows that a posted answer writes and to compute
	 * expected values.
	 */
	@Autowired
	JdbcTemplate jdbc;

	DataCollectorClient client;
	/**
	 * Principals passed to every client call as the acting user; ben posts to question 1 so anna's
	 * own answers stay separate.
	 */
	Principal anna = DataCollectorService.fromUserName("anna");
	Principal ben = DataCollectorService.fromUserName("ben");

	@BeforeAll
	static void loadDatabase() throws Exception {
		QKnowDatabase.load();
	}

	/**
	 * A fresh client for each test, pointed at this run's port.
	 */
	@BeforeEach
	void setUp() {
		client = new DataCollectorClient.Builder().setHost("http://localhost:" + port).build();
	}

	/**
	 * Joins the HTML of every input across all groups, in order, so an assertion can search one
	 * string without knowing which group holds the markup.
	 */
	static String html(Question q) {
		return q.getGroups().stream().flatMap(g -> g.getInputs().stream()).map(i -> i.getHtml()).collect(Collectors.joining());
	}

	/**
	 * Returns the id of the first group with an input of that name; get() throws when none
	 * matches, which fails the test. Answers must carry this group id.
	 */
	static int groupOf(Question q, String inputName) {
		return q.getGroups().stream().filter(g -> g.getInputs().stream().anyMatch(i -> i.getName().equals(inputName)))
				.findFirst().map(Group::getId).get();
	}

	@Test
	void serviceImpl() {
		assertEquals("kos.dc.server.service.qknow.QKnowDataCollectorService", client.getServiceImpl());
	}

	/**
	 * The number of answers is only checked as at least one, because other tests in this class may
	 * add answers while sharing the database.
	 */
	@Test
	void contextsWithPriorityAndAnswers() {
		List<Context> contexts = client.findContexts(anna);
		assertEquals(List.of("LMU munich", "Uni Heidelberg"), contexts.stream().map(Context::getTitle).collect(Collectors.toList()));
		assertEquals(5, contexts.get(0).getPriority());
		assertTrue(contexts.get(1).getNumberOfAnswers() >= 1);
	}

	@Test
	void questionsOfAContextAndErrorWithout() {
		// Questions of the org context with id 1; the third title wraps both organization names in
		// bold no-wrap tags.
		List<QuestionBase> questions = client.findQuestions(anna, new ContextID("org", 1));
		assertEquals(List.of(1, 2, 3), questions.stream().map(QuestionBase::getId).collect(Collectors.toList()));
		assertEquals("Wie steht <b class='text-nowrap'>'Zentrum Y'</b> zu <b class='text-nowrap'>'LMU munich'</b>?", questions.get(2).getTitle());
		// A null context id comes back from the server as a DataCollectorException carrying the
		// server's message.
		assertEquals("Die ContextID darf nicht null sein!", assertThrows(DataCollectorException.class, () -> client.findQuestions(anna, null)).getMessage());
	}

	@Test
	void baseDataQuestion() {
		Question q = client.findQuestion(anna, 1);
		assertEquals("Basisdaten von <b class='text-nowrap'>'LMU munich'</b>", q.getTitle());
		String html = html(q);
		// Option ref:orglegal:2 must appear before ref:orglegal:1, so the options are not rendered
		// in id order.
		assertTrue(html.indexOf("value='ref:orglegal:2'><label for='id-") < html.indexOf("value='ref:orglegal:1'"), html);
		assertTrue(!html.contains("KG"), html);
		int group = groupOf(q, "org_url");
		// The expected label is read from the field table for question type 1 and the group the
		// input was found in, so the test ties the rendered group to its row.
		assertEquals("Url (Main Domain)", jdbc.queryForObject("select f.title from dc_question_type_field f inner join dc_question_type_group g on f.group_id = g.id where g.type_id = 1 and g.id = ? and f.name = 'org_url'", String.class, group));
	}

	@Test
	void newOrganizationQuestion() {
		String html = html(client.findQuestion(anna, 2));
		// Organization types are offered, but no type containing "Veraltet" is.
		assertTrue(html.contains(">Universität</label>") && html.contains(">Institut</label>") && !html.contains("Veraltet"), html);
		// Option value 4 is labelled with the hierarchy text parent -> child (relation).
		assertTrue(html.contains("value='4'><label for='id-") && html.contains(">LMU munich -> Zentrum munich (cooperation)</label>"), html);
		assertTrue(html.contains("data-store='org'"), html);
	}

	@Test
	void relationshipTypeQuestion() {
		Question q = client.findQuestion(anna, 3);
		String html = html(q);
		assertTrue(html.contains("Info zu OrgLbl <b class='text-nowrap'>'Zentrum Y'</b>, id = 3"), html);
		// No "<br>data: " block may appear in the rendered inputs.
		assertTrue(!html.contains("<br>data: "), html);
		assertTrue(html.contains("value='ref:org:3'") && html.contains("LMU munich -> <b>Institut X</b> (part of)"), html);
		assertTrue(html.contains("value='part_of'") && html.contains("<b>ist Teil von</b>"), html);
		assertTrue(html.contains("Organisationsform von <b class='text-nowrap'>'Zentrum Y'</b>"), html);
	}

	@Test
	void questionWithoutRow() {
		// Question 99 has no row, and the server reports it as a DataCollectorException.
		assertThrows(DataCollectorException.class, () -> client.findQuestion(anna, 99));
	}

	@Test
	void validateBaseData() {
		Question q = client.findQuestion(anna, 1);
		Answer a = new Answer(1, groupOf(q, "org_url"));
		a.set("org_fullname", new String[] { "" });
		a.set("org_url", new String[] { "keine url" });
		// The error map is keyed by field name; an empty full name and a value that is not a URL
		// are both reported in one call.
		assertEquals(Map.of("org_fullname", "Das Feld \"Vollständiger Name (Deutsch) (org_fullname)\" darf nicht leer sein!",
				"org_url", "Das Feld \"org_url\" muss eine gültige URL sein!"), client.validate(anna, a).getErrors());
	}

	@Test
	void postStoresRefValuesThatAnswersResolve() {
		Question q = client.findQuestion(ben, 1);
		Answer a = new Answer(1, groupOf(q, "orga_legal_form"));
		a.set("org_fullname", new String[] { "Ludwig-Maximilians-Universität" });
		a.set("orga_legal_form", new String[] { "ref:orglegal:2" });
		assertEquals("Vielen Dank! Ihre Antwort wurde gespeichert.", client.post(ben, a).getMessage());

		// The value of a ref field is stored as the bare id, here ref:orglegal:2 gives "2", and
		// the answer resolves it to its label "GmbH".
		Answer stored = client.findAnswers(ben, 1).get(0);
		assertEquals("ben", stored.getPrincipalName());
		assertEquals("Ludwig-Maximilians-Universität", stored.getValue("org_fullname"));
		Answer.Value legalForm = stored.getValues().stream().filter(v -> v.getName().equals("orga_legal_form")).findFirst().get().getValues().get(0);
		assertEquals("2", legalForm.getValue());
		assertEquals("GmbH", legalForm.getResolvedValue());
	}

	@Test
	void postRelationshipTypeCreatesDependentOrganization() {
		Question q = client.findQuestion(anna, 3);
		// Posting part_of for organization label 3 must create a temporary org row, its link to
		// the label and a relation of type 1 to org 3.
		Answer a = new Answer(3, groupOf(q, "relationshipType"));
		a.set("relationshipType", new String[] { "part_of" });
		a.set("orglbl_fullname", new String[] { "Zentrum Y der LMU" });
		a.set("orglbl_is_related_to_master", new String[] { "ref:org:3" });
		client.post(anna, a);

		Map<String, Object> org = jdbc.queryForMap("select * from org where title = 'Zentrum Y'");
		assertEquals("Zentrum Y der LMU", org.get("full_name_ger"));
		assertEquals(true, org.get("temporary"));
		assertEquals(1, jdbc.queryForObject("select count(*) from orglbl_org where orglbl = 3 and org = ?", Integer.class, org.get("id")));
		assertEquals(1, jdbc.queryForObject("select count(*) from org_relation where org_from = ? and org_to = 3 and relationtype = 1", Integer.class, org.get("id")));
		// queryForMap needs exactly one row, so this assumes question 3 has a single answer with
		// one processor run.
		Map<String, Object> run = jdbc.queryForMap("select r.* from dc_answer_processor_run r inner join dc_answer a on r.answer = a.id where a.question_id = 3");
		assertEquals(true, run.get("success"));
		// Audit rows, in id order, show the three inserts in the sequence the processor ran them.
		assertEquals(List.of("INSERT ORG", "INSERT ORGLBL_ORG", "INSERT ORG_RELATION"), jdbc.queryForList(
				"select concat(action, ' ', `table`) from dc_answer_processor_audit where run_id = ? order by id", String.class, run.get("id")));
	}

	@Test
	void answeredQuestions() {
		List<QuestionBase> answered = client.findAnsweredQuestions(anna, 5);
		// The last entry of anna's answered questions is question 4, and she is among those who
		// answered it.
		assertEquals(4, answered.get(answered.size() - 1).getId());
		assertEquals("anna", answered.get(answered.size() - 1).getAnsweredBy().get(0).getPrincipalName());
	}

	@Test
	void deleteAnswerOfPrincipal() {
		// Assumes carl starts with no answers: after one post exactly one answered question is
		// listed, and after deleting it the list is empty.
		Principal carl = DataCollectorService.fromUserName("carl");
		client.post(carl, new Answer(4, 1));
		assertEquals(1, client.findAnsweredQuestions(carl, 5).size());
		client.deleteAnswerOfPrincipal(carl, 4);
		assertTrue(client.findAnsweredQuestions(carl, 5).isEmpty());
	}

	@Test
	void dashboardWidget() {
		String html = client.getWidget(anna, "dashboard");
		assertTrue(html.contains("Offene Fragen<span class='badge badge-primary badge-pill'>"), html);
		assertTrue(html.contains("anna<span") && html.contains("Team A<span"), html);
		int answered = jdbc.queryForObject("select count(distinct question_id) from dc_answer", Integer.class);
		int total = jdbc.queryForObject("select count(*) from dc_question", Integer.class);
		// The expected percentage is recomputed from the tables: for example 3 answered of 8
		// questions gives 37.5, which Math.round turns into 38.
		assertTrue(html.contains("(in Prozent)<span class='badge badge-primary badge-pill'>" + Math.round(100f * answered / total) + "<"), html);
	}

	@Test
	void dataStores() {
		DataStoreResults orgs = client.queryDataStore("org", "munich", 1, Map.of());
		// A search for "munich" in the org store returns entries labelled "title - ID: n".
		assertEquals(List.of("LMU munich - ID: 1", "Zentrum munich - ID: 4"), orgs.getResults().stream().map(r -> r.getText()).collect(Collectors.toList()));
		DataStoreResults hierarchy = client.queryDataStore("#orghierarchy", "Institut", 1, Map.of());
		// The hierarchy store labels parent -> child (relation); the second hit is checked.
		assertEquals("LMU munich -> Institut X (part of) - ID: 3", hierarchy.getResults().get(1).getText());
		// A store name with no matching table is rejected with an exception.
		assertThrows(DataCollectorException.class, () -> client.queryDataStore("no_such_table", "x", 1, Map.of()));
	}

	@Test
	void legacyGraphSource() throws Exception {
		// Replays the legacy graph event source for the year 2010 through the net API and gets the
		// graph back as DGS text.
		String dgs = NetAPITest.query(port, new GraphQueryRequest().setSource(
				new Source("BeanReplayToSource", "QKnowLegacyGraphEventSource").setArgs(Map.of("year", 2010)))).getResult();
		// "an" lines are DGS node additions, so nodes 1 and 3 must be added and carry their label.
		assertTrue(dgs.contains("an \"1\"") && dgs.contains("an \"3\"") && dgs.contains("\"label\":\"Institut X\""), dgs);
		assertTrue(dgs.contains("\"weight\":2\n") && dgs.contains("\"subjects\":\"Physik\""), dgs);
	}
}
