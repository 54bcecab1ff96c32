/*
 * Looks up localized strings by key in the LongCube resource bundle, loading the bundle lazily on
 * the first call and sharing it after that.
 */
package com.solnorel.application.longcube;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages {
    private static ResourceBundle bundle = null;

    public static String getMessage(String s) {
        if (bundle == null) {
            try {
                bundle =
                    ResourceBundle.getBundle("com/solnorel/application/longcube/LongCube");
            } catch (MissingResourceException e) {
                // missing long cube resource bundle, fall back to en_US
                bundle =
                    ResourceBundle.getBundle("com/solnorel/application/longcube/LongCube",
                                             new Locale("en_US"));
            }
        }

        // A key the bundle lacks prints a stack trace and yields a single space, never null, so
        // callers can use the result directly.
        String message = " ";
        try {
            message = bundle.getString(s);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return message;
    }

}
