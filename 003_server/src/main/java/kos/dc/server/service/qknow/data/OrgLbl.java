package kos.dc.server.service.qknow.data;

import kos.dc.server.data.AbstractData;

/**
 * Ein Name (Label), unter dem eine Organisation vorkommt (orglbl).
 */
public class OrgLbl extends AbstractData {

	private String title;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}
}
