/*
 * Renders a titled list of options as checkboxes, or as radio buttons after setSingleValue, each
 * sharing the element's name and prechecked when its value was marked selected. Its toHtml
 * replaces the inherited one entirely, so the tag, type, value, description and data attributes
 * set through HTMLInput do not appear in its output; the rendered block starts with a hidden input
 * of the same name.
 */
package kos.dc.server.service.utils;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * This Component creates a select question. The {@link ValidatorDescriptor} can not
 * get used by it. {@link ValidatorDescriptor#setRequired(boolean)} work though.
 * 
 *
 */
public class SelectInput extends HTMLInput {
	
	/**
	 * Maps option value to label in insertion order, which is also the render order.
	 */
	private Map<String, String> options;
	private Set<String> selectedValues;
	private boolean multi;
	
	public SelectInput(String title, String name) {
		super(title, name);
		options = new LinkedHashMap<>();
		selectedValues = new HashSet<>();
		multi = true;
		setTag("input", true);
		setType(Type.checkbox);
	}
	
	/**
	 * Declares this as single selection which makes it a radio button.
	 * @return
	 */
	public SelectInput setSingleValue() {
		this.multi = false;
		return this;
	}
	
	public SelectInput addOption(int value, String title) {
		return addOption(String.valueOf(value), title);
	}
	
	public SelectInput addOption(int value, String title, boolean selected) {
		return addOption(String.valueOf(value), title, selected);
	}
	
	public SelectInput addOption(Ref ref, String title) {
		return addOption(ref.toString(), title, false);
	}
	
	public SelectInput addOption(Ref ref, String title, boolean selected) {
		return addOption(ref.toString(), title, selected);
	}
	
	public SelectInput addOption(String value, String title) {
		// A value already mapped to a label is rejected, so option values stay unique.
		if(options.get(value) != null) {
			throw new IllegalArgumentException("In den Optionen dieses Selects gibt es schon eine Option mit dem Wert '" + value + "'");
		}
		options.put(value, title);
		return this;
	}
	
	public SelectInput addOption(String value, String title, boolean selected) {
		// The selection is recorded before the duplicate check, so a rejected duplicate passed
		// with selected true still leaves that value checked.
		if(selected) {
			selectedValues.add(value);
		}
		return addOption(value, title);
	}
	
	public Map<String, String> getOptions() {
		return options;
	}

	@Override
	public String toHtml() {
		String htmlType = multi ? "checkbox" : "radio";
		String id = "id-" + ID_COUNTER.incrementAndGet();
		String res = "<label class='HTMLInputLabel' for='" + id + "'>" + this.getTitle() + "</label>";
		int i = 0;
		for(Map.Entry<String, String> option : options.entrySet()) {
			// Option ids extend the label id, e.g. id-7 gives id-7-0 and id-7-1 for two options.
			String lid = id + "-" + (i++);
			res += "<div class='option'>";
			res += "<input type='" + htmlType + "' id='" + lid + "' name='" + escapeAttribute(this.getName()) + "' value='" + escapeAttribute(option.getKey()) + "'" + (selectedValues.contains(option.getKey()) ? " checked" : "") + ">";
			res += "<label for='" + lid + "'>" + option.getValue() + "</label>";
			res += "</div>";
		}
		return "<div class='SelectInput'>"
				+ "<input name='" + escapeAttribute(this.getName()) + "' value='checkbox_dummy' type='hidden'>"
				+ res
				+ "</div>";
	}
	
	/**
	 * String.valueOf turns a null name into the text null.
	 */
	private static String escapeAttribute(String s) {
		return String.valueOf(s).replace("&", "&amp;")
				.replace("<", "&lt;")
				.replace(">", "&gt;")
				.replace("\"", "&quot;")
				.replace("'", "&#39;");
	}

}
