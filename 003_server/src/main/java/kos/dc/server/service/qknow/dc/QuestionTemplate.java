package kos.dc.server.service.qknow.dc;

import java.util.ArrayList;
import java.util.Arrays;

import kos.dc.client.model.Context;
import kos.dc.server.service.utils.HTML;
import kos.dc.server.service.utils.QuestionBuilder;
import kos.dc.server.service.utils.Widget;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Baut die Gruppen der Fragen eines Fragetyps. Die Klasse wird in dc_question_type genannt und
 * von der {@link QuestionTemplateFactory} erzeugt.
 */
public abstract class QuestionTemplate {

    protected Logger logger = LogManager.getLogger(getClass());

    private QuestionTemplateFactory factory;

    public void setQuestionTemplateFactory(QuestionTemplateFactory factory) {
        this.factory = factory;
    }

    /**
     * Die Gruppen der Frage q: Gruppen mit optionId sind Antwortmöglichkeiten, die anderen halten ein Widget.
     */
    public abstract FieldGroups createOptions(DCQuestion q);

    /**
     * Beginnt die Frage mit id qid: Kontext, Titel des Fragetyps und Priorität.
     */
    public QuestionBuilder init(int qid) {
        DCQuestion q = getDCRepository().findQuestion(qid);
        DCContext c = getDCRepository().findContext(q.getContextId());
        DCType type = getDCRepository().findType(q.getQuestionTypeId());
        return new QuestionBuilder(new Context(c.getOriginalType(), c.getId(), c.getTitle()), qid, type.getTitle())
                .setPriority(q.getPriority());
    }

    protected JdbcTemplate getJdbcTemplate() {
        return factory.jdbcTemplate;
    }

    protected DCRepository getDCRepository() {
        return factory.rep;
    }

    protected <T> T getBean(Class<T> type) {
        return factory.ctx.getBean(type);
    }

    public static class FieldGroups extends ArrayList<FieldGroup> {

        public FieldGroups addGroup(String optionId, HTML... elements) {
            FieldGroup group = new FieldGroup();
            group.optionId = optionId;
            group.addAll(Arrays.asList(elements));
            add(group);
            return this;
        }

        /**
         * Eine Gruppe ohne optionId, die nur das Widget zeigt
         */
        public FieldGroups addGroup(Widget widget) {
            return addGroup(null, widget);
        }
    }

    public static class FieldGroup extends ArrayList<HTML> {

        private String optionId;

        public String getOptionId() {
            return optionId;
        }
    }
}
