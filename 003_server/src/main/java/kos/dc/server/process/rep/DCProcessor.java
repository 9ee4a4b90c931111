/*
 * A stored record holding only a processor class name, plus the inherited id and creation date.
 */
package kos.dc.server.process.rep;

import kos.dc.server.data.AbstractData;

/**
 * Ein AnswerProcessor, gespeichert unter seinem Klassennamen.
 */
public class DCProcessor extends AbstractData {

	private String className;

	public String getClassName() {
		return className;
	}

	public void setClassName(String className) {
		this.className = className;
	}
}
