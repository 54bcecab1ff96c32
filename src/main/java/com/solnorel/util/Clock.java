package com.solnorel.util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/** Dates and times as people read them, in the user's locale. */
public class Clock {

    /** The current time in milliseconds. */
    public static long now() {
        return System.currentTimeMillis();
    }

    /** Date and time to the second. */
    public static String formatTime(long millis) {
        return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM).format(millis);
    }

    /** Date and time to the minute. */
    public static String formatDate(long millis) {
        return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(millis);
    }

    /** Date and time to the minute. */
    public static String formatDate(Date date) {
        return formatDate(date.getTime());
    }

    /** The name of the folder that groups files by month: "2024-03". */
    public static String formatDateDir(long millis) {
        return new SimpleDateFormat("yyyy-MM").format(new Date(millis));
    }

    /** The format of {@link #formatTime(long)}. */
    public static DateFormat getDateTimeFormat() {
        return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM);
    }
}
