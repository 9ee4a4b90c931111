/*
 * Runs a GraphQuery against one ReplayToSource. It replays up to the query date into a fresh
 * multigraph, passes that through the aggregator and applies each tagger in list order. It then
 * drops the nodes and edges that fail the filters and returns the result.
 */
package kos.dc.netapi;

import java.util.Set;
import java.util.stream.Collectors;

import kos.dc.netapi.sources.ReplayToSource;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.graphstream.graph.Edge;
import org.graphstream.graph.Node;
import org.graphstream.graph.implementations.MultiGraph;

public class GraphQueryEngine {
	private static Logger logger = LogManager.getLogger();

	ReplayToSource source;

	public GraphQueryEngine(ReplayToSource source) {
		this.source = source;
	}

	public MultiGraph query(GraphQuery query) throws Exception {
		logger.debug("query: {}", query);

		MultiGraph graph = source.replayToNewMultiGraph("mygraph", query.getDateTo());
		MultiGraph aggregatedGraph = query.getAggregator().aggregate(graph);
		query.getGraphTagger().forEach(gt -> gt.apply(aggregatedGraph));
		logger.debug("graph after tagging: " + aggregatedGraph);

		// node filter
		Set<Node> nodesToBeRemoved = aggregatedGraph.nodes().filter(query.getNodePredicate().negate())
				.collect(Collectors.toSet());
		// Matches are collected into a set first so the graph is not changed while its node stream
		// is open. Removing a node also drops its edges, so the edge filter below sees only the
		// edges that remain.
		nodesToBeRemoved.forEach(n -> aggregatedGraph.removeNode(n));

		// edge filter
		Set<Edge> edgesToBeRemoved = aggregatedGraph.edges().filter(query.getEdgePredicate().negate())
				.collect(Collectors.toSet());
		edgesToBeRemoved.forEach(e -> aggregatedGraph.removeEdge(e));

		return aggregatedGraph;
	}

}
