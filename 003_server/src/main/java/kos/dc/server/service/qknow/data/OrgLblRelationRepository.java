/*
 * TitledRepository supplies the lookups by id and by title; this class adds only the insert and
 * update SQL for orglbl_org_relation.
 */
package kos.dc.server.service.qknow.data;

import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Repository;

/**
 * Die Arten der Beziehung zwischen Label und Organisation (orglbl_org_relation).
 */
@Repository
@Profile("qknow")
public class OrgLblRelationRepository extends TitledRepository<OrgLblRelation> {

	public OrgLblRelationRepository() {
		super("orglbl_org_relation", OrgLblRelation.class);
	}

	@Override
	protected String getInsert() {
		// Unlike the org and orglbl statements, no creation_date is written, so the inherited
		// creationDate is not stored.
		return "insert into orglbl_org_relation (title) values (:title)";
	}

	@Override
	protected String getUpdate() {
		return "update orglbl_org_relation set title = :title where id = :id";
	}
}
