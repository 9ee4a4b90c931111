package kos.dc.server.service.qknow.data;

import kos.dc.server.data.AbstractRepository;

import org.springframework.context.annotation.Profile;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.BeanPropertySqlParameterSource;
import org.springframework.jdbc.core.namedparam.SqlParameterSource;
import org.springframework.stereotype.Repository;

/**
 * Die Arten der Beziehung zwischen Label und Organisation (orglbl_org_relation).
 */
@Repository
@Profile("qknow")
public class OrgLblRelationRepository extends AbstractRepository<OrgLblRelation> {

	/**
	 * @return den Datensatz oder null, wenn es ihn nicht gibt
	 */
	@Override
	public OrgLblRelation findById(long id) {
		return find("select * from orglbl_org_relation where id = ?", id);
	}

	public OrgLblRelation findByTitle(String title) {
		return find("select * from orglbl_org_relation where title = ? order by id limit 1", title);
	}

	@Override
	protected String getInsert() {
		return "insert into orglbl_org_relation (title) values (:title)";
	}

	@Override
	protected String getUpdate() {
		return "update orglbl_org_relation set title = :title where id = :id";
	}

	@Override
	protected SqlParameterSource getParameters(OrgLblRelation t) {
		return new BeanPropertySqlParameterSource(t);
	}

	@Override
	protected RowMapper<OrgLblRelation> getRowMapper() {
		return new BeanPropertyRowMapper<>(OrgLblRelation.class);
	}
}
