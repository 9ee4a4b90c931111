/*
 * Renders single form elements and checks how their preset values appear in the HTML.
 */
package kos.dc.server.service.utils;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * Preset values of the form elements in the rendered HTML.
 */
class HTMLInputTest {

	@Test
	void selectedOptionsAreChecked() {
		String html = new SelectInput("Fachrichtung", "fach").addOption("bwl", "BWL", true).addOption("maths", "Mathe", false).toHtml();
		assertTrue(html.contains("value='bwl' checked>") && html.contains("value='maths'>"), html);
	}

	@Test
	void textareaShowsItsValueAsContent() {
		String html = new Textarea("Kommentar", "comment").setValue("a < b").toHtml();
		// The textarea shows its value HTML-escaped as content, not as a value attribute.
		assertTrue(html.contains(">a &lt; b</textarea>") && !html.contains("value="), html);
	}
}
