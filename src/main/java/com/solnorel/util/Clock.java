package com.solnorel.util;

import java.text.DateFormat;

/** Dates and times as people read them, in the user's locale. */
public class Clock {

    /** Date and time to the second. */
    public static String formatTime(long millis) {
        return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM).format(millis);
    }

    /** Date and time to the minute. */
    public static String formatDate(long millis) {
        return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(millis);
    }
}
