/*
 * Looks up media center UI text from a resource bundle that is loaded on first use, falling back
 * to an en_US locale if the default lookup fails.
 */
package com.solnorel.application.longcube.mediacenter;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class MediaCenterLocale {
	private static ResourceBundle labels = null;

	public static String getString(String key) {
		if (labels == null) {
			try {
				labels = ResourceBundle.getBundle("com/solnorel/application/longcube/mediacenter/MediaCenter");
			} catch (MissingResourceException e) {
				labels = ResourceBundle.getBundle("com/solnorel/application/longcube/mediacenter/MediaCenter", new Locale("en_US"));
			}
		}

		// A missing key returns a single space instead of throwing.
		String value = " ";
		try {
			value = labels.getString(key);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return value;
	}
}
