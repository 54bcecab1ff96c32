package com.solnorel.application.longcube.localbackup;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * <p>
 * Get the localized strings from the property file.
 */
public class LocalizedStrings {
	private static ResourceBundle bundle = null;

	public static String localize(String key) {
		// Get the resource bundle for the desired locale.
		if (bundle == null) {
			try {
				LocalizedStrings.bundle = ResourceBundle.getBundle("com/solnorel/application/longcube/localbackup/LocalBackup");
			} catch (MissingResourceException e1) {
				LocalizedStrings.bundle = ResourceBundle.getBundle("com/solnorel/application/longcube/localbackup/LocalBackup", Locale.ENGLISH);
			}
		}
		
		// A missing key prints a stack trace and returns a single space, so a label still renders.
		String value = " ";
		try {
			value = LocalizedStrings.bundle.getString(key);
		} catch (java.lang.Exception e) {
			e.printStackTrace();
		}
		return value;
	}
}
