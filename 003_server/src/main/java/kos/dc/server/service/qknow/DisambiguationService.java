/*
 * Looks up organizations, organization labels and label relations through three repositories, and
 * links them with plain SQL through JdbcTemplate. Because the class is @Transactional, each public
 * method runs in a transaction, so the lookup, save and two inserts in newDependentOrganization
 * commit or roll back together.
 */
package kos.dc.server.service.qknow;

import kos.dc.server.service.qknow.data.Org;
import kos.dc.server.service.qknow.data.OrgLbl;
import kos.dc.server.service.qknow.data.OrgLblRelation;
import kos.dc.server.service.qknow.data.OrgLblRelationRepository;
import kos.dc.server.service.qknow.data.OrgLblRepository;
import kos.dc.server.service.qknow.data.OrgRepository;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Profile("qknow")
@Transactional
public class DisambiguationService {
	
    private Logger logger = LogManager.getLogger();
    
    @Autowired
    JdbcTemplate jdbcTemplate;
    
    @Autowired
    OrgRepository orgRep;
    
    @Autowired
    OrgLblRepository lblRep;
    
    @Autowired
    OrgLblRelationRepository lblrelRep;
    
    public OrgLbl findOrgLbl(long id) {
		return lblRep.findById(id);
	}
    
	public OrgLbl findOrgLbl(String title) {
		return lblRep.findByTitle(title);
	}
	
	public OrgLblRelation findOrgLblRelation(String title) {
		return lblrelRep.findByTitle(title);
	}
	
	public Org findOrg(int id) {
		return orgRep.findById(id);
	}
	
	/**
	 * An existing org whose title equals orgShortTitle is reused; otherwise a temporary one is
	 * created and saved before the link inserts read child.getId(). A null relationTypeId throws a
	 * NullPointerException when it is unboxed for addOrgRelation.
	 */
	public Org newDependentOrganization(Org master, OrgLbl lbl, String orgShortTitle, String orgTitle, Integer relationTypeId) {
		Org child = orgRep.findByTitle(orgShortTitle);
		if (child == null) {
    		child = new Org();
    		child.setTitle(orgShortTitle);
    		child.setFullNameGer(orgTitle);
    		child.setTemporary(true);
    		orgRep.save(child);
    	} 
		addOrgLbl(child, lbl);
		addOrgRelation(child, master, relationTypeId);
		return child;
	}

	/**
	 * "insert ignore" skips a row that would break a unique key instead of failing, so linking an
	 * org to a label it already has leaves the table unchanged.
	 */
	public void addOrgLbl(Org o, OrgLbl lbl) {
		jdbcTemplate.update("insert ignore into orglbl_org (org, orglbl) values (?, ?)", 
				new Object[] {o.getId(), lbl.getId()});
	}
	
	/**
	 * Stores the link from child to master. Unlike addOrgLbl, this is a plain insert, so a row the
	 * table rejects raises an exception and rolls back the transaction.
	 */
	public void addOrgRelation(Org child, Org master, int relationtype) {
		jdbcTemplate.update("insert into org_relation (org_from, org_to, relationtype) values (?, ?, ?)", 
				new Object[] {child.getId(), master.getId(), relationtype});
	}
	
	/**
	 * Changes only an existing org-label row and stamps its change date; if the pair was never
	 * linked, no row is updated and no error is raised.
	 */
	public void updateOrgLblRelation(Org o, OrgLbl lbl, OrgLblRelation rel) {
		jdbcTemplate.update("update orglbl_org set orglbl_org_relation=?, changedate=now() where org=? and orglbl=?",
				new Object[] {rel.getId(), o.getId(), lbl.getId()});
	}

  

}
