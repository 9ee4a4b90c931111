package kos.dc.server.service.utils;

/**
 * Easy way to get access to Constants in a question. This constant holds
 * any data as long it's .toString() function returns anyhting usefull.
 * 
 *
 */
public class Constant extends HTMLInput {

	/**
	 * Creates a Constant from any object that's toString() function returns
	 * anyhting usefull.
	 * 
	 * @param title
	 * @param name
	 * @param value
	 */
	public Constant(String title, String name, Object value) {
		super(title, name);
		setValue(value.toString());
		setType(Type.hidden);
	}

}
