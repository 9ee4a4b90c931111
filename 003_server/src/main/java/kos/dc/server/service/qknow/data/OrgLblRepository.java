/*
 * Stores OrgLbl rows in orglbl. TitledRepository binds :title and :creationDate from the bean's
 * getters and adds the lookups by id and by title.
 */
package kos.dc.server.service.qknow.data;

import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Repository;

/**
 * Die Labels der Organisationen (orglbl).
 */
@Repository
@Profile("qknow")
public class OrgLblRepository extends TitledRepository<OrgLbl> {

	public OrgLblRepository() {
		super("orglbl", OrgLbl.class);
	}

	@Override
	protected String getInsert() {
		return "insert into orglbl (title, creation_date) values (:title, :creationDate)";
	}

	@Override
	protected String getUpdate() {
		// The :id in the where clause is bound from getId of the same bean.
		return "update orglbl set title = :title, creation_date = :creationDate where id = :id";
	}
}
