package kos.dc.client.model;

import jakarta.xml.bind.annotation.XmlElement;

import java.util.ArrayList;
import java.util.Collection;

/**
 * A question with the groups of inputs from which the user answers one.
 */
public class Question extends QuestionBase {

  @XmlElement(name = "group")
  private Collection<Group> groups = new ArrayList<>();

  public Collection<Group> getGroups() {
    return groups;
  }

  public void setGroups(Collection<Group> groups) {
    this.groups = groups;
  }
}
