/*
 * Base class for JDBC repositories of AbstractData subclasses. Subclasses supply the insert and
 * update SQL, the named parameters for an entity and the row mapper, and this class runs them
 * through the injected Spring templates. find turns a missing row into null, and save picks insert
 * or update from the entity's id.
 */
package kos.dc.server.data;

import java.util.Date;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.core.namedparam.SqlParameterSource;
import org.springframework.jdbc.support.GeneratedKeyHolder;

public abstract class AbstractRepository<T extends AbstractData> {
	
	protected Logger logger = LogManager.getLogger(this.getClass());
	
	@Autowired
	protected JdbcTemplate jdbcTemplate;
	@Autowired
	protected NamedParameterJdbcTemplate namedJdbcTemplate;

	public abstract T findById(long id);
	
	protected final T find(String sql, Object... args) {
		try {
			// queryForObject throws EmptyResultDataAccessException when no row matches, which
			// becomes null here; more than one row still throws.
			return jdbcTemplate.queryForObject(sql, getRowMapper(), args);
		} catch (EmptyResultDataAccessException ignore) {
			return null;
		}
	}
	
	public void save(T t) {
		// An id above zero counts as already stored. Zero or a negative id is inserted, and the
		// generated key is written back, so a second save of the same object updates it.
		if(t.getId()>0) {
			namedJdbcTemplate.update(getUpdate(), getParameters(t));
		}
		else {
			GeneratedKeyHolder holder = new GeneratedKeyHolder();
			// The creation date is filled only on insert and only if the caller left it empty.
			if(t.getCreationDate()==null) {
				t.setCreationDate(new Date());
			}
			namedJdbcTemplate.update(getInsert(), getParameters(t), holder);
			t.setId(holder.getKey().longValue());
		}		
	}
	
	protected abstract String getInsert();
	protected abstract String getUpdate();
	protected abstract SqlParameterSource getParameters(T t);
	protected abstract RowMapper<T> getRowMapper();
	
	
}
