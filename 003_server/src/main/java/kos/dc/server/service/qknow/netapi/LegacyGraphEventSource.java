/*
 * Builds an organisation interaction graph from the database and replays it as graph events to
 * this source. buildSQL pairs organisations that appear in the same article for one year and one
 * perspective. buildGraph turns each returned row into two nodes and an undirected edge whose
 * weight counts the rows for that pair and whose subjects attribute lists distinct subject titles.
 * replayTo sends the finished graph through a GraphReplay to this object, while the nested
 * Interaction, Org and Subject classes carry one row's values.
 */
package kos.dc.server.service.qknow.netapi;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;

import kos.dc.netapi.sources.ReplayToSource;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.graphstream.graph.Edge;
import org.graphstream.graph.Graph;
import org.graphstream.graph.Node;
import org.graphstream.graph.implementations.SingleGraph;
import org.graphstream.stream.GraphReplay;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.context.annotation.Scope;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;
import org.springframework.util.StopWatch;

/**
 * Prototype scope gives each request for this bean its own instance, so separate replays do not
 * share one object.
 */
@Component("QKnowLegacyGraphEventSource")
@Profile("qknow")
@Scope("prototype")
public class LegacyGraphEventSource extends ReplayToSource {
    private Logger logger = LogManager.getLogger();

    @Autowired
    private JdbcTemplate jdbcTemplate;

    @Override
    public void replayTo(Date date) {
        // The graph is rebuilt from the database on every call; GraphReplay then emits its nodes,
        // edges and attributes as events to the sinks added to it, here this object.
        Graph graph = buildGraph();
        GraphReplay replay = new GraphReplay("graph");
        replay.addSink(this);
        replay.replay(graph);
    }

    /**
     * The edges have 3 attributes:<br/>
     * - type: String: the edge type, see {@link EdgeType}<br/>
     * - subjects: Object[]: the titles of the subjects in which interaction between these nodes was recorded<br/>
     * - weight: Integer: the number of interactions that were counted between these nodes<br/>
     * nodes
     * - label: String: the orgs title
     * - city: String: the orgs city
     * - country: String: the orgs country
     * - form: String: the orgs organizational form
     * - formColor: String: the orgs organizational forms color, e.g. to draw
     * - x: Float: the orgs x-coordinate in the selected perspective
     * - y: Float: the orgs y-coordinate in the selected perspective
     *
     * @return the graph
     */
    private Graph buildGraph() {
        Graph graph = new SingleGraph(this.getClass().getSimpleName());
        // Strict mode is off so nodeCreator can call addNode again for an org that already has a
        // node from an earlier row; its attributes are then set again from the current row.
        graph.setStrict(false);
        // Automatic node creation is off, which is fine because every edge is added only after
        // nodeCreator has created both of its nodes.
        graph.setAutoCreate(false);
        // Three phases are timed (query, graph building, edge attributes) and the summary is
        // logged at the end.
        StopWatch stopper = new StopWatch();

        stopper.start("Querying Interactions");
        // Each result row becomes one Interaction holding both organisations and the article's
        // subject; getFloat yields 0 for a NULL coordinate.
        Collection<Interaction> interactions = jdbcTemplate.query(buildSQL(), (rs, rowNum) -> {
            Interaction res = new Interaction();
            res.articleId = rs.getInt("articleId");
            res.subject = new Subject(rs.getInt("subjectId"), rs.getString("subjectTitle"));
            res.from = new Org(rs.getInt("id1"), rs.getString("title1"))
                    .setCity(rs.getString("city1"))
                    .setCountry(rs.getString("country1"))
                    .setForm(rs.getString("formTitle1"))
                    .setFormColor(rs.getString("formColor1"))
                    .setXY(rs.getFloat("x1"), rs.getFloat("y1"));
            res.to = new Org(rs.getInt("id2"), rs.getString("title2"))
                    .setCity(rs.getString("city2"))
                    .setCountry(rs.getString("country2"))
                    .setForm(rs.getString("formTitle2"))
                    .setFormColor(rs.getString("formColor2"))
                    .setXY(rs.getFloat("x2"), rs.getFloat("y2"));
            return res;
        });
        logger.info("Interactions: {}", interactions.size());
        stopper.stop();

        Map<String, Set<Subject>> subjectsPerEdge = new HashMap<>();
        Function<Org, Node> nodeCreator = o -> {
            Node n = graph.addNode(o.getNodeId());
            n.setAttribute("label", o.getTitle());
            n.setAttribute("city", o.getCity());
            n.setAttribute("country", o.getCountry());
            n.setAttribute("form", o.getForm());
            n.setAttribute("formColor", o.getFormColor());
            n.setAttribute("x", o.getX());
            n.setAttribute("y", o.getY());
            return n;
        };
        stopper.start("Building graph");
        for (Interaction i : interactions) {
            Node n1 = nodeCreator.apply(i.getFrom());
            Node n2 = nodeCreator.apply(i.getTo());
            // The existing edge between the two nodes is looked up first, so all rows for one pair
            // share an edge whose id keeps the order of the row that created it, e.g. "12-7".
            Edge e = n1.getEdgeBetween(n2);
            if (e == null) {
                e = graph.addEdge(i.getFrom().getNodeId() + "-" + i.getTo().getNodeId(), n1, n2, false);
                e.setAttribute("type", EdgeType.INTERACTION.name());
                e.setAttribute("weight", 0);
            }
            // For a new edge the weight starts at 0 and this row raises it to 1; each further row
            // for the pair adds 1, so three rows give weight 3. A missing weight is reset to 0.
            Integer weight = e.getAttribute("weight", Integer.class);
            weight = weight == null ? 0 : weight + 1;
            e.setAttribute("weight", weight);
            // Subjects are collected per edge id in a set; since Subject equality is by id,
            // repeated rows with the same subject add it only once.
            Set<Subject> subjects = subjectsPerEdge.computeIfAbsent(e.getId(), k -> new HashSet<>());
            subjects.add(i.getSubject());
        }
        stopper.stop();
        stopper.start("Add attributes to edges");
        // The sets are turned into Object arrays of subject titles in a separate pass after all
        // rows are processed; the order follows the set's iteration.
        for (String edgeId : subjectsPerEdge.keySet()) {
            Edge e = graph.getEdge(edgeId);
            e.setAttribute("subjects", subjectsPerEdge.get(edgeId).stream().map(s -> s.getTitle()).toArray());
        }
        stopper.stop();
        logger.info("Graph: {} / {}", graph.getNodeCount(), graph.getEdgeCount());
        logger.info(stopper.toString());
        return graph;
    }

    /**
     * One query row: the pair of organisations and the subject of the journal the article appeared
     * in; articleId is read but not put into the graph.
     */
    static class Interaction {
        private int articleId;
        private Org from;
        private Org to;
        private Subject subject;

        public Org getFrom() {
            return from;
        }

        public Org getTo() {
            return to;
        }

        public Subject getSubject() {
            return subject;
        }
    }

    /**
     * Two entities are equal when they have the same id and the other object's class is this class
     * or a subclass of it. hashCode mixes in the class, so an Org and a Subject with the same id
     * hash differently.
     */
    static abstract class Entity {
        private int id;
        private String title;

        public Entity(int id, String title) {
            this.id = id;
            this.title = title;
        }

        public int getId() {
            return id;
        }

        public String getTitle() {
            return title;
        }

        @Override
        public boolean equals(Object o) {
            if (!getClass().isAssignableFrom(o.getClass())) {
                return false;
            }
            return ((Entity) o).id == this.id;
        }

        @Override
        public int hashCode() {
            return Objects.hash(this.getClass(), id);
        }
    }

    static class Org extends Entity {
        private String city;
        private String country;
        private String formTitle;
        private String formColor="undefined";
        private float x;
        private float y;

        Org(int id, String title) {
            super(id, title);
        }

        public float getY() {
            return y;
        }

        public float getX() {
            return x;
        }

        public String getForm() {
            return formTitle;
        }

        Org setForm(String formTitle) {
            this.formTitle = formTitle;
            return this;
        }

        Org setFormColor(String formColor) {
            this.formColor = formColor;
            return this;
        }

        public String getFormColor() {
            return formColor;
        }

        Org setXY(float x, float y) {
            this.x = x;
            this.y = y;
            return this;
        }

        public String getCity() {
            return city;
        }

        public Org setCity(String city) {
            this.city = city;
            return this;
        }

        public String getCountry() {
            return country;
        }

        public Org setCountry(String country) {
            this.country = country;
            return this;
        }

        /**
         * The org id as a decimal string is used both as the node id and as the parts of edge ids.
         */
        public String getNodeId() {
            return String.valueOf(getId());
        }
    }

    static class Subject extends Entity {
        public Subject(int id, String title) {
            super(id, title);
        }
    }

    private String buildSQL() {
        // The query parameters come from getArg with defaults perspective 1, year 2010 and limit
        // Integer.MAX_VALUE; with that default limit the row count is not cut in practice.
        int perspective = getArg("perspective", 1);
        int limit = getArg("limit",Integer.MAX_VALUE);
        int year = getArg("year",2010);
        // Joining article_city to itself on the article pairs every two organisation rows of one
        // article in both orders, and the WHERE clause drops pairs of the same org; an article
        // with orgs 3 and 5 yields rows (3,5) and (5,3). The inner joins on perspective_org keep
        // only rows where both orgs have an entry for the chosen perspective.
        String sql = "SELECT\n" +
                "  a.id as articleId,\n" +
                "    s.id as subjectId,\n" +
                "    s.title as subjectTitle,\n" +
                "    or1.id AS id1,\n" +
                "    or1.title AS title1,\n" +
                "    o1.title as orgLblTitle1,\n" +
                "    of1.title AS formTitle1,\n" +
                "    c1.title as city1,\n" +
                "    c1.east as east1,\n" +
                "    country1.title as country1,\n" +
                "    of1.color AS formColor1,\n" +
                "    po1.x as x1,\n" +
                "    po1.y as y1,\n" +
                "    or2.id AS id2,\n" +
                "    or2.title AS title2,\n" +
                "    of2.title AS formTitle2,\n" +
                "    c2.title as city2,\n" +
                "    c2.east as east2,\n" +
                "    country2.title as country2,\n" +
                "    of2.color AS formColor2,\n" +
                "    po2.x as x2,\n" +
                "    po2.y as y2\n" +
                " FROM\n" +
                "    article_city ao1\n" +
                "        LEFT JOIN\n" +
                "    article_city ao2 ON ao1.art = ao2.art\n" +
                "        LEFT JOIN\n" +
                "    orglbl o1 ON ao1.orglbl = o1.id\n" +
                "        LEFT JOIN\n" +
                "    orglbl o2 ON ao2.orglbl = o2.id\n" +
                "        LEFT JOIN\n" +
                "    orglbl_org oo1 ON o1.id = oo1.orglbl\n" +
                "        LEFT JOIN\n" +
                "    orglbl_org oo2 ON o2.id = oo2.orglbl\n" +
                "        LEFT JOIN\n" +
                "    org or1 ON oo1.org = or1.id\n" +
                "        LEFT JOIN\n" +
                "    org or2 ON oo2.org = or2.id\n" +
                "        LEFT JOIN\n" +
                "    city c1 ON ao1.city = c1.id\n" +
                "        LEFT JOIN\n" +
                "    city c2 ON ao2.city = c2.id\n" +
                "        LEFT JOIN\n" +
                "    country country1 on c1.ctry = country1.id\n" +
                "        LEFT JOIN \n" +
                "    country country2 on c2.ctry = country2.id\n" +
                "        LEFT JOIN\n" +
                "    article_issue ai ON ao1.art = ai.art\n" +
                "        LEFT JOIN\n" +
                "    journal j ON ai.jour = j.id\n" +
                "        LEFT JOIN\n" +
                "    subject s ON j.subject = s.id\n" +
                "        LEFT JOIN\n" +
                "    orgform of1 on of1.id = or1.orgform\n" +
                "        LEFT JOIN\n" +
                "    orgform of2 on of2.id = or2.orgform\n" +
                "        LEFT JOIN\n" +
                "    article a ON a.id = ao1.art \n" +
                "        inner join \n" +
                "    perspective_org po1 on po1.org = or1.id and po1.perspective = ${perspective}\n" +
                "        inner join \n" +
                "    perspective_org po2 on po2.org = or2.id and po2.perspective = ${perspective}\n" +
                " WHERE \n" +
                "   or1.id != or2.id \n" +
                "   AND a.year = ${year}\n" +
                "limit ${limit};";
        // The placeholders are replaced as plain text; the values are ints, so only digits are
        // inserted into the statement.
        sql = sql.replace("${year}", String.valueOf(year));
        sql = sql.replace("${perspective}", String.valueOf(perspective));
        sql = sql.replace("${limit}", String.valueOf(limit));
        logger.info("sql: {}", sql);
        return sql;
    }
}
