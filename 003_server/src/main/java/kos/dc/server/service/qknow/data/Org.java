/*
 * The organisation record that OrgRepository maps. title, fullNameGer and temporary match the
 * columns title, full_name_ger and temporary, and id and creation date come from AbstractData.
 */
package kos.dc.server.service.qknow.data;

import kos.dc.server.data.AbstractData;

/**
 * Eine Organisation (org); temporary markiert im DataCollector angelegte Organisationen.
 */
public class Org extends AbstractData {

	private String title;
	private String fullNameGer;
	/**
	 * Defaults to false, so an Org built without setTemporary is written as not temporary.
	 */
	private boolean temporary;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getFullNameGer() {
		return fullNameGer;
	}

	public void setFullNameGer(String fullNameGer) {
		this.fullNameGer = fullNameGer;
	}

	public boolean isTemporary() {
		return temporary;
	}

	public void setTemporary(boolean temporary) {
		this.temporary = temporary;
	}
}
