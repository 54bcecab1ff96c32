/*
 * Prints a line to standard error, prefixed with the current date and time in brackets.
 */
package com.solnorel.application.longcube.localbackup.log;

import java.util.Date;

public class StderrLog {
    public static void log(String text) { 
        System.err.println("[" + new Date(System.currentTimeMillis()) + "]: " + text);
    }
}
