package kos.dc.server.service.qknow.data;

import kos.dc.server.data.AbstractRepository;

import org.springframework.context.annotation.Profile;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.BeanPropertySqlParameterSource;
import org.springframework.jdbc.core.namedparam.SqlParameterSource;
import org.springframework.stereotype.Repository;

/**
 * Die Labels der Organisationen (orglbl).
 */
@Repository
@Profile("qknow")
public class OrgLblRepository extends AbstractRepository<OrgLbl> {

	/**
	 * @return den Datensatz oder null, wenn es ihn nicht gibt
	 */
	@Override
	public OrgLbl findById(long id) {
		return find("select * from orglbl where id = ?", id);
	}

	public OrgLbl findByTitle(String title) {
		return find("select * from orglbl where title = ? order by id limit 1", title);
	}

	@Override
	protected String getInsert() {
		return "insert into orglbl (title, creation_date) values (:title, :creationDate)";
	}

	@Override
	protected String getUpdate() {
		return "update orglbl set title = :title, creation_date = :creationDate where id = :id";
	}

	@Override
	protected SqlParameterSource getParameters(OrgLbl t) {
		return new BeanPropertySqlParameterSource(t);
	}

	@Override
	protected RowMapper<OrgLbl> getRowMapper() {
		return new BeanPropertyRowMapper<>(OrgLbl.class);
	}
}
