/*
 * One value of a dc_answer row; DCRepository.findValues reads these ordered by id.
 */
package kos.dc.server.service.qknow.dc;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * One value of a stored answer (dc_answer_value); type names the table the value points at, if it does.
 */
public class DCAnswerValue {

    private int id;
    private int answerId;
    private int fieldId;
    /**
     * For a Ref, DCRepository.save stores the referenced row's id as text here; otherwise it
     * stores the value as given.
     */
    private String value;
    /**
     * Null for a plain value. For a Ref it holds the table name, which DCRepository.findValue can
     * use with the id in value to read that row.
     */
    private String type;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getAnswerId() {
        return answerId;
    }

    public void setAnswerId(int answerId) {
        this.answerId = answerId;
    }

    public int getFieldId() {
        return fieldId;
    }

    public void setFieldId(int fieldId) {
        this.fieldId = fieldId;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return ReflectionToStringBuilder.toString(this, ToStringStyle.SHORT_PREFIX_STYLE);
    }
}
