package kos.dc.server.service.utils;

/**
 * Generates a textarea from html.
 * 
 * A Textarea contains no type information. It's the users job to so that.
 *
 */
public class Textarea extends HTMLInput {
	
	/**
	 * @param title
	 * @param name
	 */
	public Textarea(String title, String name) {
		super(title, name);
		setTag("textarea", true);
		setType(null);
	}

}
