package kos.dc.client.results;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;

/**
 * The answer was taken and leads to the follow-up question with this id.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class FollowupResult extends Result {

  private int questionId;

  public int getQuestionId() {
    return questionId;
  }

  public void setQuestionId(int questionId) {
    this.questionId = questionId;
  }
}
