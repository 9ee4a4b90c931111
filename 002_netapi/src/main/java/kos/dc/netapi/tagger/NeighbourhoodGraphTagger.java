/*
 * Tags the nodes matching the start predicate, and their direct neighbours, with a boolean
 * attribute. Start nodes also get the attribute name plus ".startNode". setStartNodes must be
 * called before apply.
 */
package kos.dc.netapi.tagger;

import java.util.Collection;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kos.dc.netapi.GraphQuery;
import kos.dc.netapi.utils.PredicateUtils;

import org.graphstream.graph.Edge;
import org.graphstream.graph.Graph;
import org.graphstream.graph.Node;

/**
 * Markiert die Startknoten und ihre direkten Nachbarn.
 *
 */
public class NeighbourhoodGraphTagger implements GraphQuery.GraphTagger {
	
	/**
	 * Null until setStartNodes is called; Stream.filter then throws a NullPointerException.
	 */
	private Predicate<Node> startNode;
	private Predicate<Edge> edgePredicate = e -> true;
	private String attribute = "neighbour";
	private boolean edgesDirected = true;
		
	/**
	 * 
	 * @param whereClause
	 * @return this
	 */
	public NeighbourhoodGraphTagger setStartNodes(String whereClause) {
		this.startNode = PredicateUtils.byWhereClause(whereClause);
		return this;
	}
	
	public NeighbourhoodGraphTagger setEdges(String whereClause) {
		this.edgePredicate = PredicateUtils.byWhereClause(whereClause);
		return this;
	}
	
	public NeighbourhoodGraphTagger setEdgesDirected(boolean directed) {
		this.edgesDirected = directed;
		return this;
	}

	@Override
	public void apply(final Graph graph) {

		final Collection<Node> nodes = graph.nodes().filter(startNode)
			.collect(Collectors.toList());
		
		// Fails before tagging anything, so the graph stays unchanged.
		if (nodes.size() == 0) {
			throw new IllegalArgumentException("The start-node could not be found!");
		}
		
		for (Node n : nodes) {
			
			n.setAttribute(attribute, true);
			// With the default name this sets "neighbour.startNode".
			n.setAttribute(attribute + ".startNode", true);
			
			// When directed, only leaving edges count: for an edge B→A with start node A, B is not
			// tagged.
			Stream<Edge> edges = edgesDirected ? n.leavingEdges() : n.edges(); 
			
			edges = edges.filter(this.edgePredicate);
			edges.forEach(e -> {
				// A self-loop yields n itself.
				Node target = e.getOpposite(n);
				target.setAttribute(attribute, true);
			});
		}
	}


	@Override
	public NeighbourhoodGraphTagger setAttributeName(String name) {
		// Renames both the neighbour attribute and its ".startNode" variant.
		this.attribute = name;
		return this;
	}

}
