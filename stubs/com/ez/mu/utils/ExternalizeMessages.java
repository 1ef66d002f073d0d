package com.ez.mu.utils;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Stand-in for the client's message lookup base class: reads the bundle named after a class.
 */
public class ExternalizeMessages {

  /**
   * Loads a resource bundle by its path
   */
  public interface ResourceBundleBuilder {
    ResourceBundle getBundle(String bundlePath);
  }

  /**
   * @return the value of the key in the bundle of msgs, formatted with the arguments when given, or the key on any error
   */
  public static String getString(Class msgs, String key, Object[] messageArguments, ResourceBundleBuilder builder) {
    try {
      String value = builder.getBundle(msgs.getName()).getString(key);
      return messageArguments == null ? value : MessageFormat.format(value, messageArguments);
    } catch (Exception e) {
      return key;
    }
  }
}
