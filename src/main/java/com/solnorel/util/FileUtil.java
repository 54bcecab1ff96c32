package com.solnorel.util;

/** File helpers shared by the LongCube programs. */
public class FileUtil {

    private static final String[] SIZE_UNITS = {"bytes", "KB", "MB", "GB", "TB"};

    /** A size for people: "512 bytes", "12.3 KB", "4.0 GB". */
    public static String formatSize(long bytes) {
        if (bytes < 1024) {
            return bytes + " " + SIZE_UNITS[0];
        }
        double value = bytes;
        int unit = 0;
        while (value >= 1024 && unit < SIZE_UNITS.length - 1) {
            value /= 1024;
            unit++;
        }
        return String.format("%.1f %s", value, SIZE_UNITS[unit]);
    }
}
