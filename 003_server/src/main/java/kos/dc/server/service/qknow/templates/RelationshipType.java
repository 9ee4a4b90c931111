/*
 * Builds a multi-step German data-collection form for deciding how an organisation label relates
 * to a context organisation, and saves a dependent organisation when the answer calls for it.
 * createOptions assembles the form groups and fills several select inputs from database tables,
 * using getHierarchySQL to list organisations linked to the context organisation. postSave runs
 * after an answer is stored. It looks up the chosen relationship code among the autosave relation
 * types and, on a match, hands a processor to AnswerProcessorService that creates the dependent
 * organisation through DisambiguationService. Both methods reach the database through
 * getJdbcTemplate and resolve the question context through getDCRepository.
 */
package kos.dc.server.service.qknow.templates;

import java.security.Principal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import kos.dc.client.model.Answer;
import kos.dc.client.model.ValidatorDescriptor;
import kos.dc.client.results.Result;
import kos.dc.server.process.AnswerProcessor;
import kos.dc.server.process.AnswerProcessorContext;
import kos.dc.server.process.AnswerProcessorService;
import kos.dc.server.service.qknow.DisambiguationService;
import kos.dc.server.service.qknow.QKnowDataCollectorService;
import kos.dc.server.service.qknow.data.Org;
import kos.dc.server.service.qknow.data.OrgLbl;
import kos.dc.server.service.qknow.dc.DCAnswer;
import kos.dc.server.service.qknow.dc.DCContext;
import kos.dc.server.service.qknow.dc.DCQuestion;
import kos.dc.server.service.qknow.dc.DCRepository;
import kos.dc.server.service.qknow.dc.QuestionTemplate;
import kos.dc.server.service.utils.HTMLInput;
import kos.dc.server.service.utils.Ref;
import kos.dc.server.service.utils.Select2;
import kos.dc.server.service.utils.SelectInput;
import kos.dc.server.service.utils.Textarea;
import kos.dc.server.service.utils.Widget;

import org.apache.commons.lang3.StringUtils;
import org.springframework.jdbc.core.RowCallbackHandler;

/**
 * DC Template für OrgLbl, die sich auf die gleiche Orga beziehen.
 *
 */
public class RelationshipType extends QuestionTemplate implements QKnowDataCollectorService.NewAnswerCallback {

	/**
	 * Returns SQL listing the given organisation and every organisation linked to it by one, two
	 * or three org_relation hops. Each row holds the id of the lowest organisation in a chain and
	 * a text path ending in that organisation's bold title, with relation types in brackets. UNION
	 * removes only rows that match in both id and text, so one id can still appear several times
	 * with different paths.
	 */
	protected String getHierarchySQL(int orgID) {
		String sqlmaster = "select * from ( SELECT o1.id as id, concat(o4.title, \" -> \", o3.title, \" (\", orgrtype3.title, \") -> \", o2.title, \" (\", orgrtype2.title, \") -> <b>\", o1.title, \"</b> (\", orgrtype1.title, \")\") as txt \r\n"
				+ "    FROM qknow_dusdal.org_relation orgr1\r\n"
				+ "    left join qknow_dusdal.org_relation orgr2 on orgr1.org_to=orgr2.org_from\r\n"
				+ "    left join qknow_dusdal.org_relation orgr3 on orgr2.org_to=orgr3.org_from\r\n"
				+ "\tleft join org o1 on orgr1.org_from=o1.id\r\n" + "\tleft join org o2 on orgr1.org_to=o2.id\r\n"
				+ "    left join org o3 on orgr2.org_to=o3.id\r\n"
				+ "    left join org o4 on orgr3.org_to=o4.id\r\n"
				+ "\tleft join org_relationtype orgrtype1 on orgr1.relationtype=orgrtype1.id\r\n"
				+ "    left join org_relationtype orgrtype2 on orgr2.relationtype=orgrtype2.id\r\n"
				+ "    left join org_relationtype orgrtype3 on orgr3.relationtype=orgrtype3.id\r\n"
				+ "\twhere o4.id=${ORGID}\r\n" + "    union\r\n"
				+ "SELECT o1.id as id, concat(o3.title, \" -> \", o2.title, \" (\", orgrtype2.title, \") -> <b>\", o1.title, \"</b> (\", orgrtype1.title, \")\") as txt \r\n"
				+ "    FROM qknow_dusdal.org_relation orgr1\r\n"
				+ "    left join qknow_dusdal.org_relation orgr2 on orgr1.org_to=orgr2.org_from\r\n"
				+ "\tleft join org o1 on orgr1.org_from=o1.id\r\n" + "\tleft join org o2 on orgr1.org_to=o2.id\r\n"
				+ "    left join org o3 on orgr2.org_to=o3.id\r\n"
				+ "\tleft join org_relationtype orgrtype1 on orgr1.relationtype=orgrtype1.id\r\n"
				+ "    left join org_relationtype orgrtype2 on orgr2.relationtype=orgrtype2.id\r\n"
				+ "\twhere o3.id=${ORGID}\r\n" + "\tunion\r\n"
				+ "SELECT o1.id as id, concat(o2.title, \" -> <b>\", o1.title, \"</b> (\", orgrtype.title, \")\") as txt \r\n"
				+ "    FROM qknow_dusdal.org_relation orgr\r\n" + "\tleft join org o1 on orgr.org_from=o1.id\r\n"
				+ "\tleft join org o2 on orgr.org_to=o2.id\r\n"
				+ "\tleft join org_relationtype orgrtype on orgr.relationtype=orgrtype.id\r\n"
				+ "\twhere o2.id=${ORGID}\r\n" + "    union\r\n"
				+ "select o.id as id, concat(\"<b>\", o.title,\"</b>\")  as txt from org o where o.id=${ORGID}) as hierarchy order by txt";

		// Every ${ORGID} placeholder is replaced with the decimal int; for example 42 turns each
		// condition into o4.id=42.
		return sqlmaster.replace("${ORGID}", "" + orgID);
	}

	/**
	 * Returns the groups in display order: the info box, then steps one to four, then the problem
	 * box. Step two is added only when the hierarchy query yields options. Each database-backed
	 * select is filled before it is added to a group.
	 */
	@Override
	public FieldGroups createOptions(DCQuestion q) {

		DCRepository rep = getDCRepository();
		// The context's original id is the organisation whose surroundings the hierarchy query
		// lists.
		DCContext context = rep.findContext(q.getContextId());

		FieldGroups res = new FieldGroups();

		res.addGroup(createInfoBox(q));
		Widget wid = new Widget("info").setTitle("1. Schritt: Namensähnlichkeit überprüfen")
				.addParagraph("Bitte überprüfen Sie zuerst, ob die beiden Namen die gleiche Organisation bezeichnen. Dazu ist meist keine Recherche nötig.");
		res.addGroup(wid);

		res.addGroup("relationshipTypeOptionID-alt-name", new SelectInput("Leicht erkennbarer alternativer Name",
				"relationshipType-Easy")
						.addOption("orglbl_is_alternative_name_easy_recognizable",
								"${orglbl} ist ohne Recherche erkennbar ein <b>alternativer Name</b> für ${orga}")
						.setRequired(true));

		SelectInput formInputEnvironment = new SelectInput(
				"${orglbl} ist ein leicht erkennbarer Name für die folgende Organisation im Umfeld",
				"orglbl_is_alternative_name_easy_recognizable_partner").setSingleValue();

		// Ids already added, so each organisation appears once even when the query returns several
		// paths to it.
		List<Integer> idsEnvironment = new ArrayList<>();

		// Rows arrive ordered by path text, so for an id with two paths only the alphabetically
		// first path becomes its label.
		getJdbcTemplate().query(getHierarchySQL(context.getOriginalId()), (RowCallbackHandler) rs -> {
			int id = rs.getInt("id");

			if (!idsEnvironment.contains(id)) {
				formInputEnvironment.addOption(new Ref("org", id), rs.getString("txt"));
				idsEnvironment.add(id);
			}

		});

		// With no rows, for example when no organisation has the context's id, the environment
		// step and its required select are left out entirely.
		if (!formInputEnvironment.getOptions().isEmpty()) {

			Widget wid2 = new Widget("info")
					.setTitle("2. Schritt: Namensähnlichkeit mit verbundenen Organisationen überprüfen")
					.addParagraph(
							"Sie sehen hier Organisationen im Umfeld von ${orga}. Bitte schauen Sie, ob es hier eine Namensähnlichkeit zu ${orglbl} gibt.");
			res.addGroup(wid2);

			res.addGroup("relationshipTypeOptionID-alt-name-partner", formInputEnvironment.setRequired(true));

		}

		Widget wid3 = new Widget("info").setTitle("3. Schritt: Websites suchen").addParagraph(
				"Falls keine Namensähnlichkeit vorliegt, suchen Sie bitte jetzt die beiden Organisationen im Web. Falls Sie dabei auf Probleme stossen, wählen Sie die folgende Option:");
		res.addGroup(wid3);

		// This select is not marked required, unlike the selects in steps one and two.
		res.addGroup("relationshipTypeOptionID-not-found", new SelectInput("Grundsätzliche Probleme",
				"relationshipType-Error").addOption("orglbl_unknown", "${orglbl} habe ich nicht gefunden")

						.addOption("orglbl_no_organization", "${orga} ist keine Organisation"));

		Widget wid4 = new Widget("info").setTitle("4. Schritt: Organisation oder Einheit anlegen").addParagraph(
				"Falls Sie beide Organisationen im Web gefunden haben und für die fragliche Organisation keine Namensgleichheit aus Schritt 1 vorliegt, legen Sie bitte die Organisation oder Einheit jetzt an.");

		SelectInput formInputMaster = new SelectInput("Die wichtigste Partnerorganisation von ${orglbl} ist:",
				"orglbl_is_related_to_master").setSingleValue();

		List<Integer> idsMaster = new ArrayList<>();

		// Runs the same hierarchy query a second time, because the master select needs its own
		// options and its own duplicate check.
		getJdbcTemplate().query(getHierarchySQL(context.getOriginalId()), (RowCallbackHandler) rs -> {
			int id = rs.getInt("id");

			if (!idsMaster.contains(id)) {
				formInputMaster.addOption(new Ref("org", id), rs.getString("txt"));
				idsMaster.add(id);
			}

		});

		// Free search over the org store, for cases where no listed organisation fits as the main
		// partner.
		Select2 sel2 = new Select2(
				"Falls keine Organisation als wichtigste Partnerorganisation passt, können Sie hier eine suchen:",
				"orglbl_is_related_to_master_from_org_selected").setStore("org");

		SelectInput formInputLegalForm = new SelectInput("Rechtsform", "orglbl_legal_form").setSingleValue();

		// Only active legal forms are offered, in their configured position order, with a
		// reference to the orglegal row as value.
		getJdbcTemplate().query("select * from orglegal where inactive=0 order by position", (RowCallbackHandler) rs -> {
			formInputLegalForm.addOption(new Ref("orglegal", rs.getInt("id")), rs.getString("title"));
		});

		SelectInput formInputOrgForm = new SelectInput("Organisationsform von ${orglbl}", "orglbl_orgform")
				.setSingleValue();

		getJdbcTemplate().query("SELECT * FROM orgform where inactive=0 order by position",
				(RowCallbackHandler) rs -> {
					formInputOrgForm.addOption(new Ref("orgform", rs.getInt("id")), rs.getString("title_ger"));
				});

		SelectInput formInputRelationshipType = new SelectInput(
				"${orglbl} steht in folgender Beziehung zu der wichtigsten Partnerorganisation", "relationshipType")
						.setSingleValue();

		// Options are keyed by the relation type's code string rather than a Ref; postSave matches
		// this code against the autosave types.
		getJdbcTemplate().query("SELECT * FROM org_relationtype \r\n" + "where reltype='conclusion' order by position",
				(RowCallbackHandler) rs -> {
					formInputRelationshipType.addOption(rs.getString("code"),
							"<b>" + rs.getString("title_long") + "</b> " + rs.getString("example"));
				});

		/*
		 * Organisationen in der Relation
		 */
		res.addGroup(wid4);
		// All step-four inputs share one group, so they appear together after the step-four
		// widget.
		res.addGroup("relationshipTypeOptionID",
						new HTMLInput("Vollständiger Name für ${orglbl} (Deutsch)", "orglbl_fullname")
								.setRequired(true).setDescription(
										"Bitte geben Sie den vollständigen Namen der Organisation an. Idealerweise sollte auch auf Groß-/Kleinschreibung sowie auf Trennzeichen geachtet werden."),
						new HTMLInput("Vollständiger Name für ${orglbl} (Englisch)", "orglbl_fullname_eng")
								.setRequired(false).setDescription(
										"Bitte geben Sie den vollständigen Namen der Organisation auf Englisch ein, wenn er auffindbar ist. Idealerweise sollte auch auf Groß-/Kleinschreibung sowie auf Trennzeichen geachtet werden."),
						new HTMLInput("URL für ${orglbl}", "orglbl_url").setRequired(true).setValidator(ValidatorDescriptor.URLValidator.class)
								.setDescription(
										"Es ist nicht zwingend eine Hauptdomain sondern kann auch ein Pfad auf einer anderen Hauptdomain sein."),
						new Textarea("Impressum für ${orglbl}", "orglbl_impressum").setRequired(true).setDescription(
								"Bitte kopieren Sie den Part des Impressums, in dem die rechtliche Situtation deutlich wird"),
						formInputLegalForm, formInputOrgForm, new HTMLInput("Weitere Quelle für ${orglbl}",
								"orglbl_url_additional").setRequired(false).setValidator(ValidatorDescriptor.URLValidator.class)
										.setDescription("Gibt es noch eine weitere Quelle (z.B. eine eigene Wiki-Page?"),
						formInputMaster, sel2, new SelectInput(
								"Bezieht sich das Design von ${orglbl} auf das Design der wichtigsten Partnerorganisation?",
								"designSimilarity").setSingleValue().addOption("orglbl_design_same_logo", "gleiches Logo")
										.addOption("orglbl_design_logo_reference", "Logo enthält in Bild- oder Wortmarke einen Bezug")
										.addOption("orglbl_design_logo_main_partner_visible", "Logo ist eigenständig und Logo des Partners ist ebenfalls sichtbar")
										.addOption("orglbl_design_similar_ci", "anderes Logo aber Design greift Corporate Identity-Elemente auf")
										.addOption("orglbl_design_similar_design", "anderes Logo aber ähnliche Symbolik")
										.addOption("orglbl_design_no_similarity", "keine Ähnlichkeit"),
						formInputRelationshipType.setRequired(true),
						new HTMLInput("Bezeichnung der Beziehung", "orglbl_relationship_name").setRequired(false)
								.setDescription("Gibt es einen Namen für die Art der Beziehung?"),
						new HTMLInput("Bearbeitungshinweis / Kommentar", "orglbl_comment").setRequired(false)
								.setDescription("Müssen wir diesen Fall diskutieren?"));

		Widget widError = new Widget("warning").setTitle("Grundsätzliches Problem")
				.addParagraph("Falls das Formular für diesen Fall nicht verwendbar war, beschreiben Sie bitte hier das Problem.");
		res.addGroup(widError);

		// A required free-text field for cases the form cannot represent.
		res.addGroup("major_problem", new Textarea("Problem mit dem Formular", "not-coded").setRequired(true)
				.setDescription(
						"Falls der Fall nicht mit dem Formular abbildbar ist, bitte das Problem schildern, so dass wir das Formular erweitern können"));

		return res;
	}

	/**
	 * Shows the label id, taken from the question's second id, and the context id so the case can
	 * be identified.
	 */
	private Widget createInfoBox(DCQuestion q) {
		Widget res = new Widget("warning");
		res.add("Info zu OrgLbl ${orglbl}, id = " + q.getSecondId());
		res.add("<br>Info zu Orga ${orga}, id = " + q.getContextId());
		return res;
	}

	/**
	 * Creates a dependent organisation only when the chosen relationship code belongs to a
	 * conclusion type with autosave=1. Any other code, or no answer, skips creation, and the
	 * interface's default postSave result is returned in every case.
	 */
	@Override
	public Result postSave(Principal p, Answer a, DCAnswer persistentAnswer) {
		String relationshipType = a.getValue("relationshipType");

		logger.info("relationshipType: " + relationshipType);

		// Maps each autosave relation type code to its id. A missing or unknown code yields null
		// from get, which makes the next check fail.
		HashMap<String, Integer> reltype = new HashMap<String, Integer>();
		getJdbcTemplate().query("SELECT * FROM qknow_dusdal.org_relationtype \r\n"
				+ "where reltype='conclusion' and autosave=1 order by position", (RowCallbackHandler) rs -> {
					reltype.put(rs.getString("code"), rs.getInt("id"));
				});

		if (reltype.get(relationshipType) != null) {
			DCRepository rep = getDCRepository();
			DCQuestion question = rep.findQuestion(a.getQuestionId());
			DCContext context = rep.findContext(question.getContextId());

			// The master defaults to the context's original organisation. A non-empty master
			// selection overrides it with the id parsed from its Ref value.
			int masterOrgID = context.getOriginalId();
			String related_to_master = a.getValue("orglbl_is_related_to_master");

			if (StringUtils.isNotEmpty(related_to_master)) {
				masterOrgID = Ref.of(related_to_master).getId();
			}

			// Copied into final locals so the anonymous processor below can capture them.
			final int orglblID = question.getSecondId();
			final int theMasterID = masterOrgID;
			AnswerProcessorService aps = getBean(AnswerProcessorService.class);
			// The work is handed to AnswerProcessorService together with the stored answer rather
			// than done inline. The processor obtains its DisambiguationService from the processor
			// context.
			aps.process(new AnswerProcessor() {
				@Override
				public void process(AnswerProcessorContext ctx, DCAnswer answer) {
					DisambiguationService ds = ctx.getBean(DisambiguationService.class);

					Org masterOrg = ds.findOrg(theMasterID);
					OrgLbl orglbl = ds.findOrgLbl(orglblID);

					// The label's own title and the entered full German name are passed along with
					// the relation type id looked up from the autosave map.
					ds.newDependentOrganization(masterOrg, orglbl, orglbl.getTitle(), a.getValue("orglbl_fullname"),
							reltype.get(relationshipType));
				}
			}, persistentAnswer);
		}

		return QKnowDataCollectorService.NewAnswerCallback.super.postSave(p, a, persistentAnswer);
	}

}
