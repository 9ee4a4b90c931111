/*
 * A dc_question row as read by DCRepository's question query, plus answerCount, which that query
 * counts from dc_answer. contextId and questionTypeId tie the question to its context and type,
 * and the original and second type/id pairs point at rows of other tables.
 */
package kos.dc.server.service.qknow.dc;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * A question (dc_question) of a context and a question type, about a row (originalType/originalId) and a second row (secondType/secondId).
 */
public class DCQuestion {

    private int id;
    private int contextId;
    /**
     * DCRepository.findType looks this id up in dc_question_type.
     */
    private int questionTypeId;
    private String originalType;
    private int originalId;
    private String secondType;
    /**
     * An int, so a NULL column reads as 0 through the repository mapper's primitive defaulting.
     */
    private int secondId;
    /**
     * findQuestionIds orders the questions of a context by priority descending, then by id.
     */
    private int priority;
    /**
     * Counts answers from all users; it is 0 exactly for the questions that findOpenQuestionIds
     * returns.
     */
    private int answerCount;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getContextId() {
        return contextId;
    }

    public void setContextId(int contextId) {
        this.contextId = contextId;
    }

    public int getQuestionTypeId() {
        return questionTypeId;
    }

    public void setQuestionTypeId(int questionTypeId) {
        this.questionTypeId = questionTypeId;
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

    public String getSecondType() {
        return secondType;
    }

    public void setSecondType(String secondType) {
        this.secondType = secondType;
    }

    public int getSecondId() {
        return secondId;
    }

    public void setSecondId(int secondId) {
        this.secondId = secondId;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public int getAnswerCount() {
        return answerCount;
    }

    public void setAnswerCount(int answerCount) {
        this.answerCount = answerCount;
    }

    @Override
    public String toString() {
        return ReflectionToStringBuilder.toString(this, ToStringStyle.SHORT_PREFIX_STYLE);
    }
}
