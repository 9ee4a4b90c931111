/*
 * Runs the command line runner in-process against a database loaded once, and checks exit codes,
 * stderr text and the rows that processing writes to dc_answer_processor_run and
 * dc_answer_processor_audit. Every test shares that one database, so run rows pile up across
 * tests. Several tests give their processor its own class so that answersRunBy can pick out that
 * test's runs by class name. The last test carries the highest order so that it runs after the
 * others, because it counts all stored processors and runs.
 */
package kos.dc.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

import kos.dc.server.cli.CliApplicationRunner;
import kos.dc.server.process.AnswerProcessor;
import kos.dc.server.process.AnswerProcessorContext;
import kos.dc.server.process.cmd.LoggingAnswerProcessor;
import kos.dc.server.service.qknow.dc.DCAnswer;
import kos.dc.server.service.qknow.process.SimpleAnswerProcessor;
import kos.dc.server.service.qknow.templates.RelationshipType;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.ActiveProfiles;

/**
 * The dcsh command line (profiles qknow and cli) with the audited answer processing, on MariaDB.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.NONE)
@ActiveProfiles({ "qknow", "cli" })
@ExtendWith(OutputCaptureExtension.class)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CliTest {

	@Autowired
	CliApplicationRunner runner;

	@Autowired
	JdbcTemplate jdbc;

	@BeforeAll
	static void loadDatabase() throws Exception {
		// Static because JUnit needs a static @BeforeAll under its default per-method lifecycle;
		// the load happens once, so later tests see rows that earlier tests wrote.
		QKnowDatabase.load();
	}

	// Calls run on the shared runner bean, then reads the exit code the runner holds after that
	// call.
	int run(String... args) throws Exception {
		runner.run(args);
		return runner.getExitCode();
	}

	// Answer ids run by the processor whose className matches, in run order; after runs on answer
	// 2 and then answer 1, this gives [2, 1].
	List<Integer> answersRunBy(String processor) {
		return jdbc.queryForList("select r.answer from dc_answer_processor_run r inner join dc_answer_processor p on r.processor = p.id where p.className = ? order by r.id",
				Integer.class, processor);
	}

	// These empty subclasses exist only to give a test its own class name, which keeps its runs
	// apart from other runs of LoggingAnswerProcessor.
	public static class SelectorProcessor extends LoggingAnswerProcessor {
	}

	public static class FieldOrContextProcessor extends LoggingAnswerProcessor {
	}

	/** Writes to orglegal: an insert, an update and a delete of the new row. */
	public static class AuditedProcessor extends AnswerProcessor {
		@Override
		public void process(AnswerProcessorContext ctx, DCAnswer answer) {
			JdbcTemplate jdbc = ctx.getJdbcTemplate();
			jdbc.update("insert into orglegal (title) values (?)", "AG");
			// max(id) picks the row just inserted, so the update and the delete hit that row and
			// the audit records three actions on one row.
			int id = jdbc.queryForObject("select max(id) from orglegal", Integer.class);
			jdbc.update("update orglegal set title = ? where id = ?", "AG & Co.", id);
			jdbc.update("delete from orglegal where id = ?", id);
		}
	}

	/** Inserts a row, then fails. */
	public static class FailingProcessor extends AnswerProcessor {
		@Override
		public void process(AnswerProcessorContext ctx, DCAnswer answer) {
			ctx.getJdbcTemplate().update("insert into orglegal (title) values (?)", "Fehler");
			// The test that uses this processor expects the insert above to be undone and no audit
			// rows kept for the run.
			throw new IllegalStateException("Processor gescheitert");
		}
	}

	@Test
	void usageWithoutArgumentsAndHelp(CapturedOutput out) throws Exception {
		// With no arguments the runner returns -1 and prints usage to stderr; help for a
		// subcommand returns 0.
		assertEquals(-1, run());
		assertTrue(out.getErr().contains("Usage: dcsh") && out.getErr().contains("process-answers"), out.getErr());
		assertEquals(0, run("help", "process-answers"));
		assertTrue(out.toString().contains("--unprocessed-answers-context-id"), out.toString());
	}

	@Test
	void testCommand(CapturedOutput out) throws Exception {
		assertEquals(0, run("--spring.profiles.active=qknow,cli", "test", "--name", "Anna"));
		assertTrue(out.getErr().contains("hi Anna\nAnzahl Antworten: " + jdbc.queryForObject("select count(*) from dc_answer", Integer.class)), out.getErr());
	}

	@Test
	void answerSelectors() throws Exception {
		String processor = SelectorProcessor.class.getName();
		assertEquals(0, run("process-answers", "--processor", processor, "--answer-id", "2"));
		// Only answer 1 counts as unprocessed here, because answer 2 already has a run by this
		// processor.
		assertEquals(0, run("process-answers", "--processor", processor, "--unprocessed-answers"));
		assertEquals(List.of(2, 1), answersRunBy(processor));
		// --all-answers ignores earlier runs and processes both answers, first 1 and then 2, so
		// the list grows to [2, 1, 1, 2].
		assertEquals(0, run("process-answers", "--processor", processor, "--all-answers"));
		assertEquals(List.of(2, 1, 1, 2), answersRunBy(processor));
	}

	@Test
	void unprocessedAnswersOfAFieldOrAContext() throws Exception {
		String processor = FieldOrContextProcessor.class.getName();
		assertEquals(0, run("process-answers", "--processor", processor, "--unprocessed-answers-field-id", "1"));
		assertEquals(List.of(1), answersRunBy(processor));
		assertEquals(0, run("process-answers", "--processor", processor, "--unprocessed-answers-context-id", "1"));
		assertEquals(List.of(1, 2), answersRunBy(processor));
		// Repeating the context run adds nothing, because both answers of context 1 already have a
		// run by this processor.
		assertEquals(0, run("process-answers", "--processor", processor, "--unprocessed-answers-context-id", "1"));
		assertEquals(List.of(1, 2), answersRunBy(processor));
	}

	@Test
	void auditOfInsertUpdateAndDelete() throws Exception {
		assertEquals(0, run("process-answers", "--processor", AuditedProcessor.class.getName(), "--answer-id", "1"));
		Map<String, Object> run = jdbc.queryForMap("select * from dc_answer_processor_run order by id desc limit 1");
		assertEquals(true, run.get("success"));
		List<Map<String, Object>> audit = jdbc.queryForList("select * from dc_answer_processor_audit where run_id = ? order by id", run.get("id"));
		assertEquals(List.of("INSERT", "UPDATE", "DELETE"), audit.stream().map(a -> a.get("action")).toList());
		Object row = audit.get(0).get("row");
		// Every audit row must name the same table in upper case and the same row, and carry the
		// answer's id, user and question.
		assertTrue(audit.stream().allMatch(a -> a.get("table").equals("ORGLEGAL") && a.get("row").equals(row) && a.get("answer_id").equals(1)
				&& a.get("user_id").equals(1) && a.get("question_id").equals(4)), audit.toString());
		// The update's arguments are stored as a JSON array in bind order: the new title, then the
		// id.
		assertEquals("[\"AG & Co.\"," + row + "]", audit.get(1).get("args"));
	}

	@Test
	void failingProcessorIsRolledBack() throws Exception {
		// The command still exits 0 when the processor throws; the failure shows only in the run
		// row.
		assertEquals(0, run("process-answers", "--processor", FailingProcessor.class.getName(), "--answer-id", "1"));
		assertEquals(0, jdbc.queryForObject("select count(*) from orglegal where title = 'Fehler'", Integer.class));
		Map<String, Object> run = jdbc.queryForMap("select * from dc_answer_processor_run order by id desc limit 1");
		assertEquals(false, run.get("success"));
		assertTrue(((String) run.get("exception")).contains("IllegalStateException: Processor gescheitert"));
		assertEquals(0, jdbc.queryForObject("select count(*) from dc_answer_processor_audit where run_id = ?", Integer.class, run.get("id")));
	}

	@Test
	void simpleAnswerProcessorReadsStandardInputWithoutTerminal() throws Exception {
		// insert ignore keeps this setup from failing when field 17 already exists.
		jdbc.update("insert ignore into dc_question_type_field (id, group_id, name, title) values (17, 1, 'relationshipType-Easy', 'Alternativer Name')");
		jdbc.update("insert into dc_answer_value (answer_id, field_id, value) values (2, 17, 'orglbl_is_alternative_name_easy_recognizable')");
		jdbc.update("insert into orglbl_org (org, orglbl) values (1, 3)");
		InputStream in = System.in;
		// Standard input is replaced with "y" so the processor needs no terminal; finally restores
		// the real stream for the tests that follow.
		System.setIn(new ByteArrayInputStream("y\n".getBytes()));
		try {
			assertEquals(0, run("process-answers", "--processor", SimpleAnswerProcessor.class.getName(), "--answer-id", "2"));
		} finally {
			System.setIn(in);
		}
		assertEquals(true, jdbc.queryForObject("select success from dc_answer_processor_run order by id desc limit 1", Boolean.class));
		assertEquals(1, jdbc.queryForObject("select orglbl_org_relation from orglbl_org where org = 1 and orglbl = 3", Integer.class));
	}

	@Test
	@Order(Integer.MAX_VALUE)
	void allProcessorsRunEveryStoredProcessor() throws Exception {
		run("process-answers", "--processor", LoggingAnswerProcessor.class.getName(), "--answer-id", "2");
		// The anonymous processor that posting a RelationshipType answer stores has no no-arg constructor.
		jdbc.update("insert into dc_answer_processor (className) values (?)", RelationshipType.class.getName() + "$1");
		int runs = jdbc.queryForObject("select count(*) from dc_answer_processor_run", Integer.class);
		assertEquals(0, run("process-answers", "--all-processors", "--answer-id", "2"));
		// Growth is one run per stored processor less one, because the anonymous class has no
		// no-arg constructor and gets no run, yet the whole command still exits 0.
		assertEquals(runs + jdbc.queryForObject("select count(*) from dc_answer_processor", Integer.class) - 1,
				jdbc.queryForObject("select count(*) from dc_answer_processor_run", Integer.class));
		// Run on its own, the processor that cannot be built makes the command exit 1.
		assertEquals(1, run("process-answers", "--processor", RelationshipType.class.getName() + "$1", "--answer-id", "2"));
	}
}
