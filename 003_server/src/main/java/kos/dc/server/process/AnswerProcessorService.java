/*
 * Runs an AnswerProcessor on one answer and records the run as a row with start, finish and
 * success or stack trace. While the processor runs, the service acts as a datasource-proxy
 * listener. It collects every non-select statement the processor's thread executes, with its
 * arguments and any generated key, then writes them as audit rows tied to the answer, processor
 * and run. process saves the run first, then calls _execProcessWithAudits through the Spring proxy
 * so it runs in a transaction. That method sets the thread-local audit, runs the processor, and
 * then writes the collected events before process stores the outcome. The bean exists only when
 * module.answerprocessorservice.enabled is "true".
 */
package kos.dc.server.process;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kos.dc.server.process.rep.DCProcessor;
import kos.dc.server.process.rep.DCProcessorRepository;
import kos.dc.server.process.rep.DCProcessorRun;
import kos.dc.server.process.rep.DCProcessorRunRepository;
import kos.dc.server.service.qknow.dc.DCAnswer;
import kos.dc.server.service.qknow.dc.DCRepository;

import net.ttddyy.dsproxy.ExecutionInfo;
import net.ttddyy.dsproxy.QueryInfo;
import net.ttddyy.dsproxy.listener.MethodExecutionContext;
import net.ttddyy.dsproxy.listener.MethodExecutionListener;
import net.ttddyy.dsproxy.listener.QueryExecutionListener;
import net.ttddyy.dsproxy.proxy.ParameterSetOperation;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Lazy;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.core.namedparam.SqlParameterSource;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;

@Service
@ConditionalOnProperty(value = "module.answerprocessorservice.enabled", havingValue = "true", matchIfMissing = false)
@Lazy
public class AnswerProcessorService implements MethodExecutionListener, QueryExecutionListener {

	private Logger logger = LogManager.getLogger();

	/**
	 * Inheritable, so threads started inside process() see the same AuditTransaction and their
	 * statements are recorded too. Only _execProcessWithAudits sets and removes it.
	 */
	private ThreadLocal<AuditTransaction> processorTransactions = new InheritableThreadLocal<>();

	@Autowired
	@Lazy
	ApplicationContext ctx;

	@Autowired
	@Lazy
	JdbcTemplate jdbcTemplate;

	@Autowired
	@Lazy
	DCRepository dcRepository;
	@Autowired
	@Lazy
	DCProcessorRepository processorRepository;
	@Autowired
	@Lazy
	DCProcessorRunRepository processorRunRepository;
	@Autowired
	@Lazy
	AnswerProcessorService myself;

	/**
	 * Looked up once so beforeMethod can recognise the one-argument overload by Method equality
	 * and swap in the two-argument one.
	 */
	private static final Method PREPARE_STATEMENT;
	private static final Method PREPARE_STATEMENT_INT;
	static {
		try {
			PREPARE_STATEMENT = Connection.class.getMethod("prepareStatement", new Class[] { String.class });
			PREPARE_STATEMENT_INT = Connection.class.getMethod("prepareStatement",
					new Class[] { String.class, int.class });
		} catch (Exception x) {
			throw new RuntimeException("xxx");
		}
	}

	/**
	 * Exceptions from the processor are caught and logged, and their stack trace is stored on the
	 * run, so this method returns the run instead of throwing. Success is set only when no
	 * exception occurred. The finish date is set and the run is saved again in both cases.
	 */
	public AnswerProcessorRun process(AnswerProcessor answerProcessor, DCAnswer answer) {
		DCProcessorRun run = startRun(answerProcessor, answer);
		try {
			myself._execProcessWithAudits(run, answerProcessor, answer);
			run.setSuccess(true);
		} catch (Exception e) {
			logger.error("AnswerProcessor fehlgeschlagen!", e);
			run.setException(ExceptionUtils.getStackTrace(e));
		}
		run.setFinish(new Date());
		processorRunRepository.save(run);
		return run;
	}

	// Führt den Processor in einer Transaktion aus und schreibt anschließend die gesammelten Audit-Events
	@Transactional
	public void _execProcessWithAudits(DCProcessorRun run, AnswerProcessor answerProcessor, DCAnswer answer) {
		try {
			AuditTransaction at = new AuditTransaction(run, answer);
			processorTransactions.set(at);

			AnswerProcessorContext ctx = new AnswerProcessorContext();
			ctx.ctx = this.ctx;
			ctx.jdbcTemplate = this.jdbcTemplate;
			ctx.dcRepository = dcRepository;
			answerProcessor.process(ctx, answer);
		} finally {
			// Remove Audit
			AuditTransaction at = processorTransactions.get();
			// The thread-local is removed before writeEvents, so the audit inserts find no
			// transaction in afterQuery and are not recorded themselves. The finally block writes
			// the events even when the processor throws.
			processorTransactions.remove();
			writeEvents(at);
		}
	}

	/**
	 * The run is saved before the processor executes so it already has the id that the audit rows
	 * store as run_id.
	 */
	private DCProcessorRun startRun(AnswerProcessor answerProcessor, DCAnswer answer) {
		DCProcessor processor = findOrCreate(answerProcessor);
		DCProcessorRun run = new DCProcessorRun();
		run.setProcessorId(processor.getId());
		run.setAnswerId(answer.getId());
		run.setQuestionId(answer.getQuestionId());
		run.setStart(new Date());
		processorRunRepository.save(run);
		return run;
	}

	/**
	 * One processor row per class name; it is created the first time that class runs.
	 */
	private DCProcessor findOrCreate(AnswerProcessor answerProcessor) {
		DCProcessor res = processorRepository.find(answerProcessor.getClass());
		if (res == null) {
			res = new DCProcessor();
			res.setClassName(answerProcessor.getClass().getName());
			processorRepository.save(res);
		}
		return res;
	}

	/**
	 * Findet die IDs der Antworten, die nie durch den gegebenen Processor per
	 * process() gelaufen sind.
	 */
	public Collection<Integer> findUnprocessedAnswerIds(Class<? extends AnswerProcessor> type) {
		// Any run row counts, failed or not. Because startRun writes the row before executing,
		// answers whose run failed are not returned again.
		String sql = "select id from dc_answer where id not in (SELECT r.answer FROM dc_answer_processor_run r inner join dc_answer_processor p on r.processor = p.id where p.className = ?)";
		return jdbcTemplate.queryForList(sql, Integer.class, type.getName());
	}

	public Collection<Integer> findUnprocessedAnswerIdsWithSpecificField(Class<? extends AnswerProcessor> type,
			int fieldid) {
		// Further limited to answers that have a dc_answer_value for the given field.
		String sql = "select id from dc_answer where id not in (SELECT r.answer FROM dc_answer_processor_run r inner join dc_answer_processor p on r.processor = p.id where p.className = ?) and id in (SELECT av.answer_id FROM dc_answer_value av where field_id= ?)";
		return jdbcTemplate.queryForList(sql, Integer.class, type.getName(), fieldid);
	}

	public Collection<Integer> findUnprocessedAnswerIdsWithSpecificContext(Class<? extends AnswerProcessor> type,
			int contextid) {
		// Further limited to answers whose question belongs to the given context.
		String sql = "select id from dc_answer where id not in (SELECT r.answer FROM dc_answer_processor_run r inner join dc_answer_processor p on r.processor = p.id where p.className = ?) and id in (SELECT ans.id FROM dc_answer ans left join dc_question qu on ans.question_id=qu.id where context_id= ?)";
		return jdbcTemplate.queryForList(sql, Integer.class, type.getName(), contextid);
	}

	// AuditListener

	@Override
	public void beforeMethod(MethodExecutionContext executionContext) {
		// Applies to every prepareStatement(String) on the proxied connections, audited or not.
		if (PREPARE_STATEMENT.equals(executionContext.getMethod())) {
			// Mit RETURN_GENERATED_KEYS aufrufen, damit getGeneratedKeys in afterQuery
			// funktioniert
			Object[] orgArgs = executionContext.getMethodArgs();
			// Argument 0 is the SQL string. Method and arguments must change together so the proxy
			// calls the (String, int) overload.
			Object[] newArgs = new Object[] { orgArgs[0], Statement.RETURN_GENERATED_KEYS };
			executionContext.setMethod(PREPARE_STATEMENT_INT);
			executionContext.setMethodArgs(newArgs);
		}
	}

	@Override
	public void afterMethod(MethodExecutionContext executionContext) {
	}

	private void writeEvents(AuditTransaction audit) {
		NamedParameterJdbcTemplate insert = new NamedParameterJdbcTemplate(jdbcTemplate);
		List<SqlParameterSource> parameters = new ArrayList<>();
		// Each collected statement becomes one parameter set of a single batch insert. With no
		// events, the batch is empty.
		for (AuditEvent e : audit.events) {
			Map<String, Object> params = new HashMap<>();
			params.put("question_id", audit.answer.getQuestionId());
			params.put("user_id", audit.answer.getUserId());
			params.put("answer_id", audit.answer.getId());
			params.put("processor_id", audit.run.getProcessorId());
			params.put("run_id", audit.run.getId());
			params.put("sql", e.sql);
			try {
				ObjectMapper mapper = new ObjectMapper();
				params.put("args", mapper.writeValueAsString(e.args));
			} catch (Exception ex) {
				logger.error("Konnte SQL-Args nicht in JSON konvertieren!", ex);
				params.put("args", null);
			}

			// Sql parsen und Info rausholen mit der ID des gelöschten/geänderten Datensatz
			SQLParser.Info info = SQLParser.parse(e.sql, e.args);
			// Default = 0, Action + Table in Großschreibung
			params.put("action", info.getAction().toUpperCase());
			params.put("table", info.getTable().toUpperCase());
			params.put("row", 0);
			// The row column defaults to 0. UPDATE and DELETE take the parsed row id (-1 if the
			// pattern did not match), and INSERT takes the generated key. For example, "update t
			// set a = ? where id = ?" with args [5, 42] gives row 42.
			if (info.getAction().equalsIgnoreCase("update") || info.getAction().equalsIgnoreCase("delete")) {
				params.put("row", info.getRowId());
			} else if (e.generatedKey != null) {
				params.put("row", e.generatedKey);
			}
			parameters.add(new MapSqlParameterSource(params));
		}
		insert.batchUpdate(
				"insert into dc_answer_processor_audit (question_id, user_id, answer_id, processor_id, run_id, `action`, `table`, `row`, `sql`, `args`) values (:question_id, :user_id, :answer_id, :processor_id, :run_id, :action, :table, :row, :sql, :args);",
				parameters.toArray(new SqlParameterSource[0]));
	}

	@Override
	public void afterQuery(ExecutionInfo execInfo, List<QueryInfo> queryInfoList) {
		// Statements outside a processor run, on threads without an audit, are ignored.
		AuditTransaction auditTransaction = processorTransactions.get();
		if (auditTransaction == null) {
			return; // Keine Trackings ohne Auditbuch
		}
		// Batch statements inside a run throw, which aborts the processor.
		if (execInfo.isBatch()) {
			throw new IllegalStateException("Batches werden nicht unterstützt!");
		}
		// A non-batch execution carries one QueryInfo, and only its first parameter set is
		// recorded. Each setter operation's args hold the index at 0 and the value at 1.
		QueryInfo qi = queryInfoList.get(0);
		if (StringUtils.startsWithIgnoreCase(qi.getQuery(), "select")) {
			return; // Abfragen, die nicht verändern, interessieren nicht
		}
		AuditEvent e = new AuditEvent();
		e.sql = qi.getQuery();
		if (qi.getParametersList().size() > 0) {
			List<ParameterSetOperation> ops = qi.getParametersList().get(0);
			List<Object> args = ops.stream().map(o -> o.getArgs()[1]).collect(Collectors.toList()); // Ignoriere Index 0
			e.args = args.toArray(new Object[0]);
		}
		try {
			// Keys are only available because beforeMethod requested RETURN_GENERATED_KEYS. After
			// the first key is read, the cursor is reset so the code that ran the statement can
			// still read the keys.
			ResultSet generatedKeys = execInfo.getGeneratedKeys();
			if (generatedKeys != null) {
				if (generatedKeys.next()) {
					try {
						e.generatedKey = generatedKeys.getLong(1);
					} finally {
						// Für den normalen Durchlauf wiederherstellen
						generatedKeys.beforeFirst();
					}
				}
			}
		} catch (Exception ex) {
			throw new RuntimeException("Konnte ID aus den generatedKeys nicht auslesen!", ex);
		}

		auditTransaction.events.add(e);
	}

	@Override
	public void beforeQuery(ExecutionInfo execInfo, List<QueryInfo> queryInfoList) {
	}

	/**
	 * The audit state for one processor run: the answer and run that every audit row refers to,
	 * plus the statements collected so far.
	 */
	static class AuditTransaction {
		// synchronized, as threads started during process() add to it too
		List<AuditEvent> events = Collections.synchronizedList(new ArrayList<>());
		AnswerProcessorRun run;
		DCAnswer answer;

		AuditTransaction(AnswerProcessorRun run, DCAnswer answer) {
			this.run = run;
			this.answer = answer;
		}
	}

	/**
	 * One recorded statement; args stays null when no parameters were set.
	 */
	static class AuditEvent {
		String sql;
		Object[] args;
		Number generatedKey; // Nur bei INSERT

		@Override
		public String toString() {
			return ReflectionToStringBuilder.toString(this, ToStringStyle.SHORT_PREFIX_STYLE);
		}
	}

}
