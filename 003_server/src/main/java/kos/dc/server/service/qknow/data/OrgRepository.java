package kos.dc.server.service.qknow.data;

import kos.dc.server.data.AbstractRepository;

import org.springframework.context.annotation.Profile;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.BeanPropertySqlParameterSource;
import org.springframework.jdbc.core.namedparam.SqlParameterSource;
import org.springframework.stereotype.Repository;

/**
 * Die Organisationen (org).
 */
@Repository
@Profile("qknow")
public class OrgRepository extends AbstractRepository<Org> {

	/**
	 * @return den Datensatz oder null, wenn es ihn nicht gibt
	 */
	@Override
	public Org findById(long id) {
		return find("select * from org where id = ?", id);
	}

	public Org findByTitle(String title) {
		return find("select * from org where title = ? order by id limit 1", title);
	}

	@Override
	protected String getInsert() {
		return "insert into org (title, full_name_ger, temporary, creation_date) values (:title, :fullNameGer, :temporary, :creationDate)";
	}

	@Override
	protected String getUpdate() {
		return "update org set title = :title, full_name_ger = :fullNameGer, temporary = :temporary, creation_date = :creationDate where id = :id";
	}

	@Override
	protected SqlParameterSource getParameters(Org t) {
		return new BeanPropertySqlParameterSource(t);
	}

	@Override
	protected RowMapper<Org> getRowMapper() {
		return new BeanPropertyRowMapper<>(Org.class);
	}
}
