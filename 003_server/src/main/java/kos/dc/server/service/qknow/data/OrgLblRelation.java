package kos.dc.server.service.qknow.data;

import kos.dc.server.data.AbstractData;

/**
 * Art der Beziehung zwischen Label und Organisation (orglbl_org_relation).
 */
public class OrgLblRelation extends AbstractData {

	private String title;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}
}
