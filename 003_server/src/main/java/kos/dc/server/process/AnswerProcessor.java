package kos.dc.server.process;

import kos.dc.server.service.qknow.dc.DCAnswer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Processors are stored by class name, so renaming a subclass makes every answer look unprocessed
 * for it.
 */
public abstract class AnswerProcessor {

	protected Logger logger = LogManager.getLogger(this.getClass());
	
	/**
	 * Verarbeitet die Antwort von dem für den Processor gedachten Frage-Typus 
	 * 
	 * @param answer
	 */
	public abstract void process(AnswerProcessorContext ctx, DCAnswer answer);
	
}
