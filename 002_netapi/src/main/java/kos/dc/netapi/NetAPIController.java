/*
 * Exposes one POST endpoint that turns a JSON query request into a serialised graph. The handler
 * resolves the source, creates the named aggregator and taggers by reflection and fills their
 * properties from the request args. It adds the filter strings, runs GraphQueryEngine and writes
 * the graph with a GraphStream file sink chosen by format. Any failure is wrapped in
 * GraphQueryException, which the local handler turns into a response with success false and a
 * truncated stack trace; the nested request and response classes are the JSON bodies.
 */
package kos.dc.netapi;

import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kos.dc.netapi.sources.InputStreamReplayToSource;
import kos.dc.netapi.sources.ReplayToSource;
import kos.dc.netapi.utils.FileSinkGMLDirectedMultigraph;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.graphstream.graph.Graph;
import org.graphstream.graph.implementations.MultiGraph;
import org.graphstream.stream.file.FileSink;
import org.graphstream.stream.file.FileSinkDGS;
import org.graphstream.stream.file.FileSinkGEXF;
import org.graphstream.stream.file.FileSinkGML;
import org.springframework.beans.BeanWrapper;
import org.springframework.beans.BeanWrapperImpl;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.style.ToStringCreator;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.util.StopWatch;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class NetAPIController {
	private static Logger logger = LogManager.getLogger(NetAPIController.class);

	@Autowired
	ApplicationContext beanFactory;

	@PostMapping(path = "/netapi/query", produces = "application/json")
	@ResponseBody
	public GraphQueryResponse query(@RequestBody GraphQueryRequest req) throws GraphQueryException {
		logger.info("req: " + req);
		// Times the engine run, the export and the response preparation; the summary is logged at
		// info level only when the request succeeds.
		StopWatch stopper = new StopWatch("query");
		try {
			ReplayToSource source = null;
			if (req.getSource() == null)
				throw new IllegalArgumentException("Es muss eine Source angegeben werden!");
			// Type InputStreamReplayToSource reads name as a classpath resource path, and
			// BeanReplayToSource looks name up as a Spring bean. Any other type fails, and so does
			// a null type, through equals; the catch below wraps both failures.
			if (req.getSource().getType().equals("InputStreamReplayToSource")) {
				InputStreamReplayToSource inputSource = new InputStreamReplayToSource();
				inputSource.setInputStream(new ClassPathResource(req.getSource().getName()).getInputStream());
				source = inputSource;
			} else if (req.getSource().getType().equals("BeanReplayToSource")) {
				// A bean of another type fails here with a clear message before getBean runs; a
				// name with no bean at all makes isTypeMatch itself throw.
				if (!beanFactory.isTypeMatch(req.getSource().getName(), ReplayToSource.class))
					throw new IllegalArgumentException("Konnte Source nicht zuordnen!");
				source = beanFactory.getBean(req.getSource().getName(), ReplayToSource.class);
			} else
				throw new IllegalArgumentException("Konnte Source nicht zuordnen!");
			// Args reach the source in both cases before any replay starts.
			source.setArgs(req.getSource().getArgs());

			// Builder anlegen
			GraphQuery.Builder builder = new GraphQuery.Builder().setToDate(req.getDate());

			// Aggregator anlegen
			if (req.getAggregator() != null) {
				GraphQueryRequest.Algo aggregatorDesc = req.getAggregator();
				// The name is a simple class name resolved under the aggregators package, so name
				// X loads kos.dc.netapi.aggregators.X. The class needs a no-argument constructor
				// this class may call. Args keyed by property name are then set through the bean's
				// setters, and an arg with no writable property throws. Without an aggregator the
				// builder keeps its identity default.
				String clazzName = "kos.dc.netapi.aggregators." + aggregatorDesc.getName();
				GraphQuery.Aggregator aggregator = loadAlgoClass(clazzName, GraphQuery.Aggregator.class)
						.getDeclaredConstructor().newInstance();
				BeanWrapper wrapper = new BeanWrapperImpl(aggregator);
				wrapper.setPropertyValues(aggregatorDesc.getArgs());
				builder.setAggregator(aggregator);
			}

			// Tagger anlegen
			for (GraphQueryRequest.Algo t : req.getTagger()) {
				// Taggers are created the same way from the tagger package, in request order,
				// which is also the order in which the engine applies them.
				String clazzName = "kos.dc.netapi.tagger." + t.getName();
				GraphQuery.GraphTagger tagger = loadAlgoClass(clazzName, GraphQuery.GraphTagger.class)
						.getDeclaredConstructor().newInstance();
				BeanWrapper wrapper = new BeanWrapperImpl(tagger);
				wrapper.setPropertyValues(t.getArgs());
				builder.addGraphTagger(tagger);
			}

			// Selection anlegen / Predicates
			if (req.getSelection() != null)
				if (req.getSelection().getNodePredicate() != null)
					builder.setNodePredicate(req.getSelection().getNodePredicate());
			// Each filter string is set only when present, so a missing selection or predicate
			// keeps the builder's accept-all default.
			if (req.getSelection() != null)
				if (req.getSelection().getEdgePredicate() != null)
					builder.setEdgePredicate(req.getSelection().getEdgePredicate());

			stopper.start("QueryEngine");
			GraphQueryEngine queryEngine = new GraphQueryEngine(source);
			Graph graph = queryEngine.query(builder.build());
			stopper.stop();

			stopper.start("Export");
			FileSink sink;
			// The format picks the sink: gml, dgs or gexf, with any other value falling back to
			// plain GML. A null format makes the switch throw NullPointerException, which the
			// catch reports as a failure.
			switch (req.getFormat()) {
			case "gml":
				// The query engine yields a MultiGraph, so in practice gml requests get
				// FileSinkGMLDirectedMultigraph here.
				sink = (graph instanceof MultiGraph) ? new FileSinkGMLDirectedMultigraph() : new FileSinkGML();
				break;
			case "dgs":
				sink = new FileSinkDGS();
				break;
			case "gexf":
				sink = new FileSinkGEXF();
				break;
			default:
				sink = new FileSinkGML();
			}
			StringWriter resultStr = new StringWriter();
			// The whole graph is written into memory and returned as one string in the JSON
			// result.
			sink.writeAll(graph, resultStr);
			stopper.stop();
			stopper.start("Prepare Respone");
			GraphQueryResponse res = new GraphQueryResponse().setRequest(req).setResult(resultStr.toString());
			stopper.stop();
			logger.info(stopper.toString());
			return res;
		} catch (Exception e) {
			logger.error("Could not process GraphQuery.", e);
			throw new GraphQueryException("Could not process GraphQuery.", req, e);
		}
	}

	/**
	 * Loads the class without running its static initialisers; asSubclass throws
	 * ClassCastException when the class does not implement the expected interface, before any
	 * instance is created.
	 */
	private static <T> Class<? extends T> loadAlgoClass(String clazzName, Class<T> type) throws ClassNotFoundException {
		return Class.forName(clazzName, false, NetAPIController.class.getClassLoader()).asSubclass(type);
	}

	@ExceptionHandler(GraphQueryException.class)
	protected ResponseEntity<GraphQueryResponse> handleException(GraphQueryException e) {
		GraphQueryResponse res = new GraphQueryResponse().setRequest(e.getRequest()).setException(e);
		return new ResponseEntity<GraphQueryResponse>(res, HttpStatus.OK);
	}

	static class GraphQueryException extends Exception {
		private static final long serialVersionUID = 1L;
		private GraphQueryRequest req;
		
		public GraphQueryException(String msg, GraphQueryRequest req, Exception e) {
			super(msg, e);
			this.req = req;
		}
		public GraphQueryRequest getRequest() {
			return req;
		}
	}

	/**
	 * Jackson reads the properties through the getters, so success and errorMessage are serialised
	 * too, after request and result.
	 */
	@JsonPropertyOrder({ "request", "result" })
	public static class GraphQueryResponse {
		private GraphQueryRequest req;
		private String result;
		private boolean success = true;
		private String errorMessage = "";
		


		public GraphQueryResponse setRequest(GraphQueryRequest req) {
			this.req = req;
			return this;
		}

		public GraphQueryResponse setResult(String result) {
			this.result = result;
			return this;
		}

		// Marks the response as failed and stores the printed stack trace, cut to 1000 characters
		// plus an ellipsis; a 1500-character trace becomes 1003 characters.
		public GraphQueryResponse setException(GraphQueryException e) {
			this.success = false;

			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			e.printStackTrace(pw);
			errorMessage = sw.toString();
			final int MAX_CHARS = 1000;
			if (errorMessage.length() > MAX_CHARS)
				errorMessage = errorMessage.substring(0, MAX_CHARS) + "...";
			return this;
		}

		public boolean isSuccess() {
			return this.success;
		}
		public String getErrorMessage() {
			return this.errorMessage;
		}
		public GraphQueryRequest getRequest() {
			return req;
		}

		public String getResult() {
			return result;
		}

		public static GraphQueryResponse fromJson(String json) throws Exception {
			ObjectMapper mapper = new ObjectMapper();
			return mapper.readValue(json, GraphQueryResponse.class);
		}

	}

	/**
	 * Defaults are no source, aggregator, taggers or selection, the current time as date and dgs
	 * as format. A request without a date therefore replays up to the moment this object was
	 * created.
	 */
	public static class GraphQueryRequest {
		private Source source;
		private Algo aggregator;
		private List<Algo> tagger = new ArrayList<>();
		private Selection selection;
		private Date date = new Date();
		private String format = "dgs";


		public Source getSource() {
			return source;
		}
		public Algo getAggregator() {
			return aggregator;
		}
		public GraphQueryRequest setAggregator(Algo algo) {
			this.aggregator = algo;
			return this;
		}

		public GraphQueryRequest setSource(Source source) {
			this.source = source;
			return this;
		}

		public Date getDate() {
			return date;
		}
		public GraphQueryRequest setDate(Date date) {
			this.date = date;
			return this;
		}
		public GraphQueryRequest setFormat(String format) {
			this.format = format;
			return this;
		}

		public String getFormat() {
			return this.format;
		}
		public List<Algo> getTagger() {
			return tagger;
		}
		public void setTagger(List<Algo> tagger) {
			this.tagger = tagger;
		}
		public GraphQueryRequest addTagger(Algo tagger) {
			this.tagger.add(tagger);
			return this;
		}
		public GraphQueryRequest setSelection(Selection selection) {
			this.selection = selection;
			return this;
		}
		public Selection getSelection() {
			return this.selection;
		}

		public String toJson() throws Exception {
			ObjectMapper mapper = new ObjectMapper();
			return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(this);
		}
		
		@Override
		public String toString() {
			return new ToStringCreator(this)
				.append("source", source)
				.append("tagger", tagger)
				.append("date", date)
				.append("format", format)
				.toString();
		}
		
		/**
		 * The controller uses type to decide how name is resolved; args stays null unless set and
		 * is passed as it is to ReplayToSource.setArgs.
		 */
		public static class Source {
			String type;
			String name;
			Map<String,Object> args;

			public Source() {}
			public Source(String type, String name) {
				this.type = type;
				this.name = name;
			}
			public String getType() {
				return type;
			}
			public Source setType(String type) {
				this.type = type;
				return this;
			}
			public String getName() {
				return name;
			}
			public Source setName(String name) {
				this.name = name;
				return this;
			}
			public Source setArgs(Map<String, Object> args) {
				this.args = args;
				return this;
			}
			public Map<String, Object> getArgs() {
				return args;
			}
			
			@Override
			public String toString() {
				return new ToStringCreator(this)
					.append("type", type)
					.append("name", name)
					.append("args", args)
					.toString();
			}
		}

		/**
		 * name is a simple class name under the aggregators or tagger package; args maps bean
		 * property names to values and is empty by default.
		 */
		public static class Algo {
			private String name;
			private Map<String, Object> args = new HashMap<>();
			public Algo() {}
			public Algo(String name, Map<String,Object> map) {
				this.name = name;
				this.args = map;
			}

			public String getName() {
				return name;
			}
			public void setName(String name) {
				this.name = name;
			}

			public Map<String, Object> getArgs() {
				return args;
			}
			public void setArgs(Map<String, Object> args) {
				this.args = args;
			}
			
			@Override
			public String toString() {
				return new ToStringCreator(this)
					.append("name", name)
					.append("args", args)
					.toString();
			}
		}
		
		/**
		 * Both strings are where clauses for PredicateUtils.byWhereClause; a null one leaves that
		 * filter accepting everything.
		 */
		public static class Selection {
			private String nodePredicate;
			private String edgePredicate;
			
			public String getNodePredicate() {
				return nodePredicate;
			}
			public Selection setNodePredicate(String nodePredicate) {
				this.nodePredicate = nodePredicate;
				return this;
			}
			public String getEdgePredicate() {
				return edgePredicate;
			}
			public Selection setEdgePredicate(String edgePredicate) {
				this.edgePredicate = edgePredicate;
				return this;
			}
		}
	}

}
