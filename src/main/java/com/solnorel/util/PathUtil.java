package com.solnorel.util;

/** Path comparison for lists of places. */
public class PathUtil {

    /** Same as {@link FileUtil#isSamePath(String, String)}. */
    public static boolean samePath(String a, String b) {
        return FileUtil.isSamePath(a, b);
    }
}
