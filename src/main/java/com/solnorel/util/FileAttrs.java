package com.solnorel.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.attribute.DosFileAttributeView;
import java.nio.file.attribute.PosixFilePermission;

/**
 * Attributes kept with a backed-up file, and the kinds of media files.
 * A file's attributes are stored as letters: 'r' read-only, 'h' hidden.
 */
public class FileAttrs {

    /** Kinds of media files, as stored in the file table. */
    private static final String TYPE_PHOTO = "1";
    private static final String TYPE_VIDEO = "2";
    private static final String TYPE_MUSIC = "3";
    private static final String TYPE_DOCUMENT = "4";

    private static final String[] FOLDER_NAMES = {"Pictures", "Videos", "Music", "Documents"};

    private static final String[] MUSIC_EXTENSIONS = {".mp3", ".m4a", ".aac", ".wav", ".wma", ".flac", ".ogg"};

    /** The attribute letters of a file. */
    public static String attributeOf(File file) {
        return (isReadOnly(file) ? "r" : "") + (file.isHidden() ? "h" : "");
    }

    // By the owner's write permission where there is one, since canWrite() is always true for root.
    private static boolean isReadOnly(File file) {
        try {
            return !Files.getPosixFilePermissions(file.toPath()).contains(PosixFilePermission.OWNER_WRITE);
        } catch (UnsupportedOperationException | IOException e) {
            return !file.canWrite();
        }
    }

    /** The attribute letters of the file at a path. */
    public static String attributeOf(String path) {
        return attributeOf(new File(path));
    }

    /** Gives a restored file the attributes it was backed up with. */
    public static void restoreAttributes(File file, String attributes) {
        if (attributes == null) {
            return;
        }
        if (attributes.indexOf('r') >= 0) {
            file.setReadOnly();
        }
        DosFileAttributeView dos = Files.getFileAttributeView(file.toPath(), DosFileAttributeView.class);
        if (dos != null && attributes.indexOf('h') >= 0) {
            try {
                dos.setHidden(true);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /** The kind of a media file by its name: TYPE_PHOTO, TYPE_VIDEO, TYPE_MUSIC or TYPE_DOCUMENT. */
    public static String getFileType(String name) {
        if (ImageFileUtil.isImageFile(name)) {
            return TYPE_PHOTO;
        }
        if (VideoFileUtil.isVideoFile(name)) {
            return TYPE_VIDEO;
        }
        String lower = name.toLowerCase();
        for (int i = 0; i < MUSIC_EXTENSIONS.length; i++) {
            if (lower.endsWith(MUSIC_EXTENSIONS[i])) {
                return TYPE_MUSIC;
            }
        }
        return TYPE_DOCUMENT;
    }

    /** Whether a text is one of the kinds of {@link #getFileType(String)}. */
    public static boolean isValidType(String type) {
        return TYPE_PHOTO.equals(type) || TYPE_VIDEO.equals(type) || TYPE_MUSIC.equals(type)
                || TYPE_DOCUMENT.equals(type);
    }

    /** The data folder that holds files of this name's kind ("Pictures", "Videos", ...). */
    public static String getFolderName(String name) {
        return FOLDER_NAMES[Integer.parseInt(getFileType(name)) - 1];
    }

    /** The name with a number before its extension, for a copy: "a.jpg", 2 gives "a(2).jpg". */
    public static String getNumberedName(String name, int number) {
        int dot = name.lastIndexOf('.');
        if (dot <= 0) {
            return name + "(" + number + ")";
        }
        return name.substring(0, dot) + "(" + number + ")" + name.substring(dot);
    }

    /** The image format to write a file in, by its extension ("png", "jpg", ...). */
    public static String getImageFormatName(String path) {
        int dot = path.lastIndexOf('.');
        return dot >= 0 ? path.substring(dot + 1).toLowerCase() : "jpg";
    }
}
