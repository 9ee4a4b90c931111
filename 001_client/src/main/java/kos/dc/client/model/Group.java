package kos.dc.client.model;

import jakarta.xml.bind.annotation.XmlElement;

import java.util.ArrayList;
import java.util.List;

/**
 * One way to answer a question: its inputs are filled in together. An answer names its group by id.
 */
public class Group {

  private int id;
  @XmlElement(name = "input")
  private List<Input> inputs = new ArrayList<>();

  public int getId() {
    return id;
  }

  public void setId(int id) {
    this.id = id;
  }

  public List<Input> getInputs() {
    return inputs;
  }

  public void addInput(Input input) {
    inputs.add(input);
  }
}
