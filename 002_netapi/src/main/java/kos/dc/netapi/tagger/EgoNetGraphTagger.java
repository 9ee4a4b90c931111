package kos.dc.netapi.tagger;

import java.util.function.Predicate;
import java.util.stream.Collectors;

import kos.dc.netapi.GraphQuery;
import kos.dc.netapi.utils.GraphUtils;
import kos.dc.netapi.utils.PredicateUtils;

import org.graphstream.graph.Edge;
import org.graphstream.graph.Graph;
import org.graphstream.graph.Node;

/**
 * Erstellt ein "EgoNetzwerk" und markiert dessen Knoten im Grundgraph
 * 
 * 
 */
public class EgoNetGraphTagger implements GraphQuery.GraphTagger {

	/**
	 * Must be set before apply. Edges default to all, depth to 1, attribute to "egonet".
	 */
	private Predicate<Node> startNodes;
	private Predicate<Edge> edges = e -> true;
	private int depth = 1;
	private String attributeName = "egonet";

	/**
	 * Predicate selecting the start nodes of the egonet
	 * @param startNodes
	 * @return this
	 */
	private EgoNetGraphTagger setStartNodes(Predicate<Node> startNodes) {
		this.startNodes = startNodes;
		return this;
	}

	public EgoNetGraphTagger setStartNodes(String whereClause) {
		return this.setStartNodes(PredicateUtils.byWhereClause(whereClause));
	}

	/**
	 * Predicate selecting the edges to follow when building the egonet
	 * @param edges
	 * @return this
	 */
	private EgoNetGraphTagger setEdges(Predicate<Edge> edges) {
		this.edges = edges;
		return this;
	}

	public EgoNetGraphTagger setEdges(String whereClause) {
		return this.setEdges(PredicateUtils.byWhereClause(whereClause));
	}

	/**
	 * Depth of the egonet to tag
	 * @param depth
	 * @return this
	 */
	public EgoNetGraphTagger setDepth(int depth) {
		// A negative depth means no depth limit.
		this.depth = depth < 0 ? Integer.MAX_VALUE : depth;
		return this;
	}

	@Override
	public EgoNetGraphTagger setAttributeName(String name) {
		this.attributeName = name;
		return this;
	}

	@Override
	public void apply(Graph g) {
		
		if (startNodes == null) {
			throw new IllegalStateException("Die startNodes müssen initialisiert sein!");
		}

		Graph egoNet = GraphUtils.filterByEgo(g, startNodes, edges, depth);

		for (Node n : egoNet.nodes().collect(Collectors.toList())) {
			// Only nodes also found by id in g are tagged. The attribute is set to true and never
			// cleared, so tags from earlier runs remain.
			Node on = g.getNode(n.getId());
			if (on != null) {
				on.setAttribute(attributeName, true);
			}
		}

	}

}
