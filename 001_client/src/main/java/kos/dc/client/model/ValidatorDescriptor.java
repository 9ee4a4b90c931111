package kos.dc.client.model;

import java.net.URI;
import java.util.function.Predicate;

/**
 * Says whether an input is required and which {@link Validator} checks its values. The validator
 * travels as its class name.
 */
public class ValidatorDescriptor {

  private boolean required;
  private String validator;

  public boolean isRequired() {
    return required;
  }

  public void setRequired(boolean required) {
    this.required = required;
  }

  public Class<? extends Validator> getValidator() {
    try {
      return validator == null ? null : Class.forName(validator).asSubclass(Validator.class);
    } catch (ClassNotFoundException e) {
      throw new IllegalStateException("Unbekannter Validator: " + validator, e);
    }
  }

  public void setValidator(Class<? extends Validator> validator) {
    this.validator = validator == null ? null : validator.getName();
  }

  /**
   * Accepts or rejects one value of a field. Implementations need a public no-arg constructor.
   */
  public interface Validator extends Predicate<String> {
    String getMessage(String fieldName);
  }

  public static class IntValidator implements Validator {
    @Override
    public boolean test(String value) {
      return value.matches("[-+]?\\d+");
    }

    @Override
    public String getMessage(String fieldName) {
      return String.format("Das Feld \"%s\" muss eine ganze Zahl sein!", fieldName);
    }
  }

  public static class URLValidator implements Validator {
    @Override
    public boolean test(String value) {
      try {
        new URI(value).toURL();
        return true;
      } catch (Exception e) {
        return false;
      }
    }

    @Override
    public String getMessage(String fieldName) {
      return String.format("Das Feld \"%s\" muss eine gültige URL sein!", fieldName);
    }
  }
}
