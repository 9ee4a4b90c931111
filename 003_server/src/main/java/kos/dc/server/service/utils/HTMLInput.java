package kos.dc.server.service.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kos.dc.client.model.ValidatorDescriptor;

/**
 * A HTMLInput is able to write itself into html code.
 * @see kos.dc.client.model.Group
 */
public class HTMLInput implements HTML {
	
	public enum Type {
		text, number, url, hidden, checkbox
	}
	// gives each rendered element its own id, so that a label targets its input
	static final AtomicInteger ID_COUNTER = new AtomicInteger();
	private String tag = "input";
	private boolean hasEndTag = false;
	private Object value;
	private String name;
	private boolean multiple = false;
	private Type type;
	private ValidatorDescriptor validatorDesc;
	private String title;
	private String description = "";
	protected Map<String, String> dataAtts = new HashMap<>();
	
	/**
	 * @param title Titel des Elements
	 * @param name das Formularfeld wird unter diesem Namen gespeichert
	 */
	public HTMLInput(String title, String name) {
		this.title = title;
		this.name = name;
		validatorDesc = new ValidatorDescriptor();
	}
	
	public HTMLInput setRequired(boolean required) {
		this.validatorDesc.setRequired(required);
		return this;
	}
	
	/**
	 * @see ValidatorDescriptor.Validator
	 */
	public HTMLInput setValidator(Class<? extends ValidatorDescriptor.Validator> vp) {
		this.validatorDesc.setValidator(vp);
		return this;
	}
	
	public ValidatorDescriptor getValidatorDescriptor() {
		return validatorDesc;
	}
	
	protected void setType(Type type) {
		this.type = type;
	}
	
	protected void setTag(String tag, boolean hasEndTag) {
		this.tag = tag;
		this.hasEndTag = hasEndTag;
	}
	
	public HTMLInput setDescription(String desc) {
		this.description = desc;
		return this;
	}
	
	/**
	 * @param v will be the value shown in the form.
	 */
	public HTMLInput setValue(String v) {
		this.value = v;
		return this;
	}
	
	/**
	 * @param v will be the value shown in the form as "checked" or not.
	 */
	public HTMLInput setValue(Boolean v) {
		this.value = v;
		return this;
	}

	/* (non-Javadoc)
	 * @see kos.dc.server.service.utils.HTML#getName()
	 */
	@Override
	public String getName() {
		return name;
	}
	
	/**
	 * @return The titel of the element
	 */
	public String getTitle() {
		return this.title;
	}
	
	private String getCSSClasses() {
		List<Class> superClasses = new ArrayList<>();
		Class current = this.getClass();
		do {
			superClasses.add(current);
		} while ((current = current.getSuperclass()) != null);
		superClasses.remove(superClasses.size() - 1); // remove object
		Collections.reverse(superClasses); // base class first
		return superClasses.stream()
			.map(c -> "DC-" + c.getSimpleName())
			.collect(Collectors.joining(" "));
	}
	
	// allows subclasses to process private variables bevore building string
	protected void beforeToString() {
		
	}
	
	protected void afterAttributeMapBuild(Map<String, Object> atts) {
		
	}
	
	/* (non-Javadoc)
	 * @see kos.dc.server.service.utils.HTML#toHtml()
	 */
	@Override
	public String toHtml() {
		beforeToString();
		String id = "id-" + ID_COUNTER.incrementAndGet();
		String res = "<label class='HTMLInputLabel' for='" + id + "'>" + title + "</label>";
		res += "<" + tag + " ";
		Map<String, Object> atts = new LinkedHashMap<>();
		atts.put("name", name);
		atts.put("type", type);
		// a textarea shows its value as content, a Boolean is shown as "checked" or not
		atts.put("value", value instanceof Boolean || "textarea".equals(tag) ? null : value);
		atts.put("checked", Boolean.TRUE.equals(value) ? "checked" : null);
		atts.put("class", getCSSClasses());
		atts.put("id", id);
		
		afterAttributeMapBuild(atts); // allows attributes to be added
		
		res += atts.entrySet().stream()
			.filter(e -> e.getValue() != null)
			.map(e -> e.getKey() + "='" + escapeAttribute(String.valueOf(e.getValue())) + "'")
			.collect(Collectors.joining(" "));
		res += " ";
		res += dataAtts.entrySet().stream()
				.map(e -> "data-" + e.getKey() + "='" + escapeAttribute(String.valueOf(e.getValue())) + "'")
				.collect(Collectors.joining(" "));
		res += ">";
		if(hasEndTag) {
			res += ("textarea".equals(tag) && value != null ? escapeAttribute(String.valueOf(value)) : "") + "</" + tag + ">";
		}
		if(!description.isEmpty()) {
			res += "<div class='description'>" + description + "</div>";
		}
		return res;
	}
	
	private static String escapeAttribute(String s) {
		return s.replace("&", "&amp;")
				.replace("<", "&lt;")
				.replace(">", "&gt;")
				.replace("\"", "&quot;")
				.replace("'", "&#39;");
	}
	
	
}
