/*
 * Pairs a context's type name with its id; it has no setters, so both stay as the constructor set
 * them.
 */
package kos.dc.client.model;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * Identifies a context by its type name and id.
 */
public class ContextID {

  private String type;
  private int id;

  public ContextID(String type, int id) {
    this.type = type;
    this.id = id;
  }

  public String getType() {
    return type;
  }

  public int getId() {
    return id;
  }

  @Override
  public String toString() {
    // Prints each field by reflection, e.g. ContextID[type=org,id=5].
    return ReflectionToStringBuilder.toString(this, ToStringStyle.SHORT_PREFIX_STYLE);
  }
}
