/*
 * A dc_answer row as read by DCRepository's answer query, which joins dc_user to fill userName.
 * The other properties map from columns by name, e.g. type_group_id to typeGroupId.
 */
package kos.dc.server.service.qknow.dc;

import java.util.Date;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * A stored answer (dc_answer) of a user to a question, in one type group.
 */
public class DCAnswer {

    private int id;
    private int questionId;
    private int userId;
    /**
     * Not a dc_answer column: it comes from u.name through the alias user_name in ANSWER_SQL.
     */
    private String userName;
    /**
     * DCRepository.save writes the group id of the client Answer here.
     */
    private int typeGroupId;
    /**
     * DCRepository.save sets this to the time of saving. findAnswers lists a question's answers in
     * this order, and id breaks ties.
     */
    private Date creationDate;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getQuestionId() {
        return questionId;
    }

    public void setQuestionId(int questionId) {
        this.questionId = questionId;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public int getTypeGroupId() {
        return typeGroupId;
    }

    public void setTypeGroupId(int typeGroupId) {
        this.typeGroupId = typeGroupId;
    }

    public Date getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(Date creationDate) {
        this.creationDate = creationDate;
    }

    @Override
    public String toString() {
        return ReflectionToStringBuilder.toString(this, ToStringStyle.SHORT_PREFIX_STYLE);
    }
}
