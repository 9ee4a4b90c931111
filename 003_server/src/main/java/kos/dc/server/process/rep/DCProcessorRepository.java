/*
 * Stores the answer processors known to the system as rows of dc_answer_processor, each an id and
 * a fully qualified class name. The lookups run through the inherited jdbcTemplate, and the insert
 * and update statements, their named parameters and the row mapper are handed to
 * AbstractRepository.
 */
package kos.dc.server.process.rep;

import java.util.List;

import kos.dc.server.data.AbstractRepository;
import kos.dc.server.process.AnswerProcessor;
import kos.dc.server.process.AnswerProcessorService;

import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.SqlParameterSource;
import org.springframework.stereotype.Repository;

@Repository
@ConditionalOnBean(AnswerProcessorService.class)
public class DCProcessorRepository extends AbstractRepository<DCProcessor> {

	/**
	 * Matches on the class's fully qualified name, the same form AnswerProcessorCommand loads with
	 * Class.forName; a missing row is caught and gives null.
	 */
	public DCProcessor find(Class<? extends AnswerProcessor> type) {
		DCProcessor res = null;
		try {
			res = jdbcTemplate.queryForObject("select * from dc_answer_processor where className = ?",
					getRowMapper(), type.getName());
		} catch (EmptyResultDataAccessException e) {
			// ignore
		}
		return res;
	}

	/**
	 * Ordered by id, which fixes the order in which --all-processors runs the processors.
	 */
	public List<DCProcessor> findAll() {
		return jdbcTemplate.query("select * from dc_answer_processor order by id", getRowMapper());
	}

	@Override
	public DCProcessor findById(long id) {
		// Unlike find, a missing id is not caught here, so queryForObject's
		// EmptyResultDataAccessException reaches the caller.
		return jdbcTemplate.queryForObject("select * from dc_answer_processor where id = ?",
				getRowMapper(), id);
	}
	
	@Override
	protected String getInsert() {
		return "insert into dc_answer_processor (className) values (:className)";
	}

	@Override
	protected String getUpdate() {
		return "update dc_answer_processor set className = :className where id = :id";
	}

	@Override
	protected SqlParameterSource getParameters(DCProcessor t) {
		MapSqlParameterSource res = new MapSqlParameterSource();
		// The id is bound for both statements; the insert simply does not use it.
		res.addValue("id", t.getId());
		res.addValue("className", t.getClassName());
		return res;
	}

	@Override
	protected RowMapper<DCProcessor> getRowMapper() {
		return (rs, rowNum) -> {
			DCProcessor p = new DCProcessor();
			p.setId(rs.getInt("id"));
			p.setClassName(rs.getString("className"));
			return p;
		};
	}

}
