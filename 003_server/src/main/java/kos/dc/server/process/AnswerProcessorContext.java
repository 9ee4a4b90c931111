/*
 * Carries the JDBC template, DC repository and Spring application context into one
 * AnswerProcessor.process() call. The package-private constructor and fields are filled by
 * AnswerProcessorService right before each call.
 */
package kos.dc.server.process;

import kos.dc.server.service.qknow.dc.DCRepository;
import kos.dc.server.service.qknow.dc.QuestionTemplateFactory;

import org.springframework.context.ApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Context, in dem die process()-Methode des AnswerProcessors ausgeführt wird.
 */
public final class AnswerProcessorContext {

	JdbcTemplate jdbcTemplate;
	DCRepository dcRepository;

	ApplicationContext ctx;

	AnswerProcessorContext() {
	}

	public JdbcTemplate getJdbcTemplate() {
		return jdbcTemplate;
	}

	public DCRepository getDCRepository() {
		return dcRepository;
	}

	public QuestionTemplateFactory getQuestionTemplateFactory() {
		return ctx.getBean(QuestionTemplateFactory.class);
	}

	/**
	 * Unchecked cast: a bean of another type only fails as ClassCastException where the caller
	 * assigns the result.
	 */
	public <T> T getBean(String name) {
		return (T) ctx.getBean(name);
	}

	public <T> T getBean(Class<T> type) {
		return ctx.getBean(type);
	}

}
