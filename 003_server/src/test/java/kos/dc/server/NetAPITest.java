/*
 * Posts graph queries as JSON to the running dev server and checks the text of the graph that
 * comes back. The graph is replayed from a DGS file or from a named bean, optionally cut off at a
 * date, aggregated, tagged, filtered by predicates, and written as DGS, GML or GEXF. Failing
 * queries are expected to come back as a response with success false rather than as an exception.
 */
package kos.dc.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Date;
import java.util.Map;

import kos.dc.netapi.NetAPIController.GraphQueryRequest;
import kos.dc.netapi.NetAPIController.GraphQueryRequest.Algo;
import kos.dc.netapi.NetAPIController.GraphQueryRequest.Selection;
import kos.dc.netapi.NetAPIController.GraphQueryRequest.Source;
import kos.dc.netapi.NetAPIController.GraphQueryResponse;

import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.test.context.ActiveProfiles;

/**
 * POST /netapi/query with the sources, aggregators, taggers and formats that need no database.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@ActiveProfiles("dev")
class NetAPITest {

	static final Source DGS = new Source("InputStreamReplayToSource", "graphs/example.dgs");
	/**
	 * Names a bean to replay instead of a file.
	 */
	static final Source TEST_SOURCE = new Source("BeanReplayToSource", "TestGraphEventSource");

	@LocalServerPort
	int port;

	GraphQueryResponse query(GraphQueryRequest req) throws Exception {
		return query(port, req);
	}

	/**
	 * Static and taking the port as a parameter, so it needs no test instance; the body is parsed
	 * without checking the HTTP status.
	 */
	static GraphQueryResponse query(int port, GraphQueryRequest req) throws Exception {
		HttpRequest post = HttpRequest.newBuilder(new URI("http://localhost:" + port + "/netapi/query"))
				.header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(req.toJson())).build();
		return GraphQueryResponse.fromJson(HttpClient.newHttpClient().send(post, HttpResponse.BodyHandlers.ofString()).body());
	}

	@Test
	void dgsFileIsReplayedUpToTheDate() throws Exception {
		String all = query(new GraphQueryRequest().setSource(DGS)).getResult();
		assertTrue(all.contains("an \"C\""), all);

		// With a date set, the replay stops there: node B exists by then, but C does not.
		String in2005 = query(new GraphQueryRequest().setSource(DGS).setDate(new Date(1104537600000L))).getResult();
		assertTrue(in2005.contains("an \"B\""), in2005);
		assertFalse(in2005.contains("\"C\""), in2005);
	}

	@Test
	void nodeAttributeAggregatorAndNeighbourhoodTaggerAsGml() throws Exception {
		GraphQueryResponse res = query(new GraphQueryRequest().setSource(DGS).setFormat("gml")
				.setAggregator(new Algo("NodeAttributeAggregator", Map.of("attribute", "form")))
				.addTagger(new Algo("NeighbourhoodGraphTagger", Map.of("startNodes", "id = 'institute'"))));
		String gml = res.getResult();
		// The GML checks match exact tabs and newlines, so any change to the writer's layout
		// breaks them.
		assertTrue(gml.startsWith("graph [\nmultigraph 1\ndirected 1\n"), gml);
		assertTrue(gml.contains("id \"university\"\n\t\taggregator_sources \"A\"\n\t\tneighbour \"true\"\n\t]"), gml);
		assertTrue(gml.contains("neighbour.startNode \"true\""), gml);
		assertTrue(gml.contains("source \"institute\"\n\t\ttarget \"university\"\n\t\ttype \"part_of\""), gml);
	}

	@Test
	void egoAggregatorAsGexf() throws Exception {
		String gexf = query(new GraphQueryRequest().setSource(TEST_SOURCE).setFormat("gexf")
				.setAggregator(new Algo("EgoAggregator", Map.of("depth", 1)))).getResult();
		assertTrue(gexf.contains("<node id=\"A\" label=\"Node - A\">"), gexf);
		assertTrue(gexf.contains("<node id=\"C\" label=\"Node - C (T2)\">"), gexf);
		assertFalse(gexf.contains("<node id=\"B\""), gexf);
	}

	@Test
	void egoNetTaggerAndSelection() throws Exception {
		// The tagger marks the ego net of B along part_of edges, and the selection keeps only
		// marked nodes and edge BA, so C drops out.
		String dgs = query(new GraphQueryRequest().setSource(DGS)
				.addTagger(new Algo("EgoNetGraphTagger", Map.of("startNodes", "id = 'B'", "edges", "attributes.type = 'part_of'")))
				.setSelection(new Selection().setNodePredicate("attributes.egonet = true").setEdgePredicate("id = 'BA'"))).getResult();
		assertTrue(dgs.contains("an \"A\"") && dgs.contains("an \"B\"") && dgs.contains("ae \"BA\""), dgs);
		assertFalse(dgs.contains("an \"C\""), dgs);
	}

	@Test
	void failuresAnswerWithoutSuccess() throws Exception {
		// A null source, an unknown bean and an unknown source type each give success false and
		// the same generic message.
		for (Source source : new Source[] { null, new Source("BeanReplayToSource", "nothing"), new Source("Other", "x") }) {
			GraphQueryResponse res = query(new GraphQueryRequest().setSource(source));
			assertFalse(res.isSuccess());
			assertTrue(res.getErrorMessage().contains("Could not process GraphQuery."), res.getErrorMessage());
		}
	}
}
