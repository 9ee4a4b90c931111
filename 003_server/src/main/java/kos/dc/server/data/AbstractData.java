package kos.dc.server.data;

import java.util.Date;

/**
 * Basis der Datensätze eines {@link AbstractRepository}: id 0 heißt noch nicht gespeichert.
 */
public abstract class AbstractData {

	private long id;
	private Date creationDate;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public Date getCreationDate() {
		return creationDate;
	}

	public void setCreationDate(Date creationDate) {
		this.creationDate = creationDate;
	}
}
