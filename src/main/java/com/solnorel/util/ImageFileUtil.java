/*
 * Tells pictures from other files by the end of the name, ignoring letter case, against a fixed
 * list of extensions; isPngFile and isGifFile single out two of those formats the same way.
 */
package com.solnorel.util;

import java.io.File;

/** Which files are pictures, by their extension. */
public class ImageFileUtil {

    private static final String[] IMAGE_EXTENSIONS = {".jpg", ".jpeg", ".png", ".gif", ".bmp"};

    public static boolean isImageFile(String path) {
        String lower = path.toLowerCase();
        for (int i = 0; i < IMAGE_EXTENSIONS.length; i++) {
            if (lower.endsWith(IMAGE_EXTENSIONS[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only the name is checked, so a folder named "x.png" also counts.
     */
    public static boolean isImageFile(File file) {
        return isImageFile(file.getName());
    }

    public static boolean isPngFile(String path) {
        return path.toLowerCase().endsWith(".png");
    }

    public static boolean isGifFile(String path) {
        return path.toLowerCase().endsWith(".gif");
    }
}
