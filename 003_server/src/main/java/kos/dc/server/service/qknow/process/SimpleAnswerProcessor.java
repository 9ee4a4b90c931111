package kos.dc.server.service.qknow.process;

import java.io.BufferedReader;
import java.io.Console;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.UncheckedIOException;
import java.util.Collection;

import kos.dc.client.model.QuestionBase;
import kos.dc.server.process.AnswerProcessor;
import kos.dc.server.process.AnswerProcessorContext;
import kos.dc.server.service.qknow.DisambiguationService;
import kos.dc.server.service.qknow.data.Org;
import kos.dc.server.service.qknow.data.OrgLbl;
import kos.dc.server.service.qknow.data.OrgLblRelation;
import kos.dc.server.service.qknow.data.OrgRepository;
import kos.dc.server.service.qknow.dc.DCAnswer;
import kos.dc.server.service.qknow.dc.DCAnswerValue;
import kos.dc.server.service.qknow.dc.DCQuestion;
import kos.dc.server.service.qknow.dc.DCRepository;
import kos.dc.server.service.qknow.dc.DCType;

/**
 * Shows a submitted answer on the console and asks the operator to confirm it. Only a confirmed
 * answer can change data in the database.
 */
public class SimpleAnswerProcessor extends AnswerProcessor {

    // without a terminal (e.g. piped input or output) the answers are read from standard input
    private static final BufferedReader STDIN = new BufferedReader(new InputStreamReader(System.in));

    @Override
    public void process(AnswerProcessorContext ctx, DCAnswer answer) {
        ctx.getJdbcTemplate();
        final OrgRepository orgRep = ctx.getBean(OrgRepository.class);

        final DCRepository repository = ctx.getDCRepository();

        logger.info("answer: " + answer);

        // ab hier sollte die bearbeitung der antwort starten!

        Console terminal = System.console();
        PrintWriter console = terminal != null ? terminal.writer() : new PrintWriter(System.out, true);

        // beispiel um infos zur antwort zu erhalten
        console.printf("Infos zur Antwort id=%d %n", answer.getId());

        // Frage holen
        DCQuestion question = repository.findQuestion(answer.getQuestionId());
        // The question's ids and types are printed so the operator can judge the answer. The "y"
        // branch below reads the same original and second ids.
        console.printf("Question: %d %n", question.getQuestionTypeId());
        console.printf("Question-Original-Id: %d %n", question.getOriginalId());
        console.printf("Question-Original-Type: %s %n", question.getOriginalType());
        console.printf("Question-SecondId: %d %n", question.getSecondId());
        console.printf("Question-SecondType: %s %n", question.getSecondType());

        // Fragetyp holen
        DCType questiontype = repository.findType(question.getQuestionTypeId());
        console.printf("Type: %s %n", questiontype.getTitle());

        // Frage-Basis-Daten holen
        QuestionBase qb = ctx.getQuestionTemplateFactory().createBase(question);
        console.printf("Question.title: %s", qb.getTitle());

        // Antwortwerte holen
        Collection<DCAnswerValue> values = repository.findValues(answer);
        console.printf("Answer.values: %s", values);

        // hier beispiel um ueber user interaktion ("ok button") zu reagieren
        console.printf("Ist die Antwort ok? (y/n): ");
        String option;
        try {
            option = terminal != null ? terminal.readLine() : STDIN.readLine();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // Matching is exact and case-sensitive. Input such as "Y" or "yes" goes to default, and
        // nothing is changed.
        switch (option) {
            case "y":
                logger.info("yes!");
                // folgende aktionen stellen den hauptteil der Bearbeitung bereit.
                // mit diesen (oder eigenen) code koennen die daten in der DB bearbeitet werden.
                if (values.size() == 1) { // nur wenn es genau eine antwort gab...
                    // The size check above means this loop runs at most once. Answers with several
                    // values are ignored.
                    for (DCAnswerValue val : values) {
                        if (val.getFieldId() == 17) { // 17 = formular feld id
                            if ((val.getValue() != null) && (val.getValue().equalsIgnoreCase("orglbl_is_alternative_name_easy_recognizable"))) {
                                // "orglbl_is_alternative_name_easy_recognizable" wurde gewählt: Relation als alternativen Namen setzen
                                DisambiguationService ds = ctx.getBean(DisambiguationService.class);
                                // The original id gives the master organisation and the second id
                                // gives the label. The relation type is looked up by its title
                                // "alternative name".
                                Org masterOrg = ds.findOrg(question.getOriginalId());
                                OrgLbl orglbl = ds.findOrgLbl(question.getSecondId());
                                OrgLblRelation orglblrel = ds.findOrgLblRelation("alternative name");
                                // All three lookups finish before this update runs.
                                ds.updateOrgLblRelation(masterOrg,orglbl,orglblrel);
                                logger.info("In orglbl_org wurde der Typ der Relation aktualisiert");
                            }
                        }
                    }
                }
                break;
            case "n": // bsp beim 'nein' button keine Aktion
                logger.info("no!");
                break;
            default:
                // Unknown input is only logged, and the answer is left unchanged.
                logger.error("fall nicht berücksichtig!");
        }
    }

}
