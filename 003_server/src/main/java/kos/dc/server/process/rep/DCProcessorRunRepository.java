/*
 * Records processor runs in dc_answer_processor_run: which processor handled which question and
 * answer, when it started and finished, whether it succeeded and any exception text. It can only
 * write: findById and the row mapper throw UnsupportedOperationException, so nothing read through
 * the base class works for these rows.
 */
package kos.dc.server.process.rep;

import kos.dc.server.data.AbstractRepository;
import kos.dc.server.process.AnswerProcessorService;

import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.BeanPropertySqlParameterSource;
import org.springframework.jdbc.core.namedparam.SqlParameterSource;
import org.springframework.stereotype.Repository;

@Repository
@ConditionalOnBean(AnswerProcessorService.class)
public class DCProcessorRunRepository extends AbstractRepository<DCProcessorRun> {

	@Override
	public DCProcessorRun findById(long id) {
		throw new UnsupportedOperationException("not implemented");
	}

	@Override
	protected String getInsert() {
		return "insert into dc_answer_processor_run (processor, question, answer, start, finish, success, exception)  values (:processorId, :questionId, :answerId, :start, :finish, :success, :exception)";
	}

	@Override
	protected String getUpdate() {
		return "update dc_answer_processor_run set processor = :processorId, question = :questionId, answer = :answerId, start = :start, finish = :finish, success = :success, exception = :exception where id = :id;";
	}

	@Override
	protected SqlParameterSource getParameters(DCProcessorRun r) {
		// Each named placeholder such as :processorId or :exception is read from the
		// DCProcessorRun getter of the same name, so renaming a property breaks both statements.
		return new BeanPropertySqlParameterSource(r);
	}

	@Override
	protected RowMapper<DCProcessorRun> getRowMapper() {
		throw new UnsupportedOperationException("not implemented");
	}

}
