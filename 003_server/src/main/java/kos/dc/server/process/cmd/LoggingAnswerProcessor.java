/*
 * Logs what an answer refers to and writes nothing back: the answer, its question and question
 * type from the context's DCRepository, the title of a question base built by the context's
 * template factory, and the stored answer values.
 */
package kos.dc.server.process.cmd;

import java.util.Collection;

import kos.dc.client.model.QuestionBase;
import kos.dc.server.process.AnswerProcessor;
import kos.dc.server.process.AnswerProcessorContext;
import kos.dc.server.service.qknow.dc.DCAnswer;
import kos.dc.server.service.qknow.dc.DCAnswerValue;
import kos.dc.server.service.qknow.dc.DCQuestion;
import kos.dc.server.service.qknow.dc.DCRepository;
import kos.dc.server.service.qknow.dc.DCType;

public class LoggingAnswerProcessor extends AnswerProcessor {

	@Override
	public void process(AnswerProcessorContext ctx, DCAnswer answer) {
		
		logger.info("Processing " + answer);
		DCRepository rep = ctx.getDCRepository();
		
		DCQuestion q = rep.findQuestion(answer.getQuestionId());
		logger.info("Question: " + q);

		DCType type = rep.findType(q.getQuestionTypeId());
		logger.info("Question.Type: " + type);
		
		// The title comes from the base built out of the stored question, not from the question
		// record itself.
		QuestionBase qb = ctx.getQuestionTemplateFactory().createBase(q);
		logger.info("Question.title: " + qb.getTitle());
		
		Collection<DCAnswerValue> values = rep.findValues(answer);
		logger.info("Answer.values: " + values);
	}

	
}
