package com.ibm.ad.srvcross.core.internal;

import com.ez.mu.utils.ExternalizeMessages;

import java.util.ResourceBundle;

/**
 * Messages for cross service
 * 
 */
public class Messages extends ExternalizeMessages {
  public static final String COPYRIGHT = "\n\nLicensed Materials - Property of IBM\n5737-B16\n© Copyright IBM Corp. 2003, 2016.\nUS Government Users Restricted Rights - Use, " //
      + "duplication or disclosure\nrestricted by GSA ADP Schedule Contract with IBM Corp.\n\n"; //$NON-NLS-1$

  /**
   * Bundle paths are resolved through ResourceBundle.getBundle with the default locale; both
   * getString overloads share this builder.
   */
  static ResourceBundleBuilder builder = new ResourceBundleBuilder() {
    public ResourceBundle getBundle(String bundlePath) {
      return ResourceBundle.getBundle(bundlePath);
    }
  };

  /**
   * Static access only; never instantiated.
   */
  private Messages() {
  }

  /**
   * Returns the value of the <code>key</code> in the <code>msgs</code> Class properties
   * 
   * @param msgs
   * @param key
   * @return the value Or if it has some error when searching the value in the<code>msgs</code> Class it will return the key.
   */
  public static String getString(Class msgs, String key) {
    return getString(msgs, key, null, builder);
  }

  /**
   * Returns the value of the <code>key</code> in the <code>msgs</code> Class properties
   * 
   * @param msgs
   * @param key
   * @param messageArguments
   * @return the value Or if it has some error when searching the value in the<code>msgs</code> Class it will return the key.
   */
  public static String getString(Class msgs, String key, Object[] messageArguments) {
    // The arguments array is passed through unchanged to the inherited lookup together with the
    // shared builder.
    return getString(msgs, key, messageArguments, builder);
  }

}
