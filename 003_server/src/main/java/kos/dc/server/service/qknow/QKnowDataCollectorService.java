/*
 * Answers the data-collector calls from the relational database while the "qknow" profile is
 * active. Contexts, question ids and answered questions come from DCRepository, and
 * QuestionTemplateFactory turns the ids into question objects. post saves an answer first, then
 * lets the question type's template shape the reply if it implements NewAnswerCallback.
 * queryDataStore, findAnswers and getWidget also run SQL through JdbcTemplate directly, and
 * getWidget assembles the dashboard HTML from counts and per-user and per-team tallies.
 */
package kos.dc.server.service.qknow;

import java.security.Principal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kos.dc.client.model.Answer;
import kos.dc.client.model.Context;
import kos.dc.client.model.ContextID;
import kos.dc.client.model.DataStoreResults;
import kos.dc.client.model.Question;
import kos.dc.client.model.QuestionBase;
import kos.dc.client.results.Result;
import kos.dc.server.service.DataCollectorServiceDefaultImpl;
import kos.dc.server.service.Pager;
import kos.dc.server.service.qknow.dc.DCAnswer;
import kos.dc.server.service.qknow.dc.DCQuestion;
import kos.dc.server.service.qknow.dc.DCRepository;
import kos.dc.server.service.qknow.dc.DCType;
import kos.dc.server.service.qknow.dc.QuestionTemplate;
import kos.dc.server.service.qknow.dc.QuestionTemplateFactory;
import kos.dc.server.service.utils.Widget;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.util.StopWatch;

@Component
@Profile("qknow")
public class QKnowDataCollectorService extends DataCollectorServiceDefaultImpl {

	private static Logger logger = LogManager.getLogger();

	@Autowired
	JdbcTemplate jdbcTemplate;
	
	@Autowired
	DCRepository repository;
	
	@Autowired
	QuestionTemplateFactory questionFactory;
	
	
	@Override
	public List<Context> findContexts(Principal principal) {
		// Copies each repository context into a client Context, using its original type as the
		// type and carrying over priority and answer count.
		return repository.findContexts()
				.stream()
				.map(c -> {
					Context res = new Context(c.getOriginalType(), c.getId(), c.getTitle());
					res.setPriority(c.getPriority());
					res.setNumberOfAnswers(c.getNumberOfAnswers());
					return res;
				})
				.collect(Collectors.toList());
	}

	
	@Override
	public List<QuestionBase> findQuestions(Principal p, ContextID contextId) {
		// Unlike the dev service, a null context is rejected, so there is no listing of all
		// questions.
		if (contextId==null)
			throw new IllegalArgumentException("Die ContextID darf nicht null sein!");

		// Times the id query and the mapping separately and logs both, which shows whether the
		// database or the per-id createBase calls dominate.
		StopWatch stopper = new StopWatch();
		stopper.start("findQuestionIds");
		List<Integer> questionIds = repository.findQuestionIds(p, contextId);
		stopper.stop();
		
		stopper.start("mapToList");
		List<QuestionBase> res = questionIds.stream()
				.map(qid -> questionFactory.createBase(qid))
				.collect(Collectors.toList());
		stopper.stop();
		
		logger.info("time: " + stopper.prettyPrint());
		
		return res;
	}

	
	@Override
	public List<QuestionBase> findAnsweredQuestions(Principal p, int limit) {
		return repository.findAnsweredQuestions(p, limit)
		 .stream()
		 .map(qb -> questionFactory.createBase(qb))
		 .collect(Collectors.toList());
		
	}

	
	@Override
	public Question findQuestion(Principal principal, int qid) {
		return questionFactory.create(principal, qid);
	}

	
	@Override
	public Result post(Principal p, Answer answer) {
		// Aktuelles dc-Model
		DCAnswer pa = repository.save(p, answer);
		// The answer is saved first. Its question and that question's type then select the
		// template, and the saved DCAnswer is passed to postSave so the callback can use the
		// stored row.
		DCQuestion question = repository.findQuestion(answer.getQuestionId());
		DCType type = repository.findType(question.getQuestionTypeId());
		QuestionTemplate qt = questionFactory.createQuestionTemplate(type);

		// Templates that do not implement NewAnswerCallback leave the standard thank-you message.
		Result res = NewAnswerCallback.createDefaultResult();
		if (qt instanceof NewAnswerCallback) {
			res = ((NewAnswerCallback)qt).postSave(p, answer, pa);
		}
		
		return res;
	}

	//TODO Außerhalb auslagern 
	public static interface NewAnswerCallback {
		
		/**
		 * Shared by post and by the default postSave, so both paths give the same message.
		 */
		public static Result createDefaultResult() {
			Result res = new Result();
			res.setMessage("Vielen Dank! Ihre Antwort wurde gespeichert.");
			return res;
		}

		/**
		 * Ignores its arguments; templates override this to return a different result, such as a
		 * follow-up.
		 */
		default public Result postSave(Principal p, Answer answer, DCAnswer persistentAnswer) {
			return NewAnswerCallback.createDefaultResult();
		}
	}	
	

	@Override
	public DataStoreResults queryDataStore(String storeName, String term, int page, Map<String, String[]> storeParams) {
		logger.info("storeName: " + storeName + ", term: " + term + ", page: " + page);

		List<StoreEntry> entries = null;
		// A name without '#' is used as a table name. The pattern allows only word characters and
		// dots, so "org" or "qknow_main.org" pass and "org x" is rejected.
		if(storeName.indexOf("#") < 0) {
			// Der Tabellenname kann nicht als Parameter gebunden werden
			if (!storeName.matches("[\\w.]+"))
				throw new IllegalArgumentException("Der DataStore " + storeName + " wird nicht unterstützt!");
			// The term is wrapped in % for a substring match, so an empty term returns every row
			// with a non-null title.
			entries = jdbcTemplate.query("select * from " + storeName + " where title like ?;",
				(rs, i) -> {
					StoreEntry e = new StoreEntry();
					e.id = rs.getInt("id");
					e.title = rs.getString("title");
					return e;
				}, "%" + term + "%");
		} else if(storeName.equalsIgnoreCase("#orghierarchy")) {
			// Unites relation rows labelled "master -> child (type)", where the child's title
			// matches (the order addOrgRelation stores them in), with plain org rows. One org can
			// therefore appear once by itself and once per relation, all sorted by label.
			String sql = "select * from (SELECT o1.id as id, "
					+ "concat(o2.title, \" -> \", o1.title, \" (\", orgrtype.title, \")\") as txt " +
				 "FROM qknow_main.org_relation orgr\r\n"
					+ "left join org o1 on orgr.org_from=o1.id\r\n"
					+ "left join org o2 on orgr.org_to=o2.id\r\n"
					+ "left join org_relationtype orgrtype on orgr.relationtype=orgrtype.id\r\n"
					+ "where o1.title like ?\r\n" +
					"union \r\n" + 
					"select o.id as id, o.title as txt from org o where title like ?" +
					") as t\r\n" + 
					"order by txt\r\n"; 
			entries = jdbcTemplate.query(sql,
					(rs, i) ->{
						StoreEntry e = new StoreEntry();
						e.id = rs.getInt("id");
						e.title = rs.getString("txt");
						return e;
					}, "%" + term + "%", "%" + term + "%");
		}
		
		// All matching rows are loaded first and the pager picks the requested page from them in
		// memory.
		Pager pb = Pager.create(entries.size(), page);
		return pb.convertToResults(entries, e -> e.id, e -> e.title + " - ID: " + e.id);
	}

	
	/**
	 * Holds one row's id and display text for either query before paging.
	 */
	private static class StoreEntry {
		int id;
		String title;
	}

	
	/**
	 * findOrCreateUserId can insert a user row, and the transaction keeps that insert together
	 * with the delete.
	 */
	@Transactional
	@Override
	public void deleteAnswerOfPrincipal(Principal p, int qid) {
		jdbcTemplate.update("delete from dc_answer where question_id = ? and user_id = ?;",
				qid, repository.findOrCreateUserId(p.getName()));
	}

	
	@Override
	public String getWidget(Principal p, String widgetName) {
		// Both counts load whole id lists and take their size, while the total is counted in SQL.
		int questions = repository.findOpenQuestionIds().size();
		int answers = repository.findAnswerIds().size();
		int total = jdbcTemplate.queryForObject("select count(*) from dc_question", Integer.class);
		
		// The share is (total - open) / total as a float. For example, 200 questions with 50 open
		// gives 0.75, shown as 75. With 0 questions the division is NaN and Math.round shows 0.
		Widget overall = new Widget("dashboard-overall")
			.setTitle("Gesamt")
			.add("<ul class='list-group'>") 
			.add(createItem("Offene Fragen", questions)) 
			.add(createItem("Antworten", answers)) 
			.add(createItem("Anteil beantworteter Fragen (in Prozent)", Math.round((((float)(total - questions) / total)*100))) )
			.add("</ul>")
			;

		Widget users = new Widget("dashboard-users")
				.setTitle("Aktivste Nutzer")
				.add("<ul class='list-group'>"); 
		// Each row must carry userName and answerCount; a null userName throws on toString.
		for(Map<String, Object> item : repository.answersPerUser())
			users.add(createItem(item.get("userName").toString(), item.get("answerCount")));

		Widget teams = new Widget("dashboard-teams")
				.setTitle("Aktivste Teams")
				.add("<ul class='list-group'>"); 
		// A null team is shown as "Kein Team", so answers without a team still appear.
		for(Map<String, Object> item : repository.answersPerTeam()) {
			teams.add(createItem(
					item.get("team") != null ? item.get("team").toString() : "Kein Team", 
					item.get("answerCount")));
		}
		
		
		// The three panels are nested in one widget named by the caller and rendered to a single
		// HTML string.
		Widget res = new Widget(widgetName)
				.add(overall)
				.add(users)
				.add(teams)
				;
		
		return res.toHtml();
	}
	
	/**
	 * Builds one list-group item with the value in a pill badge; the value is inserted via its
	 * toString.
	 */
	private String createItem(String title, Object value) {
		return "<li class='list-group-item d-flex justify-content-between align-items-center'>"
	    	+ title
	    	+ "<span class='badge badge-primary badge-pill'>" + value + "</span>"
	    + "</li>";
	}
	
	@Override
	public List<Answer> findAnswers(Principal p, int qid) {
		// Runs one value query per stored answer, so the cost grows with the number of answers.
		DCQuestion q = repository.findQuestion(qid);
		
		List<Answer> res = new ArrayList<>();
		for(DCAnswer answer : repository.findAnswers(q)) {
			Answer a = new Answer(answer.getQuestionId(), answer.getTypeGroupId());
			a.setPrincipalName(answer.getUserName());
			
			MultiValueMap<String, Answer.Value> valueMap = new LinkedMultiValueMap<>(); 
			
			jdbcTemplate.query(
				"SELECT * FROM dc_answer_value v "
				+ "inner join dc_question_type_field f on v.field_id = f.id "
				+ "where v.answer_id = ?",
				rs -> {
					String field = rs.getString("f.name");
					String value = rs.getString("v.value");
					String type = rs.getString("v.type");

					// When the value's type column is set, it names a table whose title for the
					// numeric id in value becomes the resolved text; without a type, the resolved
					// text stays "".
					String resolvedValue = "";
					if(StringUtils.isNotEmpty(type))
						resolvedValue = jdbcTemplate.queryForObject(
							"select title from " + type + " where id = ?", String.class, Integer.parseInt(value));
					
					Answer.Value v = new Answer.Value(value, resolvedValue);
					
					// A field can receive several values. For example, a multi-select answer with
					// two chosen orgs adds two values under the same field name.
					valueMap.add(field, v);
				}, answer.getId());

			// Each field's collected values become one array in the Answer, in row order.
			for(String fieldName: valueMap.keySet())
				a.set(fieldName, valueMap.get(fieldName).toArray(new Answer.Value[] {}));

			res.add(a);
		}
		
		return res;
	}
}
