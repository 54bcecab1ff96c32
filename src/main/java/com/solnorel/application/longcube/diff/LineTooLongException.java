/*
 * Checked exception that stores a line number; toString returns only a localized message and
 * leaves the number out.
 */
package com.solnorel.application.longcube.diff;

public class LineTooLongException extends Exception {

    int lineNumber = 0;

    public LineTooLongException( int lineNumber ) {
        this.lineNumber = lineNumber;
    }

    public String toString() {
        return
            Messages.getMessage("Some_lines_contain_too_many_characters_File_is_probably_in_binary_format_");
    }
}
