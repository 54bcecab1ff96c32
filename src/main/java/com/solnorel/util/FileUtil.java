package com.solnorel.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.text.NumberFormat;
import java.util.ArrayList;

/** File helpers shared by the LongCube programs. */
public class FileUtil {

    private static final String[] SIZE_UNITS = {"bytes", "KB", "MB", "GB", "TB"};

    private static final String NAME_CHARS = "abcdefghijklmnopqrstuvwxyz0123456789";

    private static final int MAX_SHOWN_PATH = 60;

    private static SecureRandom random;

    /** Seeds the random source for names and tokens at start-up, so that the first backup does not wait for it. */
    public static synchronized void initialize() {
        if (random == null) {
            random = new SecureRandom();
        }
    }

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

    /** A number with the grouping of the user's locale: "1,234,567". */
    public static String formatNumber(long number) {
        return NumberFormat.getIntegerInstance().format(number);
    }

    /**
     * A duration as "h:mm:ss". A time still to come (remaining) is rounded up to whole minutes,
     * since its seconds are only a guess.
     */
    public static String formatDuration(long millis, boolean remaining) {
        long seconds = (millis + 999) / 1000;
        if (remaining) {
            seconds = (seconds + 59) / 60 * 60;
        }
        return String.format("%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }

    /** Closes a stream, reader or writer if there is one, ignoring a failure to close. */
    public static void closeQuietly(Closeable c) {
        if (c == null) {
            return;
        }
        try {
            c.close();
        } catch (IOException e) {
            // nothing more can be done with a stream that will not close
        }
    }

    /** Deletes a file, or a folder with everything in it; true if nothing is left. */
    public static boolean deleteFile(File file) {
        File[] children = file.listFiles();
        if (children != null && !Files.isSymbolicLink(file.toPath())) {
            for (int i = 0; i < children.length; i++) {
                deleteFile(children[i]);
            }
        }
        return file.delete() || !file.exists();
    }

    /** Deletes a folder with everything in it. */
    public static boolean deleteDirectory(String path) {
        return deleteFile(new File(path));
    }

    /** A path as a key: '/' as separator and no trailing separator (except for a root). */
    public static String normalizePath(String path) {
        String p = path.replace('\\', '/');
        while (p.length() > 1 && p.endsWith("/") && !p.endsWith(":/")) {
            p = p.substring(0, p.length() - 1);
        }
        return p;
    }

    /** The parent of a path in normalized form, or null for a root. */
    public static String getParentPath(String path) {
        String p = normalizePath(path);
        int slash = p.lastIndexOf('/');
        if (slash < 0 || slash == p.length() - 1) {
            return null;
        }
        if (slash == 0 || p.charAt(slash - 1) == ':') {
            return p.substring(0, slash + 1);
        }
        return p.substring(0, slash);
    }

    /** Whether a path is a root ("/", "C:/"). */
    public static boolean isRootPath(String path) {
        return getParentPath(path) == null;
    }

    /** Whether two paths name the same file; letter case only counts where the file system does. */
    public static boolean isSamePath(String a, String b) {
        String na = normalizePath(a);
        String nb = normalizePath(b);
        return File.separatorChar == '\\' ? na.equalsIgnoreCase(nb) : na.equals(nb);
    }

    /** Whether child lies somewhere below parent (not the parent itself). */
    public static boolean isSubPath(String parent, String child) {
        String p = normalizePath(parent);
        String c = normalizePath(child);
        if (!p.endsWith("/")) {
            p = p + "/";
        }
        return c.length() > p.length() && isSamePath(c.substring(0, p.length()), p);
    }

    /** Whether path lies somewhere below dir (not dir itself). */
    public static boolean isWithin(String path, String dir) {
        return isSubPath(dir, path);
    }

    /** Whether parent is the folder that directly holds child. */
    public static boolean isParentPath(String parent, String child) {
        String p = getParentPath(child);
        return p != null && isSamePath(parent, p);
    }

    /** Whether path is dir itself or lies below it. */
    public static boolean containsPath(String dir, String path) {
        return isSamePath(dir, path) || isSubPath(dir, path);
    }

    /** The name of a file without its extension. */
    public static String getBaseName(String name) {
        String n = name.substring(normalizePath(name).lastIndexOf('/') + 1);
        int dot = n.lastIndexOf('.');
        return dot > 0 ? n.substring(0, dot) : n;
    }

    /** A long path shortened in the middle for a progress line: "C:/Users/.../file.txt". */
    public static String abbreviatePath(String path) {
        if (path == null || path.length() <= MAX_SHOWN_PATH) {
            return path;
        }
        int head = MAX_SHOWN_PATH / 3;
        int tail = MAX_SHOWN_PATH - head - 3;
        return path.substring(0, head) + "..." + path.substring(path.length() - tail);
    }

    /** Random lower-case letters and digits, for temporary file names and ids. */
    public static String randomString(int length) {
        initialize();
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            sb.append(NAME_CHARS.charAt(random.nextInt(NAME_CHARS.length())));
        }
        return sb.toString();
    }

    /** A random file name of 16 characters. */
    public static String randomName() {
        return randomString(16);
    }

    /** An id for a temporary file that no other call returns. */
    public static String uniqueId() {
        return Long.toString(System.currentTimeMillis(), 36) + randomString(6);
    }

    /** The lines of a text file. */
    public static String[] readLines(File file) throws IOException {
        return readLines(new FileInputStream(file));
    }

    /** The lines of a stream, which is closed afterwards. */
    public static String[] readLines(InputStream in) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        try {
            ArrayList lines = new ArrayList();
            String line;
            while ((line = reader.readLine()) != null) {
                lines.add(line);
            }
            return (String[]) lines.toArray(new String[lines.size()]);
        } finally {
            closeQuietly(reader);
        }
    }

    /** Writes the lines to a text file, replacing what it held. */
    public static void writeLines(File file, String[] lines) throws IOException {
        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), "UTF-8"));
        try {
            for (int i = 0; i < lines.length; i++) {
                writer.write(lines[i] == null ? "" : lines[i]);
                writer.newLine();
            }
            writer.close();
        } finally {
            closeQuietly(writer);
        }
    }

    /** The whole content of a file. */
    public static byte[] readBytes(File file) throws IOException {
        return Files.readAllBytes(file.toPath());
    }

    /** Writes the bytes to a file, replacing what it held. */
    public static void writeBytes(File file, byte[] data) throws IOException {
        Files.write(file.toPath(), data);
    }
}
