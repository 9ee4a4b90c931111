package kos.dc.netapi.sources;

import java.util.Date;
import java.util.Map;

import kos.dc.netapi.utils.GraphUtils;

import org.graphstream.graph.implementations.MultiGraph;
import org.graphstream.stream.PipeBase;

/**
 * Basis der Graph-Quellen: spielt ihre Ereignisse bis zu einem Zeitpunkt ab. Sie ist zugleich
 * Sink, damit empfangene Ereignisse an ihre Sinks weitergehen.
 */
public abstract class ReplayToSource extends PipeBase {

	private Map<String, Object> args;

	/**
	 * Setzt die Argumente der Anfrage (darf null sein)
	 */
	public void setArgs(Map<String, Object> args) {
		this.args = args;
	}

	/**
	 * @return das Argument mit dem gegebenen Namen oder den Default, wenn es fehlt
	 */
	@SuppressWarnings("unchecked")
	public <T> T getArg(String name, T defaultValue) {
		Object value = args == null ? null : args.get(name);
		return value == null ? defaultValue : (T) value;
	}

	/**
	 * Sendet alle Ereignisse bis einschließlich date an die Sinks.
	 */
	public abstract void replayTo(Date date) throws Exception;

	/**
	 * Spielt die Ereignisse bis date in einen neuen Multiplex-Graphen ab.
	 */
	public MultiGraph replayToNewMultiGraph(String id, Date date) throws Exception {
		MultiGraph graph = GraphUtils.newMultiplexGraph(id);
		addSink(graph);
		try {
			replayTo(date);
		} finally {
			removeSink(graph);
		}
		return graph;
	}
}
