package com.solnorel.util;

/**
 * Text stored in XML attributes and tab-separated files. Encoded text holds only printable ASCII
 * without tab, line breaks, '%' or the XML markup characters, so it survives any file encoding and
 * attribute normalization and can be written into XML as it is; every other character is written
 * as '%' and four hex digits.
 */
public class StringUtil {

    private static final String ESCAPED = "%<>&\"'";

    /** The stored form of a text; null stays null. */
    public static String encode(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c >= 0x20 && c < 0x7f && ESCAPED.indexOf(c) < 0) {
                sb.append(c);
            } else {
                sb.append(String.format("%%%04x", (int) c));
            }
        }
        return sb.toString();
    }

    /** The text back from its stored form; null stays null. */
    public static String decode(String stored) {
        if (stored == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(stored.length());
        for (int i = 0; i < stored.length(); i++) {
            char c = stored.charAt(i);
            if (c == '%') {
                sb.append((char) Integer.parseInt(stored.substring(i + 1, i + 5), 16));
                i += 4;
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

}
