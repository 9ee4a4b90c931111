package kos.dc.server.service.qknow.data;

import kos.dc.server.data.AbstractData;
import kos.dc.server.data.AbstractRepository;

import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.BeanPropertySqlParameterSource;
import org.springframework.jdbc.core.namedparam.SqlParameterSource;

/**
 * Basis für Tabellen mit Titel: liest die Datensätze nach id und Titel, die Spalten heißen wie die
 * Properties (title, full_name_ger für fullNameGer).
 */
public abstract class TitledRepository<T extends AbstractData> extends AbstractRepository<T> {

	private final String table;
	private final Class<T> type;

	protected TitledRepository(String table, Class<T> type) {
		this.table = table;
		this.type = type;
	}

	/**
	 * @return den Datensatz oder null, wenn es ihn nicht gibt
	 */
	@Override
	public T findById(long id) {
		return find("select * from " + table + " where id = ?", id);
	}

	public T findByTitle(String title) {
		return find("select * from " + table + " where title = ? order by id limit 1", title);
	}

	@Override
	protected SqlParameterSource getParameters(T t) {
		return new BeanPropertySqlParameterSource(t);
	}

	@Override
	protected RowMapper<T> getRowMapper() {
		return new BeanPropertyRowMapper<>(type);
	}
}
