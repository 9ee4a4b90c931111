/*
 * Merges every root of the edge-filtered graph with its ego net into one node. That node has the
 * root's id and attributes. Roots are nodes with no incoming edge among the filtered edges. Nodes
 * reached from no root are copied unchanged, and the edges are then rebuilt between the resulting
 * nodes.
 */
package kos.dc.netapi.aggregators;

import java.util.Collection;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kos.dc.netapi.utils.GraphUtils;
import kos.dc.netapi.utils.PredicateUtils;

import org.graphstream.graph.Edge;
import org.graphstream.graph.Graph;
import org.graphstream.graph.Node;
import org.graphstream.graph.implementations.Graphs;
import org.graphstream.graph.implementations.MultiGraph;

/**
 * Aggregiert alle "Ego"-Knoten mit den "Alteri"
 *
 */
public class EgoAggregator extends AbstractAggregator {
	
	/**
	 * By default every edge is followed.
	 */
	private Predicate<Edge> edges = e -> true;
	private int depth = 1;
	
	

	/**
	 * "Ego"-Knoten in Abhängigkeit von der Knoten-Beziehung
	 * @param edges Where-Klausel
	 * @return "this"
	 */
	public EgoAggregator setEdgePredicate(String edges) {
		this.edges = PredicateUtils.byWhereClause(edges);
		return this;
	}
	
	/**
	 * Anzahl der zu berücksichtigen Gradstufen
	 * @param depth Anzahl
	 * @return "this"
	 */
	public EgoAggregator setDepth(int depth) {
		// A negative depth means unlimited, e.g. setDepth(-1) stores Integer.MAX_VALUE.
		this.depth = depth < 0 ? Integer.MAX_VALUE : depth;
		return this;
	}

	@Override
	public MultiGraph aggregate(MultiGraph source) {
		
		Graph view = GraphUtils.filterByEdges(source, edges);
		// Calculate the roots of the resulting "view"-tree
		Collection<Node> roots = view.nodes().filter(n -> n.getInDegree() == 0).collect(Collectors.toList());
		logger.info("roots: {}", roots);
		
		MultiGraph res = GraphUtils.newMultiplexGraph(source.getId() + " - aggregated");
		AggregationCtx ctx = new AggregationCtx(source, res);
		
		Set<String> untouchedNodes = source.nodes().map(n -> n.getId()).collect(Collectors.toSet());

		roots.stream().forEach(root -> {

			Graph ego = GraphUtils.filterByEgo(view, n -> n.getId().equals(root.getId()), this.edges, this.depth);
			logger.info("Ego for " + root);
			GraphUtils.log("Ego(" + root + ")", ego);

			Collection<Node> aggregatedNodes = ego.nodes().collect(Collectors.toList());
			// A node in several ego nets ends up mapped to the last root processed, because
			// nodeAggregated overwrites.
			Node aggregationTarget = createAggregatedNode(ctx, root.getId(), aggregatedNodes);
			Graphs.copyAttributes(root, aggregationTarget);
			// Removing ego members keeps the loop below from adding them a second time.
			untouchedNodes.removeAll(aggregatedNodes.stream().map(n -> n.getId()).collect(Collectors.toSet()));

		});
		
		// The copies keep their ids, which matches the identity mapping set up by AggregationCtx.
		untouchedNodes.forEach(id -> {
			Node target = res.addNode(id);
			Graphs.copyAttributes(source.getNode(id), target);
		});
		
		// At this point all target nodes exist, so the following relinking can resolve every
		// mapped id.
		logger.info("aggregationMap: {}", ctx.getNodeAggregationMap());
		// Verbindungen herstellen
		createAggregationLinks(ctx);
		
		return res;
	}

}
