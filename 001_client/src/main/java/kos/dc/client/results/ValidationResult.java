package kos.dc.client.results;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The errors of a validated answer, by field name. Without errors the answer is valid.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class ValidationResult extends Result {

  private Map<String, String> errors = new LinkedHashMap<>();

  public Map<String, String> getErrors() {
    return errors;
  }

  public void addError(String fieldName, String message) {
    errors.put(fieldName, message);
  }
}
