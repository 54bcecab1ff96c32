/*
 * Tells videos from other files by the end of the name, ignoring letter case, against a fixed list
 * of extensions; the File overload checks only the file's name.
 */
package com.solnorel.util;

import java.io.File;

/** Which files are videos, by their extension. */
public class VideoFileUtil {

    private static final String[] VIDEO_EXTENSIONS = {".mp4", ".m4v", ".mov", ".3gp", ".avi", ".wmv", ".mkv", ".mpg", ".mpeg"};

    public static boolean isVideoFile(String path) {
        String lower = path.toLowerCase();
        for (int i = 0; i < VIDEO_EXTENSIONS.length; i++) {
            if (lower.endsWith(VIDEO_EXTENSIONS[i])) {
                return true;
            }
        }
        return false;
    }

    public static boolean isVideoFile(File file) {
        return isVideoFile(file.getName());
    }
}
