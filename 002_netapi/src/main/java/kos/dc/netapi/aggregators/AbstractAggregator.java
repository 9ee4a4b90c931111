/*
 * Collapses a source graph into a target graph and then rebuilds the edges between the collapsed
 * nodes. AggregationCtx keeps both graphs and a map from each source node id to the target node id
 * it ends up in. Subclasses first create all target nodes, using createAggregatedNode for groups.
 * They call createAggregationLinks last, because an edge whose mapped ends are missing from the
 * target is skipped.
 */
package kos.dc.netapi.aggregators;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kos.dc.netapi.GraphQuery;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.graphstream.graph.Edge;
import org.graphstream.graph.Graph;
import org.graphstream.graph.Node;
import org.graphstream.graph.implementations.MultiNode;

/**
 * Basisklasse für neue Aggregatoren
 *
 */
abstract class AbstractAggregator implements GraphQuery.Aggregator {

	protected Logger logger = LogManager.getLogger();

	/**
	 * Kontext für die Reduktionsarbeiten
	 * 
	 */
	class AggregationCtx {
		private Graph source;
		private Graph target;
		/**
		 * Starts as an identity mapping, so a node that is never grouped still maps to its own id
		 * and needs a target node with that id.
		 */
		private Map<String, String> aggregationMap = new HashMap<>();

		AggregationCtx(Graph source, Graph target) {
			this.source = source;
			this.target = target;
			
			// Zunächst wird jeder Knoten auf sich selbst abgebildet
			source.nodes().forEach(n -> nodeAggregated(n.getId(), n.getId()));
		}

		public Graph getTargetGraph() {
			return this.target;
		}

		public Graph getSourceGraph() {
			return source;
		}

		public void nodeAggregated(String sourceNodeId, String targetNodeId) {
			this.aggregationMap.put(sourceNodeId, targetNodeId);
		}

		/**
		 * Read-only view; entries change only through nodeAggregated.
		 */
		public Map<String, String> getNodeAggregationMap() {
			return Collections.unmodifiableMap(aggregationMap);
		}
	}

	/**
	 * Stores the source ids as a String array under SOURCES and repoints every source node to the
	 * new node, overwriting any earlier mapping.
	 */
	protected Node createAggregatedNode(AggregationCtx ctx, String newNodeId, Collection<Node> sources) {
		Node res = ctx.getTargetGraph().addNode(newNodeId);
		res.setAttribute(SOURCES, sources.stream().map(n -> n.getId()).collect(Collectors.toList()).toArray(new String[] {}));
		sources.forEach(n -> ctx.nodeAggregated(n.getId(), res.getId()));
		return res;
	}
	
	protected void createAggregationLinks(AggregationCtx ctx) {

		ctx.getSourceGraph().edges().forEach(e -> {

			String sourceId = e.getSourceNode().getId(), targetId = e.getTargetNode().getId();
			Graph res = ctx.getTargetGraph();
			Map<String, String> aggregationMap = ctx.getNodeAggregationMap();

			// The cast assumes the target graph creates MultiNode instances.
			MultiNode resSource = (MultiNode) res.getNode(aggregationMap.get(sourceId)),
					resTarget = (MultiNode) res.getNode(aggregationMap.get(targetId));

			// TODO: NullException verhindern... ???
			// TODO: Weitere Verifikationen...
			if (resSource == null || resTarget == null) {
				// Edges whose ends have no target node are logged and dropped.
				logger.info("Nicht aggregiert. resSource: " + sourceId);
				logger.info("Nicht aggregiert. resTarget: " + targetId);
				return;
			}
			// Edges inside one group are dropped: with A and B both mapped to X, the edge A→B
			// would become the loop X→X.
			if (resSource.getId().equals(resTarget.getId())) {
				return;
			}
			
			// Only one edge between a given type of relationship
			Edge targetEdge = resSource.getEdgeSetBetween(resTarget).stream()
			
				.filter(ee -> Objects.equals(e.getAttribute("type"), ee.getAttribute("type")))
				.findFirst().orElse(null);

			// Source edges between the same pair of target nodes merge by "type". If A→C and B→C
			// are both "knows" and A and B map to X, only the first creates X→C. Edges without a
			// type match each other.
			if (targetEdge == null) {
				// The new edge reuses the first source edge's id, and only its "type" is copied.
				final Edge newEdge = res.addEdge(e.getId(), aggregationMap.get(sourceId), aggregationMap.get(targetId),
						e.isDirected());
				// TODO Übertragung Attribute...
				String type = e.getAttribute("type", String.class);
				if (type != null) {
					newEdge.setAttribute("type", type);
				}
			}

		});

	}


}
