/*
 * Checks a submitted answer against the question it belongs to, as the base for
 * DataCollectorService implementations that supply findQuestion. For each named value it finds the
 * answer's group by id and the input by name, then applies the input's required flag and its
 * optional validator class. All errors are collected in one ValidationResult, and a general
 * message is set only when at least one error was found.
 */
package kos.dc.server.service;

import java.security.Principal;

import kos.dc.client.DataCollectorService;
import kos.dc.client.model.Answer;
import kos.dc.client.model.Answer.Values;
import kos.dc.client.model.Group;
import kos.dc.client.model.Input;
import kos.dc.client.model.Question;
import kos.dc.client.model.ValidatorDescriptor;
import kos.dc.client.model.ValidatorDescriptor.Validator;
import kos.dc.client.results.ValidationResult;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class DataCollectorServiceDefaultImpl implements DataCollectorService {

	// --- Fields
	
	protected Logger logger = LogManager.getLogger();

	// --- Functions
	
	@Override
	public ValidationResult validate(Principal p, Answer answer) {
		ValidationResult res = new ValidationResult();
		
		Question question = findQuestion(p, answer.getQuestionId());
		
		for (Values value : answer.getValues()) {
			// Optional.get throws NoSuchElementException when the group id or the value name
			// matches nothing in the question.
			Group option = question.getGroups().stream().filter(o -> o.getId() == answer.getGroupId()).findFirst().get();
			Input input = option.getInputs().stream().filter(i -> i.getName().equals(value.getName())).findFirst().get();
			ValidatorDescriptor vd = input.getValidatorDescriptor();
						
			// A value counts as empty with no entries or with exactly one empty string; for
			// example [""] is empty, but ["", ""] is not, so the validator still runs on it.
			boolean isEmpty = value.getValues().size() == 0;
			if (value.getValues().size() == 1) {
				isEmpty = value.getValues().get(0).getValue().isEmpty();
			}
			
			// required?
			if (vd.isRequired() && isEmpty) {
				res.addError(value.getName(), String.format("Das Feld \"%s (%s)\" darf nicht leer sein!", input.getTitle(), input.getName()));
			}
			
			// validator
			if (vd.getValidator() != null && !isEmpty) {
				logger.info("type: " + vd.getValidator());
				
				Validator validator;
				try {
					// A new validator is made for each value through its public no-arg
					// constructor.
					validator = vd.getValidator().getConstructor().newInstance();
				} catch (Exception e) {
					throw new RuntimeException("Konnte Validator nicht erzeugen!", e);
				}
				
				// Counts the entries the validator predicate rejects; however many fail, the field
				// gets one error.
				long nonMatchingCount = value.getValues().stream()
					.map(v -> v.getValue())
					.filter(validator.negate())
					.count();
				
				if (nonMatchingCount > 0) {
					res.addError(value.getName(), validator.getMessage(value.getName()));
				}
			}
		}
		
		if (res.getErrors().size() > 0) {
			res.setMessage("Bitte korrigieren Sie folgende Fehler.");
		}
		
		return res;
	}
	
	// --- Functions
	
	@Override
	public String getServiceImpl() {
		return this.getClass().getName();
	}
	
}
