/*
 * Looks up localised strings by key from the Diff resource bundle, which is loaded on first use
 * and then reused.
 */
package com.solnorel.application.longcube.diff;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/** Loads Message Strings from resource file */
public class Messages {
  private static ResourceBundle bundle = null;

  /** Fetch string from resource file based on given key */
  public static String getMessage(String key) {
    if (bundle == null) {
      try {
        // If the default-locale lookup fails, it is retried with an explicit locale; a failure
        // there propagates.
        bundle = ResourceBundle.getBundle(
          "com/solnorel/application/longcube/diff/Diff");
      } catch (MissingResourceException mre) {
        bundle = ResourceBundle.getBundle(
          "com/solnorel/application/longcube/diff/Diff",
          new Locale("en_US"));
      }
    }
    // A missing key prints a stack trace and yields a single space, never null.
    String rval = " ";
    try {
      rval = bundle.getString(key);
    } catch (Exception e) {
      e.printStackTrace();
    }
    return rval;
  }
}
