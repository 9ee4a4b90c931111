package kos.dc.client.model;

import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * The answer of a user to one question: the chosen group and the values of its fields.
 */
@XmlRootElement
public class Answer {

  private int questionId;
  private int groupId;
  private String principalName;
  private List<Values> values = new ArrayList<>();

  public Answer() {
  }

  public Answer(int questionId, int groupId) {
    this.questionId = questionId;
    this.groupId = groupId;
  }

  public int getQuestionId() {
    return questionId;
  }

  public int getGroupId() {
    return groupId;
  }

  public String getPrincipalName() {
    return principalName;
  }

  public void setPrincipalName(String principalName) {
    this.principalName = principalName;
  }

  public List<Values> getValues() {
    return values;
  }

  public void set(String name, String[] values) {
    set(name, Arrays.stream(values).map(v -> new Value(v, null)).toArray(Value[]::new));
  }

  /**
   * Replaces the values of the field with this name.
   */
  public void set(String name, Value[] values) {
    this.values.removeIf(v -> v.name.equals(name));
    Values v = new Values();
    v.name = name;
    v.values.addAll(Arrays.asList(values));
    this.values.add(v);
  }

  /**
   * @return the first value of the field, or null if the field has none
   */
  public String getValue(String name) {
    return values.stream().filter(v -> v.name.equals(name) && !v.values.isEmpty())
        .map(v -> v.values.get(0).value).findFirst().orElse(null);
  }

  @Override
  public String toString() {
    return ReflectionToStringBuilder.toString(this, ToStringStyle.SHORT_PREFIX_STYLE);
  }

  /**
   * All values of one field.
   */
  public static class Values {
    private String name;
    private List<Value> values = new ArrayList<>();

    public String getName() {
      return name;
    }

    public List<Value> getValues() {
      return values;
    }

    @Override
    public String toString() {
      return name + "=" + values.stream().map(v -> v.value).collect(Collectors.toList());
    }
  }

  /**
   * One value; resolvedValue is the title of the row that the value points at, if it does.
   */
  public static class Value {
    private String value;
    private String resolvedValue;

    public Value() {
    }

    public Value(String value, String resolvedValue) {
      this.value = value;
      this.resolvedValue = resolvedValue;
    }

    public String getValue() {
      return value;
    }

    public String getResolvedValue() {
      return resolvedValue;
    }
  }

  /**
   * Who answered a question, and when.
   */
  public static class AnswerRef {
    private String principalName;
    private Date date;

    public String getPrincipalName() {
      return principalName;
    }

    public void setPrincipalName(String principalName) {
      this.principalName = principalName;
    }

    public Date getDate() {
      return date;
    }

    public void setDate(Date date) {
      this.date = date;
    }
  }
}
