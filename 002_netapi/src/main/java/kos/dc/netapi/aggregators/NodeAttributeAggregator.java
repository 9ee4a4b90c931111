package kos.dc.netapi.aggregators;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kos.dc.netapi.utils.GraphUtils;

import org.graphstream.graph.Node;
import org.graphstream.graph.implementations.MultiGraph;
import org.springframework.util.ObjectUtils;

/**
 * Aggregiert Graphen nach "Knotenattributen"
 *
 */
public class NodeAttributeAggregator extends AbstractAggregator {
	
	private String attributeName;

	/**
	 * Sets the attributenam to aggregate nodes by
	 * @param attributeName name of the attribute
	 * @return this
	 */
	public NodeAttributeAggregator setAttribute(String attributeName) {
		this.attributeName = attributeName;
		return this;

	}

	@Override
	public MultiGraph aggregate(MultiGraph source) {
		
		MultiGraph res = GraphUtils.newMultiplexGraph(source.getId() + " - aggregated");
		AggregationCtx ctx = new AggregationCtx(source, res);
		
		
		// Spalte der Wert nach den Attributen die Knoten auf
		Map<String, Set<Node>> nodesByValue = new HashMap<>();
		source.nodes().forEach(n -> {
			// Missing or empty values share the key "NULL" with nodes whose value really is
			// "NULL".
			String value = n.getAttribute(this.attributeName, String.class);
			if(ObjectUtils.isEmpty(value)) {
				value = "NULL";
			}
			nodesByValue
				.computeIfAbsent(value, k -> new HashSet<Node>())
				.add(n);
		});
		
		logger.debug("nodesByValue: {}", nodesByValue);
		
		for(Map.Entry<String, Set<Node>> e : nodesByValue.entrySet()) {
			
			// Each distinct value becomes one node with that value as id. For example, three nodes
			// with value "x" give node "x" whose "aggregator_sources" holds the three ids.
			createAggregatedNode(ctx, e.getKey(), e.getValue());
			
		}
		
		createAggregationLinks(ctx);
		
		return res;
	}

}
