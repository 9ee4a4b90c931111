/*
 * Runs answer processors over a chosen set of answers as a picocli command, registered as a Spring
 * component only when an AnswerProcessorService bean exists. Two exclusive argument groups each
 * demand exactly one option: one picks the processors (every row of the processor table, or one
 * class by name), the other picks the answers. call() first builds all processors by reflection,
 * then for each processor works out its answer ids, loads each answer from DCRepository and hands
 * processor and answer to the service. Answers that cannot be found are logged and skipped, and
 * the command ends with exit code 0.
 */
package kos.dc.server.process.cmd;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import kos.dc.server.process.AnswerProcessor;
import kos.dc.server.process.AnswerProcessorService;
import kos.dc.server.process.rep.DCProcessorRepository;
import kos.dc.server.service.qknow.dc.DCAnswer;
import kos.dc.server.service.qknow.dc.DCRepository;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.stereotype.Component;

import picocli.CommandLine;
import picocli.CommandLine.ArgGroup;
import picocli.CommandLine.Option;

@Component
@ConditionalOnBean(AnswerProcessorService.class)
@CommandLine.Command(name = "process-answers", description = "Runs a set of AnswerProcessors.")
public class AnswerProcessorCommand implements Callable<Integer> {

	private Logger logger = LogManager.getLogger(getClass());
	
	@Autowired AnswerProcessorService service;
	@Autowired DCRepository dcRepository;
	@Autowired DCProcessorRepository processorRepository;
	
	/**
	 * Exclusive with multiplicity 1, so picocli rejects a command line that gives none or more
	 * than one of the processor options.
	 */
	@ArgGroup(exclusive=true, multiplicity="1")
	private ProcessorsOption processorsOption;
	
	static class ProcessorsOption {

		@Option(names="--all-processors", required=true, description="Uses all previously used processors.")
		boolean allProcessors;
		
		@Option(names="--processor", required=true, description="Uses the given processor (Fully qualified classname)")
		String processorClass;
		
		@Override
		public String toString() {
			return ReflectionToStringBuilder.toString(this, ToStringStyle.SHORT_PREFIX_STYLE);
		}
	}

	/**
	 * Same rule for the answer options; the int options stay 0 when not given, which initAnswerIds
	 * treats as unset.
	 */
	@ArgGroup(exclusive=true, multiplicity="1")
	private AnswersOption answersOption;
	
	static class AnswersOption {

		@Option(names="--all-answers", required=true, description="Uses all answers")
		boolean allAnswers;
		
		@Option(names="--unprocessed-answers", required=true, description="Uses all unprocessed answers.")
		boolean unprocessedAnswers;
		
		@Option(names="--answer-id", required=true, description="Uses the answer with the specified id.")
		int answerId;
		
		@Option(names="--unprocessed-answers-field-id", required=true, description="Uses all unprocessed answeres with a specific field-id. ")
		int fieldId;
		
		@Option(names="--unprocessed-answers-context-id", required=true, description="Uses all unprocessed answeres for a specific context-id. ")
		int contextId;
		
		@Override
		public String toString() {
			return ReflectionToStringBuilder.toString(this, ToStringStyle.SHORT_PREFIX_STYLE);
		}
	}
	
	@Override
	public Integer call() throws Exception {
		logger.info("processorOption: " + processorsOption);
		logger.info("answersOption: " + answersOption);
		List<AnswerProcessor> processors = initProcessors();
		logger.info("processors: " + processors);
		for (AnswerProcessor ap : processors) {
			logger.info("Starting processcor: " + ap.getClass().getSimpleName());
			// Ids are computed per processor because the unprocessed selections depend on the
			// processor class, so each processor may see a different list.
			List<Integer> answerIds = initAnswerIds(ap);
			logger.info("answerIds.size: " + answerIds.size());
			for (Integer id : answerIds) {
				// Each id is loaded separately, so an id that has no answer only skips that answer
				// and does not stop the run.
				DCAnswer answer = dcRepository.findAnswer(id);
				if (answer == null) {
					logger.warn("Could not find answer with id: " + id);
					continue;
				}
				this.service.process(ap, answer);
			}
		}
		return 0;
	}

	private List<AnswerProcessor> initProcessors() {
		List<String> classNames = new ArrayList<>();
		// Class names then come from the processor table in id order, so processors run in that
		// order.
		if (this.processorsOption.allProcessors) {
			processorRepository.findAll().forEach(p -> classNames.add(p.getClassName()));
		} else {
			classNames.add(this.processorsOption.processorClass);
		}
		
		List<AnswerProcessor> res = new ArrayList<>();
		// The class needs a public no-arg constructor. A missing class or constructor, or a class
		// that is not an AnswerProcessor, fails inside the try and is rethrown with the class
		// name. With --all-processors such a stored class (e.g. an anonymous one) is logged and
		// skipped, so the other stored processors still run.
		for (String cn : classNames) {
			try {
				@SuppressWarnings({ "unchecked", "rawtypes" })
				Class<AnswerProcessor> clazz = (Class<AnswerProcessor>) Class.forName(cn);
				AnswerProcessor processor = clazz.getConstructor().newInstance();
				res.add(processor);
			} catch (Exception e) {
				if (!this.processorsOption.allProcessors) {
					throw new RuntimeException("Konnte Objekt nicht erstellen! Class: " + cn, e);
				}
				logger.warn("Could not create processor: " + cn + " (" + e + ")");
			}
		}
		return res;
	}

	/**
	 * Checks the options in a fixed order and uses the first that is set; the id options count
	 * only when positive, so --answer-id 0 yields an empty list and the processor runs on nothing.
	 */
	private List<Integer> initAnswerIds(AnswerProcessor ap) {
		List<Integer> res = new ArrayList<>();
		
		if (this.answersOption.allAnswers) {
			res.addAll(this.dcRepository.findAnswerIds());
		} else if (this.answersOption.unprocessedAnswers) { 
			// The unprocessed lookups are keyed by the processor's class, as recorded for earlier
			// runs by the service.
			res.addAll(this.service.findUnprocessedAnswerIds(ap.getClass()));
		} else if (this.answersOption.fieldId > 0) {
			res.addAll(this.service.findUnprocessedAnswerIdsWithSpecificField(ap.getClass(), this.answersOption.fieldId));
		} else if (this.answersOption.contextId > 0) {
			res.addAll(this.service.findUnprocessedAnswerIdsWithSpecificContext(ap.getClass(), this.answersOption.contextId));
		} else if (this.answersOption.answerId > 0) {
			res.add(this.answersOption.answerId);
		}
		
		return res;
	}
	
}
