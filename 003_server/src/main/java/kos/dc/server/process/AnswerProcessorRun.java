/*
 * Read-only view of one processor execution and its outcome.
 */
package kos.dc.server.process;

public interface AnswerProcessorRun {
	
	public boolean isSuccess();

	public long getId();

	public long getProcessorId();

}
