/*
 * Describes one form field. Only the full constructor sets the four properties; the no-arg
 * constructor lets JAXB create the object and fill its fields directly.
 */
package kos.dc.client.model;

/**
 * A form field of a group: its name, title, HTML and validation.
 */
public class Input {

  private String name;
  private String title;
  private String html;
  private ValidatorDescriptor validatorDescriptor;

  public Input() {
  }

  public Input(String name, String title, String html, ValidatorDescriptor validatorDescriptor) {
    this.name = name;
    this.title = title;
    this.html = html;
    this.validatorDescriptor = validatorDescriptor;
  }

  public String getName() {
    return name;
  }

  public String getTitle() {
    return title;
  }

  public String getHtml() {
    return html;
  }

  public ValidatorDescriptor getValidatorDescriptor() {
    return validatorDescriptor;
  }
}
