package kos.dc.client.model;

import jakarta.xml.bind.annotation.XmlSeeAlso;

import java.util.ArrayList;
import java.util.List;

/**
 * A question without its groups, as it is listed. A {@link Question} in a list of QuestionBase
 * keeps its groups in the XML.
 */
@XmlSeeAlso(Question.class)
public class QuestionBase {

  private int id;
  private String title;
  private Context context;
  private int priority;
  private List<Answer.AnswerRef> answeredBy = new ArrayList<>();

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

  public Context getContext() {
    return context;
  }

  public void setContext(Context context) {
    this.context = context;
  }

  public int getPriority() {
    return priority;
  }

  public void setPriority(int priority) {
    this.priority = priority;
  }

  public List<Answer.AnswerRef> getAnsweredBy() {
    return answeredBy;
  }

  public void setAnsweredBy(List<Answer.AnswerRef> answeredBy) {
    this.answeredBy = answeredBy;
  }
}
