package kos.dc.server.service.utils;

/**
 * Interface to allow a component to look like HTML.
 * 
 *
 */
public interface HTML {
	
	/**
	 * @return The response as html String to display.
	 */
	String toHtml();
	
	/**
	 * @return A name by witch this element can be identefied.
	 */
	String getName();

}
