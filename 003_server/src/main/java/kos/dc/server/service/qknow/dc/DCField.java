/*
 * A dc_question_type_field row. DCRepository.findOrCreateField looks it up by group id and name,
 * takes the first match, and inserts the row if there is none.
 */
package kos.dc.server.service.qknow.dc;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * A field of a type group (dc_question_type_field), found by its name.
 */
public class DCField {

    private int id;
    private int groupId;
    private String name;
    /**
     * findOrCreateField does not set it when it inserts the row; DCRepository.save(DCField) writes
     * it afterwards by id.
     */
    private String title;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getGroupId() {
        return groupId;
    }

    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public String toString() {
        return ReflectionToStringBuilder.toString(this, ToStringStyle.SHORT_PREFIX_STYLE);
    }
}
