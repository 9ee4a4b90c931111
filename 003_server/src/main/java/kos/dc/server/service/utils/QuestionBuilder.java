/*
 * Collects a question's id, title, context, priority and groups of inputs, then assembles them
 * into a Question in build. Each addGroup call renders its elements to HTML at once and runs the
 * rendered text and titles through the current StringSubstitutor, so setStringSubstitutor must
 * come before the addGroup calls it should affect. build itself substitutes only the question
 * title.
 */
package kos.dc.server.service.utils;

import java.util.ArrayList;
import java.util.Collection;

import kos.dc.client.model.Context;
import kos.dc.client.model.Group;
import kos.dc.client.model.Input;
import kos.dc.client.model.Question;
import kos.dc.client.model.ValidatorDescriptor;

import org.apache.commons.text.StringSubstitutor;

/**
 * A helper class to make creating Questions easier.
 */
public class QuestionBuilder {
	
	private Context ctx;
	private int id;
	private String title;
	private int priority;
	private Collection<Group> groups = new ArrayList<>();
	private StringSubstitutor substitutor = new StringSubstitutor();
	
	public QuestionBuilder(Context ctx, int questionId, String title) {
		this.ctx = ctx;
		this.id = questionId;
		this.title = title;
	}
	
	public QuestionBuilder addGroup(int optionId, HTML... inputs) {
		Group o = new Group();
		o.setId(optionId);
		for(HTML i : inputs) {
			// Only HTMLInput elements carry a form name, title and validator into the Input; any
			// other HTML becomes a placeholder input named no_input with a fresh, empty
			// ValidatorDescriptor.
			if(i instanceof HTMLInput) {
				HTMLInput hi = (HTMLInput)i;
				Input input = new Input(hi.getName(),
						substitutor.replace(hi.getTitle()),
						substitutor.replace(hi.toHtml()),
						hi.getValidatorDescriptor()
						);
				o.addInput(input);
			} else {
				Input input = new Input("no_input",
						"no_title",
						substitutor.replace(i.toHtml()),
						new ValidatorDescriptor()
						);
				o.addInput(input);
			}
		}
		groups.add(o);
		return this;
	}
	
	/**
	 * Unlike the other overload, the group built for a widget gets no id set.
	 */
	public QuestionBuilder addGroup(Widget w) {
		Group o = new Group();
		groups.add(o);
		Input input = new Input("no_input",
				"no_title",
				substitutor.replace(w.toHtml()),
				new ValidatorDescriptor()
				);
		o.addInput(input);
		return this;
	}
	
	public QuestionBuilder setPriority(int priority) {
		this.priority = priority;
		return this;
	}
	
	public QuestionBuilder setStringSubstitutor(StringSubstitutor subs) {
		this.substitutor = subs;
		return this;
	}
	
	public Question build() {
		Question res = new Question();
		res.setId(id);
		res.setTitle(substitutor.replace(title));
		res.setContext(ctx);
		res.setPriority(priority);
		res.setGroups(groups);
		return res;
	}

}
