/*
 * Prints a line to standard output, prefixed with the current date and time in brackets.
 */
package com.solnorel.application.longcube.localbackup.log;

import java.util.Date;

public class StdoutLog {
    public static void log(String text) { 
        System.out.println("[" + new Date(System.currentTimeMillis()) + "]: " + text);
    }
}
