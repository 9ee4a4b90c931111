/*
 * Answers the data-collector calls from fixed in-memory contexts and questions while the "dev"
 * profile is active. A static map, built once, holds 99 organization contexts. The private
 * findQuestions() rebuilds the five-question list on every call, so each caller gets fresh
 * Question objects and question 1 is marked answered again each time. The public lookups filter or
 * slim down that list. post stores nothing and returns only a message, plus a follow-up id for
 * question 10. queryDataStore pages through matching context titles, and an answer value
 * createException="true" makes post and validate throw.
 */
package kos.dc.server.service.fake;

import java.security.Principal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import kos.dc.client.DataCollectorService;
import kos.dc.client.model.Answer;
import kos.dc.client.model.Context;
import kos.dc.client.model.ContextID;
import kos.dc.client.model.DataStoreResults;
import kos.dc.client.model.Question;
import kos.dc.client.model.QuestionBase;
import kos.dc.client.model.ValidatorDescriptor;
import kos.dc.client.results.FollowupResult;
import kos.dc.client.results.Result;
import kos.dc.client.results.ValidationResult;
import kos.dc.server.service.DataCollectorServiceDefaultImpl;
import kos.dc.server.service.Pager;
import kos.dc.server.service.utils.Constant;
import kos.dc.server.service.utils.NumberInput;
import kos.dc.server.service.utils.QuestionBuilder;
import kos.dc.server.service.utils.Select2;
import kos.dc.server.service.utils.SelectInput;
import kos.dc.server.service.utils.Textarea;
import kos.dc.server.service.utils.Widget;

import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

/**
 * Registered as a Spring component only when the "dev" profile is active, so it stands in for the
 * base implementation's behaviour only in that profile.
 */
@Component
@Profile("dev")
public class FakeDataCollectorService extends DataCollectorServiceDefaultImpl {

	/**
	 * A LinkedHashMap keeps insertion order, so findContexts returns the UNI-MA context first,
	 * then UNI-HD, then UNI-3 to UNI-99. The questions look their context up by these keys.
	 */
	private static Map<String, Context> contexts;

	static {
		contexts = new LinkedHashMap<>();
		contexts.put("UNI-MA", new Context("organization", 1, "Universität Mannheim"));
		contexts.put("UNI-HD", new Context("organization", 2, "Universität Heidelberg"));

		// Runs for i = 3 to 99, so ids 1 to 99 are each used once and the map ends with 99
		// entries.
		for (int i = 3; i < 100; i++) {
			contexts.put("UNI-" + i, new Context("organization", i, "Universität Ma" + i));
		}
	}

	@Override
	public List<Context> findContexts(Principal p) {
		// Each call returns a new list, but the Context objects in it are the same instances held
		// by the static map.
		return contexts.values().stream().collect(Collectors.toList());
	}

	/**
	 * Dient als Datenbank.
	 */
	private List<Question> findQuestions() {
		// The list is fixed-size and built anew on each call. It holds questions 1, 2, 10, 11 and
		// 12 in that order, and the methods below rely on index 0 being question 1.
		List<Question> res = Arrays.asList(

				// Universität Mannheim - Templatefrage
				new QuestionBuilder(contexts.get("UNI-MA"), 1, "Wann wurde die Universität Mannheim gegründet?")

						.addGroup(
								new Widget("warning").setTitle("Infos zu Uni Mannheim")
										.addParagraph("und nochmal mehr Beschreibung"))

						.addGroup(1,
								new Widget("info").setTitle("Bearbeitungshinweise")
										.addParagraph("noch mehr Beschreibung"),
								new NumberInput("Gegründet im Jahr", "foundation").setRequired(true)
										.setValidator(ValidatorDescriptor.IntValidator.class),
								new Textarea("Quelle", "source")
										.setDescription("Woher kommt diese Information? Referenz zu Buch oder URL.")
										.setRequired(true),
								new Textarea("Kommentar", "comment"))

						.addGroup(
								new Widget("info").setTitle("Bearbeitungshinweise - ohne Gründungsdatum")
										.addParagraph("noch mehr Beschreibung")
										.addParagraph("und nochmal mehr Beschreibung"))
						.addGroup(2, new Constant("Ich habe kein Gründungsdatum gefunden.", "foundation", "NOT_FOUND"),
								new Textarea("Kommentar", "comment"))
						.build(),

				// Universität Mannheim - Liste Fachrichtungen
				new QuestionBuilder(contexts.get("UNI-MA"), 2, "In welchen Fachrichtungen ist die Uni MA aktiv?")
						.addGroup(20,
								new SelectInput("Fachrichtung", "fachrichtung").addOption("bwl",
										"Betriebswirtschaftslehre").addOption("informatics", "Informatik")
										.addOption("maths", "Mathe").setRequired(true),
								new Textarea("Kommentar", "comment")
										.setDescription("Kommentar zu den Daten"))
						.addGroup(21, new Constant("Ich habe keine Info gefunden.", "fachrichtung", "NOT_FOUND"),
								new Textarea("Kommentar", "comment"))
						.build(),

				// Universität Heidelberg (Langform) mit Nachfrage
				new QuestionBuilder(contexts.get("UNI-HD"), 10,
						"Wann wurde die Uni Heidelberg gegründet? (MIT NACHFRAGE)")
								.addGroup(3, new NumberInput("Gegründet im Jahr", "foundation").setRequired(true),
										new Textarea("Quelle", "source").setRequired(true),
										new Textarea("Kommentar", "comment"))
								.addGroup(4,
										new Constant("Ich habe kein Gründungsdatum gefunden.", "foundation",
												"NOT_FOUND"),
										new Textarea("Kommentar", "comment"))
								.build(),

				// Universität Heidelberg (Langform) wird nachgefragt von #10
				new QuestionBuilder(contexts.get("UNI-HD"), 11,
						"Bisher bekannte Gründungszeitpunkte für Uni XYZ: (Liste aus Datenbank) (Nachfrage zu #10)")
								.addGroup(111, new NumberInput("Gegründet im Jahr", "foundation").setRequired(true),
										new Textarea("Quelle", "source").setRequired(true),
										new Textarea("Kommentar", "comment"))
								.addGroup(112,
										new Constant("Ich habe kein Gründungsdatum gefunden.", "foundation",
												"NOT_FOUND"),
										new Textarea("Kommentar", "comment"))
								.build(),

				// Universität Heidelberg (Langform) mit Auswahl vom Server
				new QuestionBuilder(contexts.get("UNI-HD"), 12,
						"Diese Uni ist aus folgender Uni entstanden (REMOTE-SELECT):")
								.addGroup(121,
										new Select2("Universität", "mergedWith").setStore("organizations")
												.addStoreParam("context-oid", contexts.get("UNI-HD").getId())
												.setRequired(true).setDescription(
														"Ermöglicht eine Auswahl einer Orga vom Server!"),
										new Textarea("Quelle", "source").setRequired(true))

								.addGroup(122,
										new Select2("Es waren mehrere Universitäten..", "mergedWiths")
												.setMultiple(true).setStore("organizations")
												.addStoreParam("context-oid", contexts.get("UNI-HD").getId())
												.setRequired(true).setDescription(
														"Ermöglicht eine Auswahl *mehrerer* Elemente Server!"),
										new Textarea("Quelle", "source").setRequired(true))
								.build());

		// Frage #1 als bereits beantwortet markieren
		Question no1 = res.get(0);
		// Question 1 gets a single AnswerRef for the principal name "testnutzer", the same name
		// findAnsweredQuestions checks for.
		List<Answer.AnswerRef> a = new ArrayList<>();
		Answer.AnswerRef ar = new Answer.AnswerRef();
		ar.setPrincipalName("testnutzer");
		a.add(ar);
		no1.setAnsweredBy(a);

		return res;
	}

	@Override
	public List<QuestionBase> findQuestions(Principal p, ContextID id) {
		logger.info("principal: " + p + ", id: " + id);

		// A negative id such as -1 aborts with a RuntimeException before any lookup; a null id
		// skips this check.
		if (id != null && id.getId() < 0)
			throw new RuntimeException("Abbruch! Grund: Kontext.ID == -1");

		// Matches on both numeric id and type. For example, ContextID("organization", 2) yields
		// the full questions 10, 11 and 12, with their groups.
		if (id != null) {
			return findQuestions().stream()
					.filter(q -> (q.getContext().getId() == id.getId() && q.getContext().getType().equals(id.getType())))
					.collect(Collectors.toList());
		} else {
			// Without an id, every question is reduced to a QuestionBase carrying only id, title,
			// context and answeredBy, so the groups and widgets are dropped.
			return findQuestions().stream().map(q -> {
				QuestionBase res = new QuestionBase();
				res.setId(q.getId());
				res.setTitle(q.getTitle());
				res.setContext(q.getContext());
				res.setAnsweredBy(q.getAnsweredBy());
				return res;
			}).collect(Collectors.toList());
		}

	}

	@Override
	public List<QuestionBase> findAnsweredQuestions(Principal p, int limit) {
		// Only the principal "testnutzer" gets a result, and it is always just question 1 whatever
		// the limit; a different name gets an immutable empty list.
		if (!p.getName().equals("testnutzer"))
			return Collections.emptyList();
		return Arrays.asList(findQuestions().get(0));
	}

	@Override
	public Question findQuestion(Principal p, int questionId) {
		logger.info("principal: " + p);
		// Unknown ids, such as 3, yield null rather than an exception.
		Optional<Question> res = findQuestions().stream().filter(q -> q.getId() == questionId).findFirst();
		return res.orElse(null);
	}

	// Ja ist hier sehr hart kodiert
	private Question findFollowupQuestion(Principal p, Answer a) {
		// Only an answer to question 10 has a follow-up (question 11); every other id gets null,
		// which sends post down the plain-message branch.
		if (a.getQuestionId() == 10)
			return findQuestion(p, 11);
		else
			return null;
	}

	@Override
	public Result post(Principal p, Answer answer) {
		logger.info("principal: " + p);
		logger.info("Answer: " + answer);

		// Only the exact string "true" triggers the exception, so any other value lets the answer
		// through.
		if (Objects.equals(answer.getValue("createException"), "true")) {
			throw new RuntimeException("Eine erzeugte Exception!");
		}

		Result res = null;
		Question followup = findFollowupQuestion(p, answer);
		// With a follow-up, the result is a FollowupResult carrying the follow-up's id (11). Its
		// message contains a <br>, so it is meant to be shown as HTML.
		if (followup != null) {
			FollowupResult fur = new FollowupResult();
			fur.setQuestionId(followup.getId());
			fur.setMessage("Answer wurde nicht verarbeitet da FakeServer!<br>Folgefrage wurde erstellt!");
			res = fur;
		} else {
			res = new Result();
			res.setMessage("Answer wurde nicht verarbeitet da FakeServer!");
		}

		return res;
	}

	@Override
	public ValidationResult validate(Principal principal, Answer answer) {
		if (Objects.equals(answer.getValue("createException"), "true")) {
			throw new RuntimeException("Eine erzeugte Exception!");
		}

		// Apart from the forced exception, validation is entirely the base class's.
		return super.validate(principal, answer);
	}

	@Override
	public DataStoreResults queryDataStore(String storeName, String term, int page, Map<String,String[]> storeParams) {
		logger.info("storeName: " + storeName);

		// Only the "organizations" store used by question 12's Select2 fields is served;
		// storeParams is not consulted.
		if (!storeName.equals("organizations"))
			throw new IllegalArgumentException("Der DataStore " + storeName + " wird nicht unterstützt!");

		// This local list shadows the static field. Matching is a case-insensitive substring test,
		// so "heid" finds the Heidelberg context, and an empty term matches all 99 contexts
		// because indexOf("") is 0.
		List<Context> contexts = findContexts(DataCollectorService.fromUserName("guest")).stream()
				.filter(c -> c.getTitle().toLowerCase().indexOf(term.toLowerCase()) >= 0)
				.collect(Collectors.toList());

		// Paging covers the whole filtered list. Each entry is keyed by context id and labelled
		// like "Universität Heidelberg - ID: 2".
		Pager pb = Pager.create(contexts.size(), page);
		return pb.convertToResults(contexts, Context::getId, c -> c.getTitle() + " - ID: " + c.getId());
	}

	@Override
	public void deleteAnswerOfPrincipal(Principal p, int qid) {
		// Only logs; nothing is removed.
		logger.info("deleteAnswerPrincipal ohne Funktion!: qid: " + qid);
	}

	@Override
	public List<Answer> findAnswers(Principal p, int qid) {
		List<Answer> res = new ArrayList<>();
		// Only question id 1000 returns an answer, an id none of the listed questions has; every
		// other id gets an empty list.
		if (qid == 1000) {
			Answer a = new Answer(1000, 1);
			a.setPrincipalName("PrincipalForFindAnswers");
			a.set("foundation", new String[] { "" });
			a.set("source", new String[] { "Die Quelle!" });
			res.add(a);
		}
		return res;
	}

	@Override
	public String getWidget(Principal p, String widgetName) {
		// The widget is built from its name alone, with no title or content added.
		return new Widget(widgetName).toHtml();
	}

}
