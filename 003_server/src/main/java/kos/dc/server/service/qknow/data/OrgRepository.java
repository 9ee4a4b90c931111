/*
 * Maps Org beans to the org table. TitledRepository's BeanPropertySqlParameterSource resolves each
 * named parameter from a getter, e.g. :fullNameGer from getFullNameGer.
 */
package kos.dc.server.service.qknow.data;

import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Repository;

/**
 * Die Organisationen (org).
 */
@Repository
@Profile("qknow")
public class OrgRepository extends TitledRepository<Org> {

	public OrgRepository() {
		super("org", Org.class);
	}

	@Override
	protected String getInsert() {
		return "insert into org (title, full_name_ger, temporary, creation_date) values (:title, :fullNameGer, :temporary, :creationDate)";
	}

	@Override
	protected String getUpdate() {
		// Writes every column, creation_date included, so an update stores whatever creationDate
		// the bean holds.
		return "update org set title = :title, full_name_ger = :fullNameGer, temporary = :temporary, creation_date = :creationDate where id = :id";
	}
}
