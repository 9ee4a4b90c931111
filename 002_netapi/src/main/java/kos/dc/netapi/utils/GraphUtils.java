/*
 * Graph helpers built on GraphStream that make filtered copies of a graph, keep the nodes within a
 * set number of hops of chosen start nodes, replay a graph to a logging sink, and load a graph
 * from a classpath file. Edge filtering copies the graph by replaying its events into a new
 * multiplex graph and then drops the edges that fail the predicate. The four-argument ego filter
 * runs the edge filter first, so the hop search only follows edges that were kept. Multiplex
 * graphs use factories, so each node and edge they hold exposes its attribute map.
 */
package kos.dc.netapi.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kos.dc.netapi.sources.InputStreamReplayToSource;

import org.graphstream.graph.Edge;
import org.graphstream.graph.EdgeFactory;
import org.graphstream.graph.Graph;
import org.graphstream.graph.Node;
import org.graphstream.graph.NodeFactory;
import org.graphstream.graph.implementations.AbstractEdge;
import org.graphstream.graph.implementations.AbstractGraph;
import org.graphstream.graph.implementations.AbstractNode;
import org.graphstream.graph.implementations.Graphs;
import org.graphstream.graph.implementations.MultiGraph;
import org.graphstream.graph.implementations.MultiNode;
import org.graphstream.stream.GraphReplay;
import org.graphstream.util.VerboseSink;
import org.springframework.core.io.ClassPathResource;

public class GraphUtils {

	/**
	 * Breadth-first search from the nodes matching startNodes, one hop per pass, capped at depth.
	 * For example, on the path A-B-C-D with start A and depth 2, pass 1 finds B and pass 2 finds A
	 * and C, so A, B and C remain. Depth 0 keeps only the start nodes.
	 */
	public static Graph filterByEgo(Graph gg, Predicate<Node> startNodes, int depth) {
		List<Node> nodes = new ArrayList<Node>();
		gg.nodes().filter(startNodes).forEach(node -> nodes.add(node));

		Set<Node> result = new HashSet<Node>();
		Set<Node> neighbours = new HashSet<Node>(nodes);

		// expand one neighbourhood level per iteration until depth is reached or nothing new is found
		outer: for (int i = 0; i < depth; i++) {
			boolean newNodes = false;
			// Takes a snapshot of the current frontier because the same set is cleared and
			// refilled with the next frontier.
			Node[] current = neighbours.toArray(new Node[0]);
			neighbours.clear();
			for (Node n : current) {
				Collection<Node> neighbors = n.neighborNodes().collect(Collectors.toList());
				for (Node neighbor: neighbors) {
					if (!result.contains(neighbor)) {
						neighbours.add(neighbor);
						newNodes = result.add(neighbor) || newNodes;
					}
				}
			}

			if (!newNodes)
				break outer;

			if (neighbours.isEmpty())
				break outer;
		}

		// Start nodes are added after the loop, so they are kept even when depth is 0 or they have
		// no neighbours.
		result.addAll(nodes);
		
		// Matching is done by id because the clone holds different Node objects from gg.
		Set<String> resultNodeIds = result.stream().map(node -> node.getId()).collect(Collectors.toSet());
		
		// Nodes are removed from a clone, so the input graph is left unchanged.
		Graph res = Graphs.clone(gg);
		// Nodes are collected into a list before removal so that the graph is not changed while
		// its stream is being read.
		for (Node n: res.nodes().collect(Collectors.toList())) {
			if (!resultNodeIds.contains(n.getId())) {
				res.removeNode(n);
			}
		}

		return res;

	}

	public static Graph filterByEgo(Graph g, Predicate<Node> startNodes, Predicate<Edge> edges, int depth) {
		Graph gg = filterByEdges(g, edges);
		return filterByEgo(gg, startNodes, depth);
	}
	
	public static Graph filterByEdges(Graph g, Predicate<Edge> edges) {
		Graph gg = newMultiplexGraph(g.getId() + " - filtered");
		// The replay sends every node, edge and attribute of g to gg, which builds a copy. Nodes
		// are all kept, even those that end up with no edges.
		GraphReplay replay = new GraphReplay("");
		replay.addSink(gg);
		replay.replay(g);
		// Edges are collected first so that none are removed while the edge stream is still being
		// read.
		Collection<Edge> toBeRemoved = gg.edges().filter(edges.negate()).collect(Collectors.toList());
		toBeRemoved.forEach(e -> gg.removeEdge(e));
		return gg;
	}

	/**
	 * Sends every element of g as replay events, tagged with id, to a VerboseSink.
	 */
	public static void log(String id, Graph g) {
		GraphReplay replay = new GraphReplay(id);
		replay.addSink(new VerboseSink());
		replay.replay(g);
	}

	public static MultiGraph newMultiplexGraph(String id) {
		return new MultiplexGraph(id);
	}

	public static MultiGraph fromClasspath(String graphId, String classPathName) throws Exception {
		ClassPathResource cpr = new ClassPathResource(classPathName);
		InputStreamReplayToSource source = new InputStreamReplayToSource();
		// Spring's getFile only works when the resource resolves to a file on the file system.
		// Otherwise it throws.
		source.setFile(cpr.getFile());
		return source.replayToNewMultiGraph(graphId, null);
	}

	public static class MultiplexGraph extends MultiGraph {

		public MultiplexGraph(String id) {
			super(id);
			setNodeFactory(new NodeFactory<MultiplexNode>() {
				@Override
				public MultiplexNode newInstance(String id, Graph graph) {
					return new MultiplexNode((AbstractGraph) graph, id);
				}
			});
			setEdgeFactory(new EdgeFactory<AbstractEdge>() {
				@Override
				public AbstractEdge newInstance(String id, Node src, Node dst, boolean directed) {
					return new MultiplexEdge(id, (AbstractNode) src, (AbstractNode) dst, directed);
				}
			});
		}

		public static class MultiplexNode extends MultiNode {

			public MultiplexNode(AbstractGraph graph, String id) {
				super(graph, id);
			}

			/**
			 * Returns the node's own attribute map rather than a copy, so changes to it change the
			 * node.
			 */
			public Map<String, Object> getAttributes() {
				return this.attributes;
			}

		}

		public static class MultiplexEdge extends AbstractEdge {

			protected MultiplexEdge(String id, AbstractNode source, AbstractNode target, boolean directed) {
				super(id, source, target, directed);
			}

			public Map<String, Object> getAttributes() {
				return this.attributes;
			}

		}
	}
}
