/*
 * Mutable bean for one question type, filled through its setters; QuestionTemplate.init looks it
 * up by the question's type id and passes getTitle() to the new QuestionBuilder as the question's
 * title.
 */
package kos.dc.server.service.qknow.dc;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * A question type (dc_question_type): its title and the QuestionTemplate class that builds its questions.
 */
public class DCType {

    private int id;
    private String title;
    /**
     * Kept as a plain class name string; nothing in this bean resolves it or checks that it names
     * a class.
     */
    private String questionTemplateClass;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getQuestionTemplateClass() {
        return questionTemplateClass;
    }

    public void setQuestionTemplateClass(String questionTemplateClass) {
        this.questionTemplateClass = questionTemplateClass;
    }

    @Override
    public String toString() {
        return ReflectionToStringBuilder.toString(this, ToStringStyle.SHORT_PREFIX_STYLE);
    }
}
