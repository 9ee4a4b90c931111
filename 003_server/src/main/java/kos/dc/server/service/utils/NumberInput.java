package kos.dc.server.service.utils;

/**
 * Simplifies the generation of inputs
 * from type number
 * 
 *
 */
public class NumberInput extends HTMLInput {
	
	/**
	 * 
	 * @param title
	 * @param name
	 */
	public NumberInput(String title, String name) {
		super(title, name);
		setType(Type.number);
	}
	
}
