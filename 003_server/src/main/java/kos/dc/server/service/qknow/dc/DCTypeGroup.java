/*
 * Mutable bean for one field group, tied to its question type through the typeId number rather
 * than an object reference; toString lists all three fields by reflection.
 */
package kos.dc.server.service.qknow.dc;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * A group of fields of a question type (dc_question_type_group), found by its name.
 */
public class DCTypeGroup {

    private int id;
    /**
     * Holds the owning DCType's id; nothing here checks that such a type exists.
     */
    private int typeId;
    private String name;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getTypeId() {
        return typeId;
    }

    public void setTypeId(int typeId) {
        this.typeId = typeId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return ReflectionToStringBuilder.toString(this, ToStringStyle.SHORT_PREFIX_STYLE);
    }
}
