/*
 * Records one run of a processor over one answer. processorId names the processor, questionId and
 * answerId name what was processed, start and finish bound the run, and success and exception give
 * its outcome.
 */
package kos.dc.server.process.rep;

import java.util.Date;

import kos.dc.server.data.AbstractData;
import kos.dc.server.process.AnswerProcessorRun;

/**
 * Ein Lauf eines Processors über eine Antwort; exception hält den Stacktrace eines Fehlschlags.
 */
public class DCProcessorRun extends AbstractData implements AnswerProcessorRun {

	private long processorId;
	private int questionId;
	private int answerId;
	private Date start;
	private Date finish;
	private boolean success;
	/**
	 * The stack trace as text, not a Throwable; it stays null unless set.
	 */
	private String exception;

	/**
	 * getProcessorId and isSuccess implement AnswerProcessorRun; the other accessors are plain
	 * bean properties.
	 */
	@Override
	public long getProcessorId() {
		return processorId;
	}

	public void setProcessorId(long processorId) {
		this.processorId = processorId;
	}

	public int getQuestionId() {
		return questionId;
	}

	public void setQuestionId(int questionId) {
		this.questionId = questionId;
	}

	public int getAnswerId() {
		return answerId;
	}

	public void setAnswerId(int answerId) {
		this.answerId = answerId;
	}

	public Date getStart() {
		return start;
	}

	public void setStart(Date start) {
		this.start = start;
	}

	public Date getFinish() {
		return finish;
	}

	public void setFinish(Date finish) {
		this.finish = finish;
	}

	@Override
	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public String getException() {
		return exception;
	}

	public void setException(String exception) {
		this.exception = exception;
	}
}
