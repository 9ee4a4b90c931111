package kos.dc.server.service.utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * A Widget is a way to start and bound html.
 * A widget has a .name property this allows some useful css.
 */
public class Widget implements HTML {
	
	public static final String TYPE_INFO = "info";
	public static final String TYPE_WARNING = "warning";
	
	private String name;
	private String content = "";
	private List<Widget> children = new ArrayList<>();
	private String title;

	/**
	 * The name is for the css class name.
	 */
	public Widget(String name) {
		this.name = name;
	}
	
	public Widget setTitle(String title) {
		this.title = title;
		return this;
	}
	
	/**
	 * Add custom html code to the widget.
	 */
	public Widget add(String htmlCode) {
		content += htmlCode;
		return this;
	}
	
	/**
	 * Add an other widget. Children have order and are wrapped from their parent
	 * when it's turned to html.
	 */
	public Widget add(Widget w) {
		this.children.add(w);
		return this;
	}
	
	public Widget addParagraph(String text) {
		content += "<p>" + text + "</p>";
		return this;
	}

	/* (non-Javadoc)
	 * @see kos.dc.server.service.utils.HTML#getName()
	 */
	@Override
	public String getName() {
		return name;
	}

	/* (non-Javadoc)
	 * @see kos.dc.server.service.utils.HTML#toHtml()
	 */
	@Override
	public String toHtml() {
		return getHtml(this, 0);
	}
	
	private String getHtml(Widget w, int level) {
		List<String> classes = new ArrayList<>();
		classes.add("DC-Widget");
		classes.add("DC-Widget-Level-" + level);
		classes.add("DC-Widget-" + w.name);
		classes.add("mb-3");
		String cssClasses = String.join(" ", classes.toArray(new String[0]));
		String res = "<div class='" + cssClasses + "'>";
		if(StringUtils.isNotEmpty(title)) {
			res += "<h2>" + this.title + "</h2>";
		}
		res += this.content;
		for(Widget c : w.children) {
			res += c.getHtml(c, level + 1);
		}
		res += "</div>";
		return res;
	}

}
