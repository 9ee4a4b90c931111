/*
 * Holds a question context as it travels in XML. Type and id identify it and title names it.
 * Priority and numberOfAnswers are filled in through their setters, since the three-argument
 * constructor leaves them 0.
 */
package kos.dc.client.model;

/**
 * A context of questions, e.g. an organisation, identified by its type and id.
 */
public class Context {

  private String type;
  private int id;
  private String title;
  private int priority;
  private int numberOfAnswers;

  /**
   * JAXB needs this constructor to create the object when reading XML.
   */
  public Context() {
  }

  public Context(String type, int id, String title) {
    this.type = type;
    this.id = id;
    this.title = title;
  }

  public String getType() {
    return type;
  }

  public int getId() {
    return id;
  }

  public String getTitle() {
    return title;
  }

  public int getPriority() {
    return priority;
  }

  public void setPriority(int priority) {
    this.priority = priority;
  }

  public int getNumberOfAnswers() {
    return numberOfAnswers;
  }

  public void setNumberOfAnswers(int numberOfAnswers) {
    this.numberOfAnswers = numberOfAnswers;
  }
}
