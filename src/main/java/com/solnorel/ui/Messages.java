package com.solnorel.ui;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/** Loads the texts of the shared controls from their resource file */
public class Messages {
   private static ResourceBundle bundle = null;

   /** Fetch string from resource file based on given key */
   public static String getString(String key) {
      if (bundle == null) {
         try {
            bundle = ResourceBundle.getBundle("com/solnorel/ui/Ui");
         } catch (MissingResourceException mre) {
            bundle = ResourceBundle.getBundle("com/solnorel/ui/Ui",
                  new Locale("en_US"));
         }
      }
      String rval = " ";
      try {
         rval = bundle.getString(key);
      } catch (Exception e) {
         e.printStackTrace();
      }
      return rval;
   }
}
