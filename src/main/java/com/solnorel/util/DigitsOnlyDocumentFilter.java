/*
 * Keeps only the digits of any text entering a Swing document: insertString and replace both pass
 * their text through digits before the default filter applies the edit.
 */
package com.solnorel.util;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

/** Lets only the digits of typed or pasted text into a text field. */
public class DigitsOnlyDocumentFilter extends DocumentFilter {

    public void insertString(FilterBypass fb, int offset, String text, AttributeSet attr)
            throws BadLocationException {
        super.insertString(fb, offset, digits(text), attr);
    }

    public void replace(FilterBypass fb, int offset, int length, String text, AttributeSet attrs)
            throws BadLocationException {
        super.replace(fb, offset, length, digits(text), attrs);
    }

    private static String digits(String text) {
        // Text with no digits becomes empty, so that edit adds nothing; null passes through
        // unchanged.
        return text == null ? null : text.replaceAll("[^0-9]", "");
    }
}
