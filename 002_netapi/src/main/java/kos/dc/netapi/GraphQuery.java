/*
 * Holds the settings of one graph query: a cut-off date, an aggregator, an ordered list of
 * taggers, and node and edge filters. Instances are made only through the nested Builder, whose
 * build copies its fields across. GraphQueryEngine.query then reads them through the
 * package-private getters: it replays up to the date, aggregates, tags and finally filters.
 */
package kos.dc.netapi;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.Predicate;

import kos.dc.netapi.utils.PredicateUtils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.graphstream.graph.Edge;
import org.graphstream.graph.Graph;
import org.graphstream.graph.Node;
import org.graphstream.graph.implementations.MultiGraph;
import org.springframework.core.style.ToStringCreator;

public class GraphQuery {
	private static Logger logger = LogManager.getLogger();

	private Date toDate;
	private Aggregator aggregator;
	private List<GraphTagger> graphTagger = new ArrayList<>();
	private Predicate<Node> nodePredicate;
	private Predicate<Edge> edgePredicate;
	
	Date getDateTo() {
		return toDate;
	}
	
	Aggregator getAggregator() {
		return aggregator;
	}
	
	List<GraphTagger> getGraphTagger() {
		return graphTagger;
	}
	
	Predicate<Node> getNodePredicate() {
		return nodePredicate;
	}
	Predicate<Edge> getEdgePredicate() {
		return edgePredicate;
	}

	@Override
	public String toString() {
		return new ToStringCreator(this)
			.append("toDate", toDate)
			.append("aggregator", aggregator)
			.append("graphTagger", graphTagger)
			.append("nodePredicate", nodePredicate)
			.append("edgePredicate", edgePredicate)
			.toString();
	}

	public interface Aggregator {

		public static final String SOURCES = "aggregator_sources";

		public MultiGraph aggregate(MultiGraph graph);

	}

	public interface GraphTagger {

		public <T extends GraphTagger> T setAttributeName(String attributeName);

		public void apply(Graph graph);		
	}
	
	/**
	 * Starts with neutral defaults: the identity aggregator, filters that keep every node and
	 * edge, no taggers and no date, so a query built without setters returns the replayed graph as
	 * it is.
	 */
	public static class Builder {
		private Date toDate;
		private Aggregator aggregator = g -> g;
		private List<GraphTagger> graphTagger = new ArrayList<>();
		private Predicate<Node> nodePredicate = n -> true;
		private Predicate<Edge> edgePredicate = e -> true;
		
		public Builder setToDate(Date date) {
			toDate = date;
			return this;
		}
		
		/**
		 * Turns the where text into a predicate through PredicateUtils and stores it like the
		 * overload below; a later call replaces an earlier one.
		 */
		public Builder setNodePredicate(String where) {
			return setNodePredicate(PredicateUtils.byWhereClause(where));
		}
		
		public Builder setNodePredicate(Predicate<Node> filter) {
			nodePredicate = filter;
			return this;
		}

		public Builder setEdgePredicate(Predicate<Edge> filter) {
			edgePredicate = filter;
			return this;
		}
		public Builder setEdgePredicate(String where) {
			return setEdgePredicate(PredicateUtils.byWhereClause(where));
		}
		
		public Builder setAggregator(Aggregator aggregator) {
			this.aggregator = aggregator;
			return this;
		}
		
		/**
		 * Taggers accumulate in call order, and GraphQueryEngine applies them in that same order.
		 */
		public Builder addGraphTagger(GraphTagger tagger) {
			graphTagger.add(tagger);
			return this;
		}
		
		public GraphQuery build() {
			GraphQuery res = new GraphQuery();
			res.toDate = this.toDate;
			res.aggregator = this.aggregator;
			// The list is handed over rather than copied, so taggers added to this builder after
			// build also appear in the built query.
			res.graphTagger = this.graphTagger;
			res.nodePredicate = this.nodePredicate;
			res.edgePredicate = this.edgePredicate;
			return res;
		}

	}
	
}
