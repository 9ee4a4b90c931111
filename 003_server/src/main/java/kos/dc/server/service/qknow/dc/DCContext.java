/*
 * A dc_context row read by DCRepository's context query. numberOfAnswers is not a column: the
 * query counts the answers to all questions of the context.
 */
package kos.dc.server.service.qknow.dc;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * A context of questions (dc_context), based on a row of another table (originalType, originalId).
 */
public class DCContext {

    private int id;
    /**
     * findQuestionIds matches this against the ContextID type, while the ContextID id is matched
     * against id, not originalId.
     */
    private String originalType;
    private int originalId;
    private String title;
    /**
     * findContexts lists contexts by priority descending, then by title.
     */
    private int priority;
    /**
     * Filled from the alias number_of_answers. It is 0 for a context without answers, because
     * count(*) in the subquery yields 0.
     */
    private int numberOfAnswers;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getOriginalType() {
        return originalType;
    }

    public void setOriginalType(String originalType) {
        this.originalType = originalType;
    }

    public int getOriginalId() {
        return originalId;
    }

    public void setOriginalId(int originalId) {
        this.originalId = originalId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public int getNumberOfAnswers() {
        return numberOfAnswers;
    }

    public void setNumberOfAnswers(int numberOfAnswers) {
        this.numberOfAnswers = numberOfAnswers;
    }

    @Override
    public String toString() {
        return ReflectionToStringBuilder.toString(this, ToStringStyle.SHORT_PREFIX_STYLE);
    }
}
