/*
 * Renders a select2 element with an end tag and no type attribute, carrying its data source as
 * data attributes. The inherited toHtml calls beforeToString to fill those data attributes and
 * afterAttributeMapBuild to add multiple, and this class wraps the result in a div alongside a
 * hidden input of the same name.
 */
package kos.dc.server.service.utils;

import java.util.HashMap;
import java.util.Map;

import kos.dc.server.auth.Authorization;

public class Select2 extends HTMLInput {
	
	private String storeName;
	private boolean multiple = false;
	private Map<String, String> params;
	
	/**
	 * @param title
	 * @param name
	 */
	public Select2(String title, String name) {
		super(title, name);
		this.params = new HashMap<>();
		setTag("select2", true);
		setType(null);
	}
	
	public Select2 setMultiple(boolean multiple) {
		this.multiple = multiple;
		return this;
	}
	
	public Select2 setStore(String storeName) {
		this.storeName = storeName;
		return this;
	}
	
	/**
	 * A null value throws NullPointerException from toString.
	 */
	public Select2 addStoreParam(String name, Integer value) {
		return addStoreParam(name, value.toString());
	}
	
	public Select2 addStoreParam(String name, String value) {
		this.params.put(name, value);
		return this;
	}
	
	/* (non-Javadoc)
	 * @see kos.dc.server.service.utils.HTMLInput#beforeToString()
	 */
	@Override
	protected void beforeToString() {
		dataAtts.put("store", this.storeName);
		// The token is read on every render rather than at construction.
		dataAtts.put("url", "/datastore?token=" + Authorization.getCurrentToken());
		for(String param : this.params.keySet()) {
			// Each store parameter becomes a data-store- attribute; entries stay in dataAtts
			// across renders, so calling toHtml again overwrites them rather than removing them.
			dataAtts.put("store-" + param, this.params.get(param).toString());
		}
	}
	
	@Override
	protected void afterAttributeMapBuild(Map<String, Object> atts) {
		super.afterAttributeMapBuild(atts);
		if(multiple) {
			atts.put("multiple", "multiple");
		}
	}
	
	/* (non-Javadoc)
	 * @see kos.dc.server.service.utils.HTMLInput#toHtml()
	 */
	@Override
	public String toHtml() {
		// the hidden input is so we would get a value even if the select2 is empty.
		String res = super.toHtml();
		return "<div class='Select2'>"
				+ "<input name='" + this.getName() + "' value='checkbox_dummy' type='hidden'>"
				+ res
				+ "</div>";
	}
	
	

}
